package ru.alrelia.data;

import android.os.Parcel;

/**
 * A station card from the streams list; type 0 is the station with the genre filter. Not to be
 * confused with the request selector ru.alrelia.util.Stream.
 */
public class Stream extends GenericStream {

    public static final Creator<Stream> CREATOR = new Creator<Stream>() {
        @Override
        public Stream createFromParcel(Parcel in) {
            return new Stream(in);
        }

        @Override
        public Stream[] newArray(int size) {
            return new Stream[size];
        }
    };

    public Stream() {
    }

    private Stream(Parcel in) {
        super(in);
    }
}
