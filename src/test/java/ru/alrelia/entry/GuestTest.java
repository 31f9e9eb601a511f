/*
 * Checks both ways in as a guest, Skip on EnterActivity and Skip on RegisterActivity. After a
 * restart the app goes from LaunchActivity through LoadActivity to MainActivity, and
 * ModelDelegate.getAuthToken() returns an empty string.
 */
package ru.alrelia.entry;

import org.junit.Test;

import java.util.Arrays;

import ru.alrelia.R;
import ru.alrelia.activity.LaunchActivity;
import ru.alrelia.activity.LoadActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.RegisterActivity;
import ru.alrelia.host.AppTest;
import ru.alrelia.util.ModelDelegate;

import static org.junit.Assert.assertEquals;

public class GuestTest extends AppTest {

    @Test
    public void guestEntersWithoutSessionAndIsLetInNextTime() {
        enterAsGuest();
        host.restart();
        until(MainActivity.class);
        // restart cleared host.shown, so only the relaunch's activities are listed.
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, MainActivity.class), host.shown);
        assertEquals("", ModelDelegate.getAuthToken());
    }

    @Test
    public void guestSkipsRegistration() {
        enter();
        click(R.id.register);
        until(RegisterActivity.class);
        // RegisterActivity's own Skip button, reached via Register rather than EnterActivity's
        // Skip.
        click(R.id.skip);
        until(MainActivity.class);
        host.restart();
        until(MainActivity.class);
        assertEquals(Arrays.asList(LaunchActivity.class, LoadActivity.class, MainActivity.class), host.shown);
        assertEquals("", ModelDelegate.getAuthToken());
    }
}
