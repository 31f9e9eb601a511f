/*
 * Shows the invite-friends screen. The toolbar becomes the activity's action bar, the stored user
 * name is shown with a trailing comma, and the invite button opens ShareDialog.
 */
package ru.alrelia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ru.alrelia.R;
import ru.alrelia.data.UserData;
import ru.alrelia.fragment.dialogfragment.ShareDialog;
import ru.alrelia.util.ModelDelegate;

public class InviteFriendsFragment extends Fragment {

    @Bind(R.id.invite_toolbar) Toolbar mToolbar;
    @Bind(R.id.user_name) TextView mUserName;

    public InviteFriendsFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_invite_friends, container, false);
        ButterKnife.bind(this, rootView);
        initUi();
        return rootView;
    }

    @OnClick(R.id.invite_friends)
    public void inviteOnClick() {
        // The dialog is shown with an empty tag, so each tap adds a new dialog instance.
        new ShareDialog().show(getFragmentManager(), "");
    }

    /**
     * Requires an AppCompatActivity host. The action bar is read only after setSupportActionBar
     * has installed the toolbar.
     */
    private void initUi() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).setTitle(R.string.invite_friends);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);
        UserData userData = ModelDelegate.getUserData();
        // When the user data or its profile is missing, the name view keeps its layout text.
        // Example: a username of demo is shown as "demo,".
        if(userData != null && userData.profile != null)
            mUserName.setText(userData.profile.username + ",");
    }

}
