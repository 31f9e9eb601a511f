/*
 * Backs a ListView of search results, each row showing a stream's title and poster. Rows are
 * recycled: the first inflation stores a ViewHolder in the view's tag, and later calls read the
 * child views from it. Tapping a row sends two broadcasts in order. The first asks the stream
 * receiver to generate the chosen stream under "current_stream", and the second asks the search UI
 * to close.
 */
package ru.alrelia.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import ru.alrelia.R;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.data.GenericStream;
import ru.alrelia.util.PicassoCache;

public class SearchAdapter extends BaseAdapter {

    private Activity mActivity;
    private ArrayList<GenericStream> mPerformer;
    private LayoutInflater mInflater;

    public SearchAdapter(Activity activity, ArrayList<? extends GenericStream> performers) {
        this.mActivity = activity;
        mPerformer = new ArrayList<>();
        // The adapter keeps its own list, so the widened element type lets callers pass lists of
        // any GenericStream subtype.
        mPerformer.addAll(performers);
        mInflater = LayoutInflater.from(mActivity);
    }

    @Override
    public int getCount() {
        return mPerformer.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the stream, so callers of getItem get an
        // Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final TextView streamName;
        final CircleImageView streamImage;
        View contentLayout;

        if (convertView == null) {
            // Inflating with a null parent ignores the layout parameters set on the XML root.
            convertView = mInflater.inflate(R.layout.search_item, null);
            streamName = ((TextView) convertView.findViewById(R.id.stream_name));
            streamImage = ((CircleImageView) convertView.findViewById(R.id.stream_image));
            contentLayout = convertView.findViewById(R.id.content);
            ViewHolder holder = new ViewHolder(streamName, streamImage, contentLayout);
            convertView.setTag(holder);
        } else {
            // A recycled row reuses the holder stored when it was first inflated.
            ViewHolder holder = (ViewHolder) convertView.getTag();
            streamName = holder.streamName;
            streamImage = holder.streamImage;
            contentLayout = holder.content;
        }

        // The listener is set again on every call, so a recycled row opens the stream for its
        // current position, not its earlier one.
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("ru.alrelia.generate_stream_receiver");
                intent.putExtra("current_stream", mPerformer.get(position));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                mActivity.sendBroadcast(intent);

                // Sent after the stream request, so the search closes once playback has been
                // requested.
                Intent searchCloseIntent = new Intent("ru.alrelia.search_close_receiver");
                searchCloseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                mActivity.sendBroadcast(searchCloseIntent);
            }
        });


        Picasso pic = PicassoCache.getPicassoInstance(mActivity);
        // The placeholder shows while the poster loads and stays if the load fails.
        pic.load("http://posters.example/" + mPerformer.get(position).getPosterM())
                .placeholder(R.mipmap.ava_0_small)
                .into(streamImage);


        streamName.setText(mPerformer.get(position).getTitle());
        return convertView;
    }

    /**
     * Holds a row's child views in the row's tag so they are looked up only once per inflated row.
     */
    static class ViewHolder {

        public TextView streamName;
        public CircleImageView streamImage;
        public View content;

        ViewHolder(TextView streamName, CircleImageView streamImage, View content) {
            this.streamName = streamName;
            this.streamImage = streamImage;
            this.content = content;
        }
    }
}
