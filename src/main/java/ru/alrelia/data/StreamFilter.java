package ru.alrelia.data;

/**
 * The genre filter of a station, from "streamfilters". setting is 0 for none, 1 for the first
 * label and 2 for the second.
 */
public class StreamFilter {
    public int id;
    public int setting;
    public String label1;
    public String label2;

    public StreamFilter() {
    }

    public StreamFilter(StreamFilter other) {
        id = other.id;
        setting = other.setting;
        label1 = other.label1;
        label2 = other.label2;
    }
}
