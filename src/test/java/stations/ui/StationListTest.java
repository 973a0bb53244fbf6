/*
 * Tests the stations list of MainActivity: the text and background of each row, the notice for a
 * geoblocked station, search through the toolbar's SearchView, and the favourite heart. Rows are
 * found by station id through the adapter and built fresh with getView, so the tests read what the
 * adapter would draw without a layout pass. Search results and server counts arrive
 * asynchronously, so those checks wait with waitFor.
 */
package stations.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.priveria.radioindonesia.AppTest;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;

import org.junit.Test;

import storage.FavoritesStore;

/** The station list's rows, search and favourite hearts. */
public class StationListTest extends AppTest {

    /**
     * A linear search by item id. Failing with an AssertionError names the missing id, instead of
     * returning a bad position that would fail later inside getView.
     */
    static int position(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) return i;
        }
        throw new AssertionError("no row for station " + id);
    }

    static View row(ListView list, int id) {
        // Builds a new row without a recycled view on each call, so it reflects the adapter's
        // current state, for example after a tap changes the current station.
        return list.getAdapter().getView(position(list, id), null, list);
    }

    static TextView description(View row) {
        return row.findViewById(R.id.TextViewEmisorasListDescription);
    }

    @Test
    public void rowsShowNameCityAndFrecuenciaAndHighlightTheCurrentStation() {
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.emisorasListView);
        assertEquals("Suara Jakarta", ((TextView) row(list, 1).findViewById(R.id.TextViewEmisorasList)).getText().toString());
        assertEquals("Jakarta, 98.7 FM", description(row(list, 1)).getText().toString());
        // Station 3's description shows only the city, and station 6's description is hidden
        // rather than left empty.
        assertEquals("Surabaya", description(row(list, 3)).getText().toString());
        assertEquals(View.GONE, description(row(list, 6)).getVisibility());
        // Geoblocked station inside its own country: its plain description, no block icon.
        assertEquals("Medan, 105.5 FM", description(row(list, 4)).getText().toString());
        assertNull(description(row(list, 4)).getCompoundDrawables()[0]);

        // Tapping station 2 stores it as current and gives its row the activated colour, while
        // station 1's row gets no ColorDrawable background.
        list.performItemClick(row(list, 2), position(list, 2), 2);
        assertEquals(2, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", -1));
        assertEquals(main.getColor(R.color.list_view_background_activated),
                ((ColorDrawable) row(list, 2).getBackground()).getColor());
        assertFalse(row(list, 1).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void geoblockedRowShowsTheNoticeOutsideTheCountry() {
        // When the server reports another country code, station 4's row shows the geoblocked text
        // with a left icon.
        server.countryCode = "es";
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.emisorasListView);
        View blocked = row(list, 4);
        assertEquals(main.getString(R.string.geoblocked_desc), description(blocked).getText().toString());
        assertNotNull(description(blocked).getCompoundDrawables()[0]);
        // A recycled row drops the icon for a station that is not blocked.
        View reused = list.getAdapter().getView(position(list, 1), blocked, list);
        assertEquals("Jakarta, 98.7 FM", description(reused).getText().toString());
        assertNull(description(reused).getCompoundDrawables()[0]);
    }

    @Test
    public void searchFiltersByCityAndUnaccentedNameAndCollapseRestoresTheList() {
        MainActivity main = startApp();
        StationsAdapter adapter = main.stationsFragment.adapter;
        MenuItem item = main.toolbar.getMenu().findItem(R.id.menu_search);
        assertTrue(item.isVisible());
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();

        // Matches are checked on a city (bandung gives station 2) and on a name typed without its
        // accent (cafe gives station 3); zzz matches nothing.
        search.setQuery("bandung", false);
        waitFor(() -> adapter.getCount() == 1 && adapter.stations.get(0).id == 2);
        search.setQuery("cafe", false);
        waitFor(() -> adapter.getCount() == 1 && adapter.stations.get(0).id == 3);
        search.setQuery("zzz", false);
        waitFor(() -> adapter.getCount() == 0);
        // Collapsing the search restores every station the server sent, and filtering with null
        // also gives the full list of 6.
        item.collapseActionView();
        waitFor(() -> adapter.getCount() == server.stations.size());
        adapter.getFilter().filter(null);
        waitFor(() -> adapter.stations != null && adapter.getCount() == 6);

        // The search item is offered only on the stations screen.
        main.showScreen(R.id.favorites_id);
        waitFor(() -> !main.toolbar.getMenu().findItem(R.id.menu_search).isVisible());
    }

    @Test
    public void heartStoresTheFavouriteAndASecondTapRemovesIt() {
        MainActivity main = startApp();
        ListView list = main.findViewById(R.id.emisorasListView);
        View heart = row(list, 3).findViewById(R.id.ImageEmisorasFavList);

        // The first tap stores station 3, turns a rebuilt row's heart red and takes the server's
        // count to 1; the second tap empties the store and brings the count back to 0.
        heart.performClick();
        assertEquals(3, FavoritesStore.getFavorites(main).get(0).id);
        assertEquals("red", row(list, 3).findViewById(R.id.ImageEmisorasFavList).getTag());
        waitFor(() -> server.favourites.getOrDefault(3, 0) == 1);

        heart.performClick();
        assertTrue(FavoritesStore.getFavorites(main).isEmpty());
        waitFor(() -> server.favourites.getOrDefault(3, 0) == 0);
    }
}
