package timer;

import android.util.Log;

import com.priveria.radioindonesia.MainActivity;

/**
 * Ticks the activity's sleep timer once a second; at zero it stops playback and closes the app.
 */
public class SleepCountdown implements Runnable {
    public final MainActivity activity;

    public SleepCountdown(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // A recreated activity restarts its own countdown, so the one of the destroyed activity ends.
        if (activity.isDestroyed())
            return;
        activity.sleepTimeSeconds--;
        if (activity.sleepTimeSeconds > 0) {
            activity.sleepHandler.postDelayed(this, 1000);
        } else {
            Log.d("SleepCountdown.class", "Sleep time reached, exiting");
            activity.cancelSleepTimer();
            activity.userExit = true;
            activity.stopPlaybackAndExit();
        }
    }
}
