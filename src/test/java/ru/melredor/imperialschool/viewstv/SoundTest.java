/*
 * Checks the two sound generators and the stored weather that one of them follows. SpaceTracker is
 * rendered twice with the same seed and profile to show that output is audible and repeatable, and
 * a bad profile length is rejected at construction. SceneWeather.accept() writes a weather
 * document into SharedPreferences and read() gets it back per collection, returning UNKNOWN once
 * the "weather_source" preference names another source. EarthTracker is then rendered under the
 * read rain and a fixed clear value to show that weather changes the samples.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The trackers' sound and the weather slice that the weather tracker reads. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {
    /**
     * Bytes follow i × 37 cut to 8 bits, so every run gets the same profile and any change in
     * output comes from the tracker.
     */
    private static byte[] profile(int length) {
        byte[] profile = new byte[length];
        for (int i = 0; i < length; i++) profile[i] = (byte) (i * 37);
        return profile;
    }

    /**
     * The buffer holds two shorts for each of the 44,100 requested, and a fixed seed with an empty
     * extra sample array leaves the seed as the only source of variation.
     */
    private static short[] space(long seed) {
        SpaceTracker tracker = new SpaceTracker(SpaceTracker.Mode.STARS, profile(48), seed, new short[0]);
        short[] out = new short[44_100 * 2];
        tracker.render(out, 44_100, SpaceTracker.Motion.STILL, SpaceTracker.Street.QUIET, false, false);
        return out;
    }

    @Test public void spaceTrackerIsAudibleRepeatableAndNeedsWholeFrames() {
        short[] first = space(7);
        // At least one sample beyond ±100 shows the render is not near-silent.
        assertTrue(Arrays.stream(toInts(first)).anyMatch(v -> Math.abs(v) > 100));
        // Rendering again with seed 7 must give identical samples.
        assertArrayEquals(first, space(7));
        // A 25-byte profile is expected to be rejected in the constructor for VOYAGER mode.
        assertThrows(IllegalArgumentException.class, () -> new SpaceTracker(SpaceTracker.Mode.VOYAGER, profile(25), 1, new short[0]));
    }

    /**
     * Arrays.stream has no short[] overload, so the samples are widened to int for the stream
     * checks.
     */
    private static int[] toInts(short[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) out[i] = values[i];
        return out;
    }

    /**
     * Four blocks are rendered into the same buffer, so the final contents come from the fourth
     * call after three earlier ones, each with the same 720 argument.
     */
    private static short[] earth(EarthTracker.Weather weather) {
        EarthTracker tracker = new EarthTracker(EarthTracker.Mode.WEATHER, 3);
        short[] out = new short[44_100 * 2];
        for (int block = 0; block < 4; block++) tracker.render(out, 44_100, 12 * 60, weather);
        return out;
    }

    @Test public void weatherTrackerFollowsTheStoredWeather() throws Exception {
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("tv", 0);
        // The stored document names collection "rain" and source "real"; read() must return a
        // known value for that collection.
        SceneWeather.accept(prefs, new org.json.JSONObject().put("collection_id", "rain").put("source_id", "real").put("weather", "heavy-rain"));
        EarthTracker.Weather rain = SceneWeather.read(prefs, "rain");
        assertTrue(rain != EarthTracker.Weather.UNKNOWN);
        // Once the preference names "game-world", the weather stored from the "real" source no
        // longer counts and read() gives UNKNOWN.
        prefs.edit().putString("weather_source", "game-world").apply();
        assertEquals(EarthTracker.Weather.UNKNOWN, SceneWeather.read(prefs, "rain"));
        // Even a document from the "game-world" source with code 150 is expected to read back as
        // UNKNOWN.
        SceneWeather.accept(prefs, new org.json.JSONObject().put("collection_id", "rain").put("source_id", "game-world").put("weather_code", 150));
        assertEquals(EarthTracker.Weather.UNKNOWN, SceneWeather.read(prefs, "rain"));
        // Weather(0, 2) serves as the clear baseline; the rain render must be non-silent and must
        // differ from it.
        short[] wet = earth(rain), clear = earth(new EarthTracker.Weather(0, 2));
        assertTrue(Arrays.stream(toInts(wet)).anyMatch(v -> v != 0));
        assertTrue(!Arrays.equals(wet, clear));
    }
}
