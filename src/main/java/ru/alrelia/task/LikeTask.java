package ru.alrelia.task;

import android.os.AsyncTask;

import java.util.ArrayList;

import ru.alrelia.data.GenericStream;
import ru.alrelia.data.Song;
import ru.alrelia.util.ServInt;

/**
 * Sends a like: execute(songId, streamId), with the stream's type. The songs the server answers
 * with go to the listener, or null when the request failed.
 */
public class LikeTask extends AsyncTask<Integer, Void, ArrayList<Song>> {

    public interface LikeTaskListener {
        void setLikeResult(ArrayList<Song> result);
    }

    private LikeTaskListener mListener;
    private GenericStream mStream;

    public LikeTask(LikeTaskListener listener, GenericStream stream) {
        mListener = listener;
        mStream = stream;
    }

    @Override
    protected ArrayList<Song> doInBackground(Integer... params) {
        int songId = params[0];
        int streamId = params[1];
        try {
            return ServInt.likeTrack(songId, mStream.getType(), streamId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(ArrayList<Song> result) {
        super.onPostExecute(result);
        mListener.setLikeResult(result);
    }
}
