package ru.alrelia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track of a stream, filled by Gson from the server's "songs" arrays. marks holds comma-separated
 * millisecond marks: the first is the start and the last the end of the part to play. Two songs are
 * equal when their ids are, so lists find a song again after parcelling or re-parsing.
 */
public class Song implements Parcelable {
    private int id;
    public String file_mp4;
    private String marks;
    public int timestudy;
    private String track_name;
    private String performer;
    private int performer_id;
    private String poster;
    private String posterM;

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };

    public Song() {
    }

    private Song(Parcel in) {
        id = in.readInt();
        file_mp4 = in.readString();
        marks = in.readString();
        timestudy = in.readInt();
        track_name = in.readString();
        performer = in.readString();
        performer_id = in.readInt();
        poster = in.readString();
        posterM = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(file_mp4);
        dest.writeString(marks);
        dest.writeInt(timestudy);
        dest.writeString(track_name);
        dest.writeString(performer);
        dest.writeInt(performer_id);
        dest.writeString(poster);
        dest.writeString(posterM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public int getId() {
        return id;
    }

    public String getFile_mp4() {
        return file_mp4;
    }

    public String getMarks() {
        return marks;
    }

    public String getTrack_name() {
        return track_name;
    }

    public String getPerformer() {
        return performer;
    }

    public int getPerformer_id() {
        return performer_id;
    }

    public String getPoster() {
        return poster;
    }

    public String getPosterM() {
        return posterM;
    }
}
