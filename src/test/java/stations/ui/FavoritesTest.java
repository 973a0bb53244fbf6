/*
 * Checks the favourites screen of MainActivity against FavoritesStore. Favourites are added to the
 * store from the stations adapter's loaded list, then the screen is opened with showScreen and its
 * ListView is compared by station id. Taps go through freshly built row views. The drag test lays
 * the DynamicListView out at 480 by 800 so that its children have positions for synthetic touch
 * events. Server-side counts are awaited with waitFor.
 */
package stations.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.priveria.radioindonesia.AppTest;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.listview.DynamicListView;
import com.priveria.radioindonesia.stations.Station;

import java.util.ArrayList;

import org.junit.Test;

import storage.FavoritesStore;

/** The favourites screen: its rows, taps, the drag hint, the two-step delete and reordering. */
public class FavoritesTest extends AppTest {

    static void show(MainActivity main, int screen) {
        // Idling after showScreen lets the screen switch commit before the test reads the list.
        main.showScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds each id in argument order, skipping any id with no loaded station, then opens the
     * screen; with no ids it only opens the screen.
     */
    static MainActivity openFavourites(MainActivity main, int... ids) {
        for (int id : ids) {
            main.stationsFragment.adapter.stations.stream().filter(s -> s.id == id).forEach(s -> FavoritesStore.addStation(main, s));
        }
        show(main, R.id.favorites_id);
        return main;
    }

    static int[] ids(ArrayList<Station> stations) {
        return stations.stream().mapToInt(s -> s.id).toArray();
    }

    static int[] rows(ListView list) {
        int[] ids = new int[list.getCount()];
        // Reads ids position by position from the adapter's items, so the array shows the order
        // the list displays.
        for (int i = 0; i < ids.length; i++) ids[i] = ((Station) list.getItemAtPosition(i)).id;
        return ids;
    }

    static void tap(ListView list, int position) {
        // Builds a fresh row view for the position and passes it with the position and item id, as
        // a tap would; the list need not be laid out.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    static int showcases(View view) {
        // Counts ShowcaseViews anywhere under the view by recursing into every ViewGroup, so a
        // count of exactly 1 shows that the hint was added once.
        int count = view instanceof ShowcaseView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += showcases(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void screenOpensEmptyWithNoneAndListsFavouritesInStoredOrder() {
        // Opened with no ids, the screen must be empty.
        MainActivity main = openFavourites(startApp());
        assertEquals("Favorites", main.getSupportActionBar().getTitle());
        assertEquals(0, main.favoritesFragment.listView.getCount());

        // The test goes back to the stations screen so that favourites are rebuilt from the store;
        // the stored order 2, 6, 1 is kept rather than sorted by id.
        show(main, R.id.stations_id);
        openFavourites(main, 2, 6, 1);
        ListView list = main.findViewById(R.id.emisorasfavListView);
        assertArrayEquals(new int[]{2, 6, 1}, rows(list));
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Gelombang Bandung", ((TextView) row.findViewById(R.id.TextViewEmisorasList)).getText().toString());
        assertEquals("Bandung, 101.1 FM", ((TextView) row.findViewById(R.id.TextViewEmisorasListDescription)).getText().toString());
    }

    @Test
    public void tapPlaysPostsAListenAndShowsTheDragHintOnce() {
        MainActivity main = openFavourites(startApp(), 2, 6, 1);
        bindService(main);
        ListView list = main.favoritesFragment.listView;
        View decor = main.getWindow().getDecorView();

        // Tapping position 1 plays station 6, posts one listen for it and shows the drag hint
        // while clearing FirstRun; a later tap plays station 2 without adding a second hint.
        tap(list, 1);
        assertEquals(6, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", -1));
        waitFor(() -> server.listens.getOrDefault(6, 0) == 1);
        assertEquals(1, showcases(decor));
        assertFalse(main.getSharedPreferences("PriveRia", 0).getBoolean("FirstRun", true));

        tap(list, 0);
        assertEquals(2, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", -1));
        assertEquals(1, showcases(decor));
    }

    @Test
    public void heartMarksTheRowTheCrossUnmarksItAndASecondHeartRemovesIt() {
        MainActivity main = openFavourites(startApp(), 2, 6, 1);
        ListView list = main.favoritesFragment.listView;
        View row = list.getAdapter().getView(0, null, list);
        View heart = row.findViewById(R.id.ImageEmisorasFavList);
        View cross = row.findViewById(R.id.ImageCancelDelete);

        // One heart tap only marks the row red and shows the cross; the store keeps all three
        // until the cross unmarks the row or a second tap on the marked heart removes it.
        heart.performClick();
        assertEquals("red", heart.getTag());
        assertEquals(View.VISIBLE, cross.getVisibility());
        // The mark is kept by the adapter, so a rebound row shows it too.
        assertEquals(View.VISIBLE, list.getAdapter().getView(0, null, list).findViewById(R.id.ImageCancelDelete).getVisibility());
        cross.performClick();
        assertEquals("grey", heart.getTag());
        assertEquals(View.GONE, cross.getVisibility());
        assertEquals(3, FavoritesStore.getFavorites(main).size());

        // Mark, then remove: station 2 leaves the store and the list, and the server's count for
        // it ends at -1.
        heart.performClick();
        heart.performClick();
        assertArrayEquals(new int[]{6, 1}, ids(FavoritesStore.getFavorites(main)));
        assertArrayEquals(new int[]{6, 1}, rows(list));
        waitFor(() -> server.favourites.getOrDefault(2, 0) == -1);
    }

    static void layout(ListView list) {
        // Exact measure specs give the children real bounds, which the touch coordinates below
        // depend on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    static void touch(ListView list, int action, View belowMiddleOf) {
        layout(list);
        // The event is placed at x 100 and one pixel below the given row's middle, so the drag
        // passes that row's midpoint; for example, a row from 100 to 200 gives y 151. The list is
        // laid out again before each event, and each event is recycled after dispatch.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 100, belowMiddleOf.getTop() + belowMiddleOf.getHeight() / 2 + 1, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void longPressAndDragReordersAndTheStoreKeepsTheNewOrder() {
        MainActivity main = openFavourites(startApp(), 2, 6, 1);
        DynamicListView list = main.favoritesFragment.listView;
        layout(list);

        // A long press starts the drag and dims the lifted row to half opacity.
        list.getChildAt(0).performLongClick();
        assertEquals(0.5f, list.getChildAt(0).getAlpha(), 0f);
        // Moving past rows 1 and 2 and releasing there carries station 2 to the end; the store
        // takes the new order, and reopening the screen shows it again.
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
        touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
        touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));
        assertArrayEquals(new int[]{6, 1, 2}, rows(list));
        assertArrayEquals(new int[]{6, 1, 2}, ids(FavoritesStore.getFavorites(main)));

        show(main, R.id.stations_id);
        show(main, R.id.favorites_id);
        assertArrayEquals(new int[]{6, 1, 2}, rows(main.favoritesFragment.listView));
    }
}
