/*
 * Manages an on-disk cache under "imperial-tv" of image and video files named by their SHA-256,
 * plus small JSON state files that record the last good frame or video for each theme and device.
 * Writes go through a synced temporary file and an atomic rename, and reads accept a cached entry
 * only after its length and hash match. A process-wide lock and a pin count keyed by path keep
 * media in use from being deleted by reserve() or cleared by clearDirectory(). Saving or reading
 * an entry refreshes its file's modification time, which sets the oldest-first eviction order.
 */
package ru.melredor.imperialschool.viewstv;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class CacheStore {

    public final File root;
    public final File images;
    public final File videos;
    public final File json;
    private static final Object LOCK = new Object();
    /**
     * Static, so pins are shared by every CacheStore; a key exists only while its count is at
     * least one, which lets protectedMedia test with containsKey.
     */
    private static final Map<String, Integer> MEDIA_PINS = new HashMap<>();

    public CacheStore(File parent) {
        root = new File(parent, "imperial-tv");
        images = new File(root, "images");
        videos = new File(root, "videos");
        json = new File(root, "json");
        images.mkdirs();
        videos.mkdirs();
        json.mkdirs();
        // Deletes only temporary files older than an hour, so this is harmless at every
        // construction.
        cleanupParts();
    }

    public File video(String sha) {
        // The name passes through Protocol.require before it is joined into a file path.
        Protocol.require(Protocol.hash(sha), "Неверный хеш видео");
        return new File(videos, sha + ".mp4");
    }

    /**
     * Pins nest: each pinVideo needs its own unpinVideo before the file can be evicted.
     */
    public void pinVideo(String sha) {
        synchronized (LOCK) {
            String key = video(sha).getAbsolutePath();
            MEDIA_PINS.put(key, MEDIA_PINS.getOrDefault(key, 0) + 1);
        }
    }

    public void unpinVideo(String sha) {
        synchronized (LOCK) {
            String key = video(sha).getAbsolutePath();
            int count = MEDIA_PINS.getOrDefault(key, 0);
            // Unpinning a key that is not pinned just removes nothing, so counts never go below
            // zero.
            if (count <= 1) MEDIA_PINS.remove(key); else MEDIA_PINS.put(key, count - 1);
        }
    }
    /**
     * Both extensions are pinned because the hash alone does not tell which format is on disk.
     */
    public void pinImage(String sha) {
        synchronized (LOCK) {
            for (String ext : new String[]{"jpg", "png"}) {
                String key = new File(images, sha + "." + ext).getAbsolutePath();
                MEDIA_PINS.put(key, MEDIA_PINS.getOrDefault(key, 0) + 1);
            }
        }
    }

    public void unpinImage(String sha) {
        synchronized (LOCK) {
            for (String ext : new String[]{"jpg", "png"}) {
                String key = new File(images, sha + "." + ext).getAbsolutePath();
                int count = MEDIA_PINS.getOrDefault(key, 0);
                if (count <= 1) MEDIA_PINS.remove(key);
                else MEDIA_PINS.put(key, count - 1);
            }
        }
    }
    /**
     * The length test comes first, so a size mismatch skips hashing the whole file.
     */
    public boolean valid(VideoInfo video) throws IOException {
        File file = video(video.sha);
        return file.isFile() && file.length() == video.bytes
                && sha(file).equals(video.sha);
    }

    public void saveVideo(VideoInfo video) throws IOException, JSONException {
        synchronized (LOCK) {
            atomic(new File(root, "video-state-" + video.frame.theme + "-" + video.frame.device + ".json"),
                    video.json().toString().getBytes(StandardCharsets.UTF_8));
            // Touching the video makes it the newest file, so reserve evicts it last.
            video(video.sha).setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Reads only the DEFAULT_DEVICE state file. Any failure, such as a missing or over-100000-byte
     * file, bad JSON, another theme or a hash mismatch, returns null.
     */
    public VideoInfo cachedVideo(Protocol.Theme theme) {
        synchronized (LOCK) {
            try {
                VideoInfo info = VideoInfo.saved(new JSONObject(new String(
                        read(new File(root, "video-state-" + theme.id + "-" + Protocol.DEFAULT_DEVICE + ".json"), 100000),
                        StandardCharsets.UTF_8)));
                if (!info.frame.theme.equals(theme.id) || !valid(info)) return null;
                video(info.sha).setLastModified(System.currentTimeMillis());
                return info;
            } catch (Exception exception) {
                return null;
            }
        }
    }

    static String hash(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    /**
     * Each byte becomes two lowercase hex digits; masking with 0xff keeps negative bytes in
     * 0..255, e.g. byte -16 gives "f0".
     */
    static String hex(byte[] digest) {
        StringBuilder result = new StringBuilder();
        for (byte value : digest) {
            result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return result.toString();
    }

    /**
     * Streams the file in 64 KiB chunks so large videos are not held in memory, and wraps a
     * missing algorithm as IOException.
     */
    public static String sha(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream stream = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = stream.read(buffer)) != -1) digest.update(buffer, 0, read);
            }
            return hex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * The temporary file is created in the target's directory so the move is a rename within one
     * file system, and it is synced before the move. The finally delete removes it if the write or
     * move failed; after a successful move the temporary path no longer exists.
     */
    public static void atomic(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        File temporary = File.createTempFile("pending-", ".part", file.getParentFile());
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                stream.write(data);
                stream.getFD().sync();
            }
            Files.move(temporary.toPath(), file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            temporary.delete();
        }
    }

    /**
     * Fails as soon as the running total passes the limit: with limit 100000, 100000 bytes are
     * returned but 100001 throw. Thread interruption is checked after every chunk.
     */
    static byte[] bounded(InputStream stream, long limit) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[32768];
        long total = 0;
        int read;
        while ((read = stream.read(buffer)) != -1) {
            if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            total += read;
            if (total > limit) throw new IOException("Ответ сервера слишком большой");
            result.write(buffer, 0, read);
        }
        return result.toByteArray();
    }

    /**
     * The stated length is checked up front, and bounded checks again in case the file grows while
     * being read.
     */
    public static byte[] read(File file, long limit) throws IOException {
        if (!file.isFile() || file.length() > limit) throw new IOException("Нет исправного кеша");
        try (InputStream stream = new FileInputStream(file)) {
            return bounded(stream, limit);
        }
    }

    /**
     * Always uses the jpg name, while the Frame overload uses the frame's own format.
     */
    public File image(String sha) {
        Protocol.require(Protocol.hash(sha), "Неверный хеш");
        return new File(images, sha + ".jpg");
    }

    public File image(Protocol.Frame frame) {
        return new File(images, frame.sha + "." + frame.format);
    }

    public boolean valid(Protocol.Frame frame) throws IOException {
        File file = image(frame);
        return file.isFile() && file.length() == frame.bytes && sha(file).equals(frame.sha);
    }

    public Protocol.Frame cached(Protocol.Theme theme) {
        synchronized (LOCK) {
            try {
                Protocol.Frame frame = Protocol.savedFrame(
                        new JSONObject(new String(read(snapshot(theme.id, theme.device), 100000),
                                StandardCharsets.UTF_8)));
                if (!frame.theme.equals(theme.id) || !frame.device.equals(theme.device)
                        || !valid(frame)) {
                    return null;
                }
                image(frame).setLastModified(System.currentTimeMillis());
                return frame;
            } catch (Exception exception) {
                return null;
            }
        }
    }
    /**
     * Theme must be 1 to 80 lowercase letters, digits, underscores or hyphens, starting with a
     * letter or digit.
     */
    File snapshot(String theme, String device) {
        Protocol.require(
                theme.matches("[a-z0-9][a-z0-9_-]{0,79}") && Protocol.id(device),
                "Неверная область кеша");
        return new File(root, "state-" + theme + "-" + device + ".json");
    }

    public void save(Protocol.Frame frame) throws IOException, JSONException {
        synchronized (LOCK) {
            atomic(snapshot(frame.theme, frame.device),
                    frame.json().toString().getBytes(StandardCharsets.UTF_8));
            image(frame).setLastModified(System.currentTimeMillis());
        }
    }

    /**
     * Counts only the files directly inside root and the three subdirectories, not anything nested
     * deeper.
     */
    public long bytes() {
        synchronized (LOCK) {
            long total = 0;
            for (File directory : new File[]{root, images, videos, json}) {
                File[] children = directory.listFiles();
                if (children != null) {
                    for (File child : children) {
                        if (child.isFile()) total += child.length();
                    }
                }
            }
            return total;
        }
    }

    /**
     * Collects the media file names referenced by every readable state file; unreadable ones are
     * skipped, so their media is not retained. Takes no lock itself and relies on the caller
     * holding LOCK.
     */
    Set<String> retainedMedia() {
        Set<String> retained = new HashSet<>();
        File[] children = root.listFiles();
        if (children == null) return retained;
        for (File child : children) {
            String name = child.getName();
            if (!name.startsWith("state-") && !name.startsWith("video-state-")) continue;
            try {
                JSONObject object = new JSONObject(new String(read(child, 100000), StandardCharsets.UTF_8));
                if (name.startsWith("video-state-")) {
                    retained.add(video(VideoInfo.saved(object).sha).getName());
                } else {
                    retained.add(image(Protocol.savedFrame(object)).getName());
                }
            } catch (Exception ignored) {
            }
        }
        return retained;
    }

    public static final class SpaceException extends IOException {
        SpaceException() {
            super("Недостаточно места на телевизоре");
        }
    }

    /**
     * Works in two passes over images and videos sorted oldest first. The first deletes every file
     * that is neither protected nor referenced by a state file, whatever the free space. The
     * second then deletes referenced files oldest first until usable space reaches the
     * reservation, e.g. needing 500 MB with 300 MB free after the first pass, it removes old
     * referenced media until 500 MB is free. If that is still not enough, SpaceException is
     * thrown.
     */
    public void reserve(long reserve, String activeSha) throws IOException {
        synchronized (LOCK) {
            if (reserve < 0) throw new IllegalArgumentException("Negative reservation");
            Set<String> retained = retainedMedia();
            List<File> media = new ArrayList<>();
            for (File directory : new File[]{images, videos}) {
                media.addAll(Arrays.asList(Optional.ofNullable(directory.listFiles()).orElse(new File[0])));
            }
            media.sort(Comparator.comparingLong(File::lastModified));
            for (File file : media) {
                if (protectedMedia(file, activeSha) || retained.contains(file.getName())) continue;
                file.delete();
            }
            for (File file : media) {
                if (root.getUsableSpace() >= reserve) break;
                // Files already deleted in the first pass are still in the list; deleting them
                // again just returns false.
                if (!protectedMedia(file, activeSha)) file.delete();
            }
            if (root.getUsableSpace() < reserve) throw new SpaceException();
        }
    }

    /**
     * The active hash spares only images; videos stay only through pins. Temporary .part files are
     * always spared.
     */
    boolean protectedMedia(File file, String activeSha) {
        return file.getName().equals(activeSha + ".jpg")
                || file.getName().equals(activeSha + ".png")
                || MEDIA_PINS.containsKey(file.getAbsolutePath())
                || file.getName().endsWith(".part");
    }

    /**
     * Symbolic links count as zero and are not followed.
     */
    public static long directoryBytes(File directory) {
        if (!directory.exists()) return 0;
        if (Files.isSymbolicLink(directory.toPath())) return 0;
        if (directory.isFile()) return directory.length();
        long total = 0;
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) total += directoryBytes(child);
        }
        return total;
    }

    /**
     * Refuses while any file anywhere is pinned. It deletes everything beneath the directory but
     * keeps the directory itself, so recreate() must run afterwards to restore the subdirectories.
     */
    public static void clearDirectory(File directory) throws IOException {
        synchronized (LOCK) {
            if (!MEDIA_PINS.isEmpty()) {
                throw new IOException("Кеш ещё используется. Повторите очистку.");
            }
            if (!directory.isDirectory()) return;
            Path root = directory.toPath();
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
                        throws IOException {
                    Files.delete(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override public FileVisitResult postVisitDirectory(
                        Path directory, IOException failure) throws IOException {
                    // A directory that could not be listed fails the whole clear rather than being
                    // skipped.
                    if (failure != null) throw failure;
                    if (!directory.equals(root)) Files.delete(directory);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    public void recreate() {
        images.mkdirs();
        videos.mkdirs();
        json.mkdirs();
    }

    /**
     * Only .part files more than an hour old (3600000 ms) are removed, so a write that atomic is
     * doing right now is not disturbed.
     */
    void cleanupParts() {
        synchronized (LOCK) {
            for (File directory : new File[]{root, images, videos, json}) {
                File[] children = directory.listFiles();
                if (children == null) continue;
                for (File child : children) {
                    if (child.getName().endsWith(".part") &&
                            child.lastModified() < System.currentTimeMillis() - 3600000) {
                        child.delete();
                    }
                }
            }
        }
    }
}
