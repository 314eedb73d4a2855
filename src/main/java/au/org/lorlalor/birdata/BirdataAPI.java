/*
 * Wraps the app's calls to the Birdata server: each endpoint method builds a URL, sends it through
 * the shared OkHttp client and turns the body into JSON or model objects through promise chains.
 * Login state (token info, user ID, cookieburra, user info) lives in fields that loadState
 * restores from the "birdata" shared preferences at construction and saveState writes back after
 * each change. Authenticated GETs go through get, which adds headers, caches bodies of cacheable
 * requests on disk, falls back to that cache when the connection fails, and refreshes the token
 * and retries on 401. stringResponse takes a new cookieburra from any successful response;
 * postJSON shares the retry-on-401 path.
 */
package au.org.lorlalor.birdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import au.org.lorlalor.birdata.model.Species;
import au.org.lorlalor.birdata.model.Survey;
import au.org.lorlalor.birdata.model.SurveyPoint;
import au.org.lorlalor.birdata.util.FileStore;
import au.org.lorlalor.birdata.util.L;
import au.org.lorlalor.birdata.util.Util;

import com.google.android.gms.maps.model.LatLngBounds;
import com.renlevan.bind.Obs;
import com.renlevan.promise.Promise;

import io.sentry.Sentry;
import io.sentry.protocol.User;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirdataAPI {

    /**
     * Built when the class is first touched, from BirdataApplication.instance, so that field must
     * already be assigned; the constructor reads shared preferences and the cache directory
     * through this context.
     */
    public static BirdataAPI INSTANCE = new BirdataAPI(BirdataApplication.instance);

    /**
     * Sent as the X-Birdata-Cookieburra header on get and postJSON requests, replaced from that
     * response header in stringResponse, persisted by saveState, and required by
     * authenticatedRedirectURL.
     */
    public String cookieburra;

    /**
     * Observable copy of isLoggedIn, set at construction, login and logout; BirdataApplication
     * subscribes to start or cancel downloads.
     */
    public Obs<Boolean> loggedIn = new Obs<>(false);

    /**
     * Its presence alone decides isLoggedIn.
     */
    private String userID;

    /**
     * The access token goes into the Bearer header, and refreshTokenInfo spends the refresh token.
     * When restored from preferences, it is rebuilt with an empty third argument.
     */
    private OIDCClient.TokenResponse tokenInfo;
    private Context context;

    /**
     * Single thread on which stringResponse and surveys run their continuations, so body reads,
     * cookieburra updates and survey parsing from different calls happen one at a time.
     */
    public ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Can be overridden with the birdata.site.url system property; every URL in this class, the
     * /api base included, starts from this value.
     */
    protected final String getSiteBaseUrl() {
        return System.getProperty("birdata.site.url", "https://birdata.lorlalor.org.au");
    }

    protected String getResourceBaseURL() {
        return getSiteBaseUrl() + "/api";
    }

    /**
     * loadState must come before loggedIn is set, because isLoggedIn reads the restored userID.
     */
    protected BirdataAPI(Context context) {
        this.context = context;
        loadState();
        loggedIn.set(isLoggedIn());

        cacheStore = new FileStore(new File(context.getCacheDir(), "birdata-cache"));
    }

    protected boolean isLoggedIn() {
        return userID != null;
    }

    public String userID() {
        return userID;
    }

    public static final String USER_AGENT;
    static {
        // Built once per process from the app version and device fields; Locale.US keeps the SDK
        // number in ASCII digits.
        USER_AGENT = String.format(
            Locale.US,
            "Birdata Android App %s (brand: %s, model: %s, device: %s, sdk: %d)",
            BuildConfig.VERSION_NAME,
            Build.BRAND,
            Build.MODEL,
            Build.DEVICE,
            Build.VERSION.SDK_INT
        );
    }

    /**
     * Every request sent through response(Request) gets the User-Agent header from this
     * interceptor and may wait up to 60 seconds for reads.
     */
    OkHttpClient client = new OkHttpClient.Builder()
        .addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request newRequest  = chain.request().newBuilder()
                    .addHeader("User-Agent", USER_AGENT)
                    .build();
                return chain.proceed(newRequest);
            }
        })
        .readTimeout(60, TimeUnit.SECONDS)
        .build();

    /**
     * The user ID comes from the ID token, so a token response whose ID token is null stores
     * tokens yet leaves isLoggedIn false.
     */
    public void login(OIDCClient.TokenResponse tokenInfo) {
        this.tokenInfo = tokenInfo;
        this.userID = tokenInfo.getIdToken();
        this.loggedIn.set(isLoggedIn());
        saveState();
    }

    /**
     * Fields are cleared before loggedIn is set, so observers already see isLoggedIn as false;
     * saveState then writes null for every key.
     */
    public void logout() {
        this.tokenInfo = null;
        this.cookieburra = null;
        this.userID = null;
        this.userInfo = null;
        this.loggedIn.set(isLoggedIn());
        saveState();
    }

    /**
     * Only on success is the /users/me result stored. Sentry events are then tagged with its
     * email, sub and username, its features string goes to FeatureFlags, and the state is
     * persisted.
     */
    public void refreshUserInfo() {
        me().success(new Promise.Consumer<JSONObject>() {
            @Override
            public void call(JSONObject result) {
                BirdataAPI.userInfo = result;

                User u = new User();
                u.setEmail(result.optString("email", null));
                u.setId(result.optString("sub", null));
                u.setUsername(result.optString("username", null));

                Sentry.setUser(u);

                FeatureFlags.update(result.optString("features"));

                saveState();
            }
        });
    }

    /**
     * Static, so it outlives the instance; restored by loadState, replaced by refreshUserInfo and
     * cleared by logout.
     */
    public static JSONObject userInfo;

    /**
     * Prefers given_name, then full_name; returns null when no user info is loaded, neither key is
     * present, or reading throws.
     */
    public String userDisplayName() {
        if (userInfo != null) {
            try {
                if (userInfo.has("given_name")) return userInfo.getString("given_name");
                if (userInfo.has("full_name")) return userInfo.getString("full_name");
            } catch (JSONException ignored) {
            }
        }
        return null;
    }

    /**
     * Cacheable, so when offline it can return the last list fetched from this URL; parsing runs
     * on executorService.
     */
    public Promise<List<Survey>> surveys() {
        return jsonArrayPromise(getResource("/surveys", null, true)).thenAsync(executorService, new Promise.Function<JSONArray, List<Survey>>() {
            @Override
            public Promise<List<Survey>> call(JSONArray arg) throws Exception {
                List<Survey> result = new ArrayList<Survey>(arg.length());
                for (int i = 0; i < arg.length(); i++) {
                    JSONObject json = arg.getJSONObject(i);
                    result.add(new Survey(json));
                }
                return Promise.with(result);
            }
        });
    }

    /**
     * Cacheable per URL, so each survey ID has its own cache entry.
     */
    public Promise<Survey> surveyByID(long surveyID) {
        return jsonObjectPromise(getResource("/surveys/" + surveyID, null, true)).then(new Promise.Function<JSONObject, Survey>() {
            @Override
            public Promise<Survey> call(JSONObject arg) throws Exception {
                return Promise.with(new Survey(arg));
            }
        });
    }

    /**
     * The server returns a site-relative url, which is prefixed with the site base rather than the
     * /api base.
     */
    public Promise<String> surveyShareURLByID(long surveyID) {
        return jsonObjectPromise(getResource("/surveys/" + surveyID + "/share_url", null, true)).then(new Promise.Function<JSONObject, String>() {
            @Override
            public Promise<String> call(JSONObject arg) throws Exception {
                return Promise.with(getSiteBaseUrl() + arg.getString("url"));
            }
        });
    }

    public Promise<JSONObject> userStats() {
        return jsonObjectPromise(getResource("/stats/me", null, true));
    }

    /**
     * Not cacheable, so it fails offline and a 401 is passed on without a token refresh.
     */
    public Promise<JSONObject> me() {
        return jsonObjectPromise(getResource("/users/me"));
    }

    /**
     * Maps server ids to locally known Species. An id that Species.withID cannot resolve is
     * skipped instead of failing the whole list.
     */
    public Promise<List<Species>> userSpecies() {
        return jsonArrayPromise(getResource("/species/me")).then(new Promise.Function<JSONArray, List<Species>>() {
            @Override
            public Promise<List<Species>> call(JSONArray arg) throws Exception {
                List<Species> result = new ArrayList<>(arg.length());
                for (int i = 0; i < arg.length(); i++) {
                    JSONObject o = arg.getJSONObject(i);
                    int id = o.getInt("id");
                    Species s = Species.withID(id);
                    if (s != null) {
                        result.add(s);
                    } else {
                        L.debug("Unknown species id: " + id);
                    }
                }

                return Promise.with(result);
            }
        });
    }

    public Promise<JSONObject> userStatsForSpeciesID(long speciesID) {
        return jsonObjectPromise(getResource("/stats/me/species/" + speciesID));
    }

    public Promise<JSONObject> globalStatsForSpeciesID(long speciesID) {
        return jsonObjectPromise(getResource("/stats/species/" + speciesID));
    }

    /**
     * Cacheable; each array element becomes one SurveyPoint, kept in server order.
     */
    public Promise<List<SurveyPoint>> userSurveyPoints() {
        return jsonArrayPromise(getResource("/survey_points", null, true)).then(new Promise.Function<JSONArray, List<SurveyPoint>>() {
            @Override
            public Promise<List<SurveyPoint>> call(JSONArray arg) throws Exception {
                List<SurveyPoint> result = new ArrayList<>(arg.length());
                for (int i = 0; i < arg.length(); i++) {
                    JSONObject o = arg.getJSONObject(i);
                    SurveyPoint sp = new SurveyPoint(o);
                    result.add(sp);
                }

                return Promise.with(result);
            }
        });
    }

    public Promise<JSONArray> sharedSites() {
        return jsonArrayPromise(getResource("/shared_sites", null, true));
    }

    /**
     * Coordinates are turned into strings by concatenation, e.g. -37.8 becomes "-37.8". The
     * request is neither cached nor retried on 401.
     */
    public Promise<JSONArray> sharedSitesAtPoint(double lat, double lon) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", "" + lat);
        params.put("lon", "" + lon);
        return jsonArrayPromise(getResource("/shared_sites", params, false));
    }

    /**
     * The arguments arrive as y, x, z but the path orders them z/x/y: y=3, x=5, z=10 requests
     * /shared_sites/tile/10/5/3. Locale.ROOT keeps the digits ASCII.
     */
    public Promise<JSONArray> sharedSitesTile(int y, int x, int z) {
        return jsonArrayPromise(getResource(String.format(Locale.ROOT, "/shared_sites/tile/%d/%d/%d", z, x, y), null, true));
    }

    public Promise<JSONArray> areasAtPoint(double lat, double lon) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", "" + lat);
        params.put("lon", "" + lon);
        return jsonArrayPromise(getResource("/areas", params, false));
    }

    public Promise<JSONArray> nearbyTerritories(double lat, double lon) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", "" + lat);
        params.put("lon", "" + lon);
        return jsonArrayPromise(getResource("/powl/territories", params, false));
    }

    public Promise<JSONArray> quizResults(String quizID) {
        return jsonArrayPromise(getResource("/users/me/quiz_results/" + quizID));
    }

    /**
     * Yields true at the first result with passed=true, and false for an empty list. A result
     * without a passed key makes getBoolean throw inside the function.
     */
    public Promise<Boolean> passedQuiz(String quizID) {
        return quizResults(quizID).then(new Promise.Function<JSONArray, Boolean>() {
            @Override
            public Promise<Boolean> call(JSONArray arg) throws Exception {
                for (int i = 0; i < arg.length(); i++) {
                    JSONObject quiz = arg.getJSONObject(i);
                    if (quiz.getBoolean("passed")) {
                        return Promise.with(true);
                    }
                }

                return Promise.with(false);
            }
        });
    }

    /**
     * A malformed element stops the loop but keeps the ids read so far; the exception goes to
     * Sentry instead of failing the promise.
     */
    public Promise<List<Integer>> locallyCommonSpeciesIds(double lat, double lon) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", "" + lat);
        params.put("lon", "" + lon);
        return jsonArrayPromise(getResource("/species/common", params, false)).then(new Promise.Function<JSONArray, List<Integer>>() {
            @Override
            public Promise<List<Integer>> call(JSONArray arg) throws Exception {
                List<Integer> result = new ArrayList<>(arg.length());
                try {
                    for (int i = 0; i < arg.length(); i++) {
                        JSONObject s = arg.getJSONObject(i);
                        result.add(s.getInt("id"));
                    }
                } catch (JSONException e) {
                    Sentry.captureException(e);
                }
                return Promise.with(result);
            }
        });
    }

    /**
     * Rejects when no cookieburra is held. Otherwise no request is sent; it only builds
     * /api/auth/redirect?cb=...&redirect_uri=... with keys sorted and values URL-encoded.
     */
    public Promise<String> authenticatedRedirectURL(String redirectURI) {
        if (cookieburra == null) return Promise.rejectedWith(new ResponseException("Not logged in"));
        Map<String, String> params = new HashMap<>();
        params.put("cb", cookieburra);
        params.put("redirect_uri", redirectURI);
        return Promise.with(buildURL(getResourceBaseURL() + "/auth/redirect", params));
    }

    /**
     * The quiz ID is placed in the fragment without encoding.
     */
    public String quizURL(String quizID) {
        return getSiteBaseUrl() + "/app/quiz.html#in_app=true&quiz=" + quizID;
    }

    public String speciesImageURL(int speciesID, String imageName) {
        return getResourceBaseURL() + "/species_image/" + speciesID + "/" + imageName;
    }

    public String deleteAccountURL() {
        return getSiteBaseUrl() + "/delete-account";
    }

    /**
     * Bounds become xmin/ymin (southwest longitude/latitude) and xmax/ymax (northeast); with null
     * bounds only q is sent. Not cached.
     */
    public Promise<JSONArray> locationsForSearchText(String query, LatLngBounds bounds) {
        Map<String, String> params = new HashMap<>();
        params.put("q", query);
        if (bounds != null) {
            params.put("xmin", "" + bounds.southwest.longitude);
            params.put("ymin", "" + bounds.southwest.latitude);
            params.put("xmax", "" + bounds.northeast.longitude);
            params.put("ymax", "" + bounds.northeast.latitude);
        }
        return jsonArrayPromise(getResource("/search/location", params, false));
    }

    public Promise<JSONObject> sharedSite(int siteID, Map<String, String> queryParams) {
        return jsonObjectPromise(getResource("/shared_sites/" + siteID, queryParams, false));
    }

    /**
     * Any exception from serialising the survey becomes a rejected promise. On success the
     * server's body is discarded.
     */
    public Promise<Void> uploadSurvey(Survey s) {
        try {
            JSONObject surveyJSON = s.toJSON(true);
            return postJSON(getResourceBaseURL() + "/surveys", surveyJSON).then(Promise.Functions.voidify());
        } catch (Exception e) {
            L.error(e);
            return Promise.rejectedWith(e);
        }
    }

    /**
     * Token info is restored only when both the access and refresh tokens are stored. A
     * userInfoJSON that fails to parse leaves userInfo as it was instead of failing construction.
     */
    private void loadState() {
        SharedPreferences prefs = context.getSharedPreferences("birdata", Context.MODE_PRIVATE);
        String at = prefs.getString("accessToken", null);
        String rt = prefs.getString("refreshToken", null);
        tokenInfo = at == null || rt == null ? null : new OIDCClient.TokenResponse(at, rt, "");
        userID = prefs.getString("userID", null);
        cookieburra = prefs.getString("cookieburra", null);
        String ui = prefs.getString("userInfoJSON", null);
        if (ui != null) {
            try {
                userInfo = new JSONObject(ui);
            } catch (JSONException e) {
                L.error(e);
            }
        }
    }

    /**
     * Writes every key. In SharedPreferences a null value removes the key, so loadState later
     * reads it back as null. commit writes synchronously on the calling thread.
     */
    private void saveState() {
        SharedPreferences.Editor editor = context.getSharedPreferences("birdata", Context.MODE_PRIVATE).edit();
        editor.putString("accessToken", tokenInfo == null ? null : tokenInfo.getAccessToken());
        editor.putString("refreshToken", tokenInfo == null ? null : tokenInfo.getRefreshToken());
        editor.putString("userID", userID);
        editor.putString("cookieburra", cookieburra);
        editor.putString("userInfoJSON", userInfo != null ? userInfo.toString() : null);
        editor.commit();
    }



    /**
     * Only HEIC and JPEG get an extension. Null and every other type map to the empty string, so
     * the upload filename is then the bare UUID.
     */
    private static String extensionForContentType(String contentType) {
        contentType = Objects.requireNonNullElse(contentType, "");
        switch (contentType) {
            case "image/heic":
                return ".heic";
            case "image/jpeg":
                return ".jpg";
            default:
                return "";
        }
    }

    /**
     * Holds the server's answer from /uploads/remote: the URL and HTTP method for sending the
     * bytes, and the UUID that names and completes the upload. A missing key or bad URL is
     * rethrown unchecked from inside the then callback.
     */
    private static class UploadInfo {
        URL uploadURL;
        String uploadMethod;
        String uuid;
        String contentType;
        String fileExtension;

        UploadInfo(JSONObject json, String contentType) {
            this.fileExtension = extensionForContentType(contentType);

            try {
                this.uploadURL = new URL(json.getString("upload_url"));
                this.uploadMethod = json.getString("upload_method");
                this.uuid = json.getString("uuid");
                this.contentType = contentType;

            } catch (JSONException | MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * First upload step. It posts content_type and uuid through postJSON, so an expired token is
     * refreshed and the post retried.
     */
    private Promise<UploadInfo> uploadInfo(String contentType, UUID uuid) {
        try {
            JSONObject params = new JSONObject().put("content_type", contentType).put("uuid", uuid);
            return jsonObjectPromise(postJSON(getResourceBaseURL() + "/uploads/remote", params)).then(json -> Promise.with(new UploadInfo(json, contentType)));
        } catch (JSONException e) {
            return Promise.rejectedWith(e);
        }
    }

    /**
     * Runs in order: ask for an upload target, send the file there with the returned method, then
     * mark it complete. The promise yields the UUID the server returned in the first step.
     */
    public Promise<UUID> upload(File file, String contentType, UUID uuid) {
        return uploadInfo(contentType, uuid).then(info -> {

                // Sent through the shared client, so the request carries the User-Agent but no
                // cookieburra or Authorization header. The filename is the server UUID plus the
                // extension, e.g. "<uuid>.jpg" for image/jpeg.
                Request request = new Request.Builder().url(info.uploadURL)
                    .method(info.uploadMethod, RequestBody.create(file, MediaType.parse(contentType)))
                    .addHeader("Content-Type", contentType)
                    .addHeader("Content-Disposition", "attachment; filename=\"" + info.uuid + info.fileExtension + "\"")
                    .build();

                // The body is never read, so the response is closed here to release the connection
                // before the completion call.
                return response(request).then(response -> {
                    response.close();
                    return completeUpload(UUID.fromString(info.uuid));
                });
            }
        );
    }

    /**
     * Sent without the cookieburra and Authorization headers that get and postJSON add, and not
     * retried on 401.
     */
    private Promise<UUID> completeUpload(UUID uuid) {
        // An empty PUT signals completion.
        Request request = new Request.Builder().url(getResourceBaseURL() + "/uploads/remote/" + uuid.toString()).put(RequestBody.create(new byte[]{})).build();
        return response(request).then(response -> {
            response.close();
            return Promise.with(uuid);
        });
    }



    /**
     * Comes in two kinds. A connection failure (IOException constructor) sets connectionFailure
     * and leaves status at 0. An HTTP error carries status, body text, the response and, for a
     * JSON body, info. get uses this split to choose between cache fallback and token refresh.
     */
    public static class ResponseException extends Exception {
        public ResponseException(String message) {
            super(message);
        }
        public ResponseException(IOException e) {
            super(e);
            connectionFailure = true;
            userMessage = "Unable to connect to server";
        }

        public Response response;
        public int status;
        public String body;
        public JSONObject info;
        public String userMessage;
        public boolean connectionFailure;
    }

    private Promise<Response> response(Request request) {
        return response(client.newCall(request));
    }
    /**
     * Turns OkHttp's callback into a promise. A 2xx status fulfils with the unread response, which
     * the consumer must read or close. Any other status is rejected, e.g. 404 with a message
     * starting "Server responded with error [404".
     */
    public static Promise<Response> response(Call call) {
        return new Promise<Response>() {
            {
                call.enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        L.error(e);
                        ResponseException ex = new ResponseException(e);
                        reject(ex);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int status = response.code();

                        if (status >= 200 && status < 300) {
                            fulfill(response);
                        } else {
                            // This consumes the body, which OkHttp allows only once, so later
                            // readers use ex.body rather than ex.response.
                            String body = response.body().string();
                            ResponseException ex = new ResponseException("Server responded with error [" + status + " " + response.message() + "]\n" + body);
                            ex.response = response;
                            ex.status = status;
                            ex.body = body;
                            ex.userMessage = "Problem communicating with server";
                            L.debug(ex.status + ", " + ex.body);
                            try {
                                // A body that is not JSON leaves info null.
                                ex.info = new JSONObject(ex.body);
                            } catch (JSONException ignored) {}
                            reject(ex);
                        }
                    }
                });
            }
        };
    }

    /**
     * A non-null X-Birdata-Cookieburra header on a successful response replaces the stored value,
     * persists it and asks the download manager to update everything. The body text is returned
     * afterwards.
     */
    protected Promise<String> stringResponse(Request request) {
        return response(request).thenAsync(executorService, new Promise.Function<Response, String>() {
            @Override
            public Promise<String> call(Response response) throws Exception {

                String cb = response.header("X-Birdata-Cookieburra");
                if (cb != null) {
                   cookieburra = cb;
                    saveState();
                    BirdataApplication.instance.downloadManager.updateAll();
                }
                return Promise.with(response.body().string());
            }
        });
    }

    /**
     * Copies the set into a list and sorts it, leaving the set untouched.
     */
    private static <T extends Comparable<? super T>> List<T> sortedSet(Set<T> set) {
        List<T> list = new ArrayList<>(set);
        Collections.sort(list);
        return list;
    }

    /**
     * Returns the base unchanged for null params; an empty map also yields the bare base, since no
     * "?" is appended. Example: {lon=145.1, lat=-37.8} becomes base?lat=-37.8&lon=145.1.
     */
    private String buildURL(String baseURL, Map<String, String> queryParams) {
        if (queryParams == null) return baseURL;

        try {
            StringBuilder builder = new StringBuilder(baseURL);
            boolean isFirstParam = true;
            for (String key : sortedSet(queryParams.keySet())) {
                //keys are sorted so the same params always give the same URL (and cache key)
                if (isFirstParam) {
                    builder.append("?");
                    isFirstParam = false;
                } else {
                    builder.append("&");
                }

                builder.append(URLEncoder.encode(key, "UTF-8"));
                builder.append("=");
                builder.append(URLEncoder.encode(queryParams.get(key), "UTF-8"));
            }

            return builder.toString();
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new RuntimeException(e);
        }
    }

    /**
     * Shorthand for an uncached GET with no query.
     */
    private Promise<String> getResource(String path) {
        return getResource(path, null, false);
    }

    private Promise<String> getResource(String path, Map<String, String> queryParams, boolean cacheable) {
        return get(getResourceBaseURL() + path, queryParams, cacheable);
    }

    /**
     * Unlike get, it sends no cookieburra, auth-mode or Authorization header, and it never caches
     * or retries.
     */
    public Promise<String> getPublic(String path, Map<String, String> queryParams) {
        String url = buildURL(getResourceBaseURL() + path, queryParams);

        Request.Builder builder = new Request.Builder().url(url);

        return this.stringResponse(builder.build());
    }

    private Promise<String> get(String baseURL, Map<String, String> queryParams, boolean cacheable) {
        String url = buildURL(baseURL, queryParams);

        // Without a stored cookieburra, the header carries the literal "please".
        Request.Builder builder = new Request.Builder().url(url)
            .header("X-Birdata-Cookieburra", cookieburra != null ? cookieburra : "please")
            .header("X-Birdata-Auth-Mode", "prod");
        if (tokenInfo != null) builder = builder.header("Authorization", "Bearer " + tokenInfo.getAccessToken());
        Promise<String> promise = this.stringResponse(builder.build());

        // The cache key is Util.md5 of the full URL, query included, so each parameter combination
        // has its own entry. A success overwrites the entry. A connection failure returns the
        // cached body if one exists. A 401 refreshes the token and repeats the whole get,
        // rebuilding the headers. Anything else rethrows the error.
        if (cacheable) {
            String cacheKey = Util.md5(url);
            return promise.success(value -> cacheStore.put(cacheKey, value)).caught(ResponseException.class, e -> {
                    if (e.connectionFailure) {
                        //give cached value...
                        if (cacheStore.containsKey(cacheKey)) {
                            L.debug("Return cached value for " + url);
                            return Promise.with(cacheStore.get(cacheKey));
                        }
                    } else if (e.status == 401) {
                        return refreshTokenInfo().then(v -> get(baseURL, queryParams, cacheable));
                    }

                    throw e;
                });
        } else {
            return promise;
        }
    }

    public static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * On 401, postJSON refreshes the token and calls itself, building a fresh request with the new
     * access token. Every other error is rethrown, and nothing is cached.
     */
    private Promise<String> postJSON(String url, JSONObject json) {
        Request.Builder builder = new Request.Builder().url(url)
            .header("X-Birdata-Cookieburra", cookieburra != null ? cookieburra : "please")
            .header("X-Birdata-Auth-Mode", "prod")
            .post(RequestBody.create(json.toString(), JSON));
        if (tokenInfo != null) builder = builder.header("Authorization", "Bearer " + tokenInfo.getAccessToken());
        return this.stringResponse(builder.build())
            .caught(ResponseException.class, e -> {
                if (e.status != 401) throw e;

                return refreshTokenInfo().then(v -> postJSON(url, json));
            });
    }

    /**
     * Trades the stored refresh token for new token info, which later requests use; tokenInfo must
     * be non-null when this is called.
     */
    private Promise<Void> refreshTokenInfo() {
        return OIDCClient.Companion.getINSTANCE().getToken(tokenInfo.getRefreshToken()).then(tokenInfo -> {
            this.tokenInfo = tokenInfo;
            return Promise.with(null);
        });
    }

    /**
     * A body that is not a JSON object makes the constructor throw inside the function passed to
     * then.
     */
    private static Promise<JSONObject> jsonObjectPromise(Promise<String> string) {
        return string.then(new Promise.Function<String, JSONObject>() {
            @Override
            public Promise<JSONObject> call(String arg) throws Exception {
                return Promise.with(new JSONObject(arg));
            }
        });
    }

    /**
     * A body that is not a JSON array makes the constructor throw inside the function passed to
     * then.
     */
    private static Promise<JSONArray> jsonArrayPromise(Promise<String> string) {
        return string.then(new Promise.Function<String, JSONArray>() {
            @Override
            public Promise<JSONArray> call(String arg) throws Exception {
                return Promise.with(new JSONArray(arg));
            }
        });
    }

    /**
     * Backed by the birdata-cache directory under the app's cache dir. The system may clear that
     * directory, so the offline fallback can find nothing.
     */
    private final FileStore cacheStore;

}
