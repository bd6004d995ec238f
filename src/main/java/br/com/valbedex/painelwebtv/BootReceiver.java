/*
 * Broadcast receiver that reacts to boot, unlock, package-replaced, screen, dream and quick-boot
 * broadcasts. It logs each event with BootDiagnostics, checks the saved config, then starts
 * BootLaunchService with LAUNCH_AFTER_DELAY and also sets AutoStartManager's alarm. The two paths
 * run independently, so one failing still leaves the other able to open the panel.
 */
package br.com.valbedex.painelwebtv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver {
    /**
     * Given as plain strings and compared by value.
     */
    private static final String ACTION_LOCKED_BOOT_COMPLETED =
            "android.intent.action.LOCKED_BOOT_COMPLETED";
    private static final String ACTION_USER_UNLOCKED = "android.intent.action.USER_UNLOCKED";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? "" : intent.getAction();
        if (!isWakeAction(action)) return;
        // Logged before the config check, so even ignored broadcasts leave a trace.
        BootDiagnostics.record(context, "receiver " + readableAction(action));

        ConfigStore.AppConfig config = new ConfigStore(context).read();
        if (!config.autoStart || !config.isConfigured()) {
            BootDiagnostics.record(context, "ignorado: configuração indisponível no boot");
            return;
        }

        Intent serviceIntent = new Intent(context, BootLaunchService.class)
                .setAction(BootLaunchService.ACTION_LAUNCH_AFTER_DELAY)
                .putExtra(BootLaunchService.EXTRA_DELAY_SECONDS, config.startupDelaySeconds);
        // Becomes true if either path succeeds; the failure message appears only when both threw.
        boolean scheduled = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            scheduled = true;
        } catch (RuntimeException ignored) {
            // The alarm below is still scheduled.
        }

        try {
            // Runs even after the service started. The service cancels this alarm once the app
            // reports visible.
            AutoStartManager.scheduleDelayedLaunch(context, config.startupDelaySeconds);
            scheduled = true;
        } catch (RuntimeException ignored) {
            // The service may still open the panel.
        }
        BootDiagnostics.record(context, scheduled
                ? "abertura agendada em " + config.startupDelaySeconds + "s"
                : "falha: abertura não agendada");
    }

    /**
     * Turns known actions into labels for the log. Accepted actions without a label, such as
     * USER_PRESENT or REBOOT, are logged as their raw action string.
     */
    private static String readableAction(String action) {
        if (ACTION_LOCKED_BOOT_COMPLETED.equals(action)) return "boot bloqueado";
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) return "boot concluído";
        if (ACTION_USER_UNLOCKED.equals(action)) return "usuário liberado";
        if (Intent.ACTION_SCREEN_ON.equals(action)) return "tela ligada";
        if ("android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)) {
            return "reinício rápido";
        }
        return action == null || action.isEmpty() ? "desconhecido" : action;
    }

    /**
     * The accepted set. Any other action, including an empty one from a null intent, returns early
     * without logging.
     */
    private static boolean isWakeAction(String action) {
        return Intent.ACTION_BOOT_COMPLETED.equals(action)
                || ACTION_LOCKED_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || ACTION_USER_UNLOCKED.equals(action)
                || Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)
                || Intent.ACTION_REBOOT.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || "com.htc.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_DREAMING_STOPPED.equals(action);
    }
}
