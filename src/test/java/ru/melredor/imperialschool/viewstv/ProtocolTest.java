/*
 * Tests Protocol's static parsers and validators for server JSON, along with Release and
 * VideoInfo. Helper builders make minimal valid documents. Each test then breaks one field and
 * expects IllegalArgumentException, or Protocol.NotReady when the data is not yet published. The
 * frame tests chain together: status and state JSON produce a Frame, and its sha then anchors the
 * video checks. All times here are epoch millis.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Protocol's addresses, themes, catalogue, publication profiles and frames; Release and VideoInfo checks. */
public class ProtocolTest {
    private static final String SHA = "a".repeat(64), STATE = "b".repeat(64);

    /**
     * A relative path resolves under the project base. Full URLs with another host, port, scheme
     * or path prefix are refused, as are relative paths with "..", a query or percent-encoding.
     */
    @Test public void urlAcceptsOnlyTheProjectPrefix() {
        assertEquals("https://cdn.example/assets/arcade/views/x.json", Protocol.url("x.json").toString());
        for (String bad : new String[]{"https://evil.example/assets/arcade/views/x", "https://cdn.example:8443/assets/arcade/views/x",
                "http://cdn.example/assets/arcade/views/x", "https://cdn.example/other/x", "a/../b", "x.json?y=1", "x%2e.json"})
            assertThrows(bad, IllegalArgumentException.class, () -> Protocol.url(bad));
        // The .br variant of a JSON path is accepted; that of a PNG path is not.
        assertTrue(Protocol.endpoint("dynamic/x/current.json.br", "dynamic/x/current.json"));
        assertTrue(!Protocol.endpoint("dynamic/x/current.png.br", "dynamic/x/current.png"));
    }

    static JSONObject formats(int... sizes) throws Exception {
        JSONObject formats = new JSONObject();
        // Takes width/height pairs and keys each as f<width>x<height>.
        for (int i = 0; i < sizes.length; i += 2) formats.put("f" + sizes[i] + "x" + sizes[i + 1], new JSONObject().put("width", sizes[i]).put("height", sizes[i + 1]));
        return formats;
    }

    static JSONObject theme(String id, JSONObject formats) throws Exception {
        return new JSONObject().put("id", id).put("type", "dynamic").put("title", "Тема " + id)
                .put("current_url", "dynamic/" + id + "/current.json").put("formats", formats);
    }

    @Test public void themePicksTheLandscapeFormatNearest16by9And4k() throws Exception {
        // Candidates are 1080x1920 (portrait, skipped), 3840x1600 (ratio 2.4) and 1920x1080 (ratio
        // 1.78, exactly 16:9), so 1920x1080 wins.
        Protocol.Theme theme = Protocol.theme(theme("sea", formats(1080, 1920, 3840, 1600, 1920, 1080)));
        assertEquals("f1920x1080", theme.device);
        // Only portrait formats, any zero size or a current_url for another theme makes the theme
        // invalid.
        assertThrows(IllegalArgumentException.class, () -> Protocol.theme(theme("tall", formats(1080, 1920))));
        assertThrows(IllegalArgumentException.class, () -> Protocol.theme(theme("bad", formats(0, 10, 1920, 1080))));
        assertThrows(IllegalArgumentException.class, () -> Protocol.theme(theme("sea", formats(1920, 1080)).put("current_url", "dynamic/other/current.json")));
        // The default theme always gets DEFAULT_DEVICE, whatever formats it lists.
        assertEquals(Protocol.DEFAULT_DEVICE, Protocol.theme(theme(Protocol.DEFAULT_ID, formats(1920, 1080))).device);
    }

    @Test public void catalogueKeepsTheDefaultFirstAndSkipsBrokenEntries() throws Exception {
        // Holds two "sea" entries, one invalid "Bad" entry and the default theme titled "Порт",
        // listed third.
        JSONObject catalogue = new JSONObject().put("schema", 3).put("items", new JSONArray()).put("collections", new JSONArray()
                .put(theme("sea", formats(1920, 1080))).put(new JSONObject().put("id", "Bad").put("type", "dynamic"))
                .put(theme(Protocol.DEFAULT_ID, formats(1920, 1080)).put("title", "Порт")).put(theme("sea", formats(3840, 2160))));
        java.util.List<Protocol.Theme> themes = Protocol.catalogue(catalogue);
        // The invalid entry is dropped and the default moves first. Of the two "sea" entries, the
        // later 3840x2160 one is kept.
        assertEquals(2, themes.size());
        assertEquals("Порт", themes.get(0).title);
        assertEquals("f3840x2160", themes.get(1).device);
        // Only catalogue schema 3 is accepted.
        assertThrows(IllegalArgumentException.class, () -> Protocol.catalogue(catalogue.put("schema", 2)));
    }

    /**
     * A publication state for the default theme with a UHD device (3840x2160) and a Full HD device
     * (1920x1080), each marked ready or rendering.
     */
    static JSONObject published(boolean uhdReady, boolean fullHdReady) throws Exception {
        JSONObject state = new JSONObject().put("schema", 1).put("type", "dynamic").put("collection_id", Protocol.DEFAULT_ID)
                .put("format_status", new JSONObject()).put("formats", new JSONObject()).put("states", new JSONObject());
        String[] devices = {Protocol.DEFAULT_DEVICE, Protocol.FULL_HD_DEVICE};
        boolean[] ready = {uhdReady, fullHdReady};
        for (int i = 0; i < 2; i++) {
            state.getJSONObject("format_status").put(devices[i], new JSONObject().put("status", ready[i] ? "ready" : "rendering"));
            state.getJSONObject("formats").put(devices[i], new JSONObject().put("width", i == 0 ? 3840 : 1920).put("height", i == 0 ? 2160 : 1080));
            state.getJSONObject("states").put(devices[i], "dynamic/" + Protocol.DEFAULT_ID + "/devices/" + devices[i] + "/current.json");
        }
        return state;
    }

    @Test public void tvProfileFallsBackOnlyWhenAllowedAndStatePathNeedsReady() throws Exception {
        Protocol.Theme uhd = Protocol.defaultTheme();
        // UHD is still rendering and Full HD is ready: the Full HD fallback is used only when the
        // last flag allows it.
        assertEquals(Protocol.FULL_HD_DEVICE, Protocol.publishedTheme(published(false, true), uhd, true).device);
        assertEquals(Protocol.DEFAULT_DEVICE, Protocol.publishedTheme(published(false, true), uhd, false).device);
        // A device that is not ready has no state path yet.
        assertThrows(Protocol.NotReady.class, () -> Protocol.statePath(published(false, true), uhd));
        // The device follows the display size: 1920x1080 gets Full HD and 3840x2160 gets UHD.
        assertEquals(Protocol.FULL_HD_DEVICE, Protocol.forDisplay(uhd, 1920, 1080).device);
        assertEquals(Protocol.DEFAULT_DEVICE, Protocol.forDisplay(uhd, 3840, 2160).device);
        // Ready status without format dimensions still counts as not published.
        assertThrows(Protocol.NotReady.class, () -> Protocol.publishedVideo(published(true, true).put("formats", new JSONObject()), uhd));
    }

    static JSONObject image(String device, int width, int height) throws Exception {
        return new JSONObject().put("url", "dynamic/" + Protocol.DEFAULT_ID + "/devices/" + device + "/current.png").put("sha256", SHA)
                .put("format", "png").put("bytes", 1000).put("width", width).put("height", height);
    }

    static JSONObject status(Protocol.Theme theme, long at) throws Exception {
        String time = Instant.ofEpochMilli(at).toString();
        // valid_until is set 600 000 ms (10 min) after at; inputs and recipe repeat the theme,
        // device and size.
        return new JSONObject().put("schema", 1).put("type", "dynamic-state").put("theme_id", theme.id).put("device", theme.device)
                .put("id", STATE).put("schema_version", "0.1").put("at", time).put("valid_until", Instant.ofEpochMilli(at + 600_000).toString())
                .put("inputs", new JSONObject().put("schema_version", "0.1").put("device", theme.device).put("at", time).put("active", new JSONArray()))
                .put("recipe", new JSONObject().put("schema_version", "0.1").put("device", theme.device).put("theme_id", theme.id)
                        .put("width", theme.width).put("height", theme.height).put("layers", new JSONArray()))
                .put("image", image(theme.device, theme.width, theme.height));
    }

    @Test public void frameChecksTimeVersionsAndThePublishedFile() throws Exception {
        Protocol.Theme theme = Protocol.defaultTheme();
        long now = 1_800_000_000_000L;
        // The state's file list must describe the same image as the status.
        JSONObject state = new JSONObject().put("files", new JSONObject().put(theme.device, image(theme.device, 3840, 2160)));
        // A status stamped 100 s ahead of now is accepted, and until is its at plus 600 000.
        Protocol.Frame frame = Protocol.frame(status(theme, now + 100_000), state, theme, now);
        assertEquals(now + 100_000 + 600_000, frame.until);
        // 200 s ahead is refused, so the allowed lead lies between 100 and 200 s.
        assertThrows(IllegalArgumentException.class, () -> Protocol.frame(status(theme, now + 200_000), state, theme, now));
        // Any schema_version other than 0.1 is refused.
        assertThrows(IllegalArgumentException.class, () -> Protocol.frame(status(theme, now).put("schema_version", "0.2"), state, theme, now));
        // The state now lists 999 bytes against 1000 in the status. The mismatch is reported as
        // the server updating the frame.
        state.getJSONObject("files").getJSONObject(theme.device).put("bytes", 999);
        IllegalArgumentException changing = assertThrows(IllegalArgumentException.class, () -> Protocol.frame(status(theme, now), state, theme, now));
        assertTrue(changing.getMessage().startsWith("Сервер обновляет кадр"));
        // Saving and reloading keeps the sha and refreshAt.
        Protocol.Frame saved = Protocol.savedFrame(frame.json());
        assertEquals(frame.sha, saved.sha);
        assertEquals(frame.refreshAt, saved.refreshAt);
        // Past until, retries come every 60 s. Far before it, the delay is capped at one hour.
        assertEquals(60_000L, frame.nextDelay(frame.until + 1));
        assertEquals(3_600_000L, frame.nextDelay(frame.until - 10_000_000L));
        // Near-limit values must saturate at Long.MAX_VALUE instead of overflowing.
        assertEquals(Long.MAX_VALUE, new Protocol.Frame("t", "d", "x", "a.png", SHA, SHA, 1, 1, 1, Long.MIN_VALUE + 1, Long.MAX_VALUE - 1).staleAfter());
    }

    @Test public void integersMustBeWholeAndBounded() throws Exception {
        // A whole double is accepted as an integer. A fraction, a numeric string or a value below
        // the minimum is refused.
        JSONObject value = new JSONObject().put("a", 5.0).put("b", 5.5).put("c", "5");
        assertEquals(5L, Protocol.integer(value, "a", 1, 10));
        assertThrows(IllegalArgumentException.class, () -> Protocol.integer(value, "b", 1, 10));
        assertThrows(IllegalArgumentException.class, () -> Protocol.integer(value, "c", 1, 10));
        assertThrows(IllegalArgumentException.class, () -> Protocol.integer(value, "a", 6, 10));
    }

    static JSONObject release(String url) throws Exception {
        // A feed for app id "app" with a three-part version, build 30 and a 2048-byte download.
        return new JSONObject().put("schema", 1).put("app_id", "app").put("platform", "android")
                .put("release", new JSONObject().put("version", "1.4.12").put("url", url).put("sha256", SHA).put("build", 30).put("bytes", 2048));
    }

    @Test public void releaseFeedTakesTheDownloadFromTheProjectServer() throws Exception {
        // The download URL must be BASE plus downloads/<name>.apk.
        Release release = Release.parse(release(Protocol.BASE + "downloads/app-1.4.12.apk"), "app");
        assertEquals(30, release.build);
        // A null release means there is none to offer, and parse returns null.
        assertNull(Release.parse(release("x").put("release", JSONObject.NULL), "app"));
        // A non-apk file, a nested path, a different app id or a two-part version is refused.
        assertThrows(IllegalArgumentException.class, () -> Release.parse(release(Protocol.BASE + "downloads/app.zip"), "app"));
        assertThrows(IllegalArgumentException.class, () -> Release.parse(release(Protocol.BASE + "downloads/a/b.apk"), "app"));
        assertThrows(IllegalArgumentException.class, () -> Release.parse(release(Protocol.BASE + "downloads/app.apk"), "other"));
        JSONObject badVersion = release(Protocol.BASE + "downloads/app.apk");
        badVersion.getJSONObject("release").put("version", "1.4");
        assertThrows(IllegalArgumentException.class, () -> Release.parse(badVersion, "app"));
    }

    static JSONObject video(Protocol.Frame frame, String sha) throws Exception {
        // The URL is built from the frame's theme and device plus the clip hash, and
        // source_image_sha256 is the frame's sha.
        return new JSONObject().put("url", "dynamic/" + frame.theme + "/devices/" + frame.device + "/video/" + sha + ".mp4")
                .put("sha256", sha).put("bytes", 4096).put("duration_ms", 2000).put("fps", 30).put("source_image_sha256", frame.sha)
                .put("format", "mp4").put("codec", "hevc").put("profile", "main").put("pixel_format", "yuv420p")
                .put("width", 3840).put("height", 2160).put("audio", false);
    }

    @Test public void videoMustMatchTheFrameAndTheOneProfile() throws Exception {
        Protocol.Theme theme = Protocol.defaultTheme();
        long now = 1_800_000_000_000L;
        Protocol.Frame frame = Protocol.frame(status(theme, now), new JSONObject().put("files",
                new JSONObject().put(theme.device, image(theme.device, 3840, 2160))), theme, now);
        String clip = "c".repeat(64);
        VideoInfo info = VideoInfo.parse(new JSONObject().put("video", video(frame, clip)), frame);
        // The saved JSON reloads as the same media.
        assertTrue(info.sameMedia(VideoInfo.saved(info.json())));
        // With no video key the clip is not ready yet. Audio given as a string, another source
        // image, a path outside the device folder or a size above MAX_BYTES is refused.
        assertThrows(Protocol.NotReady.class, () -> VideoInfo.parse(new JSONObject(), frame));
        assertThrows(IllegalArgumentException.class, () -> VideoInfo.parse(new JSONObject().put("video", video(frame, clip).put("audio", "false")), frame));
        assertThrows(IllegalArgumentException.class, () -> VideoInfo.parse(new JSONObject().put("video", video(frame, clip).put("source_image_sha256", STATE)), frame));
        assertThrows(IllegalArgumentException.class, () -> VideoInfo.parse(new JSONObject().put("video", video(frame, clip).put("url", "dynamic/x/" + clip + ".mp4")), frame));
        assertThrows(IllegalArgumentException.class, () -> VideoInfo.parse(new JSONObject().put("video", video(frame, clip).put("bytes", VideoInfo.MAX_BYTES + 1)), frame));
    }
}
