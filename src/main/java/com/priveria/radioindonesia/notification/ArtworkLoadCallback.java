/*
 * Picasso image target that puts a loaded station bitmap onto the notification builder it was
 * given as the large icon. It only changes the builder and posts nothing, so the bitmap appears
 * only in notifications built from that builder afterwards. Failure and preparation only log.
 */
package com.priveria.radioindonesia.notification;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import androidx.core.app.NotificationCompat;

final class ArtworkLoadCallback implements Target {

    private final NotificationCompat.Builder builder;

    ArtworkLoadCallback(NotificationCompat.Builder builder) {
        this.builder=builder;

    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        Log.d("NotificationManager", "onBitmapLoaded.Imagen cargada");
        builder.setLargeIcon(bitmap);
        Log.d("NotificationManager", "onBitmapLoaded. Notified");

    }

    @Override
    public void onBitmapFailed(Exception e, Drawable errorDrawable) {
        Log.d("NotificationManager", "onBitmapFailed.");
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        Log.d("NotificationManager", "onPrepareLoad.");
    }
}
