/*
 * Opens screens through MainActivity.showScreen with drawer item ids and checks what each one
 * shows or starts: the ranked Top 20 list and a tap on it, the settings texts, the share chooser,
 * the store page for rating, and which screen a later start reopens. Each test starts the app
 * through AppTest.startApp against the reset ApiServer, and idles the main looper wherever the
 * screen's fragment must be attached before its views are read.
 */
package com.priveria.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.priveria.radioindonesia.player.PlayerService;
import com.priveria.radioindonesia.stations.Station;

import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import stations.ui.FavoritesFragment;

/** The drawer's Top 20, Settings, Share and Rate items, and the screen kept between starts. */
public class ScreensTest extends AppTest {

    /**
     * The share text and the rate intent's data must both equal this address.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=com.priveria.radioindonesia";

    /**
     * Assumes a fragment is attached to frame_container, so it is called after showScreen and a
     * looper idle.
     */
    private static android.view.View screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.frame_container).getView();
    }

    @Test
    public void top20ListsTheRankedStationsAndPlaysTheTappedOne() {
        server.listens.put(6, 3); // ranked 6, 2, then by id: neither the name nor the id order
        server.listens.put(2, 1);
        MainActivity main = startApp();
        PlayerService player = bindService(main);
        main.showScreen(R.id.top20_id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Top 20", main.getSupportActionBar().getTitle());
        ListView list = screen(main).findViewById(R.id.emisorasListView);
        // Expected order: 6 (3 listens), then 2 (1 listen), then the four stations without listens
        // by id: 1, 3, 4, 5.
        int[] ranked = {6, 2, 1, 3, 4, 5};
        assertEquals(ranked.length, list.getAdapter().getCount());
        for (int i = 0; i < ranked.length; i++) assertEquals(ranked[i], ((Station) list.getAdapter().getItem(i)).id);

        // Index 1 is station 2; its listen count goes from 1 to 2 once the tap's postListen
        // reaches the server, and player.station is set once the service plays.
        shadowOf(list).performItemClick(1);
        waitFor(() -> server.listens.get(2) == 2 && player.station != null);
        assertEquals(2, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", -1));
        // Only the full station from the database carries secondUrl, so this shows that the row
        // came from the station list and not from the top entry alone.
        assertTrue(player.station.secondUrl.endsWith("2b.wav"));
    }

    @Test
    public void settingsShowsVersionCountryAndLastUpdate() throws Exception {
        server.countryCode = "es"; // the detected country, not the app's own (id)
        MainActivity main = startApp();
        main.showScreen(R.id.settings_id);
        shadowOf(Looper.getMainLooper()).idle();
        // The expected text is the server's updatedAt, parsed with the API's pattern and formatted
        // in the device's default date-time style.
        String updated = DateFormat.getDateTimeInstance().format(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(server.updatedAt));
        assertEquals("App version: 4.9.323", text(main, R.id.settings_version));
        assertEquals("Detected country: es", text(main, R.id.settings_country));
        assertEquals("Last station update: " + updated, text(main, R.id.settings_last_update));
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) screen(main).findViewById(id)).getText().toString();
    }

    @Test
    public void shareOffersTheStoreLinkAsText() {
        MainActivity main = startApp();
        main.showScreen(R.id.share_id);
        // No idle is needed here, because the chooser is already recorded when showScreen returns.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(STORE, send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateOpensTheStorePageOrOnlyLogsWithoutAnApp() {
        MainActivity main = startApp();
        main.showScreen(R.id.rate_id);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(STORE, view.getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no activity resolves; the second tap must start nothing and let no exception out.
        shadowOf(main.getApplication()).checkActivities(true);
        main.showScreen(R.id.rate_id);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void theChosenListScreenButNotSettingsOpensOnTheNextStart() {
        MainActivity main = startApp();
        // After favorites and then settings, the next startApp still opens favorites, so settings
        // is never kept as the start screen.
        main.showScreen(R.id.favorites_id);
        main.showScreen(R.id.settings_id);
        main = startApp();
        assertEquals("Favorites", main.getSupportActionBar().getTitle());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof FavoritesFragment);
    }
}
