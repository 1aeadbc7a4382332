/*
 * Sends JSON POST requests to a fixed backend API and turns the replies into the app's model
 * objects. Most request methods put their parameters in a map and pass it to
 * requestWithDictionary, requestArrayWithDictionary or requestAndParse. These call getConnection,
 * which retries initConnection on server errors, then read the UTF-8 body and parse it with
 * org.json or customGson. The static lastError is shared by all of these helpers: they set it on a
 * non-200 status, an exception or a reply with an "error" key, and clear it on success, so it
 * holds the outcome of whichever helper call finished last. The two upload methods build a
 * multipart body over their own connection and never touch lastError.
 */
package com.fenvetro.livit.LivitPlatform;

import android.graphics.Bitmap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static, so the fields below are shared by all callers and all threads that use
 * this class.
 */
public class LivitRequest {

    /**
     * Null after the last helper request succeeded. Otherwise it holds either the server's error
     * object or a LivitError whose message is the HTTP status message or the exception message.
     * Callers must read it right after the request they care about, because the next helper call
     * overwrites it.
     */
    public static LivitError lastError = null;
    private static String TAG = "Request";
    /**
     * Built once when the class loads. Every model in this class is parsed with this instance, so
     * the lenient String handling below applies to all of them.
     */
    public static Gson customGson = initCustomGson();
    /**
     * Maximum number of attempts in getConnection. With 5, attempts are counted 0 through 4, and
     * the fifth is the last one allowed.
     */
    private static int RETRIES=5;

    /**
     * Writes a debug-level line to the Crashlytics log under TAG.
     */
    private static void log(String msg) {
        Crashlytics.log(Log.DEBUG, TAG, msg);
    }

    /**
     * Returns a Gson that parses String targets through StringDeserializer. If building it throws,
     * it reports the exception and falls back to a plain Gson without that handling.
     */
    private static Gson initCustomGson() {
        Gson g;
        try {
            GsonBuilder gsonBuilder = new GsonBuilder();

            // Registering for String.class sends every String field of every model parsed with
            // this instance through the deserializer below.
            gsonBuilder.registerTypeAdapter(String.class, new StringDeserializer());

            g = gsonBuilder.create();
        } catch (Exception e) {
            Crashlytics.logException(e);
            g = new Gson();
        }
        return g;
    }

    /**
     * Lets a String field accept either a JSON string or a JSON array. For the array ["abc","def"]
     * the result is "abc". For the array [] the call get(0) throws, so the result is null. A
     * number such as 42 becomes "42", and an element with no string form is logged and gives null.
     */
    private static class StringDeserializer implements JsonDeserializer<String> {

        @Override
        public String deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            String result = null;
            if (json instanceof JsonArray) {
                // Array values are reported as a non-fatal exception before conversion, so the
                // mismatch stays visible in crash reports even though parsing carries on.
                Crashlytics.logException(new Exception(json.toString() +" is an array, not string"));
                try {
                    result = json.getAsJsonArray().get(0).getAsString();
                } catch (Exception e) {
                    // result stays null when the first element is not a string
                }
            } else {
                try {
                    result = json.getAsString();
                } catch (Exception ex) {
                    Crashlytics.logException(ex);
                }
            }

            return result;
        }
    }

    /**
     * Initialize connection
     *
     * @param jsonObject parameters
     * @param urlSubpath subpath
     * @return HttpURLConnection or null
     */
    private static HttpURLConnection initConnection(JSONObject jsonObject, String urlSubpath) {
        // urlSubpath is appended as is, so it may carry further path segments such as
        // "groups/do/list" or "usersettings/" plus an id.
        String path = "http://203.0.113.1/api/" + urlSubpath;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(path);
            connection = (HttpURLConnection) url.openConnection(); // Opens connection
            // Output must be enabled before getOutputStream can be used to send the JSON body.
            // Input is enabled so the caller can read the reply.
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestMethod("POST");
            // Connect and read time out after 3000 ms each. A timeout here throws and ends in the
            // catch below, while one during the later read of the reply reaches the caller.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            // The body is written and closed here. The caller's later getResponseCode call then
            // waits for the server's answer.
            OutputStream os = connection.getOutputStream(); //Write Outputstream
            os.write(jsonObject.toString().getBytes("UTF-8"));
            os.close();
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, TAG, urlSubpath + " EX " + ex.getMessage());
            // A failure returns null with lastError holding the exception message. getConnection
            // counts a null as a failed attempt and tries again.
            lastError = new LivitError();
            lastError.message = ex.getMessage();
            connection = null;
        }
        return connection;
    }

    /**
     * Get connection
     *
     * @param jsonObject parameters
     * @param urlSubpath subpath
     * @return connection
     * @throws IOException when the response code cannot be read
     */
    private static HttpURLConnection getConnection(JSONObject jsonObject, String urlSubpath) throws IOException {
        // Tries up to RETRIES times and returns at the first attempt that is not 500, 503 or 504.
        // Example: the replies 503, 503, 200 make it return the third connection. Five 503 replies
        // return the fifth connection still open, so the caller can read its status. Null is
        // returned only when initConnection failed on every attempt.
        int retry = 0;
        HttpURLConnection con = null;

        do {
            con = initConnection(jsonObject, urlSubpath);
            if (con != null) {
                // This blocks until the reply arrives. An IOException here is not retried; it
                // leaves the method, which declares it.
                switch (con.getResponseCode()) {
                    case HttpURLConnection.HTTP_OK:
                        return con;
                    case HttpURLConnection.HTTP_UNAVAILABLE:
                    case HttpURLConnection.HTTP_INTERNAL_ERROR:
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
                        Crashlytics.log(Log.DEBUG, TAG, retry + "/" + RETRIES + ":" + urlSubpath + " RM " +
                                con.getResponseMessage());
                        // server errors are retried; the last attempt's connection is returned
                        if (RETRIES == retry + 1) {
                            return con;
                        } else {
                            // Earlier failed attempts are disconnected so that only the returned
                            // connection stays open.
                            con.disconnect();
                        }
                        break;
                    // Any other status, such as 401 or 404, is final and handed back to the caller
                    // without retrying.
                    default:
                        Crashlytics.log(Log.DEBUG, TAG, retry + "/" + RETRIES + ":" + urlSubpath + " RM " +
                                con.getResponseMessage());
                        return con;
                }
            }
            retry++;
        } while (retry < RETRIES);
        // Reached only when every attempt gave a null connection.
        Crashlytics.log(Log.ERROR, "LivitRequest " + urlSubpath, "Failed after " + RETRIES + " attempts");
        return null;
    }

    /**
     * Parse JSON
     *
     * @param json string json
     * @param typeOfT Type
     * @param <T>     return
     * @return Object
     */
    private static <T> T fromJson(String json, Type typeOfT) {
        // Returns null when Gson throws on malformed or mismatched JSON. Gson also returns null
        // for a null json string, so a failed request passed through requestAndParse ends as null
        // here without any exception.
        T result = null;
        try {
            result = customGson.<T>fromJson(json, typeOfT);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, TAG, ex.getMessage());
        }
        return result;
    }

    /**
     * Request
     *
     * @param jsonObject parameters
     * @param urlSubpath subpath
     * @return response string or null
     */
    private static String request(final JSONObject jsonObject, String urlSubpath) {
        // Returns the raw reply text only for a 200 status whose JSON object has no "error" key.
        // In every other case it returns null and sets lastError.
        String result = null;
        try {
            HttpURLConnection con = getConnection(jsonObject, urlSubpath);
            // If getConnection gave null, this call throws, and the catch block records the
            // exception message in lastError.
            int HttpResult = con.getResponseCode();

            StringBuilder sb = new StringBuilder();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    // readLine strips line breaks, so each line gets "\n" back. This keeps the
                    // text intact for logging and has no effect on JSON parsing.
                    sb.append(line + "\n");
                }
                br.close();

                Crashlytics.log(Log.DEBUG, TAG, urlSubpath + " = " + sb.length() + " chars");
                // The reply must be a JSON object. A top-level array throws here and ends in the
                // catch, which is why list endpoints go through requestArrayWithDictionary.
                JSONObject response = new JSONObject(sb.toString());
                // Even with status 200, an "error" key means failure: the reply becomes lastError
                // and null is returned.
                if (response.has("error")) {
                    Crashlytics.log(Log.DEBUG, TAG, urlSubpath + " = " + response);
                    lastError = customGson.fromJson(response.toString(), LivitError.class);
                } else {
                    lastError = null;
                    result = sb.toString();
                }
                return result;
            } else {
                // This covers both a non-retryable status and a retryable one that lasted through
                // the final attempt. In both cases the status message becomes the error text.
                Crashlytics.log(Log.DEBUG, "LivitRequest " + urlSubpath, "ResponseMessage " + con.getResponseMessage());
                lastError = new LivitError();
                lastError.message = con.getResponseMessage();
                return result;
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "LivitRequest " + urlSubpath, ex.getMessage());
            lastError = new LivitError();
            lastError.message = ex.getMessage();
        }
        return result;
    }

    /**
     * Request
     *
     * @param dictionary parameters
     * @param urlSubpath subpath
     * @return response string or null
     */
    private static String request(final Map<String, Object> dictionary, String urlSubpath) {
        // Wraps the map in a JSONObject so both overloads share one request path.
        return request(new JSONObject(dictionary), urlSubpath);
    }

    /**
     * Request and parse
     *
     * @param dictionary parameters
     * @param urlSubpath subpath
     * @param typeOfT    Type
     * @param <T>        return
     * @return Object
     */
    private static <T> T requestAndParse(final Map<String, Object> dictionary, String urlSubpath, Type typeOfT) {
        // Same as the JSONObject overload, with the map converted first.
        return requestAndParse(new JSONObject(dictionary), urlSubpath, typeOfT);
    }

    /**
     * Request and parse
     *
     * @param jsonParam parameters
     * @param urlSubpath subpath
     * @param typeOfT    Type
     * @param <T>        return
     * @return Object
     */
    private static <T> T requestAndParse(final JSONObject jsonParam, String urlSubpath, Type typeOfT) {
        // Returns null when the request failed (lastError says why) or when the text does not
        // match typeOfT (only logged; lastError stays null in that case).
        String response = request(jsonParam, urlSubpath);
        return fromJson(response, typeOfT);
    }

    /**
     * Login
     *
     * @param user user
     * @param pwd  password
     * @return LivitUser or null
     */
    static LivitUser requestLoginUser(final String user, final String pwd) {
        // Logs in through the same "createuser" endpoint used for account creation, with login
        // type "EM" and the username and password.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("logintype", "EM");
        dict.put("username", user);
        dict.put("pwd", pwd);
        return requestAndParse(dict, "createuser", LivitUser.class);
    }

    /**
     * Create user
     *
     * @param user user
     * @return LivitUser or null
     */
    public static LivitUser requestCreateUser(final LivitUser user) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("username", user.username);
        dict.put("pwd", user.password);
        dict.put("displayname", user.name);
        dict.put("email", user.email);
        dict.put("extemail", user.externalEmail);
        dict.put("logintype", user.loginType);
        dict.put("extid", user.externalId);
        dict.put("phone", user.phone);
        dict.put("about", user.about);
        // New accounts are always sent as unverified, whatever the LivitUser holds.
        dict.put("verified", false);
        return requestAndParse(dict, "createuser", LivitUser.class);
    }

    /**
     * Installation
     *
     * @param user        user
     * @param deviceToken token
     * @param deviceId    id
     * @return boolean or null
     */
    public static Boolean requestInstallationMusor(final LivitUser user, final String deviceToken, final String deviceId) {
        // Registers the device token and id for the user, sending "and" as the device type.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("devicetype", "and");
        dict.put("devicetoken", deviceToken);
        dict.put("deviceid", deviceId);

        JSONObject messageObj;
        Boolean result = null;
        try {
            // A failed request returns null, which makes the JSONObject constructor throw. The
            // catch then leaves the result null.
            messageObj = new JSONObject(request(dict, "installation/musor"));
            // optString gives an empty string when "done" is absent, so a reply without it yields
            // false rather than null. Null means only that the request or parse failed.
            if (messageObj.optString("done").equals("true")) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestInstallationMusor", ex.getMessage());
        }
        return result;
    }

    /**
     * Reset password
     *
     * @param email email
     * @return boolean or null
     */
    public static Boolean requestResetPassword(final String email) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("email", email);

        JSONObject messageObj;
        Boolean result = null;
        try {
            // A null reply makes optString throw inside the try, so a failed request gives null.
            messageObj = requestWithDictionary(dict, "resetpassword");
            // The comparison is exact and case-sensitive: only the text True gives true, and any
            // other value or a missing key gives false.
            if (messageObj.optString("sent").equals("True")) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestCreateUser", ex.getMessage());
        }
        return result;
    }

    /**
     * Login
     *
     * @param socialId social id
     * @param type Type
     * @return LivitUser or null
     */
    public static LivitUser requestForLoginWithSocialId(final String socialId, final String type) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("logintype", type);
        dict.put("extid", socialId);
        JSONObject jArray = null;
        LivitUser user = null;
        try {
            // Social login also goes to "createuser", identified by login type and external id
            // instead of a password.
            jArray = requestWithDictionary(dict,"createuser");
            // The reply object is turned back into text because Gson parses strings, not org.json
            // objects.
            user = customGson.fromJson(jArray.toString(), LivitUser.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestForLoginWithSocialId", ex.getMessage());
        }
        return user;
    }

    /**
     * Mass follow
     *
     * @param user user
     * @param followerextid id
     * @param friendsextids List
     * @return boolean
     */
    public static boolean requestMassFollow(final LivitUser user, final String followerextid, final List<String> friendsextids) {
        // Any null argument returns false without a network call.
        boolean result = false;
        if (user == null || followerextid == null || friendsextids == null)
            return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);
        dict.put("followerextid", followerextid);
        dict.put("friendsextids", friendsextids);
        // The request runs outside the try. A null reply only fails at getBoolean inside it, so a
        // failed request ends as false.
        JSONObject messageObj = requestWithDictionary(dict, "massfollow");
        try {
            result = messageObj.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestMassFollow", ex.getMessage());
            // Unlike most methods here, the failure is also reported as a non-fatal exception.
            Crashlytics.logException(ex);
        }
        return result;
    }

    /**
     * Feed
     *
     * @param user   user
     * @param pageNum pageNum
     * @return LivitFeed or null
     */
    public static LivitFeed requestFeedPage(final LivitUser user, final Number pageNum) {
        // Paging is done with the page number as "offset" and a fixed item count from
        // LivitConstants. user must be non-null, since its fields are read before any check.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("offset", pageNum);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);

        JSONObject jArray;
        LivitFeed stream = null;
        try {
            jArray = requestWithDictionary(dict, "feedpage");
            // A null reply throws on toString inside the try, so a failed request returns null.
            stream = customGson.fromJson(jArray.toString(), LivitFeed.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqFeedPage", ex.getMessage());
        }
        return stream;
    }

    /**
     * User streams
     *
     * @param curUser         current user
     * @param userIdOfStreams requested user
     * @param pageNum         pageNum
     * @return LivitFeed or null
     */
    public static LivitFeed requestUserStreams(final LivitUser curUser, final Integer userIdOfStreams, final Number pageNum) {

        // "viewerid" is the current user and "userid" is the owner of the streams being listed.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("viewerid", curUser.id);
        dict.put("offset", pageNum);
        dict.put("token", curUser.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);
        dict.put("userid", userIdOfStreams);

        JSONObject jArray;
        LivitFeed stream = null;
        try {
            jArray = requestWithDictionary(dict, "userstreams");
            stream = customGson.fromJson(jArray.toString(), LivitFeed.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqUserStreams", ex.getMessage());
        }

        return stream;
    }

    /**
     * User
     *
     * @param user      current user
     * @return LivitUser or null
     */
    public static LivitUser requestUserLight(final LivitUser user) {
        // A null user returns null without a request.
        if (user == null) return null;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("id", user.id);
        dict.put("token", user.token);
        // Sends the user's own id and token. The reply is parsed as a LivitUser, unlike
        // requestUser, which returns a LivitStreamer.
        JSONObject jArray = requestWithDictionary(dict, "getuserlight");
        LivitUser researchedUser = null;
        try {
            researchedUser = customGson.fromJson(jArray.toString(), LivitUser.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUserLight", ex.getMessage());
        }
        return researchedUser;
    }

    /**
     * User
     *
     * @param curUser         current user
     * @param userIdOfStreams requested user id
     * @return LivitStreamer or null
     */
    public static LivitStreamer requestUser(final LivitUser curUser, final Integer userIdOfStreams) {
        // Looks up another user by id, using the current user's token. A null curUser returns null
        // without a request.
        if (curUser == null) return null;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("id", userIdOfStreams);
        dict.put("token", curUser.token);
        JSONObject jArray = requestWithDictionary(dict, "getuser");
        LivitStreamer researchedUser = null;
        try {
            researchedUser = customGson.fromJson(jArray.toString(), LivitStreamer.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqUser", ex.getMessage());
        }
        return researchedUser;
    }

    /**
     * Top streamers
     *
     * @param user      current user
     * @return LivitTopStreamers or null
     */
    public static LivitTopStreamers requestTopStreamers(final LivitUser user) {
        if (user == null) {
            return null;
        }
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);
        requestAndParse(dict, "topstreamers", LivitTopStreamers.class);

        // This endpoint replies with a single JSON object parsed into LivitTopStreamers, not a
        // list.
        JSONObject jArray = requestWithDictionary(dict, "topstreamers");
        LivitTopStreamers researchedUser = null;
        try {
            researchedUser = customGson.fromJson(jArray.toString(), LivitTopStreamers.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqTopStreamers", ex.getMessage());
        }
        return researchedUser;
    }

    /**
     * Search
     *
     * @param user      current user
     * @param search    string search
     * @param pageNum   page
     * @return List LivitStreamer or null
     */
    public static List<LivitStreamer> requestSearchStreamers(final LivitUser user, final String search, final Number pageNum) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("offset", pageNum);
        dict.put("search", search);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);

        // The TypeToken keeps the generic element type, so Gson builds LivitStreamer items rather
        // than maps.
        Type listType = new TypeToken<ArrayList<LivitStreamer>>() {}.getType();
        requestAndParse(dict,"globalsearch/users", listType);
        // The search endpoint replies with a top-level JSON array, so the array helper is used.
        JSONArray jArray = requestArrayWithDictionary(dict, "globalsearch/users");
        List<LivitStreamer> streamers = null;

        try {
            streamers = customGson.fromJson(jArray.toString(), listType);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqSearchStreamers", ex.getMessage());
        }

        return streamers;
    }

    /**
     * Live
     *
     * @param user    current user
     * @return List LivitStream or null
     */
    public static List<LivitStream> requestLive(final LivitUser user) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);
        // The reply is a top-level array of live streams. An empty array gives an empty list, and
        // a failed request gives null.
        JSONArray jArray = requestArrayWithDictionary(dict, "livecoordinates");
        List<LivitStream> streamers = null;

        try {
            Type listType = new TypeToken<ArrayList<LivitStream>>() {
            }.getType();
            // A null jArray throws on toString inside the try, so the method returns null rather
            // than an empty list.
            streamers = customGson.fromJson(jArray.toString(), listType);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestLive", ex.getMessage());
        }

        return streamers;
    }

    /**
     * Group
     *
     * @param user    current user
     * @return List LivitGroup or null
     */
    public static List<LivitGroup> requestGroupsList(final LivitUser user) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);
        // Only the token is sent; the server decides whose groups are listed.
        JSONArray jArray = requestArrayWithDictionary(dict, "groups/do/list");
        List<LivitGroup> groups = null;

        try {
            Type listType = new TypeToken<ArrayList<LivitGroup>>() {
            }.getType();
            groups = customGson.fromJson(jArray.toString(), listType);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestGroupsList", ex.getMessage());
        }

        return groups;
    }

    /**
     * Group Users
     *
     * @param user current user
     * @param groupid group id
     * @param pageNum page
     * @return List LivitStreamer or null
     */
    public static List<LivitStreamer> requestGroupUserList(final LivitUser user, final Integer groupid, final Number pageNum) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("offset", pageNum);
        dict.put("groupid", groupid);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);

        // Paged like the feed: offset is the page number and count comes from LivitConstants.
        JSONArray jArray = requestArrayWithDictionary(dict, "groups/do/users.list");
        List<LivitStreamer> users = null;

        try {
            Type listType = new TypeToken<ArrayList<LivitStreamer>>() {
            }.getType();
            users = customGson.fromJson(jArray.toString(), listType);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestGroupUserList", ex.getMessage());
        }

        return users;
    }

    /**
     * Group Chat Messages
     *
     * @param user current user
     * @param groupid group id
     * @param offset offset
     * @return List LivitChatMessage or null
     */
    public static List<LivitChatMessage> requestGroupChatList(final LivitUser user, final Integer groupid, final Integer offset) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("offset", offset);
        dict.put("groupid", groupid);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);
        dict.put("userid", user.id);

        JSONArray jArray = requestArrayWithDictionary(dict, "groups/do/chat.list");
        List<LivitChatMessage> users = null;

        try {
            // Messages are built one by one because each item's "type" picks the subclass.
            // Example: the items typed TXT, X and STRM give a list of two, a text message then a
            // stream message. Items with any other type or no type are skipped.
            users = new ArrayList<LivitChatMessage>();
            for (int i=0; i < jArray.length(); i++) {
                JSONObject jMessage = jArray.getJSONObject(i);
                LivitChatTXTMessage txtMessage;
                LivitChatSTRMMessage strmMessage;

                // has is checked first because getString throws when the key is missing. That
                // throw would otherwise discard the whole list.
                if( jMessage.has("type") &&
                        jMessage.getString("type").equals("TXT") ) {
                    txtMessage = customGson.fromJson(jMessage.toString(), LivitChatTXTMessage.class);
                    users.add(txtMessage);
                } else if( jMessage.has("type") &&
                        jMessage.getString("type").equals("STRM") ) {
                    strmMessage = customGson.fromJson(jMessage.toString(), LivitChatSTRMMessage.class);
                    users.add(strmMessage);
                }
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestGroupChatList", ex.getMessage());
            // A failure on any item, such as a non-object element, discards the items already
            // parsed and returns null instead of a partial list.
            users = null;
        }

        return users;
    }

    /**
     * Group Leave
     *
     * @param user      current user
     * @param groupid   group id
     * @return boolean  result
     */
    public static boolean requestLeaveGroup(final LivitUser user, final Integer groupid) {
        boolean result = false;
        // A null user or group id returns false without a request.
        if (user == null || groupid == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("groupid", groupid);

        JSONObject jArray = requestWithDictionary(dict, "groups/do/leavegroup");
        try {
            result = jArray.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestLeaveGroup", ex.getMessage());
        }
        return result;
    }

    /**
     * Group Synk
     *
     * @param user current user
     * @param groupid group
     * @param addUsersIds addUsersIds
     * @param deleteUserIds deleteUserIds
     * @return boolean  result
     */
    public static boolean requestGroupSync(final LivitUser user, final Integer groupid,
                                                 List<Integer> addUsersIds, List<Integer> deleteUserIds) {
        boolean result = false;
        // All four arguments must be non-null. Empty id lists are allowed and sent as is.
        if (user == null || groupid == null || addUsersIds == null || deleteUserIds == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("groupid", groupid);
        dict.put("addusersids", addUsersIds);
        dict.put("deleteuserids", deleteUserIds);

        JSONObject jArray = requestWithDictionary(dict, "groups/do/mass.sync");
        try {
            result = jArray.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestGroupSync", ex.getMessage());
        }
        return result;
    }

    /**
     * Create Group
     *
     * @param user      current user
     * @param groupname   group name
     * @return int group id or null
     */
    public static Integer requestCreateGroup(final LivitUser user, final String groupname) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("name", groupname);

        JSONObject jArray = requestWithDictionary(dict, "groups/do/create");
        try {
            // The new group id is returned only when "result" is true. A false result, a missing
            // key or a failed request all give null.
            if (jArray.getBoolean("result")) return jArray.getInt("groupid");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestCreateGroup", ex.getMessage());
        }
        return null;
    }

    /**
     * Update Group
     *
     * @param user      current user
     * @param groupname   group name
     * @param groupid group id
     * @return boolean result or null
     */
    public static Boolean requestUpdateGroup(final LivitUser user, final String groupname, final Integer groupid) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("name", groupname);
        dict.put("groupid", groupid);

        JSONObject jArray = requestWithDictionary(dict, "groups/do/update");
        // Null means the request failed or "result" was missing or not a boolean. False is
        // returned only when the server said so.
        Boolean result = null;
        try {
            result = jArray.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUpdateGroup", ex.getMessage());
        }
        return result;
    }

    /**
     * Delete Group
     *
     * @param user      current user
     * @param groupid group id
     * @return boolean result or null
     */
    public static Boolean requestDeleteGroup(final LivitUser user, final Integer groupid) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("groupid", groupid);

        JSONObject jArray = requestWithDictionary(dict, "groups/do/delete");
        Boolean result = null;
        try {
            result = jArray.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestDeleteGroup", ex.getMessage());
        }
        return result;
    }

    /**
     * Group Create Comment
     *
     * @param user current user
     * @param groupID group id
     * @param comment comment text
     * @param xid value sent as "xid" with the comment
     * @return boolean
     */
    public static boolean requestCreateGroupComment(final LivitUser user,
                                                 final Integer groupID, final String comment, String xid) {
        boolean result = false;
        if (user == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        // The display name sent with the comment is the username, not the user's name field.
        dict.put("displayname", user.username);
        dict.put("groupid", groupID);
        dict.put("comment", comment);
        dict.put("xid", xid);

        JSONObject jArray = requestWithDictionary(dict, "groups/do/comment");
        try {
            // Success is read from "created". A failed request or a missing key gives false.
            result = jArray.getBoolean("created");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "reqCreateGroupComment", ex.getMessage());
        }
        return result;
    }

    /**
     * User Friends
     *
     * @param user    current user
     * @param search string search
     * @param groupid group id
     * @param pageNum page
     * @return List LivitStreamers or null
     */
    public static List<LivitStreamer> requestSearchFriends(final LivitUser user, final String search, final Integer groupid, final Number pageNum) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("offset", pageNum);
        dict.put("search", search);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);
        // Passing groupid along with the search text lets the endpoint relate the friend search to
        // that group.
        dict.put("groupid", groupid);

        JSONArray jArray = requestArrayWithDictionary(dict, "groups/do/find.friend");
        List<LivitStreamer> users = null;

        try {
            Type listType = new TypeToken<ArrayList<LivitStreamer>>() {
            }.getType();
            users = customGson.fromJson(jArray.toString(), listType);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestSearchFriends", ex.getMessage());
        }

        return users;
    }

    /**
     * User Followers
     *
     * @param user    current user
     * @param targetId requested user id
     * @param pageNum pageNum
     * @return LivitUserList or null
     */
    public static LivitUserList requestUserFollowers(final LivitUser user, final Integer targetId, final Number pageNum) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("offset", pageNum);
        dict.put("targetid", targetId);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);

        // The endpoint replies with an object, parsed into LivitUserList, not a bare array.
        JSONObject jArray = requestWithDictionary(dict, "userlist/followers");
        LivitUserList users = null;

        try {
            users = customGson.fromJson(jArray.toString(), LivitUserList.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUserFollowers", ex.getMessage());
        }

        return users;
    }

    /**
     * User Friends
     *
     * @param user    current user
     * @param targetId    requested user id
     * @param pageNum pageNum
     * @return LivitUserList or null
     */
    public static LivitUserList requestUserFriends(final LivitUser user, final Integer targetId, final Number pageNum) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("offset", pageNum);
        dict.put("targetid", targetId);
        dict.put("token", user.token);
        dict.put("count", LivitConstants.LivitItemsRequestCount);


        // Same request shape as requestUserFollowers, sent to the friends list endpoint.
        JSONObject jArray = requestWithDictionary(dict, "userlist/friends");
        LivitUserList users = null;

        try {
            users = customGson.fromJson(jArray.toString(), LivitUserList.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUserFriends", ex.getMessage());
        }

        return users;
    }

    /**
     * Follow
     *
     * @param user      current user
     * @param followId requested user id for follow
     * @return boolean result
     */
    public static boolean requestFollow(final LivitUser user, final Integer followId) {
        boolean result = false;
        if (user == null || followId == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        // The current user is the follower and followId is the target. Any failure gives false.
        dict.put("followerid", user.id);
        dict.put("token", user.token);
        dict.put("friendid", followId);

        JSONObject jArray = requestWithDictionary(dict, "follow");
        try {
            result = jArray.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqFollow", ex.getMessage());
        }
        return result;
    }

    /**
     * Unfollow
     *
     * @param user      current user
     * @param followId requested user id for follow
     * @return boolean result
     */
    public static boolean requestUnFollow(final LivitUser user, final Integer followId) {
        boolean result = false;
        if (user == null || followId == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        // Same fields as requestFollow, sent to the unfollow endpoint.
        dict.put("followerid", user.id);
        dict.put("token", user.token);
        dict.put("friendid", followId);

        JSONObject jArray = requestWithDictionary(dict, "unfollow");
        try {
            result = jArray.getBoolean("result");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqUnFollow", ex.getMessage());
        }
        return result;
    }


    /**
     * Start Watch Stream request
     *
     * @param user      current user
     * @param streamID requested stream id
     * @return LivitStream or null
     */
    public static LivitStream requestStreamStartWatch(final LivitUser user, final Integer streamID) {
        LivitStream stream = null;
        // Only user is checked. A null streamID is sent as is.
        if (user == null) return stream;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("displayname", user.name);
        dict.put("streamid", streamID);
        // The reply is parsed as a LivitStream. A failed request gives null.
        JSONObject jArray = requestWithDictionary(dict, "streamstartwatch");
        try {
            stream = customGson.fromJson(jArray.toString(), LivitStream.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqStreamStartWatch", ex.getMessage());
        }
        return stream;
    }

    /**
     * Reliv stream
     *
     * @param user      current user
     * @param stream requested stream
     * @return boolean created or not
     */
    public static Boolean requestStreamReliv(final LivitUser user, final LivitStream stream) {
        Boolean result = null;
        // Null means no user or a failed request. False means the reply lacked "created".
        if (user == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("forwarderid", user.id);
        dict.put("token", user.token);
        dict.put("ownerid", stream.userId);
        dict.put("id", stream.id);
        JSONObject jArray = requestWithDictionary(dict, "forward");
        try {
            // Starting at false makes a reply without the key read as false. The catch resets the
            // value to null, so a null reply, which throws at has, stays distinguishable from a
            // refusal.
            result = false;
            if (jArray.has("created")) {
                result = jArray.getBoolean("created");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestStreamReliv", ex.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Stream Report
     *
     * @param user      current user
     * @param stream requested stream
     * @param type requested type
     * @return boolean created or not
     */
    public static Boolean requestAbuseReport(final LivitUser user, final LivitStream stream,
                                             final Integer type) {
        Boolean result = null;
        if (user == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("reporterid", user.id);
        dict.put("token", user.token);
        dict.put("abuserid", stream.userId);
        dict.put("streamid", stream.id);
        // The report type number is sent unchanged; its meaning is defined by the caller and the
        // server.
        dict.put("type", type);
        JSONObject jArray = requestWithDictionary(dict, "abuse/report");
        try {
            result = false;
            if (jArray.has("created")) {
                result = jArray.getBoolean("created");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestAbuseReport", ex.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Stream Create Comment
     *
     * @param user current user
     * @param streamID stream id
     * @param comment comment text
     * @return boolean
     */
    public static boolean requestCreateComment(final LivitUser user,
                                                 final Integer streamID, final String comment) {
        // Any failure, including a null user, gives false.
        boolean result = false;
        if (user == null) return result;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("userid", user.id);
        dict.put("token", user.token);
        dict.put("displayname", user.username);
        dict.put("streamid", streamID);
        dict.put("comment", comment);

        JSONObject jArray = requestWithDictionary(dict, "comments/create");
        try {
            result = jArray.getBoolean("created");
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestCreateComment", ex.getMessage());
        }
        return result;
    }

    /**
     * Watch Info request
     *
     * @param user      current user
     * @param streamIds requested streams ids
     * @return JSONObject
     */
    public static JSONObject requestStreamInfoViewers(final LivitUser user, final List<Integer> streamIds) {
        // Returns the raw reply object for the caller to read. Null means missing arguments or a
        // failed request, and lastError tells which failure occurred.
        JSONObject jArray = null;
        if (user == null || streamIds == null) return jArray;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("ids", streamIds);
        dict.put("token", user.token);
        jArray = requestWithDictionary(dict, "streaminfo/viewers");
        return jArray;
    }

    /**
     * Prepare Stream request
     *
     * @param user      current user
     * @param stream requested stream
     * @return LivitStream or null
     */
    public static LivitStream requestStreamPrepare(final LivitUser user, final LivitStream stream) {
        // Sends the stream's metadata with the user's token and id. The reply is parsed into a new
        // LivitStream.
        LivitStream prelivestream = null;
        if (user == null || stream == null) return prelivestream;

        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("city", stream.city);
        dict.put("groupid", stream.groupId);
        dict.put("latitude", stream.latitude);

        JSONArray j_links = null;
        try {
            // links is converted to JSON text with Gson and then to a JSONArray. If links is null,
            // Gson writes the text null, which JSONArray rejects, so j_links stays null.
            j_links = new JSONArray(customGson.toJson(stream.links));
        } catch (Exception e) {
            // links stay null when they cannot be converted
        }
        dict.put("links", j_links);
        dict.put("longitude", stream.longitude);
        dict.put("orientation", stream.orientation);
        dict.put("started", stream.started);
        dict.put("state", stream.state);
        dict.put("title", stream.title);
        dict.put("type", stream.type);
        dict.put("token", user.token);
        dict.put("userid", user.id);

        JSONObject jArray = requestWithDictionary(dict, "streamprepare");
        try {
            prelivestream = customGson.fromJson(jArray.toString(), LivitStream.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "ReqStreamStartWatch", ex.getMessage());
        }
        return prelivestream;
    }

    /**
     * Update stream now horisontal/vertical
     *
     * @param user        current user
     * @param streamId    stream id
     * @param second      second
     * @param orientation orientation
     * @param hoId        value sent as "ho_id"
     * @return boolean result
     */
    public static Boolean requestStreamOrientation(final LivitUser user, final Integer streamId,
                                                   final Integer second, final Integer orientation,
                                                   final Integer hoId) {
        // Returns true or false from "updated", false when the key is absent, and null when the
        // request failed.
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);
        dict.put("streamid", streamId);
        dict.put("second", second);
        dict.put("orientation", orientation);
        dict.put("ho_id", hoId);

        JSONObject jArray = requestWithDictionary(dict,"stream/orientation");
        Boolean result = null;
        try {
            result = false;
            if (jArray.has("updated")) {
                result = jArray.getBoolean("updated");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestStreamOrientation", ex.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Finish Stream request
     *
     * @param user      current user
     * @param streamId  stream id
     * @return boolean result
     */
    public static Boolean requestStreamSave(final LivitUser user, final Integer streamId) {
        Map<String, Object> dict = new HashMap<String, Object>();
        // The stream is identified by id and token only.
        dict.put("id", streamId);
        dict.put("token", user.token);

        JSONObject jArray = requestWithDictionary(dict, "stream/save");
        Boolean result = null;
        try {
            result = false;
            if (jArray.has("updated")) {
                result = jArray.getBoolean("updated");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestStreamSave", ex.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Delete Stream request
     *
     * @param user      current user
     * @param streamId  stream id
     * @return boolean result
     */
    public static Boolean requestStreamDelete(final LivitUser user, final Integer streamId) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("id", streamId);
        dict.put("token", user.token);
        JSONObject jArray = requestWithDictionary(dict, "stream/delete");
        Boolean result = null;
        try {
            result = false;
            // This endpoint reports success with "deleted" rather than "updated".
            if (jArray.has("deleted")) {
                result = jArray.getBoolean("deleted");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestStreamDelete", ex.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Send User Settings
     *
     * @param user      current user
     * @return boolean
     */
    public static Boolean requestSaveUserSettings(final LivitUser user) {
        Map<String, Object> dict = new HashMap<String, Object>();
        // The settings are stored as numbers but sent as booleans: 1 gives true, and 0 or 2 gives
        // false. user, user.settings and the three values must be non-null, because these lines
        // run outside the try and a null here throws to the caller.
        dict.put("autofollow", user.settings.autoFollow.intValue() == 1);
        dict.put("receivepush", user.settings.receivePush.intValue() == 1);
        dict.put("sendpush", user.settings.sendPush.intValue() == 1);
        dict.put("token", user.token);
        // The user id goes in the path, not in the body.
        JSONObject jArray = requestWithDictionary(dict, "usersettings/" + user.id);
        Boolean result = null;
        try {
            result = false;
            if (jArray.has("updated")) {
                result = jArray.getBoolean("updated");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestSaveUserSettings", ex.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Update User Password
     *
     * @param user      current user
     * @param oldPwd    old password
     * @param newPwd    new password
     * @return boolean result
     */
    public static Boolean requestUpdateUserPassword(final LivitUser user, final String oldPwd, final String newPwd) {
        Map<String, Object> dict = new HashMap<String, Object>();
        // The login type is sent with both passwords; the token identifies the account.
        dict.put("logintype", user.loginType);
        dict.put("newpwd", newPwd);
        dict.put("pwd", oldPwd);
        dict.put("token", user.token);

        JSONObject jArray = requestWithDictionary(dict, "updateuserpassword");
        Boolean result = null;
        try {
            result = false;
            if (jArray.has("done")) {
                result = jArray.getBoolean("done");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUpdateUserPassword", ex.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Update User
     *
     * @param user      current user
     * @return LivitUser
     */
    public static LivitUser requestUpdateUser(final LivitUser user) {
        // Sends the whole user as serialized by customGson, so every field Gson writes reaches the
        // server. The reply is parsed into a new LivitUser, and null is returned on any failure.
        JSONObject jParent;
        LivitUser updatedUser = null;
        if (user == null) return updatedUser;

        try {
            jParent = new JSONObject(customGson.toJson(user));
            updatedUser = requestAndParse(jParent, "updateuser", LivitUser.class);
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUpdateUser", ex.getMessage());
        }

        return updatedUser;
    }

    /**
     * Appends the hex form of random ints until there are at least numchars characters, then cuts
     * to exactly that length. Example: for 10, one int giving 8 characters and another giving 7
     * make 15, cut to 10. An int gives 1 to 8 hex digits, so the loop ends for any positive
     * length, and for 0 the result is empty.
     */
    private static String getRandomHexString(int numchars){
        Random r = new Random();
        StringBuffer sb = new StringBuffer();
        while(sb.length() < numchars){
            sb.append(Integer.toHexString(r.nextInt()));
        }

        return sb.toString().substring(0, numchars);
    }

    /**
     * Update User Image
     *
     * @param user      current user
     * @param bitmap bitmap image
     * @return boolean
     */
    public static Boolean requestUpdateUserImage(final LivitUser user, Bitmap bitmap) {

        // The same boundary text must appear in the Content-Type header and in each delimiter
        // written to the body.
        String lineEnd = "\n";
        String twoHyphens = "--";
        String boundary = "xxxxxxxxxx";
        // The part named preview, built in large, is written before the 100×100 thumbnail. The
        // part named imagefile, built in small, is written before the 640-pixel image.
        String large = "Content-Disposition: form-data; name=\"preview\"; filename=\"imagefile\"" + lineEnd;
        String small = "Content-Disposition: form-data; name=\"imagefile\"; filename=\"imagefile\"" + lineEnd;
        String mime = "Content-Type: image/jpeg"+ lineEnd + lineEnd;

        Boolean result = null;
        HttpURLConnection conn = null;

        try {
            // scale the longer side to 640 keeping the aspect ratio
            int w = bitmap.getWidth(),
                h = bitmap.getHeight(),
                size = 640,

                nw = w > h ? size : w * size / h,
                nh = w <= h ? size : h * size / w;
            // Examples: 1280×960 gives 640×480 (960·640/1280), 960×1280 gives 480×640, and 800×800
            // gives 640×640. Integer division truncates, and smaller images are scaled up, so
            // 320×240 becomes 640×480.
            Bitmap large_bmp = Bitmap.createScaledBitmap(bitmap, nw, nh, true);

            ByteArrayOutputStream bos_large = new ByteArrayOutputStream();
            // JPEG at quality 70 for the full-size image.
            large_bmp.compress(Bitmap.CompressFormat.JPEG, 70, bos_large);

            // The thumbnail is a fixed 100×100 made from the scaled image, so non-square images
            // lose their aspect ratio.
            Bitmap smallBitmap = Bitmap.createScaledBitmap(large_bmp, 100, 100, true);

            ByteArrayOutputStream bos_small = new ByteArrayOutputStream();
            smallBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos_small);

            // The token travels in the path, so the body holds only the two image parts.
            String urlString = "http://203.0.113.2/api/fileupload/group/" + user.token;

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());

            // Each part starts with "--", the boundary and a line break, then its disposition and
            // type headers, then a blank line and the JPEG bytes.
            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(boundary);
            dataOS.writeBytes(lineEnd);
            dataOS.writeBytes(large);
            dataOS.writeBytes(mime);
            dataOS.write(bos_small.toByteArray());
            dataOS.writeBytes(lineEnd);

            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(boundary);
            dataOS.writeBytes(lineEnd);
            dataOS.writeBytes(small);
            dataOS.writeBytes(mime);
            dataOS.write(bos_large.toByteArray());
            dataOS.writeBytes(lineEnd);

            // The closing delimiter is "--", the boundary, "--" and a line break, which marks the
            // end of the multipart body.
            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(boundary);
            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(lineEnd);

            dataOS.flush();
            dataOS.close();
            // This waits for the server's reply. Any status other than 200 is thrown into the
            // catch, so the method returns null.
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                throw new Exception(String.format("Received the response code %d from the URL %s", responseCode,
                        "fileupload/group"));
            }

            InputStream responseStream = new BufferedInputStream(conn.getInputStream());
            BufferedReader responseStreamReader =
                    new BufferedReader(new InputStreamReader(responseStream));

            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            responseStreamReader.close();
            String response = stringBuilder.toString();
            responseStream.close();

            // The reply must be a JSON object. The value comes from "upload", and a reply without
            // that key gives false.
            JSONObject jArray = new JSONObject(response);
            result = false;
            if (jArray.has("upload")) {
                result = jArray.getBoolean("upload");
            }

            // The finally block disconnects on both the success and the failure path. Failures
            // return null and only log; lastError is left unchanged.
            return result;
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestUpdateUserImage", ex.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Update stream file
     *
     * @param user current user
     * @param streamid string stream id
     * @param bitmap bitmap image
     * @return boolean
     */
    public static Boolean requestStreamFileUpload(final LivitUser user, final String streamid, Bitmap bitmap) {

        // Uploads one JPEG part from the bitmap without scaling. The stream id and the token are
        // both part of the path.
        String lineEnd = "\n";
        String twoHyphens = "--";
        String boundary = "xxxxxxxxxx";
        String small = "Content-Disposition: form-data; name=\"imagefile\"; filename=\"imagefile\"" + lineEnd;
        String mime = "Content-Type: image/jpeg"+ lineEnd + lineEnd;

        Boolean result = null;
        HttpURLConnection conn = null;

        try {
            ByteArrayOutputStream bos_small = new ByteArrayOutputStream();
            // The whole bitmap is compressed at quality 70 into memory before the connection
            // opens.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, bos_small);

            String urlString = "http://203.0.113.2/api/streamfileupload/" + streamid + "/" + user.token;

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream dataOS = new DataOutputStream(conn.getOutputStream());

            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(boundary);
            dataOS.writeBytes(lineEnd);
            dataOS.writeBytes(small);
            dataOS.writeBytes(mime);
            dataOS.write(bos_small.toByteArray());
            dataOS.writeBytes(lineEnd);

            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(boundary);
            dataOS.writeBytes(twoHyphens);
            dataOS.writeBytes(lineEnd);

            dataOS.flush();
            dataOS.close();
            int responseCode = conn.getResponseCode();
            if (responseCode != 200) {
                // The stream id is put in the message so the log shows which upload failed.
                throw new Exception(String.format("Received the response code %d from the URL %s", responseCode,
                        "streamfileupload/" + streamid));
            }

            InputStream responseStream = new BufferedInputStream(conn.getInputStream());
            BufferedReader responseStreamReader =
                    new BufferedReader(new InputStreamReader(responseStream));

            String line = "";
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = responseStreamReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
            }

            responseStreamReader.close();
            String response = stringBuilder.toString();
            responseStream.close();

            JSONObject jArray = new JSONObject(response);
            result = false;
            if (jArray.has("upload")) {
                result = jArray.getBoolean("upload");
            }
            return result;
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestStreamFileUpload", ex.getMessage());
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return null;
    }

    /**
     * Send mail for confirmation
     *
     * @param user      current user
     * @return boolean
     */
    public static Boolean requestSendConfirmation(final LivitUser user) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);

        JSONObject jArray = null;
        Boolean result = null;
        try {
            // The request is inside the try here. A null reply throws at has and is reset to null
            // in the catch.
            jArray = requestWithDictionary(dict, "sendvalidateemail");

            result = false;
            if (jArray.has("done")) {
                result = jArray.getBoolean("done");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestSendConfirmation", ex.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Delete user
     *
     * @param user      current user
     * @return boolean
     */
    public static Boolean requestDeleteUser(final LivitUser user) {
        Map<String, Object> dict = new HashMap<String, Object>();
        dict.put("token", user.token);
        // Returns true or false from "done" once a reply is read, and null when the request
        // failed.
        JSONObject jArray = requestWithDictionary(dict, "deleteuser");

        Boolean result = null;
        try {
            result = false;
            if (jArray.has("done")) {
                result = jArray.getBoolean("done");
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "requestDeleteUser", ex.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Request
     *
     * @param dictionary parameters
     * @param urlSubpath subpath
     * @return json object or null
     */
    private static JSONObject requestWithDictionary(final Map<String, Object> dictionary, String urlSubpath) {
        // Works like request but returns the parsed JSONObject. It returns null, with lastError
        // set, for a non-200 status, an "error" key or any exception, including a null connection
        // from getConnection.
        try {
            HttpURLConnection con = getConnection(new JSONObject(dictionary), urlSubpath);
            int HttpResult = con.getResponseCode();

            StringBuilder sb = new StringBuilder();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();

                Crashlytics.log(Log.DEBUG, TAG, urlSubpath + " = " + sb.length() + " chars");
                JSONObject response = new JSONObject(sb.toString());
                if (response.has("error")) {
                    Crashlytics.log(Log.DEBUG, TAG, urlSubpath + " = " + response);
                    // With status 200 but an "error" key, the server's error object becomes
                    // lastError and the method falls through to return null.
                    lastError = customGson.fromJson(response.toString(), LivitError.class);
                } else {
                    lastError = null;
                    // This is the only path that returns a value, and it is also the only one that
                    // clears lastError.
                    return response;
                }
            } else {
                Crashlytics.log(Log.DEBUG, "LivitRequest " + urlSubpath, "ResponseMessage " + con.getResponseMessage());
                lastError = new LivitError();
                lastError.message = con.getResponseMessage();
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "LivitRequest " + urlSubpath, ex.getMessage());
            lastError = new LivitError();
            lastError.message = ex.getMessage();
        }
        return null;
    }

    /**
     * Request
     *
     * @param dictionary parameters
     * @param urlSubpath subpath
     * @return json object array or null
     */
    private static JSONArray requestArrayWithDictionary(final Map<String, Object> dictionary, String urlSubpath) {
        // Works like requestWithDictionary but expects a top-level JSON array. An object reply,
        // including an error object, makes the JSONArray constructor throw. It is then recorded
        // through the exception message, not parsed as a LivitError.
        try {
            HttpURLConnection con = getConnection(new JSONObject(dictionary), urlSubpath);
            int HttpResult = con.getResponseCode();

            StringBuilder sb = new StringBuilder();
            if (HttpResult == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream(), "utf-8"));
                String line = null;
                while ((line = br.readLine()) != null) {
                    sb.append(line + "\n");
                }
                br.close();

                // Unlike the object variant, which logs only the length, this logs the whole reply
                // body at debug level.
                Crashlytics.log(Log.DEBUG, "Request " + urlSubpath, "" + sb.toString());
                JSONArray response = new JSONArray(sb.toString());
                // Reaching this point means status 200 and a valid JSON array, so any earlier
                // error is cleared.
                lastError = null;
                return response;
            } else {
                Crashlytics.log(Log.DEBUG, "Request " + urlSubpath, con.getResponseMessage());
                lastError = new LivitError();
                lastError.message = con.getResponseMessage();
            }
        } catch (Exception ex) {
            Crashlytics.log(Log.ERROR, "LivitArrayRequest " + urlSubpath, ex.getMessage());
            lastError = new LivitError();
            lastError.message = ex.getMessage();
        }
        return null;
    }
}
