package ru.alrelia.entry;

import android.app.Dialog;
import android.support.design.widget.NavigationView;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.ForgotPassActivity;
import ru.alrelia.activity.LaunchActivity;
import ru.alrelia.activity.LoadActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.RegisterActivity;
import ru.alrelia.activity.WelcomeActivity;
import ru.alrelia.host.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: log in with e-mail, register, recover the password. */
public class EmailEntryTest extends AppTest {

    @Test
    public void logInWithEmail() throws IOException {
        signUp("ann@mail.test", "secret1", "Ann Lee");
        EnterActivity enter = enter();
        assertFalse(enter.findViewById(R.id.enter).isEnabled());
        type(R.id.edit_email, "ann@mail");
        assertFalse(enter.findViewById(R.id.enter).isEnabled());
        type(R.id.password_edit, "secret1");
        assertTrue(enter.findViewById(R.id.enter).isEnabled());
        assertEyeAgrees(R.id.show_pass, R.id.password_edit);

        click(R.id.enter);
        assertEquals(text(R.string.email_does_not_exist), message());
        type(R.id.edit_email, "bob@mail.test");
        click(R.id.enter);
        assertEquals(text(R.string.login_error), message());
        type(R.id.edit_email, "ann@mail.test");
        type(R.id.password_edit, "secret2");
        click(R.id.enter);
        assertEquals(text(R.string.pass_error), message());

        type(R.id.password_edit, "secret1");
        click(R.id.enter);
        untilUserShown("Ann Lee");
        host.restart();
        untilUserShown("Ann Lee");
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, MainActivity.class), host.shown);
    }

    @Test
    public void register() throws IOException {
        signUp("bob@mail.test", "secret1", "Bob");
        enter();
        click(R.id.register);
        RegisterActivity register = until(RegisterActivity.class);
        assertFalse(register.findViewById(R.id.register).isEnabled());
        type(R.id.nameEdit, "Ann");
        type(R.id.surnameEdit, "Lee");
        type(R.id.emailEdit, "ann@mail");
        type(R.id.passEdit, "secret1");
        assertEyeAgrees(R.id.show_pass, R.id.passEdit);

        click(R.id.register);
        assertEquals(text(R.string.email_does_not_exist), message());
        type(R.id.emailEdit, "bob@mail.test");
        type(R.id.passEdit, "abcd");
        click(R.id.register);
        assertEquals(text(R.string.pass_too_short), message());
        type(R.id.passEdit, "secret1");
        click(R.id.register);
        assertEquals(text(R.string.register_err), message());
        assertEquals(Collections.singletonList("bob@mail.test []"), host.backend.getUsers());

        type(R.id.emailEdit, "ann@mail.test");
        click(R.id.register);
        untilUserShown("Ann Lee");
        assertEquals(Arrays.asList("bob@mail.test []", "ann@mail.test []"), host.backend.getUsers());
        host.restart();
        untilUserShown("Ann Lee");
    }

    @Test
    public void recoverPassword() throws IOException {
        signUp("ann@mail.test", "secret1", "Ann");
        enter();
        click(R.id.forgot_pass);
        ForgotPassActivity forgot = until(ForgotPassActivity.class);
        assertFalse(forgot.findViewById(R.id.send_pass).isEnabled());
        type(R.id.edit_email, "bob@mail.test");
        click(R.id.send_pass);
        assertEquals(text(R.string.pass_not_sent), message());
        type(R.id.edit_email, "ann@mail.test");
        click(R.id.send_pass);
        until(EnterActivity.class);
        assertEquals(Collections.singletonList("ann@mail.test"), host.backend.getPasswordResets());
    }

    /** A new user's way to EnterActivity, its intro played. */
    private EnterActivity enter() {
        host.launch();
        until(WelcomeActivity.class);
        click(R.id.skip);
        EnterActivity enter = until(EnterActivity.class);
        host.advance(3000);
        return enter;
    }

    /** Someone registers on the server from another device. */
    private void signUp(String email, String password, String name) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://media-api.example/auth/signupx_login.api").openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(email, "UTF-8") + "&password=" + password
                    + "&username=" + URLEncoder.encode(name, "UTF-8")).getBytes("UTF-8"));
        }
        connection.getInputStream().close();
    }

    /** Waits for the message dialog, reads it and closes it with OK as the user does. */
    private String message() {
        host.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(R.id.message)).getText().toString();
        dialog.findViewById(R.id.ok_button).performClick();
        host.idle();
        return message;
    }

    /** Each tap on the eye shows or masks the password, and the eye tells which. */
    private void assertEyeAgrees(int eyeId, int editId) {
        EditText edit = (EditText) host.top().findViewById(editId);
        for (boolean shown : new boolean[]{true, false}) {
            click(eyeId);
            int eye = shadowOf(host.top().findViewById(eyeId).getBackground()).getCreatedFromResId();
            assertEquals(shown ? R.mipmap.eyes_1 : R.mipmap.eyes_2, eye);
            assertEquals(!shown, edit.getTransformationMethod() instanceof PasswordTransformationMethod);
        }
    }

    /** Runs until MainActivity's drawer names this user. */
    private void untilUserShown(String name) {
        until(MainActivity.class);
        host.until(() -> {
            NavigationView navigation = (NavigationView) host.top().findViewById(R.id.nav_view);
            return name.equals(((TextView) navigation.getHeaderView(0).findViewById(R.id.nav_user_name)).getText().toString());
        });
    }

    private String text(int id) {
        return host.app.getString(id);
    }
}
