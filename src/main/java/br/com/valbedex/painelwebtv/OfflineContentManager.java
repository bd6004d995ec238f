/*
 * Runs a full-screen image carousel for when the panel is offline and fills a local cache of
 * remote images for it. The view starts hidden; show rebuilds the slide list from images bundled
 * in the offline asset folder, sorted by name, followed by cached files, newest first, and
 * advances one slide every 8 seconds on the main thread until hide or destroy. cacheRemoteImage
 * hands each HTTPS URL to a single background thread that downloads, checks and stores the image,
 * keeps the 12 newest, and posts a slide refresh back to the main thread.
 */
package br.com.valbedex.painelwebtv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/** Shows bundled and cached images as a carousel while offline. Remote images are cached
 * in private storage and become part of the carousel. */
final class OfflineContentManager {
    /**
     * Cap on stored .img files; pruneCache deletes the oldest beyond this count.
     */
    private static final int MAX_CACHED_IMAGES = 12;
    /**
     * 5 MiB, or 5,242,880 bytes; a larger download is abandoned before anything is written.
     */
    private static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;
    private static final long SLIDE_DURATION_MS = 8000;

    private final Context context;
    private final File cacheDirectory;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so downloads run one at a time and their DNS lookups and network reads
     * stay off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final FrameLayout view;
    private final ImageView imageView;
    private final TextView statusView;
    private final List<Slide> slides = new ArrayList<>();
    /**
     * Reset to 0 by show and wrapped around the slide count by advanceRunnable.
     */
    private int slideIndex;
    private boolean destroyed;

    OfflineContentManager(Context context) {
        this.context = context.getApplicationContext();
        Context storageContext = this.context;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            storageContext = this.context.createDeviceProtectedStorageContext();
        }
        // Device-protected storage on Android N and later, so cached images can be read before the
        // user unlocks the device.
        cacheDirectory = new File(storageContext.getFilesDir(), "offline-images");
        if (!cacheDirectory.isDirectory()) cacheDirectory.mkdirs();

        view = new FrameLayout(context);
        view.setBackgroundColor(Color.rgb(4, 10, 20));
        view.setVisibility(View.GONE);

        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setBackground(new ColorDrawable(Color.rgb(4, 10, 20)));
        view.addView(imageView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        statusView = new TextView(context);
        statusView.setText("SEM INTERNET  •  CONTEÚDO DE RESERVA");
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(16);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(dp(22), dp(14), dp(22), dp(14));
        statusView.setBackgroundColor(Color.argb(224, 4, 10, 20));
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM);
        view.addView(statusView, statusParams);
    }

    View getView() { return view; }
    boolean isVisible() { return view.getVisibility() == View.VISIBLE; }

    void show() {
        if (destroyed) return;
        refreshSlides();
        slideIndex = 0;
        view.setVisibility(View.VISIBLE);
        showCurrentSlide();
        // Removing any pending tick first keeps repeated show calls from running two timers.
        handler.removeCallbacks(advanceRunnable);
        handler.postDelayed(advanceRunnable, SLIDE_DURATION_MS);
    }

    void hide() {
        handler.removeCallbacks(advanceRunnable);
        view.setVisibility(View.GONE);
    }

    void cacheRemoteImage(String url) {
        // The length limit applies to the untrimmed string; the destroyed check also keeps execute
        // off the shut-down executor, which would throw RejectedExecutionException.
        if (destroyed || url == null || url.length() > 1800) return;
        String safeUrl = url.trim();
        if (!safeUrl.toLowerCase(Locale.ROOT).startsWith("https://")) return;
        executor.execute(() -> downloadImage(safeUrl));
    }

    /**
     * shutdownNow interrupts a download in progress, and removeCallbacksAndMessages(null) drops
     * any refresh a finished download has already posted.
     */
    void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        imageView.setImageDrawable(null);
        slides.clear();
    }

    /**
     * Reschedules itself every 8 seconds while visible, even with no slides, so images added by a
     * later refresh get shown; with 3 slides the index runs 0, 1, 2, 0. Once hidden or destroyed
     * it stops without rescheduling.
     */
    private final Runnable advanceRunnable = new Runnable() {
        @Override public void run() {
            if (destroyed || view.getVisibility() != View.VISIBLE) return;
            if (!slides.isEmpty()) {
                slideIndex = (slideIndex + 1) % slides.size();
                showCurrentSlide();
            }
            handler.postDelayed(this, SLIDE_DURATION_MS);
        }
    };

    private void refreshSlides() {
        slides.clear();
        try {
            String[] assetNames = context.getAssets().list("offline");
            if (assetNames != null) {
                Arrays.sort(assetNames);
                for (String name : assetNames) {
                    if (isImageName(name)) slides.add(new Slide(true, name));
                }
            }
        } catch (IOException ignored) { }

        // Cached files are named .img whatever their format, so isImageName filters only assets;
        // sorting newest first matches pruneCache, so a re-requested image moves to the front.
        File[] cached = cacheDirectory.listFiles((dir, name) -> name.endsWith(".img"));
        if (cached != null) {
            Arrays.sort(cached, Comparator.comparingLong(File::lastModified).reversed());
            for (File file : cached) slides.add(new Slide(false, file.getAbsolutePath()));
        }
    }

    /** The kinds of image the carousel shows, by file name or URL path. */
    static boolean isImageName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg")
                || lower.endsWith(".jpeg") || lower.endsWith(".webp");
    }

    private void showCurrentSlide() {
        if (slides.isEmpty()) {
            imageView.setImageDrawable(new ColorDrawable(Color.rgb(10, 22, 43)));
            return;
        }
        Bitmap bitmap = decode(slides.get(Math.max(0, Math.min(slideIndex, slides.size() - 1))));
        // An undecodable slide is removed and the one now at the same position tried; the list
        // shrinks each time, so the recursion ends at a readable image or at the plain fill for an
        // empty list.
        if (bitmap == null) {
            slides.remove(slideIndex);
            if (slideIndex >= slides.size()) slideIndex = 0;
            showCurrentSlide();
            return;
        }
        imageView.animate().cancel();
        imageView.setAlpha(0f);
        imageView.setImageBitmap(bitmap);
        imageView.animate().alpha(1f).setDuration(500).start();
    }

    private Bitmap decode(Slide slide) {
        int targetWidth = Math.max(640, context.getResources().getDisplayMetrics().widthPixels);
        int targetHeight = Math.max(360, context.getResources().getDisplayMetrics().heightPixels);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream input = open(slide)) {
            BitmapFactory.decodeStream(input, null, bounds);
        } catch (IOException error) {
            return null;
        }

        // Doubles the sample size until both sides fit within twice the target, which is the
        // screen size but at least 640x360: on a 1920x1080 screen an 8000x4500 image gets 4,
        // decoding to 2000x1125. If the bounds pass cannot read the image its sizes stay negative
        // and the size stays 1.
        int sampleSize = 1;
        while (bounds.outWidth / sampleSize > targetWidth * 2
                || bounds.outHeight / sampleSize > targetHeight * 2) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = Math.max(1, sampleSize);
        // Two bytes per pixel instead of four, without alpha; an OutOfMemoryError still returns
        // null so the slide is dropped.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream input = open(slide)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | OutOfMemoryError error) {
            return null;
        }
    }

    private InputStream open(Slide slide) throws IOException {
        if (slide.asset) return context.getAssets().open("offline/" + slide.value);
        return new FileInputStream(slide.value);
    }

    private void downloadImage(String url) {
        HttpsURLConnection connection = null;
        try {
            URL parsed = new URL(url);
            if (!"https".equalsIgnoreCase(parsed.getProtocol())
                    || !isPublicHost(parsed.getHost())) return;

            // The hex SHA-256 of the whole URL names the file, so one URL maps to one entry; an
            // existing entry is only touched, so it sorts as newest and survives pruning.
            String key = sha256(url);
            File destination = new File(cacheDirectory, key + ".img");
            if (destination.isFile()) {
                destination.setLastModified(System.currentTimeMillis());
                return;
            }

            connection = (HttpsURLConnection) parsed.openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx reply fails the 2xx check below and nothing is
            // cached.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "PainelTV-Android/1.1");
            connection.setRequestProperty("Accept", "image/avif,image/webp,image/png,image/jpeg,*/*;q=0.5");
            if (connection.getResponseCode() < 200 || connection.getResponseCode() >= 300) return;
            String contentType = connection.getContentType();
            if (contentType == null
                    || !contentType.toLowerCase(Locale.ROOT).startsWith("image/")) return;

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[16 * 1024];
                int count;
                int total = 0;
                // Counting as bytes arrive drops an oversized body as soon as it passes the limit
                // rather than after reading all of it.
                while ((count = input.read(buffer)) >= 0) {
                    total += count;
                    if (total > MAX_IMAGE_BYTES) return;
                    output.write(buffer, 0, count);
                }
            }
            byte[] bytes = output.toByteArray();
            BitmapFactory.Options bitmapBounds = new BitmapFactory.Options();
            bitmapBounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bitmapBounds);
            // Rejects data BitmapFactory cannot read and images over 32 million pixels, such as
            // 8000x4001 = 32,008,000.
            if (bitmapBounds.outWidth <= 0 || bitmapBounds.outHeight <= 0
                    || (long) bitmapBounds.outWidth * bitmapBounds.outHeight > 32_000_000L) return;

            // Writing to .tmp and then renaming means refreshSlides and pruneCache, which list
            // only .img files, never see a half-written file.
            File temporary = new File(cacheDirectory, key + ".tmp");
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(bytes);
                stream.flush();
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                return;
            }
            destination.setLastModified(System.currentTimeMillis());
            pruneCache();
            // The slide list is rebuilt on the main thread that draws it; while hidden no refresh
            // is needed, since show rebuilds the list.
            if (isVisible()) handler.post(this::refreshSlides);
        } catch (Exception ignored) {
            // Failures are ignored; the image is simply not cached.
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Resolves the name and refuses it if any address is wildcard, loopback, link-local or
     * site-local, such as 10.x, 172.16-31.x or 192.168.x; a failed lookup or empty result also
     * refuses.
     */
    private boolean isPublicHost(String host) {
        if (host == null || host.isEmpty() || "localhost".equalsIgnoreCase(host)) return false;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            if (addresses.length == 0) return false;
            for (InetAddress address : addresses) {
                if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                        || address.isLinkLocalAddress() || address.isSiteLocalAddress()) {
                    return false;
                }
            }
            return true;
        } catch (Exception error) {
            return false;
        }
    }

    private void pruneCache() {
        File[] files = cacheDirectory.listFiles((dir, name) -> name.endsWith(".img"));
        if (files == null || files.length <= MAX_CACHED_IMAGES) return;
        // Newest first, then everything from index 12 on is deleted: with 15 files the 3 oldest
        // go.
        Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
        for (int index = MAX_CACHED_IMAGES; index < files.length; index++) {
            files[index].delete();
        }
    }

    private static String sha256(String value) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes("UTF-8"));
        StringBuilder result = new StringBuilder();
        // %02x prints each byte, negative ones included, as two lowercase hex digits, giving 64
        // characters.
        for (byte item : digest) result.append(String.format(Locale.ROOT, "%02x", item));
        return result.toString();
    }

    /**
     * 22 dp at density 2.0 gives 44 pixels.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * asset tells whether value is a name inside the offline asset folder or an absolute path to a
     * cached file.
     */
    private static final class Slide {
        final boolean asset;
        final String value;

        Slide(boolean asset, String value) {
            this.asset = asset;
            this.value = value;
        }
    }
}
