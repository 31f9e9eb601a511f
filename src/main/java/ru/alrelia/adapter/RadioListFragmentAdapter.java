/*
 * Pages one RadioListFragment per song, built from the song and its index in a list the adapter
 * copies at construction. getItemPosition finds a fragment's song with indexOf, which relies on
 * Song.equals. A song that is not found gives POSITION_NONE, so the pager drops that fragment when
 * the data set changes.
 */
package ru.alrelia.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import ru.alrelia.data.Song;
import ru.alrelia.fragment.RadioListFragment;

public class RadioListFragmentAdapter extends FragmentStatePagerAdapter {

    private Context mContext;
    private ArrayList<Song> mSongs;

    public RadioListFragmentAdapter(Context context, FragmentManager fm, List<Song> songs) {
        super(fm);
        this.mContext = context;
        this.mSongs = new ArrayList<>();
        mSongs.addAll(songs);
    }

    @Override
    public Fragment getItem(int i) {
        Song song = mSongs.get(i);
        return RadioListFragment.newInstance(mContext, song, i);
    }

    @Override
    public int getCount() {
        return mSongs.size();
    }

    @Override
    public int getItemPosition(Object object) {
        RadioListFragment fragment = (RadioListFragment) object;
        Song song = fragment.getSong();
        int position = mSongs.indexOf(song);

        if (position >= 0) {
            return position;
        } else {
            return POSITION_NONE;
        }
    }
}
