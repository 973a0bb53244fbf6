/*
 * Handles the reply to the favorites request, the half of the splash sync that joins the station
 * path through the topReady and emisorasReady flags on StationsDatabase. A 200 body whose JSON
 * code is also 200 becomes a list of StationFav entries. These replace the rows of the
 * emi_favorita table, one insertFavorite call per entry. Every failure on the 200 path gives an
 * empty list rather than null, and an empty list counts as failure: the table is left as it is,
 * and the listener is told data is incomplete if the station side has finished.
 */
package app.callback;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.priveria.radioindonesia.SplashActivity;
import com.priveria.radioindonesia.stations.StationFav;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.StationsDatabase;
import app.db.SyncTasks;
import app.util.UtilData;

public final class TopStationsCallback implements Callback {

    /**
     * Supplies the Context and the SyncTasks holding the StationsDatabase and its flags.
     */
    public final ApiClient holder;

    public TopStationsCallback(ApiClient holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.w("HttpRequestOK.class", "IOException try call.runGetTopEmisoras " + e.getMessage());
        // Marks the favorites side done without touching stored favorites. If the station side has
        // finished, the result is reported as incomplete.
        StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
        database.topReady = true;
        if (database.emisorasReady) {
            ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // On the 200 path every branch assigns this, and a failure assigns an empty list, never
        // null.
        ArrayList<StationFav> estaciones;

        // A status outside 200–299 is only logged; the check against 200 below decides what
        // happens.
        if (!response.isSuccessful()) {
            try {
                throw new IOException("Unexpected code.runGetTopEmisoras" + response);
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + errorMessage);
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + errorMessage + "Response - \n" + response.code() + response.headers() + response.body());
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetTopEmisoras", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }
        }

        Headers headers = response.headers();

        for (int i = 0; i < headers.size(); i++) {
            Log.i("HttpRequestOK.class", headers.name(i) + ": " + headers.value(i));
        }


        if (response.code() == 200) {
            SyncTasks topSync = (SyncTasks) holder.syncTasks;
            String data = null;
            try {
                // Reads and closes the body. If reading fails, data stays null and the list
                // becomes empty.
                data = response.body().string();
            }
            catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("DBController.class", "DbController.onGetTopEmisorasResponse.IOException" + errorMessage);
                    UtilData.logError(topSync.database.context, "DbController.onGetTopEmisorasResponse.IOException", errorMessage);
                } else {
                    Log.w("DBController.class", "DbController.onGetTopEmisorasResponse.IOException" + e.toString());
                    UtilData.logError(topSync.database.context,"DbController.onGetTopEmisorasResponse.IOException" , "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }

            StationsDatabase database = topSync.database;
            // The flag is set before parsing and storing, so StationListCallback can treat this
            // side as finished while favorites are still being written.
            database.topReady = true;
            Context context = database.context;
            if (data != null) {
                try {
                    JSONObject responseJSON = new JSONObject(data);

                    int codigoJson = responseJSON.getInt("code");
                    ArrayList<StationFav> estacionesFound;
                    switch (codigoJson) {
                        case 200:
                            JSONArray jsonArray = responseJSON.getJSONArray("data");
                            estacionesFound = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_obj = jsonArray.getJSONObject(i);
                                // idEmiFavorita, nombre, url, imagen and favorita are all
                                // required. Any missing or mistyped value throws JSONException and
                                // empties the whole list.
                                int idEmiFav = json_obj.getInt("idEmiFavorita");
                                // Encodes to UTF-8 and decodes with the platform default, which is
                                // UTF-8 on Android, so the text comes back unchanged. This is why
                                // UnsupportedEncodingException must be caught.
                                String nombreFav = new String(json_obj.getString("nombre").getBytes("UTF-8"));
                                String urlFav = new String(json_obj.getString("url").getBytes("UTF-8"));
                                String imagenFav = new String(json_obj.getString("imagen").getBytes("UTF-8"));
                                int featuredFav = json_obj.getInt("favorita");
                                StationFav favorita = new StationFav(idEmiFav, featuredFav, nombreFav, urlFav, imagenFav);
                                estacionesFound.add(favorita);
                            }
                            estaciones = estacionesFound;
                            break;

                        default:
                            Log.w("Utildata.class", "UtilData.jsonToStationList.Invalid code in json" + codigoJson);
                            UtilData.logError(context,"UtilData.jsonToStationList.Invalid code in json", Integer.toString(codigoJson));
                            // A JSON code other than 200 gives an empty list, which is later
                            // treated as failure.
                            estaciones = new ArrayList<>();
                            break;
                    }

                } catch (JSONException e) {
                    String msg = e.getMessage();
                    Log.w("Utildata.class", "UtilData.jsonToStationFavList.JSONException.Exception:" + msg + "." + "Data:" + data);
                    UtilData.logError(context, "UtilData.jsonToStationFavList.JSONException.Exception:", msg + "." + "Data:" + data);
                    estaciones = new ArrayList<>();
                } catch (UnsupportedEncodingException e) {
                    String msg = e.getMessage();
                    Log.w("Utildata.class", "UtilData.jsonToStationList.UnsupportedEncodingException" + msg);
                    UtilData.logError(context,"UtilData.jsonToStationList.UnsupportedEncodingException", msg);
                    estaciones = new ArrayList<>();
                }
            } else {
                estaciones = new ArrayList<>();
            }

            boolean success;
            // An empty result leaves the stored favorites untouched rather than wiping them, and
            // is reported as incomplete data.
            if (estaciones.size() > 0) {
                // Only the delete runs under the lock on the SQLiteDatabase instance. The inserts
                // come after it, each through insertFavorite.
                SQLiteDatabase db = database.getWritableDatabase();
                synchronized (db) {
                    // The where clause "1" matches every row, so all old favorites go before the
                    // new ones are added.
                    db.delete("emi_favorita","1", null);
                }
                for (int i=0; i< estaciones.size(); i++) {
                    // Entries are inserted in the order the server listed them, one row per
                    // StationFav.
                    database.insertFavorite((StationFav)estaciones.toArray()[i]);
                    Log.i("DBController.class", "Inserting emifav" + ((StationFav)estaciones.toArray()[i]).idEmiFavorita);
                }
                success = true;
            } else {
                success = false;
                Log.i("DBController.class", "La lista de emisoras estaba vacía");
            }
            // success is true only when at least one favorite was parsed. For example,
            // {"code":200,"data":[]} gives size 0, skips the delete and reports incomplete.
            if (success) {
                if (topSync.database.emisorasReady) {
                    ((SplashActivity.SyncCallback) topSync.database.listener).onDataReady();
                }
            } else if (topSync.database.emisorasReady) {
                ((SplashActivity.SyncCallback) topSync.database.listener).onDataIncomplete();
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json.runGetTopEmisoras" + response.code());
            UtilData.logError(holder.context, "HttpRequestOK.class.runGetTopEmisoras: Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
            // The body is not read on this path, so closing it releases the connection.
            response.close();
            StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
            // A non-200 status ends like onFailure: the flag is set and the result is incomplete
            // if the station side is done.
            database.topReady = true;
            if (database.emisorasReady) {
                ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
            }
        }
    }
}
