/*
 * Checks Sources on two kinds of collection. For weather, helpers build a theme with two sources
 * plus a current document and a forecast around a fixed NOW, and the tests check which interval is
 * picked, which refresh time wins and which documents are rejected. For plain collections, a
 * manifest of two items is turned into a theme, and the tests check daily rotation, seasonal and
 * monthly schedules, the chosen file format and when each frame expires. Every file carries the
 * same 64-character hex hash, the length of a SHA-256 digest.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Weather and plain collections: sources, forecast intervals, schedules and picture choice. */
public class SourcesTest {
    private static final String SHA = "d".repeat(64);
    /**
     * A fixed epoch-millisecond NOW makes every interval and refresh time reproducible.
     */
    private static final long NOW = 1_800_000_000_000L;

    /**
     * Instant.toString gives the ISO-8601 UTC form that the documents use for times.
     */
    static String at(long millis) { return Instant.ofEpochMilli(millis).toString(); }

    /**
     * The theme has a portrait and a tv format and two sources: "real" with a tv forecast and
     * "moon" with only a current URL; the empty second object stands for the manifest.
     */
    static Protocol.Theme weatherTheme() throws Exception {
        return Sources.theme(new JSONObject().put("id", "rain").put("type", "weather").put("title", "Дождь").put("current_url", "weather/rain/current.json")
                .put("formats", new JSONObject().put("portrait", new JSONObject().put("width", 1080).put("height", 1920))
                        .put("tv", new JSONObject().put("width", 1920).put("height", 1080)))
                .put("sources", new JSONArray().put(new JSONObject().put("id", "real").put("current_url", "weather/rain/current.json")
                        .put("forecasts", new JSONObject().put("tv", "weather/rain/forecast-tv.json")))
                        .put(new JSONObject().put("id", "moon").put("current_url", "weather/rain/current.json"))), new JSONObject());
    }

    /**
     * Each interval is a ready state whose file is a 1920×1080 png in the tv rendition; only the
     * validity window changes between calls.
     */
    static JSONObject interval(long from, long until) throws Exception {
        return new JSONObject().put("valid_from", at(from)).put("valid_until", at(until)).put("status", "ready").put("state_id", "s").put("moon_phase", 0.1)
                .put("file", new JSONObject().put("url", "collections/rain/files/now.png").put("format", "png").put("rendition", "tv")
                        .put("width", 1920).put("height", 1080).put("sha256", SHA).put("bytes", 100));
    }

    /**
     * The current document and the forecast share collection, source, world, location revision and
     * timezone; the current one asks for a refresh at NOW + 5 min, the forecast at NOW + 10 min
     * and stays valid until NOW + 2 h.
     */
    static JSONObject[] documents(JSONArray intervals) throws Exception {
        JSONObject current = new JSONObject().put("schema", 1).put("type", "weather").put("collection_id", "rain").put("source_id", "real")
                .put("world_id", "w").put("location_revision", "1").put("timezone", "Europe/Moscow").put("status", "ready")
                .put("refresh_after", at(NOW + 300_000));
        JSONObject forecast = new JSONObject().put("schema", 1).put("document_type", "weather-forecast").put("collection_id", "rain")
                .put("source_id", "real").put("format", "tv").put("world_id", "w").put("location_revision", "1").put("timezone", "Europe/Moscow")
                .put("generated_at", at(NOW - 1000)).put("valid_until", at(NOW + 7_200_000)).put("refresh_after", at(NOW + 600_000))
                .put("intervals", intervals);
        return new JSONObject[]{current, forecast};
    }

    @Test public void weatherTakesTheIntervalCoveringNowAndTheEarliestRefresh() throws Exception {
        Protocol.Theme theme = weatherTheme();
        assertEquals("tv", theme.device);
        // The first interval ends exactly at NOW and the second starts there, so the interval
        // holding NOW is the second one.
        JSONObject[] docs = documents(new JSONArray().put(interval(NOW - 3_600_000, NOW)).put(interval(NOW, NOW + 3_600_000)));
        Protocol.Frame frame = Sources.weather(docs[0], docs[1], theme, "real", NOW);
        assertEquals(NOW, frame.at);
        // Of the two refresh times, NOW + 300,000 ms from the current document and NOW + 600,000
        // ms from the forecast, the earlier one is expected.
        assertEquals(NOW + 300_000, frame.refreshAt);
        // The frame title joins the theme title and a source label with " · ".
        assertEquals("Дождь · Погода Столицы Империи", frame.title);
        assertEquals("weather", frame.kind);
    }

    @Test public void weatherRejectsOverlapsStaleForecastsAndAnotherWorld() throws Exception {
        Protocol.Theme theme = weatherTheme();
        // The second interval lies inside the first, and overlapping intervals make weather()
        // throw.
        JSONObject[] overlap = documents(new JSONArray().put(interval(NOW - 10, NOW + 10)).put(interval(NOW - 5, NOW + 5)));
        assertThrows(IllegalArgumentException.class, () -> Sources.weather(overlap[0], overlap[1], theme, "real", NOW));
        JSONObject[] docs = documents(new JSONArray().put(interval(NOW - 10, NOW + 10)));
        // At NOW + 7,200,000 ms the forecast's valid_until has been reached, so the forecast
        // counts as stale and is rejected.
        assertThrows(IllegalArgumentException.class, () -> Sources.weather(docs[0], docs[1], theme, "real", NOW + 7_200_000));
        // A forecast from another world than the current document must be rejected.
        docs[1].put("world_id", "other");
        assertThrows(IllegalArgumentException.class, () -> Sources.weather(docs[0], docs[1], theme, "real", NOW));
        // "moon" has no forecasts entry, and source() is expected to reject it; an id missing from
        // the theme is rejected too.
        assertThrows(IllegalArgumentException.class, () -> Sources.source(theme, "moon"));
        assertThrows(IllegalArgumentException.class, () -> Sources.source(theme, "game-world"));
    }

    /**
     * Each item offers a 1000×1000 png under its collection's folder, a 1920×1080 jpeg under
     * files/ and a 3840×2160 gif with no hash or size, so the tests can see which file is chosen.
     */
    static JSONObject item(String id, String file) throws Exception {
        return new JSONObject().put("collection", "garden").put("id", id).put("title", id).put("files", new JSONArray()
                .put(new JSONObject().put("url", "collections/garden/files/" + file + "-square.png").put("format", "png").put("width", 1000).put("height", 1000).put("sha256", SHA).put("bytes", 10))
                .put(new JSONObject().put("url", "files/" + file + ".jpg").put("format", "jpeg").put("width", 1920).put("height", 1080).put("sha256", SHA).put("bytes", 10))
                .put(new JSONObject().put("url", "files/" + file + ".gif").put("format", "gif").put("width", 3840).put("height", 2160)));
    }

    @Test public void plainCollectionsRotateDailyOrFollowTheirSchedule() throws Exception {
        JSONObject manifest = new JSONObject().put("timezone", "UTC").put("items", new JSONArray().put(item("a", "a")).put(item("b", "b")));
        JSONObject descriptor = new JSONObject().put("id", "garden").put("title", "Сад");
        Protocol.Theme plain = Sources.theme(descriptor, manifest);
        // The theme takes 1920 as its width, the width of the jpeg file.
        assertEquals(1920, plain.width);
        // One second after midnight UTC on 10 January 2027; that day's epoch-day number is 20,828,
        // which is even, so daily rotation picks index 0, item "a".
        long day = LocalDate.of(2027, 1, 10).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() + 1000;
        String expected = LocalDate.of(2027, 1, 10).toEpochDay() % 2 == 0 ? "a" : "b";
        Protocol.Frame daily = Sources.ordinary(manifest, plain, "auto", day);
        assertEquals(expected, daily.title);
        // The jpeg file is chosen and its "jpeg" format is reported as "jpg".
        assertEquals("jpg", daily.format);
        // A daily frame lasts until the next midnight in the manifest's UTC zone.
        assertEquals(day - 1000 + 86_400_000L, daily.until);
        descriptor.put("schedule", new JSONObject().put("seasonal", new JSONObject().put("winter", "b").put("spring", "a").put("summer", "a").put("autumn", "a"))
                .put("monthly", new JSONObject().put("1", "a")));
        Protocol.Theme scheduled = Sources.theme(descriptor, manifest);
        // With both a seasonal and a monthly schedule present, "auto" resolves to "monthly".
        assertEquals("monthly", Sources.mode(scheduled, "auto"));
        // January falls in winter, and the seasonal schedule maps winter to "b".
        assertEquals("b", Sources.ordinary(manifest, scheduled, "seasonal", day).title);
        Protocol.Frame monthly = Sources.ordinary(manifest, scheduled, "auto", day);
        assertEquals("a", monthly.title);
        // A monthly frame stays until midnight UTC on the first of the next month.
        assertEquals(LocalDate.of(2027, 2, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), monthly.until);
        // A mode with no matching schedule, such as "weekly", throws.
        assertThrows(IllegalArgumentException.class, () -> Sources.ordinary(manifest, scheduled, "weekly", day));
        // pictureURL() accepts only paths under the given collection's own files folder.
        assertTrue(Sources.pictureURL("collections/garden/files/x.png", "garden"));
        assertTrue(!Sources.pictureURL("collections/other/files/x.png", "garden"));
    }
}
