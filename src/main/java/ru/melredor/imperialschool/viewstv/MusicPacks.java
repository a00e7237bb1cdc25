/*
 * Downloads, verifies and caches one zip archive of melodies per theme, then unpacks it into
 * memory as a list of tracks. refresh reads the theme's manifest, checks its schema, theme,
 * SHA-256 and size, and returns the current pack unchanged when hash and file length already
 * match. Otherwise it reserves cache space, downloads into a temporary file, checks the hash and
 * parses the archive through read, and only then moves it atomically over the cached file. cached
 * parses the file already on disk, and read enforces entry-name, count and size limits.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Verified optional packs of melodies. */
final class MusicPacks {
    /**
     * Archive limit in bytes, package-visible; the private limits below cap total unpacked bytes,
     * each entry, and the number of track entries.
     */
    static final int MAX_ARCHIVE = 2 * 1024 * 1024;
    private static final int MAX_TOTAL = 8 * 1024 * 1024;
    private static final int MAX_TRACK = 1024 * 1024;
    private static final int MAX_TRACKS = 32;

    private final CacheStore cache;
    private final HttpTransport net;

    MusicPacks(CacheStore cache, HttpTransport net) {
        this.cache = cache;
        this.net = net;
    }

    /**
     * The pattern allows 1 to 80 characters from lowercase letters, digits, '_' and '-', starting
     * with a letter or digit, so the theme cannot put a path separator into the file name.
     */
    private File target(String theme) {
        if (!theme.matches("[a-z0-9][a-z0-9_-]{0,79}")) throw new IllegalArgumentException("Неизвестная тема");
        return new File(cache.root, "music-" + theme + ".zip");
    }

    /**
     * Returns null when the file is missing, larger than the archive limit, unreadable or invalid;
     * the pack's hash is computed from the file on disk.
     */
    Pack cached(String theme) {
        try {
            File file = target(theme);
            return file.isFile() && file.length() <= MAX_ARCHIVE ? read(file, theme, CacheStore.sha(file)) : null;
        } catch (IOException | JSONException ignored) {
            return null;
        }
    }

    Pack refresh(String theme, Pack current, boolean force) throws IOException, JSONException {
        String base = "music/" + theme + "/";
        JSONObject manifest = net.json(base + "manifest.json", force, "");
        JSONObject archive = manifest.getJSONObject("archive");
        String sha = archive.getString("sha256"); long bytes = archive.getLong("bytes");
        // The manifest must declare schema 1, the same theme, a well-formed hash and a size from 1
        // byte to the archive limit, or nothing is downloaded.
        if (manifest.getInt("schema") != 1 || !theme.equals(manifest.getString("theme")) || !Protocol.hash(sha) || bytes <= 0 || bytes > MAX_ARCHIVE) throw new IOException("Неверное описание музыкального пакета");
        File destination = target(theme);
        // Skips the download only when both the hash and the on-disk length match the manifest.
        if (current != null && current.sha.equals(sha) && destination.length() == bytes) return current;
        cache.reserve(bytes, "");
        // The temporary file is created inside the cache root so the later atomic move stays
        // within one directory.
        File temporary = File.createTempFile("music-", ".part", cache.root);
        try {
            try {
                HttpTransport.download(base + sha + ".zip", temporary, bytes, MAX_ARCHIVE);
            } catch (HttpTransport.HttpFailure error) {
                throw new IOException("Музыкальный пакет недоступен", error);
            }
            if (!sha.equals(CacheStore.sha(temporary))) throw new IOException("Музыкальный пакет повреждён");
            // Parsing before the move means an archive that fails read never replaces the cached
            // one; after a successful move the finally-block delete finds no file.
            Pack pack = read(temporary, theme, sha);
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            return pack;
        } finally { temporary.delete(); }
    }

    /**
     * Reads every zip entry into a map, then takes music.json as the index and pairs each listed
     * track with its entry.
     */
    static Pack read(File file, String theme, String sha) throws IOException, JSONException {
        if (!file.isFile() || file.length() > MAX_ARCHIVE) throw new IOException("Нет музыкального пакета");
        Map<String, byte[]> entries = new HashMap<>();
        int total = 0;
        try (ZipInputStream zip = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
                String name = entry.getName();
                // Up to MAX_TRACKS + 1 entries (32 tracks plus music.json) are accepted; a
                // directory, a duplicate name or a name outside the allowed pattern rejects the
                // whole archive.
                if (entry.isDirectory() || entries.size() >= MAX_TRACKS + 1 || entries.containsKey(name)
                        || (!name.equals("music.json") && !name.matches("[a-z0-9_-]{1,80}\\.(vgm|snes-registers)")))
                    throw new IOException("Неверный состав музыкального пакета");
                // Each entry is read with a cap of the smaller of the per-track limit and what
                // remains of the total; after 7.5 MiB has been read, the next entry is capped at
                // 0.5 MiB.
                byte[] bytes = CacheStore.bounded(zip, Math.min(MAX_TRACK, MAX_TOTAL - total));
                total += bytes.length;
                entries.put(name, bytes);
                zip.closeEntry();
            }
        }
        byte[] indexBytes = entries.remove("music.json");
        if (indexBytes == null) throw new IOException("В архиве нет списка мелодий");
        JSONObject index = new JSONObject(new String(indexBytes, StandardCharsets.UTF_8));
        JSONArray tracks = index.getJSONArray("tracks");
        // The track count must equal the remaining entries, and each track removes its file from
        // the map, so every entry is used exactly once and a file listed twice fails on its second
        // use.
        if (index.getInt("schema") != 1 || !theme.equals(index.getString("theme")) || tracks.length() == 0 || tracks.length() != entries.size())
            throw new IOException("Неверное описание мелодий");
        List<Track> list = new ArrayList<>();
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject value = tracks.getJSONObject(i);
            String fileName = value.getString("file"), title = value.getString("title"), credit = value.getString("credit");
            byte[] data = entries.remove(fileName);
            String magic = fileName.endsWith(".snes-registers") ? "ISVSNES1" : "Vgm ";
            // Requiring at least 64 bytes also guarantees the magic-prefix comparison never reads
            // past the data.
            if (data == null || data.length < 64 || title.isEmpty() || title.length() > 200 || credit.length() > 4096
                    || !magic.equals(new String(data, 0, magic.length(), StandardCharsets.US_ASCII)))
                throw new IOException("Неверный файл мелодии");
            list.add(new Track(fileName, title, credit, data));
        }
        return new Pack(sha, list);
    }

    /**
     * One melody: its entry name, display title, credit text and raw file bytes.
     */
    static final class Track {
        final String file, title, credit; final byte[] data;
        Track(String file, String title, String credit, byte[] data) { this.file = file; this.title = title; this.credit = credit; this.data = data; }
        /**
         * True for register-dump tracks, false for VGM tracks.
         */
        boolean snes() { return file.endsWith(".snes-registers"); }
    }

    static final class Pack {
        final String sha; final List<Track> tracks;
        /**
         * Callers get a read-only view of the track list.
         */
        Pack(String sha, List<Track> tracks) { this.sha = sha; this.tracks = Collections.unmodifiableList(tracks); }
    }
}
