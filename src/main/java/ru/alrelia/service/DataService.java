/*
 * Refreshes user data and the stream catalogue on the IntentService worker thread, then broadcasts
 * STREAMS_PROCESS with LOAD_SUCCESS or LOAD_ERROR. It first fetches user data with the stored
 * session token and writes it to ModelDelegate. It then saves the session and syncs the
 * subscription state, retrying an earlier failed payment report. Next it fetches stream JSON and
 * parses its "streams" and "top_performers" arrays with Gson into ModelDelegate. Each step runs in
 * order inside one try block, so a failure skips everything after it.
 */
package ru.alrelia.service;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.alrelia.data.GenericStream;
import ru.alrelia.data.Performer;
import ru.alrelia.data.Stream;
import ru.alrelia.data.UserData;
import ru.alrelia.util.ModelDelegate;
import ru.alrelia.util.ServInt;
import ru.alrelia.util.SettingsHelper;

public class DataService extends IntentService {

    public static final String RESPONSE_MESSAGE = "RESPONSE_MESSAGE";
    public static final String STREAMS_PROCESS = "ru.alrelia.STREAMS_PROCESS";

    public static final String LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String LOAD_ERROR = "LOAD_ERROR";

    public DataService() {
        super(DataService.class.getName());
    }

    @Override
    public void onHandleIntent(Intent intent) {
        String sessionId = ModelDelegate.getAuthToken();
        ArrayList<GenericStream> streams = null;

        try {
            UserData userData = ServInt.getUserData(sessionId);
            if (userData != null) {
                ModelDelegate.setUserData(userData);
                // An unauthenticated response clears the token before saveSessionToken runs below.
                if (!userData.is_auth) {
                    ModelDelegate.setAuthToken("");
                }

                SettingsHelper.saveSessionToken(getApplicationContext());

                if (userData.profile != null) {
                    // The server flag is set first, and a Google Play purchase then overrides it
                    // to true, so a local purchase wins over a server false.
                    ModelDelegate.setSubscriptionBought(userData.profile.is_subscribe);

                    if (ModelDelegate.isSubsGooglePlayBought()) {
                        ModelDelegate.setSubscriptionBought(true);

                        // Retries reporting a purchase whose earlier report failed. The error flag
                        // stays set only if processPayment returns false again, and the flag is
                        // persisted either way.
                        if (ModelDelegate.isErrorOccurredWhileBuying()) {
                            boolean result = ServInt.processPayment(2, ModelDelegate.getSubsPrice());
                            ModelDelegate.setErrorOccurredWhileBuying(!result);
                            SettingsHelper.saveErrorOccurredWhileBuying(getApplicationContext());
                        }
                    }
                }
            }

            String responseString = ServInt.getStreamsData();
            final JSONObject jsonObject = new JSONObject(responseString);
            // getJSONArray throws when the key is missing or is not an array, which sends control
            // to the catch and yields LOAD_ERROR.
            final JSONArray jsonStreams = jsonObject.getJSONArray("streams");
            Type typeStream = new TypeToken<ArrayList<Stream>>() {
            }.getType();
            streams = new Gson().fromJson(jsonStreams.toString(), typeStream);
            final JSONArray jsonTopPerformers = jsonObject.getJSONArray("top_performers");
            Type typePerforemr = new TypeToken<ArrayList<Performer>>() {
            }.getType();
            ArrayList<GenericStream> top_performers = new Gson().fromJson(jsonTopPerformers.toString(), typePerforemr);
            if (streams != null) {
                ModelDelegate.setStreams(streams);
            }
            if (top_performers != null) {
                ModelDelegate.setTopPerformers(top_performers);
            }
        } catch (Exception e) {
            // User data stored before the failure stays in ModelDelegate.
            e.printStackTrace();
            // The streams may have been read but not stored: the load failed
            streams = null;
        }


        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(STREAMS_PROCESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // Success depends only on streams being non-null. Top performers and user data do not
        // affect it.
        if (streams != null) {
            broadcastIntent.putExtra(RESPONSE_MESSAGE, LOAD_SUCCESS);
        } else {
            broadcastIntent.putExtra(RESPONSE_MESSAGE, LOAD_ERROR);
        }

        sendBroadcast(broadcastIntent);
    }
}
