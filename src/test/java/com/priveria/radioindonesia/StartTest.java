/*
 * Covers the start path, in which SplashActivity syncs the station and top lists from ApiServer
 * into StationsDatabase and then opens MainActivity. Other tests start again with the server
 * stopped or its data changed, write the database from two threads at once, feed
 * StationListCallback and TopStationsCallback hand-made answers, and check UtilData's URL and date
 * helpers. A first startApp fills the database, and later starts within the same test find that
 * stored data.
 */
package com.priveria.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import com.priveria.radioindonesia.stations.Station;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.callback.ApiClient;
import app.callback.StationListCallback;
import app.callback.TopStationsCallback;
import app.db.StationsDatabase;
import app.util.UtilData;

/** The start: launcher, sync against the API stand-in, main screen. Also the README's start command. */
public class StartTest extends AppTest {

    @Test
    public void launcherSyncsAndOpensTheStationList() {
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.emisorasListView);
        // Printing the title and each row's name and description makes a run of this test show the
        // main screen's content in its output.
        System.out.println("Main screen: " + main.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            System.out.println("  " + ((TextView) row.findViewById(R.id.TextViewEmisorasList)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.TextViewEmisorasListDescription)).getText());
        }
        assertEquals("Stations", main.getSupportActionBar().getTitle());
        assertEquals(6, list.getAdapter().getCount()); // also against the README's separately started stand-in
        assertTrue(StationsDatabase.getInstance(main).getTopStations().size() > 0);
        // The stored code is the server's countryCode, which AppTest sets to the server's pais
        // before each test.
        assertEquals(main.getString(R.string.api_pais), main.getSharedPreferences("PriveRia", 0).getString("CountryCode", null));
    }

    private static int listed(MainActivity main) {
        return ((ListView) main.findViewById(R.id.emisorasListView)).getAdapter().getCount();
    }

    @Test
    public void unreachableServerStillOpensTheMainScreenWithTheStoredStations() {
        startApp();
        // The first start filled the database, so when the second start's requests fail, it still
        // lists the six stored stations and toasts sync_incomplete.
        server.stop();
        server = null; // the next test's @Before starts it again
        MainActivity main = startApp();
        assertEquals(6, listed(main));
        assertEquals(main.getString(R.string.sync_incomplete), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stationListIsDownloadedOnlyWhenTheServerDateIsLater() {
        try {
            startApp();
            server.stations.remove(5);
            // The server's updatedAt is unchanged, so this start keeps the stored six; only the
            // later date below makes it download the shorter list.
            assertEquals(6, listed(startApp()));
            server.updatedAt = "2024-05-02 10:00:00";
            assertEquals(5, listed(startApp()));
        } finally {
            // The server's data was changed, so it is stopped whether or not the asserts pass.
            server.stop();
            server = null; // the next test reads the data file afresh
        }
    }

    /** The station list and the top list arrive on two OkHttp threads and write to the same database at once. */
    @Test
    public void stationListAndTopListWritesDoNotDeadlock() throws Exception {
        StationsDatabase database = StationsDatabase.getInstance(RuntimeEnvironment.getApplication());
        ArrayList<Station> stations = new ArrayList<>();
        // 3000 rows keep replaceStations running long enough to overlap the other thread's
        // deletes.
        for (int i = 0; i < 3000; i++) stations.add(new Station(i, "S" + i, "u", "i"));
        SQLiteDatabase db = database.getWritableDatabase();
        Thread list = new Thread(() -> database.replaceStations(stations));
        Thread top = new Thread(() -> {
            for (int i = 0; i < 200; i++) {
                synchronized (db) { // as TopStationsCallback clears emi_favorita
                    db.delete("emi_favorita", "1", null);
                }
            }
        });
        // Daemon threads keep a stuck writer from holding the JVM open, and each join waits at
        // most 10 s.
        list.setDaemon(true);
        top.setDaemon(true);
        list.start();
        top.start();
        list.join(10000);
        top.join(10000);
        // A thread still alive after its join timed out means the writers blocked each other; the
        // count of 3000 shows the replace finished in full.
        assertFalse(list.isAlive() || top.isAlive());
        assertEquals(3000, database.getStations().size());
    }

    /**
     * The request is set only because Response.Builder requires one; the callbacks read the body.
     */
    private static Response answer(String body) {
        return new Response.Builder().request(new Request.Builder().url("http://localhost/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(body, MediaType.get("application/json"))).build();
    }

    /** Answers of the station list and the top list that can't be used or stored keep the stored data. */
    @Test
    public void unusableAnswersKeepTheStoredDataAndTheSplashHearsIncompleteData() {
        MainActivity main = startApp();
        StationsDatabase database = StationsDatabase.getInstance(main);
        Date stored = database.getLastUpdate();
        List<String> told = new ArrayList<>();
        database.listener = new SplashActivity.SyncCallback() {
            public void onDataReady() { told.add("ready"); }
            public void onDataIncomplete() { told.add("incomplete"); }
        };
        ApiClient api = new ApiClient(main, database);
        // A date later than the stored one, so each answer would count as newer if it were usable.
        String later = "\"updated_at\":\"2030-01-01 00:00:00\"";
        String station = "{\"id\":7,\"nombre\":\"N\",\"url\":\"u\",\"imagen\":\"i\",\"geoblocked\":0}";
        database.topReady = true;
        // Four unusable answers: a 404 code, an entry with only an id, the same station twice, and
        // an empty top list. Each reports incomplete once and changes neither table.
        new StationListCallback(api).onResponse(null, answer("{\"code\":404," + later + "}"));
        new StationListCallback(api).onResponse(null, answer("{\"code\":200," + later + ",\"data\":[{\"id\":7}]}"));
        new StationListCallback(api).onResponse(null, answer("{\"code\":200," + later + ",\"data\":[" + station + "," + station + "]}"));
        new TopStationsCallback(api).onResponse(null, answer("{\"code\":200,\"data\":[]}"));
        assertEquals(Arrays.asList("incomplete", "incomplete", "incomplete", "incomplete"), told);
        assertEquals(6, database.getStations().size());
        assertEquals(6, database.getTopStations().size());
        assertEquals(stored, database.getLastUpdate()); // so the next start downloads again

        // A list without its date is stored, and its date is not.
        new StationListCallback(api).onResponse(null, answer("{\"code\":200,\"data\":[" + station + "]}"));
        // The fifth answer is the first to report ready, and its single station replaces the six.
        assertEquals("ready", told.get(4));
        assertEquals(1, database.getStations().size());
        assertEquals(stored, database.getLastUpdate());
    }

    @Test
    public void utilDataDecodesUrlsAndParsesDates() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Percent escapes are decoded and '+' becomes a space, as in form encoding; a URL without
        // escapes comes back unchanged.
        assertEquals("http://localhost:1/stream/Café 1.wav", UtilData.decodeUrl("http%3A%2F%2Flocalhost%3A1%2Fstream%2FCaf%C3%A9+1.wav"));
        assertEquals("http://localhost:1/a.wav", UtilData.decodeUrl("http://localhost:1/a.wav"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse("2024-05-01 10:00:00"),
                UtilData.parseDate(context, "{\"code\":200,\"updated_at\":\"2024-05-01 10:00:00\"}"));
        // parseDate returns null for text that isn't JSON, for an answer without updated_at, for a
        // value not in the yyyy-MM-dd HH:mm:ss pattern, and for null.
        assertNull(UtilData.parseDate(context, "not json"));
        assertNull(UtilData.parseDate(context, "{\"code\":200}"));
        assertNull(UtilData.parseDate(context, "{\"updated_at\":\"yesterday\"}"));
        assertNull(UtilData.parseDate(context, null));
    }
}
