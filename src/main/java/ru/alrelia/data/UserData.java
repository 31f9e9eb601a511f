package ru.alrelia.data;

import com.google.gson.JsonObject;

/**
 * The answer of profile.api, filled by Gson. favorites is a JSON object with the "performers" and
 * "streams" arrays; ServInt reads those arrays itself.
 */
public class UserData {
    public Head head;
    public Profile profile;
    public boolean is_auth;
    public JsonObject favorites;

    public static class Head {
        public User user;
    }
}
