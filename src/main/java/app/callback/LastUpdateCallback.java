/*
 * Handles the reply to the last-update check that comes before any station download. A 200 body is
 * parsed into a date by UtilData.parseDate and compared with SyncTasks.lastUpdate. When the
 * server's date is newer, a GET for the full station list is enqueued and its reply goes to
 * StationListCallback. Every other outcome sets StationsDatabase.emisorasReady and, if topReady is
 * already set by the favorites request, tells the splash listener whether data is ready or
 * incomplete. The two flags work as a join: whichever of the station and favorites paths sets its
 * flag second notifies the listener.
 */
package app.callback;

import android.content.Context;
import android.util.Log;

import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.SplashActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.db.StationsDatabase;
import app.db.SyncTasks;
import app.util.UtilData;

public final class LastUpdateCallback implements Callback {

    /**
     * Carries the Context and the SyncTasks whose database holds the readiness flags and the
     * listener.
     */
    public final ApiClient holder;

    public LastUpdateCallback(ApiClient holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.w("HttpRequestOK.class", "IOException try call.runGetLastUpdate " + e.getMessage());
        // A transport failure still marks the station side as done so the splash sequence is not
        // left waiting. If the favorites side has also finished, the result is reported as
        // incomplete.
        StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
        database.emisorasReady = true;
        if (database.topReady) {
            ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // A status outside 200–299 is only logged here; the check against 200 further down chooses
        // the outcome.
        if (!response.isSuccessful()) {
            try {
                throw new IOException("Unexpected code.runGetLastUpdate" + response);
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetLastUpdate" + errorMessage);
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + errorMessage + "Response - \n" + response.code() + response.headers() + response.body());
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetLastUpdate" + e.toString());
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }
        }

        Headers headers = response.headers();

        for (int i = 0; i < headers.size(); i++) {
            Log.i("HttpRequestOK.class", headers.name(i) + ": " + headers.value(i));
        }


        if (response.code() == 200) {
            SyncTasks syncTasks = (SyncTasks) holder.syncTasks;
            String data = null;
            StationsDatabase database = syncTasks.database;

            try {
                // string() reads the whole body and closes it. If reading fails, data stays null
                // and the null-data branch below handles it.
                data = response.body().string();

            }
            catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + errorMessage);
                    UtilData.logError(database.context, "DbController.onLastUpdateReponse.IOException", errorMessage);
                } else {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + e.toString());
                    UtilData.logError(database.context,"DbController.onLastUpdateReponse.IOException" , "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }
            // The raw body, or null when it could not be read, is passed on. A readable body that
            // yields no date, or a date that is not newer, falls to the final branch and counts as
            // up to date.
            Date myDate = UtilData.parseDate(database.context, data);
            // after() is strict, so an equal timestamp means nothing changed. This branch does not
            // set emisorasReady; StationListCallback sets it when the download finishes.
            if (myDate != null && myDate.after(syncTasks.lastUpdate)) {
                // the server has newer data: download the full station list
                ApiClient apiClient = syncTasks.apiClient;
                Context context = apiClient.context;
                // Builds the URL from string resources as
                // <api_domain>/<api_version>/pais/<api_pais>/emisoras; for example, the values
                // "d", "v1" and "x" give "d/v1/pais/x/emisoras".
                String url = context.getResources().getString(R.string.api_domain) + "/"
                        + context.getResources().getString(R.string.api_version) + "/pais/"
                        + context.getResources().getString(R.string.api_pais) + "/emisoras";
                OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // The connect timeout is 5 seconds and the read timeout is 10 seconds, both set on
                // a client built only for this call.
                clientBuilder.connectTimeout(5000L, unit);
                clientBuilder.readTimeout(10000L, unit);
                OkHttpClient client = clientBuilder.build();
                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(url);
                requestBuilder.method("GET", null);
                Request request = ApiClient.prepareRequest(requestBuilder.build());
                Log.d("HttpRequestOK.class", "MS connect " + client.connectTimeoutMillis() + " Ms Read " + client.readTimeoutMillis());
                // enqueue returns at once. The station list arrives later on an OkHttp thread in
                // StationListCallback.
                client.newCall(request).enqueue(new StationListCallback(apiClient));
            } else if (data == null) {
                // The body could not be read, so whether newer data exists is unknown.
                database.emisorasReady = true;
                if (database.topReady) {
                    ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
                }
            } else {
                // Stored data is current, so the station side is finished and counts as ready.
                database.emisorasReady = true;
                if (database.topReady) {
                    ((SplashActivity.SyncCallback) database.listener).onDataReady();
                }
            }

        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json.runGetLastUpdate" + response.code());
            UtilData.logError(holder.context, "HttpRequestOK.class.runGetLastUpdate : Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
            // The body is not read on this path, so closing it releases the connection.
            response.close();
            // This ends the same way as onFailure: the flag is set, and the result is incomplete
            // if the favorites side is done.
            StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
            database.emisorasReady = true;
            if (database.topReady) {
                ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
            }
        }
    }
}
