package ru.alrelia.billing;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.EnterActivity;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.activity.WelcomeActivity;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.host.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 24 (subscription) and the billing part of job 1: the stand-in store answers unpaid; a paying store is the test's. */
public class SubscriptionTest extends AppTest {
    private static final String EMAIL = "boris@mail.test";
    private static final String PASSWORD = "secret1";

    @Test
    public void unpaidStoreBuysNothingAndAPaidPurchaseTurnsTheSubscriptionOn() throws Exception {
        signUp();
        host.launch();
        until(WelcomeActivity.class);
        click(R.id.skip);
        until(EnterActivity.class);
        type(R.id.edit_email, EMAIL);
        type(R.id.password_edit, PASSWORD);
        click(R.id.enter);
        MainActivity main = until(MainActivity.class);

        // The stand-in store offers no purchase: nothing is bought.
        subscribe(main);
        assertFalse(host.backend.isSubscribed(EMAIL));
        assertEquals(Collections.emptyList(), host.backend.getPayments(EMAIL));
        assertNull(message(main));

        PaidPlayStore store = new PaidPlayStore(host.app);
        host.bindBilling(store);
        host.restart();
        MainActivity paying = until(MainActivity.class);
        RecyclerView streams = (RecyclerView) paying.findViewById(R.id.recyclerView);
        host.until(() -> streams.getChildCount() > 0);
        streams.getChildAt(0).findViewById(R.id.content).performClick();
        View skipsLeft = paying.findViewById(R.id.skips_left_text);
        host.until(() -> skipsLeft.getVisibility() == View.VISIBLE);

        subscribe(paying);
        ShadowActivity.IntentSenderRequest purchase = shadowOf(paying).getLastIntentSenderRequest();
        assertEquals(PaidPlayStore.PURCHASE_SCREEN, host.outside.get(host.outside.size() - 1).getAction());
        shadowOf(paying).callOnActivityResult(purchase.requestCode, Activity.RESULT_OK, store.pay());
        host.until(() -> host.backend.isSubscribed(EMAIL));
        assertEquals(1, host.backend.getPayments(EMAIL).size());
        assertEquals(paying.getString(R.string.thanks), message(paying));
        assertEquals(View.GONE, skipsLeft.getVisibility());
    }

    /** Opens the Subscription section from the drawer and taps its button. */
    private void subscribe(MainActivity main) {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.subscription_item, 0);
        host.idle();
        click(R.id.subscription_button);
    }

    private static String message(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MessageDialog) {
                return ((TextView) fragment.getView().findViewById(R.id.message)).getText().toString();
            }
        }
        return null;
    }

    /** Signs the user up through the server's API, as another device of the user would. */
    private static void signUp() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://media-api.example/auth/signupx_login.api")
                .openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("login=" + URLEncoder.encode(EMAIL, "UTF-8") + "&password=" + PASSWORD).getBytes("UTF-8"));
        }
        connection.getInputStream().close();
    }
}
