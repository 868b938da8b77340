/*
 * Checks for, downloads and restores app updates, keeping the outcome in static fields shared
 * across threads: result holds the latest update JSON, path a verified APK and error the last
 * failure text. refresh is the network path, and a busy flag and owner token set under the class
 * lock let one run proceed and let only its owner cancel it. Completed runs persist endpoint,
 * result and check time to preferences. due() uses them to decide whether to check, and restore()
 * uses them to rebuild result and path.
 */
package dev.aldefen.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;

import dev.aldefen.mobile.Mobile;
import dev.aldefen.mobile.Protector;

import java.net.InetAddress;
import java.util.concurrent.atomic.AtomicBoolean;

/** One in-process updater; only one refresh runs at a time. */
final class UpdateManager {
    static final long INTERVAL = 60L * 60L * 1000L;
    static volatile String result = "", path = "", error = ""; static volatile boolean busy;
    /**
     * Incremented when an owned refresh ends, so a change means result, path or error may have
     * been updated.
     */
    static volatile long revision;
    private static final AtomicBoolean restoring = new AtomicBoolean();
    /**
     * Identity of the token passed to the running refresh; null when idle.
     */
    private static Object owner;
    /**
     * restore ignores cached manifests whose code is at or below this value.
     */
    private static final int MIN_LEGACY_CODE = 34_000;
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("updates", Context.MODE_PRIVATE);
    }
    static void checkOnStart(Context context) {
        Context app = context.getApplicationContext();
        new Thread(() -> {
            // The token stays within this thread and refresh, so cancel() from the job service
            // cannot stop this run.
            AtomicBoolean cancel = new AtomicBoolean();
            refresh(app, new SecretStore(app).bootstrap(), null, cancel, cancel);
        }, "update-startup").start();
    }
    static boolean due(Context context) {
        long last = prefs(context).getLong("checkedAt", 0);
        long now = System.currentTimeMillis();
        // Due when never checked (0), when the clock is earlier than the last check, after a full
        // hour, or when the endpoint changed; e.g. last 3,600,000 and now 7,199,999 differ by
        // 3,599,999, so not due unless the endpoint changed.
        return last == 0 || now < last || now - last >= INTERVAL
                || !new SecretStore(context).updateEndpoint().equals(prefs(context).getString("endpoint", ""));
    }
    static void restoreAsync(Context context) {
        // compareAndSet allows one cache-restore thread at a time, and nothing runs once result
        // has content.
        if (!result.isEmpty() || !restoring.compareAndSet(false, true)) return;
        Context app = context.getApplicationContext();
        new Thread(() -> {
            try { restore(app); } finally { restoring.set(false); }
        }, "update-cache").start();
    }
    static void restore(Context context) {
        // A live refresh owns result and path, so cached data must not overwrite them.
        if (busy) return;
        try {
            SharedPreferences preferences = prefs(context);
            if (!new SecretStore(context).updateEndpoint().equals(preferences.getString("endpoint", ""))) return;
            // With no stored entry the default JSON has no manifest, getJSONObject throws and the
            // catch leaves all state unchanged.
            org.json.JSONObject cached = new org.json.JSONObject(preferences.getString("result", "{}"));
            org.json.JSONObject manifest = cached.getJSONObject("manifest");
            if (manifest.optLong("code") <= MIN_LEGACY_CODE) return;
            cached.put("currentVersion", BuildConfig.VERSION_NAME);
            // result is published before the APK check, so the cached update appears even when its
            // file is missing or fails verification.
            result = cached.toString();
            org.json.JSONObject asset = cached.getJSONObject("manifest").getJSONObject("assets").getJSONObject("android");
            String fileName = asset.getString("file");
            // Only a bare .apk name passes: getName strips directories, so a name like a/b.apk
            // differs from its own name and is rejected.
            if (!new java.io.File(fileName).getName().equals(fileName) || !fileName.endsWith(".apk")) return;
            java.io.File file = new java.io.File(new java.io.File(context.getFilesDir(), "updates"), fileName);
            if (!file.isFile() || file.length() != asset.getLong("size")) return;
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            try (java.io.InputStream input = new java.io.FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                for (int read; (read = input.read(buffer)) != -1; ) digest.update(buffer, 0, read);
            }
            // Each byte is masked to 0–255 and printed as two lowercase hex digits, e.g. byte -1
            // becomes ff, giving 64 characters.
            StringBuilder hex = new StringBuilder(); for (byte b : digest.digest()) hex.append(String.format(java.util.Locale.ROOT, "%02x", b & 0xff));
            // busy is checked again because a refresh may have started while hashing.
            if (hex.toString().equals(asset.getString("sha256")) && !busy) path = file.getAbsolutePath();
        } catch (Exception ignored) { }
    }
    static boolean refresh(Context context, String mirror, Protector protector, Object token,
            AtomicBoolean cancel) {
        synchronized (UpdateManager.class) {
            // Of two concurrent callers only the first proceeds; a rejected call returns before
            // the try block, so its finally never touches the owner's state.
            if (busy || cancel.get()) return false;
            busy = true; owner = token; error = "";
        }
        try {
            String endpoint = new SecretStore(context).updateEndpoint();
            if (cancel.get()) return false;
            // An empty mirror means resolving the endpoint host here, through the active network
            // if one exists, otherwise the default resolver.
            if (mirror.isEmpty()) {
                String host = new java.net.URI(endpoint).getHost();
                if (host == null) throw new Exception("Некорректный адрес сервера");
                Network network = context.getSystemService(ConnectivityManager.class).getActiveNetwork();
                String selected = mirror;
                for (InetAddress address : network == null ? InetAddress.getAllByName(host) : network.getAllByName(host)) {
                    String value = address.getHostAddress();
                    if (value != null && !value.contains("%")) {
                        selected = value;
                        if (value.contains(".")) break;
                    }
                }
                if (selected.isEmpty()) throw new Exception("Не удалось разрешить домен сервера");
                mirror = selected;
            }
            // Cancellation is checked between network steps; a cancelled run returns false and
            // persists nothing.
            if (cancel.get()) return false;
            String json = Mobile.checkUpdate(endpoint, mirror, protector); org.json.JSONObject latest = new org.json.JSONObject(json); result = json;
            // A verified APK whose name differs from the new manifest's file is stale, so path is
            // cleared before downloading.
            if (latest.optBoolean("available") && !path.isEmpty() && !new java.io.File(path).getName().equals(
                    latest.getJSONObject("manifest").getJSONObject("assets").getJSONObject("android").getString("file")))
                path = "";
            if (cancel.get()) return false;
            if (latest.optBoolean("available")) {
                String downloaded = Mobile.downloadUpdate(endpoint, mirror, new java.io.File(context.getFilesDir(),
                    "updates").getAbsolutePath(), protector);
                if (cancel.get()) return false;
                // If the manifest changed during the download, the check repeats once; a name
                // matching the fresh manifest is kept with that JSON, otherwise the run fails and
                // asks for a retry.
                if (!new java.io.File(downloaded).getName().equals(latest.getJSONObject("manifest")
                        .getJSONObject("assets").getJSONObject("android").getString("file"))) {
                    json = Mobile.checkUpdate(endpoint, mirror, protector);
                    latest = new org.json.JSONObject(json);
                    if (!new java.io.File(downloaded).getName().equals(latest.getJSONObject("manifest")
                            .getJSONObject("assets").getJSONObject("android").getString("file")))
                        throw new Exception("Версия на сервере изменилась; проверка повторится позже");
                    result = json;
                }
                path = downloaded;
                long code = latest.getJSONObject("manifest").getLong("code");
                // Notifies once per manifest code, so later checks of the same release stay
                // silent.
                if (prefs(context).getLong("notifiedCode", 0) != code) {
                    notifyReady(context);
                    prefs(context).edit().putLong("notifiedCode", code).apply();
                }
            } else path = "";
            // Only completed runs get here, so after failure or cancellation checkedAt stays old
            // and due() keeps returning true.
            prefs(context).edit().putString("endpoint", endpoint).putString("result", json)
                    .putLong("checkedAt", System.currentTimeMillis()).apply();
            // Only a failed, uncancelled check asks for a retry.
            return false;
        } catch (Exception e) {
            // A cancelled run reports no error and no retry; other failures store their message or
            // a fallback text and return true.
            if (!cancel.get()) error = e.getMessage() == null ? "Не удалось проверить обновления" : e.getMessage();
            return !cancel.get();
        } finally {
            synchronized (UpdateManager.class) {
                if (owner == token) { owner = null; busy = false; revision++; }
            }
        }
    }
    static void cancel(Object token) {
        // Only the caller whose token started the running refresh can abort it; other tokens are
        // ignored.
        synchronized (UpdateManager.class) { if (owner == token) Mobile.cancelUpdate(); }
    }
    private static void notifyReady(Context context) {
        // Without the notification permission on API 33+, nothing is shown, yet refresh still
        // records notifiedCode, so that release is not announced later.
        if (Build.VERSION.SDK_INT >= 33 && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("updates", "Обновления AldeFen",
                NotificationManager.IMPORTANCE_DEFAULT));
        // Fixed request code and notification id 2 make a newer notification replace the previous
        // one, and FLAG_UPDATE_CURRENT refreshes the intent's extras.
        PendingIntent intent = PendingIntent.getActivity(context, 2,
                new Intent(context, MainActivity.class).putExtra("page", "updates"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(2, new Notification.Builder(context, "updates")
                .setSmallIcon(R.drawable.ic_stat_aldefen).setContentTitle("Обновление NOx > готово")
                .setContentText("Нажмите, чтобы подтвердить установку").setContentIntent(intent).setAutoCancel(true).build());
    }
}
