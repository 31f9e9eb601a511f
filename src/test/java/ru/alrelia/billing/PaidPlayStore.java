/*
 * Plays the Play Store's in-app billing service for the subscription test. isBillingSupported and
 * getSkuDetails answer code 0, the second with an empty details list; getBuyIntent hands back a
 * pending intent for PURCHASE_SCREEN; getPurchases reports what is owned. Nothing is owned until
 * the test calls pay(), which records the purchase and returns the result intent the purchase
 * screen would give the app. So getPurchases lists the subscription only after pay().
 */
package ru.alrelia.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The Play Store's billing service as a test sets it up: it sells the app's subscription, shows
 * its purchase screen for a buy request, and owns the subscription once the test has paid.
 */
class PaidPlayStore extends IInAppBillingService.Stub {
    /**
     * The action of the buy intent; the test checks that the app launched an intent with this
     * action.
     */
    static final String PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
    private static final String SKU = "alrelia_sub";

    private final Context mContext;
    /**
     * These three lists run in parallel: index i of each belongs to the same purchase. pay()
     * appends to all three together, so they always have the same length.
     */
    private final ArrayList<String> mOwned = new ArrayList<>();
    private final ArrayList<String> mPurchases = new ArrayList<>();
    private final ArrayList<String> mSignatures = new ArrayList<>();

    PaidPlayStore(Context context) {
        mContext = context;
    }

    /** The user pays on the purchase screen; returns what that screen gives back to the app. */
    Intent pay() throws JSONException {
        // One JSON string serves as both the stored record and the intent extra, so getPurchases
        // and the purchase result carry identical data.
        String purchase = new JSONObject().put("orderId", "GPA.1").put("productId", SKU)
                .put("purchaseToken", "token1").toString();
        // Each call appends again, so paying twice lists the SKU twice.
        mOwned.add(SKU);
        mPurchases.add(purchase);
        mSignatures.add("");
        return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        // Only the exact SKU gets code 0; any other gets 4. The buy intent is attached either way.
        answer.putInt("RESPONSE_CODE", SKU.equals(sku) ? 0 : 4);
        // Request code 0 and FLAG_IMMUTABLE; the intent names only the action, so the host records
        // it as another app's activity.
        answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, 0, new Intent(PURCHASE_SCREEN),
                PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        // The lists are copied, so a later pay() does not change a Bundle already handed out.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(mPurchases));
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(mSignatures));
        return answer;
    }
}
