/*
 * Builds and posts the player's media notification and turns taps on its buttons back into
 * playback commands. The constructor reads the session token from PlayerService and creates three
 * package-scoped broadcast PendingIntents with the actions "play", "pause" and "stop". A
 * MediaControllerCompat callback rebuilds and reposts the notification on metadata and
 * playback-state changes, but it is registered only while notificationActive is true.
 * stopNotification reverses this: it drops the callback, cancels the notification, unregisters
 * this receiver and leaves the foreground. onReceive forwards the broadcasts to PlayerService's
 * static handlers and to transportControls, so a session token must have been obtained first.
 */
package com.priveria.radioindonesia.notification;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.session.MediaController;
import android.os.Build;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.graphics.drawable.IconCompat;

import com.squareup.picasso.Picasso;

import com.google.android.exoplayer2.Player;
import com.priveria.radioindonesia.MainActivity;
import com.priveria.radioindonesia.R;
import com.priveria.radioindonesia.player.PlayerService;

import java.util.Locale;

import androidx.core.app.NotificationCompat;

import androidx.core.content.ContextCompat;

public class PlayerNotificationManager extends BroadcastReceiver {

    /**
     * Used as the message `what` for playPauseHandler messages whose `obj` is the localized play
     * or pause status string.
     */
    public static final int NEW_STATION = 0;

    /**
     * One id for every notify and cancel, so each new post replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIFICATION_ID = 6969;

    private static final String CHANNEL_ID = "media_playback_channel";
    private static final String CHANNEL_NAME = "Media Playback";
    private static final String CHANNEL_DESCRIPTION = "Playback controls";

    /**
     * Resolved once from R.color.colorPrimary and used to tint every notification this class
     * builds.
     */
    public final int accentColor;

    public final NotificationManager notificationManager;

    /**
     * The action strings must match the ones compared in onReceive; setPackage keeps the
     * broadcasts inside this app.
     */
    public final PendingIntent playPendingIntent;
    public final PendingIntent pausePendingIntent;
    public final PendingIntent stopPendingIntent;

    /**
     * Stays null until updateSessionToken receives a non-null token; onReceive calls it without a
     * null check.
     */
    public MediaControllerCompat.TransportControls transportControls;
    /**
     * Holds the last state delivered to the callback, including stopped and error states; here it
     * is only logged.
     */
    public PlaybackStateCompat playbackState;
    public final PlayerService service;

    /**
     * Gates registering the callback in updateSessionToken and the whole teardown in
     * stopNotification.
     */
    public boolean notificationActive = false;
    public MediaControllerCompat mediaController;
    public MediaSessionCompat.Token token;
    public final MediaControllerCompat.Callback callback =
            new MediaControllerCompat.Callback() {
                @Override
                public final void onMetadataChanged(MediaMetadataCompat metadata) {
                    Log.d("NotificationManager", "Received new metadata:" + metadata);
                    // The metadata argument is only logged; the notification is rebuilt entirely
                    // from service.station and the player's current state.
                    Notification notification = createNotification();
                    if (notification != null) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                        Log.d("NotificationManager", "onMetadataChanged. Notified");
                    }
                }

                @Override
                public final void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
                    playbackState = state;
                    Log.d("NotificationManager", "Received new playback state:" + state);
                    // For stopped, none and error states nothing is reposted, so the notification
                    // keeps its last content.
                    if (state.getState() != PlaybackStateCompat.STATE_STOPPED
                            && state.getState() != PlaybackStateCompat.STATE_NONE
                            && state.getState() != PlaybackStateCompat.STATE_ERROR) {
                        Notification notification = createNotification();
                        if (notification != null) {
                            notificationManager.notify(NOTIFICATION_ID, notification);
                            Log.d("NotificationManager", "onPlaybackStateChanged. Notified");
                        }
                    }
                }

                @Override
                public final void onSessionDestroyed() {
                    Log.d(
                            "NotificationManager",
                            "Session was destroyed, resetting to the new session token");
                    try {

                            // Picks up whatever token PlayerService returns now; if it equals the
                            // current token, nothing is replaced.
                            updateSessionToken();

                    } catch (RemoteException e) {
                        Log.e(
                                "NotificationManager",
                                "-could not connect media controller"
                                        + e.getMessage());
                    }
                }
            };

    @SuppressLint("UnspecifiedImmutableFlag")
    public PlayerNotificationManager(PlayerService playerService) throws RemoteException {
        service = playerService;

        // Runs before notificationManager is assigned, which works because it touches only the
        // session controller. notificationActive is still false here, so the callback is not
        // registered yet.
        updateSessionToken();
        accentColor = ContextCompat.getColor(playerService, R.color.colorPrimary);

        notificationManager = (NotificationManager) playerService.getSystemService(Context.NOTIFICATION_SERVICE);

        String pkg = playerService.getPackageName();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // All three use request code 69, but their actions differ, so they are distinct
            // PendingIntents. Play and pause reuse an existing intent, while stop cancels any
            // earlier one and creates it fresh. FLAG_IMMUTABLE exists only from API 23, which is
            // why it is added only on M and later.
            pausePendingIntent = PendingIntent.getBroadcast(playerService, 69, new Intent("pause").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            playPendingIntent = PendingIntent.getBroadcast(playerService, 69, new Intent("play").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            stopPendingIntent = PendingIntent.getBroadcast(playerService, 69, new Intent("stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        } else {

            pausePendingIntent = PendingIntent.getBroadcast(playerService, 69, new Intent("pause").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);
            playPendingIntent = PendingIntent.getBroadcast(playerService, 69, new Intent("play").setPackage(pkg), PendingIntent.FLAG_UPDATE_CURRENT);
            stopPendingIntent = PendingIntent.getBroadcast(playerService, 69, new Intent("stop").setPackage(pkg), PendingIntent.FLAG_CANCEL_CURRENT);
        }

        // Clears every notification this app has posted before any notification from this instance
        // is built.
        notificationManager.cancelAll();

    }

    @SuppressLint("SuspiciousIndentation")
    public final Notification createNotification() {

        Log.d("NotificationManager","createNotification called");
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O, and the channel is created once on the first
            // build. Low importance keeps the updates silent.
            if (notificationManager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
                notificationChannel.setDescription(CHANNEL_DESCRIPTION);
                notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notificationChannel.setShowBadge(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID);

        // Default large icon, which stays in place unless Picasso delivers the artwork before
        // build() runs.
        Bitmap ic = BitmapFactory.decodeResource(service.getApplicationContext().getResources(), R.drawable.ic_drawer);

        final Intent openAppIntent = new Intent(service, MainActivity.class);
        openAppIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Huawei devices on Android 5.x get a plain notification without the media style
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1){
            // Huawei phones on Android 5.0/5.1 get no MediaStyle, no ongoing flag and no delete
            // intent; the play/pause and stop actions are still added below as ordinary buttons.
            if(Build.MANUFACTURER.toLowerCase(Locale.getDefault()).contains("huawei")){

                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(ic);
                builder.setColor(accentColor);
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        service,
                        0,
                        openAppIntent,
                        0);
                builder.setContentIntent(contentIntent);

                builder.setContentTitle(service.station.name);

            }else {
                builder.setSmallIcon(R.drawable.ic_notification);
                builder.setLargeIcon(ic);
                // Dismissing the notification broadcasts "stop", which onReceive turns into an
                // exit and a transport stop.
                builder.setDeleteIntent(stopPendingIntent);
                androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
                // Indexes 0 and 1 refer to the play/pause and stop actions, which works only
                // because addPlayPauseAction runs before addStopAction.
                style.setShowActionsInCompactView(0, 1);
                // Links the notification to the media session so the system media controls can
                // address it; the token may still be null at this point.
                style.setMediaSession(token);
                builder.setStyle(style);
                builder.setOngoing(true);
                builder.setColor(accentColor);
                // Enable launching the player by clicking the icon
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
                PendingIntent contentIntent = PendingIntent.getActivity(
                        service,
                        0,
                        openAppIntent,
                        PendingIntent.FLAG_IMMUTABLE);
                builder.setContentIntent(contentIntent);


                builder.setContentTitle(service.station.name);
            }

        }else {
            // Every other Android version gets the same media-style notification as the non-Huawei
            // 5.x branch.
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setLargeIcon(ic);
            builder.setDeleteIntent(stopPendingIntent);
            androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
            style.setShowActionsInCompactView(0, 1);
            style.setMediaSession(token);
            builder.setStyle(style);
            builder.setOngoing(true);
            builder.setColor(accentColor);
            // Enable launching the player by clicking the icon
            builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    service,
                    0,
                    openAppIntent,
                    PendingIntent.FLAG_IMMUTABLE);
            builder.setContentIntent(contentIntent);


            builder.setContentTitle(service.station.name);

        }


        // Built from the api_domain resource, then "/images/stations/", the api_pais resource, "/"
        // and the station's image name.
        String Path_ICON_STATION = service.getApplicationContext().getResources().getString(R.string.api_domain)+"/images/stations/"+
                service.getApplicationContext().getResources().getString(R.string.api_pais)+"/"+ service.station.getImageName();

        // One new target per build, bound to this builder only.
        ArtworkLoadCallback callback = new ArtworkLoadCallback(builder);

        // Load the station artwork into the notification's large icon
        // A cache hit applies the bitmap at once; a miss queues an asynchronous load that
        // calls the callback later.
        Picasso.get().load(Path_ICON_STATION).into(callback);



        // Artist "A" with title "B" gives "A - B"; with only one of them set, that value is shown
        // alone; with both null, no text is set here.
        if (service.station.title != null && service.station.artist != null) {
            builder.setContentText(service.station.artist + " - " + service.station.title);
        } else if (service.station.title == null && service.station.artist != null) {
            builder.setContentText(service.station.artist);
        } else if (service.station.title != null && service.station.artist == null) {
            builder.setContentText(service.station.title);
        }
        // May replace the artist/title text with the loading label, so it must run after that text
        // is set.
        addPlayPauseAction(builder);

        addStopAction(builder);

        return builder.build();
    }

    private void addStopAction(@NonNull NotificationCompat.Builder builder) {
        String label = service.getString(R.string.label_stop);
        IconCompat icon_compat = IconCompat.createWithResource(service.getApplicationContext(), R.drawable.ic_action_stop);
        builder.addAction(new NotificationCompat.Action(icon_compat, label, stopPendingIntent));
    }

    /**
     * Chooses the first action from the ExoPlayer state. When the player is READY and
     * playWhenReady is set, it adds pause; when READY without it, play. For any other state, or a
     * null player, it adds a loading action with no icon and no intent, and the content text
     * becomes the loading label.
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        PendingIntent intent;
        IconCompat icon_compat = null;
        if (service.player!=null) {
            int status = service.player.getPlaybackState();
            Log.d("NotificationManager","addPlayPauseAction:"+status+"-mPlaybackState:"+playbackState);

            switch (status) {
                case Player.STATE_READY:
                    if (service.player.getPlayWhenReady()) {
                        label = service.getString(R.string.label_pause);
                        icon_compat = IconCompat.createWithResource(service.getApplicationContext(), R.drawable.ic_action_pause);
                        intent = pausePendingIntent;
                        Log.d("NotificationManager","addPlayPauseAction:PausecreateNotification");
                    } else {
                        label = service.getString(R.string.label_play);
                        icon_compat = IconCompat.createWithResource(service.getApplicationContext(), R.drawable.ic_action_play);
                        intent = playPendingIntent;
                        Log.d("NotificationManager","addPlayPauseAction:PlayingcreateNotification");
                    }
                    break;
                default:
                    label = service.getString(R.string.label_loading);
                    builder.setContentText(label);

                    intent = null;
                    Log.d("NotificationManager","addPlayPauseAction:LoadingcreateNotification");
            }
        } else  {
            label = service.getString(R.string.label_loading);
            builder.setContentText(label);

            intent = null;
            Log.d("NotificationManager","addPlayPauseAction:Loading playbackstate NULLcreateNotification");
        }

        // Exactly one action is added on every path, which keeps stop at index 1 for the compact
        // view.
        builder.addAction(new NotificationCompat.Action(icon_compat, label, intent));
    }

    public final void stopNotification() {
        Log.d("NotificationManager","stopNotification called");
        // The flag makes repeated calls harmless: only the first call after activation tears
        // anything down.
        if (notificationActive) {
            notificationActive = false;
            // Registered with the notification in startNotification; a later session update
            // would post the cancelled notification again.
            mediaController.unregisterCallback(callback);
            try {
                notificationManager.cancel(NOTIFICATION_ID);
                // unregisterReceiver throws IllegalArgumentException if this receiver is not
                // registered. Cancel runs first, so the notification is removed even when that
                // exception is swallowed.
                service.unregisterReceiver(this);
            } catch (IllegalArgumentException ignored) {
            }
            // true also removes the notification tied to the foreground service.
            service.stopForeground(true);
        }
    }

    public final void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = service.getSessionToken();
        // True for null→token and for token→different or null. For example, the same token twice
        // skips everything, while switching from a token to null unregisters the callback and
        // clears token but leaves mediaController and transportControls pointing at the old
        // session.
        if ((token == null && freshToken != null) || (token != null && !token.equals(freshToken))) {
            if (mediaController != null) {
                // Detaches the callback from the old controller so the old session cannot post
                // notifications after the switch.
                mediaController.unregisterCallback(callback);
            }
            token = freshToken;
            if (freshToken != null) {

                mediaController = new MediaControllerCompat(service, token);
                transportControls = mediaController.getTransportControls();

                if (notificationActive) {
                    // The callback is attached to the new controller only while a notification is
                    // showing, so metadata updates cannot repost a notification that was stopped.
                    mediaController.registerCallback(callback);
                }
            }
        }
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d("NotificationManager", "onReceive is called." + intent.getAction());
        if (intent.getAction() != null) {
            if (intent.getAction().equals("play")) {
                String status = context.getResources().getString(R.string.play);
                try {
                    // Any exception here, for example from a missing handler, is swallowed so that
                    // the transport command below is still sent.
                    PlayerService.playPauseHandler.sendMessage(PlayerService.playPauseHandler.obtainMessage(NEW_STATION, status));
                } catch (Exception ignored) {
                }
                transportControls.play();
            } else if (intent.getAction().equals("pause")) {
                String status = context.getResources().getString(R.string.pause);
                try {
                    PlayerService.playPauseHandler.sendMessage(PlayerService.playPauseHandler.obtainMessage(NEW_STATION, status));
                } catch (Exception ignored) {
                }
                transportControls.pause();
            } else if (intent.getAction().equals("stop")) {
                // The exit handler receives an empty message before the session is told to stop.
                PlayerService.exitHandler.sendMessage(Message.obtain());
                transportControls.stop();

            }
        }
    }


}
