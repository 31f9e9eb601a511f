/*
 * Shows a subscription screen whose button starts a purchase of the "alrelia_sub" subscription
 * through the helper held statically by MainActivity. When the purchase flow reports back, the
 * listener asks the billing service for the owned subscriptions. If that SKU is among them, it
 * marks the subscription bought in ModelDelegate, reports the payment to the server in a
 * background task and broadcasts a status change. The task's result then overwrites the bought
 * flag, sets the error flag and saves it to settings.
 */
package ru.alrelia.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.activity.MainActivity;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.google.IabHelper;
import ru.alrelia.google.IabResult;
import ru.alrelia.google.Purchase;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;

/**
 * Class represent Subscription
 */
public class SubscriptionFragment extends Fragment {

	private static final String TAG = "SubscriptionFragment";
	/**
	 * Request code handed to launchPurchaseFlow to tag this purchase.
	 */
	private final static int RC_REQUEST = 10001;
    @Bind(R.id.subscription_toolbar) Toolbar mToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_subscription, container, false);
        ButterKnife.bind(this, rootView);

        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).setTitle(R.string.subscription);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Show menu icon
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);

        return rootView;
    }

    @OnClick(R.id.subscription_button)
    public void subsClick() {
        // If ModelDelegate already reports the subscription as bought, only a message appears; if
        // the helper is null, the click does nothing.
        if(!ModelDelegate.isSubscriptionBought()) {
            if (MainActivity.mHelper != null) {
                MainActivity.mHelper.flagEndAsync();
                MainActivity.mHelper.launchPurchaseFlow(getActivity(), "alrelia_sub", RC_REQUEST,
                        mPurchaseFinishedListener, "");
            }
        } else showMessage(getString(R.string.already_bought));
    }

    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
            = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase) {
            // The result and purchase arguments are never inspected; success is judged only by the
            // owned-SKU list fetched afterwards.
            if (MainActivity.mHelper == null)
                return;

            ArrayList<String> list = returnOwnedSKUs();
            // A null list, from a missing service, a RemoteException or a bundle without the key,
            // ends the callback without any message.
            if(list != null)
                if (list.contains("alrelia_sub")) {
                    showMessage(getString(R.string.thanks));
                    // Both flags are set immediately; SubsBoughtAsync later overwrites the
                    // subscription flag with the server's answer.
                    ModelDelegate.setSubsGooglePlayBought(true);
                    ModelDelegate.setSubscriptionBought(true);
                    SubsBoughtAsync adsBoughtAsync = new SubsBoughtAsync(ModelDelegate.getSubsPrice());
                    adsBoughtAsync.execute();
                    getActivity().sendBroadcast(new Intent("ru.alrelia.cnange_bought_status_receiver"));
                }
        }
    };

    /**
     * Calls getPurchases with API version 3, type subs and a null continuation token, so only the
     * first page is read. It returns the INAPP_PURCHASE_ITEM_LIST strings, or null when the
     * service is absent, the call throws, or no bundle comes back.
     */
    public ArrayList returnOwnedSKUs() {
        Bundle b = null;
        ArrayList<String> ownedSkus = null;
        if(MainActivity.mService != null) {
            try {
                b = MainActivity.mService.getPurchases(3, getActivity().getPackageName(), "subs", null);
                Log.d(TAG, "getPurchases() - success return Bundle");
            } catch (RemoteException e) {
                e.printStackTrace();
                Log.d(TAG, "getPurchases() - fail!");
            }

            if(b != null)
                ownedSkus = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
        }
        return ownedSkus;
    }

    /**
     * Passes the text to MessageDialog under its "message" argument and shows the dialog with an
     * empty tag.
     */
    private void showMessage(String message) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        messageDialog.setArguments(bundle);
        messageDialog.show(getActivity().getSupportFragmentManager(), "");
    }

    private class SubsBoughtAsync extends AsyncTask<Void, Void, Boolean> {
        private int mAmount;

        public SubsBoughtAsync(int amount) {
            mAmount = amount;
        }

        @Override
        protected Boolean doInBackground(Void... nothing) {
            boolean result=false;
            try {
                // Any exception leaves result false, which onPostExecute then treats as a failed
                // payment.
                result = ServInt.processPayment(2, mAmount);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Example: a false result clears the subscription flag that the listener just set,
            // sets the error flag and persists that flag.
            ModelDelegate.setSubscriptionBought(result);
            ModelDelegate.setErrorOccurredWhileBuying(!result);
            SettingsHelper.saveErrorOccurredWhileBuying(getActivity());
        }
    }
}
