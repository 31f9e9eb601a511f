/*
 * Checks log-in, registration and password recovery by e-mail against the server. Each test first
 * creates an account through the API, as another device would. It then types into fields and taps
 * buttons on the top activity, reading each error from the message dialog, which message() also
 * closes. Successful entries must survive host.restart(), and the server's user and reset lists
 * confirm what the app sent.
 */
package ru.alrelia.entry;

import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.ForgotPassActivity;
import ru.alrelia.activity.LaunchActivity;
import ru.alrelia.activity.LoadActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.RegisterActivity;
import ru.alrelia.host.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 3, 4 and 5: log in with e-mail, register, recover the password. */
public class EmailEntryTest extends AppTest {

    @Test
    public void logInWithEmail() throws IOException {
        signUp("ann@mail.test", "Ann Lee");
        EnterActivity enter = enter();
        // Enter is disabled while a field is empty. An address without a domain dot still enables
        // it once a password is typed; the address is judged only on the tap.
        assertFalse(enter.findViewById(R.id.enter).isEnabled());
        type(R.id.edit_email, "ann@mail");
        assertFalse(enter.findViewById(R.id.enter).isEnabled());
        type(R.id.password_edit, "secret1");
        assertTrue(enter.findViewById(R.id.enter).isEnabled());
        assertEyeAgrees(R.id.show_pass, R.id.password_edit);

        click(R.id.enter);
        assertEquals(string(R.string.email_does_not_exist), message());
        // A well-formed but unknown address gets login_error; a known address with a wrong
        // password gets pass_error.
        type(R.id.edit_email, "bob@mail.test");
        click(R.id.enter);
        assertEquals(string(R.string.login_error), message());
        type(R.id.edit_email, "ann@mail.test");
        type(R.id.password_edit, "secret2");
        click(R.id.enter);
        assertEquals(string(R.string.pass_error), message());

        type(R.id.password_edit, "secret1");
        click(R.id.enter);
        untilUserShown("Ann Lee");
        host.restart();
        untilUserShown("Ann Lee");
        // restart clears host.shown, so this is the relaunch alone: the entry screens are skipped
        // because the session was kept.
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, MainActivity.class), host.shown);
    }

    @Test
    public void register() throws IOException {
        signUp("bob@mail.test", "Bob");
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
        assertEquals(string(R.string.email_does_not_exist), message());
        type(R.id.emailEdit, "bob@mail.test");
        // Four characters is too short, and secret1 passes; the check runs only after the address
        // is accepted.
        type(R.id.passEdit, "abcd");
        click(R.id.register);
        assertEquals(string(R.string.pass_too_short), message());
        type(R.id.passEdit, "secret1");
        click(R.id.register);
        // Registering an address that is already taken is refused, and the server's user list
        // stays as it was.
        assertEquals(string(R.string.register_err), message());
        assertEquals(Collections.singletonList("bob@mail.test []"), host.backend.getUsers());

        type(R.id.emailEdit, "ann@mail.test");
        click(R.id.register);
        untilUserShown("Ann Lee");
        // The new account is added after the existing one.
        assertEquals(Arrays.asList("bob@mail.test []", "ann@mail.test []"), host.backend.getUsers());
        host.restart();
        untilUserShown("Ann Lee");
    }

    @Test
    public void recoverPassword() throws IOException {
        signUp("ann@mail.test", "Ann");
        enter();
        click(R.id.forgot_pass);
        ForgotPassActivity forgot = until(ForgotPassActivity.class);
        assertFalse(forgot.findViewById(R.id.send_pass).isEnabled());
        type(R.id.edit_email, "bob@mail.test");
        click(R.id.send_pass);
        assertEquals(string(R.string.pass_not_sent), message());
        // Repeats the failing request while the user is away and again across a rotation: the
        // answer must show on return, and no progress dialog may remain afterwards.
        answerComesWhileAwayThenAfterATurn(R.id.edit_email, "bob@mail.test", R.id.send_pass, string(R.string.pass_not_sent));

        type(R.id.edit_email, "ann@mail.test");
        click(R.id.send_pass);
        until(EnterActivity.class);
        // Only the known address was reset; the unknown one's attempts recorded nothing.
        assertEquals(Collections.singletonList("ann@mail.test"), host.backend.getPasswordResets());
    }

    /** Each tap on the eye shows or masks the password, and the eye tells which. */
    private void assertEyeAgrees(int eyeId, int editId) {
        EditText edit = (EditText) host.top().findViewById(editId);
        // The first tap must show the password and the second mask it again, so the field has to
        // start masked.
        for (boolean shown : new boolean[]{true, false}) {
            click(eyeId);
            // The resource the eye's background drawable was created from tells which icon is on.
            int eye = shadowOf(host.top().findViewById(eyeId).getBackground()).getCreatedFromResId();
            assertEquals(shown ? R.mipmap.eyes_1 : R.mipmap.eyes_2, eye);
            assertEquals(!shown, edit.getTransformationMethod() instanceof PasswordTransformationMethod);
            // The input type must be TYPE_CLASS_TEXT combined with exactly the matching password
            // variation.
            assertEquals(InputType.TYPE_CLASS_TEXT | (shown ? InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    : InputType.TYPE_TEXT_VARIATION_PASSWORD), edit.getInputType());
        }
    }
}
