package ru.alrelia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Common card of a station, a performer or a search result. Gson fills the fields from the
 * server's JSON keys. Each subclass has its own CREATOR, so a parcelled stream comes back as the
 * same concrete class.
 */
public abstract class GenericStream implements Parcelable {
    private int id;
    private int type;
    private String title;
    private String description;
    private String poster;
    private String posterM;

    public GenericStream() {
    }

    protected GenericStream(Parcel in) {
        id = in.readInt();
        type = in.readInt();
        title = in.readString();
        description = in.readString();
        poster = in.readString();
        posterM = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(poster);
        dest.writeString(posterM);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public String getPoster() {
        return poster;
    }

    public void setPoster(String poster) {
        this.poster = poster;
    }

    public String getPosterM() {
        return posterM;
    }

    public void setPosterM(String posterM) {
        this.posterM = posterM;
    }
}
