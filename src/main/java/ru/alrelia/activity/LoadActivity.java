/*
 * Shows an animated loading screen while DataService is started, then routes on the reply it
 * receives. A timer steps through five symbol images every 500 ms. Replies arrive as broadcasts,
 * received only while the screen is in the foreground. A 15-second countdown sends the user to the
 * entry screen if no reply comes first. Success leads to the main screen when online or the
 * no-connection screen when not; any other reply leads to the entry screen.
 */
package ru.alrelia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.Timer;
import java.util.TimerTask;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.service.DataService;
import ru.alrelia.util.ModelDelegate;

public class LoadActivity extends BaseActivity {
    /**
     * Background timer that drives the symbol cycle. mCounter selects the images and is read and
     * written only on the UI thread, inside the runnable each tick posts.
     */
    private Timer mTimer;
    private int mCounter = 0;
    private long mStartTime = 0;
    private Animation mFadeInAnimation;
    private Animation mFadeOutAnimation;

    private long MAX_INTERVAL_RESPONSE = 20000;
    private CountDownTimer mCountDownTimer;
    private CountDownTimer mResponseTimer;

    private DataRequestReceiver mDataRequestReceiver;

    @Bind(R.id.symbol_1)
    ImageView mSymbol1;

    @Bind(R.id.symbol_2)
    ImageView mSymbol2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.load_layout);
        ButterKnife.bind(this);

        mStartTime = System.currentTimeMillis();

        initAnimations();

        Intent streamIntent = new Intent(this, DataService.class);
        startService(streamIntent);

        // The timer thread may not touch views, so each tick posts its work to the UI thread.
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Counter 0 draws nothing. Counters 1 to 4 fade symbol n out and n+1 in.
                        // Counter 5 fades 5 out and 1 in and resets to 0, which the increment
                        // below turns into 1. Traced: 0, 1→2, 2→3, 3→4, 4→5, 5→1, then 1→2 again,
                        // one step each 500 ms.
                        if ((mCounter + 1) < 6 && mCounter > 0) {
                            int imageMiddle1 = mCounter;
                            String uriMiddle1 = "@mipmap/znak_" + imageMiddle1;
                            int imageMiddle2 = (mCounter + 1);
                            String uriMiddle2 = "@mipmap/znak_" + imageMiddle2;
                            // Names such as "@mipmap/znak_3" are resolved to resource ids by name
                            // at run time.
                            int resourceMiddle1 = getResources().getIdentifier(uriMiddle1, null, getPackageName());
                            int resourceMiddle2 = getResources().getIdentifier(uriMiddle2, null, getPackageName());
                            mSymbol1.setImageDrawable(getResources().getDrawable(resourceMiddle1));
                            mSymbol2.setImageDrawable(getResources().getDrawable(resourceMiddle2));
                            mSymbol1.startAnimation(mFadeOutAnimation);
                            mSymbol2.startAnimation(mFadeInAnimation);
                        } else if (mCounter >= 5){
                            int imageMiddle1 = 5;
                            String uriMiddle1 = "@mipmap/znak_" + imageMiddle1;
                            int imageMiddle2 = 1;
                            String uriMiddle2 = "@mipmap/znak_" + imageMiddle2;
                            int resourceMiddle1 = getResources().getIdentifier(uriMiddle1, null, getPackageName());
                            int resourceMiddle2 = getResources().getIdentifier(uriMiddle2, null, getPackageName());
                            mSymbol1.setImageDrawable(getResources().getDrawable(resourceMiddle1));
                            mSymbol2.setImageDrawable(getResources().getDrawable(resourceMiddle2));
                            mSymbol1.startAnimation(mFadeOutAnimation);
                            mSymbol2.startAnimation(mFadeInAnimation);
                            mCounter = 0;
                        }

                        mCounter++;
                    }
                });
            }
        }, 0, 500);

        // Fallback when no reply arrives: marks the animation as shown, shows a timeout toast and
        // opens the entry screen. The receiver cancels this countdown on any reply, so only one of
        // the two routes runs.
        mCountDownTimer = new CountDownTimer(15000, 15000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                ModelDelegate.setAnimationShown(true);
                Toast.makeText(LoadActivity.this, R.string.timeout_elapsed, Toast.LENGTH_SHORT).show();
                startActivity(new Intent(LoadActivity.this, EnterActivity.class));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so a broadcast sent while the screen is paused
        // is not received.
        registerBroadcast();
    }

    @Override
    public void onPause() {
        super.onPause();

        unregisterBroadcast();
    }

    @Override
    public void onDestroy() {
        // Stopping all timers keeps the symbol ticks and the fallback countdown from acting after
        // the screen is destroyed.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
        }

        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        if (mResponseTimer != null) {
            mResponseTimer.cancel();
            mResponseTimer = null;
        }

        super.onDestroy();
    }

    private void initAnimations() {
        mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        // When the outgoing symbol has faded, its image is cleared so only the incoming one stays
        // visible.
        mFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mSymbol1.setImageDrawable(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    private void registerBroadcast() {
        // Matches broadcasts with this action in the default category.
        IntentFilter streamDataFilter = new IntentFilter("ru.alrelia.STREAMS_PROCESS");
        streamDataFilter.addCategory("android.intent.category.DEFAULT");
        mDataRequestReceiver = new DataRequestReceiver();
        registerReceiver(mDataRequestReceiver, streamDataFilter);
    }

    private void unregisterBroadcast() {
        unregisterReceiver(mDataRequestReceiver);
    }

    /**
     * Online users go to the main screen, tagged as coming from loading; offline users go to the
     * no-connection screen. Either way this screen fades out and finishes.
     */
    private void goToMainActiviity() {
        if (isOnline()) {
            Intent intent = new Intent(LoadActivity.this, MainActivity.class);
            intent.putExtra("from_activity", "from_load_activity");
            startActivity(intent);
        } else {
            startActivity(new Intent(LoadActivity.this, NoConnectionEnterActivity.class));
        }

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
    }

    private class DataRequestReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mCountDownTimer != null) {
                mCountDownTimer.cancel();
                mCountDownTimer = null;
            }

            String response = intent.getStringExtra("RESPONSE_MESSAGE");
            // Only the exact text LOAD_SUCCESS counts as success. Any other message marks the
            // animation as shown and opens the entry screen.
            if (response.equals("LOAD_SUCCESS")) {
                goToMainActiviity();
            } else {
                ModelDelegate.setAnimationShown(true);
                startActivity(new Intent(LoadActivity.this, EnterActivity.class));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }
    }
}
