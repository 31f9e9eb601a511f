package ru.alrelia.data;

import android.os.Parcel;

/**
 * A performer card, from the top performers and the search; built locally with type 3.
 */
public class Performer extends GenericStream {

    public static final Creator<Performer> CREATOR = new Creator<Performer>() {
        @Override
        public Performer createFromParcel(Parcel in) {
            return new Performer(in);
        }

        @Override
        public Performer[] newArray(int size) {
            return new Performer[size];
        }
    };

    public Performer() {
    }

    private Performer(Parcel in) {
        super(in);
    }
}
