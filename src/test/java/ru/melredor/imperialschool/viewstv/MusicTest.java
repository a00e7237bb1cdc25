/*
 * Covers music packs, the daily music check and scene music playback under Robolectric with native
 * graphics. Pack archives are built in memory as zips and handed to MusicPacks.read, which must
 * accept one well-formed pack and throw IOException when a single thing is wrong. SceneMusic's
 * daily check is driven with Moscow wall-clock times, so each boundary sits exactly at 07:00. A
 * whole app screen, fed by TestHost from a temp folder, shows failing tracks stepping forward and
 * then blocking. The last test drives AudioPlayback on the main looper and advances Robolectric's
 * clock to reach a track's end.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** Music packs, the daily 07:00 check, stepping through failing tracks and a track played again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    /**
     * Writes the given name/content pairs into a zip and saves it as a temp file. Entries ending
     * in .json are encoded as UTF-8 so the Cyrillic title survives. Other entries are encoded as
     * ISO-8859-1, which maps each char 0–255 to one byte, so VGM bytes decoded the same way come
     * back unchanged.
     */
    private static File zip(String[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(entry[0].endsWith(".json") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
                zip.closeEntry();
            }
        }
        File file = Files.createTempFile("pack", ".zip").toFile();
        Files.write(file.toPath(), bytes.toByteArray());
        return file;
    }

    /**
     * Builds music.json text with schema 1, the given theme and one track, a.vgm, titled "А" with
     * an empty credit.
     */
    private static String index(String theme) {
        return "{\"schema\":1,\"theme\":\"" + theme + "\",\"tracks\":[{\"file\":\"a.vgm\",\"title\":\"А\",\"credit\":\"\"}]}";
    }

    @Test public void packsAreCheckedEntryByEntry() throws Exception {
        // Decoded as ISO-8859-1 so that zip() can write the same bytes back out.
        String vgm = new String(Sample.vgm(100, 1), StandardCharsets.ISO_8859_1);
        // The one valid pack: the index theme matches the requested "port" and the title read from
        // music.json comes back.
        assertEquals("А", MusicPacks.read(zip(new String[][]{{"a.vgm", vgm}, {"music.json", index("port")}}), "port", "x").tracks.get(0).title);
        // Each following case changes one thing from the valid pack: another theme, bytes
        // prepended to the VGM, no music.json, the track stored only as sub/a.vgm, or the VGM cut
        // to 40 chars.
        assertThrows(IOException.class, () -> MusicPacks.read(zip(new String[][]{{"a.vgm", vgm}, {"music.json", index("other")}}), "port", "x"));
        assertThrows(IOException.class, () -> MusicPacks.read(zip(new String[][]{{"a.vgm", "ISVSNES1" + vgm}, {"music.json", index("port")}}), "port", "x"));
        assertThrows(IOException.class, () -> MusicPacks.read(zip(new String[][]{{"a.vgm", vgm}}), "port", "x"));
        assertThrows(IOException.class, () -> MusicPacks.read(zip(new String[][]{{"sub/a.vgm", vgm}, {"music.json", index("port")}}), "port", "x"));
        assertThrows(IOException.class, () -> MusicPacks.read(zip(new String[][]{{"a.vgm", vgm.substring(0, 40)}, {"music.json", index("port")}}), "port", "x"));
    }

    /**
     * Epoch millis for the given day and Moscow time in a fixed month, so results do not depend on
     * the test machine's time zone.
     */
    private static long moscow(int day, int hour, int minute) {
        return ZonedDateTime.of(2027, 3, day, hour, minute, 0, 0, ZoneId.of("Europe/Moscow")).toInstant().toEpochMilli();
    }

    @Test public void musicIsCheckedOncePerPublicationDayFrom0700Moscow() {
        // Last checked at 07:05 on day 9, the check is not due at 06:30 on day 10 because that
        // day's 07:00 has not come, and it is due at 07:01.
        assertTrue(!SceneMusic.musicCheckDue(moscow(9, 7, 5), moscow(10, 6, 30)));
        assertTrue(SceneMusic.musicCheckDue(moscow(9, 7, 5), moscow(10, 7, 1)));
        // A last check stamped later than now (09:00 against 08:00) still counts as due.
        assertTrue(SceneMusic.musicCheckDue(moscow(10, 9, 0), moscow(10, 8, 0)));
        // Before 07:00 the next check is 07:00 that day; at exactly 07:00 it moves to 07:00 the
        // next day.
        assertEquals(moscow(10, 7, 0), SceneMusic.nextMusicCheck(moscow(10, 6, 30)));
        assertEquals(moscow(11, 7, 0), SceneMusic.nextMusicCheck(moscow(10, 7, 0)));
    }

    @Test public void eachFailingTrackStepsOnceThenPlaybackIsBlocked() throws Exception {
        TestHost.start();
        File folder = Files.createTempDirectory("music").toFile();
        Sample sample = new Sample(folder);
        // tvchip refuses a VGM whose sample count is zero, so every track fails to open.
        String[][] tracks = {{"a.vgm", "А", ""}, {"b.vgm", "Б", ""}, {"c.vgm", "В", ""}};
        // The pack is built by hand rather than with zip() because the VGM bytes go in raw and the
        // index is assembled with JSONObject.
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        org.json.JSONArray list = new org.json.JSONArray();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String[] track : tracks) {
                out.putNextEntry(new ZipEntry(track[0]));
                out.write(Sample.vgm(0, 1));
                list.put(new JSONObject().put("file", track[0]).put("title", track[1]).put("credit", track[2]));
            }
            out.putNextEntry(new ZipEntry("music.json"));
            out.write(new JSONObject().put("schema", 1).put("theme", "orbital-port").put("tracks", list).toString().getBytes(StandardCharsets.UTF_8));
        }
        // The returned hash renames the archive to <hash>.zip and goes into the manifest with the
        // archive's byte size.
        String sha = sample.write("music/orbital-port/pack.zip", bytes.toByteArray());
        Files.move(sample.file("music/orbital-port/pack.zip").toPath(), sample.file("music/orbital-port/" + sha + ".zip").toPath());
        sample.json("music/orbital-port/manifest.json", new JSONObject().put("schema", 1).put("theme", "orbital-port")
                .put("archive", new JSONObject().put("sha256", sha).put("bytes", bytes.size())));
        TestHost.serve(folder);
        HostScreen screen = HostScreen.app();
        try {
            SceneMusic music = screen.scene.music;
            // Waits up to 15 s for the scene to stop trying tracks.
            assertTrue(screen.await(() -> music.blocked, 15_000));
            // Each of the three tracks fails once, and the index stops on the last track (2,
            // zero-based) instead of wrapping to 0. The same index is saved under
            // music_track_<theme>.
            assertEquals(3, music.failures);
            assertEquals(2, music.index);
            assertEquals(2, music.prefs.getInt("music_track_orbital-port", -1));
        } finally {
            screen.close();
        }
    }

    @Test public void aTrackPlayedToItsEndPlaysAgainFromTheStart() throws Exception {
        TestHost.start();
        List<ScenePlayback.Event> events = new ArrayList<>();
        // Posts callbacks on the main looper and records only the event kind, so order can be
        // checked with indexOf.
        AudioPlayback playback = new AudioPlayback(new android.os.Handler(android.os.Looper.getMainLooper()), (source, event, value) -> events.add(event));
        // Plays a pack track directly, with no screen, using default audio attributes.
        assertTrue(playback.connect(new MusicPacks.Track("a.vgm", "А", "", Sample.vgm(100, 1)), 0, new android.media.AudioAttributes.Builder().build()));
        try {
            assertTrue(HostScreen.await(() -> events.contains(ScenePlayback.Event.PREPARED), 5000));
            playback.play(1);
            assertTrue(HostScreen.await(() -> events.contains(ScenePlayback.Event.STARTED), 5000));
            // The host's media info gives every track 90 s.
            ShadowLooper.idleMainLooper(91, TimeUnit.SECONDS);
            assertTrue(HostScreen.await(() -> events.contains(ScenePlayback.Event.COMPLETED), 5000));
            playback.play(2);
            // Needs a STARTED recorded after the first COMPLETED; the STARTED from play(1) comes
            // earlier and does not count.
            assertTrue(HostScreen.await(() -> events.lastIndexOf(ScenePlayback.Event.STARTED) > events.indexOf(ScenePlayback.Event.COMPLETED), 5000));
            // Played again, the position starts over instead of staying at the end.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // Two seconds after the restart, a position under 10 s shows playback began from 0
            // rather than near 90 s.
            assertTrue(HostScreen.await(() -> playback.position() > 0 && playback.position() < 10_000, 5000));
        } finally {
            // Released in finally so a failed assertion does not leave the player open.
            playback.close();
        }
    }
}
