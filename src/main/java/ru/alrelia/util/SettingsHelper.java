/*
 * Copies selected values between ModelDelegate's static fields and the preferences returned by
 * SharedPreferencesHelper. Each value has a save method that reads the current field and writes it
 * under its key, and a restore method that reads the key back into the field. Restore falls back
 * to the field's current value when the key is absent, so a restore before any save leaves
 * ModelDelegate unchanged. Loaded items and the skip map are stored as JSON strings built with
 * Gson; the other values are stored as booleans, ints or a string.
 */
package ru.alrelia.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import ru.alrelia.adapter.GenericStreamAdapter;
import ru.alrelia.data.GenericStream;
import ru.alrelia.data.LoadedItem;
import ru.alrelia.model.Key;
import ru.alrelia.model.SkipCounter;

public class SettingsHelper {

    /**
     * These are the stored key names. Renaming one leaves values saved under the old name unread,
     * and the matching restore then keeps the in-memory value.
     */
    public static final String SESSION_TOKEN = "SESSION_TOKEN";
    public static final String USER_ENTERED = "USER_ENTERED";
    public static final String INDEX_LIST = "INDEX_LIST";
    public static final String FREQUENCY = "FREQUENCY";
    public static final String SELECTED_STREAM_ITEM = "SELECTED_STREAM_ITEM";
    public static final String TRACKS_TO_DOWNLOAD = "tracks_to_download";
    public static final String LOADED_ITEMS = "loaded_items";
    public static final String SKIP_MAP = "skip_map";
    public static final String IS_WELCOME_SHOWN = "is_welcome_shown";
    public static final String IS_ERROR_OCCURRED_WHILE_BUYING = "is_error_occurred_while_buying";

    public static void saveErrorOccurredWhileBuying(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putBoolean(IS_ERROR_OCCURRED_WHILE_BUYING, ModelDelegate.isErrorOccurredWhileBuying());
        // commit writes synchronously on the calling thread before returning, and every save
        // method here ends the same way.
        editor.commit();
    }

    public static void restoreErrorOccurredWhileBuying(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        boolean result = appSettings.getBoolean(IS_ERROR_OCCURRED_WHILE_BUYING, ModelDelegate.isErrorOccurredWhileBuying());
        ModelDelegate.setErrorOccurredWhileBuying(result);
    }

    public static void saveWelcomeShown(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putBoolean(IS_WELCOME_SHOWN, ModelDelegate.isWelcomeShown());
        editor.commit();
    }

    public static void restoreWelcomeShown(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        boolean result = appSettings.getBoolean(IS_WELCOME_SHOWN, ModelDelegate.isWelcomeShown());
        ModelDelegate.setWelcomeShown(result);
    }

    public static void saveUserEntered(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putBoolean(USER_ENTERED, ModelDelegate.isUserEntered());
        editor.commit();
    }

    public static void restoreUserEntered(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        boolean result = appSettings.getBoolean(USER_ENTERED, ModelDelegate.isUserEntered());
        ModelDelegate.setUserEntered(result);
    }

    public static void saveSessionToken(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        // The key name differs from the field: SESSION_TOKEN holds ModelDelegate's authToken, not
        // its searchToken.
        editor.putString(SESSION_TOKEN, ModelDelegate.getAuthToken());
        editor.commit();
    }

    public static void restoreSessionToken(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        String result = appSettings.getString(SESSION_TOKEN, ModelDelegate.getAuthToken());
        ModelDelegate.setAuthToken(result);
    }

    public static void saveListConfiguration(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putInt(INDEX_LIST, ModelDelegate.getListIndex());
        editor.commit();
    }

    public static void restoreListConfiguration(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        int result = appSettings.getInt(INDEX_LIST, ModelDelegate.getListIndex());
        ModelDelegate.setListIndex(result);
    }

    /**
     * This method and saveTracksToDownload take an Activity, so on first access
     * getEditor(Activity) opens the preferences through the application context.
     */
    public static void saveFrequency(Activity context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putInt(FREQUENCY, ModelDelegate.getFrequency());
        editor.commit();
    }

    public static void restoreFrequency(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        int result = appSettings.getInt(FREQUENCY, ModelDelegate.getFrequency());
        ModelDelegate.setFrequency(result);
    }

    public static void saveSelectedStreamItem(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putInt(SELECTED_STREAM_ITEM, ModelDelegate.getSelectedStreamItem());
        editor.commit();
    }

    public static void restoreSelectedStreamItem(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        int result = appSettings.getInt(SELECTED_STREAM_ITEM, ModelDelegate.getSelectedStreamItem());
        ModelDelegate.setSelectedStreamItem(result);
    }

    public static void saveTracksToDownload(Activity context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        editor.putInt(TRACKS_TO_DOWNLOAD, ModelDelegate.getTracksToDownload());
        editor.commit();
    }

    public static void restoreTracksToDownload(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        int result = appSettings.getInt(TRACKS_TO_DOWNLOAD, ModelDelegate.getTracksToDownload());
        ModelDelegate.setTracksToDownload(result);
    }

    public static void saveLoadedItems(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        GsonBuilder gsonBilder = new GsonBuilder();
        // Routes GenericStream values through GenericStreamAdapter. restoreLoadedItems registers
        // the same adapter, so reading matches writing.
        gsonBilder.registerTypeAdapter(GenericStream.class, new GenericStreamAdapter());
        Gson gson = gsonBilder.create();
        // getLoadedItems never returns null, so this always writes a JSON array, and an empty list
        // is stored as [].
        String loadedItems = gson.toJson(ModelDelegate.getLoadedItems());
        editor.putString(LOADED_ITEMS, loadedItems);
        editor.commit();
    }

    public static void restoreLoadedItems(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        // The anonymous TypeToken subclass keeps the ArrayList<LoadedItem> element type that
        // erasure would otherwise drop, so Gson builds LoadedItem objects rather than generic
        // maps.
        Type type = new TypeToken<ArrayList<LoadedItem>>() {
        }.getType();
        String result = appSettings.getString(LOADED_ITEMS, "");
        GsonBuilder gsonBilder = new GsonBuilder();
        gsonBilder.registerTypeAdapter(GenericStream.class, new GenericStreamAdapter());
        Gson gson = gsonBilder.create();
        // When the key is absent this can be null; ModelDelegate stores that null and its getter
        // then hands out an empty list.
        ArrayList<LoadedItem> loadedItems = gson.fromJson(result, type);
        ModelDelegate.setLoadedItems(loadedItems);
    }

    public static void saveSkipMap(Context context) {
        SharedPreferences.Editor editor = SharedPreferencesHelper.getEditor(context);
        HashMap<Key, SkipCounter> skipMap = ModelDelegate.getSkipMap();
        // Gson writes a map key using the key's string form, not as JSON, so each Key is first
        // turned into its own JSON text and used as a string key.
        HashMap<String, SkipCounter> cSkipMap = new HashMap<>();
        Gson gson = new Gson();
        for (Map.Entry<Key, SkipCounter> entry : skipMap.entrySet()) {
            Key key = entry.getKey();
            SkipCounter counter = entry.getValue();
            String jsonKey = gson.toJson(key);
            // Two Keys with identical JSON text collapse into one entry, and the one iterated last
            // wins.
            cSkipMap.put(jsonKey, counter);
        }
        // The result nests each Key's JSON as an escaped string key inside the outer JSON object.
        String jsonSkipMap = gson.toJson(cSkipMap);
        editor.putString(SKIP_MAP, jsonSkipMap);
        editor.commit();
    }

    public static void restoreSkipMap(Context context) {
        SharedPreferences appSettings = SharedPreferencesHelper.getSettings(context);
        Type type = new TypeToken<HashMap<String, SkipCounter>>() {
        }.getType();
        Type keyType = new TypeToken<Key>(){}.getType();
        String jsonSkipMap = appSettings.getString(SKIP_MAP, "");
        Gson gson = new Gson();
        HashMap<String, SkipCounter> cSkipMap =  gson.fromJson(jsonSkipMap, type);
        // fromJson gives null when no map was saved, so the loop runs over nothing and an empty
        // skip map is stored.
        if (cSkipMap == null) cSkipMap = new HashMap<>();
        HashMap<Key, SkipCounter> skipMap = new HashMap<>();
        for (Map.Entry<String, SkipCounter> entry : cSkipMap.entrySet()) {
            String stringKey = entry.getKey();
            SkipCounter skipCounter = entry.getValue();
            // Each key is a new Key parsed from its text, so later lookups depend on Key's equals
            // and hashCode matching these rebuilt objects.
            Key key = gson.fromJson(stringKey, keyType);
            skipMap.put(key, skipCounter);
        }
        // Replaces the whole map, dropping any entries set before this call.
        ModelDelegate.setSkipMap(skipMap);
    }

}
