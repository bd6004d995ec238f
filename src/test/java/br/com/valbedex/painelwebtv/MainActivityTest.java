package br.com.valbedex.painelwebtv;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void phoneConfiguresTheTvOverTheLan() throws Exception {
        MainActivity activity = launch(MainActivity.class.getName());
        ConfigHttpServer server = activity.server;
        // The setup URL needs a LAN address, which this machine may lack.
        assertTrue(texts(activity).contains(app.getString(server.getSetupUrl().isEmpty()
                ? R.string.local_configuration_unavailable : R.string.connect_same_network)));
        int port = (int) field(server, "port");
        String token = (String) field(server, "sessionToken");

        assertTrue(request(port, "/?token=WRONG", null).startsWith("HTTP/1.1 403"));
        assertTrue(request(port, "/?token=" + token, null).contains("name=\"panelCode\""));
        assertTrue(request(port, "/", "token=" + token + "&panelCode=x")
                .startsWith("HTTP/1.1 422"));
        assertFalse(new ConfigStore(app).read().isConfigured());

        assertTrue(request(port, "/", "token=" + token + "&panelCode=Loja-1&orientation=vertical"
                + "&autoStart=on&startupDelaySeconds=5").startsWith("HTTP/1.1 200"));
        for (int i = 0; i < 200 && activity.webView == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ConfigStore.AppConfig saved = new ConfigStore(app).read();
        assertEquals("loja-1", saved.panelCode);
        assertEquals(ConfigStore.ORIENTATION_VERTICAL, saved.orientation);
        assertEquals(5, saved.startupDelaySeconds);
        assertEquals(saved.url, shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals(90f, ((View) activity.webView.getParent()).getRotation(), 0f);
        assertTrue(startedServices().contains(BootLaunchService.ACTION_START_MONITOR));
        // Leaving the setup screen ends this access.
        try {
            request(port, "/?token=" + token, null);
            fail("the server still answers");
        } catch (ConnectException expected) {
            // Stopped.
        }
    }

    @Test
    public void tvFormRefusesAnInvalidCodeOnTheFieldAndSavesAValidOne() {
        MainActivity activity = launch(MainActivity.class.getName());
        List<EditText> fields = views(activity.getWindow().getDecorView(), EditText.class);
        EditText code = fields.get(0);
        // The label comes from the packaged resource apk.
        Button save = button(activity, "Salvar e abrir");

        code.setText("x");
        save.performClick();
        assertEquals(ConfigHttpServer.INVALID_CODE_MESSAGE, String.valueOf(code.getError()));
        assertFalse(new ConfigStore(app).read().isConfigured());
        assertNull(activity.webView);

        code.setText("loja-2");
        button(activity, "Vertical invertida").performClick();
        views(activity.getWindow().getDecorView(), CheckBox.class).get(0).setChecked(false);
        fields.get(1).setText("15");
        save.performClick();
        ConfigStore.AppConfig saved = new ConfigStore(app).read();
        assertEquals("loja-2", saved.panelCode);
        assertEquals(ConfigStore.ORIENTATION_VERTICAL_LEFT, saved.orientation);
        assertFalse(saved.autoStart);
        assertEquals(15, saved.startupDelaySeconds);
        assertTrue(startedServices().contains(BootLaunchService.ACTION_CANCEL_PENDING_LAUNCH));
        idle(Duration.ZERO);
        assertEquals(saved.url, shadowOf(activity.webView).getLastLoadedUrl());
        assertNull(activity.server);
    }

    @Test
    public void configuredPanelFillsTheTurnedScreenAfterTheBootDelay() {
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "vertical_left", false, 30));
        MainActivity activity = launch(MainActivity.class.getName());
        assertNull(activity.server);
        // Just after boot the page waits for the rest of the startup delay.
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        idle(Duration.ofSeconds(30));
        assertEquals(ConfigStore.panelUrl("loja-1"), shadowOf(activity.webView).getLastLoadedUrl());

        View panel = (View) activity.webView.getParent();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        assertEquals(-90f, panel.getRotation(), 0f);
        assertEquals(metrics.heightPixels, panel.getLayoutParams().width);
        assertEquals(metrics.widthPixels, panel.getLayoutParams().height);
        WebSettings settings = activity.webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void failedPageShowsBundledAndCachedSlidesUntilItLoads() throws Exception {
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", false, 0));
        MainActivity activity = launch(MainActivity.class.getName());
        idle(Duration.ZERO);
        OfflineContentManager offline = activity.offline;
        // An image the downloader cached: the SHA-256 of its URL, then ".img".
        Method sha256 = OfflineContentManager.class.getDeclaredMethod("sha256", String.class);
        sha256.setAccessible(true);
        File cached = new File((File) field(offline, "cacheDirectory"),
                sha256.invoke(null, "https://images.example/a.png") + ".img");
        try (InputStream bundled = app.getAssets().open("offline/reserva.png")) {
            Files.copy(bundled, cached.toPath());
        }

        WebView webView = activity.webView;
        WebViewClient client = shadowOf(webView).getWebViewClient();
        String url = shadowOf(webView).getLastLoadedUrl();
        client.onPageStarted(webView, url, null);
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        client.onPageFinished(webView, url);
        assertTrue(offline.isVisible());
        assertEquals(2, ((List<?>) field(offline, "slides")).size());
        idle(Duration.ofSeconds(30));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        client.onPageStarted(webView, url, null);
        client.onPageFinished(webView, url);
        assertFalse(offline.isVisible());
    }

    @Test
    public void autoStartAsksOnceForTheHomeAppAndTheBatteryExemption() {
        // A second home app and no default: the system would resolve to its chooser.
        shadowOf(app.getPackageManager()).setShouldShowActivityChooser(true);
        ComponentName other = new ComponentName("com.other.home", "com.other.home.Home");
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, home);
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", true, 0));

        MainActivity activity = launch(MainActivity.class.getName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                shadowOf(activity).getNextStartedActivity().getAction());
        Button choose = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.choose_startup_app), choose.getText().toString());
        choose.performClick();
        idle(Duration.ZERO);
        assertEquals(Settings.ACTION_HOME_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        MainActivity again = launch(MainActivity.class.getName());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    @Test
    public void setupScreenShowsTheLastAutomaticEvent() {
        BootDiagnostics.record(app, "ignorado: configuração indisponível no boot");
        MainActivity activity = launch(MainActivity.class.getName());
        assertTrue(texts(activity).contains(BootDiagnostics.lastStatus(app)));
    }

    @Test
    public void configShortcutOpensSetupEvenWhenConfigured() {
        new ConfigStore(app).save(new ConfigStore.AppConfig("loja-1", "horizontal", false, 0));
        MainActivity activity = launch(MainActivity.CONFIG_SHORTCUT);
        assertTrue(activity.server != null && activity.webView == null);
        button(activity, app.getString(R.string.choose_startup_app)).performClick();
        assertEquals(Settings.ACTION_HOME_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());

        button(activity, app.getString(R.string.open_panel)).performClick();
        idle(Duration.ZERO);
        assertNull(activity.server);
        assertEquals(ConfigStore.panelUrl("loja-1"), shadowOf(activity.webView).getLastLoadedUrl());
    }

    private MainActivity launch(String component) {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, component)).setup().get();
    }

    private List<String> startedServices() {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view) && view.isShown()) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(views(group.getChildAt(i), type));
            }
        }
        return found;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static Button button(Activity activity, String label) {
        for (TextView view : views(activity.getWindow().getDecorView(), TextView.class)) {
            if (view instanceof Button && label.equals(view.getText().toString())) {
                return (Button) view;
            }
        }
        throw new AssertionError("no button " + label + " in " + texts(activity));
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** One request to the LAN server on this machine's loopback; the whole response. */
    private static String request(int port, String path, String form) throws IOException {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            String body = form == null ? "" : form;
            String head = (form == null ? "GET " : "POST ") + path + " HTTP/1.1\r\n"
                    + "Content-Type: application/x-www-form-urlencoded\r\n"
                    + "Content-Length: " + body.length() + "\r\n\r\n";
            socket.getOutputStream().write((head + body).getBytes(UTF_8));
            return new String(socket.getInputStream().readAllBytes(), UTF_8);
        }
    }
}
