// Stand-in for the Play Store's billing service, the one bound with the intent
// "com.android.vending.billing.InAppBillingService.BIND" in package com.android.vending.
// It takes no payment: it lists the app's subscription with its price, nobody owns anything, and
// every buy request is answered ITEM_UNAVAILABLE without a buy intent, so no purchase completes.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class PlayStoreBillingService extends Service {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    // The one product on sale: the app's subscription.
    private static final String SKU = "alrelia_sub";
    private static final String SKU_TYPE = "subs";
    private static final long PRICE_MICROS = 199000000L;
    private static final String CURRENCY = "RUB";

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) {
                return isSupported(apiVersion, type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle answer = new Bundle();
                if (!isSupported(apiVersion, type)) {
                    answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return answer;
                }

                ArrayList<String> details = new ArrayList<>();
                ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
                if (skus != null && skus.contains(SKU) && SKU_TYPE.equals(type)) {
                    Map<String, Object> sku = new LinkedHashMap<>();
                    sku.put("productId", SKU);
                    sku.put("type", SKU_TYPE);
                    // Like the store, the price is a formatted string; the amount is in micros.
                    sku.put("price", String.format(Locale.US, "%.2f %s", PRICE_MICROS / 1000000.0, CURRENCY));
                    sku.put("price_amount_micros", PRICE_MICROS);
                    sku.put("price_currency_code", CURRENCY);
                    details.add(new JSONObject(sku).toString());
                }
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("DETAILS_LIST", details);
                return answer;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) {
                Bundle answer = new Bundle();
                // Nothing can be paid for here, so no item is available for purchase.
                answer.putInt("RESPONSE_CODE", isSupported(apiVersion, type)
                        ? RESULT_ITEM_UNAVAILABLE : RESULT_BILLING_UNAVAILABLE);
                return answer;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) {
                Bundle answer = new Bundle();
                if (!isSupported(apiVersion, type)) {
                    answer.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return answer;
                }

                // No purchase ever completes here, so nothing is owned.
                answer.putInt("RESPONSE_CODE", RESULT_OK);
                answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return answer;
            }
        };
    }

    private static boolean isSupported(int apiVersion, String type) {
        return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
    }
}
