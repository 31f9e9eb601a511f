package ru.alrelia.data;

import android.os.Parcel;

/**
 * A favourite item, or a song built locally; its type tells how it plays: 1 station, 2 song,
 * 3 performer.
 */
public class SearchResult extends GenericStream {

    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    public SearchResult() {
    }

    private SearchResult(Parcel in) {
        super(in);
    }
}
