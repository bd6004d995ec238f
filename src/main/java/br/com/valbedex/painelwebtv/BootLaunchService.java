/*
 * A foreground service that opens MainActivity after boot or wake. onStartCommand first applies
 * visibility hints and cancel requests. It then stops unless auto start is on and the config is
 * complete; otherwise it goes foreground and, for LAUNCH_AFTER_DELAY, schedules a launch. A
 * runtime receiver for screen-on, unlock and dream-end reschedules the launch. Launches are a
 * single runnable on the main thread, re-checked at fire time against a "visible until" timestamp
 * kept in device-protected prefs. If starting the activity fails or shows nothing, a full-screen
 * notification takes over.
 */
package br.com.valbedex.painelwebtv;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public final class BootLaunchService extends Service {
    static final String ACTION_LAUNCH_AFTER_DELAY = "br.com.valbedex.painelwebtv.LAUNCH_AFTER_DELAY";
    static final String ACTION_APP_VISIBLE = "br.com.valbedex.painelwebtv.APP_VISIBLE";
    static final String ACTION_APP_HIDDEN = "br.com.valbedex.painelwebtv.APP_HIDDEN";
    static final String ACTION_CANCEL_PENDING_LAUNCH =
            "br.com.valbedex.painelwebtv.CANCEL_PENDING_LAUNCH";
    static final String ACTION_START_MONITOR = "br.com.valbedex.painelwebtv.START_MONITOR";
    static final String EXTRA_DELAY_SECONDS = "delay_seconds";

    private static final String MONITOR_CHANNEL = "painel_tv_monitor";
    private static final String LAUNCH_CHANNEL = "painel_tv_launch";
    private static final int MONITOR_NOTIFICATION_ID = 4101;
    private static final int LAUNCH_NOTIFICATION_ID = 4102;
    private static final String STATE_PREFS = "painel_web_tv_service";
    /**
     * Holds a wall-clock deadline in milliseconds; the app counts as visible while now is before
     * it.
     */
    private static final String KEY_VISIBLE_UNTIL = "visible_until";

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The single pending launch; scheduling again replaces it, so at most one is queued.
     */
    private Runnable launchRunnable;
    private BroadcastReceiver wakeReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannels();
        registerWakeReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent. The action is then empty, no branch matches,
        // and the service just resumes monitoring.
        String action = intent == null ? "" : intent.getAction();
        if (ACTION_APP_VISIBLE.equals(action)) {
            // Visible opens a 90 s window and drops any queued launch. Hidden shrinks the window
            // to 5 s, so a wake event within 5 s of hiding still launches nothing.
            markVisibleFor(90_000L);
            cancelPendingLaunch();
        } else if (ACTION_APP_HIDDEN.equals(action)) {
            markVisibleFor(5_000L);
        } else if (ACTION_CANCEL_PENDING_LAUNCH.equals(action)) {
            cancelPendingLaunch();
        }

        // Read after the hints so they are saved even when the service stops here.
        ConfigStore.AppConfig config = new ConfigStore(this).read();
        if (!config.autoStart || !config.isConfigured()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // BootReceiver starts this with startForegroundService on O and later, which requires
        // startForeground soon after. Every path that keeps the service running reaches this call.
        startForeground(MONITOR_NOTIFICATION_ID, monitorNotification());
        if (ACTION_LAUNCH_AFTER_DELAY.equals(action)) {
            // The extra's delay is normalized; if the extra is missing, the config's delay is
            // used.
            int delay = intent == null
                    ? config.startupDelaySeconds
                    : ConfigStore.normalizeStartupDelay(intent.getIntExtra(
                            EXTRA_DELAY_SECONDS, config.startupDelaySeconds));
            BootDiagnostics.record(this, "serviço ativo; abrir em " + delay + "s");
            scheduleLaunch(delay);
        }
        // Lets the system restart the monitor with a null intent if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the queued runnable, the alarm and the launch notification before the receiver is
        // removed.
        cancelPendingLaunch();
        if (wakeReceiver != null) {
            try {
                unregisterReceiver(wakeReceiver);
            } catch (IllegalArgumentException ignored) {
                // Receiver was not registered.
            }
            wakeReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void registerWakeReceiver() {
        if (wakeReceiver != null) return;
        // On each wake broadcast it rereads the config, so turning auto start off takes effect
        // without restarting the service.
        wakeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ConfigStore.AppConfig config = new ConfigStore(context).read();
                if (!config.autoStart || !config.isConfigured() || isAppVisible()) return;
                scheduleLaunch(config.startupDelaySeconds);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        filter.addAction(Intent.ACTION_USER_UNLOCKED);
        filter.addAction(Intent.ACTION_DREAMING_STOPPED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // These are system broadcasts, which still reach a receiver that is not exported.
            registerReceiver(wakeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(wakeReceiver, filter);
        }
    }

    /**
     * If the app is visible, cancels everything, including the alarm. Otherwise it holds a wake
     * lock and queues the launch. For example, a 30 s delay posts the runnable at 30000 ms under a
     * 75 s wake lock. A delay of 0 or less posts it at once.
     */
    private void scheduleLaunch(int delaySeconds) {
        if (isAppVisible()) {
            cancelPendingLaunch();
            return;
        }
        int delay = ConfigStore.normalizeStartupDelay(delaySeconds);
        holdWakeLock(delay);

        if (launchRunnable != null) {
            handler.removeCallbacks(launchRunnable);
        }
        launchRunnable = () -> {
            // Cleared first so a later cancelPendingLaunch has no stale runnable to remove.
            // Visibility is checked again because the app may have appeared during the delay.
            launchRunnable = null;
            if (!isAppVisible()) launchPanel();
        };
        if (delay <= 0) {
            handler.post(launchRunnable);
        } else {
            handler.postDelayed(launchRunnable, delay * 1000L);
        }
    }

    private void launchPanel() {
        if (isAppVisible()) return;
        BootDiagnostics.record(this, "abertura do painel solicitada");
        Intent intent = panelIntent();
        // Request code LAUNCH_NOTIFICATION_ID keeps this PendingIntent apart from the alarm's code
        // 902.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                LAUNCH_NOTIFICATION_ID,
                intent,
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);

        try {
            startActivity(intent);
            // If the app has not reported visible 1.5 s after the start call, the notification is
            // the fallback.
            handler.postDelayed(() -> {
                if (!isAppVisible()) showLaunchNotification(pendingIntent);
            }, 1_500L);
        } catch (RuntimeException ignored) {
            // When startActivity throws, it posts the notification and also tries to fire the same
            // intent through the PendingIntent.
            showLaunchNotification(pendingIntent);
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException ignored2) {
                // Notification action remains available for manual launch.
            }
        }
    }

    /**
     * Must equal AutoStartManager's alarm intent in component and action. Flags are not part of
     * PendingIntent matching.
     */
    private Intent panelIntent() {
        return new Intent(this, MainActivity.class)
                .setAction(AutoStartManager.ACTION_DELAYED_BOOT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void showLaunchNotification(PendingIntent pendingIntent) {
        Notification notification = notificationBuilder(LAUNCH_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Abrir Painel TV YouTube")
                .setContentText("Toque para exibir o painel configurado.")
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .build();
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.notify(LAUNCH_NOTIFICATION_ID, notification);
    }

    /**
     * The ongoing notification required for startForeground. Tapping it opens the panel through
     * the same delayed-boot intent.
     */
    private Notification monitorNotification() {
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                MONITOR_NOTIFICATION_ID,
                panelIntent(),
                immutableFlag() | PendingIntent.FLAG_UPDATE_CURRENT);
        return notificationBuilder(MONITOR_CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle("Painel TV YouTube ativo")
                .setContentText("Pronto para abrir quando a TV ligar.")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }

    private Notification.Builder notificationBuilder(String channelId) {
        // Before O the channel id is not used.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, channelId)
                : new Notification.Builder(this);
    }

    /**
     * Runs in onCreate, so both channels exist before startForeground or a launch notification
     * uses them.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel monitor = new NotificationChannel(
                MONITOR_CHANNEL, "Monitor do Painel TV YouTube", NotificationManager.IMPORTANCE_LOW);
        monitor.setDescription("Mantém o painel pronto para iniciar automaticamente.");
        manager.createNotificationChannel(monitor);

        NotificationChannel launch = new NotificationChannel(
                LAUNCH_CHANNEL, "Abrir Painel TV YouTube", NotificationManager.IMPORTANCE_HIGH);
        launch.setDescription("Abre o painel quando a TV liga ou desperta.");
        launch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(launch);
    }

    /**
     * A new timed wake lock is taken on each call and is never released by hand; it expires after
     * the delay plus 45 s, for example 75 s for a 30 s delay.
     */
    private void holdWakeLock(int delaySeconds) {
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager == null) return;
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PainelWebTV:autoStart");
            wakeLock.acquire((delaySeconds + 45L) * 1000L);
        } catch (RuntimeException ignored) {
            // Continue without a wake lock.
        }
    }

    private boolean isAppVisible() {
        long visibleUntil = statePreferences().getLong(KEY_VISIBLE_UNTIL, 0L);
        return System.currentTimeMillis() < visibleUntil;
    }

    private void markVisibleFor(long visibleForMillis) {
        statePreferences().edit()
                .putLong(KEY_VISIBLE_UNTIL, System.currentTimeMillis() + visibleForMillis)
                .apply();
    }

    /**
     * Device-protected on N and later, so the visibility state can be read during locked boot.
     */
    private SharedPreferences statePreferences() {
        Context storageContext = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = createDeviceProtectedStorageContext();
        }
        return storageContext.getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Clears all three launch paths: the handler runnable, the alarm set by AutoStartManager and
     * the launch notification.
     */
    private void cancelPendingLaunch() {
        if (launchRunnable != null) handler.removeCallbacks(launchRunnable);
        launchRunnable = null;

        AlarmManager alarmManager =
                (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 902, panelIntent(),
                    immutableFlag() | PendingIntent.FLAG_NO_CREATE);
            if (pendingIntent != null) {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            }
        }

        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(LAUNCH_NOTIFICATION_ID);
    }

    private static int immutableFlag() {
        return PendingIntent.FLAG_IMMUTABLE;
    }
}
