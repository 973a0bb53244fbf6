/*
 * Drives MainActivity under Robolectric through back presses, the exit, like and rate dialogs, the
 * battery-saver showcase, Doze broadcasts, the banner layout and a night-mode configuration
 * change. The assertions read shared preferences, started intents and the bound PlayerService.
 * Where playback matters, a test binds the service before tapping a station, because the exit and
 * rate paths are checked against the player and the play count. Dialogs are looked up as
 * DialogFragments by tag after idling the main looper, so a dialog posted by a click is found only
 * once the looper has run.
 */
package dialogs;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.DialogFragment;

import ads.BannerSize;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.internal.ads.zzcbg;
import com.priveria.radioindonesia.AppTest;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.player.PlayerService;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Back and the exit dialog, the rate prompt, the battery-saver hint, Doze, night mode and the banner. */
public class ExitAndPromptsTest extends AppTest {

    /**
     * Idles first so that a fragment transaction posted by the last action has committed. Returns
     * null when no fragment carries the tag, which the tests use to assert that a dialog was not
     * shown.
     */
    static AlertDialog dialog(MainActivity main, String tag) {
        shadowOf(getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null ? null : (AlertDialog) fragment.getDialog();
    }

    /**
     * Clicks one of the AlertDialog's buttons and idles again so that the click's effects, such as
     * a follow-up dialog, have run. Throws NullPointerException when the dialog is not showing,
     * which fails the test.
     */
    static void press(MainActivity main, String tag, int button) {
        dialog(main, tag).getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /** Taps the row of Suara Jakarta, a station whose stream works. */
    static void tapStation(MainActivity main) {
        // Finds the row by item id rather than by position, so the tap hits station 1 whatever
        // order the list is in; if no row has id 1, nothing is clicked.
        ListView list = main.findViewById(R.id.emisorasListView);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemIdAtPosition(i) == 1) shadowOf(list).performItemClick(i);
        // Idling lets the play request and any prompt it triggers run before the caller looks for
        // dialogs.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void backClosesTheDrawerThenAsksBeforeExiting() {
        MainActivity main = startApp();
        // Opened without animation, so the drawer is fully open before the first back press.
        main.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        main.onBackPressed();
        // The drawer slides shut frame by frame.
        for (int i = 0; i < 50; i++) {
            // 50 steps of 20 ms advance one second; calling computeScroll at each step moves the
            // drawer's scroll along with the advanced clock.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
            main.drawerLayout.computeScroll();
        }
        assertFalse(main.drawerLayout.isDrawerOpen(GravityCompat.START));
        // The press that closes the drawer must not also bring up the exit dialog.
        assertNull(dialog(main, "Salir"));

        main.onBackPressed();
        // Negative dismisses and keeps the activity; neutral moves the task to the back without
        // finishing it.
        press(main, "Salir", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        press(main, "Salir", AlertDialog.BUTTON_NEUTRAL);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertFalse(main.isFinishing());

        // The exit path is checked with a station playing, so the service is bound first.
        PlayerService player = bindService(main);
        tapStation(main);
        main.onBackPressed();
        // Positive must release the player, set userExit and finish. The station id is read with a
        // default of 0, so seeing -1 shows that the exit wrote it.
        press(main, "Salir", AlertDialog.BUTTON_POSITIVE);
        assertNull(player.player);
        assertTrue(main.userExit);
        assertTrue(main.isFinishing());
        assertEquals(-1, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", 0));
    }

    /**
     * Seeds the launch count and a first-launch time the given number of days back at 86,400,000
     * ms a day; for example, 8 days is 691,200,000 ms before now. commit writes synchronously, so
     * the values are in place before the activity reads them.
     */
    static SharedPreferences ratePrefs(long launches, int days) {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("prefs_rate_app", 0);
        prefs.edit().putLong("launch_count", launches)
                .putLong("date_firstlaunch", System.currentTimeMillis() - days * 86400000L).commit();
        return prefs;
    }

    @Test
    public void theTwentyFifthPlayAsksForALikeThenARating() {
        // 24 launches and 8 days back: the tap below counts as the 25th play, which brings up the
        // like dialog.
        SharedPreferences prefs = ratePrefs(24, 8);
        MainActivity main = startApp();
        bindService(main);
        tapStation(main);
        // Yes on the like dialog leads straight into the rate dialog, and yes there starts a VIEW
        // intent for this package's store listing.
        press(main, "Like", AlertDialog.BUTTON_POSITIVE);
        press(main, "Rate", AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=" + main.getPackageName(),
                store.getDataString());
        // Rating sets dont_show_again, so later plays neither ask nor count, and launch_count
        // stays at 25.
        assertTrue(prefs.getBoolean("dont_show_again", false));

        // Asked no more: the count stops too.
        tapStation(main);
        assertNull(dialog(main, "Like"));
        assertEquals(25, prefs.getLong("launch_count", 0));
    }

    @Test
    public void rateDialogLaterStartsOverAndNoThanksStops() {
        SharedPreferences prefs = ratePrefs(24, 8);
        // With the like question marked as answered, the 25th play goes straight to the rate
        // dialog.
        prefs.edit().putBoolean("dont_show_like_again", true).commit();
        MainActivity main = startApp();
        bindService(main);
        tapStation(main);
        assertNull(dialog(main, "Like"));
        // Later (neutral) resets the launch count to 0 and the first-launch time to now, checked
        // to within a minute, without setting dont_show_again.
        press(main, "Rate", AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, prefs.getLong("launch_count", -1));
        assertTrue(System.currentTimeMillis() - prefs.getLong("date_firstlaunch", 0) < 60000);
        assertFalse(prefs.getBoolean("dont_show_again", false));

        // Re-seeding makes the next tap the 25th again; no thanks (negative) then stops the
        // prompt.
        ratePrefs(24, 8);
        tapStation(main);
        press(main, "Rate", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("dont_show_again", false));
    }

    @Test
    public void likeNoStopsAskingAndThePromptWaitsForPlaysDaysAndResetsOnUpdate() {
        SharedPreferences prefs = ratePrefs(24, 8);
        MainActivity main = startApp();
        bindService(main);
        tapStation(main);
        // No on the like dialog sets dont_show_like_again, and no rate dialog follows.
        press(main, "Like", AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs.getBoolean("dont_show_like_again", false));
        assertNull(dialog(main, "Rate"));

        // After clearing, 23 launches plus one tap stay short; then 24 launches with only 6 days
        // passed are too recent, so neither tap shows the like dialog.
        prefs.edit().clear().commit();
        ratePrefs(23, 8);
        tapStation(main);
        ratePrefs(24, 6);
        tapStation(main);
        assertNull(dialog(main, "Like"));

        // A stored version code of 0 differs from the app's, and on that mismatch the counters
        // start over: the tap leaves launch_count at 1 and stores the current version code, which
        // is 1.
        ratePrefs(24, 8).edit().putInt("pref_app_version_code", 0).commit();
        tapStation(main);
        assertNull(dialog(main, "Like"));
        assertEquals(1, prefs.getLong("launch_count", 0));
        assertEquals(1, prefs.getInt("pref_app_version_code", 0));
    }

    @Test
    public void batterySaverShowsAHintOverTheContent() {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        // Each startApp creates a new activity that reads power-save mode as it is created; only
        // the one started with the mode on shows a ShowcaseView.
        assertFalse(hasShowcase(startApp()));
        shadowOf(power).setIsPowerSaveMode(true);
        assertTrue(hasShowcase(startApp()));
    }

    static boolean hasShowcase(MainActivity main) {
        // Looks only at the direct children of the content frame, so a showcase nested deeper is
        // not counted.
        ViewGroup content = main.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof ShowcaseView) return true;
        return false;
    }

    @Test
    public void dozeSendsTheAppHomeOnlyWhenIdle() {
        MainActivity main = startApp();
        PowerManager power = (PowerManager) main.getSystemService(Context.POWER_SERVICE);
        // The power manager still reports the device as interactive, so only the broadcast tells
        // the app that the screen went off.
        shadowOf(power).setIsInteractive(true);
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        main.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(getMainLooper()).idle();
        // The device is not idle yet, so neither broadcast sends the app home.
        assertNull(shadowOf(main).getNextStartedActivity());

        // Idle but still reported as interactive: the idle change alone does nothing, while a
        // screen-off broadcast in idle mode starts the home screen.
        shadowOf(power).setIsDeviceIdleMode(true);
        main.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // With the device non-interactive, the idle-mode change alone is enough, and the intent is
        // ACTION_MAIN with CATEGORY_HOME.
        shadowOf(power).setIsInteractive(false);
        main.sendBroadcast(new Intent(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        shadowOf(getMainLooper()).idle();
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void bannerIsPlacedInItsSizedContainer() {
        MainActivity main = startApp();
        // The adView held by the app must sit directly inside the activity's container.
        assertSame(main.findViewById(R.id.ad_view_container), main.app.adView.getParent());
        DisplayMetrics screen = Resources.getSystem().getDisplayMetrics();
        // The expected size comes from zzcbg.zzc with the system screen width converted from
        // pixels to dp; for example, 1080 px at density 3 gives 360. The container's layout params
        // must match that size in pixels.
        BannerSize size = zzcbg.zzc(main, (int) (screen.widthPixels / screen.density), 50, 1);
        ViewGroup.LayoutParams params = main.adContainer.getLayoutParams();
        assertEquals(size.getWidthInPixels(main), params.width);
        assertEquals(size.getHeightInPixels(main), params.height);
    }

    @Test
    public void nightModeRecreatesTheActivityAndPlaybackGoesOn() {
        MainActivity main = startApp();
        PlayerService player = bindService(main);
        tapStation(main);
        // Playback must already be running, so the later check shows that it went on rather than
        // started again.
        waitFor(player::isPlaying);
        // A one-element array lets the anonymous callback hand back the new activity instance.
        MainActivity[] created = new MainActivity[1];
        main.getApplication().registerActivityLifecycleCallbacks(new sleep.SleepTimerTest.ActivityCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                created[0] = (MainActivity) activity;
            }
        });
        // Robolectric never destroys the activities of earlier tests: only this one follows the night mode.
        ArraySet<WeakReference<AppCompatDelegate>> delegates =
                ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates");
        // removeIf compares each weak reference's target with this activity's delegate, so
        // references already cleared to null are dropped as well.
        delegates.removeIf(delegate -> delegate.get() != main.getDelegate());
        // The shadow's controller is read by reflection so that the configuration change goes
        // through the controller that created this activity.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        // The +night prefix adds the night qualifier to the current qualifiers; the resulting
        // configuration is then passed to the controller.
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange(main.getApplicationContext().getResources().getConfiguration());
        shadowOf(getMainLooper()).idle();
        // The old instance is destroyed and the new one runs in night mode, while the service
        // keeps playing station 1 and the banner moves into the new activity's container.
        assertTrue(main.isDestroyed());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                created[0].getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertTrue(player.isPlaying());
        assertEquals(1, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", 0));
        assertSame(created[0].adContainer, main.app.adView.getParent());
    }
}
