package ru.alrelia.host;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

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
}
