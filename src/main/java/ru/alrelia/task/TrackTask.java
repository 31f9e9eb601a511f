/*
 * Reports one song event to the server in the background. The Task fixed at construction picks
 * which ServInt call runs. Each call gets the song id passed to execute plus the stream's type and
 * id. Any failure is printed and dropped, and the task returns nothing.
 */
package ru.alrelia.task;

import android.os.AsyncTask;

import ru.alrelia.data.GenericStream;
import ru.alrelia.util.ServInt;

/**
 * Sends one track event to the server: execute(songId). The event is reported with the stream's
 * type and id. Fire and forget: the server's answer is not used.
 */
public class TrackTask extends AsyncTask<Integer, Void, Void> {

    public enum Task {
        BAN_SONG,
        SKIP_SONG,
        START_SONG,
        HEARD_SONG,
        FAVORITE_STREAM,
        REMOVE_FAVORITE_STREAM
    }

    private Task mTask;
    private GenericStream mStream;

    public TrackTask(Task task, GenericStream stream) {
        mTask = task;
        mStream = stream;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // Only the first argument is read. execute() with no arguments fails here with
        // ArrayIndexOutOfBoundsException, outside the try.
        int songId = params[0];
        // Type and id are read when the task runs on the background thread, not when it is
        // constructed.
        int streamType = mStream.getType();
        int streamId = mStream.getId();
        try {
            // Inside the try, so a null mTask's NullPointerException is caught below like a failed
            // request.
            switch (mTask) {
                case BAN_SONG:
                    ServInt.banTrack(songId, streamType, streamId);
                    break;
                case SKIP_SONG:
                    ServInt.skipTrack(songId, streamType, streamId);
                    break;
                case START_SONG:
                    ServInt.startTrack(songId, streamType, streamId);
                    break;
                case HEARD_SONG:
                    ServInt.heardTrack(songId, streamType, streamId);
                    break;
                case FAVORITE_STREAM:
                    ServInt.addToFavourites(songId, streamType, streamId);
                    break;
                case REMOVE_FAVORITE_STREAM:
                    ServInt.removeFromFavorites(songId, streamType, streamId);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
