/*
 * Exercises CacheStore on real temporary directories. Each test builds a fresh store, plants files
 * of known age and names, then checks what reserve, clearDirectory, recreate and the bounded
 * readers keep, delete or refuse. Pins are always released in finally blocks, so a failing call
 * cannot leave a pin set for the assertions that follow.
 */
package ru.melredor.imperialschool.viewstv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** CacheStore: what reserve deletes and in which order, pins, and clearing refused while pinned. */
public class CacheTest {
    /**
     * Builds a 64-character name, the length of a hex SHA-256 digest, from one repeated character,
     * so each planted file gets a distinct digest-style name such as sha('1') + ".jpg".
     */
    private static String sha(char c) { return String.valueOf(c).repeat(64); }

    /**
     * Writes 100 zero bytes, then backdates the modification time by age milliseconds. In the
     * first test this makes the video (60 000) the oldest file and the part file (10 000) the
     * newest.
     */
    private static File media(File dir, String name, long age) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[100]);
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    @Test public void reserveDeletesUnreferencedMediaButSparesPinsTheActiveImageAndParts() throws Exception {
        CacheStore cache = new CacheStore(Files.createTempDirectory("cache").toFile());
        File loose = media(cache.images, sha('1') + ".jpg", 50_000);
        File kept = media(cache.images, sha('2') + ".png", 40_000);
        File pinned = media(cache.images, sha('3') + ".jpg", 30_000);
        File active = media(cache.images, sha('4') + ".png", 20_000);
        File part = media(cache.images, "frame-1.part", 10_000);
        File video = media(cache.videos, sha('5') + ".mp4", 60_000);
        // Saving a frame that names sha('2') and sha('6') makes the .png named after sha('2') a
        // referenced file, so a zero-byte reserve must spare it.
        cache.save(new Protocol.Frame("port", "tv", "Порт", "dynamic/port/devices/tv/current.png", sha('2'), sha('6'), 1, 1, 100, 0, 1));
        cache.pinImage(sha('3'));
        try {
            // Zero bytes with sha('4') as the active image: the test expects unreferenced media to
            // go, while referenced, pinned, active and .part files stay.
            cache.reserve(0, sha('4'));
        } finally {
            cache.unpinImage(sha('3'));
        }
        assertTrue(!loose.exists() && !video.exists());
        assertTrue(kept.exists() && pinned.exists() && active.exists() && part.exists());
        // Long.MAX_VALUE bytes can never be freed, so SpaceException is expected. The next
        // assertion shows that the referenced file is deleted on the way.
        assertThrows(CacheStore.SpaceException.class, () -> cache.reserve(Long.MAX_VALUE, ""));
        assertTrue("a referenced file goes only when space is short", !kept.exists());
    }

    @Test public void clearingIsRefusedWhilePinnedAndKeepsTheRoot() throws Exception {
        CacheStore cache = new CacheStore(Files.createTempDirectory("cache").toFile());
        media(cache.videos, sha('7') + ".mp4", 0);
        cache.pinVideo(sha('7'));
        try {
            // While a video is pinned, clearing the root must fail with IOException. The unpin in
            // finally lets the second call below succeed.
            assertThrows(IOException.class, () -> CacheStore.clearDirectory(cache.root));
        } finally {
            cache.unpinVideo(sha('7'));
        }
        CacheStore.clearDirectory(cache.root);
        // The root directory itself survives clearing and is left empty. recreate then restores
        // exactly three entries.
        assertTrue(cache.root.isDirectory());
        assertEquals(0, cache.root.list().length);
        cache.recreate();
        assertEquals(3, cache.root.list().length);
    }

    @Test public void boundedReadsAcceptExactlyTheLimit() throws Exception {
        // The limit is inclusive: 4 bytes against a limit of 4 pass, and 5 bytes fail. read
        // applies the same limit to a 5-byte file.
        assertArrayEquals(new byte[4], CacheStore.bounded(new ByteArrayInputStream(new byte[4]), 4));
        assertThrows(IOException.class, () -> CacheStore.bounded(new ByteArrayInputStream(new byte[5]), 4));
        File file = Files.createTempFile("cache", ".json").toFile();
        Files.write(file.toPath(), new byte[5]);
        assertThrows(IOException.class, () -> CacheStore.read(file, 4));
    }
}
