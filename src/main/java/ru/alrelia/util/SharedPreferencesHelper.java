/*
 * Hands out one SharedPreferences file named by DOROGKA, opened with MODE_MULTI_PROCESS on first
 * access and cached in a static field; after that, the context passed in is ignored. Each
 * getEditor call returns a new editor from the cached instance.
 */
package ru.alrelia.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {
    private static SharedPreferences settings = null;
    public static final String DOROGKA = "DOROGKA";

    public static SharedPreferences.Editor getEditor(Activity dorogkaActivity) {
        if (settings == null) {
            getSettings(dorogkaActivity);
        }
        return settings.edit();
    }

    public static SharedPreferences.Editor getEditor(Context context) {
        if (settings == null) {
            getSettings(context);
        }
        return settings.edit();
    }

    /**
     * Uses the Activity's application context when this call opens the file.
     */
    public static SharedPreferences getSettings(Activity dorogkaContext) {
        return getSettings(dorogkaContext.getApplicationContext());
    }

    public static SharedPreferences getSettings(Context context) {
        if (settings == null) {
            settings = context.getSharedPreferences(
                    DOROGKA, Context.MODE_MULTI_PROCESS);
        }
        return settings;
    }
}
