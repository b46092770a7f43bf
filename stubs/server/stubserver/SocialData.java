/*
 * The stand-in's social data methods, called from PlatformServer.call: people, appdata,
 * leaderboards and their scores, blacklists, profanity and token authorization. Each answer is
 * computed from data.json and from what earlier calls wrote into it. Lists are answered one
 * page at a time, params {"paging": {"start", "count"}} (the whole list without it), with
 * {"paging": {"start", "count", "total"}}; "fields" lists the keys of the properties to answer
 * (all without it).
 */
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import stubserver.PlatformServer.ApiError;

class SocialData {
    private final JSONObject data;

    SocialData(JSONObject data) {
        this.data = data;
    }

    JSONObject call(String method, JSONObject params, String userId) throws ApiError, JSONException {
        JSONArray fields = params.optJSONArray("fields");
        String id = params.optString("id");
        switch (method) {
            case "people.getCurrentUser":
                return new JSONObject().put("user", user(signedIn(userId), fields));
            case "people.getUser":
                return new JSONObject().put("user", user(id, fields));
            case "people.getUsers":
                return page("users", users(strings(params.getJSONArray("ids")), fields), null);
            case "people.getFriends":
                return page("users", users(friends(id), fields), params);
            case "people.getFriendsWithGame":
                List<String> playing = friends(id);
                playing.retainAll(strings(data.getJSONArray("players")));
                return page("users", users(playing, fields), params);
            case "appdata.getEntries":
                return getEntries(signedIn(userId), params.getJSONArray("keys"));
            case "appdata.updateEntries":
                return updateEntries(signedIn(userId), params.getJSONObject("entries"));
            case "appdata.deleteEntries":
                return deleteEntries(signedIn(userId), params.getJSONArray("keys"));
            case "leaderboard.getLeaderboard":
                return new JSONObject().put("leaderboard", only(leaderboard(id), fields));
            case "leaderboard.getLeaderboards":
                return page("leaderboards", leaderboards(strings(params.getJSONArray("ids")), fields), null);
            case "leaderboard.getAllLeaderboards":
                return page("leaderboards", leaderboards(names(data.getJSONObject("leaderboards")), fields), null);
            case "leaderboard.getTopScoresList":
                return page("scores", only(ranked(id, null), fields), params);
            case "leaderboard.getFriendsScoresList":
                return page("scores", only(ranked(id, friends(signedIn(userId))), fields), params);
            case "leaderboard.getScore":
                user(params.optString("userId"), null);
                return new JSONObject().put("score", only(score(id, params.optString("userId")), fields));
            case "leaderboard.updateCurrentUserScore":
                return updateScore(id, signedIn(userId), params.getDouble("value"));
            case "leaderboard.deleteCurrentUserScore":
                return deleteScore(id, signedIn(userId));
            case "blacklist.checkBlacklist":
                return checkBlacklist(id, params.optString("targetId", null), params);
            case "profanity.checkProfanity":
                return checkProfanity(params.optString("text"));
            case "auth.authorizeToken":
                return authorizeToken(signedIn(userId), params.optString("token"));
            default:
                throw new ApiError(404, "unknown method " + method);
        }
    }

    private static String signedIn(String userId) throws ApiError {
        if (userId == null) {
            throw new ApiError(401, "no signed-in user");
        }
        return userId;
    }

    // ---- people

    /** The user's properties with its id, only the fields asked for. */
    private JSONObject user(String id, JSONArray fields) throws ApiError, JSONException {
        JSONObject user = data.getJSONObject("users").optJSONObject(id);
        if (user == null) {
            throw new ApiError(404, "no user " + id);
        }
        return only(copy(user).put("id", id), fields);
    }

    private JSONArray users(List<String> ids, JSONArray fields) throws ApiError, JSONException {
        JSONArray users = new JSONArray();
        for (String id : ids) {
            users.put(user(id, fields));
        }
        return users;
    }

    /** The user's friends, from the friendships both ways. */
    List<String> friends(String id) throws ApiError, JSONException {
        user(id, null);
        List<String> friends = new ArrayList<String>();
        JSONArray friendships = data.getJSONArray("friendships");
        for (int i = 0; i < friendships.length(); i++) {
            List<String> pair = strings(friendships.getJSONArray(i));
            if (pair.remove(id)) {
                friends.add(pair.get(0));
            }
        }
        return friends;
    }

    // ---- appdata

    private JSONObject entries(String userId) throws JSONException {
        JSONObject all = data.getJSONObject("appdata");
        if (!all.has(userId)) {
            all.put(userId, new JSONObject());
        }
        return all.getJSONObject(userId);
    }

    private JSONObject getEntries(String userId, JSONArray keys) throws JSONException {
        JSONObject entries = entries(userId);
        JSONObject answer = new JSONObject();
        for (String key : strings(keys)) {
            if (entries.has(key)) {
                answer.put(key, entries.getString(key));
            }
        }
        return new JSONObject().put("entries", answer);
    }

    private JSONObject updateEntries(String userId, JSONObject written) throws JSONException {
        JSONObject entries = entries(userId);
        List<String> keys = names(written);
        for (String key : keys) {
            entries.put(key, written.getString(key));
        }
        return new JSONObject().put("keys", new JSONArray(keys));
    }

    private JSONObject deleteEntries(String userId, JSONArray keys) throws JSONException {
        JSONObject entries = entries(userId);
        JSONArray removed = new JSONArray();
        for (String key : strings(keys)) {
            if (entries.remove(key) != null) {
                removed.put(key);
            }
        }
        return new JSONObject().put("keys", removed);
    }

    // ---- leaderboards

    /** The leaderboard's properties with its id. */
    private JSONObject leaderboard(String id) throws ApiError, JSONException {
        JSONObject leaderboard = data.getJSONObject("leaderboards").optJSONObject(id);
        if (leaderboard == null) {
            throw new ApiError(404, "no leaderboard " + id);
        }
        return copy(leaderboard).put("id", id);
    }

    private JSONArray leaderboards(List<String> ids, JSONArray fields) throws ApiError, JSONException {
        JSONArray leaderboards = new JSONArray();
        for (String id : ids) {
            leaderboards.put(only(leaderboard(id), fields));
        }
        return leaderboards;
    }

    /**
     * The leaderboard's scores, of the given users only when they are given, best first: highest
     * first, or lowest first on a reverse leaderboard.
     */
    private JSONArray ranked(String id, List<String> userIds) throws ApiError, JSONException {
        final JSONObject leaderboard = leaderboard(id);
        final JSONObject values = scores(id);
        List<String> users = names(values);
        if (userIds != null) {
            users.retainAll(userIds);
        }
        Collections.sort(users, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int order = Double.compare(values.optDouble(b), values.optDouble(a));
                return leaderboard.optBoolean("reverse") ? -order : order;
            }
        });
        JSONArray scores = new JSONArray();
        for (String user : users) {
            double value = values.getDouble(user);
            scores.put(new JSONObject().put("userId", user).put("value", value)
                    .put("displayValue", display(leaderboard, value)).put("rank", scores.length() + 1));
        }
        return scores;
    }

    /** The value shown by the leaderboard's format and precision: seconds as m:ss for "time". */
    private static String display(JSONObject leaderboard, double value) {
        int precision = leaderboard.optInt("scorePrecision");
        if ("time".equals(leaderboard.optString("scoreFormat"))) {
            int width = precision > 0 ? precision + 3 : 2;
            return String.format(Locale.US, "%d:%0" + width + "." + precision + "f",
                    (long) (value / 60), value % 60);
        }
        return String.format(Locale.US, "%." + precision + "f", value);
    }

    private JSONObject scores(String id) throws JSONException {
        JSONObject all = data.getJSONObject("scores");
        if (!all.has(id)) {
            all.put(id, new JSONObject());
        }
        return all.getJSONObject(id);
    }

    /** The user's ranked score on the leaderboard. */
    private JSONObject score(String id, String userId) throws ApiError, JSONException {
        JSONArray scores = ranked(id, null);
        for (int i = 0; i < scores.length(); i++) {
            if (scores.getJSONObject(i).getString("userId").equals(userId)) {
                return scores.getJSONObject(i);
            }
        }
        throw new ApiError(404, "no score of " + userId + " on " + id);
    }

    /** Keeps the better score, or the new one when the leaderboard allows a lower one. */
    private JSONObject updateScore(String id, String userId, double value) throws ApiError, JSONException {
        JSONObject leaderboard = leaderboard(id);
        JSONObject scores = scores(id);
        boolean reverse = leaderboard.optBoolean("reverse");
        if (!scores.has(userId) || leaderboard.optBoolean("allowLowerScore")
                || (reverse ? value < scores.getDouble(userId) : value > scores.getDouble(userId))) {
            scores.put(userId, value);
        }
        return new JSONObject().put("score", score(id, userId));
    }

    private JSONObject deleteScore(String id, String userId) throws ApiError, JSONException {
        leaderboard(id);
        if (scores(id).remove(userId) == null) {
            throw new ApiError(404, "no score of " + userId + " on " + id);
        }
        return new JSONObject();
    }

    // ---- blacklist, profanity, tokens

    private JSONObject checkBlacklist(String id, String targetId, JSONObject params) throws ApiError, JSONException {
        user(id, null);
        JSONArray blacklist = data.getJSONObject("blacklists").optJSONArray(id);
        List<String> ids = blacklist != null ? strings(blacklist) : new ArrayList<String>();
        if (targetId != null) {
            ids.retainAll(Collections.singletonList(targetId));
        }
        return page("ids", new JSONArray(ids), params);
    }

    private JSONObject checkProfanity(String text) throws JSONException {
        boolean profane = false;
        for (String word : strings(data.getJSONArray("profanity"))) {
            profane |= text.toLowerCase(Locale.ROOT).contains(word.toLowerCase(Locale.ROOT));
        }
        return new JSONObject().put("profane", profane);
    }

    /** Authorizes an issued token for the user, recording it under "authorized". */
    private JSONObject authorizeToken(String userId, String token) throws ApiError, JSONException {
        if (token.isEmpty()) {
            throw new ApiError(400, "token is empty");
        }
        if (!strings(data.getJSONArray("tokens")).contains(token)) {
            throw new ApiError(404, "unknown token " + token);
        }
        if (!data.has("authorized")) {
            data.put("authorized", new JSONObject());
        }
        data.getJSONObject("authorized").put(token, userId);
        return new JSONObject().put("message", "Token " + token + " authorized for user " + userId + ".");
    }

    // ---- helpers

    /** The page that params ask for, under the given name, with its paging. */
    private static JSONObject page(String name, JSONArray items, JSONObject params) throws JSONException {
        JSONObject paging = params != null ? params.optJSONObject("paging") : null;
        int start = paging != null ? paging.getInt("start") : 0;
        int end = paging != null ? Math.min(items.length(), start + paging.getInt("count")) : items.length();
        JSONArray page = new JSONArray();
        for (int i = start; i < end; i++) {
            page.put(items.get(i));
        }
        return new JSONObject().put(name, page).put("paging", new JSONObject()
                .put("start", start).put("count", page.length()).put("total", items.length()));
    }

    /** Only the fields asked for; all when none are. */
    private static JSONObject only(JSONObject all, JSONArray fields) throws JSONException {
        if (fields == null) {
            return all;
        }
        JSONObject some = new JSONObject();
        for (String field : strings(fields)) {
            if (all.has(field)) {
                some.put(field, all.get(field));
            }
        }
        return some;
    }

    private static JSONArray only(JSONArray all, JSONArray fields) throws JSONException {
        JSONArray some = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            some.put(only(all.getJSONObject(i), fields));
        }
        return some;
    }

    private static JSONObject copy(JSONObject object) throws JSONException {
        return new JSONObject(object.toString());
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private static List<String> names(JSONObject object) {
        List<String> names = new ArrayList<String>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            names.add(keys.next());
        }
        return names;
    }
}
