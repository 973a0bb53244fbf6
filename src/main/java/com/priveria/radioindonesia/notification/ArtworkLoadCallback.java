package com.priveria.radioindonesia.notification;

import android.graphics.Bitmap;
import android.util.Log;

import b7.a0_2;

import w.p_2;

/**
 * Picasso target that puts the loaded artwork into the builder's large icon.
 */
final class ArtworkLoadCallback implements a0_2 {

    private final p_2 builder;

    ArtworkLoadCallback(p_2 builder) {
        this.builder=builder;

    }

    @Override
    public void b(Bitmap bitmap) {
        Log.d("NotificationManager", "onBitmapLoaded.Imagen cargada");
        // Only the builder is changed; nothing is posted here.
        builder.e(bitmap);
        Log.d("NotificationManager", "onBitmapLoaded. Notified");

    }

    @Override
    public void a() {
        Log.d("NotificationManager", "onBitmapFailed.");
    }
}
