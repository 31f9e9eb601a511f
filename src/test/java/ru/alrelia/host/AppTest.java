package ru.alrelia.host;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.function.Consumer;

import backend.Backend;
import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.RegisterActivity;
import ru.alrelia.activity.WelcomeActivity;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests: each test runs the app in a fresh host against a fresh backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void startHost() throws IOException {
        host = new Host();
    }

    @After
    public void stopHost() {
        host.close();
    }

    /** Runs until the app shows an activity of this class, and returns it. */
    protected <T extends Activity> T until(Class<T> type) {
        host.until(() -> type.isInstance(host.top()));
        return type.cast(host.top());
    }

    protected void click(int id) {
        host.top().findViewById(id).performClick();
        host.idle();
    }

    protected void type(int id, String text) {
        ((TextView) host.top().findViewById(id)).setText(text);
    }

    protected void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    // ---- the user's ways ----

    /** A new user's way to EnterActivity, its intro played. */
    protected EnterActivity enter() {
        host.launch();
        until(WelcomeActivity.class);
        click(R.id.skip);
        EnterActivity enter = until(EnterActivity.class);
        host.advance(3000);
        return enter;
    }

    /** A new user's way in as a guest: Skip on EnterActivity. */
    protected MainActivity enterAsGuest() {
        enter();
        click(R.id.skip);
        return until(MainActivity.class);
    }

    /** A new user's way in: registers on RegisterActivity with password secret1. */
    protected MainActivity register(String name, String surname, String email) {
        enter();
        click(R.id.register);
        until(RegisterActivity.class);
        type(R.id.nameEdit, name);
        type(R.id.surnameEdit, surname);
        type(R.id.emailEdit, email);
        type(R.id.passEdit, "secret1");
        click(R.id.register);
        return until(MainActivity.class);
    }

    /** Logs in on EnterActivity with this e-mail and password secret1. */
    protected MainActivity logIn(String email) {
        type(R.id.edit_email, email);
        type(R.id.password_edit, "secret1");
        click(R.id.enter);
        return until(MainActivity.class);
    }

    /** The name the drawer's header shows. */
    protected String userShown() {
        NavigationView navigation = (NavigationView) host.top().findViewById(R.id.nav_view);
        return text(navigation.getHeaderView(0).findViewById(R.id.nav_user_name));
    }

    /** Runs until MainActivity's drawer names this user. */
    protected MainActivity untilUserShown(String name) {
        MainActivity main = until(MainActivity.class);
        host.until(() -> name.equals(userShown()));
        return main;
    }

    /** Waits for the message dialog, reads it and closes it with OK as the user does. */
    protected String message() {
        host.until(() -> shown(MessageDialog.class) != null);
        View dialog = shown(MessageDialog.class).getView();
        String message = text(dialog.findViewById(R.id.message));
        dialog.findViewById(R.id.ok_button).performClick();
        host.idle();
        return message;
    }

    /** The dialog or fragment of this type the screen shows, or null. */
    protected <T extends Fragment> T shown(Class<T> type) {
        for (Fragment fragment : ((FragmentActivity) host.top()).getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && !fragment.isRemoving()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /**
     * Runs the SDK's login activity the app asked for last, as Android would, hands its login page
     * the redirect the network's server sends once the user allows it, and gives the app its result.
     */
    protected void logInToSdk(String redirect) {
        Intent asked = lastOutside();
        Activity app = host.top();
        Activity sdk = sdk(asked);
        WebView[] page = new WebView[1];
        walk(ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> {
            if (view instanceof WebView) {
                page[0] = (WebView) view;
            }
        });
        shadowOf(page[0]).getWebViewClient().shouldOverrideUrlLoading(page[0], redirect);
        host.idle();
        answer(app, asked, sdk);
    }

    /** Runs the SDK's own login activity as Android would for the app's request. */
    protected Activity sdk(Intent asked) {
        // Android grants the manifest's INTERNET permission at install; Facebook's login checks it.
        shadowOf(host.app).grantPermissions(Manifest.permission.INTERNET);
        ActivityController<? extends Activity> controller;
        try {
            controller = Robolectric.buildActivity(Class.forName(asked.getComponent().getClassName())
                    .asSubclass(Activity.class), asked);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        shadowOf(controller.get()).setCallingActivity(new ComponentName(host.app, host.top().getClass()));
        controller.setup();
        host.idle();
        return controller.get();
    }

    /** The SDK's activity has finished; the app gets what it finished with. */
    protected void answer(Activity app, Intent asked, Activity sdk) {
        assertTrue(sdk.isFinishing());
        host.answer(app, asked, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
    }

    /** The intent the app last gave Android for another app's activity. */
    protected Intent lastOutside() {
        return host.outside.get(host.outside.size() - 1);
    }

    /** A listening event of this kind reached the server for this song of this stream. */
    protected void assertEvent(String kind, int songId, int streamType, int streamId) {
        boolean found = false;
        for (Backend.Event event : host.backend.getEvents(kind)) {
            found |= event.songId == songId && event.streamType == streamType && event.streamId == streamId;
        }
        assertTrue(kind + " " + songId + " of stream " + streamType + ":" + streamId, found);
    }

    /**
     * The user sends a request and leaves the app: its answer shows when they are back. Then they
     * send it again and turn the device: the screen made anew has no spinner left on it.
     */
    protected void answerComesWhileAwayThenAfterATurn(int editId, String text, int buttonId, String answer) {
        type(editId, text);
        host.top().findViewById(buttonId).performClick();
        host.leave();
        host.idle();
        host.comeBack();
        assertEquals(answer, message());
        type(editId, text);
        host.top().findViewById(buttonId).performClick();
        host.rotate();
        assertNull(shown(ProgressDialog.class));
    }

    // ---- what the screen shows ----

    protected String text(int id) {
        return text(host.top().findViewById(id));
    }

    protected static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    protected String string(int id) {
        return host.app.getString(id);
    }

    protected static void walk(View view, Consumer<View> visit) {
        if (view == null) {
            return;
        }
        visit.accept(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                walk(((ViewGroup) view).getChildAt(i), visit);
            }
        }
    }

    // ---- the server, as the user's other device reaches it ----

    /** Signs up with password secret1, and the name if one is given; returns the new session. */
    protected static String signUp(String email, String name) throws IOException {
        return api("auth/signupx_login.api", null, "login=" + URLEncoder.encode(email, "UTF-8") + "&password=secret1"
                + (name == null ? "" : "&username=" + URLEncoder.encode(name, "UTF-8")));
    }

    /** Posts the form to the server's API; returns the session it set, else the one given. */
    protected static String api(String path, String session, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://media-api.example/" + path).openConnection();
        connection.setDoOutput(true);
        if (session != null) {
            connection.setRequestProperty("Cookie", "sessionid=" + session);
        }
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        String cookie = connection.getHeaderField("Set-Cookie");
        connection.getInputStream().close();
        return cookie != null && cookie.startsWith("sessionid=") ? cookie.replaceAll(";.*", "").substring(10) : session;
    }
}
