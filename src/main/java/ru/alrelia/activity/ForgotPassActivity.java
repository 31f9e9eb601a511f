/*
 * Runs the password recovery screen. The send action is enabled only while the email field is
 * non-empty, and a tap checks connectivity and email format before a background task asks ServInt
 * to recover the password. While the task runs, a progress dialog is shown and a 15-second
 * countdown can abandon the request with a timeout message. Success returns to the entry screen;
 * failure shows a message and leaves an emptied field.
 */
package ru.alrelia.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.yandex.metrica.YandexMetrica;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.util.ServInt;

public class ForgotPassActivity extends BaseActivity {
    /**
     * Backgrounds for the back button, loaded once in onCreate and swapped by
     * checkFieldsForEmptyValues.
     */
    private Drawable mButtonEnabled;
    private Drawable mButtonDisabled;

    @Bind(R.id.edit_email)
    EditText mEditEmail;

    @Bind(R.id.emailWrapper)
    TextInputLayout mEmailWrapper;

    @Bind(R.id.send_pass)
    View mSendPassButton;

    @Bind(R.id.button_back)
    TextView mButtonBack;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_pass_layout);
        ButterKnife.bind(this);

        mEmailWrapper.setHint(getResources().getString(R.string.email));

        mButtonEnabled = getResources().getDrawable(R.drawable.button_white);
        mButtonDisabled = getResources().getDrawable(R.drawable.button_disabled);

        mEditEmail.addTextChangedListener(mTextWatcher);

        // The watcher reacts only to later edits, so the check runs once here and an empty field
        // starts with sending disabled.
        checkFieldsForEmptyValues();
    }

    @OnClick({R.id.back})
    public void backClick() {
        // A single 200 ms countdown (its interval equals the total) only delays the move to the
        // entry screen. The entry screen slides in from the right, and this screen is finished so
        // back does not return here.
        new CountDownTimer(200, 200) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                startActivity(new Intent(ForgotPassActivity.this, EnterActivity.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_right_out);
                finish();
            }
        }.start();
    }

    @OnClick({R.id.send_pass})
    public void onSendPass() {
        String email = mEditEmail.getText().toString();
        // Connectivity is checked before format, so an offline user sees the internet message even
        // for a malformed address. Nothing is sent unless both checks pass.
        if (! isOnline()) {
            showMessage(getString(R.string.check_internet));
        } else if (! ServInt.isValidEmail(email)) {
            showMessage(getString(R.string.email_does_not_exist));
        } else {
            new SendPassAsyncTask().execute(email);
        }
    }

    /**
     * Empty text disables the send view and greys the back button. Any text, even one space,
     * enables the send view and restores a white background with black text.
     */
    private void checkFieldsForEmptyValues() {
        String email = mEditEmail.getText().toString();

        if (TextUtils.isEmpty(email)) {
            mSendPassButton.setEnabled(false);
            mButtonBack.setBackground(mButtonDisabled);
            mButtonBack.setTextColor(getResources().getColor(R.color.disbaled_text_color));
        } else {
            mSendPassButton.setEnabled(true);
            mButtonBack.setBackground(mButtonEnabled);
            mButtonBack.setTextColor(getResources().getColor(android.R.color.black));
        }
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            checkFieldsForEmptyValues();
        }
    };

    /**
     * Sends one recovery request off the main thread. The Boolean result is true only when ServInt
     * reports the mail sent.
     */
    private class SendPassAsyncTask extends AsyncTask<String, Void, Boolean> {
        private CountDownTimer serverResponseTimer;
        private SendPassAsyncTask sendPassAsyncTask;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The countdown's own this is the timer, so the task is kept here for the timer to
            // reach and cancel it.
            sendPassAsyncTask = this;
            progressDialog = new ProgressDialog();
            progressDialog.show(getSupportFragmentManager(), "");

            serverResponseTimer = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long l) {

                }

                @Override
                public void onFinish() {
                    // Unqualified, this cancels the countdown itself, not the task.
                    cancel();

                    // Only a task still running on a live screen is abandoned. Per AsyncTask,
                    // cancel(false) lets the request finish but skips onPostExecute, so the dialog
                    // is dismissed and the timeout is shown here.
                    if (sendPassAsyncTask != null && sendPassAsyncTask.getStatus() == Status.RUNNING && !isDestroyed()) {
                        sendPassAsyncTask.cancel(false);
                        progressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            };
            serverResponseTimer.start();
        }

        @Override
        protected Boolean doInBackground(String... args) {
            String email = args[0];
            boolean isPassSent = false;

            try {
                // Any exception is printed and treated as not sent.
                isPassSent = ServInt.recoverPass(email);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return isPassSent;
        }

        @Override
        protected void onPostExecute(Boolean response) {
            super.onPostExecute(response);

            // Stopping the countdown first keeps a late timeout message from following a real
            // result.
            serverResponseTimer.cancel();
            // A screen made anew (the device turned) has neither this dialog nor this request. One
            // only stopped (the user away) takes the result, and shows it when the user is back.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismissAllowingStateLoss();

            // Clearing the field also fires the watcher, which disables sending again.
            mEditEmail.setText("");

            if (response) {
                YandexMetrica.reportEvent("Recover password");
                startActivity(new Intent(ForgotPassActivity.this, EnterActivity.class));
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            } else {
                String message = getResources().getString(R.string.pass_not_sent);
                showMessage(message);
            }
        }
    }
}
