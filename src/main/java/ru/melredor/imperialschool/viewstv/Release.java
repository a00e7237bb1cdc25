/*
 * Validates an update description and turns it into a Release: the root must be schema 1 for this
 * application id on android, and a null release field means no update is offered. The APK URL must
 * lie under the Protocol downloads path with a plain .apk file name, the version must be three
 * dotted numbers and the hash must pass Protocol.hash. Any failed check raises through
 * Protocol.require.
 */
package ru.melredor.imperialschool.viewstv;

import org.json.JSONException;
import org.json.JSONObject;

public final class Release {
    public final String version;
    public final String url;
    public final String sha;
    public final long build;
    public final long bytes;

    private Release(String version, String url, String sha, long build, long bytes) {
        this.version = version;
        this.url = url;
        this.sha = sha;
        this.build = build;
        this.bytes = bytes;
    }

    public static Release parse(JSONObject root, String applicationId) throws JSONException {
        Protocol.require(root.getInt("schema") == 1
                && root.getString("app_id").equals(applicationId)
                && root.getString("platform").equals("android"), "Релиз предназначен для другого приложения");
        Protocol.require(root.has("release"), "Нет поля release");
        // A missing release field is an error, but an explicit null returns null.
        if (root.isNull("release")) return null;
        JSONObject item = root.getJSONObject("release");
        String version = item.getString("version");
        String url = item.getString("url");
        String sha = item.getString("sha256");
        long build = Protocol.integer(item, "build", 1, Integer.MAX_VALUE);
        // Upper bound is 32 MiB, 33,554,432 bytes.
        long bytes = Protocol.integer(item, "bytes", 1, 32L * 1024L * 1024L);
        Protocol.require(url.startsWith(Protocol.BASE + "downloads/"), "Неверный адрес APK");
        String path = Protocol.url(url).getPath();
        String prefix = "/assets/arcade/views/downloads/";
        // The parsed path is checked too; e.g. "/assets/arcade/views/downloads/tv-1.2.3.apk"
        // passes, while a file name starting with a dot or containing a slash fails.
        Protocol.require(path.startsWith(prefix) && path.substring(prefix.length()).matches("[a-zA-Z0-9][a-zA-Z0-9._-]*\\.apk"), "Неверный адрес APK");
        Protocol.require(version.matches("[0-9]+\\.[0-9]+\\.[0-9]+") && Protocol.hash(sha)
                && build > 0 && build <= Integer.MAX_VALUE && bytes > 0 && bytes <= 32L * 1024L * 1024L,
                "Неверное описание релиза");
        return new Release(version, url, sha, build, bytes);
    }
}
