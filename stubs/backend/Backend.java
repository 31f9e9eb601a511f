/*
 * Stand-in for the app's backend servers: ServInt's JSON API on media-api.example, the HLS
 * playlists at MusicService's fixed streaming address, whole audio files for DownloadTrackService
 * on files.radio-media.example, posters on img.example, posters.example and media.example, and
 * avatars on files.example. The app reaches it through the JVM's proxy settings, and it dispatches
 * on the host and the path. Users, sessions and listening data live in memory, one set per
 * instance; the catalogue comes from catalogue.json beside this class.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.alrelia.util.Constants;

public class Backend {

    /** Songs in one stream answer: MusicService asks for more below 20. */
    private static final int STREAM_SIZE = 24;
    private static final int SEGMENT_MS = 10000;

    private static final Pattern STREAM_PATH =
            Pattern.compile("/stream/(streams|performerstreams|songstreams)/(\\d+)\\.api");
    private static final Pattern HLS_PATH =
            Pattern.compile("/alrelia/_definst_/mp4:([^/]{3})/([^/]{3})/([^/]{3})/([^/]+)/([^/]+)");
    private static final Pattern SEGMENT_NAME = Pattern.compile("media_(\\d+)\\.mp3");
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[A-Za-z]{2,}");

    /** A listening event as the app reported it; email is null for an anonymous listener. */
    public static class Event {
        public final String kind;
        public final String email;
        public final int songId;
        public final int streamType;
        public final int streamId;
        private final User user;

        private Event(String kind, User user, int songId, int streamType, int streamId) {
            this.kind = kind;
            this.user = user;
            this.email = user == null ? null : user.email;
            this.songId = songId;
            this.streamType = streamType;
            this.streamId = streamId;
        }
    }

    private static class Catalogue {
        List<Station> stations;
        List<Performer> performers;
        List<Song> songs;
    }

    private static class Station {
        int id;
        int type;
        String title;
        String description;
        String poster;
        String posterM;
        List<String> genres;
        Filter filter;
    }

    private static class Filter {
        int id;
        String label1;
        String label2;
    }

    private static class Performer {
        int id;
        String title;
        String description;
        String genre;
        String poster;
        String posterM;
    }

    private static class Song {
        int id;
        String track_name;
        int performer_id;
        String file_mp4;
        String file_mp3;
        String marks;
        int timestudy;
        String poster;
        String posterM;
    }

    private static class User {
        int id;
        String email;
        String passwordHash;
        String username;
        int gender;
        boolean denyExplicit;
        int[] birth;
        String avatar;
        String avatarXl;
        String promocode;
        boolean subscribed;
        final Set<String> identities = new HashSet<>();
        final Set<Integer> bans = new LinkedHashSet<>();
        final List<int[]> favourites = new ArrayList<>();
        final Map<Integer, Integer> filterSettings = new HashMap<>();
        final List<Integer> payments = new ArrayList<>();
        final List<String> redeemed = new ArrayList<>();
    }

    private final Gson mGson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Catalogue mCatalogue;
    private final byte[] mPlaceholder;
    private final Set<String> mPosterPaths = new HashSet<>();

    private final List<User> mUsers = new ArrayList<>();
    /** Session token to user; anonymous sessions (from search) map to null. */
    private final Map<String, User> mSessions = new HashMap<>();
    private final Map<String, Integer> mStreamCalls = new HashMap<>();
    private final List<Event> mEvents = new ArrayList<>();
    private final List<String> mErrorReports = new ArrayList<>();
    private final List<String> mSessionChecks = new ArrayList<>();
    private final List<String> mPasswordResets = new ArrayList<>();
    private final Map<String, byte[]> mAvatarFiles = new HashMap<>();
    private final PlainHttpServer mServer;

    private Backend() throws IOException {
        try (InputStream in = Backend.class.getResourceAsStream("/backend/catalogue.json")) {
            mCatalogue = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Catalogue.class);
        }
        try (InputStream in = Backend.class.getResourceAsStream("/backend/placeholder.png")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            mPlaceholder = bytes.toByteArray();
        }
        for (Station station : mCatalogue.stations) {
            mPosterPaths.add(station.poster);
            mPosterPaths.add(station.posterM);
        }
        for (Performer performer : mCatalogue.performers) {
            mPosterPaths.add(performer.poster);
            mPosterPaths.add(performer.posterM);
        }
        for (Song song : mCatalogue.songs) {
            mPosterPaths.add(song.poster);
            mPosterPaths.add(song.posterM);
        }
        mServer = new PlainHttpServer(this::handle);
    }

    /** Starts a new backend with empty state on a free port of 127.0.0.1. */
    public static Backend start() throws IOException {
        return new Backend();
    }

    public int getPort() {
        return mServer.getPort();
    }

    public void stop() {
        mServer.stop();
    }

    // ---- read-only views for tests ----

    /** Error reports as "user <user_id>: <error>". */
    public synchronized List<String> getErrorReports() {
        return new ArrayList<>(mErrorReports);
    }

    /** For each is_authenticated call, the e-mail of the session's user, or null for an unknown session. */
    public synchronized List<String> getSessionChecks() {
        return new ArrayList<>(mSessionChecks);
    }

    /** E-mails for which a password reset was asked. */
    public synchronized List<String> getPasswordResets() {
        return new ArrayList<>(mPasswordResets);
    }

    /** Events of one kind: "start", "heard", "skip" or "like". */
    public synchronized List<Event> getEvents(String kind) {
        List<Event> result = new ArrayList<>();
        for (Event event : mEvents) {
            if (event.kind.equals(kind)) {
                result.add(event);
            }
        }
        return result;
    }

    public synchronized boolean isSubscribed(String email) {
        User user = userByEmail(email);
        return user != null && user.subscribed;
    }

    public synchronized String getPromocode(String email) {
        User user = userByEmail(email);
        return user == null ? null : user.promocode;
    }

    /** Ids of the songs the user banned. */
    public synchronized List<Integer> getBans(String email) {
        User user = userByEmail(email);
        return user == null ? Collections.<Integer>emptyList() : new ArrayList<>(user.bans);
    }

    /** The user's favourites as "streamType:streamId". */
    public synchronized List<String> getFavourites(String email) {
        List<String> result = new ArrayList<>();
        User user = userByEmail(email);
        if (user != null) {
            for (int[] favourite : user.favourites) {
                result.add(favourite[0] + ":" + favourite[1]);
            }
        }
        return result;
    }

    /** The user's setting of a genre filter: 0 none, 1 its first genre, 2 its second. */
    public synchronized int getFilterSetting(String email, int filterId) {
        return filterSetting(userByEmail(email), filterId);
    }

    /** Amounts of the user's payments. */
    public synchronized List<Integer> getPayments(String email) {
        User user = userByEmail(email);
        return user == null ? Collections.<Integer>emptyList() : new ArrayList<>(user.payments);
    }

    /** The last avatar the user uploaded, or null. */
    public synchronized byte[] getAvatar(String email) {
        User user = userByEmail(email);
        return user == null || user.avatarXl == null ? null : mAvatarFiles.get(user.avatarXl);
    }

    /** The users in the order they were made, each as its e-mail and its social sign-ins ("provider:uid"). */
    public synchronized List<String> getUsers() {
        List<String> result = new ArrayList<>();
        for (User user : mUsers) {
            result.add(user.email + " " + new TreeSet<>(user.identities));
        }
        return result;
    }

    // ---- dispatch ----

    private PlainHttpServer.Response handle(PlainHttpServer.Request request) {
        try {
            return serve(request);
        } catch (RuntimeException e) {
            return notFound();
        }
    }

    private PlainHttpServer.Response serve(PlainHttpServer.Request request) {
        switch (request.host) {
            case "media-api.example":
                return api(request);
            case "203.0.113.5":
                return hls(request);
            case "files.radio-media.example":
                Song song = songByFile(request.path.substring(1));
                return song == null ? notFound() : audio(song, 0, song.timestudy);
            case "img.example":
            case "posters.example":
            case "media.example":
                // Every catalogued poster path gets the same placeholder PNG, whereas a real image
                // host serves each poster's own picture.
                return mPosterPaths.contains(request.path.substring(1))
                        ? new PlainHttpServer.Response(200, "image/png", mPlaceholder) : notFound();
            case "files.example":
                byte[] avatar = avatarFile(request.path.substring(1));
                String type = request.path.endsWith(".png") ? "image/png" : "image/jpeg";
                return avatar == null ? notFound() : new PlainHttpServer.Response(200, type, avatar);
            default:
                return notFound();
        }
    }

    private synchronized byte[] avatarFile(String path) {
        return mAvatarFiles.get(path);
    }

    private synchronized PlainHttpServer.Response api(PlainHttpServer.Request request) {
        String token = sessionToken(request);
        User user = mSessions.get(token);
        String[] newSession = new String[1];
        JsonObject body;
        try {
            Map<String, String> form = parseForm(request.query);
            if (!request.header("Content-Type").startsWith("multipart/")) {
                form.putAll(parseForm(new String(request.body, StandardCharsets.UTF_8)));
            }
            body = call(request, form, token, user, newSession);
        } catch (RuntimeException e) {
            body = head(400);
        }
        PlainHttpServer.Response response = new PlainHttpServer.Response(200, "application/json; charset=utf-8",
                mGson.toJson(body).getBytes(StandardCharsets.UTF_8));
        if (newSession[0] != null) {
            response.header("Set-Cookie", "sessionid=" + newSession[0] + "; Path=/");
        }
        return response;
    }

    private JsonObject call(PlainHttpServer.Request request, Map<String, String> form, String token, User user,
                            String[] newSession) {
        switch (request.path) {
            case "/auth/signupx_login.api":
                return signUp(form, newSession);
            case "/auth/loginx.api":
                return login(form, newSession);
            case "/auth/socloginx.api":
                return socialLogin(form, newSession);
            case "/auth/restorex.api":
                return restore(form);
            case "/auth/is_authenticated.api": {
                mSessionChecks.add(user == null ? null : user.email);
                JsonObject result = head(610);
                result.addProperty("authenticated", user != null);
                return result;
            }
            case "/auth/logoutx.api":
                mSessions.remove(token);
                return head(610);
            case "/auth/change_password.api":
                return changePassword(user, form);
            case "/auth/upload_avatar.api":
                return uploadAvatar(user, request);
            case "/stream/profile.api":
                return profile(user);
            case "/stream/profile/edit.api":
                return editProfile(user, form);
            case "/stream/streamsandroid.api": {
                JsonObject result = head(610);
                JsonArray streams = new JsonArray();
                for (Station station : mCatalogue.stations) {
                    streams.add(stationJson(station, station.type));
                }
                result.add("streams", streams);
                result.add("top_performers", topPerformers(user));
                return result;
            }
            case "/stream/search.api":
                return search(form, token, user);
            case "/stream/like.api":
                return like(form, token, user);
            case "/stream/ban_song.api": {
                if (user == null) {
                    return notLoggedIn();
                }
                Song song = song(intParam(form, "mediafile_id"));
                if (song == null) {
                    return head(400);
                }
                user.bans.add(song.id);
                return head(610);
            }
            case "/stream/skip_song.api":
                return event("skip", form, token, user);
            case "/stream/start_song.api":
                return event("start", form, token, user);
            case "/stream/heard_song.api":
                return event("heard", form, token, user);
            case "/stream/favorite_song.api":
                return favourite(user, form, true);
            case "/stream/remove_favorite_song.api":
                return favourite(user, form, false);
            case "/stream/save_stream_settings.api":
                return saveStreamSettings(user, form);
            case "/stream/get_android_error.api":
                mErrorReports.add("user " + form.get("user_id") + ": " + form.get("error"));
                return head(610);
            case "/payments/payment.api":
                if (user == null) {
                    return notLoggedIn();
                }
                user.payments.add(form.containsKey("amount") ? intParam(form, "amount") : 0);
                user.subscribed = true;
                return head(610);
            case "/payments/promocode.api":
                return promocode(user, form);
            default:
                return streamCall(request.path, token, user);
        }
    }

    // ---- accounts ----

    private JsonObject signUp(Map<String, String> form, String[] newSession) {
        String email = form.get("login") == null ? "" : form.get("login").trim();
        String password = form.get("password") == null ? "" : form.get("password");
        if (!EMAIL.matcher(email).matches()) {
            return error(400, "login", 402);
        }
        if (userByEmail(email) != null) {
            return error(500, "login", 504);
        }
        if (password.length() < 5) {
            return error(500, "login", 401);
        }
        User user = newUser(email, form.get("username"));
        user.passwordHash = hash(password);
        newSession[0] = openSession(user);
        return head(610);
    }

    private JsonObject login(Map<String, String> form, String[] newSession) {
        String email = form.get("login") == null ? "" : form.get("login").trim();
        String password = form.get("password") == null ? "" : form.get("password");
        if (email.isEmpty()) {
            return error(400, "login", 401);
        }
        if (password.isEmpty()) {
            return error(400, "password", 401);
        }
        User user = userByEmail(email);
        if (user == null) {
            return error(500, "login", 501);
        }
        if (!hash(password).equals(user.passwordHash)) {
            return error(500, "password", 501);
        }
        newSession[0] = openSession(user);
        return head(610);
    }

    private JsonObject socialLogin(Map<String, String> form, String[] newSession) {
        String provider = form.get("provider");
        String uid = form.get("uid");
        String email = form.get("email") == null ? "" : form.get("email").trim();
        if (provider == null || provider.isEmpty() || uid == null || !uid.matches("\\d+")) {
            return error(400, "login", 401);
        }
        if (!socialKey(uid, provider).equals(form.get("key"))) {
            return error(500, "key", 501);
        }
        String identity = provider + ":" + uid;
        User user = null;
        for (User candidate : mUsers) {
            if (candidate.identities.contains(identity)) {
                user = candidate;
            }
        }
        if (user == null && !email.isEmpty()) {
            user = userByEmail(email);
        }
        if (user == null) {
            user = newUser(email, form.get("name"));
        }
        user.identities.add(identity);
        if (user.avatarXl == null) {
            // the provider's photo cannot be fetched here: the placeholder image stands for it
            user.avatar = "avatars/" + user.id + "_social.png";
            user.avatarXl = user.avatar;
            mAvatarFiles.put(user.avatar, mPlaceholder);
        }
        newSession[0] = openSession(user);
        return head(610);
    }

    private JsonObject restore(Map<String, String> form) {
        User user = userByEmail(form.get("login"));
        if (user == null) {
            return error(500, "login", 501);
        }
        mPasswordResets.add(user.email);
        return head(610);
    }

    private JsonObject changePassword(User user, Map<String, String> form) {
        if (user == null || intParam(form, "id") != user.id) {
            return notLoggedIn();
        }
        if (!hash(form.get("password") == null ? "" : form.get("password")).equals(user.passwordHash)) {
            return error(500, "password", 501);
        }
        String newPassword = form.get("password_new");
        if (newPassword == null || newPassword.length() < 5) {
            return error(500, "password", 402);
        }
        user.passwordHash = hash(newPassword);
        return head(610);
    }

    private JsonObject uploadAvatar(User user, PlainHttpServer.Request request) {
        if (user == null) {
            return notLoggedIn();
        }
        byte[] image = filePart(request, "Filedata");
        if (image == null || image.length == 0) {
            return head(400);
        }
        String path = "avatars/" + user.id + "_" + (mAvatarFiles.size() + 1) + ".jpg";
        mAvatarFiles.put(path, image);
        user.avatar = path;
        user.avatarXl = path;
        JsonObject result = head(610);
        result.addProperty("file", path);
        return result;
    }

    private JsonObject profile(User user) {
        JsonObject result = head(610);
        JsonObject favorites = new JsonObject();
        JsonArray performers = new JsonArray();
        JsonArray streams = new JsonArray();
        favorites.add("performers", performers);
        favorites.add("streams", streams);
        if (user == null) {
            result.getAsJsonObject("head").add("user", JsonNull.INSTANCE);
            result.add("profile", JsonNull.INSTANCE);
            result.addProperty("is_auth", false);
            result.add("favorites", favorites);
            return result;
        }
        JsonObject userJson = new JsonObject();
        userJson.addProperty("id", user.id);
        userJson.addProperty("email", user.email);
        userJson.addProperty("username", user.username);
        userJson.addProperty("avatar", user.avatar);
        userJson.addProperty("avatar_xl", user.avatarXl);
        userJson.addProperty("gender", user.gender);
        result.getAsJsonObject("head").add("user", userJson);

        JsonObject profile = new JsonObject();
        profile.addProperty("username", user.username);
        profile.addProperty("is_subscribe", user.subscribed);
        profile.addProperty("promocode", user.promocode);
        if (user.birth == null) {
            profile.add("date_of_birth", JsonNull.INSTANCE);
        } else {
            JsonObject birth = new JsonObject();
            birth.addProperty("day", user.birth[0]);
            birth.addProperty("month", user.birth[1]);
            birth.addProperty("year", user.birth[2]);
            profile.add("date_of_birth", birth);
        }
        result.add("profile", profile);
        result.addProperty("is_auth", true);

        for (int[] favourite : user.favourites) {
            (favourite[0] == 3 ? performers : streams).add(streamJson(favourite[0], favourite[1]));
        }
        result.add("favorites", favorites);
        return result;
    }

    private JsonObject editProfile(User user, Map<String, String> form) {
        if (user == null) {
            return notLoggedIn();
        }
        int[] birth = null;
        if (form.containsKey("date_of_birth")) {
            String[] parts = form.get("date_of_birth").split("-");
            if (parts.length != 3) {
                return head(400);
            }
            birth = new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
            if (birth[0] < 1 || birth[0] > 31 || birth[1] < 1 || birth[1] > 12) {
                return head(400);
            }
        }
        if (form.containsKey("username")) {
            user.username = form.get("username");
        }
        if (form.containsKey("gender")) {
            user.gender = intParam(form, "gender");
        }
        user.denyExplicit = "true".equals(form.get("denyExplicit"));
        if (birth != null) {
            user.birth = birth;
        }
        return head(610);
    }

    private JsonObject promocode(User user, Map<String, String> form) {
        if (user == null || (form.containsKey("user_id") && intParam(form, "user_id") != user.id)) {
            return notLoggedIn();
        }
        String code = form.get("promocode") == null ? "" : form.get("promocode").trim().toUpperCase(Locale.US);
        if (code.endsWith("-FB") || code.endsWith("-VK") || code.endsWith("-GO")) {
            code = code.substring(0, code.length() - 3);
        }
        User owner = null;
        for (User candidate : mUsers) {
            if (candidate.promocode.equals(code)) {
                owner = candidate;
            }
        }
        if (owner == null) {
            return error(500, "promocode", 518);
        }
        if (owner == user) {
            return error(500, "promocode", 519);
        }
        if (!user.redeemed.isEmpty()) {
            return error(500, "promocode", 517);
        }
        if (user.subscribed) {
            return error(500, "promocode", 516);
        }
        user.redeemed.add(code);
        user.subscribed = true;
        return head(610);
    }

    private User newUser(String email, String username) {
        User user = new User();
        user.id = mUsers.size() + 1;
        user.email = email;
        user.username = username == null ? "" : username.trim();
        // letters of the e-mail's name, then the id: unique because the id is all digits
        String letters = email.replaceAll("@.*", "").replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        user.promocode = (letters.isEmpty() ? "FRIEND" : letters.substring(0, Math.min(6, letters.length()))) + user.id;
        mUsers.add(user);
        return user;
    }

    private String openSession(User user) {
        String token = newToken();
        mSessions.put(token, user);
        return token;
    }

    private String newToken() {
        return String.format("%032x", new BigInteger(128, mRandom));
    }

    private User userByEmail(String email) {
        if (email == null || email.trim().isEmpty()) {
            return null;
        }
        for (User user : mUsers) {
            if (user.email.equalsIgnoreCase(email.trim())) {
                return user;
            }
        }
        return null;
    }

    // ---- streams ----

    private JsonObject streamCall(String path, String token, User user) {
        Matcher matcher = STREAM_PATH.matcher(path);
        if (!matcher.matches()) {
            return head(404);
        }
        int id = Integer.parseInt(matcher.group(2));
        JsonObject result;
        switch (matcher.group(1)) {
            case "streams": {
                Station station = station(id);
                result = head(station == null ? 400 : 610);
                result.add("songs", songsJson(station == null ? Collections.<Song>emptyList()
                        : stationSongs(station, token, user)));
                result.add("top_performers", topPerformers(user));
                JsonArray filters = new JsonArray();
                if (station != null && station.filter != null) {
                    JsonObject filter = new JsonObject();
                    filter.addProperty("id", station.filter.id);
                    filter.addProperty("label1", station.filter.label1);
                    filter.addProperty("label2", station.filter.label2);
                    filter.addProperty("setting", filterSetting(user, station.filter.id));
                    filters.add(filter);
                }
                result.add("streamfilters", filters);
                return result;
            }
            case "performerstreams": {
                Performer performer = performer(id);
                result = head(performer == null ? 400 : 610);
                result.add("songs", songsJson(performer == null ? Collections.<Song>emptyList()
                        : performerSongs(performer, token, user)));
                result.add("top_performers", topPerformers(user));
                return result;
            }
            default: {
                Song song = song(id);
                result = head(song == null ? 400 : 610);
                result.add("songs", songsJson(song == null ? Collections.<Song>emptyList() : songSongs(song)));
                return result;
            }
        }
    }

    /** The station's songs for this listener: its genres, the listener's filter, no bans. */
    private List<Song> stationSongs(Station station, String token, User user) {
        int setting = station.filter == null ? 0 : filterSetting(user, station.filter.id);
        List<Song> pool = new ArrayList<>();
        for (Song song : mCatalogue.songs) {
            String genre = performer(song.performer_id).genre;
            if (station.genres.contains(genre) && !banned(user, song)
                    && (setting != 1 || genre.equals(station.filter.label1))
                    && (setting != 2 || genre.equals(station.filter.label2))) {
                pool.add(song);
            }
        }
        int calls = nextCall(token, user, "station " + station.id);
        return limit(rotated(interleaved(pool), calls * STREAM_SIZE));
    }

    /** The songs taken in turn from each performer, so that one performer does not fill the air. */
    private static List<Song> interleaved(List<Song> songs) {
        Map<Integer, List<Song>> byPerformer = new LinkedHashMap<>();
        for (Song song : songs) {
            if (!byPerformer.containsKey(song.performer_id)) {
                byPerformer.put(song.performer_id, new ArrayList<Song>());
            }
            byPerformer.get(song.performer_id).add(song);
        }
        List<Song> result = new ArrayList<>();
        for (int round = 0; result.size() < songs.size(); round++) {
            for (List<Song> performerSongs : byPerformer.values()) {
                if (round < performerSongs.size()) {
                    result.add(performerSongs.get(round));
                }
            }
        }
        return result;
    }

    /** The performer's songs first, then others of the same genre, then the rest. */
    private List<Song> performerSongs(Performer performer, String token, User user) {
        List<Song> own = new ArrayList<>();
        List<Song> similar = new ArrayList<>();
        List<Song> rest = new ArrayList<>();
        for (Song song : mCatalogue.songs) {
            if (banned(user, song)) {
                continue;
            }
            if (song.performer_id == performer.id) {
                own.add(song);
            } else if (performer(song.performer_id).genre.equals(performer.genre)) {
                similar.add(song);
            } else {
                rest.add(song);
            }
        }
        int calls = nextCall(token, user, "performer " + performer.id);
        List<Song> result = rotated(own, calls);
        result.addAll(rotated(similar, calls * STREAM_SIZE));
        result.addAll(rest);
        return limit(result);
    }

    /** The seed song first, then the rest of its performer, then its genre, then the others. */
    private List<Song> songSongs(Song seed) {
        Performer performer = performer(seed.performer_id);
        List<Song> result = new ArrayList<>();
        result.add(seed);
        for (int pass = 0; pass < 3; pass++) {
            for (Song song : mCatalogue.songs) {
                Performer other = performer(song.performer_id);
                boolean samePerformer = other == performer;
                boolean sameGenre = other.genre.equals(performer.genre);
                if (song != seed && ((pass == 0 && samePerformer) || (pass == 1 && !samePerformer && sameGenre)
                        || (pass == 2 && !sameGenre))) {
                    result.add(song);
                }
            }
        }
        return limit(result);
    }

    private JsonObject like(Map<String, String> form, String token, User user) {
        JsonObject result;
        List<Song> songs = new ArrayList<>();
        Song liked = song(intParam(form, "mediafile_id"));
        if (user == null || liked == null) {
            result = user == null ? notLoggedIn() : head(400);
        } else {
            int streamType = intParam(form, "stream_type");
            int streamId = intParam(form, "stream_id");
            mEvents.add(new Event("like", user, liked.id, streamType, streamId));
            // more of the liked performer, then the stream goes on
            for (Song song : mCatalogue.songs) {
                if (song.performer_id == liked.performer_id && song != liked && !banned(user, song)) {
                    songs.add(song);
                }
            }
            for (Song song : streamSongs(streamType, streamId, token, user)) {
                if (song != liked && !songs.contains(song)) {
                    songs.add(song);
                }
            }
            result = head(610);
        }
        result.add("songs", songsJson(limit(songs)));
        result.add("top_performers", topPerformers(user));
        return result;
    }

    private List<Song> streamSongs(int type, int id, String token, User user) {
        if ((type == 0 || type == 1) && station(id) != null) {
            return stationSongs(station(id), token, user);
        } else if (type == 2 && song(id) != null) {
            List<Song> songs = new ArrayList<>();
            for (Song song : songSongs(song(id))) {
                if (!banned(user, song)) {
                    songs.add(song);
                }
            }
            return songs;
        } else if (type == 3 && performer(id) != null) {
            return performerSongs(performer(id), token, user);
        }
        return new ArrayList<>();
    }

    private JsonObject search(Map<String, String> form, String token, User user) {
        String query = form.get("query") == null ? "" : form.get("query").trim().toLowerCase(Locale.ROOT);
        JsonArray performers = new JsonArray();
        JsonArray songs = new JsonArray();
        if (!query.isEmpty()) {
            for (Performer performer : mCatalogue.performers) {
                if (performer.title.toLowerCase(Locale.ROOT).contains(query)) {
                    performers.add(streamJson(3, performer.id));
                }
            }
            for (Song song : mCatalogue.songs) {
                String title = performer(song.performer_id).title + " - " + song.track_name;
                if (!banned(user, song) && title.toLowerCase(Locale.ROOT).contains(query)) {
                    songs.add(streamJson(2, song.id));
                }
            }
        }
        // the caller's own session, or a new anonymous one for the performer streams it opens
        String searchSession = token;
        if (!mSessions.containsKey(token)) {
            searchSession = newToken();
            mSessions.put(searchSession, null);
        }
        JsonObject result = head(610);
        result.addProperty("session_search", searchSession);
        result.add("performers", performers);
        result.add("songs", songs);
        return result;
    }

    private JsonObject event(String kind, Map<String, String> form, String token, User user) {
        Song song = song(intParam(form, "mediafile_id"));
        if (song == null) {
            return head(400);
        }
        Event event = new Event(kind, user, song.id, intParam(form, "stream_type"), intParam(form, "stream_id"));
        mEvents.add(event);
        return head(610);
    }

    private JsonObject favourite(User user, Map<String, String> form, boolean add) {
        if (user == null) {
            return notLoggedIn();
        }
        int type = intParam(form, "stream_type");
        int id = intParam(form, "stream_id");
        if (streamJson(type, id) == null) {
            return head(400);
        }
        for (int[] favourite : new ArrayList<>(user.favourites)) {
            if (favourite[0] == type && favourite[1] == id) {
                user.favourites.remove(favourite);
            }
        }
        if (add) {
            user.favourites.add(new int[]{type, id});
        }
        return head(610);
    }

    private JsonObject saveStreamSettings(User user, Map<String, String> form) {
        if (user == null) {
            return notLoggedIn();
        }
        int filterId = intParam(form, "filter_id");
        int setting = intParam(form, "setting");
        boolean known = false;
        for (Station station : mCatalogue.stations) {
            known |= station.filter != null && station.filter.id == filterId;
        }
        if (!known || setting < 0 || setting > 2) {
            return head(400);
        }
        user.filterSettings.put(filterId, setting);
        return head(610);
    }

    /** Performers ranked by likes, heards, starts and skips: the user's own, or everyone's. */
    private JsonArray topPerformers(User user) {
        final Map<Integer, Integer> scores = new HashMap<>();
        for (Event event : mEvents) {
            if (user == null || event.user == user) {
                int weight = event.kind.equals("like") ? 3 : event.kind.equals("heard") ? 2
                        : event.kind.equals("start") ? 1 : -1;
                int performerId = song(event.songId).performer_id;
                scores.put(performerId, scores.getOrDefault(performerId, 0) + weight);
            }
        }
        List<Performer> performers = new ArrayList<>(mCatalogue.performers);
        Collections.sort(performers, (a, b) -> scores.getOrDefault(b.id, 0) - scores.getOrDefault(a.id, 0));
        JsonArray result = new JsonArray();
        for (Performer performer : performers) {
            result.add(streamJson(3, performer.id));
        }
        return result;
    }

    private int nextCall(String token, User user, String stream) {
        String key = listener(token, user) + " " + stream;
        int calls = mStreamCalls.getOrDefault(key, 0);
        mStreamCalls.put(key, calls + 1);
        return calls;
    }

    private static String listener(String token, User user) {
        return user != null ? "user " + user.id : "session " + token;
    }

    private static int filterSetting(User user, int filterId) {
        return user == null ? 0 : user.filterSettings.getOrDefault(filterId, 0);
    }

    private static boolean banned(User user, Song song) {
        return user != null && user.bans.contains(song.id);
    }

    private static List<Song> rotated(List<Song> pool, int offset) {
        List<Song> result = new ArrayList<>();
        for (int i = 0; i < pool.size(); i++) {
            result.add(pool.get((offset + i) % pool.size()));
        }
        return result;
    }

    private static List<Song> limit(List<Song> songs) {
        return new ArrayList<>(songs.subList(0, Math.min(STREAM_SIZE, songs.size())));
    }

    // ---- media ----

    /** The fixed streaming address: .../mp4:abc/def/ghi/<file>/playlist.m3u8 and its segments. */
    private PlainHttpServer.Response hls(PlainHttpServer.Request request) {
        Matcher matcher = HLS_PATH.matcher(request.path);
        if (!matcher.matches()) {
            return notFound();
        }
        String file = matcher.group(4);
        Song song = songByFile(file);
        if (song == null || !file.startsWith(matcher.group(1) + matcher.group(2) + matcher.group(3))) {
            return notFound();
        }
        Map<String, String> params = parseForm(request.query);
        int start = params.containsKey("wowzaplaystart") ? Integer.parseInt(params.get("wowzaplaystart")) : 0;
        int duration = params.containsKey("wowzaplayduration") ? Integer.parseInt(params.get("wowzaplayduration")) : 0;
        if (start == 0 && duration == 0) {
            duration = song.timestudy;
        }
        if (start < 0 || duration <= 0 || start + duration > song.timestudy) {
            return notFound();
        }
        String window = "?wowzaplaystart=" + start + "&wowzaplayduration=" + duration;
        if (matcher.group(5).equals("playlist.m3u8")) {
            StringBuilder playlist = new StringBuilder();
            playlist.append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n");
            playlist.append("#EXT-X-TARGETDURATION:").append(SEGMENT_MS / 1000).append("\n#EXT-X-MEDIA-SEQUENCE:0\n");
            for (int i = 0; i * SEGMENT_MS < duration; i++) {
                int length = Math.min(SEGMENT_MS, duration - i * SEGMENT_MS);
                playlist.append(String.format(Locale.US, "#EXTINF:%.3f,\n", length / 1000.0));
                playlist.append("media_").append(i).append(".mp3").append(window).append('\n');
            }
            playlist.append("#EXT-X-ENDLIST\n");
            return new PlainHttpServer.Response(200, "application/vnd.apple.mpegurl",
                    playlist.toString().getBytes(StandardCharsets.UTF_8));
        }
        Matcher segment = SEGMENT_NAME.matcher(matcher.group(5));
        if (!segment.matches() || Integer.parseInt(segment.group(1)) * SEGMENT_MS >= duration) {
            return notFound();
        }
        int from = start + Integer.parseInt(segment.group(1)) * SEGMENT_MS;
        return audio(song, from, Math.min(start + duration, from + SEGMENT_MS));
    }

    /**
     * MP3 audio (MPEG-1 layer III, 32 kbit/s, 44.1 kHz, mono, silent frames) for the span of the
     * song from fromMs to toMs: 104 bytes per 1152-sample frame.
     */
    private static PlainHttpServer.Response audio(Song song, int fromMs, int toMs) {
        // Only the number of frames follows the requested span. Unlike a real streaming server,
        // which sends the song's recorded sound, every song here yields the same bytes for the
        // same length.
        int frames = (int) Math.round((toMs - fromMs) * 44100.0 / 1152 / 1000);
        byte[] data = new byte[frames * 104];
        for (int i = 0; i < frames; i++) {
            data[i * 104] = (byte) 0xFF;
            data[i * 104 + 1] = (byte) 0xFB;
            data[i * 104 + 2] = (byte) 0x10;
            data[i * 104 + 3] = (byte) 0xC0;
        }
        return new PlainHttpServer.Response(200, "audio/mpeg", data);
    }

    /** The bytes of the form part with this name in a multipart body, without a trailing CRLF. */
    private static byte[] filePart(PlainHttpServer.Request request, String name) {
        String contentType = request.header("Content-Type");
        int at = contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].trim().replace("\"", "");
        byte[] body = request.body;
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
        while (pos >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            int next = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (next < 0) {
                return null;
            }
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"" + name + "\"")) {
                int end = next;
                if (end - 2 >= headersEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                    end -= 2;
                }
                return Arrays.copyOfRange(body, headersEnd + 4, end);
            }
            pos = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    // ---- JSON and lookups ----

    private static JsonObject head(int errcode) {
        JsonObject head = new JsonObject();
        head.addProperty("errcode", errcode);
        JsonObject result = new JsonObject();
        result.add("head", head);
        return result;
    }

    private static JsonObject error(int errcode, String field, int code) {
        JsonObject result = head(errcode);
        JsonObject error = new JsonObject();
        error.addProperty(field, code);
        result.add("error", error);
        return result;
    }

    private static JsonObject notLoggedIn() {
        return error(400, "login", 401);
    }

    private JsonObject stationJson(Station station, int type) {
        JsonObject json = new JsonObject();
        json.addProperty("id", station.id);
        json.addProperty("type", type);
        json.addProperty("title", station.title);
        json.addProperty("description", station.description);
        json.addProperty("poster", station.poster);
        json.addProperty("posterM", station.posterM);
        return json;
    }

    /** A stream as the lists show it: 0 or 1 a station, 2 a song, 3 a performer; null if unknown. */
    private JsonObject streamJson(int type, int id) {
        JsonObject json = new JsonObject();
        if ((type == 0 || type == 1) && station(id) != null) {
            return stationJson(station(id), type);
        } else if (type == 2 && song(id) != null) {
            Song song = song(id);
            json.addProperty("title", performer(song.performer_id).title + " - " + song.track_name);
            json.addProperty("description", performer(song.performer_id).title);
            json.addProperty("poster", song.poster);
            json.addProperty("posterM", song.posterM);
        } else if (type == 3 && performer(id) != null) {
            Performer performer = performer(id);
            json.addProperty("title", performer.title);
            json.addProperty("description", performer.description);
            json.addProperty("poster", performer.poster);
            json.addProperty("posterM", performer.posterM);
        } else {
            return null;
        }
        json.addProperty("id", id);
        json.addProperty("type", type);
        return json;
    }

    private JsonArray songsJson(List<Song> songs) {
        JsonArray result = new JsonArray();
        for (Song song : songs) {
            JsonObject json = new JsonObject();
            json.addProperty("id", song.id);
            json.addProperty("track_name", song.track_name);
            json.addProperty("performer", performer(song.performer_id).title);
            json.addProperty("performer_id", song.performer_id);
            json.addProperty("file_mp4", song.file_mp4);
            json.addProperty("file_mp3", song.file_mp3);
            json.addProperty("marks", song.marks);
            json.addProperty("timestudy", song.timestudy);
            json.addProperty("poster", song.poster);
            json.addProperty("posterM", song.posterM);
            result.add(json);
        }
        return result;
    }

    private Station station(int id) {
        for (Station station : mCatalogue.stations) {
            if (station.id == id) {
                return station;
            }
        }
        return null;
    }

    private Performer performer(int id) {
        for (Performer performer : mCatalogue.performers) {
            if (performer.id == id) {
                return performer;
            }
        }
        return null;
    }

    private Song song(int id) {
        for (Song song : mCatalogue.songs) {
            if (song.id == id) {
                return song;
            }
        }
        return null;
    }

    private Song songByFile(String file) {
        for (Song song : mCatalogue.songs) {
            if (song.file_mp4.equals(file)) {
                return song;
            }
        }
        return null;
    }

    // ---- request helpers ----

    /** The sessionid cookie, "" when absent. */
    private static String sessionToken(PlainHttpServer.Request request) {
        for (String cookie : request.header("Cookie").split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair[0].equals("sessionid")) {
                return pair.length > 1 ? pair[1].trim() : "";
            }
        }
        return "";
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> form = new HashMap<>();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] parts = pair.split("=", 2);
            try {
                form.put(URLDecoder.decode(parts[0], "UTF-8"),
                        parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return form;
    }

    private static int intParam(Map<String, String> form, String name) {
        return Integer.parseInt(form.get(name).trim());
    }

    private static String hash(String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return new BigInteger(1, digest.digest(password.getBytes(StandardCharsets.UTF_8))).toString(16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The key ServInt.getMD5Hash sends: MD5 of (SECRET_KEY - uid) followed by the provider. */
    private static String socialKey(String uid, String provider) {
        try {
            String text = Constants.SECRET_KEY.subtract(new BigInteger(uid)).toString() + provider;
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, md5.digest(text.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static PlainHttpServer.Response notFound() {
        return new PlainHttpServer.Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }
}
