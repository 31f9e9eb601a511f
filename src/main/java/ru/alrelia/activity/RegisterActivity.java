/*
 * Drives the registration screen. It keeps the register control enabled only while email, name and
 * password are non-empty. On click it checks connectivity, email format and password length, then
 * signs the user up on a background task guarded by a 15-second timeout. Response code 610 opens
 * the main screen and ends this one, and any other code shows an error message. The social buttons
 * hand off to VK, Facebook and Google sign-in using the inherited VK_SCOPE, mGoogleApiClient and
 * RC_SIGN_IN. The back-to-login and skip buttons navigate after a 200 ms delay.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.vk.sdk.VKSdk;
import com.yandex.metrica.YandexMetrica;

import java.util.Arrays;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;

public class RegisterActivity extends BaseActivity {
    /**
     * Filled by ButterKnife.bind in onCreate and nulled by the view binder's unbind, so these
     * fields are valid only between those calls.
     */
    @Bind(R.id.show_pass) ImageView mShowPass;
    @Bind(R.id.passEdit) EditText mPassEdit;
    @Bind(R.id.nameEdit) EditText mNameEdit;
    @Bind(R.id.surnameEdit) EditText mSurnameEdit;
    @Bind(R.id.emailEdit) EditText mEmailEdit;
    @Bind(R.id.button_back) TextView mButtonBack;
    @Bind(R.id.nameWrapper) TextInputLayout mNameWrapper;
    @Bind(R.id.surnameWrapper) TextInputLayout mSurnameWrapper;
    @Bind(R.id.emailWrapper) TextInputLayout mEmailWrapper;
    @Bind(R.id.passWrapper) TextInputLayout mPassWrapper;
    @Bind(R.id.register) View mRegisterButton;

    /**
     * Tracks the password visibility toggle. It starts false, so the first tap reveals the
     * password.
     */
    private boolean mIsPassShown = false;
    /**
     * Loaded once in onCreate. The two eye icons back the visibility toggle, and the two button
     * drawables style mButtonBack in the empty-field check.
     */
    private Drawable mPassHidden, mPassShown, mButtonDisabled, mButtonEnabled;

    @Override
    public void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);
        setContentView(R.layout.register_layout);
        // Binding must follow setContentView, because every bound id is required and is looked up
        // in the layout just set.
        ButterKnife.bind(this);

        mPassShown = getResources().getDrawable(R.mipmap.eyes_1);
        mPassHidden = getResources().getDrawable(R.mipmap.eyes_2);
        mButtonEnabled = getResources().getDrawable(R.drawable.button_white);
        mButtonDisabled = getResources().getDrawable(R.drawable.button_disabled);

        mNameWrapper.setHint(getString(R.string.name));
        mSurnameWrapper.setHint(getString(R.string.surname));
        mEmailWrapper.setHint(getString(R.string.email));
        mPassWrapper.setHint(getString(R.string.pass));

        // mTextWatcher is initialized when the instance is built, before onCreate runs, so it is
        // non-null here even though it is declared further down.
        mPassEdit.addTextChangedListener(mTextWatcher);
        mNameEdit.addTextChangedListener(mTextWatcher);
        mSurnameEdit.addTextChangedListener(mTextWatcher);
        mEmailEdit.addTextChangedListener(mTextWatcher);

        // Runs the check once up front, because the watcher fires only on later edits. With all
        // fields empty, the register control starts disabled.
        checkFieldsForEmptyValues();
    }

    @OnClick(R.id.have_account)
    public void haveAccountClick() {
        // Waits 200 ms on the main thread before opening the login screen. finish() then removes
        // this screen from the back stack.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                startActivity(new Intent(RegisterActivity.this, EnterActivity.class));
                overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
                finish();
            }
        }.start();
    }

    @OnClick(R.id.register)
    public void registerClick() {
        // Inputs are read at click time. login joins name and surname with a space, so name "Ann"
        // with an empty surname gives "Ann ".
        String email = mEmailEdit.getText().toString();
        String name = mNameEdit.getText().toString();
        String surname = mSurnameEdit.getText().toString();
        String pass = mPassEdit.getText().toString();
        String login = name + " " + surname;

        // The checks run in order and stop at the first failure, which shows one message:
        // connectivity, then email format, then length. A 4-character password is rejected and a
        // 5-character one passes.
        if (!isOnline()) {
            showMessage(getString(R.string.check_internet));
        } else if (!ServInt.isValidEmail(email)) {
            showMessage(getString(R.string.email_does_not_exist));
        } else if (pass.length() < 5) {
            showMessage(getString(R.string.pass_too_short));
        } else {
            // Arguments are positional and must match the order read in doInBackground: login,
            // email, password.
            new RegisterAsyncTask().execute(login, email, pass);
        }
    }

    @OnClick(R.id.vk_button)
    public void vkClick() {
        VKSdk.login(this, VK_SCOPE);
    }

    @OnClick(R.id.fb_button)
    public void fbClick() {
        LoginManager.getInstance().logInWithReadPermissions(this,
                Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
    }

    @OnClick(R.id.ok_button)
    public void okClick() {

    }

    @OnClick(R.id.g_button)
    public void gClick() {
        // Launches Google sign-in for a result tagged RC_SIGN_IN, which comes back through
        // onActivityResult under that request code.
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @OnClick(R.id.skip)
    public void skipClick() {
        // Uses the same 200 ms delay as haveAccountClick, but opens the main screen with the same
        // from_activity extra used after a successful registration.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                intent.putExtra("from_activity", "from_register_activity");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        }.start();
    }

    @OnClick(R.id.show_pass)
    public void showPassClick() {
        // The flag flips first, so the branch below applies the new state. Clearing the image
        // source leaves only the background drawable to show the eye icon.
        mIsPassShown = !mIsPassShown;
        mShowPass.setImageDrawable(null);
        if (!mIsPassShown) {
            mShowPass.setBackgroundDrawable(mPassHidden);
            mPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        } else {
            mShowPass.setBackgroundDrawable(mPassShown);
            mPassEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        }
        // Moves the caret to the end of the text after the input type change.
        mPassEdit.setSelection(mPassEdit.length());
        // Reapplies the light sans-serif face after each input type change, because a password
        // input type can switch the field's typeface.
        mPassEdit.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
    }

    /**
     * Surname is not required. The control is enabled once email, name and password are all
     * non-empty; for example, name "A", email "b", password "c" and an empty surname enable it.
     */
    private void checkFieldsForEmptyValues() {
        String email = mEmailEdit.getText().toString();
        String name = mNameEdit.getText().toString();
        String pass = mPassEdit.getText().toString();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(name) || TextUtils.isEmpty(pass)) {
            mRegisterButton.setEnabled(false);
            mButtonBack.setBackground(mButtonDisabled);
            mButtonBack.setTextColor(getResources().getColor(R.color.disbaled_text_color));
        } else {
            mRegisterButton.setEnabled(true);
            mButtonBack.setBackground(mButtonEnabled);
            mButtonBack.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    /**
     * One watcher is shared by all four fields. Only afterTextChanged acts, and it re-runs the
     * empty check on every edit.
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
     * Runs sign-up off the main thread. It takes login, email and password and yields a pair whose
     * second value decides the outcome in onPostExecute.
     */
    private class RegisterAsyncTask extends AsyncTask<String, Void, Pair<Integer,Integer>> {
        private ProgressDialog progressDialog;
        private CountDownTimer mRegisterTimer;
        /**
         * Self-reference so the timer callback can reach this task, because inside the timer both
         * this and cancel() refer to the timer itself.
         */
        private RegisterAsyncTask registerAsyncTask;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            registerAsyncTask = this;
            progressDialog = new ProgressDialog();
            progressDialog.show(getSupportFragmentManager(), "");

            // Sets a 15 000 ms timeout. Both arguments are equal, so only onFinish matters.
            mRegisterTimer = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    cancel();
                    // Acts only if the task is still running and the screen is alive.
                    // cancel(false) lets doInBackground finish, but AsyncTask then skips
                    // onPostExecute, so a late server reply is dropped.
                    if (registerAsyncTask != null && registerAsyncTask.getStatus() == Status.RUNNING && !isDestroyed()) {
                        registerAsyncTask.cancel(false);
                        progressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            }.start();
        }

        @Override
        protected Pair<Integer,Integer> doInBackground(String... params) {
            String login = params[0];
            String email = params[1];
            String pass = params[2];

            // Fallback used when sign-up throws. A second value of 0 matches neither 610 nor 504,
            // so the user sees the server error message.
            Pair<Integer,Integer> response = new Pair<>(700, 0);

            try {
                response = ServInt.userSignUp(login, email, pass);

                // The session token is saved after any sign-up call that returns normally,
                // whatever its response code. A throw skips this save.
                SettingsHelper.saveSessionToken(RegisterActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        @Override
        protected void onPostExecute(Pair<Integer, Integer> response) {
            super.onPostExecute(response);

            // Stops the timeout so it cannot fire after the result has been handled.
            if (mRegisterTimer != null) {
                mRegisterTimer.cancel();
                mRegisterTimer = null;
            }

            // A screen made anew (the device turned) has neither this dialog nor this request. One
            // only stopped (the user away) takes the result, and shows it when the user is back.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismissAllowingStateLoss();

            // Only 610 counts as success: it reports an analytics event, opens the main screen
            // with the from_activity extra and finishes this screen. 504 gets its own message.
            if (response.second == 610) {
                YandexMetrica.reportEvent("Simple registration");

                Intent intent = new Intent(RegisterActivity.this, MainActivity.class);
                intent.putExtra("from_activity", "from_register_activity");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            } else if (response.second == 504) {
                showMessage(getString(R.string.register_err));
            } else {
                showMessage(getString(R.string.server_err));
            }
        }
    }
}
