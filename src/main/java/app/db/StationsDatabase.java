/*
 * Keeps the API data in a SQLite file through one process-wide helper. Stations are replaced as a
 * whole inside a single transaction and read back either sorted by name or looked up by id.
 * Top-list entries are appended one at a time and read back in rowid order, which is the order
 * they were inserted. The last-update table is only read here: its first row's text is parsed with
 * a fixed pattern. The ready flags and the listener are public and volatile, so a write on one
 * thread is seen on others.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.priveria.radioindonesia.SplashActivity;
import com.priveria.radioindonesia.stations.Station;
import com.priveria.radioindonesia.stations.StationFav;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Local copy of the API data: the stations (emisoras), the top list (emi_favorita, kept in
 * insertion order) and the date of the last station update (last_update). The two ready flags join
 * the station and top downloads of the splash sync.
 */
public class StationsDatabase extends SQLiteOpenHelper {

    /**
     * Created lazily in getInstance and bound to the application context.
     */
    public static StationsDatabase instance;

    public Context context;
    public volatile boolean emisorasReady = false;
    public volatile boolean topReady = false;
    public SplashActivity.SyncCallback listener;

    private StationsDatabase(Context context) {
        // Schema version 1; raising it runs onUpgrade, which drops all three tables and their
        // data.
        super(context, "stations.db", null, 1);
        this.context = context;
    }

    public static synchronized StationsDatabase getInstance(Context context) {
        if (instance == null) {
            // Uses the application context, so the singleton never keeps the caller's activity
            // alive.
            instance = new StationsDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE emisoras (id INTEGER PRIMARY KEY, nombre TEXT, url TEXT, url2 TEXT, url3 TEXT, ciudad TEXT, frecuencia TEXT, imagen TEXT, geoblocked INTEGER)");
        // No primary key here, so the same idEmiFavorita can be stored twice; the implicit rowid
        // supplies the list order.
        db.execSQL("CREATE TABLE emi_favorita (idEmiFavorita INTEGER, favorita INTEGER, nombre TEXT, url TEXT, imagen TEXT)");
        // Single-column table; getLastUpdate reads only the first row the query returns.
        db.execSQL("CREATE TABLE last_update (updated_at TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every upgrade discards all local data, and onCreate then rebuilds the three tables
        // empty.
        db.execSQL("DROP TABLE IF EXISTS emisoras");
        db.execSQL("DROP TABLE IF EXISTS emi_favorita");
        db.execSQL("DROP TABLE IF EXISTS last_update");
        onCreate(db);
    }

    public boolean replaceStations(ArrayList<Station> stations) {
        SQLiteDatabase db = getWritableDatabase();
        // Locked on db like the callbacks' writes: a transaction open while another sync thread holds
        // the lock would deadlock on the database's own monitor.
        synchronized (db) {
            // The delete and all inserts share one transaction: if any insert throws,
            // endTransaction runs without setTransactionSuccessful and rolls back, so the old
            // stations stay.
            db.beginTransaction();
            try {
                db.delete("emisoras", null, null);
                for (Station station : stations) {
                    ContentValues values = new ContentValues();
                    values.put("id", station.id);
                    values.put("nombre", station.name);
                    values.put("url", station.url);
                    values.put("url2", station.secondUrl);
                    values.put("url3", station.thirdUrl);
                    values.put("ciudad", station.city);
                    values.put("frecuencia", station.region);
                    values.put("imagen", station.getImageName());
                    values.put("geoblocked", station.geoblocked);
                    // Unlike insert, insertOrThrow raises SQLException on a constraint failure
                    // such as a repeated id, which sends control to the catch and rolls everything
                    // back.
                    db.insertOrThrow("emisoras", null, values);
                }
                db.setTransactionSuccessful();
                // Returning from inside try still runs finally, which commits because the
                // transaction was marked successful.
                return true;
            } catch (SQLException e) {
                Log.e("DBController.class", "replaceStations " + e.getMessage());
                return false;
            } finally {
                db.endTransaction();
            }
        }
    }

    public void insertFavorite(StationFav favorite) {
        ContentValues values = new ContentValues();
        values.put("idEmiFavorita", favorite.idEmiFavorita);
        values.put("favorita", favorite.favorita);
        values.put("nombre", favorite.nombre);
        values.put("url", favorite.url);
        values.put("imagen", favorite.imagen);
        // Runs outside replaceStations's lock and outside any transaction; insert reports a
        // failure by returning -1, not by throwing.
        getWritableDatabase().insert("emi_favorita", null, values);
    }

    public ArrayList<Station> getStations() {
        // Sorted by nombre with SQLite's default binary collation, so every uppercase initial
        // sorts before any lowercase one.
        return readStations(null, null, "nombre");
    }

    public Station getStation(int id) {
        // id is the primary key, so at most one row matches; null when none does.
        ArrayList<Station> found = readStations("id = ?", new String[]{Integer.toString(id)}, null);
        return found.isEmpty() ? null : found.get(0);
    }

    public ArrayList<StationFav> getTopStations() {
        ArrayList<StationFav> top = new ArrayList<>();
        Cursor c = getReadableDatabase().query("emi_favorita", new String[]{"idEmiFavorita", "favorita", "nombre", "url", "imagen"},
                null, null, null, null, "rowid");
        try {
            while (c.moveToNext()) {
                top.add(new StationFav(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4)));
            }
        } finally {
            c.close();
        }
        return top;
    }

    public Date getLastUpdate() {
        Cursor c = getReadableDatabase().query("last_update", new String[]{"updated_at"}, null, null, null, null, null);
        try {
            if (c.moveToFirst()) {
                // Parsed with Locale.US in the device's default time zone; text that does not
                // match the pattern is logged and gives null.
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(c.getString(0));
            }
        } catch (ParseException e) {
            Log.e("DBController.class", "getLastUpdate " + e.getMessage());
        } finally {
            c.close();
        }
        // Null covers both an empty table and an unparseable value; SyncTasks turns null into the
        // epoch.
        return null;
    }

    private ArrayList<Station> readStations(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<Station> stations = new ArrayList<>();
        Cursor c = getReadableDatabase().query("emisoras", new String[]{"id", "nombre", "url", "url2", "url3", "ciudad", "frecuencia", "imagen", "geoblocked"},
                selection, selectionArgs, null, null, orderBy);
        try {
            while (c.moveToNext()) {
                // Cursor indexes follow the projection above: 0 id, 1 nombre, 2 url, 7 imagen; the
                // other columns are set after the constructor.
                Station station = new Station(c.getInt(0), c.getString(1), c.getString(2), c.getString(7));
                station.secondUrl = c.getString(3);
                station.thirdUrl = c.getString(4);
                station.city = c.getString(5);
                station.region = c.getString(6);
                station.geoblocked = c.getInt(8);
                stations.add(station);
            }
        } finally {
            c.close();
        }
        return stations;
    }
}
