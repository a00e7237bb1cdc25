/*
 * Keeps a verified update APK in a cache subfolder and builds the intent that installs it. check
 * fetches the release feed and ignores builds that are not newer than the installed one. If an APK
 * with the same hash is already staged, check returns it; otherwise it downloads to a part file,
 * verifies size, SHA and package metadata, moves it into place and only then writes the manifest
 * record. ready re-reads that record and repeats the checks, so a stale or mismatched cache yields
 * null instead of an installable release.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

final class Updater {
static final String FEED = "android-tv-release.json";
final Repository repo;
/**
 * apk is the staged package; record is the feed JSON it was validated against, which ready() reads
 * back.
 */
final File folder, apk, record;

Updater(Repository repo) {
  this.repo = repo;
  folder = new File(repo.context.getCacheDir(), "tv-update");
  folder.mkdirs();
  apk = new File(folder, "update.apk");
  record = new File(folder, "release.json");
}

/**
 * Uses the long version code on API 28+ and the legacy int field before that; throws if the app's
 * own package cannot be found.
 */
long installed() throws PackageManager.NameNotFoundException {
  PackageInfo info = repo.context.getPackageManager().getPackageInfo(repo.context.getPackageName(), 0);
  return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
}

/**
 * Every failure collapses to null, meaning "no installable update": a missing record, unparsable
 * JSON, a build that is not newer, a length or hash mismatch, or failed package validation.
 */
Release ready() {
  try {
    Release release = Release.parse(new JSONObject(new String(CacheStore.read(record, 100_000), StandardCharsets.UTF_8)), repo.context.getPackageName());
    // The cheap length comparison runs before hashing the whole file.
    if (release == null || release.build <= installed() || apk.length() != release.bytes || !CacheStore.sha(apk).equals(release.sha)) return null;
    validateApk(release, apk);
    return release;
  } catch (Exception ignored) {
    return null;
  }
}

Release check(String activeSha) throws Exception {
  JSONObject manifest = repo.net.json(FEED, true, activeSha);
  Release candidate = Release.parse(manifest, repo.context.getPackageName());
  if (candidate == null || candidate.build <= installed()) return null;
  Release existing = ready();
  if (existing != null && existing.sha.equals(candidate.sha)) return existing;
  // Downloading into a separate part file leaves the current apk untouched until the new file
  // passes every check.
  File staged = new File(folder, "update.part");
  try {
    // Passes the expected size and a 33554432-byte (32 MiB) cap, the same value as
    // VideoInfo.MAX_BYTES.
    HttpTransport.download(candidate.url, staged, candidate.bytes, 33554432L);
    Protocol.require(staged.length() == candidate.bytes && CacheStore.sha(staged).equals(candidate.sha), "APK загружен с ошибкой");
    validateApk(candidate, staged);
    // The record is rewritten only after the apk is in place. If the two ever disagree, ready()
    // sees a hash mismatch and returns null.
    Files.move(staged.toPath(), apk.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    CacheStore.atomic(record, manifest.toString().getBytes(StandardCharsets.UTF_8));
    return candidate;
  } finally {
    // After a successful move the part file no longer exists, so this delete only cleans up after
    // failures.
    staged.delete();
  }
}

/**
 * Each check throws through Protocol.require with a user-facing message. The archive must be for
 * this package, carry exactly the expected build code and version name, and be newer than the
 * installed build. It must also be signed by the same set of certificate hashes as the installed
 * app; because the hashes are held in sets, signer order does not matter.
 */
private void validateApk(Release expected, File file) throws Exception {
  PackageManager pm = repo.context.getPackageManager();
  int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES : PackageManager.GET_SIGNATURES;
  PackageInfo archive = pm.getPackageArchiveInfo(file.getPath(), flags);
  PackageInfo installed = pm.getPackageInfo(repo.context.getPackageName(), flags);
  Protocol.require(archive != null && repo.context.getPackageName().equals(archive.packageName), "APK предназначен для другого приложения");
  long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? archive.getLongVersionCode() : archive.versionCode;
  Protocol.require(code == expected.build && code > installed() && expected.version.equals(archive.versionName), "Неверная версия APK");
  Set<String> installedKeys = hashes(apkSigners(installed));
  Set<String> archiveKeys = hashes(apkSigners(archive));
  // An empty installed set is rejected, so two unreadable signer lists cannot match as equal empty
  // sets.
  Protocol.require(!installedKeys.isEmpty() && installedKeys.equals(archiveKeys), "Подпись APK не совпадает с установленным приложением");
}

private static Set<String> hashes(Signature[] signatures) {
  Set<String> result = new HashSet<>();
  if (signatures != null) for (Signature signature : signatures) result.add(CacheStore.hash(signature.toByteArray()));
  return result;
}

Intent installer() {
  // The URI uses the package's ".updates" authority with the file name update.apk. Setting the
  // read-grant flag together with ClipData lets the receiving installer open it.
  Uri uri = Uri.parse("content://" + repo.context.getPackageName() + ".updates/update.apk");
  Intent intent = new Intent(Intent.ACTION_VIEW)
    .setDataAndType(uri, "application/vnd.android.package-archive")
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
  intent.setClipData(ClipData.newRawUri("APK", uri));
  return intent;
}

/**
 * On API 28+ this prefers signingInfo's current content signers. It falls back to the legacy
 * signatures field when signingInfo is null or on older releases.
 */
@SuppressWarnings("deprecation")
private static Signature[] apkSigners(PackageInfo info) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
    SigningInfo signingInfo = info.signingInfo;
    if (signingInfo != null) return signingInfo.getApkContentsSigners();
  }
  return info.signatures;
}
}
