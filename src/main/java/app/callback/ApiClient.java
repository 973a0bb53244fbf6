/*
 * Builds and sends the app's HTTP calls through one shared OkHttpClient. GET requests for the
 * last-update date, the top list and the country code go to URLs put together from string
 * resources. Their answers go to callbacks that are handed this client, which exposes a SyncTasks
 * built over the given database. The favourite and listen posts are static, need no instance, and
 * only log their outcome. Every request passes through prepareRequest, so all carry the same
 * Accept and User-Agent headers. Calls are enqueued, so callbacks run on OkHttp threads, not the
 * caller's.
 */
package app.callback;

import android.content.Context;
import android.util.Log;

import com.priveria.radioindonesia.R;

import java.io.IOException;

import app.db.StationsDatabase;
import app.db.SyncTasks;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Requests to the app's API: the three sync requests of the splash screen and the posts of
 * favourites and listens.
 */
public class ApiClient {

    /**
     * Shared by every instance and by the static posts, so all calls use one OkHttp connection
     * pool and dispatcher.
     */
    public static OkHttpClient httpClient = new OkHttpClient();

    public Context context;
    public SyncTasks syncTasks;

    public ApiClient(Context context, StationsDatabase database) {
        // Keeps the application context, so a client made by an activity does not hold that
        // activity.
        this.context = context.getApplicationContext();
        // The SyncTasks constructor queries the database for the stored last-update date, so
        // building a client does a database read on the calling thread.
        this.syncTasks = new SyncTasks(database, this);
    }

    /** Adds the headers that every request of the app carries. */
    public static Request prepareRequest(Request request) {
        // header replaces any existing value of that name rather than adding a second one.
        return request.newBuilder()
                .header("Accept", "application/json")
                .header("User-Agent", "com.priveria.radioindonesia/4.9.323")
                .build();
    }

    public void runGetLastUpdate() {
        get(paisUrl("/last_update"), new LastUpdateCallback(this));
    }

    public void runGetTopEmisoras() {
        get(paisUrl("/top"), new TopStationsCallback(this));
    }

    public void runGetCountryCode() {
        get(context.getString(R.string.api_domain) + "/" + context.getString(R.string.api_version) + "/country", new CountryCodeCallback(this));
    }

    public static void postFavorite(String url, Boolean isFavorite) {
        // Sends form field favorita as "true" or "false"; a null isFavorite throws
        // NullPointerException before anything is sent.
        post(url, new FormBody.Builder().add("favorita", isFavorite.toString()).build());
    }

    public static void postListen(String url) {
        // An empty form body still makes this a POST rather than a GET.
        post(url, new FormBody.Builder().build());
    }

    /**
     * Joins domain, version and country resources, e.g. domain D, version V, country P and path
     * "/top" give D/V/pais/P/top.
     */
    private String paisUrl(String path) {
        return context.getString(R.string.api_domain) + "/" + context.getString(R.string.api_version) + "/pais/"
                + context.getString(R.string.api_pais) + path;
    }

    private void get(String url, Callback callback) {
        httpClient.newCall(prepareRequest(new Request.Builder().url(url).build())).enqueue(callback);
    }

    private static void post(String url, FormBody body) {
        Request request = prepareRequest(new Request.Builder().url(url).post(body).build());
        httpClient.newCall(request).enqueue(new LogCallback());
    }

    /** Only logs the outcome of a post; the app does not wait for it. */
    public static class LogCallback implements Callback {

        @Override
        public void onFailure(Call call, IOException e) {
            Log.w("HttpRequestOK.class", "IOException " + call.request().url() + " " + e.getMessage());
        }

        @Override
        public void onResponse(Call call, Response response) {
            Log.i("HttpRequestOK.class", call.request().url() + " " + response.code());
            // The body is never read; closing the response returns its connection to the pool.
            response.close();
        }
    }
}
