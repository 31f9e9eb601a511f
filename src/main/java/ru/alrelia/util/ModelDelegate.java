/*
 * Holds the app's shared runtime state in static fields reached through static getters and
 * setters, so all code in the process reads and writes the same values. SettingsHelper saves some
 * of these fields to shared preferences and restores them through the same setters, using the
 * value held here as the default when nothing is saved. While their field is null, the getters for
 * the collection and filter fields return a fresh empty object instead of null. The download
 * progress counters are volatile and go through synchronized accessors, and the other fields have
 * no locking.
 */
package ru.alrelia.util;

import java.util.ArrayList;
import java.util.HashMap;

import ru.alrelia.R;
import ru.alrelia.data.GenericStream;
import ru.alrelia.data.LoadedItem;
import ru.alrelia.data.Song;
import ru.alrelia.data.StreamFilter;
import ru.alrelia.data.UserData;
import ru.alrelia.model.Key;
import ru.alrelia.model.SkipCounter;

public class ModelDelegate {
    /**
     * Persisted by SettingsHelper under SESSION_TOKEN. This is separate from searchToken, which
     * SettingsHelper never saves.
     */
    private static String authToken = "";
    private static String searchToken = "";
    private static UserData userData;
    private static ArrayList<GenericStream> searchPerformers;
    private static ArrayList<Song> currentSongs;
    /**
     * Default kept until restoreFrequency reads a saved FREQUENCY value; saveFrequency writes
     * whatever is held here.
     */
    private static int frequency = 3;
    private static boolean isAnimationShown = false;
    private static boolean isUserEntered = false;
    /**
     * Starts at 0 and is persisted as INDEX_LIST.
     */
    private static int listIndex;
    private static ArrayList<GenericStream> streams;
    private static ArrayList<GenericStream> topPerformers;
    /**
     * Persisted as SELECTED_STREAM_ITEM.
     */
    private static int selectedStreamItem = 0;
    private static GenericStream currentStream;
    /**
     * Starts at the id of the what_to_listen_item menu entry; only the resource id is stored.
     */
    private static int navigationMenuId = R.id.what_to_listen_item;
    private static ArrayList<GenericStream> favouriteStreams;
    /**
     * Default of 3, kept until restoreTracksToDownload finds a saved tracks_to_download value.
     */
    private static int tracksToDownload = 3;
    /**
     * These counters are volatile and have synchronized accessors, but each call holds the class
     * lock for one read or one write only, so an update done as a get followed by a set is two
     * separate steps.
     */
    private static volatile int tracksDownloaded = 0;
    private static volatile int timeDownloaded = 0;
    private static volatile int mbDownloaded = 0;
    /**
     * Persisted by SettingsHelper as a JSON array under loaded_items.
     */
    private static ArrayList<LoadedItem> loadedItems;
    private static StreamFilter streamFilter;
    /**
     * Persisted by SettingsHelper as JSON, with each Key turned into a JSON string used as the map
     * key.
     */
    private static HashMap<Key, SkipCounter> skipMap;
    private static boolean isWelcomeShown = false;
    /**
     * Two separate purchase flags; nothing in this class keeps them in step.
     */
    private static boolean isSubscriptionBought = false;
    private static boolean isSubsGooglePlayBought = false;
    private static int subsPrice = 0;
    private static boolean isErrorOccurredWhileBuying = false;

    public static void setErrorOccurredWhileBuying(boolean isErrorOccurredWhileBuying) {
        ModelDelegate.isErrorOccurredWhileBuying = isErrorOccurredWhileBuying;
    }

    public static boolean isErrorOccurredWhileBuying() {
        return isErrorOccurredWhileBuying;
    }

    public static void setWelcomeShown(boolean isWelcomeShown) {
        ModelDelegate.isWelcomeShown = isWelcomeShown;
    }

    public static boolean isWelcomeShown() {
        return isWelcomeShown;
    }

    public static void setSearchToken(String searchToken) {
        ModelDelegate.searchToken = searchToken;
    }

    public static String getSearchToken() {
        return searchToken;
    }

    public static void setAnimationShown(boolean isAnimationShown) {
        ModelDelegate.isAnimationShown = isAnimationShown;
    }

    public static boolean isUserEntered() {
        return isUserEntered;
    }

    public static void setUserEntered(boolean isUserEntered) {
        ModelDelegate.isUserEntered = isUserEntered;
    }

    public static boolean isAnimationShown() {
        return isAnimationShown;
    }

    public static void setAuthToken(String authToken) {
        ModelDelegate.authToken = authToken;
    }

    public static String getAuthToken() {
        return authToken;
    }

    public static void setUserData(UserData userData) {
        ModelDelegate.userData = userData;
    }

    public static UserData getUserData() {
        return userData;
    }

    /**
     * A null field yields a new list that is not stored, so items added to it are lost unless
     * passed back through the setter; every list getter here works the same way.
     */
    public static ArrayList<GenericStream> getSearchPerformers() {
        return searchPerformers == null ? new ArrayList<GenericStream>() : searchPerformers;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes to that list show through the
     * getter.
     */
    public static void setSearchPerformers(ArrayList<GenericStream> searchPerformers) {
        ModelDelegate.searchPerformers = searchPerformers;
    }

    public static ArrayList<Song> getCurrentSongs() {
        return currentSongs == null ? new ArrayList<Song>() : currentSongs;
    }

    public static void setCurrentSongs(ArrayList<Song> currentSongs) {
        ModelDelegate.currentSongs = currentSongs;
    }

    public static void setListIndex(int listIndex) {
        ModelDelegate.listIndex = listIndex;
    }

    public static int getListIndex() {
        return listIndex;
    }

    public static int getFrequency() {
        return frequency;
    }

    public static void setFrequency(int frequency) {
        ModelDelegate.frequency = frequency;
    }

    public static void setStreams(ArrayList<GenericStream> streams) {
        ModelDelegate.streams = streams;
    }

    public static ArrayList<GenericStream> getStreams() {
        return streams == null ? new ArrayList<GenericStream>() : streams;
    }

    public static void setTopPerformers(ArrayList<GenericStream> topPerformers) {
        ModelDelegate.topPerformers = topPerformers;
    }

    public static ArrayList<GenericStream> getTopPerformers() {
        return topPerformers == null ? new ArrayList<GenericStream>() : topPerformers;
    }

    public static void setSelectedStreamItem(int selectedStreamItem) {
        ModelDelegate.selectedStreamItem = selectedStreamItem;
    }

    public static int getSelectedStreamItem() {
        return selectedStreamItem;
    }

    public static void setCurrentStream(GenericStream currentStream) {
        ModelDelegate.currentStream = currentStream;
    }

    public static GenericStream getCurrentStream() {
        return currentStream;
    }

    public static void setNavigationMenuId(int navigationMenuId) {
        ModelDelegate.navigationMenuId = navigationMenuId;
    }

    public static int getNavigationMenuId() {
        return navigationMenuId;
    }

    /**
     * The parameter shadows the streams field. Only favouriteStreams is written, and the streams
     * field is left untouched.
     */
    public static void setFavouriteStreams(ArrayList<GenericStream> streams) {
        ModelDelegate.favouriteStreams = streams;
    }

    public static ArrayList<GenericStream> getFavouriteStreams() {
        return favouriteStreams == null ? new ArrayList<GenericStream>() : favouriteStreams;
    }

    public static void setTracksToDownload(int tracksToDownload) {
        ModelDelegate.tracksToDownload = tracksToDownload;
    }

    public static int getTracksToDownload() {
        return tracksToDownload;
    }

    public static synchronized void setTracksDownloaded(int tracksDownloaded) {
        ModelDelegate.tracksDownloaded = tracksDownloaded;
    }

    public static synchronized int getTracksDownloaded() {
        return tracksDownloaded;
    }

    public static synchronized void setTimeDownloaded(int timeDownloaded) {
        ModelDelegate.timeDownloaded = timeDownloaded;
    }

    public static synchronized int getTimeDownloaded() {
        return timeDownloaded;
    }

    public static synchronized void setMbDownloaded(int mbDownloaded) {
        ModelDelegate.mbDownloaded = mbDownloaded;
    }

    public static synchronized int getMbDownloaded() {
        return mbDownloaded;
    }

    public static void setLoadedItems(ArrayList<LoadedItem> loadedItems) {
        ModelDelegate.loadedItems = loadedItems;
    }

    public static ArrayList<LoadedItem> getLoadedItems() {
        return loadedItems == null ? new ArrayList<LoadedItem>() : loadedItems;
    }

    public static void setStreamFilter(StreamFilter streamFilter) {
        ModelDelegate.streamFilter = streamFilter;
    }

    /**
     * While the field is unset, each call builds a new default StreamFilter, so changes made to it
     * are lost unless passed to setStreamFilter.
     */
    public static StreamFilter getStreamFilter() {
        return streamFilter == null ? new StreamFilter() : streamFilter;
    }

    public static void setSkipMap(HashMap<Key, SkipCounter> skipMap) {
        ModelDelegate.skipMap = skipMap;
    }

    /**
     * A null field yields a new empty map that is not stored; SettingsHelper.restoreSkipMap always
     * sets a non-null map.
     */
    public static HashMap<Key, SkipCounter> getSkipMap() {
        return skipMap == null ? new HashMap<Key, SkipCounter>() : skipMap;
    }

    public static void setSubsGooglePlayBought(boolean isSubsBought) {
        ModelDelegate.isSubsGooglePlayBought = isSubsBought;
    }

    public static boolean isSubsGooglePlayBought() {
        return isSubsGooglePlayBought;
    }

    public static void setSubscriptionBought(boolean isSubscriptionBought) {
        ModelDelegate.isSubscriptionBought = isSubscriptionBought;
    }

    public static boolean isSubscriptionBought() {
        return isSubscriptionBought;
    }

    public static void setSubsPrice(int subsPrice) {
        ModelDelegate.subsPrice = subsPrice;
    }

    public static int getSubsPrice() {
        return subsPrice;
    }
}
