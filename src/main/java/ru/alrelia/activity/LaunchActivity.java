/*
 * Routes the app at launch. On create it binds to the Play billing service and starts an IabHelper
 * setup. When the inventory query finishes, it reads the subscription price and owned
 * subscriptions straight from the bound service, records them in ModelDelegate and opens the next
 * screen. Nothing is opened when setup fails. onDestroy disposes the helper and unbinds the
 * service.
 */
package ru.alrelia.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.google.IabHelper;
import ru.alrelia.google.IabResult;
import ru.alrelia.google.Inventory;
import ru.alrelia.util.ModelDelegate;

public class LaunchActivity extends BaseActivity {
    private static final String TAG = "LaunchActivity";

    private IInAppBillingService mService;
    private IabHelper mHelper;
    /**
     * mService is set when the binding connects and cleared on disconnect; the inventory callback
     * reads the service through this field.
     */
    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupBilling();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }

        if (mServiceConn != null) {
            unbindService(mServiceConn);
        }
    }

    private void setupBilling() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // The binding connects asynchronously, in parallel with the helper setup below.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    return;
                }

                // onDestroy nulls the helper, so a setup that finishes after the screen is gone
                // stops here.
                if (mHelper == null) {
                    return;
                }

                mHelper.queryInventoryAsync(false, mGotInventoryListener);
            }
        });
    }

    /**
     * Asks for subscription purchases with billing API version 3 and no continuation token.
     * Returns the owned product ids, or null when the remote call fails or the reply has no such
     * list.
     */
    private ArrayList returnOwnedSKUs() {
        ArrayList ownedSkus = null;
        Bundle ownedItems = null;

        try {
            ownedItems = mService.getPurchases(3, getPackageName(), "subs", null);
            Log.d(TAG, "getPurchases() - success return Bundle");
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.d(TAG, "getPurchases() - fail!");
        }

        if (ownedItems != null) {
            ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }

        return ownedSkus;
    }

    /**
     * Requests details for the single product "alrelia_sub". When RESPONSE_CODE is 0, each JSON
     * entry's price string is parsed as an int and stored, so the last entry wins. Any remote or
     * parsing failure is printed and leaves the stored price unchanged.
     */
    private void returnSubsPrice() {
        ArrayList<String> skuList = new ArrayList<>();
        skuList.add("alrelia_sub");
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        try {
            Bundle skuDetails = mService.getSkuDetails(3, getPackageName(), "subs", querySkus);

            int response = skuDetails.getInt("RESPONSE_CODE");
            if (response == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if (responseList != null) {
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        String price = object.getString("price");
                        ModelDelegate.setSubsPrice(Integer.parseInt(price));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result and inventory arguments are not read; price and ownership come from the two
     * service queries above.
     */
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            returnSubsPrice();

            ArrayList ownedSKUs = returnOwnedSKUs();
            if (ownedSKUs != null && ownedSKUs.contains("alrelia_sub")) {
                ModelDelegate.setSubsGooglePlayBought(true);
            }

            // Checked in order: the welcome screen until it has been shown; otherwise the loading
            // screen when offline, when an auth token exists or when the user has entered before;
            // the entry screen only for an online user with none of these.
            if (! ModelDelegate.isWelcomeShown()) {
                startActivity(new Intent(LaunchActivity.this, WelcomeActivity.class));
            } else if (! isOnline()) {
                startActivity(new Intent(LaunchActivity.this, LoadActivity.class));
            } else if (! TextUtils.isEmpty(ModelDelegate.getAuthToken())) {
                startActivity(new Intent(LaunchActivity.this, LoadActivity.class));
            } else if (ModelDelegate.isUserEntered()) {
                startActivity(new Intent(LaunchActivity.this, LoadActivity.class));
            } else {
                startActivity(new Intent(LaunchActivity.this, EnterActivity.class));
            }

            // Finishing removes the launch screen from the back stack.
            finish();
        }
    };
}
