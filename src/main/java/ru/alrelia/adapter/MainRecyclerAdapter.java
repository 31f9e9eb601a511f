/*
 * Shows streams as rows with title, description and a poster that fades in once it loads. Tapping
 * a row first checks for an active network. When offline, it broadcasts a "check internet"
 * message. When online and the stream matches QuickControlsFragment's current one by id and type
 * while MusicService is running, it broadcasts a request to expand the player. In every other
 * online case it broadcasts a request to generate the tapped stream.
 */
package ru.alrelia.adapter;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.squareup.picasso.Callback;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.data.GenericStream;
import ru.alrelia.service.MusicService;
import ru.alrelia.subfragment.QuickControlsFragment;
import ru.alrelia.util.PicassoCache;

public class MainRecyclerAdapter extends RecyclerView.Adapter<MainRecyclerAdapter.ViewHolder> {
    private ArrayList<GenericStream> mStreams;
    private Activity mActivity;

    public MainRecyclerAdapter(Activity activity, ArrayList<GenericStream> streams) {
        this.mActivity = activity;
        // The adapter keeps its own list filled from the argument.
        this.mStreams = new ArrayList<>();
        mStreams.addAll(streams);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        viewHolder.streamName.setText(mStreams.get(position).getTitle());
        viewHolder.description.setText(mStreams.get(position).getDescription());

        // The listener captures the position at bind time, and both expand and generateStream
        // resolve the stream from that index.
        viewHolder.contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline()) {
                    GenericStream newStream = mStreams.get(position);
                    if (QuickControlsFragment.getCurrentStream() != null) {
                        // A match needs both the id and the type to be equal; the same id with
                        // another type starts a new stream.
                        if (newStream.getId() == QuickControlsFragment.getCurrentStream().getId()
                                && newStream.getType() == QuickControlsFragment.getCurrentStream().getType()) {
                            // Even for the current stream, a stopped MusicService leads to
                            // generating the stream again instead of expanding.
                            if (isServiceRunning(MusicService.class)) {
                                expand();
                            } else {
                                generateStream(position);
                            }
                        } else {
                            generateStream(position);
                        }
                    } else {
                        generateStream(position);
                    }
                } else {
                    // The action and the extra key both use the spelling "nessage_info", so
                    // receivers must match it exactly.
                    Intent intent = new Intent("nessage_info");
                    intent.putExtra("nessage_info", mActivity.getString(R.string.check_internet));
                    mActivity.sendBroadcast(intent);
                }
            }
        });

        GenericStream stream = mStreams.get(position);
        // No placeholder is set, so onError installs the fallback image itself; both outcomes play
        // the same fade-in.
        PicassoCache.getPicassoInstance(mActivity).load("http://posters.example/" + stream.getPosterM()).into(viewHolder.streamImage, new Callback() {
            @Override
            public void onSuccess() {
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fadein);
                viewHolder.streamImage.startAnimation(myFadeInAnimation);
            }

            @Override
            public void onError() {
                viewHolder.streamImage.setImageResource(R.mipmap.ava_0_small);
                Animation myFadeInAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.fadein);
                viewHolder.streamImage.startAnimation(myFadeInAnimation);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mStreams.size();
    }

    private void expand() {
        Intent intent = new Intent("ru.alrelia.expand_player_receiver");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        mActivity.sendBroadcast(intent);
    }

    private void generateStream(int position) {
        Intent intent = new Intent("ru.alrelia.generate_stream_receiver");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver gets the chosen stream under "current_stream".
        intent.putExtra("current_stream", mStreams.get(position));
        mActivity.sendBroadcast(intent);
    }

    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service's class name with the requested class's fully qualified
        // name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // offline.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }


    /**
     * Finds the row's child views once when the holder is created.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        public TextView streamName;
        public TextView description;
        public CircleImageView streamImage;
        public View contentView;

        public ViewHolder(View itemView) {
            super(itemView);
            streamName = (TextView) itemView.findViewById(R.id.stream_name);
            description = (TextView) itemView.findViewById(R.id.description);
            streamImage = (CircleImageView) itemView.findViewById(R.id.stream_image);
            contentView = itemView.findViewById(R.id.content);
        }
    }
}
