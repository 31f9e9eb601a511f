/*
 * Lists saved items in a RecyclerView, with one header row at adapter position 0 followed by one
 * row per item, so every adapter position maps to list index position − 1. Each item row shows its
 * title, adding date, track count and poster, and a tap opens a PopupWindow near that row. The
 * popup shows the item's poster, size and title, and has delete and play actions. Delete works out
 * which mp4 files no other saved item uses and hands them to DeleteTrackService, then saves the
 * shortened list through ModelDelegate and SettingsHelper and redraws the list. Play broadcasts
 * the item and its songs to the stream receiver action.
 */
package ru.alrelia.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.alrelia.R;
import ru.alrelia.custom.circleimageview.CircleImageView;
import ru.alrelia.custom.shadow.ShadowLayout;
import ru.alrelia.data.LoadedItem;
import ru.alrelia.data.Song;
import ru.alrelia.service.DeleteTrackService;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.PicassoCache;
import ru.alrelia.util.SettingsHelper;
import ru.alrelia.util.Utilities;

public class DownloadRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType; only these two are accepted by
     * onCreateViewHolder.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_HEADER = 2;

    private View mPopupLayout;

    /**
     * Formats dates as two-digit day, two-digit month and four-digit year joined by dashes, in the
     * default locale.
     */
    private DateFormat mDateFormat = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * The adapter's own list, filled from the constructor argument; adapter position p shows
     * element p − 1.
     */
    private List<LoadedItem> mItemList = new ArrayList<>();
    private Activity mActivity;

    public DownloadRecyclerAdapter(Activity activity, List<LoadedItem> dataSet) {
        this.mItemList.addAll(dataSet);
        this.mActivity = activity;
    }

    /**
     * The header row binds no data, so its holder only wraps the inflated view.
     */
    private class RecyclerHeaderViewHolder extends RecyclerView.ViewHolder {
        public RecyclerHeaderViewHolder(View itemView) {
            super(itemView);
        }
    }


    public static class RecyclerItemViewHolder extends RecyclerView.ViewHolder {
        public final View mContent;
        public final TextView mStreamTitle;
        public final TextView mDateText;
        public final TextView mTracksCountText;
        public final CircleImageView mStreamImage;

        public RecyclerItemViewHolder(View parent, View content, TextView streamTitle, TextView dateText,
                                      TextView tracksCountText, CircleImageView streamImage) {
            super(parent);
            mContent = content;
            mStreamTitle = streamTitle;
            mDateText = dateText;
            mTracksCountText = tracksCountText;
            mStreamImage = streamImage;
        }

        /**
         * Looks up the row's child views once by id, so onBindViewHolder can set them without
         * further searches.
         */
        public static RecyclerItemViewHolder newInstance(View parent) {
            View contentLayout = parent.findViewById(R.id.content);
            TextView streamTitleText = (TextView) parent.findViewById(R.id.stream_name);
            TextView dateText = (TextView) parent.findViewById(R.id.date);
            TextView tracksCountText = (TextView) parent.findViewById(R.id.tracks_count);
            CircleImageView streamImage = (CircleImageView) parent.findViewById(R.id.stream_image);

            return new RecyclerItemViewHolder(parent, contentLayout, streamTitleText, dateText, tracksCountText, streamImage);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        RecyclerView.ViewHolder holder;

        // viewType comes from getItemViewType, so position 0 inflates the header layout and every
        // other position inflates the item layout.
        if (viewType == TYPE_ITEM) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.download_list_item, parent, false);

            holder = RecyclerItemViewHolder.newInstance(itemView);
        } else if (viewType == TYPE_HEADER) {
            View itemView = LayoutInflater.from(context)
                    .inflate(R.layout.download_header_item, parent, false);

            holder = new RecyclerHeaderViewHolder(itemView);
        } else {
            // Reached only for a code other than the two constants.
            throw new RuntimeException("There is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holderParam, final int position) {
        // The header row is left as inflated and gets no data or listener.
        if (!isPositionHeader(position)) {
            RecyclerItemViewHolder holder = (RecyclerItemViewHolder) holderParam;

            // The offset skips the header; for example, adapter position 1 reads mItemList index
            // 0.
            final LoadedItem loadedItem = mItemList.get(position - 1);

            holder.mStreamTitle.setText(loadedItem.getStream().getTitle());
            holder.mDateText.setText(mActivity.getString(R.string.adding_date) + " " + mDateFormat.format(loadedItem.getDate()));
            holder.mTracksCountText.setText(mActivity.getString(R.string.tracks_count) + " " + loadedItem.getData().size());

            Picasso picassoInstance = PicassoCache.getPicassoInstance(mActivity);
            // With NetworkPolicy.OFFLINE, Picasso loads the poster only from its cache, so an
            // uncached poster keeps the placeholder.
            picassoInstance.load("http://posters.example/" + loadedItem.getStream().getPoster())
                    .placeholder(R.mipmap.ava_0_small)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(holder.mStreamImage);


            // The listener captures the bound adapter position; showPopup later converts it to a
            // list index through getItem.
            holder.mContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] viewPosition = new int[2];
                    v.getLocationOnScreen(viewPosition);
                    int TopMargin = viewPosition[1];

                    Point point = new Point();
                    point.x = 0;
                    // Places the popup 200 dp (converted to pixels) above the row's top edge on
                    // screen; for example, a row at 900 px on a 2x screen gives 900 − 400 = 500.
                    point.y = TopMargin - (int) Utilities.pxFromDp(mActivity, 200);

                    showPopup(mActivity, point, position);
                }
            });

        }
    }

    @Override
    public int getItemViewType(int position) {
        return isPositionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getItemCount() {
        // Adds one for the header, so an empty list still yields a count of 1.
        return getBasicItemCount() + 1;
    }

    private boolean isPositionHeader(int position) {
        return position == 0;
    }

    public int getBasicItemCount() {
        return mItemList == null ? 0 : mItemList.size();
    }

    private LoadedItem getItem(int position) {
        // Expects an adapter position, not a list index; position 0 (the header) would give index
        // −1.
        return mItemList.get(position - 1);
    }

    private void showPopup(Activity context, Point p, final int position) {
        // position is the adapter position captured in onBindViewHolder.
        final LoadedItem loadedItem = getItem(position);


        // Inflate the download_popup layout
        ShadowLayout viewGroup = (ShadowLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater
                = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The result is kept in mPopupLayout and replaced on every call; the views and listeners
        // below are looked up from it.
        mPopupLayout = layoutInflater.inflate(R.layout.download_popup, viewGroup);

        // load stream image
        Picasso picassoInstance = PicassoCache.getPicassoInstance(mActivity);
        CircleImageView streamImage = (CircleImageView) mPopupLayout.findViewById(R.id.stream_image);
        picassoInstance
                .load("http://posters.example/" + loadedItem.getStream().getPoster())
                .placeholder(R.mipmap.ava_0_small)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .into(streamImage);

        //set description
        TextView description = (TextView) mPopupLayout.findViewById(R.id.description);
        // Builds "<size> - <duration> <min>/<memory> <mb>"; for example, a duration of 45 and a
        // memory capacity of 60 give "… - 45 …/60 …".
        description.setText(
                mActivity.getString(R.string.size) + " - " +
                        loadedItem.getDuration() + " " +
                        mActivity.getString(R.string.min) + "/" +
                        loadedItem.getMemoryCapacity() + " " +
                        mActivity.getString(R.string.mb)
        );

        // set stream title
        TextView streamTitle = (TextView) mPopupLayout.findViewById(R.id.stream_title);
        streamTitle.setText(loadedItem.getStream().getTitle());

        // Creating the PopupWindow
        final PopupWindow popupWindow = new PopupWindow(context);
        popupWindow.setContentView(mPopupLayout);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable lets the popup receive key events while it is shown.
        popupWindow.setFocusable(true);

        // Clear the default translucent background
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        int OFFSET_X = 30;
        // Right-aligned with a 30 px horizontal offset; p.y from the row's click handler is the
        // vertical offset.
        popupWindow.showAtLocation(mPopupLayout, Gravity.RIGHT, OFFSET_X, p.y);


        // Getting a reference to the delete button

        View buttonDelete = mPopupLayout.findViewById(R.id.delete_button);
        buttonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is read again when the button is clicked, from whatever mItemList holds
                // at that moment.
                ArrayList<String> filesToDelete = filesToRemove(getItem(position));
                startDelete(filesToDelete);
                ArrayList<LoadedItem> listToSave = new ArrayList<>();
                listToSave.addAll(mItemList);
                // remove(Object) drops only the first element equal to the item.
                listToSave.remove(getItem(position));
                // The model list is replaced before SettingsHelper.saveLoadedItems is called.
                ModelDelegate.setLoadedItems(listToSave);
                SettingsHelper.saveLoadedItems(mActivity);
                // A new list is installed and the whole list is redrawn, because every row after
                // the deleted one moves up by one position.
                mItemList = new ArrayList<>();
                mItemList.addAll(listToSave);
                notifyDataSetChanged();
                popupWindow.dismiss();
            }
        });

        // Getting a reference to the play container
        View buttonPlay = mPopupLayout.findViewById(R.id.play_container);

        // Setting a click listener that starts playback of the saved stream
        buttonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Receivers of this action get the item under "load_item" and its songs as a
                // parcelable list under "song_list".
                Intent intent = new Intent("ru.alrelia.generate_stream_receiver");
                intent.putExtra("load_item", getItem(position));
                intent.putParcelableArrayListExtra("song_list", getItem(position).getData());
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                mActivity.sendBroadcast(intent);
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Returns the mp4 files of loadedItem that no other saved item uses. For example, if A has
     * a.mp4 and b.mp4 and B has b.mp4, deleting A returns only a.mp4. An item with no songs
     * returns an empty list.
     */
    private ArrayList<String> filesToRemove(LoadedItem loadedItem) {
        //не удалять файлы, которые используются в других стримах.
        ArrayList<String> filesToRemove = new ArrayList<>();
        ArrayList<LoadedItem> otherItems = new ArrayList<>();
        otherItems.addAll(mItemList);
        // Only the first equal entry is removed, so if the list holds the item twice, its files
        // count as used by the other copy.
        otherItems.remove(loadedItem);
        ArrayList<String> otherIds = new ArrayList<>();
        for (LoadedItem item : otherItems) {
            ArrayList<Song> itemSongs = item.getData();
            for (Song song : itemSongs) {
                otherIds.add(song.getFile_mp4());
            }
        }
        // Duplicate file names across the other items are collapsed into one entry.
        Set<String> hs = new HashSet<>();
        hs.addAll(otherIds);
        otherIds.clear();
        otherIds.addAll(hs);
        ArrayList<Song> songs = loadedItem.getData();
        for (Song song : songs) {
            // Each of the item's files is checked on its own, so a file listed twice in this item
            // appears twice in the result.
            if (!otherIds.contains(song.getFile_mp4())) {
                filesToRemove.add(song.getFile_mp4());
            }
        }
        return filesToRemove;
    }

    private void startDelete(ArrayList<String> idList) {
        final Intent deleteRequest = new Intent(mActivity, DeleteTrackService.class);
        // The service receives the file names under the extra key "name_arraylist".
        deleteRequest.putExtra("name_arraylist", idList);
        mActivity.startService(deleteRequest);
    }
}
