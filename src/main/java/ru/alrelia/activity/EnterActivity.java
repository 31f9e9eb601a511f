/*
 * Runs the sign-in screen. On first display a timed intro cross-fades symbol images, then slides
 * the logo up to reveal the e-mail/password form and bottom bar; later displays show that end
 * state at once. A shared TextWatcher enables the enter button only while both fields hold text.
 * Enter checks connectivity and e-mail form, then LoginAsyncTask signs in off the main thread
 * behind a progress dialog and a 15-second timer, and routes by the returned code. Social buttons
 * hand off to the VK, Facebook and Google SDKs; skip, forgot-password and register leave after a
 * 200 ms delay.
 */
package ru.alrelia.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.vk.sdk.VKSdk;

import java.util.Arrays;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;
import ru.alrelia.util.Utilities;

public class EnterActivity extends BaseActivity{

    @Bind(R.id.symbol_1) ImageView mSymbol1;
    @Bind(R.id.symbol_2) ImageView mSymbol2;
    @Bind(R.id.logo) LinearLayout mLogo;
    @Bind(R.id.password_edit) EditText mEditPass;
    @Bind(R.id.edit_email) EditText mEditEmail;
    @Bind(R.id.show_pass) ImageView mShowPass;
    @Bind(R.id.login_container) LinearLayout mLoginContainer;
    @Bind(R.id.bottom_container) LinearLayout mBottomContainer;
    @Bind(R.id.emailWrapper) TextInputLayout mEmailWrapper;
    @Bind(R.id.passWrapper) TextInputLayout mPassWrapper;
    @Bind(R.id.enter) View mEnterButton;
    @Bind(R.id.button_back) TextView mButtonBack;

    private Animation mFadeInAnimation, mFadeOutAnimation;
    private Drawable mButtonEnabled, mButtonDisabled, mPassShown, mPassHidden;
    /**
     * Held so that onDestroy can cancel the intro before its onFinish touches views.
     */
    private CountDownTimer mAnimationTimer;
    /**
     * Flipped by showPassClick; false means the password is masked.
     */
    private boolean mIsPassShown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_layout);
        ButterKnife.bind(this);

        initAnimations();

        mButtonEnabled = getResources().getDrawable(R.drawable.button_white);
        mButtonDisabled = getResources().getDrawable(R.drawable.button_disabled);
        mPassShown = getResources().getDrawable(R.mipmap.eyes_1);
        mPassHidden = getResources().getDrawable(R.mipmap.eyes_2);

        mEmailWrapper.setHint(getResources().getString(R.string.email));
        mPassWrapper.setHint(getResources().getString(R.string.pass));

        // The same watcher is attached to both fields, so editing either one re-evaluates the
        // enter button.
        mEditPass.addTextChangedListener(mTextWatcher);
        mEditEmail.addTextChangedListener(mTextWatcher);

        // ModelDelegate's flag is set only when the intro reaches onFinish, so the intro replays
        // on each creation until it has once run to the end. After that, a new screen jumps
        // straight to the end state: znak_5 is shown and the logo is already raised 200 dp.
        if (ModelDelegate.isAnimationShown()){
            mLoginContainer.setVisibility(View.VISIBLE);
            mBottomContainer.setVisibility(View.VISIBLE);
            mSymbol2.setImageDrawable(getResources().getDrawable(R.mipmap.znak_5));
            mLogo.setY(-Utilities.pxFromDp(this, 200));
        }else{
            // Ticks every 500 ms over 3 s. The tick with counter 0 only counts. Counters 1 to 4
            // fade znak_1 into znak_2, and so on up to znak_4 into znak_5. Higher counters draw
            // nothing.
            mAnimationTimer = new CountDownTimer(3000, 500) {

                private int counter = 0;

                @Override
                public void onTick(long millisUntilFinished) {
                    // Cross-fade from symbol znak_N to znak_N+1
                    if (counter + 1 < 6 && counter > 0){
                        // Resource names are built as text and resolved with getIdentifier at run
                        // time, so the znak_N mipmaps must exist under exactly these names.
                        String uri_1 = "@mipmap/znak_" + counter;
                        int counter2 = counter + 1;
                        String uri_2 = "@mipmap/znak_" + counter2;
                        int imageResource1 = getResources().
                                getIdentifier(uri_1, null, getPackageName());
                        int imageResource2 = getResources().
                                getIdentifier(uri_2, null, getPackageName());
                        mSymbol1.setImageDrawable(getResources().getDrawable(imageResource1));
                        mSymbol2.setImageDrawable(getResources().getDrawable(imageResource2));
                        mSymbol1.startAnimation(mFadeOutAnimation);
                        mSymbol2.startAnimation(mFadeInAnimation);
                    }
                    counter += 1;
                }

                @Override
                public void onFinish() {
                    // Raises the logo by the same 200 dp offset the already-shown branch sets
                    // directly. It then fades in the form and the bottom bar and records that the
                    // intro has run.
                    cancel();
                    mLogo.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).translationY(-Utilities.pxFromDp(EnterActivity.this, 200));
                    mLoginContainer.setVisibility(View.VISIBLE);
                    mLoginContainer.startAnimation(mFadeInAnimation);
                    mBottomContainer.setVisibility(View.VISIBLE);
                    mBottomContainer.startAnimation(mFadeInAnimation);
                    ModelDelegate.setAnimationShown(true);
                }
            }.start();
        }
        // Sets the initial enabled state, since the watcher runs only on later edits.
        checkFieldsForEmptyValues();
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps a pending onFinish from animating the views of a destroyed activity.
        if (mAnimationTimer != null){
            mAnimationTimer.cancel();
            mAnimationTimer = null;
        }
        super.onDestroy();
    }

    private void initAnimations() {
        mFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
        mFadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
        // Every tick shares one fade-out animation, so this listener empties mSymbol1 after each
        // cross-fade and leaves only the incoming image.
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

    @OnClick(R.id.enter)
    public void enterClick() {
        String email = mEditEmail.getText().toString();
        String pass = mEditPass.getText().toString();
        // Checks run in order: connectivity first, then e-mail form. The password gets no check
        // here beyond the non-empty rule that enables the button.
        if (!isOnline()) {
            showMessage(getString(R.string.check_internet));
        }else if (!ServInt.isValidEmail(email)){
            showMessage(getString(R.string.email_does_not_exist));
        }else {
            // The e-mail and password reach doInBackground as params[0] and params[1], in this
            // order.
            new LoginAsyncTask().execute(email, pass);
        }
    }

    @OnClick(R.id.vk_button)
    public void vkClick() {
        // VK_SCOPE comes from the BaseActivity hierarchy, as do mGoogleApiClient and RC_SIGN_IN
        // used in gClick.
        VKSdk.login(this, VK_SCOPE);
    }

    @OnClick(R.id.fb_button)
    public void fbClick() {
        // One Facebook login asks for profile, e-mail, birthday and friend-list read permissions.
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
    }

    @OnClick(R.id.ok_button)
    public void okClick() {
    }

    @OnClick(R.id.g_button)
    public void gClick() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @OnClick(R.id.skip)
    public void skipClick() {
        // Waits 200 ms before leaving. Skip opens MainActivity with the same "from_activity" extra
        // that a successful login sends, then finishes this screen.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(EnterActivity.this, MainActivity.class);
                intent.putExtra("from_activity", "from_register_activity");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }.start();
    }

    @OnClick(R.id.forgot_pass)
    public void forgotPassClick() {
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // This screen finishes after the start, so back from the next screen does not
                // return to this instance; register does the same with a right slide instead of a
                // left one.
                startActivity(new Intent(EnterActivity.this, ForgotPassActivity.class));
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                finish();
            }
        }.start();
    }

    @OnClick(R.id.register)
    public void registerClick() {
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                startActivity(new Intent(EnterActivity.this, RegisterActivity.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                finish();
            }
        }.start();
    }

    @OnClick(R.id.show_pass)
    public void showPassClick() {
        mIsPassShown = !mIsPassShown;
        // The eye icon is drawn as the background, so the foreground image is cleared first.
        mShowPass.setImageDrawable(null);
        if (!mIsPassShown){
            mShowPass.setBackgroundDrawable(mPassHidden);
            mEditPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }else {
            mShowPass.setBackgroundDrawable(mPassShown);
            mEditPass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Puts the cursor at the end of the text after the input type changes.
        mEditPass.setSelection(mEditPass.length());
        // Android gives password-type fields a monospace face; resetting the typeface keeps both
        // states in the same font.
        mEditPass.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * Only afterTextChanged is used, and it runs once per edit of either field.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            checkFieldsForEmptyValues();
        }
    };

    /**
     * Enables the enter view and styles mButtonBack to match: a white background and black text
     * when both fields have text, and the disabled drawable and disabled text colour otherwise.
     * Spaces alone count as text, since TextUtils.isEmpty checks only the length.
     */
    private void checkFieldsForEmptyValues(){
        String email = mEditEmail.getText().toString();
        String pass = mEditPass.getText().toString();
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(pass)){
            mEnterButton.setEnabled(true);
            mButtonBack.setBackground(mButtonEnabled);
            mButtonBack.setTextColor(getResources().getColor(android.R.color.black));
        }else{
            mEnterButton.setEnabled(false);
            mButtonBack.setBackground(mButtonDisabled);
            mButtonBack.setTextColor(getResources().getColor(R.color.disbaled_text_color));
        }
    }

    /**
     * The result is the integer pair from ServInt.userLogin; onPostExecute reads only second, as a
     * status code.
     */
    private class LoginAsyncTask extends AsyncTask<String, Void, Pair<Integer, Integer>> {
        private LoginAsyncTask loginAsyncTask;
        private ProgressDialog progressDialog;
        private CountDownTimer mLoginTimer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Gives the timeout timer a reference for checking this task's status and cancelling
            // it.
            loginAsyncTask = this;
            progressDialog = new ProgressDialog();
            progressDialog.show(getSupportFragmentManager(), "");
            // With one 15 s interval, onFinish is the only callback with any work. If it runs
            // while the task is RUNNING and the activity is alive, cancel(false) lets the request
            // go on. AsyncTask then skips onPostExecute for a cancelled task, so the dialog is
            // dismissed and the timeout message shown from here.
            mLoginTimer = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    cancel();
                    if (loginAsyncTask != null && loginAsyncTask.getStatus() == Status.RUNNING && !isDestroyed()){
                        loginAsyncTask.cancel(false);
                        progressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            }.start();
        }

        @Override
        protected Pair<Integer, Integer> doInBackground(String... params) {
            String email = params[0];
            String pass = params[1];
            // This default is returned if userLogin throws; its second value 0 is reported as
            // enter_error.
            Pair<Integer, Integer> response = new Pair<Integer, Integer>(700, 0);
            // The timeout timer is stopped here, as soon as the worker starts and before the
            // request is sent.
            if (mLoginTimer != null){
                mLoginTimer.cancel();
                mLoginTimer = null;
            }
            try {
                response = ServInt.userLogin(email, pass);
                // Runs after userLogin returns, whatever its status code; if userLogin throws,
                // this is skipped and the default pair is kept.
                SettingsHelper.saveSessionToken(EnterActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return response;
        }
        @Override
        public void onPostExecute(Pair<Integer, Integer> response) {
            super.onPostExecute(response);
            // A screen made anew (the device turned) has neither this dialog nor this request. One
            // only stopped (the user away) takes the result, and shows it when the user is back.
            if (isDestroyed()) {
                return;
            }
            // dismissAllowingStateLoss does not throw if the activity has already saved its state,
            // for example while stopped.
            progressDialog.dismissAllowingStateLoss();
            if (response != null){
                // A code of 610 opens MainActivity with the same extra that skip sends and closes
                // this screen. 5012 shows pass_error and 5011 shows login_error. Any other code,
                // including the default 0, shows enter_error.
                if (response.second == 610){
                    Intent intent = new Intent(EnterActivity.this, MainActivity.class);
                    intent.putExtra("from_activity", "from_register_activity");
                    startActivity(intent);
                    overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                    finish();
                }else if (response.second == 5012) {
                    showMessage(getString(R.string.pass_error));
                }else if (response.second == 5011) {
                    showMessage(getString(R.string.login_error));
                }else{
                    showMessage(getString(R.string.enter_error));
                }
            }else{
                // Reached only when userLogin itself returns null.
                showMessage(getString(R.string.enter_error));
            }
        }
    }
}
