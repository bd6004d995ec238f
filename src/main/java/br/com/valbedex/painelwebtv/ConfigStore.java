/*
 * Keeps the panel's device settings (panel code, orientation, auto-start flag and startup delay)
 * in one private shared-preferences file and turns them into an AppConfig. Values are normalized
 * both when save writes them and when an AppConfig is built, so malformed or out-of-range input
 * reads back as a default or clamped value. The static helpers also reduce a panel code, or a
 * pasted panel URL, to the page address under PANEL_BASE_URL.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.util.List;
import java.util.Locale;

/** Local device configuration stored in shared preferences. */
final class ConfigStore {
    static final String PANEL_BASE_URL = "https://signage.example/";
    static final String ORIENTATION_HORIZONTAL = "horizontal";
    static final String ORIENTATION_VERTICAL = "vertical";
    static final String ORIENTATION_VERTICAL_LEFT = "vertical_left";
    static final int MAX_STARTUP_DELAY_SECONDS = 600;
    static final int DEFAULT_STARTUP_DELAY_SECONDS = 60;

    private static final String PREFS = "painel_tv_youtube";
    private static final String KEY_PANEL_CODE = "panel_code";
    private static final String KEY_ORIENTATION = "orientation";
    private static final String KEY_AUTO_START = "auto_start";
    private static final String KEY_STARTUP_DELAY_SECONDS = "startup_delay_seconds";
    private final SharedPreferences preferences;

    ConfigStore(Context context) {
        Context storageContext = context;
        // From Android N on, preferences live in device-protected storage, which is readable
        // before the user unlocks the device; an existing credential-protected file is moved over
        // so earlier settings are kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = context.createDeviceProtectedStorageContext();
            // Move existing preferences into device-protected storage.
            if (!context.isDeviceProtectedStorage()) {
                storageContext.moveSharedPreferencesFrom(context, PREFS);
            }
        }
        preferences = storageContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Missing keys fall back to an empty code, horizontal, auto-start on and 60 seconds; the
     * AppConfig constructor normalizes whatever is stored.
     */
    AppConfig read() {
        return new AppConfig(
                preferences.getString(KEY_PANEL_CODE, ""),
                preferences.getString(KEY_ORIENTATION, ORIENTATION_HORIZONTAL),
                preferences.getBoolean(KEY_AUTO_START, true),
                preferences.getInt(KEY_STARTUP_DELAY_SECONDS, DEFAULT_STARTUP_DELAY_SECONDS));
    }

    /**
     * commit writes synchronously and returns false when the write fails, so the caller learns
     * whether the settings persisted.
     */
    boolean save(AppConfig config) {
        return preferences.edit()
                .putString(KEY_PANEL_CODE, normalizePanelCode(config.panelCode))
                .putString(KEY_ORIENTATION, normalizeOrientation(config.orientation))
                .putBoolean(KEY_AUTO_START, config.autoStart)
                .putInt(KEY_STARTUP_DELAY_SECONDS, normalizeStartupDelay(config.startupDelaySeconds))
                .commit();
    }

    static String normalizePanelCode(String value) {
        if (value == null) return "";
        String code = value.trim().toLowerCase(Locale.ROOT);
        // A full panel URL is accepted; only its first path segment is kept as the code.
        if (code.startsWith("http://") || code.startsWith("https://")) {
            try {
                Uri parsed = Uri.parse(code);
                if (!"signage.example".equalsIgnoreCase(parsed.getHost())) return "";
                List<String> segments = parsed.getPathSegments();
                code = segments.isEmpty() ? "" : segments.get(0);
            } catch (RuntimeException error) {
                return "";
            }
        }
        while (code.startsWith("/")) code = code.substring(1);
        while (code.endsWith("/")) code = code.substring(0, code.length() - 1);
        return code;
    }

    /**
     * Checked after normalization, so uppercase input or a full panel URL can pass: 3 to 64
     * characters, a lowercase letter or digit first, then letters, digits, underscores or hyphens.
     */
    static boolean isValidPanelCode(String value) {
        String code = normalizePanelCode(value);
        return code.length() >= 3 && code.length() <= 64
                && code.matches("[a-z0-9][a-z0-9_-]*");
    }

    static String panelUrl(String panelCode) {
        String code = normalizePanelCode(panelCode);
        if (!isValidPanelCode(code)) return "";
        return PANEL_BASE_URL + Uri.encode(code) + "/";
    }

    static String normalizeOrientation(String value) {
        if (ORIENTATION_VERTICAL.equals(value) || ORIENTATION_VERTICAL_LEFT.equals(value)) {
            return value;
        }
        return ORIENTATION_HORIZONTAL;
    }

    static boolean isVertical(String value) {
        return ORIENTATION_VERTICAL.equals(value) || ORIENTATION_VERTICAL_LEFT.equals(value);
    }

    /**
     * Clamps to 0..600 seconds: 900 becomes 600 and -5 becomes 0.
     */
    static int normalizeStartupDelay(int value) {
        return Math.max(0, Math.min(MAX_STARTUP_DELAY_SECONDS, value));
    }

    static final class AppConfig {
        final String panelCode;
        final String url;
        final String orientation;
        final boolean autoStart;
        final int startupDelaySeconds;

        AppConfig(String panelCode, String orientation, boolean autoStart,
                int startupDelaySeconds) {
            this.panelCode = normalizePanelCode(panelCode);
            this.url = panelUrl(this.panelCode);
            this.orientation = normalizeOrientation(orientation);
            this.autoStart = autoStart;
            this.startupDelaySeconds = normalizeStartupDelay(startupDelaySeconds);
        }

        boolean isConfigured() {
            return isValidPanelCode(panelCode) && !url.isEmpty();
        }
    }
}
