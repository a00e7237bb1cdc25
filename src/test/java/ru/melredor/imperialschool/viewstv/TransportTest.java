/*
 * Exercises HttpTransport against the loopback cdn server. Before each test the host is reset, and
 * a fresh temporary folder is served with a cdn.example/assets/arcade/views subfolder, where bare
 * names such as "a.json" are expected to resolve. Each test writes files and side files there: a
 * ".redirect" file holds a Location for a 302, and an ".encoding" file holds a Content-Encoding
 * value. The tests then check 304 handling, redirect limits, layered decoding, download size
 * bounds and JSON cache pruning against a fresh CacheStore.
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
import java.util.zip.GZIPOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** HttpTransport against the cdn stand-in: 304, redirects, coding layers, size bounds, pruning. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TransportTest {
    private File views;
    private CacheStore cache;
    private HttpTransport net;

    @Before public void serve() throws Exception {
        TestHost.start();
        File folder = Files.createTempDirectory("transport").toFile();
        // Files for the tests go under the host-named folder cdn.example, at the path that bare
        // request names are expected to map to.
        views = new File(folder, "cdn.example/assets/arcade/views");
        views.mkdirs();
        TestHost.serve(folder);
        // A new cache folder per test, so no cached body or ETag carries over between tests.
        cache = new CacheStore(Files.createTempDirectory("cache").toFile());
        net = new HttpTransport(cache);
    }

    private void put(String name, byte[] bytes) throws IOException { Files.write(new File(views, name).toPath(), bytes); }
    private void put(String name, String text) throws IOException { put(name, text.getBytes(StandardCharsets.UTF_8)); }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIPOutputStream writes the gzip trailer; reading the bytes before the close
        // would give a truncated stream.
        try (GZIPOutputStream zip = new GZIPOutputStream(out)) { zip.write(data); }
        return out.toByteArray();
    }

    /** A Brotli stream of one uncompressed meta-block (RFC 7932, 9.2) and an empty last one. */
    static byte[] brotli(byte[] data) {
        // Data must be 1 to 65,536 bytes, since its length minus one goes into 16 bits; for the
        // 7-byte JSON the header is 0x100060, written as 0x60 0x00 0x10, and the closing byte 3
        // marks an empty last meta-block.
        int header = (1 << 20) | ((data.length - 1) << 4);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(header & 255);
        out.write(header >> 8 & 255);
        out.write(header >> 16 & 255);
        out.write(data, 0, data.length);
        out.write(3);
        return out.toByteArray();
    }

    @Test public void notModifiedAnswersWithTheCachedBody() throws Exception {
        put("a.json", "{\"v\":1}");
        assertEquals(1, net.json("a.json", false, "").getInt("v"));
        // After one fetch, the only ".body" file in the cache is a.json's, so overwriting it shows
        // which body is returned next.
        File[] bodies = cache.json.listFiles((dir, name) -> name.endsWith(".body"));
        Files.write(bodies[0].toPath(), "{\"v\":2}".getBytes(StandardCharsets.UTF_8));
        // The server still has v = 1, so getting 2 means the request went out with the ETag, got
        // 304 and was answered from the cache.
        assertEquals(2, net.json("a.json", false, "").getInt("v"));
        // With the flag true, the server's own body is expected rather than the cached copy.
        assertEquals(1, net.json("a.json", true, "").getInt("v"));
    }

    @Test public void redirectsAreFollowedOnlyWithinTheProjectServer() throws Exception {
        put("a.json", "{\"v\":1}");
        // A relative Location is resolved on the same server, so moved.json is answered with
        // a.json's body.
        put("moved.json.redirect", "a.json");
        assertEquals(1, net.json("moved.json", false, "").getInt("v"));
        // An absolute Location on another host must be refused with IllegalArgumentException.
        put("away.json.redirect", "https://evil.example/assets/arcade/views/a.json");
        assertThrows(IllegalArgumentException.class, () -> net.json("away.json", false, ""));
        // A missing file surfaces as HttpFailure carrying the 404 status.
        HttpTransport.HttpFailure missing = assertThrows(HttpTransport.HttpFailure.class, () -> net.json("none.json", false, ""));
        assertEquals(404, missing.status);
    }

    @Test public void gzipAndBrotliLayersAreUndoneInOrder() throws Exception {
        byte[] json = "{\"v\":3}".getBytes(StandardCharsets.UTF_8);
        put("g.json", gzip(json));
        put("g.json.encoding", "gzip");
        assertEquals(3, net.json("g.json", false, "").getInt("v"));
        put("b.json.br", brotli(json));
        // Without an encoding side file, the ".br" name alone is expected to trigger Brotli
        // decoding.
        assertEquals(3, net.json("b.json.br", false, "").getInt("v"));
        // The gzip header over a Brotli body named ".br" requires gzip to be undone first and
        // Brotli after it.
        put("c.json.br", gzip(brotli(json)));
        put("c.json.br.encoding", "gzip");
        assertEquals(3, net.json("c.json.br", false, "").getInt("v"));
        put("d.json", json);
        // The bytes are plain JSON, so undoing the declared three layers is expected to fail with
        // IOException.
        put("d.json.encoding", "gzip, br, gzip");
        assertThrows(IOException.class, () -> net.json("d.json", false, ""));
    }

    @Test public void downloadsMustHaveTheExpectedSize() throws Exception {
        put("f.bin", new byte[20]);
        File out = new File(cache.root, "f.bin");
        // The arguments are the expected size and an upper limit; 20 bytes fits both 20 and 100.
        HttpTransport.download("f.bin", out, 20, 100);
        assertEquals(20, out.length());
        IOException wrong = assertThrows(IOException.class, () -> HttpTransport.download("f.bin", out, 10, 100));
        assertEquals("Неверный размер файла", wrong.getMessage());
        // A limit of 19, below the file's 20 bytes, is expected to fail.
        assertThrows(IOException.class, () -> HttpTransport.download("f.bin", out, 20, 19));
    }

    @Test public void pruningRemovesTheOldestButKeepsTheEntryBeingWritten() throws Exception {
        // 120 ten-byte bodies with modification times one second apart make "keep" the oldest and
        // e119 the newest.
        for (int i = 0; i < 120; i++) {
            File file = new File(cache.json, (i == 0 ? "keep" : "e" + i) + ".body");
            Files.write(file.toPath(), new byte[10]);
            file.setLastModified(1_000_000L + i * 1000L);
        }
        net.pruneJson("keep");
        assertTrue(new File(cache.json, "keep.body").isFile());
        assertTrue(!new File(cache.json, "e1.body").exists());
        assertTrue(new File(cache.json, "e119.body").isFile());
        // Pruning leaves 99 entries: the protected "keep" plus the 98 newest, so e1 goes even
        // though "keep" is older still.
        assertEquals(99, cache.json.list().length);
    }
}
