package playback;

import android.util.Log;

import com.priveria.radioindonesia.player.PlayerService;

/**
 * Counts the service's pauseTimeoutSeconds down once a second while it stays paused, and releases
 * the player when it reaches zero.
 */
public class PauseTimeoutTask implements Runnable {
    public final PlayerService service;

    public PauseTimeoutTask(PlayerService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!service.isPaused()) {
            return;
        }
        service.pauseTimeoutSeconds--;
        if (service.pauseTimeoutSeconds > 0) {
            service.handler.postDelayed(this, 1000);
        } else {
            Log.d("PauseTimeoutTask.class", "Pause timeout reached, releasing player");
            service.releasePlayer();
        }
    }
}
