package ru.alrelia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

/**
 * A stream saved for offline play: the stream card, its downloaded songs, the date of the download,
 * the playing time in minutes and the size in MB. Kept only on the device.
 */
public class LoadedItem implements Parcelable {
    private GenericStream stream;
    private ArrayList<Song> data;
    private Date date;
    private int duration;
    private int memoryCapacity;

    public static final Creator<LoadedItem> CREATOR = new Creator<LoadedItem>() {
        @Override
        public LoadedItem createFromParcel(Parcel in) {
            return new LoadedItem(in);
        }

        @Override
        public LoadedItem[] newArray(int size) {
            return new LoadedItem[size];
        }
    };

    public LoadedItem() {
    }

    private LoadedItem(Parcel in) {
        // writeParcelable records the concrete class, so the stream comes back as a Stream,
        // Performer or SearchResult.
        stream = in.readParcelable(GenericStream.class.getClassLoader());
        data = in.createTypedArrayList(Song.CREATOR);
        date = new Date(in.readLong());
        duration = in.readInt();
        memoryCapacity = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(stream, flags);
        dest.writeTypedList(data);
        dest.writeLong(date.getTime());
        dest.writeInt(duration);
        dest.writeInt(memoryCapacity);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public GenericStream getStream() {
        return stream;
    }

    public void setStream(GenericStream stream) {
        this.stream = stream;
    }

    public ArrayList<Song> getData() {
        return data;
    }

    public void setData(ArrayList<Song> data) {
        this.data = data;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getMemoryCapacity() {
        return memoryCapacity;
    }

    public void setMemoryCapacity(int memoryCapacity) {
        this.memoryCapacity = memoryCapacity;
    }
}
