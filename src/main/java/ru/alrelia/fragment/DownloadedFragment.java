/*
 * Lists the loaded items from ModelDelegate in a RecyclerView and rebuilds that list whenever a
 * broadcast with the DOWNLOAD_FINISH_RECEIVER action arrives. The receiver is registered with the
 * host activity for the fragment's whole lifetime, from onCreate to onDestroy, which can span more
 * than one view creation. While the list scrolls, HidingScrollListener decides when the toolbar
 * should slide out or back in, and the fragment's anonymous subclass performs the animation.
 */
package ru.alrelia.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.adapter.DownloadRecyclerAdapter;
import ru.alrelia.data.LoadedItem;
import ru.alrelia.util.ModelDelegate;

public class DownloadedFragment extends Fragment {

    /**
     * The action that senders must broadcast for this screen to reload its list.
     */
    public static final String DOWNLOAD_FINISH_RECEIVER = "ru.alrelia.download_finish_receiver";

    @Bind(R.id.recyclerView) RecyclerView mRecyclerView;
    @Bind(R.id.downloaded_toolbar) Toolbar mToolbar;
    private DownloadFinishedReceiver mDownloadFinishedReceiver;

    public DownloadedFragment() {
        // Empty constructor required for fragment subclasses
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_downloaded, container, false);
        ButterKnife.bind(this, rootView);
        initToolbar();
        resetAdapter();
        return rootView;
    }

    private void initToolbar() {
        ((AppCompatActivity)getActivity()).setSupportActionBar(mToolbar);
        ((AppCompatActivity)getActivity()).setTitle(R.string.downloaded);
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        ab.setHomeAsUpIndicator(R.mipmap.menu);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Fetches the current list from ModelDelegate and builds a new adapter for it on every call,
     * so it serves both the first display and each reload.
     */
    private void resetAdapter() {
        final ArrayList<LoadedItem> loadedItems = ModelDelegate.getLoadedItems();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DownloadRecyclerAdapter recyclerAdapter = new DownloadRecyclerAdapter(getActivity(), loadedItems);
        mRecyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.notifyDataSetChanged();
        // Clearing first keeps exactly one scroll listener after repeated reloads. The new
        // listener starts with a distance of zero and counts the toolbar as visible.
        mRecyclerView.clearOnScrollListeners();
        mRecyclerView.addOnScrollListener(new HidingScrollListener() {
            @Override
            public void onHide() {
                // Moves the toolbar up by its own height, fully out of view.
                mToolbar.animate().translationY(-mToolbar.getHeight()).setInterpolator(new AccelerateInterpolator(2));
            }

            @Override
            public void onShow() {
                mToolbar.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2));
            }
        });
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and removed in onDestroy. Both calls go through getActivity, so
        // the fragment must be attached at those points.
        registerReceivers();
    }

    @Override
    public void onDestroy() {
        unregisterReceivers();
        super.onDestroy();
    }

    private void registerReceivers() {
        // An intent with no categories still matches this filter. The default category only widens
        // matching to intents that carry it.
        IntentFilter downloadFinishedFilter = new IntentFilter(DOWNLOAD_FINISH_RECEIVER);
        downloadFinishedFilter.addCategory(Intent.CATEGORY_DEFAULT);
        mDownloadFinishedReceiver = new DownloadFinishedReceiver();
        getActivity().registerReceiver(mDownloadFinishedReceiver, downloadFinishedFilter);
    }

    private void unregisterReceivers() {
        getActivity().unregisterReceiver(mDownloadFinishedReceiver);
    }

    private class DownloadFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, so the list can be rebuilt here directly.
            resetAdapter();
        }
    }

    /**
     * Turns raw scroll deltas into onHide and onShow calls, firing each only when the state
     * changes. The layout manager must be a LinearLayoutManager, since it is cast to one.
     */
    public abstract static class HidingScrollListener extends RecyclerView.OnScrollListener {
        private static final int HIDE_THRESHOLD = 20;
        private int mScrolledDistance = 0;
        private boolean mControlsVisible = true;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int firstVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

            // At the top of the list the controls always come back, whatever distance has built
            // up.
            if(firstVisibleItem == 0) {
                if(!mControlsVisible) {
                    onShow();
                    mControlsVisible = true;
                }
            } else {
                // The check uses the distance gathered by earlier calls. Example: while visible,
                // dy of 15 and then 10 leaves 15 and then 25. The next call sees 25 > 20, hides
                // the toolbar and resets the distance to 0.
                if (mScrolledDistance > HIDE_THRESHOLD && mControlsVisible) {
                    onHide();
                    mControlsVisible = false;
                    mScrolledDistance = 0;
                } else if (mScrolledDistance < -HIDE_THRESHOLD && !mControlsVisible) {
                    onShow();
                    mControlsVisible = true;
                    mScrolledDistance = 0;
                }
            }

            // Only scrolling that could flip the state is counted: down while visible, up while
            // hidden. Scrolling the other way leaves the distance unchanged.
            if((mControlsVisible && dy>0) || (!mControlsVisible && dy<0)) {
                mScrolledDistance += dy;
            }
        }

        public abstract void onHide();
        public abstract void onShow();

    }
}
