/*
 * Runs the app under Robolectric in the role of a TV. It first restores the saved app storage. It
 * then either plays a boot broadcast through to whatever activity it launches, or opens the
 * launcher or config entry directly. After that it advances the main looper, optionally plays a
 * failed and then a successful page load, prints the visible view tree, saves a PNG of the screen,
 * and writes storage back. Every advance of time goes through idle(), which then hands queued
 * service starts to the single BootLaunchService controller kept in service.
 */
package br.com.valbedex.painelwebtv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.QueuedWork;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.stream.Stream;

/**
 * The start command, not a test: its name matches no surefire pattern. It plays only the TV's
 * part, as the README says:
 * -Dseconds=N runs the main looper in step with real time for N seconds (the LAN server answers
 * meanwhile); -Dentry=config opens the configuration shortcut instead of the launcher entry;
 * -Dboot plays a boot first; -Doffline plays the panel's page failing and then loading.
 * The TV keeps its storage between runs in target/tv-storage; delete it for a new TV.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
public class TvHost {
    /**
     * A relative path, so it is resolved against the working directory. Subfolders 0 and 1 hold
     * the two data directories, in the order keepStorage lists them.
     */
    private static final File STORAGE = new File("target/tv-storage");
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no service is running. deliverServices creates it on the first start and drops it
     * once the service stops itself, so a later start gets a fresh create().
     */
    private ServiceController<BootLaunchService> service;
    /**
     * Increases across the whole run, so each startCommand gets a new start id.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        // Restores before anything is built, so the activity and service read the files left by
        // the previous run.
        keepStorage(true);
        // Due alarms fire as the looper's clock passes them.
        ShadowAlarmManager.setAutoSchedule(true);
        ActivityController<MainActivity> controller;
        if (System.getProperty("boot") != null) {
            controller = boot();
        } else {
            // The TV has been on for a while, so no boot delay is left.
            idle(Duration.ofMinutes(10));
            // Both choices use the same MAIN/LAUNCHER intent and differ only in the component
            // name: the config shortcut, or MainActivity itself.
            String entry = "config".equals(System.getProperty("entry"))
                    ? MainActivity.CONFIG_SHORTCUT : MainActivity.class.getName();
            controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, entry)).setup();
        }
        MainActivity activity = controller.get();
        // Runs what was posted during setup before the first screen is printed.
        idle(Duration.ZERO);
        print("start", activity);
        if (activity.server != null && activity.server.getSetupUrl().isEmpty()) {
            // No LAN address here: the same link on the loopback, read from the instance.
            System.out.println("No LAN address; the server answers at http://127.0.0.1:"
                    + field(activity.server, "port") + "/?token="
                    + field(activity.server, "sessionToken"));
        }
        // Without -Dseconds, Integer.getInteger returns 0, end equals now, and the loop never
        // runs. With -Dseconds=30 it runs about 300 times, each time sleeping 100 ms of real time
        // and then moving the looper 100 ms, so the looper clock keeps pace with the wall clock.
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 0);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            idle(Duration.ofMillis(100));
        }
        if (System.getProperty("offline") != null && activity.webView != null) {
            WebView webView = activity.webView;
            WebViewClient client = shadowOf(webView).getWebViewClient();
            String url = shadowOf(webView).getLastLoadedUrl();
            // The client receives the callbacks of a failed load in order: start, error -2,
            // finish. The one-second idle gives the app time to react before the screen is
            // printed. Then the same URL starts and finishes with no error.
            client.onPageStarted(webView, url, null);
            client.onReceivedError(webView, -2, "net::ERR_INTERNET_DISCONNECTED", url);
            client.onPageFinished(webView, url);
            idle(Duration.ofSeconds(1));
            print("page failed", activity);
            client.onPageStarted(webView, url, null);
            client.onPageFinished(webView, url);
            idle(Duration.ZERO);
        }
        print("end", activity);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's native graphics mode is
        // what makes drawing produce pixels.
        Bitmap bitmap = Bitmap.createBitmap(
                screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/tv-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to " + png.getAbsolutePath());
        controller.pause();
        // Runs work posted during onPause before stop and destroy.
        idle(Duration.ZERO);
        controller.stop().destroy();
        // Waits for queued SharedPreferences writes to reach disk; without this, the save below
        // could copy stale files.
        QueuedWork.waitToFinish();
        keepStorage(false);
    }

    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField finds only fields declared on the owner's exact class, not inherited
        // ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Restores the app's storage from STORAGE, or saves it there. */
    private void keepStorage(boolean restore) throws IOException {
        // Index 0 is the ordinary data directory and index 1 the device-protected one. Each pairs
        // with STORAGE/0 or STORAGE/1.
        File[] dirs = {app.getDataDir(), app.createDeviceProtectedStorageContext().getDataDir()};
        for (int i = 0; i < dirs.length; i++) {
            Path device = dirs[i].toPath();
            Path kept = new File(STORAGE, String.valueOf(i)).toPath();
            Path from = restore ? kept : device;
            Path to = restore ? device : kept;
            // A missing source, such as STORAGE on a first run, skips only that pair.
            if (!Files.isDirectory(from)) continue;
            // Files.walk yields a directory before its contents, so its target directory exists
            // before any file is copied into it. Existing files are overwritten, and files present
            // only at the destination are left in place.
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = to.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    /** BOOT_COMPLETED to the manifest's receiver, then what it started, after the delay. */
    private ActivityController<MainActivity> boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the manifest receiver. Peeking leaves any service start in the queue so that
        // deliverServices can still take it.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).peekNextStartedService();
        if (started != null) {
            deliverServices();
            // The delay is read from the started intent's extra, or 0 if the extra is absent.
            // Idling that long makes anything scheduled within it come due, and any services
            // started meanwhile are delivered too.
            idle(Duration.ofSeconds(started.getIntExtra(BootLaunchService.EXTRA_DELAY_SECONDS, 0)));
        }
        System.out.println("After boot: " + BootDiagnostics.lastStatus(app));
        // Takes and consumes the activity start the app made, if there was one.
        Intent launch = shadowOf(app).getNextStartedActivity();
        if (launch == null) {
            System.out.println("Nothing was launched; the user opens the app from the launcher.");
            launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClass(app, MainActivity.class);
        }
        System.out.println("Opening " + launch);
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    /** Runs the looper's clock forward and hands started services to BootLaunchService. */
    private void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        deliverServices();
    }

    private void deliverServices() {
        Intent intent;
        // Loops until the queue is empty, so a service started during a startCommand is also
        // delivered in the same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) service = Robolectric.buildService(BootLaunchService.class).create();
            service.withIntent(intent).startCommand(0, ++startId);
            // A service that called stopSelf is destroyed here, so the next intent creates a new
            // instance.
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    private static void print(String title, MainActivity activity) {
        System.out.println("=== Screen (" + title + ") ===");
        print(activity.getWindow().getDecorView(), "");
        // Only the latest dialog is checked, and it is printed only while it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void print(View view, String indent) {
        // Skipping a view that is not visible also skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        String kind = view.getClass().getSimpleName();
        if (view instanceof WebView) {
            System.out.println(indent + "WebView url=" + shadowOf((WebView) view).getLastLoadedUrl()
                    + " rotation=" + ((View) view.getParent()).getRotation());
        } else if (view instanceof CompoundButton) {
            System.out.println(indent + kind + (((CompoundButton) view).isChecked() ? " [x] " : " [ ] ")
                    + ((TextView) view).getText());
        } else if (view instanceof EditText || view instanceof TextView
                && ((TextView) view).length() > 0) {
            TextView text = (TextView) view;
            System.out.println(indent + kind + ": " + text.getText()
                    + (text.getError() == null ? "" : "  (error: " + text.getError() + ")"));
        } else if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            Drawable image = ((ImageView) view).getDrawable();
            // An image prints its drawable's intrinsic size, for example "Image 96x96".
            System.out.println(indent + "Image " + image.getIntrinsicWidth() + "x"
                    + image.getIntrinsicHeight());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }
}
