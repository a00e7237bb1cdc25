/*
 * Checks OrbitSnapshot's archive and live-data parsers, the signal it derives, and OrbitData's
 * loading. The bundled asset src/main/assets/space/orbits.json is read from disk as the known-good
 * baseline. Each rejection case changes one part of a fresh copy. Live parsers get hand-built wind
 * records and a Horizons-style text result. OrbitData is given a temp directory and an archive
 * supplier, so a saved file or a missing bundle can be set up without the app.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** The orbit archive, live answers, the signal and OrbitData's layering of saved data over the bundle. */
public class OrbitTest {
    private static JSONObject bundled() throws Exception {
        // Parsed fresh on each call, so one test's changes never reach another.
        return new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/space/orbits.json")), StandardCharsets.UTF_8));
    }

    @Test public void archiveRejectsABadFlareAndThinEphemeris() throws Exception {
        OrbitSnapshot snapshot = OrbitSnapshot.read(bundled());
        // Writing and then reading back must give an equal snapshot.
        assertEquals(snapshot, OrbitSnapshot.read(snapshot.write()));
        JSONObject flare = bundled();
        flare.getJSONObject("flare").put("classification", "Z9");
        assertThrows(JSONException.class, () -> OrbitSnapshot.read(flare));
        JSONObject thin = bundled();
        JSONArray points = thin.getJSONObject("moon").getJSONArray("points");
        // Drops the last moon point and moves the sixth point's time by one second, which leaves a
        // shorter, uneven series that must be refused.
        points.remove(points.length() - 1);
        points.getJSONArray(5).put(0, points.getJSONArray(5).getLong(0) + 1);
        assertThrows(JSONException.class, () -> OrbitSnapshot.read(thin));
    }

    @Test public void liveAnswersKeepTheNewestValidRecord() throws Exception {
        // Epoch seconds here, unlike the millisecond times in ProtocolTest.
        long now = 1_800_000_000L;
        JSONArray wind = new JSONArray()
                .put(new JSONObject().put("time_tag", "2027-01-15T08:00:00").put("active", true).put("proton_speed", 400).put("proton_density", 3).put("source", "ACE"))
                .put(new JSONObject().put("time_tag", "2027-01-15T08:01:00").put("active", false).put("proton_speed", 500).put("proton_density", 3).put("source", "ACE"))
                .put(new JSONObject().put("time_tag", "2027-01-15T08:02:00").put("active", true).put("proton_speed", -1).put("proton_density", 3).put("source", "ACE"));
        // The first record is active at 400; the newer two are inactive or have a negative speed,
        // so 400 is the newest valid value.
        OrbitSnapshot.Wind parsed = OrbitSnapshot.parseWind(wind, now);
        assertEquals(400, parsed.speed(), 0);
        OrbitSnapshot base = OrbitSnapshot.EMPTY.withWind(parsed);
        // An older record is ignored even with another source and speed: withWind returns the same
        // instance.
        assertSame(base, base.withWind(new OrbitSnapshot.Wind(parsed.time() - 1, 600, 1, "DSCOVR")));
        // Thirty hourly rows between the $$SOE and $$EOE markers, each starting with a date in
        // days that grows by 1/24.
        StringBuilder rows = new StringBuilder("$$SOE\n");
        for (int hour = 0; hour < 30; hour++)
            rows.append(2_460_000.5 + hour / 24.0).append(", x, 384400, 0, 0,\n");
        JSONObject horizons = new JSONObject().put("signature", new JSONObject().put("source", "NASA/JPL Horizons API").put("version", "1.2"))
                .put("result", rows + "$$EOE");
        // The first row's date is turned into epoch seconds: the gap of 19 412.5 days times 86 400
        // seconds.
        long first = Math.round((2_460_000.5 - 2_440_587.5) * 86_400);
        // With now one hour after the first row, point 1 falls exactly on that hour.
        assertEquals(first + 3600, OrbitSnapshot.parseMoon(horizons, first + 3600).points().get(1).time());
        // With now 20 hours in, the same 30 rows no longer satisfy parseMoon and it throws.
        assertThrows(JSONException.class, () -> OrbitSnapshot.parseMoon(horizons, first + 20 * 3600));
    }

    @Test public void signalMapsWindFluxAndARecentFlare() throws Exception {
        OrbitSnapshot snapshot = OrbitSnapshot.EMPTY.withWind(new OrbitSnapshot.Wind(10, 525, 5, "ACE"))
                .withFlux(new OrbitSnapshot.Flux(10, 1e-6, 18)).withFlare(new OrbitSnapshot.Flare(1000, "M2.1"));
        // Sampled exactly one hour after the flare at time 1000.
        OrbitSnapshot.Signal signal = snapshot.signal(1000 + 3600);
        // Worked mapping: wind speed 525 gives 0.5, flux 1e-6 gives 0.5, and an M2.1 flare gives
        // level 0.75.
        assertEquals(0.5f, signal.speed(), 1e-4);
        assertEquals(0.5f, signal.xray(), 1e-4);
        assertEquals(0.75f, signal.flareLevel(), 0);
        // One second past the hour the flare no longer counts, so the window is 3600 s inclusive.
        assertEquals(0f, snapshot.signal(1000 + 3601).flareLevel(), 0);
        // An empty snapshot gives the empty signal.
        assertEquals(OrbitSnapshot.Signal.EMPTY, OrbitSnapshot.EMPTY.signal(5));
    }

    @Test public void savedDataLiesOverTheBundledArchive() throws Exception {
        File directory = Files.createTempDirectory("orbits").toFile();
        OrbitSnapshot bundle = OrbitSnapshot.read(bundled());
        // The saved copy differs only by a wind record 60 s newer with speed 700, written as
        // orbits-v1.json.
        OrbitSnapshot saved = bundle.withWind(new OrbitSnapshot.Wind(bundle.wind().time() + 60, 700, 2, "DSCOVR"));
        Files.write(new File(directory, "orbits-v1.json").toPath(), saved.write().toString().getBytes(StandardCharsets.UTF_8));
        byte[] archive = bundled().toString().getBytes(StandardCharsets.UTF_8);
        OrbitData data = new OrbitData(directory, () -> archive);
        data.load();
        // Saved wind wins, while the flare is still there.
        assertEquals(700, data.current().wind().speed(), 0);
        assertNotNull(data.current().flare());
        // Asked offline, the description reports the last snapshot.
        String offline = data.describe(bundle.wind().time(), false);
        assertTrue(offline, offline.startsWith("Офлайн · последний срез"));
        // The supplier throws, so there is neither a saved file nor a bundle, and describe reports
        // the archive as unavailable.
        OrbitData broken = new OrbitData(Files.createTempDirectory("orbits").toFile(), () -> { throw new java.io.IOException("нет"); });
        broken.load();
        assertTrue(broken.describe(0, false).startsWith("Офлайн · архив недоступен"));
    }
}
