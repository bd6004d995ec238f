package br.com.valbedex.painelwebtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
// Instrumented, the app's System.currentTimeMillis follows the looper's clock, so the
// service's visibility lease runs out as the test advances it.
@Config(instrumentedPackages = "br.com.valbedex.painelwebtv")
public class AutoStartTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = app.getSystemService(AlarmManager.class);

    @Test
    public void bootOpensTheConfiguredPanelAfterItsDelay() {
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", true, 5));
        long bootAt = SystemClock.elapsedRealtime();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(BootLaunchService.ACTION_LAUNCH_AFTER_DELAY, start.getAction());
        assertEquals(bootAt + 5_000L, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
        Robolectric.buildService(BootLaunchService.class, start).create().startCommand(0, 1);
        idle(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedActivity());
        idle(Duration.ofSeconds(1));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(AutoStartManager.ACTION_DELAYED_BOOT, launch.getAction());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle(Duration.ZERO);
        assertEquals(ConfigStore.panelUrl("loja-1"), shadowOf(activity.webView).getLastLoadedUrl());

        // A setup screen that is already open gives way to the panel too.
        MainActivity setup = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClassName(app, MainActivity.CONFIG_SHORTCUT))
                .setup().newIntent(launch).get();
        idle(Duration.ZERO);
        assertNull(setup.server);
        assertEquals(ConfigStore.panelUrl("loja-1"), shadowOf(setup.webView).getLastLoadedUrl());
    }

    @Test
    public void bootWithoutConfigurationIsIgnoredAndRecorded() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(BootDiagnostics.lastStatus(app).contains("ignorado"));
    }

    @Test
    public void visibleAppSuppressesTheLaunchAndHiddenOneGetsIt() {
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", true, 10));
        AutoStartManager.markPrompted(app);
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).setClass(app, MainActivity.class)).setup();
        ServiceController<BootLaunchService> service =
                Robolectric.buildService(BootLaunchService.class).create();
        deliverStartedServices(service);
        command(service, BootLaunchService.ACTION_LAUNCH_AFTER_DELAY);
        idle(Duration.ofSeconds(11));
        assertNull(shadowOf(app).getNextStartedActivity());

        activity.pause();
        deliverStartedServices(service);
        idle(Duration.ofSeconds(6));
        // A wake broadcast schedules the launch again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle(Duration.ofSeconds(10));
        assertEquals(AutoStartManager.ACTION_DELAYED_BOOT,
                shadowOf(app).getNextStartedActivity().getAction());
        // Nothing reported visible, so the notification offers the panel.
        idle(Duration.ofMillis(1_500));
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(4102));

        command(service, BootLaunchService.ACTION_CANCEL_PENDING_LAUNCH);
        assertNull(shadowOf(notifications).getNotification(4102));
    }

    @Test
    public void applyStartsTheMonitorOrCancelsThePendingLaunch() {
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", true, 30));
        AutoStartManager.apply(app, true, "horizontal");
        Intent on = shadowOf(app).getNextStartedService();
        assertEquals(BootLaunchService.ACTION_START_MONITOR, on.getAction());
        ServiceController<BootLaunchService> service =
                Robolectric.buildService(BootLaunchService.class, on).create().startCommand(0, 1);
        assertEquals(4101, shadowOf(service.get()).getLastForegroundNotificationId());

        AutoStartManager.scheduleDelayedLaunch(app, 30);
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", false, 30));
        AutoStartManager.apply(app, false, "horizontal");
        Intent off = shadowOf(app).getNextStartedService();
        assertEquals(BootLaunchService.ACTION_CANCEL_PENDING_LAUNCH, off.getAction());
        service.withIntent(off).startCommand(0, 2);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    /** What the system does with the startService calls of the activity. */
    private void deliverStartedServices(ServiceController<BootLaunchService> service) {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service.withIntent(intent).startCommand(0, 1);
        }
    }

    private void command(ServiceController<BootLaunchService> service, String action) {
        service.withIntent(new Intent(app, BootLaunchService.class).setAction(action))
                .startCommand(0, 1);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
