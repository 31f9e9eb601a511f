/*
 * Runs the subscription flow against the server. First a user who signed up through the API logs
 * in and taps Subscribe against the billing service Host binds at start: nothing is bought and no
 * message shows. Then PaidPlayStore is bound and the app restarted so it binds the new service.
 * The user opens a stream, subscribes, and the purchase result goes back through onActivityResult.
 * The server must then hold the subscription and exactly one payment, a thanks message shows, and
 * the skips-left label is hidden.
 */
package ru.alrelia.billing;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.host.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 24 (subscription) and the billing part of job 1: the stand-in store answers unpaid; a paying store is the test's. */
public class SubscriptionTest extends AppTest {
    private static final String EMAIL = "boris@mail.test";

    @Test
    public void unpaidStoreBuysNothingAndAPaidPurchaseTurnsTheSubscriptionOn() throws Exception {
        // A null name makes signUp send no username field.
        signUp(EMAIL, null);
        enter();
        MainActivity main = logIn(EMAIL);

        // The stand-in store offers no purchase: nothing is bought.
        subscribe(main);
        assertFalse(host.backend.isSubscribed(EMAIL));
        assertEquals(Collections.emptyList(), host.backend.getPayments(EMAIL));
        assertNull(shown(MessageDialog.class));

        PaidPlayStore store = new PaidPlayStore(host.app);
        // Binding affects only later bind requests; the restart makes the app bind again and get
        // this store.
        host.bindBilling(store);
        host.restart();
        // The restart keeps saved settings, so the session survives and the app lands on
        // MainActivity.
        MainActivity paying = until(MainActivity.class);
        RecyclerView streams = (RecyclerView) paying.findViewById(R.id.recyclerView);
        host.until(() -> streams.getChildCount() > 0);
        streams.getChildAt(0).findViewById(R.id.content).performClick();
        View skipsLeft = paying.findViewById(R.id.skips_left_text);
        // Waiting for the label to appear makes the final GONE check show that subscribing hid it.
        host.until(() -> skipsLeft.getVisibility() == View.VISIBLE);

        subscribe(paying);
        // The request code the app used is read before paying, so the result reaches that request.
        ShadowActivity.IntentSenderRequest purchase = shadowOf(paying).getLastIntentSenderRequest();
        assertEquals(PaidPlayStore.PURCHASE_SCREEN, lastOutside().getAction());
        shadowOf(paying).callOnActivityResult(purchase.requestCode, Activity.RESULT_OK, store.pay());
        // Polls until the server marks the user subscribed, failing after ten seconds.
        host.until(() -> host.backend.isSubscribed(EMAIL));
        assertEquals(1, host.backend.getPayments(EMAIL).size());
        assertEquals(paying.getString(R.string.thanks), message());
        assertEquals(View.GONE, skipsLeft.getVisibility());
    }

    /** Opens the Subscription section from the drawer and taps its button. */
    private void subscribe(MainActivity main) {
        NavigationView navigation = (NavigationView) main.findViewById(R.id.nav_view);
        navigation.getMenu().performIdentifierAction(R.id.subscription_item, 0);
        // Lets the section come up before its button is looked up on the top activity.
        host.idle();
        click(R.id.subscription_button);
    }
}
