/*
 * Combines app settings, the file cache and the network to supply themes and their frames.
 * Settings live in the "tv" SharedPreferences: chosen theme and its descriptor, resolution, fill,
 * video output and per-theme modes. Themes come from the cached catalogue.json, each adapted by tv
 * to a video profile or to a size fitting the display; refresh fetches a new Frame by theme kind,
 * finish downloads its image, checks its size and saves it, and decode turns a cached frame into a
 * subsampled Bitmap. Images stay pinned in the cache while finish or decode uses them.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

final class Repository {
    final Context context;
    final ProxyPreferences proxy;
    final CacheStore cache;
    final HttpTransport net;
    final SharedPreferences prefs;
    /**
     * Physical display size, 1920x1080 until a lookup succeeds; replaced as a whole array so a
     * reader copying the reference never sees a width and height from different updates.
     */
    volatile int[] screen = {1920, 1080};

    Repository(Context context) {
        this.context = context.getApplicationContext();
        proxy = ProxyPreferences.get(this.context);
        cache = new CacheStore(this.context.getCacheDir());
        net = new HttpTransport(cache);
        prefs = this.context.getSharedPreferences("tv", Context.MODE_PRIVATE);
        // When video_output is absent, it takes the video_output_test value, defaulting to false,
        // and the old key is removed.
        if (!prefs.contains("video_output")) prefs.edit()
                .putBoolean("video_output", prefs.getBoolean("video_output_test", false))
                .remove("video_output_test").apply();
        try {
            WindowManager windows = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            screen = WallpaperSurface.physicalSize(windows.getDefaultDisplay());
        } catch (RuntimeException ignored) {
        }
    }

    boolean videoPreferred() {
        return prefs.getBoolean("video_output", false);
    }

    boolean videoEnabled() {
        return PlaybackPolicy.useVideo(videoPreferred(), selected().kind);
    }

    void displaySize(int width, int height) {
        screen = new int[]{width, height};
    }

    String resolution() {
        return TvDisplay.resolution(prefs.getString("resolution", TvDisplay.AUTO));
    }

    void resolution(String value) {
        prefs.edit().putString("resolution", TvDisplay.resolution(value)).apply();
    }

    /**
     * Video themes get Protocol.videoProfile; the rest are sized to TvDisplay.targetSize for the
     * chosen resolution and the current screen size.
     */
    Protocol.Theme tv(Protocol.Theme theme) {
        if (PlaybackPolicy.useVideo(videoPreferred(), theme.kind)) {
            return Protocol.videoProfile(theme);
        }
        int[] screen = this.screen;
        int[] target = TvDisplay.targetSize(resolution(), screen[0], screen[1]);
        return Protocol.forDisplay(theme, target[0], target[1]);
    }

    /**
     * Rereads catalogue.json from disk on each call, capped at 5,242,880 bytes (5 MiB); any read
     * or parse failure yields a list holding only the default theme.
     */
    List<Protocol.Theme> themes() {
        try {
            JSONObject catalogue = new JSONObject(new String(CacheStore.read(new File(cache.root, "catalogue.json"),
                    5242880L), StandardCharsets.UTF_8));
            List<Protocol.Theme> out = new ArrayList<>();
            for (Protocol.Theme theme : Protocol.catalogue(catalogue)) out.add(tv(theme));
            return out;
        } catch (Exception ignored) {
            try {
                return Collections.singletonList(tv(Protocol.defaultTheme()));
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * Looks the stored id up in the catalogue first; if it is gone, the theme is rebuilt from the
     * stored descriptor by its type, with plain themes using the stored size or 3840x2160; any
     * failure falls back to the default theme.
     */
    Protocol.Theme selected() {
        String id = prefs.getString("theme", Protocol.DEFAULT_ID);
        for (Protocol.Theme theme : themes()) if (theme.id.equals(id)) return theme;
        try {
            JSONObject descriptor = new JSONObject(prefs.getString("descriptor", Protocol.defaultTheme().descriptor.toString()));
            if (descriptor.optString("type").equals("dynamic")) return tv(Protocol.theme(descriptor));
            if (descriptor.optString("type").equals("weather")) return Sources.theme(descriptor, new JSONObject());
            return new Protocol.Theme(descriptor.getString("id"), descriptor.getString("title"), "plain", "",
                    prefs.getInt("plain_width", 3840), prefs.getInt("plain_height", 2160), descriptor);
        } catch (Exception ignored) {
            try {
                return tv(Protocol.defaultTheme());
            } catch (Exception impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * The descriptor and size are stored so selected can rebuild the theme even after it leaves
     * the catalogue.
     */
    void choose(Protocol.Theme theme) {
        prefs.edit().putString("theme", theme.id).putString("descriptor", theme.descriptor.toString())
                .putInt("plain_width", theme.width).putInt("plain_height", theme.height).apply();
    }

    void fill(boolean value) {
        prefs.edit().putBoolean("fill", value).apply();
    }

    boolean fill() {
        return prefs.getBoolean("fill", false);
    }

    void refreshCatalogue(String activeSha) throws Exception {
        File file = new File(cache.root, "catalogue.json");
        // A catalogue younger than 15 minutes (900,000 ms) is kept without a request.
        if (file.isFile() && System.currentTimeMillis() - file.lastModified() < 15 * 60_000L) return;
        JSONObject catalogue = net.json("manifest-v3.json", false, activeSha);
        // Parsed only to validate it, so a bad catalogue throws before the cached copy is
        // replaced; space is reserved before the atomic write.
        Protocol.catalogue(catalogue);
        byte[] bytes = catalogue.toString().getBytes(StandardCharsets.UTF_8);
        cache.reserve(bytes.length, activeSha);
        CacheStore.atomic(file, bytes);
    }

    String weatherSource() {
        return prefs.getString("weather_source", "real");
    }

    String simpleMode() {
        return simpleMode(selected());
    }

    String simpleMode(Protocol.Theme theme) {
        return prefs.getString("simple_mode_" + theme.id, "auto");
    }

    Protocol.Frame cached(Protocol.Theme theme) {
        Protocol.Frame frame = cache.cached(theme);
        // The alternate TV variant is tried only with automatic resolution.
        if (frame == null && Protocol.tvScene(theme) && resolution().equals(TvDisplay.AUTO)) {
            frame = cache.cached(Protocol.alternateTV(theme));
        }
        // A weather frame cached from a different source than the one selected now is treated as
        // missing.
        if (frame == null || (theme.kind.equals("weather") && !frame.sourceId.equals(weatherSource()))) return null;
        return frame;
    }

    /**
     * Only the image header is decoded, and a width or height that differs from the frame's
     * description throws before the frame is saved.
     */
    Protocol.Frame finish(Protocol.Frame frame, String activeSha) throws Exception {
        cache.pinImage(frame.sha);
        try {
            File file = net.image(frame, activeSha);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), bounds);
            Protocol.require(bounds.outWidth == frame.width && bounds.outHeight == frame.height,
                    "Размер изображения не совпал с описанием");
            cache.save(frame);
        } finally {
            cache.unpinImage(frame.sha);
        }
        return frame;
    }

    Protocol.Frame refresh(Protocol.Theme theme, String activeSha) throws Exception {
        // Themes other than dynamic and weather are built from the refreshed catalogue using the
        // theme's simple mode and the current time.
        if (!theme.kind.equals("dynamic") && !theme.kind.equals("weather")) {
            refreshCatalogue(activeSha);
            JSONObject catalogue = new JSONObject(new String(CacheStore.read(new File(cache.root, "catalogue.json"), 5242880L), StandardCharsets.UTF_8));
            return finish(Sources.ordinary(catalogue, theme, simpleMode(theme), System.currentTimeMillis()), activeSha);
        }
        if (theme.kind.equals("weather")) {
            JSONObject description = Sources.source(theme, weatherSource());
            Exception last = null;
            // Up to two attempts; the second passes true as net.json's boolean argument, and the
            // last error is rethrown if both fail.
            for (int attempt = 0; attempt < 2; ++attempt) {
                try {
                    JSONObject current = net.json(description.getString("current_url"), attempt > 0, activeSha);
                    JSONObject forecast = net.json(description.getJSONObject("forecasts").getString(theme.device),
                            attempt > 0, activeSha);
                    Protocol.Frame weather = Sources.weather(current, forecast, theme, weatherSource(), System.currentTimeMillis());
                    // Current weather is handed to SceneWeather only after the frame was built
                    // from it.
                    SceneWeather.accept(prefs, current);
                    return finish(weather, activeSha);
                } catch (Exception error) {
                    last = error;
                }
            }
            throw last;
        }
        Exception last = null;
        for (int attempt = 0; attempt < 2; ++attempt) {
            try {
                JSONObject publication = net.json(theme.current, attempt > 0, activeSha);
                Protocol.Theme published = Protocol.publishedTheme(publication, theme, resolution().equals(TvDisplay.AUTO));
                String statePath = Protocol.statePath(publication, published);
                JSONObject state = net.json(statePath, attempt > 0, activeSha);
                return finish(Protocol.frame(state, publication, published, System.currentTimeMillis()), activeSha);
            } catch (Exception error) {
                last = error;
                // An HttpFailure is rethrown at once; other errors get one more attempt.
                if (error instanceof HttpTransport.HttpFailure) throw error;
            }
        }
        throw last;
    }

    Bitmap decode(Protocol.Frame frame, int minimumWidth, int minimumHeight) throws IOException {
        cache.pinImage(frame.sha);
        try {
            return decodePinned(frame, minimumWidth, minimumHeight);
        } finally {
            cache.unpinImage(frame.sha);
        }
    }

    /**
     * Expects the caller to keep the image pinned, as decode does.
     */
    Bitmap decodePinned(Protocol.Frame frame, int minimumWidth, int minimumHeight) throws IOException {
        File file = cache.image(frame);
        if (!cache.valid(frame)) throw new IOException("Кеш кадра повреждён");
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        int sample = 1;
        while ((long) (frame.width / sample) * (frame.height / sample) > 12_000_000L) sample *= 2;
        while (frame.width / (sample * 2) >= minimumWidth && frame.height / (sample * 2) >= minimumHeight) sample *= 2;
        for (int attempt = 0; attempt < 4; ++attempt) {
            options.inSampleSize = sample;
            try {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                if (bitmap == null) throw new IOException("Изображение не открывается");
                return bitmap;
            } catch (OutOfMemoryError error) {
                if (!resolution().equals(TvDisplay.AUTO)) {
                    throw new IOException("Не хватило памяти для выбранного разрешения · " + TvDisplay.label(resolution()), error);
                }
                sample *= 2;
            }
        }
        throw new IOException("Телевизору не хватило памяти на кадр");
    }
}
