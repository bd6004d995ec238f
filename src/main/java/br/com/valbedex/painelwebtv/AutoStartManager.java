/*
 * Static helpers for the auto-start flow. They switch the monitor in BootLaunchService on or off,
 * check or request the TV home role, ask for a battery optimization exemption, track whether the
 * setup prompt was shown, and set an exact wake-up alarm that opens MainActivity with
 * ACTION_DELAYED_BOOT. The alarm's PendingIntent uses request code 902 and the same MainActivity
 * intent that BootLaunchService.cancelPendingLaunch rebuilds to find and cancel it, so the two
 * must stay in step. Every delay in seconds passes through ConfigStore.normalizeStartupDelay
 * before use.
 */
package br.com.valbedex.painelwebtv;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.ArrayList;

final class AutoStartManager {
    /**
     * PendingIntent matching compares the intent action, so a different value here than in
     * BootLaunchService.panelIntent would leave scheduled alarms impossible to cancel.
     */
    static final String ACTION_DELAYED_BOOT = "br.com.valbedex.painelwebtv.DELAYED_BOOT";

    private static final String PREFS = "painel_web_tv_auto_start";
    private static final String KEY_PROMPT_VERSION = "prompt_version";

    private AutoStartManager() { }

    /**
     * On starts the monitor. Off has it cancel the pending launch and alarm; with auto start off
     * in the saved config it then stops itself.
     */
    static void apply(Context context, boolean enabled, String orientation) {
        try {
            context.startService(new Intent(context, BootLaunchService.class)
                    .setAction(enabled
                            ? BootLaunchService.ACTION_START_MONITOR
                            : BootLaunchService.ACTION_CANCEL_PENDING_LAUNCH));
        } catch (RuntimeException ignored) {
            // Background start limits; BootReceiver starts the monitor at the next boot.
        }
    }

    /**
     * Three checks in order, returning true at the first match: the Q+ home role, then whether the
     * HOME intent resolves straight to this package, then any preferred activity recorded for this
     * package. With no default set, resolveActivity gives the system chooser, whose package
     * differs, so that step falls through.
     */
    static boolean isDefaultHome(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = context.getSystemService(RoleManager.class);
            if (roleManager != null
                    && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                return true;
            }
        }

        Intent homeIntent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager()
                .resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null
                && resolveInfo.activityInfo != null
                && context.getPackageName().equals(resolveInfo.activityInfo.packageName)) {
            return true;
        }

        ArrayList<IntentFilter> filters = new ArrayList<>();
        ArrayList<ComponentName> activities = new ArrayList<>();
        // The package argument limits the results to preferred activities owned by this app, so
        // any entry at all counts as a match.
        context.getPackageManager().getPreferredActivities(filters, activities, context.getPackageName());
        for (ComponentName activity : activities) {
            if (context.getPackageName().equals(activity.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    static void requestBatteryOptimizationBypassIfNeeded(Activity activity) {
        try {
            PowerManager powerManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // Already exempt, or no PowerManager: nothing to ask.
            if (powerManager == null || powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
                return;
            }

            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } catch (RuntimeException ignored) {
            // The request screen could not be opened; nothing else to do.
        }
    }

    /**
     * shouldPrompt compares the stored value with this number. A fresh install reads the default
     * 0, which differs from 2, so it prompts; after markPrompted stores 2 it stops. Raising the
     * number makes the prompt appear once more on every install.
     */
    private static final int PROMPT_VERSION = 2;

    static boolean shouldPrompt(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getInt(KEY_PROMPT_VERSION, 0) != PROMPT_VERSION;
    }

    static void markPrompted(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putInt(KEY_PROMPT_VERSION, PROMPT_VERSION).apply();
    }

    /**
     * Three fallbacks in order: the system home settings screen, then on Q+ a home role request if
     * the role exists and is not yet held, then a chooser over HOME activities. The role request
     * result arrives in the activity's onActivityResult with request code 901.
     */
    static void openHomeSettings(Activity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_HOME_SETTINGS));
            return;
        } catch (RuntimeException ignored) {
            // Fall back to the home role request or a chooser.
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            RoleManager roleManager = activity.getSystemService(RoleManager.class);
            if (roleManager != null && roleManager.isRoleAvailable(RoleManager.ROLE_HOME)
                    && !roleManager.isRoleHeld(RoleManager.ROLE_HOME)) {
                activity.startActivityForResult(
                        roleManager.createRequestRoleIntent(RoleManager.ROLE_HOME), 901);
                return;
            }
        }

        activity.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                "Aplicativo inicial da TV"));
    }

    /**
     * Sets an exact alarm on the elapsed-since-boot clock that may fire while the device is idle.
     * Reusing code 902 with FLAG_UPDATE_CURRENT gives the same PendingIntent each call, so a new
     * call replaces the earlier alarm instead of adding one. For example, a delay of 30 fires
     * 30000 ms from now.
     */
    static void scheduleDelayedLaunch(Context context, int delaySeconds) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        Intent intent = new Intent(context, MainActivity.class)
                .setAction(ACTION_DELAYED_BOOT)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 902, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long at = SystemClock.elapsedRealtime() + delayMillis(delaySeconds);
        alarmManager.setExactAndAllowWhileIdle(
                AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pendingIntent);
    }

    /**
     * Measures from boot, since elapsedRealtime counts from boot. With a 30 s delay and 12 s of
     * uptime it returns 18000. At 40 s of uptime it returns 0.
     */
    static long remainingInitialBootDelay(int delaySeconds) {
        long targetDelayMillis = delayMillis(delaySeconds);
        long elapsedMillis = SystemClock.elapsedRealtime();
        return elapsedMillis >= targetDelayMillis ? 0L : targetDelayMillis - elapsedMillis;
    }

    private static long delayMillis(int delaySeconds) {
        // Multiplying by 1000L does the math in long.
        return ConfigStore.normalizeStartupDelay(delaySeconds) * 1000L;
    }

}
