/*
 * Persists proxy settings as one process-wide instance in private SharedPreferences, with the
 * password encrypted by AES-GCM under an Android Keystore key. The constructor loads and decrypts
 * once and records whether decryption failed. It then immediately routes traffic through
 * ProxyRouting, or marks routing unavailable when an enabled stored set cannot be used. save()
 * validates, re-routes, writes and only then swaps current. The UI reads current() and
 * unreadablePassword() while saves run on another thread.
 */
package ru.melredor.imperialschool.viewstv;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Stores proxy settings in app-private preferences. The password is encrypted by an Android
 * Keystore key and is never written in plaintext.
 */
final class ProxyPreferences {
    private static final String ALIAS = "imperial-tv-proxy";
    /**
     * Created lazily under the class lock in get(); the context of the first caller is the one
     * used.
     */
    private static ProxyPreferences instance;

    private final SharedPreferences prefs;
    /**
     * Both fields are volatile because save() runs on the editor's background thread while the UI
     * thread reads them.
     */
    private volatile ProxyOptions current;
    private volatile boolean unreadablePassword;

    static synchronized ProxyPreferences get(Context context) {
        if (instance == null) instance = new ProxyPreferences(context);
        return instance;
    }

    private ProxyPreferences(Context context) {
        prefs = context.getSharedPreferences("proxy", Context.MODE_PRIVATE);
        String password;
        try {
            if (prefs.contains("password")) {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // The IV is stored beside the ciphertext, and the GCM tag is 128 bits. A failure
                // in decoding, key lookup or tag check lands in the catch below.
                byte[] iv = Base64.decode(prefs.getString("iv", ""), Base64.NO_WRAP);
                cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
                password = new String(cipher.doFinal(Base64.decode(
                        prefs.getString("password", ""), Base64.NO_WRAP)), StandardCharsets.UTF_8);
            } else {
                password = "";
            }
        } catch (GeneralSecurityException | IOException | IllegalArgumentException ignored) {
            password = "";
            unreadablePassword = true;
        }
        // The type is stored as a boolean; a missing entry means SOCKS5.
        ProxyOptions.Type type = prefs.getBoolean("http", false)
                ? ProxyOptions.Type.HTTP : ProxyOptions.Type.SOCKS5;
        current = new ProxyOptions(type, prefs.getString("host", ""), prefs.getInt("port", 0),
                prefs.getString("login", ""), password,
                prefs.getBoolean("radio", false), prefs.getBoolean("external", false));
        try {
            // Only enabled sets touch routing. A valid set with a readable password is applied.
            // Anything else is marked unavailable, so the selected HTTPS traffic goes to the
            // unusable proxy rather than the system route.
            if (current.enabled()) {
                if (!unreadablePassword && current.error().isEmpty()) {
                    ProxyRouting.apply(current);
                } else {
                    ProxyRouting.unavailable(current);
                }
            }
        } catch (IOException ignored) {
            ProxyRouting.unavailable(current);
        }
    }

    ProxyOptions current() {
        return current;
    }

    boolean unreadablePassword() {
        return unreadablePassword;
    }

    /**
     * synchronized keeps concurrent saves apart. Invalid input throws IllegalArgumentException
     * before anything is written.
     */
    synchronized void save(ProxyOptions value) throws IOException, GeneralSecurityException {
        String error = value.error();
        if (!error.isEmpty()) throw new IllegalArgumentException(error);
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean("http", value.type == ProxyOptions.Type.HTTP)
                .putString("host", value.host)
                .putInt("port", value.port)
                .putString("login", value.login)
                .putBoolean("radio", value.radio)
                .putBoolean("external", value.external);
        // An empty password removes both entries, so the next load sees no password and skips
        // decryption.
        if (value.password.isEmpty()) {
            editor.remove("iv").remove("password");
        } else {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed in encrypt mode, so the cipher generates one, and it is stored for
            // decryption.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            editor.putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP));
            editor.putString("password", Base64.encodeToString(cipher.doFinal(
                    value.password.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP));
        }
        // Routing is applied before editor.apply(), so if it throws, nothing is written and
        // current keeps the old value.
        ProxyRouting.apply(value);
        editor.apply();
        current = value;
        unreadablePassword = false;
    }

    /**
     * Loads the key by alias, or creates it for GCM with no padding to match the cipher
     * transformation. A key that no longer matches leaves the stored password unreadable, which
     * the constructor flags.
     */
    private static SecretKey key() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

}
