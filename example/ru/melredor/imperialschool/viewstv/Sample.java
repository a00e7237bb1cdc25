/*
 * Builds a content tree on disk: JSON documents, gradient PNGs, a video clip, a zipped music pack
 * and an update feed under HOST, plus files for other host names. publish runs each writer and
 * then load, which reads back every state's video object and the release version and build for the
 * host setup. Every timestamp derives from the single now captured at construction, so all
 * documents agree on the time. write returns the SHA-256 of the bytes it stored, and callers put
 * that hash into the JSON that describes the file.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Publishes a small sample of the project's server into a content folder for the cdn stand-in, with
 * times around now: the default theme for both TV profiles with a 4K video clip, one weather and one
 * plain collection, a music pack of two tracks and a release feed.
 */
final class Sample {
    /**
     * The folder's top-level directory for the main content. Files for other host names go through
     * host().
     */
    static final String HOST = "cdn.example";
    static final String APK = "viewstv-0.9.3.apk";
    final File folder;
    final File views;
    /**
     * Captured once, so all documents written by one Sample share the same reference time.
     */
    final long now = System.currentTimeMillis();
    final List<JSONObject> videos = new ArrayList<>();
    /**
     * Empty and 0 until load finds the feed. apkSha is set by release().
     */
    String apkSha = "", version = "";
    long build;

    Sample(File folder) {
        this.folder = folder;
        views = new File(folder, HOST + "/assets/arcade/views");
    }

    /**
     * Formats as UTC ISO-8601 ending in Z. The fraction appears only when the milliseconds are not
     * zero.
     */
    static String iso(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    File file(String path) { return new File(views, path); }

    /**
     * Creates missing directories and overwrites any existing file. It returns the hash of exactly
     * these bytes.
     */
    String write(String path, byte[] bytes) throws IOException {
        File file = file(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        return sha(bytes);
    }

    /**
     * The path is relative to folder/host rather than to views, and no hash is returned.
     */
    void host(String host, String path, byte[] bytes) throws IOException {
        File file = new File(folder, host + "/" + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    void json(String path, JSONObject value) throws IOException {
        write(path, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * SHA-256 is an algorithm every Java platform must provide, so the catch only wraps a checked
     * exception.
     */
    static String sha(byte[] bytes) {
        try {
            return CacheStore.hex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** A plain PNG: a vertical gradient from top to bottom with a lighter band across the lower third. */
    static byte[] png(int width, int height, int top, int bottom) throws IOException {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        // Deflate level 1 favours speed. DeflaterOutputStream writes a zlib stream, which is the
        // form PNG image data takes.
        try (DeflaterOutputStream out = new DeflaterOutputStream(raw, new Deflater(1))) {
            // Each scanline is a filter byte followed by RGB triples. Index 0 is never written, so
            // every row uses filter type 0.
            byte[] row = new byte[1 + width * 3];
            for (int y = 0; y < height; y++) {
                // t runs from 0 to (height-1)/height, so the last row stops just short of the
                // bottom colour.
                float t = y / (float) height;
                // For height 1080 the band spans rows 721 through 773: above 720 and below 720 +
                // 54.
                boolean band = y > height * 2 / 3 && y < height * 2 / 3 + height / 20;
                for (int c = 0; c < 3; c++) {
                    // Shift 16, 8 and 0 pick red, green and blue. From 0x2E6B3A, red is 0x2E,
                    // which is 46.
                    int a = top >> (16 - 8 * c) & 255, b = bottom >> (16 - 8 * c) & 255;
                    int v = Math.round(a + (b - a) * t);
                    // Band rows are lifted by 90 and capped at 255. The byte cast wraps values
                    // above 127, which PNG reads back as unsigned.
                    byte value = (byte) (band ? Math.min(255, v + 90) : v);
                    // Every pixel in a row has the same colour, so one row array is reused for all
                    // rows.
                    for (int x = 0; x < width; x++) row[1 + x * 3 + c] = value;
                }
                out.write(row);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The standard eight-byte PNG signature.
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        // IHDR holds width, height, bit depth 8 and colour type 2 (truecolour RGB), then zero
        // compression, filter and interlace methods.
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put((byte) 8).put((byte) 2).put(new byte[3]).array());
        chunk(png, "IDAT", raw.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /**
     * Writes a chunk as length, type, data and CRC. The length counts only the data, while the CRC
     * covers type and data.
     */
    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        out.write(ByteBuffer.allocate(4).putInt(data.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    static JSONObject file(String url, String sha, long bytes, int width, int height) throws Exception {
        return new JSONObject().put("url", url).put("sha256", sha).put("format", "png").put("bytes", bytes)
                .put("width", width).put("height", height);
    }

    /**
     * Writers run first, and load runs last so it reads what they just wrote. Each radio path gets
     * 2 << 20 = 2_097_152 zero bytes.
     */
    Sample publish() throws Exception {
        catalogue();
        dynamic("orbital-port", 0x0B1D3A, 0xC0703A);
        weather();
        music();
        release();
        orbits();
        host("stream.example", "radio/imperial-wave", new byte[2 << 20]);
        host("stream.example", "radio/home-port", new byte[2 << 20]);
        return load();
    }

    /** Reads what the folder publishes for the host's parts: every state's video clip and the release feed. */
    Sample load() throws Exception {
        // Cleared first so calling load again does not duplicate entries.
        videos.clear();
        if (views.isDirectory()) try (Stream<Path> files = Files.walk(views.toPath())) {
            // Path.endsWith compares whole name elements, so only files named exactly current.json
            // match. Theme and weather documents match too but have no video, so they add nothing.
            for (Path path : (Iterable<Path>) files.filter(path -> path.endsWith("current.json"))::iterator) {
                JSONObject video = read(path).optJSONObject("video");
                if (video != null) videos.add(video);
            }
        }
        // When no feed exists, version and build keep their earlier values.
        File feed = file(Updater.FEED);
        if (feed.isFile()) {
            // getJSONObject and getString throw when the feed lacks these keys.
            JSONObject release = read(feed.toPath()).getJSONObject("release");
            version = release.getString("version");
            build = release.getLong("build");
        }
        return this;
    }

    private static JSONObject read(Path path) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
    }

    /**
     * The manifest lists two collections, but only the garden items get files here. The weather
     * documents come from weather().
     */
    void catalogue() throws Exception {
        JSONArray collections = new JSONArray()
                .put(new JSONObject().put("id", "capital-weather").put("type", "weather").put("title", "Погода столицы")
                        .put("description", "Небо над столицей меняется вместе с погодой.")
                        .put("current_url", "weather/capital-weather/current.json")
                        .put("formats", new JSONObject().put("desktop_1920x1080", new JSONObject().put("width", 1920).put("height", 1080)))
                        .put("sources", new JSONArray().put(source("real", "weather/capital-weather/"))
                                .put(source("game-world", "weather/capital-weather/sources/game-world/"))))
                .put(new JSONObject().put("id", "imperial-gardens").put("type", "plain").put("title", "Сады Империи")
                        .put("schedule", new JSONObject().put("seasonal", new JSONObject().put("winter", "gardens-frost")
                                .put("spring", "gardens-bloom").put("summer", "gardens-bloom").put("autumn", "gardens-frost"))));
        JSONArray items = new JSONArray();
        // Each row is id, title and file stem. colors holds the top and bottom colours for the
        // garden at the same index.
        String[][] gardens = {{"gardens-bloom", "Цветущий сад", "bloom"}, {"gardens-frost", "Сад в инее", "frost"}};
        int[][] colors = {{0x2E6B3A, 0xE8D27A}, {0x8FA9C4, 0xF4F6FA}};
        for (int i = 0; i < gardens.length; i++) {
            byte[] image = png(1920, 1080, colors[i][0], colors[i][1]);
            String url = "collections/imperial-gardens/files/" + gardens[i][2] + ".png";
            String sha = write(url, image);
            items.put(new JSONObject().put("collection", "imperial-gardens").put("id", gardens[i][0]).put("title", gardens[i][1])
                    .put("files", new JSONArray().put(file(url, sha, image.length, 1920, 1080))));
        }
        json("manifest-v3.json", new JSONObject().put("schema", 3).put("collections", collections).put("items", items));
    }

    private static JSONObject source(String id, String prefix) throws Exception {
        return new JSONObject().put("id", id).put("current_url", prefix + "current.json")
                .put("forecasts", new JSONObject().put("desktop_1920x1080", prefix + "forecast-desktop_1920x1080.json"));
    }

    /**
     * Writes one state and one image for each of 1920×1080 and 3840×2160, and a theme document
     * that maps each device to its status, size, state path and file.
     */
    void dynamic(String id, int top, int bottom) throws Exception {
        String prefix = "dynamic/" + id + "/";
        JSONObject theme = new JSONObject().put("schema", 1).put("type", "dynamic").put("collection_id", id)
                .put("format_status", new JSONObject()).put("formats", new JSONObject()).put("states", new JSONObject())
                .put("files", new JSONObject());
        for (int uhd = 0; uhd < 2; uhd++) {
            int width = uhd == 1 ? 3840 : 1920, height = uhd == 1 ? 2160 : 1080;
            String device = "desktop_" + width + "x" + height, devicePrefix = prefix + "devices/" + device + "/";
            byte[] image = png(width, height, top, bottom);
            String sha = write(devicePrefix + "current.png", image);
            JSONObject file = file(devicePrefix + "current.png", sha, image.length, width, height);
            theme.getJSONObject("format_status").put(device, new JSONObject().put("status", "ready"));
            theme.getJSONObject("formats").put(device, new JSONObject().put("width", width).put("height", height));
            theme.getJSONObject("states").put(device, devicePrefix + "current.json");
            theme.getJSONObject("files").put(device, file);
            // The state is marked as made a minute ago and valid for an hour after now.
            String at = iso(now - 60_000L);
            JSONObject state = new JSONObject().put("schema", 1).put("type", "dynamic-state").put("theme_id", id)
                    .put("device", device).put("id", sha(("state-" + device + now).getBytes(StandardCharsets.UTF_8)))
                    .put("schema_version", "0.1").put("at", at).put("valid_until", iso(now + 3_600_000L))
                    .put("inputs", new JSONObject().put("schema_version", "0.1").put("device", device).put("at", at).put("active", new JSONArray()))
                    .put("recipe", new JSONObject().put("schema_version", "0.1").put("device", device).put("theme_id", id)
                            .put("width", width).put("height", height).put("layers", new JSONArray()))
                    .put("image", file);
            // Only the 3840×2160 state carries a video.
            if (uhd == 1) state.put("video", video(id, devicePrefix, sha));
            json(devicePrefix + "current.json", state);
        }
        // Written after the loop because the theme collects entries from both devices.
        json(prefix + "current.json", theme);
    }

    /** A clip of HEVC-shaped bytes: the host's MediaExtractor entry describes it (see HostParts). */
    private JSONObject video(String id, String devicePrefix, String imageSha) throws Exception {
        // 65_536 bytes whose pattern depends on the theme id's length, so different ids give
        // different hashes. The file is named by its own hash.
        byte[] clip = new byte[64 * 1024];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) (i * 31 + id.length());
        String sha = sha(clip), url = devicePrefix + "video/" + sha + ".mp4";
        write(url, clip);
        // duration_ms 2000 at fps 30 is what HostParts.clip turns into a 60-frame extractor entry
        // of 1024-byte samples, not these bytes.
        return new JSONObject().put("url", url).put("sha256", sha).put("bytes", clip.length).put("duration_ms", 2000)
                .put("fps", 30).put("source_image_sha256", imageSha).put("format", "mp4").put("codec", "hevc")
                .put("profile", "main").put("pixel_format", "yuv420p").put("width", 3840).put("height", 2160).put("audio", false);
    }

    void weather() throws Exception {
        for (String source : new String[]{"real", "game-world"}) {
            // The real source sits at the weather prefix itself and game-world under
            // sources/game-world/, matching the prefixes source() put in the manifest.
            String prefix = "weather/capital-weather/" + (source.equals("real") ? "" : "sources/game-world/");
            boolean real = source.equals("real");
            byte[] image = png(1920, 1080, real ? 0x4A5563 : 0x3B2A5C, real ? 0xA7B3C2 : 0xD08A4E);
            String url = "collections/capital-weather/files/" + (real ? "rain" : "dusk") + ".png";
            String sha = write(url, image);
            // common is copied through its string form for each document, because put changes the
            // object and it is used twice.
            JSONObject common = new JSONObject().put("schema", 1).put("collection_id", "capital-weather").put("source_id", source)
                    .put("world_id", "imperial").put("location_revision", "1").put("timezone", "Europe/Moscow")
                    .put("refresh_after", iso(now + 3_600_000L));
            json(prefix + "current.json", new JSONObject(common.toString()).put("type", "weather").put("status", "ready")
                    .put("weather_code", real ? 63 : 2).put("wind_speed_10m", 4.5));
            // One forecast interval runs from an hour ago to a day ahead, so now always falls
            // inside it.
            json(prefix + "forecast-desktop_1920x1080.json", new JSONObject(common.toString()).put("document_type", "weather-forecast")
                    .put("format", "desktop_1920x1080").put("status", "ready").put("generated_at", iso(now - 3_600_000L))
                    .put("valid_until", iso(now + 86_400_000L))
                    .put("intervals", new JSONArray().put(new JSONObject().put("valid_from", iso(now - 3_600_000L))
                            .put("valid_until", iso(now + 86_400_000L)).put("status", "ready").put("state_id", source + "-now")
                            .put("moon_phase", 0.5).put("file", file(url, sha, image.length, 1920, 1080).put("rendition", "desktop_1920x1080")))));
        }
    }

    /** A VGM file: "Vgm " and the sample count at 0x18, padded to 256 bytes. */
    static byte[] vgm(int samples, int seed) {
        // Little-endian, 256 bytes.
        ByteBuffer data = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
        data.put("Vgm ".getBytes(StandardCharsets.US_ASCII));
        // The absolute putInt leaves the position alone. Bytes 4 to 0x17 and 0x1C to 0x3F stay
        // zero.
        data.putInt(0x18, samples);
        for (int i = 0x40; i < 256; i++) data.put(i, (byte) (seed * 7 + i));
        return data.array();
    }

    /**
     * Each tracks row is file name, title and credit. Entries follow the rows' order, and
     * music.json lists them in that order too.
     */
    static byte[] pack(String theme, String[][] tracks) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        JSONArray list = new JSONArray();
        // Closing the zip writes its central directory, so toByteArray must come after this block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < tracks.length; i++) {
                zip.putNextEntry(new ZipEntry(tracks[i][0]));
                // 44_100 × 90 = 3_969_000 samples, and the row index seeds the padding bytes.
                zip.write(vgm(44_100 * 90, i));
                zip.closeEntry();
                list.put(new JSONObject().put("file", tracks[i][0]).put("title", tracks[i][1]).put("credit", tracks[i][2]));
            }
            zip.putNextEntry(new ZipEntry("music.json"));
            zip.write(new JSONObject().put("schema", 1).put("theme", theme).put("tracks", list).toString().getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    void music() throws Exception {
        byte[] zip = pack("orbital-port", new String[][]{
                {"harbour-lights.vgm", "Огни гавани", "Огни гавани · оркестр Школы Империи"},
                {"night-shift.vgm", "Ночная смена", "Ночная смена · оркестр Школы Империи"}});
        // The archive is named by its own hash, and write returns that same hash, so the
        // manifest's sha256 matches the file name.
        String sha = write("music/orbital-port/" + sha(zip) + ".zip", zip);
        json("music/orbital-port/manifest.json", new JSONObject().put("schema", 1).put("theme", "orbital-port")
                .put("archive", new JSONObject().put("sha256", sha).put("bytes", zip.length)));
    }

    /** The NOAA and JPL answers that OrbitData's refresh reads, stamped a minute ago. */
    void orbits() throws Exception {
        // Drops the fraction and the Z, so T12:34:56.789Z becomes T12:34:56. With zero
        // milliseconds there is no fraction, and only the Z is removed.
        String stamp = iso(now - 60_000L).replaceFirst("\\.\\d+Z$", "").replace("Z", "");
        String noaa = "services.swpc.noaa.gov", json = "json/";
        host(noaa, json + "rtsw/rtsw_wind_1m.json", new JSONArray().put(new JSONObject().put("time_tag", stamp).put("active", true)
                .put("overall_quality", 0).put("proton_speed", 410.2).put("proton_density", 4.2).put("source", "ACE")).toString().getBytes(StandardCharsets.UTF_8));
        host(noaa, json + "goes/primary/xrays-6-hour.json", new JSONArray().put(new JSONObject().put("time_tag", stamp)
                .put("energy", "0.1-0.8nm").put("flux", 3.1e-7).put("satellite", 18)).toString().getBytes(StandardCharsets.UTF_8));
        host(noaa, json + "goes/primary/xray-flares-7-day.json", new JSONArray().put(new JSONObject().put("max_time", stamp)
                .put("max_class", "C2.1")).toString().getBytes(StandardCharsets.UTF_8));
        // Rounds now down to midnight UTC in seconds, then steps back one day.
        long day = now / 86_400_000L * 86_400L - 86_400L;
        StringBuilder rows = new StringBuilder();
        // 73 hourly rows, from hour 0 to hour 72 inclusive, covering three days from that
        // midnight.
        for (int hour = 0; hour <= 72; hour++) {
            long time = day + hour * 3600L;
            // The angle completes one turn every 2_360_591 seconds of the time value.
            double angle = time / 2_360_591.0 * 2 * Math.PI;
            // Locale.ROOT keeps the decimal point a dot. Each row holds time / 86_400 +
            // 2_440_587.5, then A.D., then three coordinates.
            rows.append(String.format(java.util.Locale.ROOT, "%.6f, A.D., %.1f, %.1f, %.1f,%n", time / 86_400.0 + 2_440_587.5,
                    384_400 * Math.cos(angle), 384_400 * Math.sin(angle), 20_000 * Math.sin(3 * angle)));
        }
        // The rows go between $$SOE and $$EOE lines inside the result string.
        host("ssd.jpl.nasa.gov", "api/horizons.api", new JSONObject().put("signature", new JSONObject()
                .put("source", "NASA/JPL Horizons API").put("version", "1.2"))
                .put("result", "$$SOE\n" + rows + "$$EOE\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    void release() throws Exception {
        // The update is just ASCII text. Its hash goes into the feed, and version 0.9.3 and build
        // 27 are what load reads back.
        byte[] apk = ("PK sample update " + APK).getBytes(StandardCharsets.US_ASCII);
        apkSha = write("downloads/" + APK, apk);
        json(Updater.FEED, new JSONObject().put("schema", 1).put("app_id", "ru.melredor.imperialschool.viewstv").put("platform", "android")
                .put("release", new JSONObject().put("version", "0.9.3").put("build", 27).put("url", Protocol.BASE + "downloads/" + APK)
                        .put("sha256", apkSha).put("bytes", apk.length)));
    }
}
