/*
 * Plays an internet radio station as a background media service: it streams audio through
 * ExoPlayer, publishes state and metadata on a media session, and keeps a foreground notification.
 * playStation is the hub: it sets metadata, requests audio focus, picks a stream URL from
 * retryCount, builds and prepares a player if none exists, takes wake and Wi-Fi locks, starts the
 * notification and finally lets configurePlayerState apply the focus state. Focus changes, phone
 * calls, headphone unplugs, session transport controls and the static handlers all funnel into
 * pauseMediaPlayer2, startMediaPlayer2 or releasePlayer, coordinated by the shared userPaused,
 * pendingPlay and audioFocusState fields. onCreate must run before playStation because it creates
 * mediaSession and audioManager. onStartCommand must also run first because it creates
 * notificationManager. activity must be set to a MainActivity first, since many callbacks cast it.
 */
package com.priveria.radioindonesia.player;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.media.MediaBrowserServiceCompat;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.drm.DefaultDrmSessionManagerProvider;
import com.google.android.exoplayer2.ext.okhttp.OkHttpDataSource;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.notification.PlayerNotificationManager;
import com.priveria.radioindonesia.stations.Station;

import app.callback.ApiClient;
import app.util.UtilData;
import storage.FavoritesStore;
import playback.PlaybackListener;
import playback.PauseTimeoutTask;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Objects;

public class PlayerService extends MediaBrowserServiceCompat {

    public final LocalBinder binder = new LocalBinder();
    /**
     * True until prepare() has been called on the current player; releasePlayer and new-player
     * creation set it back so the next playStation prepares again.
     */
    public boolean needsPrepare = true;
    public Station station = null;
    /**
     * Counts failed attempts for lastStationId and selects the URL in playStation: 0 uses the
     * first URL, 1 the second and 2 the third.
     */
    public int retryCount = 0;
    /**
     * Compared with retryCount in onPlayerError; playStation raises it to 2 when a station has
     * both fallback URLs.
     */
    public int maxRetries = 1;
    public int lastStationId = -1;
    public PowerManager.WakeLock wakeLock = null;
    public WifiManager.WifiLock wifiLock = null;
    /**
     * True for pauses the user asked for (session pause, unplug, pause message) and false for
     * pauses caused by calls or focus loss. It decides whether a call ending may resume playback
     * and whether pauseMediaPlayer2 abandons focus.
     */
    public Boolean userPaused = true;
    /**
     * Cast to MainActivity in callbacks, so anything else here throws ClassCastException.
     */
    public PlaybackListener activity;
    public PlayerNotificationManager notificationManager = null;
    public final IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    public final BecomingNoisyReceiver becomingNoisyReceiver = new BecomingNoisyReceiver();
    public ExoPlayer player;

    public AudioAttributes audioAttributes;
    // 0 = no focus, 1 = focus lost but may duck, 2 = focused
    public int audioFocusState = 0;
    public AudioFocusRequest audioFocusRequest;
    /**
     * Marks that playback should start once focus is held; configurePlayerState consumes and
     * clears it.
     */
    public boolean pendingPlay;
    public AudioManager audioManager;
    public final PlayerListener playerListener = new PlayerListener();
    /**
     * Last state pair sent to updatePlaybackState; both listener callbacks compare against it so
     * the session is updated only when the pair changes.
     */
    public boolean lastPlayWhenReady;
    public int lastPlaybackState;
    /**
     * Set on each playStation so updatePlaybackState can log milliseconds since the stream was
     * requested.
     */
    public long playStartTime;
    public final FavoritesStore countryProvider = new FavoritesStore();
    /**
     * Recreated on every onStartCommand; other components post String play/pause messages to it.
     */
    public static Handler playPauseHandler;
    public static Handler exitHandler;
    /**
     * Registered only below API 31 (see onCreate). Ringing and off-hook pause with userPaused
     * false, so the idle state can resume the stream; a user pause before the call keeps it
     * paused.
     */
    public final PhoneStateListener phoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (player != null && isPlaying()) {
                    userPaused = false;
                    pauseMediaPlayer2();
                    ((MainActivity) activity).updatePlaybackButtons(false, true);
                    Log.i("PlayerService", "State : RING RING");
                }
            }
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                if (player != null && isPlaying()) {
                    userPaused = false;
                    pauseMediaPlayer2();
                    ((MainActivity) activity).updatePlaybackButtons(false, true);
                    Log.i("PlayerService", "State : OFFHOOK");
                }
            }
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                // Resume needs a player that is paused but not by the user, e.g. a stream paused
                // by a ringing call restarts when the call ends.
                if (player != null && isPaused() && !userPaused) {
                    startMediaPlayer2();
                    Log.i("PlayerService", "State : IDLE");
                }
            }
        }
    };
    public MediaSessionCompat mediaSession;
    public PauseTimeoutTask pauseTimeoutTask;
    public int pauseTimeoutSeconds;

    /**
     * Maps each focus change onto audioFocusState and then, if a player exists, lets
     * configurePlayerState act on the new value right away.
     */
    public final AudioManager.OnAudioFocusChangeListener audioFocusListener =
            focusChange -> {
                Log.d("PlayerService", "onAudioFocusChange. focusChange=" + focusChange);

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_GAIN:
                        audioFocusState = 2;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        audioFocusState = 0;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        audioFocusState = 1;
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        audioFocusState = 0;
                        // Remembers whether playback was wanted at the moment of a transient loss,
                        // so regaining focus can restart it.
                        pendingPlay = player != null && player.getPlayWhenReady();
                        break;
                }

                if (player != null) {
                    configurePlayerState();
                }
            };
    /**
     * Pre-API-26 path: state drops to 0 only if the system confirms the abandon.
     */
    public final void giveUpAudioFocus() {
        Log.d("PlayerService", "giveUpAudioFocus");
        int requestResult = audioManager.abandonAudioFocus(audioFocusListener);
        if (requestResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioFocusState = 0;
        }
    }


    /**
     * API 26+ path: must pass the same AudioFocusRequest object used in requestAudioFocus; does
     * nothing if no request was ever built, and resets the state without checking the result.
     */
    @RequiresApi(26)
    public final void giveUpAudioFocusV26() {
        Log.d("PlayerService", "giveUpAudioFocus");
        if (audioFocusRequest != null) {
            AudioFocusRequest request = audioFocusRequest;
            audioManager.abandonAudioFocusRequest(request);
            audioFocusState = 0;
        }
    }

    /**
     * With no focus it pauses as a non-user pause, which sets pendingPlay, so regaining focus
     * resumes. With focus it sets volume to 0.1 when ducking or 1.0 otherwise, then starts
     * playback once if pendingPlay is set. Example: a transient loss while playing gives state 0,
     * pendingPlay true and a pause. The following gain gives state 2, volume 1.0,
     * setPlayWhenReady(true) and pendingPlay false.
     */
    public final void configurePlayerState() {
        Log.d("PlayerService", "configurePlayerState. mCurrentAudioFocusState=" + audioFocusState);

        if (audioFocusState == 0) {
            Log.d("PlayerService", "pause called because we don't have audio focus");
            userPaused = false;
            pauseMediaPlayer2();
        } else { // we have audio focus:

            if (audioFocusState == 1) {
                player.setVolume((float) 0.1);
            } else {
                player.setVolume(1.0F);
            }
            if (pendingPlay) {
                player.setPlayWhenReady(true);
                pendingPlay = false;
            }
        }
    }

    /**
     * Chooses the user agent from the system http.agent property. It switches to a fixed desktop
     * browser string when the station name contains one of four listed substrings, or for HLS
     * streams. It reads station, so station must be set. A new OkHttpClient is created per call,
     * so each player gets its own client.
     */
    private OkHttpDataSource.Factory createHttpFactory(int stream) {
        String userAgent = System.getProperty("http.agent");
        boolean fingerprint = false;
        if(station.name.contains("Discoteca")) fingerprint = true;
        if(station.name.contains("Music Okey")) fingerprint = true;
        if(station.name.contains("Correio do Vale")) fingerprint = true;
        if(station.name.contains("Clube FM")) fingerprint = true;

        if(fingerprint){
            userAgent ="Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.99 Safari/537.36";
        }else{
            userAgent = System.getProperty("http.agent");
        }
        // HLS streams always use the desktop browser user agent
        if (stream == C.TYPE_HLS) {
            userAgent = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/97.0.4692.99 Safari/537.36";
        }

        OkHttpClient client = new OkHttpClient();

        return new OkHttpDataSource.Factory(client).setUserAgent(userAgent);
    }
    /**
     * Wraps the OkHttp factory so all media requests use its user agent, while DRM license
     * requests go through a default HTTP data source. The stream type only affects the user agent;
     * the format itself comes from the MediaItem mime type.
     */
    public final DefaultMediaSourceFactory createMediaSourceFactory(int stream) throws CertificateException {

        OkHttpDataSource.Factory factory = createHttpFactory(stream);

        DefaultDrmSessionManagerProvider drmSessionManagerProvider = new DefaultDrmSessionManagerProvider();
        drmSessionManagerProvider.setDrmHttpDataSourceFactory(new DefaultHttpDataSource.Factory());
        DefaultMediaSourceFactory mediaSourceFactory = new DefaultMediaSourceFactory(this).setDataSourceFactory(factory).setDrmSessionManagerProvider(drmSessionManagerProvider);
        return mediaSourceFactory;

    }
    /**
     * Starts or restarts playback of st. Besides being called by clients, it is reentered by
     * onPlayerError for fallback URLs and by startMediaPlayer2 when no player exists. Requires
     * mediaSession, notificationManager and activity to be set already.
     */
    public final void playStation(Station st) {

        station = st;



        String mediaTitle;
        // Example: artist "A" and title "B" give "A - B". With only one set, that one is
        // used alone.
        if (station.title != null && station.artist != null) {
            mediaTitle = station.artist + " - " + station.title;
        } else if (station.title == null && station.artist != null) {
            mediaTitle = station.artist;
        } else if (station.title != null && station.artist == null) {
            mediaTitle = station.title;
        } else {
            // Neither artist nor title gives an empty artist line.
            mediaTitle = "";
        }


        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        // The session shows the station name as title and the artist/title text as artist, and
        // uses the station id as media id.
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, String.valueOf(station.id));
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, station.name);
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, station.name);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, mediaTitle);
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, mediaTitle);

        MediaMetadataCompat metadata = builder.build();
        mediaSession.setMetadata(metadata);
        mediaSession.setActive(true);
        // Set before requestAudioFocus so the configurePlayerState call at the end starts playback
        // if focus was granted.
        pendingPlay = true;
        requestAudioFocus();
        // Cancels any pending pause timeout so it cannot act on the newly started stream.
        handler.removeCallbacks(pauseTimeoutTask);

        // The counter is reset only when the station changes, so replaying the same station after
        // an error keeps it and picks a later URL. Example: station 5 fails once, retryCount
        // becomes 1, and playStation(5) then uses secondUrl.
        if (lastStationId == -1 || lastStationId != station.id) {
            lastStationId = station.id;
            retryCount = 0;
        }

        String rUrl = UtilData.decodeUrl(station.url);

        // With both fallbacks present, retryCount values up to 2 pass the check in onPlayerError,
        // allowing one extra retry.
        if(station.secondUrl != null && station.thirdUrl != null){
            maxRetries = 2;
            Log.d("PlayerService", "@initializePlayer.Número de urls :3");
        }
        // A missing fallback keeps the first URL. Example: retryCount 2 with no thirdUrl replays
        // url, and retryCount 3 or more also falls through to url.
        if (retryCount == 1 && station.secondUrl != null) {
            rUrl = UtilData.decodeUrl(station.secondUrl);
            Log.d("PlayerService", "@initializePlayer.Número de urls :2");
        } else if (retryCount == 2) {
            if (station.thirdUrl != null) {
                rUrl = UtilData.decodeUrl(station.thirdUrl);
            }
        }

        Log.d("PlayerService", "@initializePlayer.La url a reproducir es : "+rUrl);
        playStartTime = System.currentTimeMillis();
        // Type is detected by substring: "m3u8" anywhere gives HLS, otherwise ".mpd" gives DASH,
        // otherwise other.
        int type;
        if (rUrl.contains("m3u8")) {
            type = C.TYPE_HLS;
        } else if(rUrl.contains(".mpd")) {
            type = C.TYPE_DASH;
        }else{
            type = C.TYPE_OTHER;
        }

        // Rebuilding through buildUpon yields an equal Uri; the parsed string is used unchanged.
        Uri u = Uri.parse(rUrl);
        Uri.Builder builderUri = u.buildUpon();
        Uri uri = builderUri.build();

        MediaItem.Builder mb = new MediaItem.Builder().setUri(uri);
        switch (type) {
            case C.TYPE_DASH:
                mb.setMimeType(MimeTypes.APPLICATION_MPD);
                break;
            case C.TYPE_HLS:
                mb.setMimeType(MimeTypes.APPLICATION_M3U8);
                break;

           // Progressive streams get only the generic audio base type, leaving format detection to
           // the extractors.
           default:
               mb.setMimeType(MimeTypes.BASE_TYPE_AUDIO);
       }
        MediaItem mediaItem = mb.build();

        // An existing player is reused as is: the media item, user agent and factory built above
        // take effect only when a new player is created here. This is why onPlayerError nulls the
        // player before retrying.
        if (player == null) {
            // Video tracks and renderers are disabled; only audio is selected.
            DefaultTrackSelector.Parameters parametrosPis = new DefaultTrackSelector.Parameters.Builder(getApplicationContext())
                    .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                    .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true)
                    .setRendererDisabled(C.TRACK_TYPE_VIDEO, true)
                    .build();
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(getApplicationContext(), parametrosPis);
            // Buffers at least 25 s and at most 50 s, starts after 1 s buffered, and resumes after
            // 2 s following a rebuffer.
            DefaultLoadControl defaultLoadControl = new DefaultLoadControl.Builder().setBufferDurationsMs(25000, 50000, 1000, 2000).build();

            try {
                ExoPlayer.Builder builExo = new ExoPlayer.Builder(this)
                        .setMediaSourceFactory(createMediaSourceFactory(type))
                        .setTrackSelector(trackSelector)
                        .setLoadControl(defaultLoadControl);
                // Extension renderers are off, so only the built-in decoders are used.
                builExo.setRenderersFactory(new DefaultRenderersFactory(getApplicationContext()).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_OFF));

                player = builExo.build();

                player.addListener(playerListener);
                player.setMediaItem(mediaItem);
                audioAttributes = new AudioAttributes.Builder()
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .setUsage(C.USAGE_MEDIA)
                        .build();

                // The false argument keeps ExoPlayer from managing audio focus; this service does
                // it through requestAudioFocus and configurePlayerState.
                player.setAudioAttributes(audioAttributes, false);
                player.experimentalSetOffloadSchedulingEnabled(true);

                player.setPlaybackSpeed(1f);
                needsPrepare = true;

            }catch (CertificateException e){
                throw new RuntimeException(e);
            }
        }
        // prepare runs once per player; later calls with the same player skip it and only set
        // playWhenReady.
        if (needsPrepare) {
            ((MainActivity) activity).updatePlaybackButtons(true, false);
            player.prepare();
            needsPrepare = false;
        }

        // Both locks are created and acquired once, and kept until releasePlayer releases and
        // nulls them. The Wi-Fi lock has no timeout, while the wake lock expires after 600000 ms.
        if (wifiLock == null) {
            WifiManager wmgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wmgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "PlayerService");
            wifiLock.setReferenceCounted(true);
            wifiLock.acquire();
        }
        if (wakeLock == null) {
            PowerManager mgr = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
            wakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PlayerService:service-wakelock");
            wakeLock.acquire(60 * 1000L * 10L /*10 minutes*/);
        }

        // Playback is requested here, but configurePlayerState below pauses again at once if focus
        // was not granted.
        player.setPlayWhenReady(true);
        PlayerNotificationManager nm = notificationManager;
        Log.d("NotificationManager", "startNotification called :");
        // Return value is unused.
        nm.mediaController.getMetadata();


        // The notification is set up only when not already active, registering for pause, play and
        // stop broadcasts.
        if (!nm.notificationActive) {
           Notification notification = nm.createNotification();
           if (notification != null) {
               nm.mediaController.registerCallback(nm.callback);
               IntentFilter filter = new IntentFilter();
               filter.addAction("pause");
               filter.addAction("play");
               filter.addAction("stop");


               // API 33 and above require an explicit export flag for runtime-registered
               // receivers.
               if (Build.VERSION.SDK_INT >= 33) {
                   nm.service.registerReceiver(nm, filter, Context.RECEIVER_EXPORTED);
               } else {
                   nm.service.registerReceiver(nm, filter);
               }
               // Scans running services for this class to see if it is already in the foreground,
               // so startForeground is called only when it is not.
               boolean isForegroundService = false;
               ActivityManager manager = (ActivityManager) nm.service.getSystemService(Context.ACTIVITY_SERVICE);
               List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
               for (ActivityManager.RunningServiceInfo service : services) {
                   if (PlayerService.class.getName().equals(service.service.getClassName())) {
                       if (service.foreground) {
                           isForegroundService = true;
                       }
                       break;
                   }
               }

               if (!isForegroundService) {
                   Log.d("NotificationManager", "startNotification called :startforeground");
                   nm.service.startForeground(6969, notification);
               }
               nm.notificationActive = true;

           }
        }
        // Registered on every playStation; releasePlayer unregisters it and tolerates the
        // exception thrown when it is not registered.
        registerReceiver(becomingNoisyReceiver, noisyFilter);

        configurePlayerState();
    }

    /**
     * Both checks look only at playWhenReady, so a buffering player counts as playing and a player
     * without a player object counts as neither.
     */
    public final boolean isPaused() {
        return player != null && !player.getPlayWhenReady();
    }

    public final boolean isPlaying() {
        return player != null && player.getPlayWhenReady();
    }

    /**
     * Handles transport controls and media buttons: pause is a user pause, play clears the flag
     * after starting, and stop releases the player with userPaused false.
     */
    public final class MediaSessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPause() {
            Log.d("PlayerService", "MediaSessionCallback.pause");
            Boolean userPaused = true;
            PlayerService.this.userPaused = userPaused;
            pauseMediaPlayer2();
        }

        @Override
        public void onPlay() {
            Log.d("PlayerService", "MediaSessionCallback.play");
            startMediaPlayer2();
            PlayerService.this.userPaused = false;
        }

        @Override
        public void onStop() {
            Log.d("PlayerService", "MediaSessionCallback.stop");
            Boolean userPaused = false;
            PlayerService.this.userPaused = userPaused;
            releasePlayer();
        }
    }

    public final class PlayerListener implements com.google.android.exoplayer2.Player.Listener {
        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            Log.d("PlayerService", "onPlayWhenReadyChanged - " + playWhenReady);
            final int playbackState = player.getPlaybackState();
            if (lastPlayWhenReady != playWhenReady || lastPlaybackState != playbackState) {
                updatePlaybackState(playbackState, playWhenReady);
                lastPlayWhenReady = playWhenReady;
                lastPlaybackState = playbackState;
            }
        }
        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Crash-report keys are refreshed on each state change so reports carry the station
            // and last states; station must be non-null here.
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.setCustomKey("station_name", station.name);
            crashlytics.setCustomKey("lastReportedPlayWhenReady", Boolean.toString(lastPlayWhenReady));
            crashlytics.setCustomKey("lastReportedPlaybackState", Integer.toString(lastPlaybackState));
            crashlytics.setCustomKey("player_state", Integer.toString(playbackState));

            final boolean playWhenReady = player.getPlayWhenReady();
            if (lastPlayWhenReady != playWhenReady || lastPlaybackState != playbackState) {
                updatePlaybackState(playbackState, playWhenReady);
                lastPlayWhenReady = playWhenReady;
                lastPlaybackState = playbackState;
            }


            // Only logs; all state handling happens in updatePlaybackState above.
            switch (playbackState) {
                case com.google.android.exoplayer2.Player.STATE_IDLE:
                    Log.d("PlayerService", "onPlaybackStateChanged state idle");
                    break;
                case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                    Log.d("PlayerService", "onPlaybackStateChanged state buffering");
                    break;
                case com.google.android.exoplayer2.Player.STATE_READY:
                    Log.d("PlayerService", "onPlaybackStateChanged onPlaybackStateChanged state ready");
                    break;
                case com.google.android.exoplayer2.Player.STATE_ENDED:
                    Log.d("PlayerService", "onPlaybackStateChanged state ended");
                    break;
            }
        }

        @Override
        public void onIsLoadingChanged(final boolean isLoading) {}
        @Override
        public void onPlayerError(PlaybackException error) {
            Log.d("PlayerService", "@onError:" + station.id+"-"+station.name+"-"+UtilData.decodeUrl(station.url));
                if (retryCount <= maxRetries) {
                    // Falling behind the live window re-syncs the same player to the live edge
                    // without counting a retry.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        player.seekToDefaultPosition();
                        player.prepare();
                    } else {
                        // Other errors release the player and drop its reference, so playStation
                        // builds a fresh player and media source factory for the next URL.
                        retryCount++;
                        player.removeListener(playerListener);
                        player.release();
                        player = null;
                        playStation(station);
                    }
                } else {
                    // Out of retries: the player is released first. For a geoblocked station, the
                    // stored country code is compared with the configured country after trimming
                    // both, and a mismatch shows the geoblock toast instead of reporting.
                    releasePlayer();
                    boolean geoblocked = false;
                    if (station.geoblocked == 1) {
                        Context context = getApplicationContext();
                        String country = FavoritesStore.getCountryCode(context);
                        String cleanCountry = country.trim();
                        String netCountry = getApplicationContext().getResources()
                                .getString(R.string.api_pais);
                        String cleanNetCountry = netCountry.trim();
                        if (!cleanCountry.equals(cleanNetCountry)) {
                            Context context2 = getApplicationContext();
                            Log.d("Pais", FavoritesStore.getCountryCode(context2) + "-" + getApplicationContext()
                                    .getResources().getString(R.string.api_pais));
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.geoblocked_toast), Toast.LENGTH_LONG).show();
                            geoblocked = true;
                        }
                    }
                    // Non-geoblock failures show the error toast and post the station id, device
                    // data, SDK level, message and stack trace as a form to the configured error
                    // endpoint. The call is asynchronous and request-building exceptions are only
                    // printed.
                    if(!geoblocked){
                        StringWriter errors = new StringWriter();
                        error.printStackTrace(new PrintWriter(errors));
                        String stacktrace = errors.toString();
                        FormBody.Builder variables = new FormBody.Builder();
                        variables.add("id_emisora", Integer.toString(station.id));
                        variables.add("manufacturer", Build.MANUFACTURER);
                        variables.add("device", Build.MODEL);
                        String msg = Objects.requireNonNull(error.getMessage());
                        variables.add("message", "4.9.323-" + msg);
                        variables.add("stacktrace", stacktrace);
                        String api = String.valueOf(Build.VERSION.SDK_INT);
                        variables.add("api", api);
                        FormBody data = variables.build();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.station_error_desc), Toast.LENGTH_LONG).show();
                        try {
                            String url = getResources().getString(R.string.api_domain) + "/"
                                    + getResources().getString(R.string.api_version) + "/error";
                            Request.Builder requestBuilder = new Request.Builder();
                            requestBuilder.url(url);
                            requestBuilder.method("POST", data);
                            Request request = ApiClient.prepareRequest(requestBuilder.build());
                            ApiClient.httpClient.newCall(request)
                                    .enqueue(new ApiClient.LogCallback());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Hides the activity's progress bar, which must exist in its layout or
                    // findViewById returns null.
                    final MainActivity activity1 = (MainActivity) activity;
                    View progressbar = activity1.findViewById(R.id.ac_progressBar);
                    progressbar.setVisibility(View.GONE);


                    MediaSessionCompat mp = mediaSession;
                    long b = SystemClock.elapsedRealtime();

                    // Publishes an error state at position 0 so session controllers stop showing
                    // playback.
                    PlaybackStateCompat newState = new PlaybackStateCompat.Builder()
                            .setState(PlaybackStateCompat.STATE_ERROR, 0, 1.0f, b)
                            .build();
                    mp.setPlaybackState(newState);
                    Log.e("PlayerService", error.getMessage());
                }
            }

            @Override
            public void onTimelineChanged(final Timeline timeline, final int reason) {

            }

            @Override
            public void onShuffleModeEnabledChanged(final boolean shuffleModeEnabled) {}
            @Override
            public void onRepeatModeChanged(@Player.RepeatMode final int repeatMode) {}

        @Override
        public void onPositionDiscontinuity(@NonNull Player.PositionInfo oldPosition, @NonNull Player.PositionInfo newPosition, int reason) {

        }
        }

    /**
     * Maps an ExoPlayer state to a session state with unknown position (-1) and a fixed action
     * mask, then logs the time since playStation. READY also stops the activity's progress
     * runnable and updates its buttons; paused or playing is chosen by playWhenReady.
     */
    public final void updatePlaybackState(final int playbackState, final boolean playWhenReady) {
        int state;
        final String stateString = "playWhenReady=" + playWhenReady + ", playbackState=";
        String debugString;
        switch (playbackState) {
            case com.google.android.exoplayer2.Player.STATE_READY:
                debugString = stateString + "ready";
               final MainActivity activi = (MainActivity) activity;
               final Handler handlu = activi.progressHandler;
               handlu.removeCallbacks(activi.progressRunnable);
               // If the user already chose to exit, reaching READY releases the player instead of
               // updating the buttons.
               if (!activi.userExit) {
                   activi.updatePlaybackButtons(false,false);
               } else {
                   if (activi.playerService != null) {
                       activi.playerService.releasePlayer();
                   }
               }
                if (!playWhenReady) {
                    state = 2;
                    ((MainActivity)activity).updatePlaybackButtons(false, true);
                } else {
                    state = 3;
                    ((MainActivity)activity).updatePlaybackButtons(false, false);
                }
                break;
            case com.google.android.exoplayer2.Player.STATE_ENDED:
                debugString = stateString + "ended";
                state = 1;
                break;
            case com.google.android.exoplayer2.Player.STATE_BUFFERING:
                debugString = stateString + "buffering";
                state = 6;
                break;
            // Idle and any other state map to state 0.
            default:
                debugString = stateString + "unknown";
                state = 0;
                break;
        }
        MediaSessionCompat mediaSession = this.mediaSession;
        long b = SystemClock.elapsedRealtime();

        PlaybackStateCompat newState = new PlaybackStateCompat.Builder()
                .setState(state, -1L, 1.0f, b)
                .setActions(519)
                .build();
        mediaSession.setPlaybackState(newState);

        Log.d("PlayerService", "@onStateChanged" + debugString +
                ", Ms Time=" + (System.currentTimeMillis() - playStartTime));

    }


    /**
     * Returned from onBind so in-process clients can call the service's methods directly.
     */
    public final class LocalBinder extends Binder {
        public PlayerService getService() {
            return PlayerService.this;
        }
    }

    /**
     * Headphone unplug (audio becoming noisy) counts as a user pause: focus is abandoned and call
     * end or focus regain will not resume playback.
     */
    public final class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                Log.i("PlayerService", "BecomingNoisyReceiver");
                Boolean userPaused = true;
                PlayerService.this.userPaused = userPaused;
                pauseMediaPlayer2();
                ((MainActivity) activity).updatePlaybackButtons(false, true);


            }
        }
    }
    /**
     * Stops playback without releasing the player. A user pause abandons focus and clears
     * pendingPlay. A system pause keeps pendingPlay set so configurePlayerState restarts it when
     * focus returns. Each pause replaces any pending PauseTimeoutTask with a new one posted after
     * 1000 ms, and pauseTimeoutSeconds is reset to 600.
     */
    public final void pauseMediaPlayer2() {
        Log.d("PlayerService", "@pauseMediaPlayer() called");
        if (player != null) {
            player.setPlayWhenReady(false);
        }

        if(userPaused){
            if (Util.SDK_INT >= 26) {
                giveUpAudioFocusV26();
            } else {

                giveUpAudioFocus();
            }
            pendingPlay = false;
        }else{
            pendingPlay = true;
        }
        pauseTimeoutSeconds = 600;
        handler.removeCallbacks(pauseTimeoutTask);
        pauseTimeoutTask = new PauseTimeoutTask(PlayerService.this);
        this.handler.postDelayed(pauseTimeoutTask, 1000);


    }
    /**
     * Tears down playback and can run repeatedly. The notification, listener, player and noisy
     * receiver are handled only when a player exists. The locks, session activity and audio focus
     * are handled every time. needsPrepare is reset so the next player is prepared.
     */
    public final void releasePlayer() {
        if (player != null) {
            Log.d("PlayerService", "Media player is NOT NULL");
            notificationManager.stopNotification();
            player.removeListener(playerListener);
            player.release();
            player = null;

            try {
                unregisterReceiver(becomingNoisyReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("PlayerService", "IllegalArgumentException unregistering receiver.");
            }
        } else {
            Log.d("PlayerService", "Media player is NULL");
        }

        if (wifiLock != null) {
            if (wifiLock.isHeld()) {
                wifiLock.release();
            }
            wifiLock = null;
        }
        if (wakeLock != null) {
            if (wakeLock.isHeld()) {
                wakeLock.release();
            }
            wakeLock = null;
        }

        needsPrepare = true;
        mediaSession.setActive(false);
        if (Util.SDK_INT >= 26) {
            giveUpAudioFocusV26();
        } else {

            giveUpAudioFocus();
        }
        pendingPlay = false;


    }
    /**
     * Resumes playback. With a player, it requests focus and lets configurePlayerState start it;
     * without one, it runs a full playStation, so station must already be set. Cancelling the
     * pause timeout first keeps it from firing after the resume.
     */
    public final void startMediaPlayer2() {
        mediaSession.setActive(true);
        handler.removeCallbacks(pauseTimeoutTask);
        Log.d("PlayerService","@startMediaPlayer() called");
        if(player != null){
            pendingPlay = true;
            requestAudioFocus();
            configurePlayerState();
        }else{
            playStation(station);
        }

    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }
    /**
     * Returns early when focus is already held. On API 26+ the request object is built once and
     * reused so giveUpAudioFocusV26 can abandon the same one. A granted result sets state 2 and
     * anything else sets 0.
     */
    public final void requestAudioFocus(){
        if(audioFocusState == 2){
            return;
        }
        int result;
        AudioManager.OnAudioFocusChangeListener afChangeListener = audioFocusListener;
        if (Util.SDK_INT >= 26) {
            Log.d("PlayerService","requestAudioFocusV26");
            this.audioAttributes = new AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build();
            if (audioFocusRequest == null) {
                Log.d("PlayerService","audioFocusRequest==null requesting focus");
                audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAudioAttributes(Assertions.checkNotNull(audioAttributes).getAudioAttributesV21().audioAttributes)
                        .setOnAudioFocusChangeListener(afChangeListener)
                        .build();
            }
            result = audioManager.requestAudioFocus(audioFocusRequest);
        } else {
            Log.d("PlayerService","requestAudioFocusDefault");
            result = audioManager.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }
        if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
            audioFocusState = 2;
        }else {
            audioFocusState = 0;
        }


    }

    /**
     * Bound to the looper of the thread that constructs the service; it carries the pause timeout
     * tasks.
     */
    public final Handler handler = new Handler();
    @SuppressLint("MissingPermission")
    @Override
    public final void onCreate() {
        super.onCreate();

        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (Build.VERSION.SDK_INT >= 31) {
            Log.d("PlayerService", "onCreate SDK 31 o mayor");
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Create a MediaSessionCompat.
        mediaSession = new MediaSessionCompat(this, "PlayerService");
// Enable callbacks from MediaButtons and TransportControls.
        setSessionToken(mediaSession.getSessionToken());
        mediaSession.setCallback(new MediaSessionCallback(), null);
        mediaSession.setFlags(
                MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                        MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


    }



    @Override
    public final int onStartCommand(final Intent intent, final int flags, final int startId) {
        playPauseHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {

                // msg.obj must be a String; it is compared case-insensitively with the play and
                // pause resources, and pause acts only when a player exists.
                final String state = (String) msg.obj;
                if(state.equalsIgnoreCase(getResources().getString(R.string.play))){
                    userPaused = false;
                    startMediaPlayer2();
                }else{
                    if (player != null) {
                        if(state.equalsIgnoreCase(getResources().getString(R.string.pause))){
                            userPaused = true;
                            pauseMediaPlayer2();
                            ((MainActivity)activity).updatePlaybackButtons(false, true);
                        }
                    }
                }

                Log.d("PlayerService","@onStartCommand.PLAY_PAUSE_HANDLER: "+state);
                return false;
            }
        });

         exitHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Exit releases playback, then marks the activity as exited before telling it to
                // stop and close.
                releasePlayer();
                ((MainActivity) activity).userExit = true;
                ((MainActivity) activity).stopPlaybackAndExit();

                Log.d("PlayerService", "@onStartCommand.EXIT_HANDLER: "+msg.obj);
                return false;
            }
        });

        try {
            if (notificationManager == null) {
                notificationManager = new PlayerNotificationManager(this);
                Log.d("PlayerService","@onStartCommand:Notification call");
            } else {
                Log.d("PlayerService","@onStartCommand:Notification not called");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Boton media hardware.
        MediaSessionCompat mediaSession = this.mediaSession;
        // A media-button intent with a key event is dispatched through the session controller,
        // which ends in MediaSessionCallback; a present but null key event throws.
        if (mediaSession != null && intent != null && "android.intent.action.MEDIA_BUTTON".equals(intent.getAction())) {
            if (intent.hasExtra("android.intent.extra.KEY_EVENT")) {
                final KeyEvent keyEvent = intent.getParcelableExtra("android.intent.extra.KEY_EVENT");
                MediaControllerCompat mc = mediaSession.getController();
                if (keyEvent == null) {
                    throw new IllegalArgumentException("KeyEvent may not be null");
                }
                mc.dispatchMediaButtonEvent(keyEvent);
            }
        }



        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onDestroy(){
        super.onDestroy();
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        if (Build.VERSION.SDK_INT >= 31) {
            Log.d("PlayerService", "onDestroy SDK 31 o mayor");
        } else {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }



        releasePlayer();

        //Destruyo el mediaSession
        mediaSession.release();

        stopSelf();


    }

    @Nullable
    @Override
    public final BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return null;
    }

    @Override
    public final void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

}
