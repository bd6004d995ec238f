/*
 * Keeps only the latest auto-start event, a stage text plus wall-clock time, and formats it for
 * display. Each record call overwrites the previous one. The data lives in device-protected
 * storage on Android N and later, so boot-time code can write it before the user unlocks.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.text.DateFormat;
import java.util.Date;

final class BootDiagnostics {
    private static final String PREFS = "painel_web_tv_boot_diagnostics";
    private static final String KEY_STAGE = "stage";
    private static final String KEY_TIME = "time";

    private BootDiagnostics() { }

    static void record(Context context, String stage) {
        preferences(context)
                .edit()
                .putString(KEY_STAGE, stage == null ? "" : stage)
                .putLong(KEY_TIME, System.currentTimeMillis())
                .commit();
    }

    static String lastStatus(Context context) {
        SharedPreferences preferences = preferences(context);
        String stage = preferences.getString(KEY_STAGE, "");
        long time = preferences.getLong(KEY_TIME, 0L);
        // A null stage was stored as empty, and a zero time means nothing was ever written. Both
        // yield an empty string.
        if (stage == null || stage.isEmpty() || time <= 0L) return "";
        String formatted = DateFormat.getDateTimeInstance(
                DateFormat.SHORT,
                DateFormat.MEDIUM)
                .format(new Date(time));
        return "Último evento automático: " + stage + " — " + formatted;
    }

    /**
     * Before N there is no device-protected storage, so normal app storage is used.
     */
    private static SharedPreferences preferences(Context context) {
        Context storageContext = context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = context.createDeviceProtectedStorageContext();
        }
        return storageContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
