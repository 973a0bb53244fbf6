/*
 * Drives playback end to end: start() opens the app and binds a started PlayerService, and tap()
 * clicks a station row. The tests then check the service's ExoPlayer, the playback panel, the
 * notification, audio focus and noisy handling, the pause timeout, error reports and geoblocking.
 * play() runs the main looper until the service's player for the named station is READY and the
 * panel shows pause, so later assertions see a settled state. Every test calls start first, which
 * sets the main and svc fields the helpers use.
 */
package com.priveria.radioindonesia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.priveria.radioindonesia.AppTest;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.stations.Station;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A station row tap plays its stream in PlayerService; the panel, notification, focus and errors drive it. */
public class PlaybackTest extends AppTest {

    MainActivity main;
    PlayerService svc;

    void start() {
        main = startApp();
        svc = bindService(main);
    }

    /**
     * Clicks each row whose station name matches; with unique names, that is one click.
     */
    void tap(String name) {
        ListView list = main.findViewById(R.id.emisorasListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Station) list.getAdapter().getItem(i)).name.equals(name)) shadowOf(list).performItemClick(i);
        }
    }

    /** Taps the row and waits for READY (the stand-in's short WAV may have ENDED since). */
    void play(String name) {
        // Checking the station name keeps a READY player of the previous station from ending the
        // wait when switching stations.
        tap(name);
        waitFor(() -> svc.player != null && svc.player.getPlaybackState() >= Player.STATE_READY
                && svc.station.name.equals(name) && shown(R.id.ac_botonpause));
    }

    boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The current media item's URI shows which of the station's URLs is playing.
     */
    String uri() {
        return svc.player.getCurrentMediaItem().localConfiguration.uri.toString();
    }

    /**
     * 6969 is the id under which the service posts its notification.
     */
    Notification notification() {
        return shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(6969);
    }

    void broadcast(String action) {
        // setPackage limits delivery to this app's receivers.
        main.sendBroadcast(new Intent(action).setPackage(main.getPackageName()));
    }

    @Test
    public void tapPlaysTheStationAndASecondTapReplacesIt() {
        start();
        tap("Suara Jakarta");
        // These already hold right after the tap, before the stream is ready: the id is stored and
        // the panel shows the progress bar.
        assertEquals(1, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", 0));
        assertTrue(shown(R.id.layout_playback_controls));
        assertEquals("Suara Jakarta", text(R.id.station_name));
        assertEquals("Jakarta, 98.7 FM", text(R.id.station_description));
        assertTrue(shown(R.id.ac_progressBar));
        play("Suara Jakarta");
        assertFalse(shown(R.id.ac_progressBar));
        assertTrue(uri().endsWith("/stream/1.wav"));
        assertTrue(svc.player.getPlayWhenReady());
        assertEquals(2, svc.audioFocusState);
        assertNotNull(shadowOf((AudioManager) main.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest());
        Notification n = notification();
        assertEquals("Suara Jakarta", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, n.actions.length);
        assertEquals("Stop", n.actions[1].title.toString());

        play("Pelangi Bali");
        assertTrue(uri().endsWith("/stream/6.wav"));
        assertEquals(6, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", 0));
        assertEquals("Pelangi Bali", text(R.id.station_name));
        // This station's description view is hidden, while Suara Jakarta showed "Jakarta, 98.7
        // FM".
        assertFalse(shown(R.id.station_description));
        assertEquals("Pelangi Bali", notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void screenOpenedWhilePlayingUnbindsWhenClosed() {
        start();
        play("Suara Jakarta");
        // The service list is filled so that the newly built activity sees PlayerService as
        // running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(main, PlayerService.class);
        shadowOf((ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        again.destroy();
        // Destroying that second activity must unbind the connection it made.
        assertTrue(shadowOf(main.getApplication()).getUnboundServiceConnections().contains(again.get().serviceConnection));
    }

    @Test
    public void panelButtonsPauseAndResume() {
        start();
        play("Suara Jakarta");
        main.pauseButton.performClick();
        // userPaused marks a pause the user asked for, as against one caused by focus loss.
        assertTrue(svc.userPaused);
        assertFalse(svc.player.getPlayWhenReady());
        assertTrue(shown(R.id.ac_botonplay));
        main.playButton.performClick();
        assertFalse(svc.userPaused);
        assertTrue(svc.player.getPlayWhenReady());
        assertFalse(shown(R.id.ac_botonplay));
    }

    @Test
    public void notificationBroadcastsPausePlayAndStopExits() {
        start();
        play("Suara Jakarta");
        broadcast("pause");
        // Broadcasts arrive through the main looper, hence waitFor; stop finishes the activity,
        // releases the player and resets Current_Station_Id to -1.
        waitFor(() -> svc.isPaused());
        assertTrue(svc.userPaused);
        assertTrue(shown(R.id.ac_botonplay));
        broadcast("play");
        waitFor(() -> svc.isPlaying());
        broadcast("stop");
        waitFor(main::isFinishing);
        assertNull(svc.player);
        assertEquals(-1, main.getSharedPreferences("PriveRia", 0).getInt("Current_Station_Id", 0));
    }

    @Test
    public void focusLossAndDuckingAndUnpluggingAndGainOnlyResumingAnAppPause() {
        start();
        play("Suara Jakarta");
        // Ducking lowers the volume to 0.1 and keeps playing. A transient loss pauses without
        // setting userPaused, so the following gain resumes at volume 1.
        svc.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, svc.player.getVolume(), 0.001f);
        assertTrue(svc.isPlaying());
        svc.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(svc.isPaused());
        assertFalse(svc.userPaused);
        svc.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(svc.isPlaying());
        assertEquals(1f, svc.player.getVolume(), 0.001f);

        // Becoming noisy pauses as a user pause, so the later focus gain leaves playback paused.
        main.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(svc.isPaused());
        assertTrue(svc.userPaused);
        assertTrue(shown(R.id.ac_botonplay));
        svc.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(svc.isPaused());
    }

    @Test
    public void pauseTimeoutReleasesThePlayerTenMinutesAfterTheLastPause() {
        start();
        play("Suara Jakarta");
        // Timeline: the focus pause comes at 0 s and the button pause at 100 s. At 500 s, 400 s
        // after the last pause, playback is still paused. At 701 s, 601 s after it and past ten
        // minutes, the player is released, and the play button then builds a new one.
        svc.audioFocusListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        main.pauseButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(400));
        assertTrue(svc.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(201));
        assertNull(svc.player);
        main.playButton.performClick();
        waitFor(() -> svc.player != null && shown(R.id.ac_botonpause));
    }

    /**
     * Counts live threads that carry ExoPlayer's playback thread name; each unreleased player
     * keeps one.
     */
    static long playbackThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).count();
    }

    @Test
    public void failedStationReportsAndTheNextStationStartsAtItsFirstUrl() {
        start();
        // A baseline taken before the tap, so the later wait shows that each retry's player was
        // released.
        long threads = playbackThreads();
        tap("Bintang Yogya");
        waitFor(() -> server.errors.size() == 1);
        assertNull(svc.player);
        waitFor(() -> playbackThreads() <= threads); // each retry released its player
        // The report names the tapped station's id, 5, in its id_emisora field.
        assertEquals("5", server.errors.get(0).get("id_emisora"));
        assertEquals(main.getString(R.string.station_error_desc), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(R.id.ac_progressBar));
        // The next station must play normally after the failure; its URI is read only after play
        // has seen READY.
        play("Gelombang Bandung");
        assertTrue(uri().endsWith("/stream/2b.wav"));
    }

    @Test
    public void geoblockedStationToastsAndPostsNoReport() {
        // With the detected country set to es, this station is geoblocked, so the tap gives one
        // toast, no player and no error report.
        server.countryCode = "es";
        start();
        tap("Nusantara Musik");
        waitFor(() -> main.getString(R.string.geoblocked_toast).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(svc.player);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(server.errors.isEmpty());
    }
}
