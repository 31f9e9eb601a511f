package ru.alrelia.task;

import android.os.AsyncTask;

import java.util.ArrayList;

import ru.alrelia.data.GenericStream;
import ru.alrelia.data.Performer;
import ru.alrelia.data.SearchResult;
import ru.alrelia.data.Song;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.Stream;

/**
 * Fetches the next songs of the stream. The request is chosen as QuickControlsFragment chooses
 * it when the stream is started: a Performer by performer, a SearchResult by its type (1 station,
 * 2 song, 3 performer), anything else by station. The songs go to the listener, or null when the
 * request failed.
 */
public class LoadMoreTracksTask extends AsyncTask<Void, Void, ArrayList<Song>> {

    public interface LoadMoreTracksTaskListener {
        void setLoadMoreTracksResult(ArrayList<Song> result);
    }

    private LoadMoreTracksTaskListener mListener;
    private GenericStream mStream;

    public LoadMoreTracksTask(LoadMoreTracksTaskListener listener, GenericStream stream) {
        mListener = listener;
        mStream = stream;
    }

    @Override
    protected ArrayList<Song> doInBackground(Void... params) {
        Stream stream = Stream.STATION;
        if (mStream instanceof Performer) {
            stream = Stream.PERFORMER;
        } else if (mStream instanceof SearchResult) {
            int type = mStream.getType();
            if (type == 2)
                stream = Stream.SONG;
            else if (type == 3)
                stream = Stream.PERFORMER;
        }
        int id = mStream.getId();
        try {
            if (stream == Stream.PERFORMER) {
                return ServInt.getStreamByPerformer(id);
            } else if (stream == Stream.SONG) {
                return ServInt.getStreamBySong(id);
            } else {
                return ServInt.getStreamByStation(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Song> result) {
        super.onPostExecute(result);
        mListener.setLoadMoreTracksResult(result);
    }
}
