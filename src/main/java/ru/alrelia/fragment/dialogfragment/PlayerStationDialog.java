/*
 * Shows a short popup with a station name and image that closes itself about three seconds after
 * its view is created. newInstance stores the name, bitmap and fallback drawable id in plain
 * fields. onCreateView fills the bound views from those fields and starts the timer.
 * onCreateDialog strips the title and background and places the window at the centre, shifted 100
 * pixels up. An instance made with the bare constructor has a null name, no bitmap and a zero
 * placeholder.
 */
package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import ru.alrelia.R;
import ru.alrelia.custom.circleimageview.CircleImageView;

public class PlayerStationDialog extends DialogFragment {

    private String mStation;
    private Bitmap mBitmap;
    private int mPlaceholderResource;

    @Bind(R.id.station_image)
    CircleImageView mStationImage;

    @Bind(R.id.station_name)
    TextView mStationName;

    /**
     * The values are kept in fields rather than in an argument bundle, so only an instance built
     * here carries them.
     */
    public static PlayerStationDialog newInstance(String station, Bitmap bitmap, int placeholderResource) {
        PlayerStationDialog playerStationDialog = new PlayerStationDialog();
        playerStationDialog.mStation = station;
        playerStationDialog.mBitmap = bitmap;
        playerStationDialog.mPlaceholderResource = placeholderResource;

        return playerStationDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_player_station, container, false);
        ButterKnife.bind(this, rootView);
        mStationName.setText(mStation);
        // A bitmap takes priority over the placeholder. A placeholder of 0 means none, which
        // leaves the layout's own image in place.
        if(mBitmap != null){
            mStationImage.setImageBitmap(mBitmap);
        }else {
            if(mPlaceholderResource != 0){
                mStationImage.setImageResource(mPlaceholderResource);
            }
        }

        // Closes the dialog automatically after three seconds
        CountDownTimer timer = new CountDownTimer(3000L, 3000L) {

            // With the interval equal to the full 3000 ms, ticks carry no useful progress, so only
            // onFinish acts.
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // dismissAllowingStateLoss avoids the exception a plain dismiss would throw if the
                // timer fires after the host has saved its state.
                PlayerStationDialog.this.dismissAllowingStateLoss();
            }
        };
        timer.start();

        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle must run before the dialog is created, which is why it sits in onCreate rather
        // than in onCreateDialog.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.PlayerDialog);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // windowAnimations takes a style resource holding the enter and exit animations; here
        // DialogStyle supplies them.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogStyle;
        dialog.getWindow().setGravity(Gravity.CENTER);
        // The attributes are read, changed and written back with setAttributes so the window
        // applies the new offset. With CENTER gravity, y = -100 moves the dialog 100 pixels above
        // the centre.
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
        wmlp.y = -100;
        dialog.getWindow().setAttributes(wmlp);

        return dialog;
    }

    @Override
    public void onResume() {
        // Runs on every resume so the window wraps its content instead of keeping the default
        // dialog size.
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }
}
