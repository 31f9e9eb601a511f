package ru.alrelia.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Pages of WelcomeActivity: five onboarding pages and a blank last one. The pages are empty and
 * transparent, because the activity draws the title, the text and the background. Each page view
 * is tagged with its background layer index, 5 - position, which the activity's PageTransformer
 * reads.
 */
public class WelcomeAdapter extends FragmentPagerAdapter {
    private static final int PAGE_COUNT = 6;

    public WelcomeAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return PageFragment.newInstance(PAGE_COUNT - 1 - position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    public static class PageFragment extends Fragment {
        private static final String LAYER = "layer";

        public static PageFragment newInstance(int layer) {
            PageFragment fragment = new PageFragment();
            Bundle args = new Bundle();
            args.putInt(LAYER, layer);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = new View(getActivity());
            view.setTag(Integer.valueOf(getArguments().getInt(LAYER)));
            return view;
        }
    }
}
