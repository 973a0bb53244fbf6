/*
 * Each time it is created, clears the shared database's ready flags, registers a callback on it
 * and starts the three sync requests at once. It moves on to MainActivity at the first report,
 * complete or not. Reports come on OkHttp threads, so openMain switches to the UI thread before it
 * checks and sets the once-only flag.
 */
package com.priveria.radioindonesia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import app.callback.ApiClient;
import app.db.StationsDatabase;

/**
 * Launcher: syncs the station list, the top list and the country code, then opens MainActivity.
 */
public class SplashActivity extends Activity {

    /** Told when the sync has finished (called on OkHttp threads). */
    public interface SyncCallback {
        void onDataReady();

        void onDataIncomplete();
    }

    // both downloads may report, so MainActivity is opened only once
    private boolean mainOpened = false;

    /**
     * Complete and incomplete reports differ only in whether a toast is shown.
     */
    private final SyncCallback syncCallback = new SyncCallback() {
        @Override
        public void onDataReady() {
            openMain(false);
        }

        @Override
        public void onDataIncomplete() {
            openMain(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StationsDatabase db = StationsDatabase.getInstance(getApplicationContext());
        // The database is a singleton that keeps these flags from an earlier run, so they must be
        // cleared before new requests start.
        db.emisorasReady = false;
        db.topReady = false;
        db.listener = syncCallback;
        ApiClient api = new ApiClient(getApplicationContext(), db);
        api.runGetLastUpdate();
        api.runGetTopEmisoras();
        // The three calls are enqueued with no ordering between them, so their callbacks may
        // arrive in any order.
        api.runGetCountryCode();
    }

    private void openMain(final boolean incomplete) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read and written only on the UI thread, so this check-then-set needs no lock.
                if (mainOpened) {
                    return;
                }
                mainOpened = true;
                if (incomplete) {
                    Toast.makeText(getApplicationContext(), R.string.sync_incomplete, Toast.LENGTH_SHORT).show();
                }
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                // finish drops the splash screen from the back stack, so Back from MainActivity
                // does not return here.
                finish();
            }
        });
    }
}
