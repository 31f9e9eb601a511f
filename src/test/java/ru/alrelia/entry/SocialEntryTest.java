package ru.alrelia.entry;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;
import com.vk.sdk.VKServiceActivity;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.RegisterActivity;
import ru.alrelia.host.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * Job 6: sign in with VK, Facebook and Google. Each SDK's login is cancelled on EnterActivity and
 * then completed from RegisterActivity. VK's and Facebook's own login activities run here, and
 * their login pages are handed the redirect their servers would send; Google's sign-in activity
 * needs Google Play services, so the app gets the result that activity returns.
 */
public class SocialEntryTest extends AppTest {

    @Test
    public void vkSignIn() {
        cancelOnEnter(R.id.vk_button, VKServiceActivity.class);
        register();
        click(R.id.vk_button);
        asked(VKServiceActivity.class);
        logInToSdk("https://oauth.vk.com/blank.html#access_token=5f1e2d&expires_in=0&user_id=123456&email=ann@vk.test");
        assertLoggedIn("ann@vk.test", "ann@vk.test [vk:123456]");
    }

    /** The key for VK's user 123461 is an MD5 digest whose first hex digit is 0; the app sends all 32 digits. */
    @Test
    public void vkSignInWithAKeyBeginningWithZero() {
        enter();
        click(R.id.vk_button);
        asked(VKServiceActivity.class);
        logInToSdk("https://oauth.vk.com/blank.html#access_token=5f1e2d&expires_in=0&user_id=123461&email=ann@vk.test");
        assertLoggedIn("ann@vk.test", "ann@vk.test [vk:123461]");
    }

    @Test
    public void facebookSignIn() {
        cancelOnEnter(R.id.fb_button, FacebookActivity.class);
        register();
        click(R.id.fb_button);
        asked(FacebookActivity.class);
        String signed = "sig." + Base64.encodeToString("{\"user_id\":\"1000042\"}".getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        logInToSdk("fbconnect://success#access_token=EAAB1&expires_in=5183999&signed_request=" + signed
                + "&granted_scopes=public_profile,email,user_birthday,user_friends");
        // Facebook's result holds no name or e-mail: the drawer shows the user's empty name.
        assertLoggedIn("", " [facebook:1000042]");
    }

    @Test
    public void googleSignIn() throws JSONException {
        Activity enter = enter();
        click(R.id.g_button);
        Intent asked = asked(null);
        // The sign-in activity's answer when the user backs out of the account picker.
        host.answer(enter, asked, Activity.RESULT_CANCELED, new Intent().putExtra("googleSignInStatus", new Status(12501)));
        assertSame(enter, host.top());

        Activity register = register();
        click(R.id.g_button);
        asked = asked(null);
        GoogleSignInAccount account = GoogleSignInAccount.zaa("{\"id\":\"104200000000000000001\","
                + "\"email\":\"ann@gmail.test\",\"displayName\":\"Ann Lee\",\"photoUrl\":\"https://img.example/ann.jpg\","
                + "\"expirationTime\":\"" + (System.currentTimeMillis() / 1000 + 3600) + "\","
                + "\"obfuscatedIdentifier\":\"a1\",\"grantedScopes\":[\"email\",\"profile\"]}");
        host.answer(register, asked, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
        assertLoggedIn("Ann Lee", "ann@gmail.test [google:104200000000000000001]");
    }

    /** The user starts the SDK's login on EnterActivity and closes its login page. */
    private void cancelOnEnter(int button, Class<? extends Activity> sdkType) {
        Activity enter = enter();
        click(button);
        Intent asked = asked(sdkType);
        Activity sdk = sdk(asked);
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        answer(enter, asked, sdk);
        assertSame(enter, host.top());
        assertEquals(Collections.emptyList(), host.backend.getUsers());
    }

    private Activity register() {
        click(R.id.register);
        return until(RegisterActivity.class);
    }

    /** The intent the app last gave Android for another activity, which must be of this SDK class. */
    private Intent asked(Class<? extends Activity> sdkType) {
        Intent asked = lastOutside();
        if (sdkType != null) {
            assertEquals(sdkType.getName(), asked.getComponent().getClassName());
        }
        return asked;
    }

    /** MainActivity names the user, the server holds the user made for the sign-in, and the session outlives a restart. */
    private void assertLoggedIn(String shown, String user) {
        untilUserShown(shown);
        assertEquals(Collections.singletonList(user), host.backend.getUsers());
        host.restart();
        untilUserShown(shown);
    }
}
