/*
 * Lets the user redeem a promo code. promoClick checks the entered text and the stored user id,
 * then starts PromoAsync. PromoAsync shows a progress dialog, sends the code through
 * ServInt.processPromocode on a background thread and turns the returned code into a message. A
 * 15-second timer runs alongside it, and whichever comes first decides what the user sees: the
 * answer cancels the timer, and the timer cancels the task. Messages are shown through showMessage
 * as MessageDialog fragments.
 */
package ru.alrelia.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.alrelia.R;
import ru.alrelia.data.UserData;
import ru.alrelia.fragment.dialogfragment.MessageDialog;
import ru.alrelia.fragment.dialogfragment.ProgressDialog;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.ServInt;

public class PromoFragment extends Fragment {

    @Bind(R.id.promo_toolbar) Toolbar mToolbar;
    @Bind(R.id.promoEdit) EditText mPromoEdit;
    /**
     * The id of the user the code is redeemed for, where 0 means none. It is set on the main
     * thread before the task starts and read by doInBackground.
     */
    private int mUserId = 0;

    public PromoFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_promo, container, false);
        ButterKnife.bind(this, rootView);
        initUi();
        return rootView;
    }

    @OnClick(R.id.promo_button)
    public void promoClick() {
        // Only an empty field gets a message. Non-empty text with no user, or with a user id of 0,
        // sends nothing and shows nothing.
        if(!TextUtils.isEmpty(mPromoEdit.getText())) {
            UserData userData = ModelDelegate.getUserData();
            if(userData.head != null && userData.head.user != null) {
                mUserId = userData.head.user.id;
                if (mUserId != 0) {
                    new PromoAsync().execute(mPromoEdit.getText().toString());
                }
            }
        }
        else {
            showMessage(getString(R.string.promotext_empty));
        }
    }

    private void initUi() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).setTitle(R.string.promo_code);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    private class PromoAsync extends AsyncTask<String, Void, Integer> {

        private ProgressDialog mProgressDialog;
        private PromoAsync mPromoAsync;
        private CountDownTimer mServerResponseTimer;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mPromoAsync = this;
            mProgressDialog = new ProgressDialog();
            mProgressDialog.show(getActivity().getSupportFragmentManager(), "");
            // Gives up on the request if the server does not answer in time
            mServerResponseTimer  = new CountDownTimer(15000, 15000) {
                @Override
                public void onTick(long millisUntilFinished) {}

                @Override
                public void onFinish() {
                    // Acts only while the task is still running and the fragment is attached.
                    // cancel(false) lets the network call finish but keeps onPostExecute from
                    // running, so the timeout message is the only one shown.
                    if (mPromoAsync != null
                            && mPromoAsync.getStatus() == AsyncTask.Status.RUNNING && isAdded()) {
                        mPromoAsync.cancel(false);
                        mProgressDialog.dismissAllowingStateLoss();
                        showMessage(getString(R.string.timeout_elapsed));
                    }
                }
            }.start();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String promo = params[0];
            int result = 0;
            try {
                // If the call throws, result stays 0. That matches no branch below, so the
                // server-failure message is shown.
                result = ServInt.processPromocode(promo, mUserId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Stopping the timer first keeps a timeout message from following an answer that has
            // already arrived.
            mServerResponseTimer.cancel();
            // A fragment made anew (the device turned) has neither this dialog nor this request.
            // One only stopped (the user away) takes the result, and shows it when the user is back.
            if (!isAdded()) {
                return;
            }
            mProgressDialog.dismissAllowingStateLoss();
            mPromoEdit.setText("");
            // Each known code maps to one message, and only 610 also records the subscription as
            // bought and broadcasts so other screens update. Example: 518 shows promo_not_exists,
            // and any unlisted value such as 0 shows promo_server_failure.
            if(result == 610) {
                showMessage(getString(R.string.promo_success));
                ModelDelegate.setSubscriptionBought(true);
                getActivity().sendBroadcast(new Intent("ru.alrelia.cnange_bought_status_receiver"));
            }
            else if(result == 516) {
                showMessage(getString(R.string.subs_exists));
            }
            else if(result == 517) {
                showMessage(getString(R.string.promo_activated));
            }
            else if(result == 518) {
                showMessage(getString(R.string.promo_not_exists));
            }
            else if(result == 519) {
                showMessage(getString(R.string.own_promocode));
            }
            else {
                showMessage(getString(R.string.promo_server_failure));
            }
        }
    }

    /**
     * The text goes to MessageDialog under the "message" argument key. getActivity requires the
     * fragment to still be attached. State loss is allowed: an answer may come while the screen
     * is stopped, and the message shows when the user is back.
     */
    private void showMessage(String message) {
        MessageDialog messageDialog = new MessageDialog();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        messageDialog.setArguments(bundle);
        getActivity().getSupportFragmentManager().beginTransaction().add(messageDialog, "").commitAllowingStateLoss();
    }
}
