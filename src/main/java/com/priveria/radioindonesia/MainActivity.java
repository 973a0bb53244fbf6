/*
 * Hosts the radio player screen. A navigation drawer swaps the stations, favorites, top-20 and
 * settings fragments into one container and stores the chosen screen index in the "PriveRia"
 * preferences, so the next launch opens the same screen. Playback runs in PlayerService, which is
 * started (as a foreground service on Android 8.0 and later) and then bound. When the binding
 * arrives, the player panel is rebuilt from the service's station. A sleep timer posts
 * SleepCountdown on sleepHandler and keeps the drawer switch and the action-bar sleep item in step
 * with sleepActive. playStation also counts plays for the rate-app prompt.
 */
package com.priveria.radioindonesia;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ads.BannerSize;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.internal.ads.zzcbg;
import com.google.android.material.navigation.NavigationView;
import com.priveria.radioindonesia.player.PlayerService;
import com.priveria.radioindonesia.stations.Station;

import dialogs.CustomDialogFragment;
import dialogs.LikeDialogListener;
import dialogs.RateAppHelper;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import playback.PlaybackListener;

import storage.FavoritesStore;

import settings.SettingsFragment;

import sleep.SleepDialogFragment;
import sleep.SleepListener;

import stations.ui.FavoritesFragment;
import stations.ui.StationHost;
import stations.ui.StationsFragment;
import stationlist.Top20Fragment;

import timer.SleepCountdown;

/**
  Main Activity
 */
public class MainActivity extends AppCompatActivity implements
        PlaybackListener, StationHost, SleepListener, NavigationView.OnNavigationItemSelectedListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Log tag for lifecycle, receiver and sleep-dialog logs; TAG is used for the service
     * connection and the sleep timer start and cancel.
     */
    private final String ACTIVITYNAME = "MainActivity.class";
    private final String TAG = "MainActivity";
    public DrawerLayout drawerLayout;
    public NavigationView navigationView;
    /**
     * Used here only to store the current screen index in showScreen.
     */
    public FavoritesStore settingsHelper; //Shered preferences
    public Toolbar toolbar;

    /**
     * Each fragment is created once per activity, and showScreen reuses the same instance on every
     * switch instead of creating a new one.
     */
    public final StationsFragment stationsFragment = new StationsFragment();
    public final FavoritesFragment favoritesFragment = new FavoritesFragment();
    public final Top20Fragment top20Fragment = new Top20Fragment();
    public final SettingsFragment settingsFragment = new SettingsFragment();

    /**
     * Set by playStation. onServiceConnected plays it when the service is neither playing nor
     * paused, which covers a binding that completes after playStation has already run.
     */
    public Station lastStation;
    /**
     * Becomes true only when the exit dialog's positive button is pressed; onPause reads it only
     * to decide whether to log.
     */
    public Boolean userExit=false; //Determina si se ha usado el botón salir para cerrar la app
    public Button playButton,pauseButton;

    /**
     * Stays null until onServiceConnected delivers the binder, and is set back to null by
     * stopPlaybackAndExit.
     */
    public PlayerService playerService = null;
    /**
     * Guards unbindService, which throws IllegalArgumentException for a connection that is not
     * bound, so onDestroy and stopPlaybackAndExit never unbind twice.
     */
    public boolean serviceBound = false;

    public SwitchCompat sleepSwitch;
    public boolean sleepActive = false;
    /**
     * Remaining sleep time in seconds: minutes times 60 in startSleepTimer, 0 after
     * cancelSleepTimer. It is passed to the sleep dialog and saved as minutes across recreation.
     */
    public int sleepTimeSeconds = 0;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so SleepCountdown runs on the UI thread.
     */
    public final Handler sleepHandler = new Handler();
    public SleepCountdown sleepRunnable;

    public FrameLayout adContainer;
    /**
     * Application object that holds the shared banner view (adView) and its adViewSized flag;
     * onCreate moves that view into adContainer.
     */
    public App app;


    /**
     * Returns {@code true} if the player service is running.
     * @return true if service is running, otherwise false
     */
    public boolean isServiceRunning() {
        // Scans the running services and matches any class name that contains the package name
        // followed by ".player.PlayerService"; a missing ActivityManager counts as not running.
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (service.service.getClassName().contains(getPackageName()+".player.PlayerService")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the player service only if it is not already running, then binds in both cases.
     * Binding is asynchronous, so playerService stays null until onServiceConnected runs.
     * playStation calls this on every station change.
     */
    public void startAndBindService() {
        Intent serviceIntent = new Intent(getApplicationContext(),PlayerService.class);

        if (isServiceRunning()) {
            //Si el servicio ya está en ejecución solo me bindeo
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // From Android 8.0, a service started while the app may be in the background must be
            // started with startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Log.d(ACTIVITYNAME, "startForegroundService will be called");
                startForegroundService(serviceIntent);
            } else { //Versión de Android < 8.0
                Log.d(ACTIVITYNAME, "startService will be called");
                startService(serviceIntent);
            }
            // The service is started before it is bound, so it remains running after onDestroy
            // unbinds during a configuration change. It ends only through stopService and the
            // final unbind.
            bindService(serviceIntent, serviceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
    }

    /**
     * Receives the LocalBinder, stores the service and gives it a back-reference to this activity,
     * then restores the sleep switch, the station panel and the play/pause buttons from the
     * service's state.
     */
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "Media Player service connected");
            PlayerService.LocalBinder binder = (PlayerService.LocalBinder) service;
            playerService = binder.getService();
            playerService.activity = MainActivity.this;
            // onDestroy and stopPlaybackAndExit unbind only when this is true.
            serviceBound = true;

            //Carga el estado del drawerlayout (si está abierto o cerrado)
            sleepSwitch.setOnCheckedChangeListener(null);
            // The listener is detached around setChecked so that a programmatic change does not
            // reach onCheckedChanged and reopen the sleep dialog or cancel the timer.
            sleepSwitch.setChecked(sleepActive);
            sleepSwitch.setOnCheckedChangeListener(MainActivity.this);

            // The station panel is rebuilt only when the service already has a station loaded,
            // either playing or paused.
            if (playerService.isPaused()||playerService.isPlaying()){
                //Los datos del reproductor las cogerá del servicio
                Station station = playerService.station;
                ImageView stationImage = findViewById(R.id.station_image);
                TextView stationName = findViewById(R.id.station_name);
                TextView stationDescription = findViewById(R.id.station_description);

                // Image URL is api_domain + "/images/stations/" + api_pais + "/" + image name; for
                // domain D, country P and image x.png this gives "D/images/stations/P/x.png".
                // playStation builds the same URL.
                String url = getApplicationContext().getResources().getString(R.string.api_domain) + "/images/stations/"
                        + getApplicationContext().getResources().getString(R.string.api_pais) + "/" + station.getImageName();
                RequestCreator request = Picasso.get().load(url);
                // fit() makes Picasso wait until the ImageView has been measured, then scale the
                // image to its size.
                request.fit();
                request.into(stationImage);
                stationName.setText(playerService.station.name);
                //Muestro ciudad y país debajo del nombre de la emisora
                //Activo o desactivo la descripción según qué valores estén disponibles
                if (station.city!= null && station.region!=null){
                    stationDescription.setVisibility(View.VISIBLE);
                    stationDescription.setText(station.city+", "+station.region);
                }else if (station.city == null && station.region != null){
                    stationDescription.setVisibility(View.VISIBLE);
                    stationDescription.setText(station.region);}
                else if (station.city!= null && station.region==null){
                    stationDescription.setVisibility(View.VISIBLE);
                    stationDescription.setText(station.city);}
                else{
                    stationDescription.setVisibility(View.GONE);
                }
            }

            //recoger los datos del servicio y actualizar la UI
            if (playerService.isPlaying()) {
                updatePlaybackButtons(false, false);
            } else if (playerService.isPaused()) {
                updatePlaybackButtons(false, true);
            }
            else {
                if (lastStation != null) {
                    playerService.playStation(lastStation);
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service's process ends unexpectedly, not after unbindService; it
            // only clears the bound flag and shows a toast.
            serviceBound = false;
            Log.d(TAG, "Servicio media player desconectado");
            Toast.makeText(getApplicationContext(), "Servicio MediaPlayer desconectado", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Full shutdown: clears the saved station, stops the progress updates, releases and stops the
     * service, unbinds and finishes. When reached from onDestroy, serviceBound is already false,
     * so the unbind step is skipped there.
     */
    public void stopPlaybackAndExit() {
        //Borra la emisora actual guardada
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit();
        // -1 marks "no current station"; playStation writes the real station id under the same
        // key.
        editor.putInt("Current_Station_Id", -1);
        editor.apply();

        Intent intent = new Intent(this, PlayerService.class);
        // Removes any pending progress tick, so progressRunnable does not run after playerService
        // has been set to null below.
        progressHandler.removeCallbacks(progressRunnable);

        if (playerService != null) {
            playerService.releasePlayer();
            playerService = null;
            // stopService only ends the started state; the service is destroyed once it is also
            // unbound.
            stopService(intent);
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        finish();
    }

    /**
     * Este método muestra el fragment seleccionado inflando el contenido
     * @param itemId : item seleccionado
     * */
    public void showScreen(int itemId) {
        // Accepts both stored screen indexes (0, 1, 2, 6) and drawer menu ids. Java rejects
        // duplicate case labels, so these menu ids can never equal those indexes. Share and rate
        // leave fragment null, so no transaction runs, and an unknown id does nothing at all.
        Fragment fragment = null;
        switch (itemId) {
            case 0: case R.id.stations_id:
                // The saved index is what onCreate reads back to reopen this screen. The settings
                // case does not save one, so settings is never the restored screen.
                settingsHelper.saveCurrentScreen(getApplicationContext(),0);
                drawerLayout.closeDrawers();//Cierro el drawerlayout
                fragment = stationsFragment;
                setTitle(R.string.nav_stations);
                break;
            case 1: case R.id.favorites_id:
                settingsHelper.saveCurrentScreen(getApplicationContext(),1);
                drawerLayout.closeDrawers();
                fragment = favoritesFragment;
                setTitle(R.string.nav_favorites);
                break;
            case R.id.top20_id: case 2 :
                settingsHelper.saveCurrentScreen(getApplicationContext(),2);
                drawerLayout.closeDrawers();
                fragment = top20Fragment;
                setTitle(R.string.nav_top20);
                break;
            // Sends the store page URL, built from the package name, as plain text through the
            // system chooser.
            case R.id.share_id: //R.string.nav_share

                String APP_URL = "https://play.google.com/store/apps/details?id=" + getPackageName();
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, APP_URL);
                startActivity(Intent.createChooser(shareIntent, "Compartir con "));
                break;

            // Opens the store page with ACTION_VIEW; ActivityNotFoundException, raised when no app
            // can handle it, is only logged.
            case R.id.rate_id: //R.string.nav_rate

                String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                } catch (ActivityNotFoundException error) {
                    Log.e("MainActivity", "Error en método valorarApp");
                }
                break;

            case R.id.settings_id: case 6: //Nav Settings
                //Ir a la pantalla de ajustes
                drawerLayout.closeDrawers();
                setTitle(R.string.nav_settings);
                fragment = settingsFragment;

                break;
        }
        // replace() removes whatever fragment is in frame_container and adds the chosen one;
        // commit() schedules the change rather than running it at once.
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.frame_container, fragment);
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // An open drawer is closed first. Otherwise a three-button exit dialog appears: positive
        // stops everything and exits, neutral sends the app to the background with playback
        // running, negative just dismisses.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) { //Si está abierto cierro
            drawerLayout.closeDrawers();
        } else { //Si está cerrado q muestre el diálogo
            // Get the FragmentManager
            FragmentManager fm = getSupportFragmentManager();

            // Create a new instance of the dialog
            CustomDialogFragment customDialog = new CustomDialogFragment();
            FragmentTransaction ft = fm.beginTransaction();

            Bundle args = new Bundle();
            args.putString("title", this.getResources().getString(R.string.exit_dialog_title));
            args.putString("message", this.getResources().getString(R.string.exit_dialog_message));
            args.putString("positiveButtonText", this.getResources().getString(R.string.exit_dialog_boton_exit));
            args.putString("negativeButtonText", this.getResources().getString(R.string.exit_dialog_boton_negative));
            args.putString("neutralButtonText", this.getResources().getString(R.string.exit_dialog_boton_run_background));

            customDialog.setArguments(args);
            customDialog.listener = new CustomDialogFragment.DialogListener() {
                @Override
                public void onPositive(Bundle arguments) {
                    // Set before stopPlaybackAndExit so that the onPause triggered by finish()
                    // skips its log.
                    userExit = true;
                    //Si le doy a exit salgo de la aplicación, sino sigo en segundo plano.
                    //Parar servicio y todo.
                    stopPlaybackAndExit();
                }

                @Override
                public void onNegative() {
                }

                @Override
                public void onNeutral() {
                    // Moves the whole task behind other apps without finishing the activity, so
                    // the bound service keeps playing.
                    moveTaskToBack(true);
                }
            };
            customDialog.show(ft, "Salir");
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        if (!userExit) {
            Log.i(ACTIVITYNAME, "En pausa");
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the switch opens the sleep dialog, preset with the current remaining seconds
        // and with this activity as its listener. Unchecking cancels the timer at once.
        if (isChecked) {
            Log.d(ACTIVITYNAME, "Sleep enabled in drawer layout");
            // Create a Bundle to pass arguments to the sleep dialog
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
            args.putInt("sleepTime", sleepTimeSeconds);
            SleepDialogFragment customDialog = SleepDialogFragment.newInstance(this,args);
            customDialog.show(getSupportFragmentManager(), "Sleep");

        } else {
            Log.d(ACTIVITYNAME, "Sleep disabled in drawer layout");
            cancelSleepTimer();
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        Log.i(ACTIVITYNAME,"onResume called");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Window features must be requested before any content is added, hence before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        // Set on every creation, so the theme follows the system even after onConfigurationChanged
        // forced an explicit mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);

        //Le paso la referencia de la mainactivity al fragm hijo
        stationsFragment.host = this;
        top20Fragment.host = this;
        favoritesFragment.host = this;

        //Nueva gui ontroldrawer
        setContentView(R.layout.main_fragment);
        toolbar = findViewById(R.id.my_awesome_toolbar);
        getDelegate().setSupportActionBar(toolbar);

        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The toggle turns the toolbar icon into the drawer button; syncState matches the icon to
        // the drawer's current open or closed state.
        final ActionBarDrawerToggle actionBarToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(actionBarToggle);

        //Sincroniza el indicador del toggle con el estado del drawer
        actionBarToggle.syncState();

        //Shared preferences
        settingsHelper = new FavoritesStore();

        //Leo el valor de la pantalla guardado en mis preferencias y la muestro
        final SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("PriveRia", Context.MODE_PRIVATE);
        // With no saved value the stations screen (0) is shown; a saved 1, for example, reopens
        // favorites.
        int screenId=0;//Valor por defecto
        if (sharedPref.contains("CurrentScreen")) {
            screenId=sharedPref.getInt("CurrentScreen",0); //CurrentScreen si no está definido devuelv 0
        }
        showScreen(screenId);

        //Inicializa el botón sleep desde el menu layout, lo necesito para mostrar o no el cuadro de diálogo.
        Menu menuNav = navigationView.getMenu();
        // The sleep switch is not in the main layout; it is the action view of the sleep_id item
        // in the drawer menu.
        MenuItem menuItemSleep = menuNav.findItem(R.id.sleep_id);
        View actionView = menuItemSleep.getActionView();
        sleepSwitch = actionView.findViewById(R.id.drawer_switch);

        //Si el sistema lo ha eliminado debido a recursos insuficientes recupero datos de sleep. Ese valor lo uso para cuadro del drawer layout
        if (savedInstanceState != null) {
            // The saved value is in minutes because onSaveInstanceState divides the seconds by 60.
            // For example, 125 seconds left is saved as 2 and restarts at 120 seconds, while less
            // than 60 seconds saves as 0 and the timer is not restored.
            int restoredSleepTimeMinuts = savedInstanceState.getInt("sleep-time", 0);
            if (restoredSleepTimeMinuts > 0) {
                //Activo el sleep
                startSleepTimer(restoredSleepTimeMinuts);
                Log.d(ACTIVITYNAME, "sleep time estaba activo");
            } else {
                Log.d(ACTIVITYNAME, "sleep time estaba desactivado");
            }
        }

        //Listener para el drawerlayout
        sleepSwitch.setOnCheckedChangeListener(this);

        //Muestro notificaciones si el modo ahorro de bateria está activado
        PowerManager pwrm = (PowerManager) getSystemService(POWER_SERVICE);
        // In battery saver mode, a one-time overlay over the content view shows the warning text
        // and closes on a touch outside it.
        if (pwrm != null && pwrm.isPowerSaveMode()) {
            View layUp = getWindow().getDecorView().findViewById(android.R.id.content);
            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            ShowcaseView showcaseView = builder.setTarget(new ViewTarget(layUp)).hideOnTouchOutside().build();
            showcaseView.setContentTitle(getApplicationContext().getResources().getString(R.string.batterysaver_title));
            showcaseView.setContentText(getApplicationContext().getResources().getString(R.string.batterysaver_description));
        }

        //Si el sdk es mayor o igual 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, screen-off and device-idle broadcasts drive idleReceiver;
            // onDestroy unregisters it under the same SDK check, so registration and removal
            // always match.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
            this.registerReceiver(idleReceiver, filter);
            Log.i(ACTIVITYNAME, "Android 6 or greater detected. Registering idleReceiver");
        }

        app = (App) getApplication();

        adContainer = findViewById(R.id.ad_view_container);
        //Coloco el banner de la app en su contenedor
        if (app.adView.getParent() != null) {
            ((ViewGroup) app.adView.getParent()).removeView(app.adView);
        }
        // The width is converted from pixels to dp, for example 1080 px at density 2.625 gives 411
        // dp. The returned BannerSize is marked adaptive and its pixel width and height are
        // applied to the container before the banner is added.
        if (!app.adViewSized) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) adContainer.getLayoutParams();
            DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
            int adWidth = (int) (displayMetrics.widthPixels / displayMetrics.density);
            BannerSize adSize = zzcbg.zzc(app, adWidth, 50, 1);
            adSize.adaptive = true;
            layoutParams.height = adSize.getHeightInPixels(app.getApplicationContext());
            layoutParams.width = adSize.getWidthInPixels(app.getApplicationContext());
            adContainer.setLayoutParams(layoutParams);
        }
        adContainer.addView(app.adView);


        //Buttons para el reproductor
        playButton = (Button)findViewById(R.id.ac_botonplay);
        pauseButton  = (Button)findViewById(R.id.ac_botonpause);

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // userPaused is set before each call, so the service can tell a user pause from
                // other pauses.
                playerService.userPaused = false;
                // Resumes playback through the service and hides the play button; the pause button
                // is not changed here.
                playerService.startMediaPlayer2();
                v.setVisibility(View.GONE);
            }
        });
        // botón de pausa de la reproducción
        pauseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flags a user pause before pausing, then swaps the pause button for the play
                // button.
                playerService.userPaused = true;
                playerService.pauseMediaPlayer2();
                v.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
        });

        /*Update and Bind the Service*/
        if (isServiceRunning()){
            Log.i(ACTIVITYNAME, "Service is running connecting to service");
            //Si el servicio ya está en ejecución solo me bindeo
            startAndBindService();
        }else{
            Log.i(ACTIVITYNAME, "Service is not running");
        }

    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver and unbinds first. Only a real destroy, not a recreation for a
        // configuration change, then stops playback and the service.
        super.onDestroy();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            unregisterReceiver(idleReceiver);
        }

        // unbind the service
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        //Cuando cambie la orientación de la pantalla no tengo que destruir la actividad
        if (isChangingConfigurations()){
            Log.i(ACTIVITYNAME, "onDestroy is called: isChangingConfigurations");
        }
        else {
            Log.i(ACTIVITYNAME, "onDestroy is called");
            stopPlaybackAndExit();
        }

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Log.d(ACTIVITYNAME, "onConfigurationChanged");
        // Keeps only the night bits of uiMode and maps them to an explicit night mode, with
        // UNDEFINED treated as day.
        int displayMode=getApplicationContext().getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;

        switch (displayMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;

            case Configuration.UI_MODE_NIGHT_YES:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;

            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
        // The recreation runs onSaveInstanceState, so the sleep time survives, and onDestroy with
        // isChangingConfigurations true, so the service keeps playing.
        this.recreate();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saved only while a timer is running, and in whole minutes; onCreate passes this value
        // back to startSleepTimer.
        if (sleepTimeSeconds >0) outState.putInt("sleep-time", sleepTimeSeconds/ 60);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the user to the home screen when the screen turns off while the device is already
     * idle, or when idle mode changes while the device is idle and not interactive. Both cases put
     * this activity in the background without finishing it.
     */
    public final BroadcastReceiver idleReceiver = new BroadcastReceiver() {
        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceive(Context context, Intent intent) {
            PowerManager pm = (PowerManager) MainActivity.this.getSystemService(Context.POWER_SERVICE);
            // A broadcast with no action is ignored before any equals() call.
            if (intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    Log.i(ACTIVITYNAME, "ACTION_SCREEN_OFF");
                    if (pm.isDeviceIdleMode()) {
                        Log.i(ACTIVITYNAME, "ACTION_SCREEN_OFF device in Idle mode. Move to back");
                        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);
                    }
                }
                if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                    Log.i(ACTIVITYNAME, "ACTION_DEVICE_IDLE_MODE_CHANGED");
                    if (pm.isDeviceIdleMode() && !pm.isInteractive()) {
                        Log.i(ACTIVITYNAME, "ACTION_IDLE_MODE_CHANGED device in Idle mode. Move to back");
                        final Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                        homeIntent.addCategory(Intent.CATEGORY_HOME);
                        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(homeIntent);

                    }
                }
            }
        }
    };

    /*Se reprograma cada segundo mientras el reproductor esté reproduciendo o en pausa*/
    public final Handler progressHandler = new Handler();
    /**
     * Reposts itself every 1000 ms while the service is playing or paused; once it is neither, it
     * stops rescheduling, and stopPlaybackAndExit removes any pending tick.
     */
    public final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerService.isPlaying()) {
                progressHandler.postDelayed(progressRunnable, 1000);
            }else {
                if (playerService.isPaused()) progressHandler.postDelayed(progressRunnable, 1000);
            }
        }
    };

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void playStation(Station station) {

        // Kept so that onServiceConnected can start this station if the binding has not completed
        // yet.
        lastStation = station;//Guardo temporalmente la última emisora seleccionada para que se muestre en caso de app en segundo plano y luego el intent se vuelva a hacer.

        SharedPreferences.Editor stationEditor = getSharedPreferences("PriveRia", Context.MODE_PRIVATE).edit();
        // Stores the station id as the current station; stopPlaybackAndExit resets it to -1.
        stationEditor.putInt("Current_Station_Id", station.id);
        stationEditor.apply();

        /*Y ahora llamada al servicio*/
        //Sí está corriendo sólo hago binding sin llamar al onCreate
        startAndBindService();

        //No sobrecargamos al servicio
        if (playerService != null){
            // When already bound, the current player is released before the new station is handed
            // to the service.
            playerService.releasePlayer();
            playerService.playStation(station);
        }
        // Shows the loading indicator and hides both buttons until the service state changes them.
        updatePlaybackButtons(true,false);

        //Los datos del reproductor
        ImageView stationImage = findViewById(R.id.station_image);
        TextView stationName = findViewById(R.id.station_name);
        TextView stationDescription = findViewById(R.id.station_description);

        String url = this.getResources().getString(R.string.api_domain) + "/images/stations/"
                    + this.getResources().getString(R.string.api_pais) + "/" + station.getImageName();
        RequestCreator request = Picasso.get().load(url);
        request.fit();
        request.into(stationImage);
        stationName.setText(station.name);
        //Muestro ciudad y país debajo del nombre de la emisora
        //Activo o desactivo la descripción según qué valores estén disponibles
        if (station.city!= null && station.region!=null){
            stationDescription.setVisibility(View.VISIBLE);
            stationDescription.setText(station.city+", "+station.region);
        }else if (station.city == null && station.region != null){
            stationDescription.setVisibility(View.VISIBLE);
            stationDescription.setText(station.region);}
        else if (station.city!= null && station.region==null){
            stationDescription.setVisibility(View.VISIBLE);
            stationDescription.setText(station.city);}
        else{
            stationDescription.setVisibility(View.GONE);
        }

        //visualización de los controles de reproduccion(en caso de que existan(es decir, estábamos reproduciendo), los haremos visibles o con View.VISIBLE
        RelativeLayout playbackLayout=(RelativeLayout ) (findViewById (R.id.layout_playback_controls));
        playbackLayout.setVisibility (View.VISIBLE);

        //Al dar al play salga un mensaje de valorar la app
        RateAppHelper rateLayout = new RateAppHelper(this);
        // A prompt needs both thresholds: for example, the 25th play at least 7 days after the
        // first recorded play.
        rateLayout.launchesUntilPrompt = 25L;//El dialogo para valorar la app aparece tras 25 lanzamientos
        rateLayout.daysUntilPrompt = 7L;//El dialogo para valorar la app aparece pasados 7 dias tras primer lanzamiento
        rateLayout.askIfLiked = true;//Dar a escoger al usuario si le gusta o no la app o x el contrario llamar directamente a diálogo de pedir valoración
        rateLayout.resetOnUpdate = true;//Reinicia los datos de valoración al actualizar la app
        Log.d("RateApp", "Init RateApp");
        SharedPreferences ratePrefs = rateLayout.prefs;
        SharedPreferences.Editor rateEditor = ratePrefs.edit();

        //Versión actual de la app
        Context applicationContext = getApplicationContext();
        // Stays 0 if the package lookup fails, in which case the check below never sees a version
        // increase.
        int versionCode = 0;
        if (applicationContext != null) {
            try {
                PackageManager packageManager = applicationContext.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(applicationContext.getPackageName(), 0);
                    if (packageInfo != null) {
                        versionCode = packageInfo.versionCode;
                    }
                }
            } catch (PackageManager.NameNotFoundException error) {
                Log.e("Utildata.class", "Unable to get application version code");
            }
        }

        // The rate data is cleared only when a previous version code is stored and the current one
        // is higher, for example saved 10 and current 11. On the first run the saved value is -1,
        // so nothing is cleared. The current code is then stored for the next comparison.
        int savedVersionCode = ratePrefs.getInt("pref_app_version_code", -1);
        if (savedVersionCode != -1 && versionCode > savedVersionCode && rateLayout.resetOnUpdate) {
            getSharedPreferences("prefs_rate_app", Context.MODE_PRIVATE).edit().clear().apply();
            Log.d("RateApp", "Cleared RateApp shared preferences.");
        }
        rateEditor.putInt("pref_app_version_code", versionCode);
        rateEditor.commit();

        // Once dont_show_again is set, no counting or prompt happens at all.
        if (!ratePrefs.getBoolean("dont_show_again", false)) {
            long launchCount = ratePrefs.getLong("launch_count", 0L) + 1L;
            rateEditor.putLong("launch_count", launchCount);
            long firstLaunchDate = ratePrefs.getLong("date_firstlaunch", 0L);
            // 0 means no first play is recorded yet, so the first counted play stores the current
            // time.
            if (firstLaunchDate == 0L) {
                firstLaunchDate = System.currentTimeMillis();
                rateEditor.putLong("date_firstlaunch", firstLaunchDate);
            }
            if (launchCount >= rateLayout.launchesUntilPrompt) {
                // 86,400,000 ms is one day, so 7 days is 604,800,000 ms after the first recorded
                // play.
                if (System.currentTimeMillis() >= rateLayout.daysUntilPrompt * 86400000L + firstLaunchDate) {
                    // With askIfLiked set, a like/dislike dialog comes first unless
                    // dont_show_like_again is set; otherwise the rate dialog is shown directly.
                    if (rateLayout.askIfLiked && !ratePrefs.getBoolean("dont_show_like_again", false)) {
                        Log.d("RateApp", "Creating do you like app dialog.");
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction likeTransaction = fm.beginTransaction();
                        Bundle args = new Bundle();
                        args.putString("title", getResources().getString(R.string.like_dialog_title));
                        args.putString("message", getResources().getString(R.string.like_dialog_message));
                        args.putString("positiveButtonText", getResources().getString(R.string.like_dialog_positive));
                        args.putString("negativeButtonText", getResources().getString(R.string.like_dialog_negative));
                        CustomDialogFragment likeDialog = new CustomDialogFragment();
                        likeDialog.setArguments(args);
                        // The listener gets the configured helper, so its answer acts with the
                        // same thresholds and preferences.
                        likeDialog.listener = new LikeDialogListener(rateLayout);
                        likeDialog.show(likeTransaction, "Like");
                    } else {
                        rateLayout.showRateDialog();
                    }
                }
            }
            // The new count and first-play date are saved after the prompt check, which used the
            // in-memory values.
            rateEditor.apply();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only the action bar title changes. Activity.setTitle(int), used by showScreen, resolves
        // the string and lands here.
        if (this.getSupportActionBar() != null)
            this.getSupportActionBar().setTitle(title);
    }

    /**
     * First argument true shows the loading indicator and hides both buttons. Otherwise false
     * second argument means playing (pause shown) and true means paused (play shown). The views
     * are looked up by id on every call.
     */
    public void updatePlaybackButtons(boolean rotatingBoolean, boolean pausaBoolean) {
        View rotationObject = (View) this.findViewById (R.id.ac_progressBar) ;
        View pauseButton = (View) this.findViewById (R.id.ac_botonpause) ;
        View playButton = (View) this.findViewById (R.id.ac_botonplay) ;

        if (rotatingBoolean){

            rotationObject.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.GONE);
        }
        else if (!pausaBoolean) {//Si pausa es falso
            rotationObject.setVisibility(View.GONE);

            pauseButton.setVisibility(View.VISIBLE);
            playButton.setVisibility(View.GONE);
        } else {
            rotationObject.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
    }
    /*
     *Sleep timer
     */
    public void startSleepTimer(int minuts) {
        // Converts minutes to seconds (30 becomes 1800), marks the timer active and posts the
        // first countdown tick one second later. invalidateOptionsMenu rebuilds the menu so the
        // sleep item appears.
        Log.d(TAG, "Sleep activado");
        sleepTimeSeconds = minuts * 60;
        sleepActive = true;
        sleepRunnable = new SleepCountdown(this);
        sleepHandler.postDelayed(sleepRunnable, 1000);
        drawerLayout.closeDrawers();//Cierro el drawerlayout

        sleepSwitch.setOnCheckedChangeListener(null);
        sleepSwitch.setChecked(true);
        sleepSwitch.setOnCheckedChangeListener(this);
        invalidateOptionsMenu();
    }

    /**
     * Removes the pending countdown tick and resets the state. The rebuilt menu leaves the sleep
     * item at its inflated visibility, because only the active case makes it visible.
     */
    public void cancelSleepTimer() {
        Log.d(TAG, "Sleep desactivado");
        //Cancela el runnable
        sleepHandler.removeCallbacks(sleepRunnable);
        sleepActive = false;
        sleepTimeSeconds = 0;
        drawerLayout.closeDrawers();//Cierro el drawerlayout

        sleepSwitch.setOnCheckedChangeListener(null);
        sleepSwitch.setChecked(false);
        sleepSwitch.setOnCheckedChangeListener(this);
        invalidateOptionsMenu();//ocultar menu sleep

    }

    public void syncSleepSwitch() {
        // Brings the switch in line with sleepActive without firing onCheckedChanged; if they
        // already agree, nothing changes.
        if (sleepActive && !sleepSwitch.isChecked()) {

            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(true);
            sleepSwitch.setOnCheckedChangeListener(this);
        } else if (!sleepActive && sleepSwitch.isChecked()) {

            sleepSwitch.setOnCheckedChangeListener(null);
            sleepSwitch.setChecked(false);
            sleepSwitch.setOnCheckedChangeListener(this);
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.i(ACTIVITYNAME, "OnStop Called");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar sleep item opens the same sleep dialog as the drawer switch, preset with
        // the remaining seconds.
        if (item.getItemId() == R.id.menu_sleep) {
            Log.d(ACTIVITYNAME, "Sleep selected in action bar");
            Bundle args = new Bundle();
            args.putString("title", getResources().getString(R.string.sleep_dialog_tittle));
            args.putInt("sleepTime", sleepTimeSeconds);
            SleepDialogFragment customDialog = SleepDialogFragment.newInstance(this,args);
            customDialog.show(getSupportFragmentManager(), "Sleep");
            return true;
        }
        return super.onOptionsItemSelected(item);

    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The search item is shown and wired only while the stations fragment is visible; on other
        // screens it is hidden.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem menuItem = menu.findItem(R.id.menu_search);
        if (stationsFragment.isVisible()) {

            //Make visible and activate the search button
            menuItem.setVisible(true);
            final SearchView searchView = (SearchView) menuItem.getActionView();
            searchView.setQueryHint(getResources().getString(R.string.actionbar_station_search)); //set hint for search
            searchView.requestFocusFromTouch();//Esto hace que me deja escribir sin hacer click

            menuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

                @Override
                public boolean onMenuItemActionExpand(MenuItem item) {
                    // Expanding the search opens the view, focuses it and forces the soft keyboard
                    // up so the user can type at once.
                    searchView.onActionViewExpanded();
                    item.getActionView().setFocusable(true);
                    item.getActionView().requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    return true;
                }

                @Override
                public boolean onMenuItemActionCollapse(MenuItem item) {
                    InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Hides the keyboard only when a view has focus. Clearing the query then fires
                    // onQueryTextChange with an empty string, which resets the station filter.
                    if (getCurrentFocus() !=null && inputManager != null) inputManager.hideSoftInputFromWindow(MainActivity.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);//Reset the focus and close keyboard
                    item.getActionView().clearFocus();
                    searchView.setQuery("", true);//reset search

                    return true;
                }

            });
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning false leaves submit to SearchView's default handling; the list is
                    // filtered on each keystroke instead.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {

                    // Trimmed text drives the adapter filter, so "  rock " filters on "rock".
                    stationsFragment.adapter.getFilter().filter(newText.trim());
                    return false;
                }
            });
        } else {

            //Make invisible and desactive the search button
            menuItem.setVisible(false);
        }

        //Hide the menu sleep in action bar is not in use
        if (sleepActive) {
            //Muestra el botón sleep
            menu.findItem(R.id.menu_sleep).setVisible(true);
        }
        return super.onCreateOptionsMenu(menu);
    }//onCreateOptionsMenu

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
        // Every drawer item goes through showScreen; returning true marks the item as selected.
        showScreen(menuItem.getItemId());
        return true;
    }
}//class Mainactivity
