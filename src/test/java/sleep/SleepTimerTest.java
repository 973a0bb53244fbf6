/*
 * Exercises the sleep timer on MainActivity. Turning sleepSwitch on shows the Sleep dialog, and
 * picking a row from R.array.sleep_minutes starts a countdown kept in sleepActive and
 * sleepTimeSeconds. When the countdown ends, the PlayerService stops and the activity finishes.
 * Time moves only when the tests advance the main looper's clock. The tests also cover stopping
 * through the switch, the dialog's buttons and the action bar item, and keeping the timer across
 * recreate.
 */
package sleep;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.priveria.radioindonesia.AppTest;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.player.PlayerService;

import java.time.Duration;

import org.junit.Test;

/** The drawer's sleep timer: the switch opens the dialog, a choice counts down and closes the app. */
public class SleepTimerTest extends AppTest {

    /** The dialog the switch or the action bar item opened. */
    static AlertDialog sleepDialog(MainActivity main) {
        // Idles so that the dialog opened by the switch or the menu has committed; throws
        // NullPointerException if no Sleep fragment exists.
        shadowOf(getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Sleep");
        return (AlertDialog) fragment.getDialog();
    }

    /** Turns the drawer switch on and picks the first choice of the dialog (5 minutes). */
    static void chooseFirst(MainActivity main) {
        // Checking the switch is what opens the dialog, so setChecked must come before the lookup.
        main.sleepSwitch.setChecked(true);
        ListView choices = sleepDialog(main).getListView();
        shadowOf(choices).performItemClick(0);
        shadowOf(getMainLooper()).idle();
    }

    static void run(int seconds) {
        // Advances the main looper's clock by whole seconds, running each task that falls due on
        // the way.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void chosenMinutesRunDownThenPlaybackStopsAndTheAppCloses() {
        MainActivity main = startApp();
        PlayerService player = bindService(main);
        ListView list = main.findViewById(R.id.emisorasListView);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == 1) shadowOf(list).performItemClick(i); // Suara Jakarta
        // The timer is checked against live playback, so the test waits until the player reports
        // playing.
        waitFor(player::isPlaying);

        chooseFirst(main);
        // The first entry is read from resources rather than written out, and the timer holds it
        // in seconds; for example, 5 minutes is 300.
        int first = main.getResources().getIntArray(R.array.sleep_minutes)[0];
        assertTrue(main.sleepActive);
        assertEquals(first * 60, main.sleepTimeSeconds);
        assertTrue(main.sleepSwitch.isChecked());
        assertTrue(main.toolbar.getMenu().findItem(R.id.menu_sleep).isVisible());

        // One second short of the end nothing has stopped; the last second ends playback, finishes
        // the activity, clears sleepActive and stores -1 as the current station.
        run(first * 60 - 1);
        assertFalse(main.isFinishing());
        assertTrue(player.isPlaying());
        run(1);
        assertTrue(main.isFinishing());
        assertFalse(main.sleepActive);
        assertNull(player.player);
        assertEquals(-1, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", 0));
    }

    @Test
    public void switchOffOrTheDialogsCancelStopTheTimer() {
        MainActivity main = startApp();
        chooseFirst(main);
        // Turning the switch off sets the remaining time to 0 and hides the action bar item.
        main.sleepSwitch.setChecked(false);
        shadowOf(getMainLooper()).idle();
        assertFalse(main.sleepActive);
        assertEquals(0, main.sleepTimeSeconds);
        assertFalse(main.toolbar.getMenu().findItem(R.id.menu_sleep).isVisible());

        chooseFirst(main);
        // 61 of 300 seconds pass, so 239 remain; the action bar item then opens the running
        // timer's dialog, and its positive button stops the timer and unchecks the switch.
        run(61);
        main.onOptionsItemSelected(main.toolbar.getMenu().findItem(R.id.menu_sleep));
        AlertDialog running = sleepDialog(main);
        // 239 seconds left show as 4 minutes.
        assertEquals(main.getString(R.string.sleep_dialog_time_left, 4),
                ((TextView) running.findViewById(android.R.id.message)).getText().toString());
        running.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(main.sleepActive);
        assertFalse(main.sleepSwitch.isChecked());

        // Running past the old end time shows that the timer was cancelled, not just hidden.
        run(300);
        assertFalse(main.isFinishing());
    }

    @Test
    public void closingTheDialogWithoutAChoiceLeavesTheSwitchAsTheTimerIs() {
        MainActivity main = startApp();
        main.sleepSwitch.setChecked(true);
        // The negative button closes the choice dialog with nothing picked, so the switch goes
        // back off.
        sleepDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(main.sleepSwitch.isChecked());
        assertFalse(main.sleepActive);

        chooseFirst(main);
        main.onOptionsItemSelected(main.toolbar.getMenu().findItem(R.id.menu_sleep));
        // Cancelling the running timer's dialog changes nothing: the switch and the timer stay on.
        sleepDialog(main).cancel();
        shadowOf(getMainLooper()).idle();
        assertTrue(main.sleepSwitch.isChecked());
        assertTrue(main.sleepActive);
    }

    @Test
    public void recreationKeepsTheTimerRunning() {
        MainActivity main = startApp();
        chooseFirst(main);
        // 61 seconds in, so the remaining time falls between whole minutes.
        run(61);
        MainActivity[] created = new MainActivity[1];
        main.getApplication().registerActivityLifecycleCallbacks(new ActivityCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                created[0] = (MainActivity) activity;
            }
        });
        // recreate destroys this instance and builds a new one, which the callback registered
        // above captures.
        main.recreate();
        shadowOf(getMainLooper()).idle();
        MainActivity again = created[0];
        assertTrue(again.sleepActive);
        // 239 seconds left are saved as 3 whole minutes.
        assertEquals(3 * 60, again.sleepTimeSeconds);
        assertTrue(again.sleepSwitch.isChecked());
        assertTrue(again.toolbar.getMenu().findItem(R.id.menu_sleep).isVisible());

        // The restored 180 seconds alone are enough for the new instance to finish.
        run(again.sleepTimeSeconds);
        assertTrue(again.isFinishing());
    }

    /** Lifecycle callbacks that only note creations. */
    public abstract static class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
        /**
         * Leaves onActivityCreated abstract, so a subclass writes only that callback;
         * ExitAndPromptsTest reuses this class.
         */
        public void onActivityStarted(Activity activity) {}
        public void onActivityResumed(Activity activity) {}
        public void onActivityPaused(Activity activity) {}
        public void onActivityStopped(Activity activity) {}
        public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        public void onActivityDestroyed(Activity activity) {}
    }
}
