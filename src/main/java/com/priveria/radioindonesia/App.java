package com.priveria.radioindonesia;

import android.app.Application;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

/**
 * Holds the app-wide banner view, moved between activities, and sets up the Picasso instance.
 */
public class App extends Application {

    public View adView;
    public boolean adViewSized = false;

    @Override
    public void onCreate() {
        super.onCreate();
        adView = new AdView(this);
        Picasso picasso = new Picasso.Builder(this).build();
        try {
            Picasso.setSingletonInstance(picasso);
        } catch (IllegalStateException e) {
            // already set by an earlier Application in this process
            picasso.shutdown();
        }
    }
}
