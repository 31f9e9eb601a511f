package ru.alrelia.activity.baseactivitiy;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.fragment.dialogfragment.ShareDialog;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;

/**
 * Base of every screen: connectivity check, message dialog, and the results of the VK, Facebook
 * and Google sign-ins that EnterActivity, RegisterActivity and ShareDialog start.
 */
public class BaseActivity extends AppCompatActivity {

    // Email for the social login, wall for the VK share.
    public static final String[] VK_SCOPE = new String[]{VKScope.EMAIL, VKScope.WALL};

    /**
     * True while a sign-in logs the user in. ShareDialog sets it false before a sign-in started only
     * to share, and its receiver sets it true again.
     */
    public static boolean socialSignInLogsIn = true;

    protected static final int RC_SIGN_IN = 9001;
    // Provider names sent to socloginx.api; the uid sent with each is the network's numeric id.
    private static final String PROVIDER_VK = "vk";
    private static final String PROVIDER_FB = "facebook";
    private static final String PROVIDER_G = "google";

    protected GoogleApiClient mGoogleApiClient;
    private CallbackManager mCallbackManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                AccessToken token = loginResult.getAccessToken();
                // The name and picture are known only if the SDK already holds the profile.
                Profile profile = Profile.getCurrentProfile();
                String name = profile != null ? profile.getName() : "";
                String photoUrl = profile != null ? profile.getProfilePictureUri(200, 200).toString() : "";
                onSocialLogin(ShareDialog.IS_USER_LOGGED_FB, name, "", PROVIDER_FB, token.getUserId(), photoUrl);
            }

            @Override
            public void onCancel() {
                onSocialLoginFailed();
            }

            @Override
            public void onError(FacebookException error) {
                onSocialLoginFailed();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            if (result != null && result.isSuccess()) {
                GoogleSignInAccount account = result.getSignInAccount();
                String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : "";
                onSocialLogin(ShareDialog.IS_USER_LOGGED_G, account.getDisplayName(), account.getEmail(),
                        PROVIDER_G, account.getId(), photoUrl);
            } else {
                onSocialLoginFailed();
            }
            return;
        }

        boolean handled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                if (res != null) {
                    onSocialLogin(ShareDialog.IS_USER_LOGGED_VK, "", res.email, PROVIDER_VK, res.userId, "");
                } else {
                    onSocialLoginFailed();
                }
            }

            @Override
            public void onError(VKError error) {
                onSocialLoginFailed();
            }
        });
        if (handled || mCallbackManager.onActivityResult(requestCode, resultCode, data)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A sign-in started from ShareDialog only tells the dialog; any other one logs in to the
     * server.
     */
    private void onSocialLogin(String loggedAction, String name, String email, String provider,
                               String uid, String photoUrl) {
        if (socialSignInLogsIn) {
            new SocialLoginAsyncTask().execute(valueOrEmpty(name), valueOrEmpty(email), provider, uid,
                    valueOrEmpty(photoUrl));
        } else {
            sendBroadcast(new Intent(loggedAction));
        }
    }

    /**
     * A cancelled or failed sign-in leaves the user on the screen. One started from ShareDialog is
     * over, so the next sign-in logs in again.
     */
    private void onSocialLoginFailed() {
        socialSignInLogsIn = true;
    }

    private static String valueOrEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Check if there is any connectivity
     */
    protected boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A connecting network also counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    protected void showMessage(String message) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        messageDialog.setArguments(bundle);
        // State loss is allowed: an answer may come while the screen is stopped, and the message
        // shows when the user is back.
        getSupportFragmentManager().beginTransaction().add(messageDialog, "").commitAllowingStateLoss();
    }

    /**
     * Logs in with the social account (name, email, provider, uid, photo URL) and, on success,
     * saves the session and opens MainActivity as EnterActivity does.
     */
    private class SocialLoginAsyncTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog();
            progressDialog.show(getSupportFragmentManager(), "");
        }

        @Override
        protected Boolean doInBackground(String... params) {
            boolean success = false;
            try {
                success = ServInt.userLoginSocial(params[0], params[1], params[2], params[3], params[4]);
                if (success) {
                    SettingsHelper.saveSessionToken(BaseActivity.this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // A screen made anew (the device turned) has neither this dialog nor this request. One
            // only stopped (the user away) takes the result, and shows it when the user is back.
            if (isDestroyed()) {
                return;
            }
            progressDialog.dismissAllowingStateLoss();
            if (success) {
                Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                intent.putExtra("from_activity", "from_register_activity");
                startActivity(intent);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            } else {
                showMessage(getString(R.string.enter_error));
            }
        }
    }
}
