/*
 * Lists streams in a vertical RecyclerView and, when the list has no items, shows an empty-state
 * panel whose texts depend on the code and on whether an auth token is present. newInstance sets
 * the streams and code, onCreate replaces both from saved state, and onSaveInstanceState writes
 * them back. onCreateView binds the views before building the adapter, because setupRecyclerView
 * and the emptiness check read them. An observer on the adapter repeats the emptiness check on
 * every full data change.
 */
package ru.alrelia.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.adapter.MainRecyclerAdapter;
import ru.alrelia.data.GenericStream;
import ru.alrelia.util.ModelDelegate;

/**
 * Fragment represent Favorite or Recommended thumbnails in a list
 */
public class StreamFragment extends Fragment {

	private static final String KEY_CONTENT = "StreamFragment:Content";
    private static final String KEY_CODE = "StreamFragment:Code";

	private ArrayList<GenericStream> mStreams;
    @Bind(R.id.recyclerView) RecyclerView mRecycleView;
    private MainRecyclerAdapter mAdapter;
    @Bind(R.id.empty_container) View mEmptyView;
    @Bind(R.id.top) TextView mTopText;
    @Bind(R.id.bottom) TextView mBottomText;

    /**
     * Selects the empty-state texts: 1 and 2 have their own strings, and any other value leaves
     * the texts as the layout defines them.
     */
    private int mCode;

	public static StreamFragment newInstance(ArrayList<GenericStream> streams, int code) {

        StreamFragment fragment = new StreamFragment();
        fragment.mStreams = streams;
        fragment.mCode = code;

        return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both keys must be present; otherwise the values set by newInstance are kept.
		if (savedInstanceState != null && savedInstanceState.containsKey(KEY_CONTENT) && savedInstanceState.containsKey(KEY_CODE)) {
			mStreams = savedInstanceState.getParcelableArrayList(KEY_CONTENT);
            mCode = savedInstanceState.getInt(KEY_CODE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_steams, container, false);
        ButterKnife.bind(this, view);

        initUI();
        return view;
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        outState.putParcelableArrayList(KEY_CONTENT, mStreams);
        outState.putInt(KEY_CODE, mCode);
	}

    private void initUI() {
        setupRecyclerView();
    }

    private void checkAdapterIsEmpty() {
        // Example: with an empty list, a token present and code 1, both the top and bottom texts
        // are set; with code 2, or with no token, only the top text changes.
        if(mAdapter.getItemCount() == 0) {
            mEmptyView.setVisibility(View.VISIBLE);
            if(!TextUtils.isEmpty(ModelDelegate.getAuthToken())) {
                if(mCode == 1) {
                    mTopText.setText(R.string.recommendations_reg_1);
                    mBottomText.setText(R.string.recommendations_reg_2);
                } else if(mCode == 2) {
                    mTopText.setText(R.string.favorites_reg);
                }
            } else {
                if(mCode == 1) {
                    mTopText.setText(R.string.recommendations_unreg);
                } else if(mCode == 2) {
                    mTopText.setText(R.string.favorites_unreg);
                }
            }
        } else mEmptyView.setVisibility(View.GONE);
    }

    private void setupRecyclerView() {
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity().getBaseContext());
        mRecycleView.setLayoutManager(linearLayoutManager);
        mRecycleView.setHasFixedSize(true);
        mAdapter = new MainRecyclerAdapter(getActivity(), mStreams);
        // Only onChanged is overridden, so item-range notifications do not trigger the emptiness
        // check; only full data-set changes do.
        mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                checkAdapterIsEmpty();
            }
        });
        mRecycleView.setAdapter(mAdapter);
        // Initial check for the starting data, since the observer reacts only to later changes.
        checkAdapterIsEmpty();
    }

}
