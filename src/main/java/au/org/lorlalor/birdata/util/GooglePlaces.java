/*
 * Calls the Places web service through one shared OkHttpClient and turns its JSON into small
 * result objects. autocomplete and details build a URL under a base address taken from a system
 * property, pass it to get, and map the parsed JSON in a then step. get enqueues the call, checks
 * both the HTTP code and the service's status field, and settles a Promise from OkHttp's callback
 * thread. The API key is read from a string resource on each call, which is why a Context is
 * passed in.
 */
package au.org.lorlalor.birdata.util;

import android.content.Context;

import au.org.lorlalor.birdata.R;

import com.google.android.gms.maps.model.LatLngBounds;
import com.renlevan.promise.Promise;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Google Places web service: Place Autocomplete and Place Details, both JSON.
 */
public class GooglePlaces {

    public enum Type {
        /**
         * In the Places API, "(cities)" is a type collection, and it is written with the
         * parentheses.
         */
        CITIES("(cities)"),
        ADDRESS("address");

        /**
         * This value is sent as the "types" query parameter.
         */
        final String apiValue;

        Type(String apiValue) {
            this.apiValue = apiValue;
        }
    }

    public static class Prediction {
        /**
         * The place id, which details() takes.
         */
        public String id;
        public String name;
    }

    public static class PlaceDetails {
        public double lat;
        public double lon;
        /**
         * In the order Util.boundsFromArray reads: southwest longitude, southwest latitude,
         * northeast longitude, northeast latitude. Null when the place has no viewport.
         */
        public double[] viewport;
    }

    /**
     * One client serves every request, so its connection pool and dispatcher are shared.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Read each time, so the setting can be changed while running.
     */
    private static String baseURL() {
        return System.getProperty("birdata.places.url", "https://maps.googleapis.com/maps/api/place");
    }

    /**
     * Predictions are biased towards bounds when it is given.
     */
    public static Promise<List<Prediction>> autocomplete(Context ctx, Type type, String input, LatLngBounds bounds) {
        // HttpUrl.get throws IllegalArgumentException when the configured base is not an http or
        // https URL. The builder percent-encodes the query values, including the user's input.
        HttpUrl.Builder url = HttpUrl.get(baseURL() + "/autocomplete/json").newBuilder()
                .addQueryParameter("input", input)
                .addQueryParameter("types", type.apiValue)
                .addQueryParameter("key", ctx.getString(R.string.google_api_key));
        if (bounds != null) {
            // Locale.US keeps '.' as the decimal mark on any device. %f prints six decimals,
            // south-west corner first, latitude before longitude, for example
            // "rectangle:-38.000000,144.000000|-37.000000,145.000000".
            url.addQueryParameter("locationbias", String.format(Locale.US, "rectangle:%f,%f|%f,%f",
                    bounds.southwest.latitude, bounds.southwest.longitude,
                    bounds.northeast.latitude, bounds.northeast.longitude));
        }

        return get(url.build()).then(new Promise.Function<JSONObject, List<Prediction>>() {
            @Override
            public Promise<List<Prediction>> call(JSONObject json) throws Exception {
                // optJSONArray returns null when the field is missing, as it can be with
                // ZERO_RESULTS, and this gives an empty list. getString throws JSONException for a
                // prediction that lacks either field.
                JSONArray predictions = json.optJSONArray("predictions");
                List<Prediction> result = new ArrayList<>();
                if (predictions != null) {
                    for (int i = 0; i < predictions.length(); i++) {
                        JSONObject p = predictions.getJSONObject(i);
                        Prediction prediction = new Prediction();
                        prediction.id = p.getString("place_id");
                        prediction.name = p.getString("description");
                        result.add(prediction);
                    }
                }
                return Promise.with(result);
            }
        });
    }

    public static Promise<PlaceDetails> details(Context ctx, String placeID) {
        // The fields parameter limits the reply to geometry, which is all this code reads.
        HttpUrl url = HttpUrl.get(baseURL() + "/details/json").newBuilder()
                .addQueryParameter("place_id", placeID)
                .addQueryParameter("fields", "geometry")
                .addQueryParameter("key", ctx.getString(R.string.google_api_key))
                .build();

        return get(url).then(new Promise.Function<JSONObject, PlaceDetails>() {
            @Override
            public Promise<PlaceDetails> call(JSONObject json) throws Exception {
                // A ZERO_RESULTS reply passes get's status check, but any reply lacking result or
                // geometry makes getJSONObject throw here.
                JSONObject geometry = json.getJSONObject("result").getJSONObject("geometry");
                JSONObject location = geometry.getJSONObject("location");
                PlaceDetails details = new PlaceDetails();
                details.lat = location.getDouble("lat");
                details.lon = location.getDouble("lng");
                JSONObject viewport = geometry.optJSONObject("viewport");
                if (viewport != null) {
                    JSONObject sw = viewport.getJSONObject("southwest");
                    JSONObject ne = viewport.getJSONObject("northeast");
                    // Latitude and longitude are swapped into the longitude-first order that the
                    // viewport field documents.
                    details.viewport = new double[] {
                            sw.getDouble("lng"), sw.getDouble("lat"),
                            ne.getDouble("lng"), ne.getDouble("lat")
                    };
                }
                return Promise.with(details);
            }
        });
    }

    /**
     * The body is read and parsed on OkHttp's thread. A failed request, an HTTP error or a status
     * other than OK or ZERO_RESULTS rejects the promise.
     */
    private static Promise<JSONObject> get(HttpUrl url) {
        final Promise<JSONObject> promise = new Promise<>();
        Request request = new Request.Builder().url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is logged before the promise is rejected with the same
                // exception.
                L.error(e);
                promise.reject(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is read before the success check, so an HTTP error message includes
                    // it; string() reads the whole body into memory.
                    String body = response.body().string();
                    if (!response.isSuccessful()) {
                        promise.reject(new IOException("Places request failed [" + response.code() + " " + response.message() + "]\n" + body));
                        return;
                    }
                    JSONObject json = new JSONObject(body);
                    // optString gives "" when status is missing, and such a reply is rejected.
                    String status = json.optString("status");
                    if (status.equals("OK") || status.equals("ZERO_RESULTS")) {
                        promise.fulfill(json);
                    } else {
                        promise.reject(new IOException("Places request failed [" + status + "] " + json.optString("error_message")));
                    }
                } catch (JSONException e) {
                    promise.reject(e);
                } finally {
                    // The finally block closes the response on every path, the early return after
                    // an HTTP error included.
                    response.close();
                }
            }
        });
        return promise;
    }
}
