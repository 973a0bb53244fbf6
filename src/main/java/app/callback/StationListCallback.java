/*
 * Handles the reply to the full station-list download started by LastUpdateCallback. A 200 body is
 * parsed as JSON whose own "code" must also be 200. Each entry of "data" becomes a Station, and
 * the list is passed to StationsDatabase.replaceStations. The server date from the same body is
 * written to the single-row last_update table only when replaceStations reports success, and the
 * listener is then told data is ready. Every path through onFailure and onResponse sets
 * emisorasReady and then signals the splash listener only if topReady is already set, so the
 * listener is notified by whichever of this callback and TopStationsCallback finishes second.
 */
package app.callback;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.priveria.radioindonesia.SplashActivity;
import com.priveria.radioindonesia.stations.Station;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.Response;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.db.SyncTasks;
import app.db.StationsDatabase;
import app.util.UtilData;

public final class StationListCallback implements Callback {

    /**
     * Supplies the Context and the SyncTasks holding the StationsDatabase and its flags.
     */
    public final ApiClient holder;

    public StationListCallback(ApiClient holder) {
        this.holder = holder;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        Log.w("HttpRequestOK.class", "IOException try call.runGetEmisoras " + e.getMessage());
        // The download failed, so nothing is written and the stations already stored stay as they
        // are. The station side is marked done, and the result is reported as incomplete if the
        // favorites side has finished.
        StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
        database.emisorasReady = true;

        if (database.topReady) {
            ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        // A status outside 200–299 is only logged; the check against 200 below decides what
        // happens.
        if (!response.isSuccessful()) {
            try {
                throw new IOException("Unexpected code.runGetEmisoras" + response);
            } catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + errorMessage);
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetEmisoras", "Exception-" + errorMessage + "Response - \n" + response.code() + response.headers() + response.body());
                } else {
                    Log.w("HttpRequestOK.class", "IOException Unexpected code.runGetEmisoras" + e.toString());
                    UtilData.logError(holder.context, "HttpRequestOK.class : IOException Unexpected code :.runGetEmisoras", "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }
        }

        Headers headers = response.headers();

        for (int i = 0; i < headers.size(); i++) {
            Log.i("HttpRequestOK.class", headers.name(i) + ": " + headers.value(i));
        }


        if (response.code() == 200) {
            SyncTasks emisorasSync = (SyncTasks) holder.syncTasks;
            StationsDatabase database = emisorasSync.database;
            // The flag is set before the list is parsed and stored, so TopStationsCallback can
            // treat the station side as finished while this method is still writing.
            database.emisorasReady = true;

            String lastUpdate;
            String data = null;
            try {
                // Reads and closes the body. If reading fails, data stays null and the list ends
                // up null.
                data = response.body().string();
            }
            catch (IOException e) {
                String errorMessage = e.getMessage();
                if (errorMessage != null) {
                    Log.w("DBController.class", "DbController.onGetEmisorasResponse.IOException" + errorMessage);
                    UtilData.logError(database.context, "DbController.onGetEmisorasResponse.IOException", errorMessage);
                } else {
                    Log.w("DBController.class", "DbController.onGetEmisorasResponse.IOException" + e.toString());
                    UtilData.logError(database.context,"DbController.onGetEmisorasResponse.IOException" , "Exception-" + e.toString() + "Response - \n" + response.code() + response.headers() + response.body());
                }
            }
            // data may be null here if the body could not be read; parseDate then returns null.
            Date myDate = UtilData.parseDate(database.context, data);

            Context context = database.context;
            ArrayList<Station> estaciones;
            if (data != null ) {
                try {
                    // Malformed text throws JSONException, which is caught below with the raw data
                    // written to the log.
                    JSONObject responseJSON = new JSONObject(data);

                    // The JSON carries its own "code" field separate from the HTTP status. Only
                    // 200 yields stations, and any other value gives no list.
                    int codigoJson = responseJSON.getInt("code");
                    ArrayList<Station> estacionesFound;
                    switch (codigoJson) {
                        case 200:
                            // A missing "data", or any entry missing id, nombre, url, imagen or
                            // geoblocked, throws JSONException and discards the whole list, not
                            // just that entry.
                            JSONArray jsonArray = responseJSON.getJSONArray("data");
                            estacionesFound = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject json_obj = jsonArray.getJSONObject(i);
                                int id = json_obj.getInt("id");
                                // Encodes to UTF-8 bytes and decodes with the platform default
                                // charset, which is UTF-8 on Android, so the text comes back
                                // unchanged. Naming the charset is why
                                // UnsupportedEncodingException has to be caught.
                                String nombre = new String(json_obj.getString("nombre").getBytes("UTF-8"));
                                String url = new String(json_obj.getString("url").getBytes("UTF-8"));
                                String imagen = new String(json_obj.getString("imagen").getBytes("UTF-8"));
                                Station emisora = new Station(id, nombre, url, imagen);
                                // Optional fields: a key that is absent or holds JSON null gives a
                                // Java null. The value of frecuencia goes into region.
                                emisora.secondUrl = json_obj.isNull("url2") ? null : json_obj.getString("url2");
                                emisora.thirdUrl = json_obj.isNull("url3") ? null : json_obj.getString("url3");
                                emisora.city = json_obj.isNull("ciudad") ? null : json_obj.getString("ciudad");
                                emisora.region = json_obj.isNull("frecuencia") ? null : json_obj.getString("frecuencia");
                                // geoblocked is required and must be numeric, otherwise the whole
                                // list is dropped.
                                emisora.geoblocked = json_obj.getInt("geoblocked");
                                estacionesFound.add(emisora);
                            }
                            // An empty "data" array gives an empty list rather than null, and that
                            // empty list is still passed to replaceStations.
                            estaciones = estacionesFound;
                            break;

                        default:
                            Log.w("Utildata.class", "UtilData.jsonToStationList.Invalid code in json" + codigoJson);
                            UtilData.logError(context,"UtilData.jsonToStationList.Invalid code in json", Integer.toString(codigoJson));
                            // Any JSON code other than 200, such as 404, gives no list.
                            estaciones = null;
                            break;
                    }
                } catch (JSONException e) {
                    String msg = e.getMessage();
                    Log.w("Utildata.class", "UtilData.jsonToStationList.JSONException.Exception:" + msg + "." + "Data:" + data);
                    UtilData.logError(context, "UtilData.jsonToStationList.JSONException.Exception:", msg + "." + "Data:" + data);
                    // Parse errors give a null list, so nothing stored is replaced.
                    estaciones = null;
                } catch (UnsupportedEncodingException e) {
                    String msg = e.getMessage();
                    Log.w("Utildata.class", "UtilData.jsonToStationList.UnsupportedEncodingException" + msg);
                    UtilData.logError(context,"UtilData.jsonToStationList.UnsupportedEncodingException", msg);
                    estaciones = null;
                }
            } else {
                // Every failure path ends with no list, so the stored stations stay.
                estaciones = null;
            }
            // A list that could not be read or stored is reported as incomplete data.
            if (estaciones == null) {
                // The listener is notified only if the favorites side has already finished.
                if (database.topReady) {
                    ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
                }
            } else if (database.replaceStations(estaciones)) {
                // The date is stored only with the stations, so a failed download is tried again.
                if (myDate != null) {
                    // Locale.US keeps the digits ASCII whatever the device locale; the time is
                    // formatted in the default time zone.
                    lastUpdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(myDate);
                    // keep a single row holding the time of the last update
                    SQLiteDatabase db = database.getWritableDatabase();
                    // Locking the SQLiteDatabase instance makes the delete-then-insert run in turn
                    // with any other code that locks the same instance.
                    synchronized (db) {
                        // The where clause "1" matches every row, so the table is emptied before
                        // its single new row is inserted.
                        db.delete("last_update", "1", null);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", lastUpdate);
                        db.insert("last_update", null, values);
                    }
                }
                // This runs whenever replaceStations returned true. If no date could be parsed,
                // the stations are still stored and reported ready, but last_update keeps its
                // previous row.
                if (emisorasSync.database.topReady) {
                    ((SplashActivity.SyncCallback) emisorasSync.database.listener).onDataReady();
                }
            } else if (database.topReady) {
                ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
            }
        } else {
            Log.w("HttpRequestOK.class", "Invalid code in json.runGetEmisoras" + response.code());
            UtilData.logError(holder.context, "HttpRequestOK.class.runGetEmisoras: Invalid code in json", "Code in json - " + response.code() + response.headers() + response.body());
            // The body is not read on this path, so closing it releases the connection.
            response.close();
            StationsDatabase database = ((SyncTasks) holder.syncTasks).database;
            // A non-200 status ends like onFailure: the flag is set and the result is incomplete
            // if the favorites side is done.
            database.emisorasReady = true;

            if (database.topReady) {
                ((SplashActivity.SyncCallback) database.listener).onDataIncomplete();
            }
        }
    }
}
