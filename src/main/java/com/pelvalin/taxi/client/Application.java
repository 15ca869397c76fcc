/*
 * Holds the process-wide state of the taxi client and wires its services together when the process
 * starts. onCreate builds the location provider, taximeter, preferences, sound objects and API
 * facade, and hooks listeners that turn their events into local broadcasts. It then calls start if
 * the user is already authorized. start and stop toggle a running state that gates the background
 * update loop: each UPDATE_END broadcast arms an alarm three seconds ahead, and while no app
 * screen is resumed, UPDATE_SUCCESS broadcasts can bring the main screen forward. An overlay
 * widget with a saved position per orientation, and two shared order queues, are also kept here.
 */
package com.pelvalin.taxi.client;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.multidex.MultiDexApplication;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.pelvalin.taxi.client.api.ApiFacade;
import com.pelvalin.taxi.client.api.OrderDiff;
import com.pelvalin.taxi.client.api.OrderServices;
import com.pelvalin.taxi.client.api.RealHttpApiFacade;
import com.pelvalin.taxi.client.controller.BaseFragmentActivity;
import com.pelvalin.taxi.client.controller.LoginActivity;
import com.pelvalin.taxi.client.controller.MainTabViewActivity;
import com.pelvalin.taxi.client.controller.Widget;
import com.pelvalin.taxi.client.infrastructure.ApplicationService;
import com.pelvalin.taxi.client.infrastructure.AuthenticationCheckReceiver;
import com.pelvalin.taxi.client.infrastructure.UpdateScheduleReceiver;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProvider;
import com.pelvalin.taxi.client.infrastructure.geo.LocationProviderStateProvider;
import com.pelvalin.taxi.client.infrastructure.sound.DefaultSoundFactory;
import com.pelvalin.taxi.client.infrastructure.sound.SimpleSoundPlayQueue;
import com.pelvalin.taxi.client.infrastructure.sound.SoundFactory;
import com.pelvalin.taxi.client.infrastructure.sound.SoundPlayer;
import com.pelvalin.taxi.client.map.GoogleDirectionsRouter;
import com.pelvalin.taxi.client.map.Router;
import com.pelvalin.taxi.client.model.DriverState;
import com.pelvalin.taxi.client.model.Order;
import com.pelvalin.taxi.client.model.Preferences;
import com.pelvalin.taxi.client.model.Taximeter;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;

import io.fabric.sdk.android.Fabric;

import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

import ru.lorvalia.common.android.LocationListener;
import ru.lorvalia.common.android.LocationProviderState;
import ru.lorvalia.common.android.PermissionChecker;
import ru.lorvalia.common.google.directions.GoogleDirections;
import ru.lorvalia.common.http.client.DefaultHttpClient;
import ru.lorvalia.common.http.client.JsonObjectHttpClient;

public class Application extends MultiDexApplication {

    private static final String TAG = Application.class.getSimpleName();

    /**
     * Period of the repeating wakeup alarm that fires AuthenticationCheckReceiver: 5 minutes, or
     * 300000 ms. The first firing is immediate.
     */
    private static final Duration APPLICATION_CHECK_INTERVAL = Duration.standardMinutes(5);

    /**
     * Maximum age of a last known fix that getLastLocation still returns; an older fix gives null.
     */
    private static final Duration LAST_KNOWN_LOCATION_ALIVE_DURATION = Duration.standardSeconds(15);

    /**
     * Delay from an UPDATE_END broadcast to the next UpdateScheduleReceiver alarm, 3000 ms.
     */
    private static final Duration UPDATE_INTERVAL = Duration.standardSeconds(3);

    //FIXME: Нужно удалить этот антипаттерн с инстансом
    private static Application application;

    private ApiFacade apiFacade;

    private AlarmManager alarmManager;

    private LocalBroadcastManager broadcastManager;

    /**
     * True between start and stop. It gates the update alarm, the retry after a location
     * permission grant, and whether the widget is shown.
     */
    private boolean isRunning;

    private Widget widget;

    /**
     * Set only when LocationListener.register succeeds, and null while location permission is
     * missing, so every reader checks for null.
     */
    private LocationListener locationListener;

    private LocationProviderStateProvider locationProviderStateProvider;

    private LocationProvider locationProvider;
    /**
     * Listeners added through locationProvider; onLocationChanged walks this set on each new fix.
     */
    private final Set<LocationProvider.Listener> locationProviderListeners = new HashSet<>();

    /**
     * Pending alarm for the next update cycle, or null when none is armed. It is replaced on each
     * UPDATE_END and cleared by cancelUpdate.
     */
    private PendingIntent updateIntent;

    /**
     * True while an activity deriving from BaseFragmentActivity is resumed, or once
     * startMainActivity has launched one. It stops repeated launches of the main screen.
     */
    private boolean mainActivityIsActive;

    private Preferences preferences;

    private SimpleSoundPlayQueue soundPlayQueue;

    private SoundFactory soundFactory;

    private Taximeter taximeter;

    /**
     * Handed out as-is by getOrderDiffQueue, so other code shares this instance; the background
     * receiver only tests it for emptiness.
     */
    private final ConcurrentLinkedQueue<OrderDiff> orderDiffQueue = new ConcurrentLinkedQueue<>();

    /**
     * Shared through getNewFreeOrdersQueue the same way. The receiver looks at it only when the
     * driver state allows new orders.
     */
    private final ConcurrentLinkedQueue<Order> newFreeOrdersQueue = new ConcurrentLinkedQueue<>();

    private final OrderServices orderServices = new OrderServices();

    /**
     * Registered only while no BaseFragmentActivity is resumed. On each UPDATE_SUCCESS broadcast
     * it brings up the main screen if anything is waiting for the driver. Several conditions may
     * hold at once, but startMainActivity launches at most once until an app screen pauses again.
     */
    private final BroadcastReceiver dataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The two message checks are asynchronous, so they can call startMainActivity after
            // onReceive has returned.
            apiFacade.getUnreadMessages().response(response -> {
                if (response.isSuccess() && !response.getData().isEmpty()) {
                    startMainActivity();
                }
            });
            apiFacade.getUnansweredQuestions().response(response -> {
                if (response.isSuccess() && !response.getData().isEmpty()) {
                    startMainActivity();
                }
            });
            if (!orderDiffQueue.isEmpty()) {
                startMainActivity();
            }

            if (!apiFacade.getOrderRepository().getMyNotConfirmedOrders().isEmpty()) {
                startMainActivity();
            }

            // Pending free orders count only while the driver is Free or on Break.
            if (!newFreeOrdersQueue.isEmpty() && (apiFacade.getDriverState() == DriverState.Free || apiFacade.getDriverState() == DriverState.Break)) {
                startMainActivity();
            }
        }
    };

    /**
     * Stores this instance for getInstance, which returns null until this constructor has run.
     */
    public Application() {
        application = this;
    }

    /**
     * Cancels the armed update alarm if there is one, and clears the field so a second call does
     * nothing.
     */
    private void cancelUpdate() {
        if (updateIntent != null) {
            alarmManager.cancel(updateIntent);
            updateIntent = null;
        }
    }

    public static Application getInstance() {
        return application;
    }

    /**
     * Portrait uses the saved portrait coordinates; any other orientation value, including
     * undefined, uses the landscape pair.
     */
    private Widget.Origin readWidgetOriginFromPreferences() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? new Widget.Origin(preferences.getWidgetPortraitX(), preferences.getWidgetPortraitY())
                : new Widget.Origin(preferences.getWidgetLandscapeX(), preferences.getWidgetLandscapeY());
    }

    /**
     * Called once in onCreate and again on each BaseFragmentActivity pause; each resume undoes it.
     */
    private void registerBackgroundReceiver() {
        broadcastManager.registerReceiver(
                dataUpdatedReceiver,
                new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_SUCCESS")
        );
    }

    /**
     * Registers for location updates. If permissions are missing, it asks for them through
     * PermissionChecker with a rationale message and MainTabViewActivity, and retries registration
     * after a grant, but only if the app is still running by then.
     */
    private void registerLocationListener() {
        LocationListener.register(this, new LocationListener.RegisterCallback() {

            @Override
            public void onPermissionError(String[] permissions) {
                Bundle bundle = new Bundle();
                bundle.putInt(
                        BaseFragmentActivity.EXTRA_PERMISSION_RATIONALE_MESSAGE_RES_ID,
                        R.string.location_permission_rationale_message
                );
                PermissionChecker.requestPermissions(
                        permissions,
                        PermissionRequests.LOCATION,
                        bundle,
                        Application.this,
                        MainTabViewActivity.class,
                        new PermissionChecker.Callback() {

                            // A denial leaves locationListener null, so getLastLocation returns
                            // null and the state provider reports Disabled.
                            @Override
                            public void onDenied() {
                            }

                            @Override
                            public void onGranted() {
                                if (isRunning()) {
                                    registerLocationListener();
                                }
                            }
                        }
                );
            }

            @Override
            public void onSuccess(LocationListener locationListener) {
                Application.this.locationListener = locationListener;
            }
        }, new LocationListener.LocationListenerCallback() {

            // Broadcasts LOCATION_CHANGED first, then hands every registered listener its own
            // wrapper around the Android location.
            @Override
            public void onLocationChanged(android.location.Location location) {
                broadcastManager.sendBroadcast(new Intent("com.pelvalin.taxi.client.intent.LOCATION_CHANGED"));
                for (LocationProvider.Listener listener : locationProviderListeners) {
                    listener.onLocationChanged(new LocationProvider.Location() {

                        @Override
                        public double getLatitude() {
                            return location.getLatitude();
                        }

                        @Override
                        public double getLongitude() {
                            return location.getLongitude();
                        }

                        @Override
                        public double getSpeed() {
                            return location.getSpeed();
                        }
                    });
                }
            }

            @Override
            public void onLocationProviderStateChanged(LocationProviderState locationProviderState) {
                // The intent carries no state; receivers read the new state back through
                // getLocationProviderStateProvider.
                broadcastManager.sendBroadcast(new Intent("com.pelvalin.taxi.client.intent.GPS_STATUS_CHANGED"));
            }
        }
        );
    }

    /**
     * Drops any armed alarm, then sends an explicit broadcast to UpdateScheduleReceiver, so an
     * update starts now rather than after the 3-second delay.
     */
    private void scheduleImmediateUpdate() {
        cancelUpdate();
        sendBroadcast(new Intent(this, UpdateScheduleReceiver.class));
    }

    /**
     * Clears any earlier schedule for the same PendingIntent, then arms an inexact repeating
     * wakeup alarm that starts now and repeats every 300000 ms. Inexact means the system may shift
     * firings to batch them.
     */
    private void setupApplicationCheckService() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent intent = PendingIntent.getBroadcast(
                    this,
                    0,
                    new Intent(this, AuthenticationCheckReceiver.class),
                    0
            );
            alarmManager.cancel(intent);
            alarmManager.setInexactRepeating(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime(),
                    APPLICATION_CHECK_INTERVAL.getMillis(),
                    intent
            );
        }
    }

    /**
     * Launches MainTabViewActivity in a fresh task that replaces the current one, unless the flag
     * shows an app screen is already in front. The flag is set before the launch, so back-to-back
     * calls from the receiver start the screen only once.
     */
    private void startMainActivity() {
        if (!mainActivityIsActive) {
            mainActivityIsActive = true;
            Intent intent = new Intent(this, MainTabViewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    private void unregisterBackgroundReceiver() {
        broadcastManager.unregisterReceiver(dataUpdatedReceiver);
    }

    /**
     * Mirrors readWidgetOriginFromPreferences: a drag in portrait updates only the portrait pair,
     * and any other orientation updates the landscape pair.
     */
    private void writeWidgetOriginToPreferences(Widget.Origin origin) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            preferences.setWidgetPortraitX(origin.getX());
            preferences.setWidgetPortraitY(origin.getY());
        } else {
            preferences.setWidgetLandscapeX(origin.getX());
            preferences.setWidgetLandscapeY(origin.getY());
        }
    }

    public ApiFacade getApiFacade() {
        return apiFacade;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public LocationProviderStateProvider getLocationProviderStateProvider() {
        return locationProviderStateProvider;
    }

    public Queue<Order> getNewFreeOrdersQueue() {
        return newFreeOrdersQueue;
    }

    public Queue<OrderDiff> getOrderDiffQueue() {
        return orderDiffQueue;
    }

    public OrderServices getOrderServices() {
        return orderServices;
    }

    public Preferences getPreferences() {
        return preferences;
    }

    /**
     * Builds a new router on every call. Its Gson client maps camelCase fields to
     * lower_case_with_underscores JSON names, and the HTTP client gets two durations, 10 s and 20
     * s, passed as int milliseconds 10000 and 20000.
     */
    public Router getRouter() {
        return new GoogleDirectionsRouter(
                new GoogleDirections(
                        getString(R.string.google_directions_url),
                        getString(R.string.google_api_key),
                        new JsonObjectHttpClient(
                                new GsonBuilder()
                                        .setFieldNamingStrategy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                        .create(),
                                new DefaultHttpClient(
                                        (int) Duration.standardSeconds(10).getMillis(),
                                        (int) Duration.standardSeconds(20).getMillis()
                                )
                        )
                )
        );
    }

    public SoundFactory getSoundFactory() {
        return soundFactory;
    }

    public SoundPlayer getSoundPlayer() {
        return soundPlayQueue;
    }

    public Taximeter getTaximeter() {
        return taximeter;
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * After a rotation, moves a visible widget to the position saved for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (widget != null) {
            widget.setOrigin(readWidgetOriginFromPreferences());
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "Created");
        Fabric.with(
                this,
                new Crashlytics.Builder()
                        .core(
                                new CrashlyticsCore.Builder()
                                        .disabled(false)
                                        .build()
                        )
                        .build()
        );
        broadcastManager = LocalBroadcastManager.getInstance(this);
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // The wrapper is installed only when a default handler already exists. On a crash it
        // starts the launcher activity again, passes the crash on to the previous handler, then
        // ends the process with status 1.
        final Thread.UncaughtExceptionHandler defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (defaultUncaughtExceptionHandler != null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
                Intent restartActivityIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                restartActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                restartActivityIntent.addCategory(Intent.CATEGORY_HOME);
                startActivity(restartActivityIntent);
                defaultUncaughtExceptionHandler.uncaughtException(thread, throwable);
                System.exit(1);
            });
        }

        startService(new Intent(this, ApplicationService.class));

        setupApplicationCheckService();

        // Adapts locationListener to LocationProvider. Listeners go into the shared set that
        // onLocationChanged walks.
        locationProvider = new LocationProvider() {

            @Override
            public void addListener(Listener listener) {
                locationProviderListeners.add(listener);
            }

            @Override
            public Location getLastLocation() {
                android.location.Location lastKnownLocation = null;
                if (locationListener != null) {
                    lastKnownLocation = locationListener.getLastKnownLocation();
                }
                // A fix counts only if its timestamp is later than now minus 15 s. A fix taken 10
                // s ago is returned; one taken 20 s ago gives null, as does a missing listener or
                // fix.
                if (lastKnownLocation != null && DateTime.now().minus(LAST_KNOWN_LOCATION_ALIVE_DURATION).isBefore(new DateTime(locationListener.getLastKnownLocationMillis()))) {
                    final android.location.Location location = lastKnownLocation;
                    return new Location() {

                        @Override
                        public double getLatitude() {
                            return location.getLatitude();
                        }

                        @Override
                        public double getLongitude() {
                            return location.getLongitude();
                        }

                        @Override
                        public double getSpeed() {
                            return location.getSpeed();
                        }
                    };
                }
                return null;
            }

            @Override
            public void removeListener(Listener listener) {
                locationProviderListeners.remove(listener);
            }
        };

        // Reports Disabled until a listener has been registered, for example while location
        // permission is denied.
        locationProviderStateProvider = () -> locationListener != null ? locationListener.getLocationProviderState() : LocationProviderState.Disabled;

        taximeter = new Taximeter();
        // The taximeter reads positions through the same provider, and each of its updates becomes
        // a TAXIMETER_UPDATED broadcast.
        taximeter.setLocationProvider(getLocationProvider());
        taximeter.setTaximeterUpdatedListener(taximeter -> broadcastManager.sendBroadcast(new Intent("com.pelvalin.taxi.client.intent.TAXIMETER_UPDATED")));

        preferences = new Preferences("preferences", this);
        preferences.setDayTimeThemeId(R.style.AppTheme_Light);
        preferences.setNightTimeThemeId(R.style.AppTheme_Dark);
        // Clears any postponed app update on each process start; start does the same.
        getPreferences().resetAppUpdateDelay();

        // Keeps a stored installation UUID. Otherwise it uses the default_uuid resource, and if
        // that is blank too, it generates and saves a random UUID.
        if (StringUtils.isBlank(getPreferences().getInstallationUUID())) {
            String installationUUID = getString(R.string.default_uuid);
            if (!StringUtils.isNotBlank(installationUUID)) {
                installationUUID = UUID.randomUUID().toString();
            }
            getPreferences().setInstallationUUID(installationUUID);
        }

        soundPlayQueue = new SimpleSoundPlayQueue(this);
        soundFactory = new DefaultSoundFactory(this);

        // Receives the preferences, a router and the location provider built above, so those must
        // exist before this point.
        apiFacade = new RealHttpApiFacade(
                this,
                preferences,
                getRouter(),
                locationProvider
        );
        // A required update is always broadcast; an optional one is broadcast only when the user
        // has not postponed it.
        apiFacade.setAppUpdateListener(required -> {
            if (required || !preferences.isAppUpdateDelayed()) {
                Intent intent = new Intent("com.pelvalin.taxi.client.intent.APP_UPDATE_AVAILABLE");
                intent.putExtra("com.pelvalin.taxi.extra.APP_UPDATE_REQUIRED", required);
                broadcastManager.sendBroadcast(intent);
            }
        });

        // On an authentication error the app stops its background work and opens the login screen
        // with a message, in a new task that replaces the current one.
        apiFacade.setAuthenticationErrorListener(() -> {
            stop();
            Intent intent = new Intent(Application.this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(LoginActivity.EXTRA_LOGIN_MESSAGE, getString(R.string.login_message));
            startActivity(intent);
        });

        registerBackgroundReceiver();
        // Only activities deriving from BaseFragmentActivity affect the receiver, the active flag
        // and the widget.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // When an app screen leaves the foreground, the background receiver is registered
                // again and the widget is re-evaluated.
                if (activity instanceof BaseFragmentActivity) {
                    registerBackgroundReceiver();
                    mainActivityIsActive = false;
                    updateWidget();
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // While an app screen is in front, the receiver is unregistered, so UPDATE_SUCCESS
                // does not relaunch the main screen over it.
                if (activity instanceof BaseFragmentActivity) {
                    unregisterBackgroundReceiver();
                    mainActivityIsActive = true;
                    updateWidget();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }
        });

        // Each UPDATE_END arms the next cycle. FLAG_CANCEL_CURRENT replaces any older pending
        // intent, and the new one is kept in updateIntent so cancelUpdate can cancel it. Once stop
        // clears isRunning, nothing is armed and the loop ends.
        broadcastManager.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!isRunning()) return;

                updateIntent = PendingIntent.getBroadcast(
                        context,
                        0,
                        new Intent(context, UpdateScheduleReceiver.class),
                        PendingIntent.FLAG_CANCEL_CURRENT
                );

                // From API 19 the system may defer an alarm made with set, so setExact keeps the
                // 3-second spacing. For example, an elapsed time of 100000 ms gives a firing at
                // 103000 ms.
                if (Build.VERSION.SDK_INT >= 19) {
                    alarmManager.setExact(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + UPDATE_INTERVAL.getMillis(),
                            updateIntent
                    );
                } else {
                    alarmManager.set(
                            AlarmManager.ELAPSED_REALTIME_WAKEUP,
                            SystemClock.elapsedRealtime() + UPDATE_INTERVAL.getMillis(),
                            updateIntent
                    );
                }
            }
        }, new IntentFilter("com.pelvalin.taxi.client.intent.UPDATE_END"));

        // Unauthorized sessions stay stopped until start is called from elsewhere.
        if (getApiFacade().isAuthorized()) {
            start();
        }
    }

    /**
     * Does nothing while the widget is hidden. The size comes from the large or default dimension
     * resource.
     */
    public void setWidgetData(String text, boolean isHighlighted, boolean textIsLarge) {
        if (widget != null) {
            widget.setText(text);
            widget.setIsHighlighted(isHighlighted);
            widget.setSize(getResources().getDimensionPixelSize(textIsLarge ? R.dimen.widget_large_size : R.dimen.widget_default_size));
        }
    }

    /**
     * Does nothing if already running. It is synchronized with stop, so the two never interleave.
     */
    public synchronized void start() {
        if (isRunning) {
            return;
        }

        // Removes any notification posted under AuthenticationCheckReceiver.NOTIFICATION_ID.
        NotificationManager notificationManager = (NotificationManager)  getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(AuthenticationCheckReceiver.NOTIFICATION_ID);
        }
        // Deletes the stored update package file and clears any postponed update.
        getPreferences().getUpdatePackagePath().delete();
        getPreferences().resetAppUpdateDelay();

        soundPlayQueue.start();
        getTaximeter().start();

        // Registration may trigger a permission request, and its grant callback checks isRunning
        // before retrying.
        registerLocationListener();

        // Set before updateWidget, which shows the widget only while running, and before the first
        // update, whose UPDATE_END handler checks this flag.
        isRunning = true;

        updateWidget();

        scheduleImmediateUpdate();
    }

    /**
     * Does nothing if already stopped, and undoes the work of start.
     */
    public synchronized void stop() {
        if (!isRunning) {
            return;
        }

        // Cancelling the alarm here, and clearing isRunning below, keeps a pending UPDATE_END from
        // arming another cycle.
        cancelUpdate();

        getTaximeter().stop();
        // The listener is missing when location permission was not granted
        if (locationListener != null) {
            locationListener.cancel();
        }

        // Halts playback and drops any queued sounds.
        soundPlayQueue.stop();
        soundPlayQueue.clear();

        isRunning = false;

        // With isRunning now false, this hides and releases the widget.
        updateWidget();
    }

    /**
     * Shows the widget only when running and enabled in preferences, creating it once at the saved
     * origin. In every other case it hides the widget and clears the field, so a later call
     * creates a new one.
     */
    public void updateWidget() {
        if (isRunning && preferences.getWidgetEnabled()) {
            if (widget == null) {
                widget = Widget.show(this, readWidgetOriginFromPreferences(), new Widget.Listener() {
                    @Override
                    public void onWidgetButtonClicked() {
                        startMainActivity();
                    }

                    @Override
                    public void onWidgetOriginChanged(Widget.Origin origin) {
                        writeWidgetOriginToPreferences(origin);
                    }
                });
            }
        } else {
            if (widget != null) {
                widget.hide();
                widget = null;
            }
        }
    }

}
