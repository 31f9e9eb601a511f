/*
 * Shows the about-project screen. It inflates its layout, binds the toolbar and installs it as the
 * host activity's action bar, with a menu icon as the up indicator.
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

public class AboutProjectFragment extends Fragment{

    @Bind(R.id.about_project_toolbar) Toolbar mToolbar;

    public AboutProjectFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_about_project, container, false);
        ButterKnife.bind(this, rootView);
        initUI();
        return rootView;
    }

    /**
     * The host activity must be an AppCompatActivity. setSupportActionBar has to come first,
     * because only then does getSupportActionBar return the bar that wraps this toolbar.
     */
    private void initUI() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).setTitle(R.string.about_project);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);
    }
}
