package com.priveria.radioindonesia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.priveria.radioindonesia.player.PlayerService;
import com.priveria.radioindonesia.stub.ApiServer;

import java.net.BindException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import app.db.StationsDatabase;

/** Base of the app's tests: the API stand-in on the port of R.string.api_domain, the app from its launcher. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static ApiServer server;
    public static boolean external;
    public ServiceController<PlayerService> service;

    @Before
    public void startServer() throws Exception {
        StationsDatabase.instance = null;
        if (server == null && !external) {
            try {
                server = ApiServer.start(Integer.parseInt(RuntimeEnvironment.getApplication()
                        .getString(R.string.api_domain).replaceAll(".*:", "")));
            } catch (BindException e) {
                external = true; // the stand-in started by the README's command already listens there
                return;
            }
        }
        if (external) return;
        server.countryCode = server.pais;
        server.listens.clear();
        server.favourites.clear();
        server.errors.clear();
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
    }

    /** Runs the main looper until the condition holds (OkHttp, Picasso and ExoPlayer answer on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher, waits for the sync to open MainActivity, and builds that activity. */
    public MainActivity startApp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(splash::isFinishing);
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Lets the activity's startForegroundService/bindService reach a started PlayerService, as Android would. */
    public PlayerService bindService(MainActivity main) {
        service = Robolectric.buildService(PlayerService.class).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.get().onBind(null));
        return service.get();
    }
}
