/*
 * Shows one song's poster as a round image and fades it in after loading unless the fragment sits
 * at position zero. newInstance stores the song, position and context straight into fields, and
 * onCreate restores only the song from saved state. onCreateView binds the image view, and onStart
 * then loads either a bundled default image or a URL built from the song's poster value. A failed
 * load falls back to the same default image.
 */
package ru.alrelia.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.squareup.picasso.Callback;

import ru.alrelia.R;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.data.Song;
import ru.alrelia.util.PicassoCache;

/**
 * Fragment for list of radio station's
 */
public class RadioListFragment extends Fragment {

    public static final String SONG_ID = "SONG_ID";

	/**
	 * Bundle key for the song alone; position and context are not saved, so a recreated fragment
	 * has position 0 and therefore skips the fade-in.
	 */
	private static final String KEY_CONTENT = "RadioListFragment:Content";

	private Song mSong;
    private int mPosition;
    private Context mContext;
    @Bind(R.id.poster) CircleImageView mStreamImage;

	public static RadioListFragment newInstance(Context context, Song song, int position) {

        RadioListFragment fragment = new RadioListFragment();
        fragment.mSong = song;
        fragment.mPosition = position;
        fragment.mContext = context;

        return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if ((savedInstanceState != null)
				&& savedInstanceState.containsKey(KEY_CONTENT)) {
			mSong = savedInstanceState.getParcelable(KEY_CONTENT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View layout = inflater.inflate(R.layout.radio_list_fragment, container,
				false);
        // Binding must happen here, before onStart, which loads the poster into mStreamImage.
        ButterKnife.bind(this, layout);
		return layout;
	}

    @Override
    public void onStart() {
        super.onStart();
        // A null poster selects the bundled default image; otherwise the poster value is appended
        // to a fixed base address to form the download URL.
        if(mSong.getPoster() == null) setPicture(R.mipmap.ava_0);
        else setPicture("http://media.example/" + mSong.getPoster());
    }

    private void setPicture(int resourceId) {
        PicassoCache.getPicassoInstance(getActivity()).load(resourceId).into(mStreamImage, new Callback() {
            @Override
            public void onSuccess() {
                // Position 0 shows the image without animation; any other position fades it in
                // using the context passed to newInstance.
                if (mPosition != 0) {
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                    mStreamImage.startAnimation(fadeInAnimation);
                }
            }

            @Override
            public void onError() {
                mStreamImage.setImageResource(R.mipmap.ava_0);
            }
        });
    }

    /**
     * Same flow as the resource overload, but here a failed download, such as an unreachable URL,
     * is replaced by the default image.
     */
    private void setPicture(String url) {
        PicassoCache.getPicassoInstance(getActivity()).load(url).into(mStreamImage, new Callback() {
            @Override
            public void onSuccess() {
                if (mPosition != 0) {
                    final Animation fadeInAnimation = AnimationUtils.loadAnimation(mContext, R.anim.fadein);
                    mStreamImage.startAnimation(fadeInAnimation);
                }
            }

            @Override
            public void onError() {
                mStreamImage.setImageResource(R.mipmap.ava_0);
            }
        });
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // The song is written before the superclass call, under the same key that onCreate reads
        // back.
        outState.putParcelable(KEY_CONTENT, mSong);
		super.onSaveInstanceState(outState);
	}

    public Song getSong() {
        return mSong;
    }
}
