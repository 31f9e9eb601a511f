/*
 * Shares the app's store link together with the user's promo code through VK, Facebook, Google+ or
 * any other app that accepts plain text. Every share path reads the profile from ModelDelegate and
 * does nothing without user data and a profile. When VK or Facebook is not logged in, the click
 * starts a login and clears BaseActivity.socialSignInLogsIn instead of sharing. A broadcast
 * receiver, registered in onCreate and unregistered in onDestroy, sets the flag back and resumes
 * the VK share when IS_USER_LOGGED_VK arrives. mLink is built in onCreateView and used by every
 * share.
 */
package ru.alrelia.fragment.dialogfragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.google.android.gms.plus.PlusShare;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKAttachments;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.alrelia.R;
import ru.alrelia.activity.baseactivitiy.BaseActivity;
import ru.alrelia.data.UserData;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.Utilities;

public class ShareDialog extends DialogFragment {
    /**
     * Broadcast actions admitted by the receiver's filter; only the VK action leads to a share.
     */
    public static final String IS_USER_LOGGED_VK = "is_user_logged_vk";
    public static final String IS_USER_LOGGED_FB = "is_user_logged_fb";
    public static final String IS_USER_LOGGED_G = "is_user_logged_g";


    /**
     * Registration in onCreate and unregistration in onDestroy both go through getActivity(), so
     * the fragment must be attached at both points.
     */
    private IsUserLoggedVKReceiver mIsUserLoggedVKReceiver;

    private String mLink;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering here rather than in onCreateView keeps the receiver for the fragment's whole
        // life, across any re-creation of its view.
        registerReceivers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.share_dialog, container, false);
        ButterKnife.bind(this, rootView);

        // Built from the running application's package name, so the link names whatever package is
        // installed.
        mLink = "https://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName();

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog (Bundle savedInstanceState){
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background lets the layout draw its own background instead of the
        // default dialog frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public void onResume() {
        // The width comes from Utilities.pxFromDp for 250, truncated to int, and the height wraps
        // content. Setting this on each resume overrides the default dialog size.
        getDialog().getWindow().setLayout((int)Utilities.pxFromDp(getActivity(), 250), WindowManager.LayoutParams.WRAP_CONTENT);
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate; the activity must still be reachable here for
        // the unregister call.
        unregisterReceivers();
    }

    @OnClick(R.id.vk_button)
    public void vkClick() {
        // Without a session, the click only starts the VK login and clears the flag. The receiver
        // sets the flag back and calls shareMessageVK once IS_USER_LOGGED_VK is broadcast.
        if(!VKSdk.isLoggedIn()) {
            BaseActivity.socialSignInLogsIn = false;
            VKSdk.login(getActivity(), BaseActivity.VK_SCOPE);
        }else {
            shareMessageVK();
        }
    }

    /**
     * Logged in means the Facebook SDK holds a current access token; nothing else about the token
     * is examined.
     */
    public boolean isLoggedInFB() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    @OnClick(R.id.fb_button)
    public void fbClick() {
        // Without a token the click only starts a login with read permissions; the share happens
        // on a later click, once a token exists.
        if(!isLoggedInFB()) {
            BaseActivity.socialSignInLogsIn = false;
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
        }else {
            shareMessageFB();
        }
    }

    @OnClick(R.id.g_button)
    public void gClick() {
        // No login check is made for Google+; the share intent is built and started directly.
        shareMessageG();
    }

    @OnClick(R.id.more_button)
    public void moreClick() {
        // A profile is required because its promo code goes into the shared text.
        UserData userData = ModelDelegate.getUserData();
        if(userData != null && userData.profile != null) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            // A bare plain-text ACTION_SEND query lists every activity able to receive shared
            // text.
            List<ResolveInfo> resInfo = getActivity().getPackageManager().queryIntentActivities(sendIntent, 0);
            List<Intent> targetedShareIntents = new ArrayList<>();
            // Offer every text share target except the networks that have their own buttons
            for (ResolveInfo resolveInfo : resInfo) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (!TextUtils.equals(packageName, "com.facebook.katana")
                        && !TextUtils.equals(packageName, "com.vkontakte.android")
                        && !TextUtils.equals(packageName, "com.google.android.apps.plus")) {
                    Intent targetedShareIntent = new Intent(android.content.Intent.ACTION_SEND);
                    // The text is the promo header, the promo code label in parentheses, the code,
                    // a blank line and the link. It carries no network suffix, unlike the -FB, -VK
                    // and -GO variants.
                    targetedShareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.promo_text_header) + " - (" + getString(R.string.promocode) + ") "+ userData.profile.promocode + "\n\n" + mLink);
                    targetedShareIntent.setType("text/plain");
                    targetedShareIntent.setPackage(packageName);
                    targetedShareIntents.add(targetedShareIntent);
                }
            }
            // The first filtered target becomes the chooser's main intent, and the rest are passed
            // as extra initial choices. Without one there is nothing to offer.
            if (targetedShareIntents.isEmpty()) {
                return;
            }
            // remove(0) takes the base intent out of the list so it is not offered twice. For
            // example, with three allowed apps, one becomes the base and two go into
            // EXTRA_INITIAL_INTENTS.
            Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), getResources().getText(R.string.more));
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
            startActivity(chooserIntent);
        }
    }

    private void registerReceivers() {
        // One filter holds all three actions, so a single receiver handles every network.
        IntentFilter isUserLoggedVKIntentfilter = new IntentFilter();
        isUserLoggedVKIntentfilter.addAction(IS_USER_LOGGED_VK);
        isUserLoggedVKIntentfilter.addAction(IS_USER_LOGGED_FB);
        isUserLoggedVKIntentfilter.addAction(IS_USER_LOGGED_G);

        mIsUserLoggedVKReceiver = new IsUserLoggedVKReceiver();

        getActivity().registerReceiver(mIsUserLoggedVKReceiver, isUserLoggedVKIntentfilter);
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(mIsUserLoggedVKReceiver);
    }

    private void shareMessageFB() {
        UserData userData = ModelDelegate.getUserData();
        if(userData != null && userData.profile != null) {
            // The title ends in -FB, and the content URL is the store link.
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(mLink))
                    .setContentTitle(getString(R.string.promo_text_header) + " - (" + getString(R.string.promocode) + ") " + userData.profile.promocode + "-FB")
                    .setContentDescription(getString(R.string.link_on_google_play))
                    .build();

            // The Facebook SDK dialog is created with this fragment as its host.
            com.facebook.share.widget.ShareDialog shareDialog = new com.facebook.share.widget.ShareDialog(this);
            shareDialog.show(content);
        }
    }

    private void shareMessageVK() {
        UserData userData = ModelDelegate.getUserData();
        if(userData != null && userData.profile != null) {
            // The text ends in -VK, and the store link is attached. The dialog is shown through
            // getFragmentManager() with an empty tag.
            new VKShareDialogBuilder()
                    .setText(getString(R.string.promo_text_header) + " - (" + getString(R.string.promocode) + ") " + userData.profile.promocode + "-VK")
                    .setAttachmentLink("", mLink)
                    .show(getFragmentManager(), "");
        }
    }

    private void shareMessageG() {
        UserData userData = ModelDelegate.getUserData();
        if(userData != null && userData.profile != null) {
            // The text ends in -GO, and the store link is set as the content URL.
            Intent shareIntent = new PlusShare.Builder(getActivity())
                    .setType("text/plain")
                    .setText(getString(R.string.promo_text_header) + " - (" + getString(R.string.promocode) + ") " + userData.profile.promocode + "-GO")
                    .setContentUrl(Uri.parse(mLink))
                    .getIntent();

            // Started for a result with request code 0, through this fragment.
            startActivityForResult(shareIntent, 0);
        }
    }

    private void makePostVK(VKAttachments attachments) {

        VKRequest post = VKApi.wall().post(VKParameters.from("attachments", attachments, "message", ""));
        post.executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
            }

            @Override
            public void onError(VKError error) {
            }

        });
    }

    // Resumes a share once the user has logged in to the chosen network
    private class IsUserLoggedVKReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Set to true on every broadcast, before the action is checked, restoring the flag
            // that vkClick and fbClick clear.
            BaseActivity.socialSignInLogsIn = true;
            if(intent != null) {
                // The filter admits only the three actions, so getAction() is one of them here.
                if (intent.getAction().equals(ShareDialog.IS_USER_LOGGED_VK)) {
                    shareMessageVK();
                } else if (intent.getAction().equals(ShareDialog.IS_USER_LOGGED_FB)) {
                } else if (intent.getAction().equals(ShareDialog.IS_USER_LOGGED_G)) {
                }
            }
        }
    }
}
