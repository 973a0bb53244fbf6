package app.callback;

import android.content.Context;
import android.util.Log;

import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.SplashActivity;

import h8.a0_2;
import h8.e_2;
import h8.f_2;
import h8.s_2;
import h8.w_2;
import h8.y_2;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import app.db.StationsDatabase;
import app.db.SyncTasks;
import app.util.UtilData;

/**
 * Checks the server's last update time and decides whether to download the station list again. A
 * failure here sets emisorasReady, because this step stands in for the station list in the join.
 */
public final class LastUpdateCallback implements f_2 {

    public final ApiClient holder;

    public LastUpdateCallback(ApiClient holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(e_2 call, IOException e) {
        Log.w("HttpRequestOK.class", "IOException try call.runGetLastUpdate " + e.getMessage());
        StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
        database.emisorasReady = true;
        if (database.topReady) {
            ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
        }
    }

    @Override
    public final void onResponse(e_2 call, a0_2 response) {
        // A non-success status is only logged. The status check below decides the outcome.
        if (!response.i()) {
            try {
                throw new IOException("Unexpected code.runGetLastUpdate" + response);
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetLastUpdate" + errorMessage);
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + errorMessage + "Response - \n" + response.m + response.o + response.p);
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetLastUpdate" + e.toString());
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + e.toString() + "Response - \n" + response.m + response.o + response.p);
                }
            }
        }

        s_2 headers = response.o;

        // The header array is flat name and value pairs, so half its length is the header count.
        for (int i = 0; i < headers.j.length / 2; i++) {
            Log.i("HttpRequestOK.class", headers.b(i) + ": " + headers.g(i));
        }


        if (response.m == 200) {
            SyncTasks syncTasks = (SyncTasks) holder.syncTasks;
            String data = null;
            StationsDatabase database = syncTasks.database;

            try {
                data = response.p.p();

            }
            catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + errorMessage);
                    UtilData.logError(database.context, "DbController.onLastUpdateReponse.IOException", errorMessage);
                } else {
                    Log.w("DBController.class", "DbController.onLastUpdateReponse.IOException" + e.toString());
                    UtilData.logError(database.context,"DbController.onLastUpdateReponse.IOException" , "Exception-" + e.toString() + "Response - \n" + response.m + response.o + response.p);
                }
            }
            Date myDate = UtilData.parseDate(database.context, data);
            // A full download runs only when the parsed date is non-null and strictly later than
            // the stored lastUpdate. Equal or older dates mean the local data is current.
            if (myDate != null && myDate.after(syncTasks.lastUpdate)) {
                // the server has newer data: download the full station list
                ApiClient apiClient = syncTasks.apiClient;
                Context context = apiClient.context;
                String url = context.getResources().getString(R.string.api_domain) + "/"
                        + context.getResources().getString(R.string.api_version) + "/pais/"
                        + context.getResources().getString(R.string.api_pais) + "/emisoras";
                w_2.a_2 clientBuilder = new w_2.a_2();
                TimeUnit unit = TimeUnit.MILLISECONDS;
                // Timeouts are 5 s to connect and 10 s to read. They are logged below from client
                // fields.
                clientBuilder.a(5000L, unit);
                clientBuilder.b(10000L, unit);
                w_2 client = new w_2(clientBuilder);
                y_2.a_2 requestBuilder = new y_2.a_2();
                requestBuilder.f(url);
                requestBuilder.e("GET", null);
                y_2 request = ApiClient.prepareRequest(requestBuilder.b());
                Log.d("HttpRequestOK.class", "MS connect " + client.F + " Ms Read " + client.G);
                // The request is asynchronous. StationListCallback then sets emisorasReady and
                // completes the join, so this path leaves the flag unset.
                client.a(request).d(new StationListCallback(apiClient));
            } else {
                // No newer data exists, so the station part is done without a download and counts
                // as ready rather than incomplete.
                database.emisorasReady = true;
                if (database.topReady) {
                    ((SplashActivity.SyncCallback) database.listener).onDataReady();
                }
            }

        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json.runGetLastUpdate" + response.m);
            UtilData.logError(holder.context, "HttpRequestOK.class.runGetLastUpdate : Invalid code in json", "Code in json - " + response.m + response.o + response.p);
            StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
            database.emisorasReady = true;
            if (database.topReady) {
                ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
            }
        }
    }
}
