/*
 * Reads and writes the connection and exception settings in the private "connection"
 * SharedPreferences, and turns them into the engine's JSON configuration and the update manifest
 * address. Getters go through value, which reads either the live preferences or a snapshot made by
 * freeze, falling back to a default when a key is absent. The access key passes through seal on
 * save and token on read; both fetch or lazily create the Keystore AES key under KEY_ALIAS. Each
 * save method commits synchronously through write and throws when the commit fails.
 */
package dev.aldefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The saved connection settings in the "connection" preferences. The access key is kept only as
 * AES/GCM ciphertext under a key that lives in the Android Keystore.
 */
final class SecretStore {
    private static final String KEY_ALIAS = "connection-token";
    private static final String UPDATE_PATH = "/updates/manifest.json";
    private final SharedPreferences preferences;
    /** A frozen copy reads these values instead of the live preferences. */
    private final Map<String, ?> frozen;

    SecretStore(Context context) {
        this(context.getSharedPreferences("connection", Context.MODE_PRIVATE), null);
    }

    private SecretStore(SharedPreferences preferences, Map<String, ?> frozen) {
        this.preferences = preferences;
        this.frozen = frozen;
    }

    SecretStore freeze() {
        // The snapshot is taken once; later saves still go to the live preferences, but this
        // copy's getters keep returning the snapshot, so every read from it sees the same set of
        // values.
        return new SecretStore(preferences, new HashMap<>(preferences.getAll()));
    }

    @SuppressWarnings("unchecked")
    private <T> T value(String key, T fallback) {
        Object value = (frozen != null ? frozen : preferences.getAll()).get(key);
        return value == null ? fallback : (T) value;
    }

    String endpoint() { return value("endpoint", ""); }
    String dns() { return value("dns", "1.1.1.1"); }
    String bootstrap() { return value("bootstrap", ""); }
    String apps() { return value("apps", ""); }
    String sites() { return value("sites", ""); }
    boolean allowLAN() { return value("allowLAN", true); }
    String transport() { return value("transport", "http2"); }
    int udpDatagramBytes() { return value("udpDatagramBytes", 1400); }
    int connections() { return value("connections", 4); }
    int budget() { return value("budget", 250); }
    boolean refresh() { return value("refresh", true); }

    /** Throws when the stored ciphertext can't be decrypted, for example after the key was lost. */
    String token() throws Exception {
        String sealed = value("token", "");
        if (sealed.isEmpty()) return "";
        // Stored layout is Base64 of the IV followed by the ciphertext and the 16-byte GCM tag; a
        // 36-character key becomes 12 + 36 + 16 = 64 bytes, or 88 Base64 characters.
        byte[] data = Base64.decode(sealed, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // The first 12 bytes are the IV the encrypting cipher chose.
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, data, 0, 12));
        // doFinal verifies the tag, so an altered string or a different Keystore key throws
        // instead of returning wrong text.
        return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
    }

    private static SecretKey key() throws Exception {
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        // Reusing the alias keeps earlier ciphertexts readable; a new key is generated the first
        // time, or once the Keystore entry is gone, and then older tokens no longer decrypt.
        if (keys.containsAlias(KEY_ALIAS)) return (SecretKey) keys.getKey(KEY_ALIAS, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256).build());
        return generator.generateKey();
    }

    private static String seal(String token) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a fresh one for each seal; getIV reads it back so
        // it can be stored in front of the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cipher.getIV(), body = cipher.doFinal(token.getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(body, 0, data, iv.length, body.length);
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    private static void write(SharedPreferences.Editor editor) throws Exception {
        // commit writes synchronously and reports failure, which apply would not.
        if (!editor.commit()) throw new Exception("Не удалось записать настройки");
    }

    /**
     * The key is sealed while the edit is being built, so a Keystore failure throws before
     * anything is committed.
     */
    void save(String endpoint, String token, String dns, String bootstrap) throws Exception {
        write(preferences.edit().putString("endpoint", endpoint).putString("token", seal(token))
                .putString("dns", dns).putString("bootstrap", bootstrap));
    }

    void options(String apps, String sites, boolean allowLAN, int connections, int budget,
            boolean refresh, String transport, int udpDatagramBytes) throws Exception {
        write(preferences.edit().putString("apps", apps).putString("sites", sites)
                .putBoolean("allowLAN", allowLAN).putInt("connections", connections)
                .putInt("budget", budget).putBoolean("refresh", refresh)
                .putString("transport", transport).putInt("udpDatagramBytes", udpDatagramBytes));
    }

    void saveApps(String apps) throws Exception {
        write(preferences.edit().putString("apps", apps));
    }

    void saveSites(String sites, boolean allowLAN) throws Exception {
        write(preferences.edit().putString("sites", sites).putBoolean("allowLAN", allowLAN));
    }

    String signature() {
        return signature(apps(), sites(), allowLAN());
    }

    /** Blank lines, surrounding spaces and order don't change the exclusion set. */
    static String signature(String apps, String sites, boolean allowLAN) {
        // Example: apps " b\n\na\n", sites "Example.com" and LAN allowed give
        // "apps=a,b;sites=example.com;lan=true"; only the sites part is lowercased.
        return "apps=" + lines(apps) + ";sites=" + lines(sites).toLowerCase(java.util.Locale.ROOT)
                + ";lan=" + allowLAN;
    }

    private static String lines(String text) {
        TreeSet<String> set = new TreeSet<>();
        for (String line : text.split("[\\r\\n]+")) if (!line.trim().isEmpty()) set.add(line.trim());
        return String.join(",", set);
    }

    /** The engine's configuration, keyed as dev.aldefen.mobile.Configuration's fields. */
    String nativeConfig(String address, String directDNS) throws Exception {
        JSONArray rules = new JSONArray();
        // Each non-blank site line becomes one trimmed entry, in the user's order and with
        // duplicates kept, unlike signature.
        for (String line : sites().split("[\\r\\n]+")) if (!line.trim().isEmpty()) rules.put(line.trim());
        // token() decrypts here, so a lost Keystore key makes the whole build throw; the recovery
        // flag maps true to "refresh" and false to "off".
        return new JSONObject().put("Endpoint", endpoint()).put("Token", token())
                .put("BootstrapIP", address).put("TunDNS", dns()).put("DirectDNS", directDNS)
                .put("BlockLAN", !allowLAN()).put("Transport", transport())
                .put("UDPDatagramBytes", udpDatagramBytes()).put("TransportConnections", connections())
                .put("TCPRecovery", refresh() ? "refresh" : "off")
                .put("Sites", rules).put("BudgetMbps", budget()).toString();
    }

    /** The update manifest on the saved server, or "" while no https endpoint is saved. */
    String updateEndpoint() {
        try {
            URI uri = new URI(endpoint());
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null) return "";
            return new URI("https", null, uri.getHost(), uri.getPort(), UPDATE_PATH, null, null).toString();
        } catch (Exception e) {
            return "";
        }
    }
}
