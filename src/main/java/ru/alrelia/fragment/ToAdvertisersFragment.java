/*
 * Shows the advertisers page and installs its own toolbar as the activity's action bar, with a
 * title and a menu icon as the up indicator.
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

import butterknife.Bind;
import butterknife.ButterKnife;

import ru.alrelia.R;

/**
 * Class represent To Advertisers Fragment
 */
public class ToAdvertisersFragment extends Fragment {

    @Bind(R.id.to_advertisers_toolbar) Toolbar mToolbar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_to_advertisers, container, false);
        ButterKnife.bind(this, rootView);
        // initUI reads mToolbar, so it must follow bind; the host activity must be an
        // AppCompatActivity or the casts fail.
        initUI();

        return rootView;
    }

    private void initUI() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity) getActivity()).setTitle(R.string.to_advertiser);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // The menu icon replaces the default up arrow on the home button, which
        // setDisplayHomeAsUpEnabled then shows.
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);
    }
}
