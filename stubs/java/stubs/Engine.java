// Stand-in for the native engine (the Go library behind dev.aldefen.mobile.Mobile): a Robolectric
// shadow whose static methods replace the natives that the app calls. It speaks plain HTTP to the
// server stand-in (stubs.Server) at the given address and the endpoint's port; TLS, the tunnel's
// packet forwarding and socket protection are the real engine's part and are not done here.
package stubs;

import dev.aldefen.app.BuildConfig;
import dev.aldefen.mobile.Mobile;
import dev.aldefen.mobile.Protector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Keeps one engine state in static fields guarded by the class lock: configure stores the settings
 * after checking the endpoint, key, transport and site rules, and startSession, diagnose and speed
 * refuse to run unless the endpoint and key they are given match those stored settings.
 * beginSession hands out a new session number, and startSession must still hold it both before and
 * after its POST, so a cancelSession or stopSession in between makes it fail; check works only
 * once a session is established. Traffic counters grow with each counted request and speed phase,
 * speed results pile up until reset, and snapshot reports all of it as one JSON text.
 */
@Implements(value = Mobile.class, isInAndroidSdk = false)
public final class Engine {
    private static final long PHASE_MILLIS = 2_000, PHASE_BYTES = 1L << 30;
    private static String state = "disconnected", detail = "";
    private static JSONArray events = new JSONArray();
    private static File history;
    private static JSONObject config;
    private static long lastSession, live, started, uploaded, downloaded;
    private static boolean established;
    private static final JSONObject speed = new JSONObject();
    private static volatile boolean speedCancelled, updateCancelled;

    @Resetter public static synchronized void reset() {
        state = "disconnected"; detail = ""; events = new JSONArray(); history = null; config = null;
        live = started = uploaded = downloaded = 0; established = false;
        speed.remove("running"); speed.remove("progress"); speed.remove("results"); speed.remove("error");
    }

    @Implementation protected static synchronized void setState(String value, String text) {
        state = value; detail = text;
    }

    @Implementation protected static synchronized void configureHistory(String path) throws Exception {
        File file = new File(path);
        events = file.exists() ? new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
                : new JSONArray();
        history = file;
    }

    @Implementation protected static synchronized void recordEvent(String stage, String text) throws Exception {
        events.put(new JSONObject().put("time", System.currentTimeMillis()).put("stage", stage).put("detail", text));
        if (history == null) return;
        try { Files.write(history.toPath(), events.toString().getBytes(StandardCharsets.UTF_8)); }
        catch (IOException ignored) { }
    }

    @Implementation protected static void diagnosticFailure(String error) throws Exception {
        recordEvent("error", "Диагностика: " + error);
    }

    @Implementation protected static synchronized long beginSession() {
        live = ++lastSession;
        established = false;
        return live;
    }

    @Implementation protected static synchronized void cancelSession(long session) {
        if (session == live) { live = 0; established = false; }
    }

    @Implementation protected static void stopSession(long session) { cancelSession(session); }

    @Implementation protected static synchronized void endSession() throws Exception {
        live = 0; established = false; started = 0;
        state = "disconnected"; detail = "Отключено";
        recordEvent("info", "Сеанс завершён");
    }

    @Implementation protected static void configure(String json) throws Exception {
        JSONObject next = new JSONObject(json);
        URI endpoint = new URI(next.optString("Endpoint"));
        if (!"https".equals(endpoint.getScheme()) || endpoint.getHost() == null)
            throw new Exception("Нужен HTTPS-адрес сервера");
        if (next.optString("Token").length() < 32) throw new Exception("Ключ доступа слишком короткий");
        if (!next.optString("Transport").matches("http2|udp-v14")) throw new Exception("Неизвестный транспорт");
        JSONArray rules = next.optJSONArray("Sites");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            String error = Sites.check(rules.getString(i));
            if (!error.isEmpty()) throw new Exception("Правило «" + rules.getString(i) + "»: " + error);
        }
        synchronized (Engine.class) { config = next; }
    }

    @Implementation protected static String analyzeSites(String json) throws Exception {
        JSONArray lines = new JSONArray(json), answer = new JSONArray();
        for (int i = 0; i < lines.length(); i++) answer.put(Sites.check(lines.optString(i)));
        return answer.toString();
    }

    private static void requireConfig(String endpoint, String token) throws Exception {
        synchronized (Engine.class) {
            if (config == null || !config.optString("Endpoint").equals(endpoint)
                    || !config.optString("Token").equals(token)) throw new Exception("Движок не настроен");
        }
    }

    /** The server's URL for the endpoint's path plus a suffix, at address and the endpoint's port. */
    private static URL url(String endpoint, String address, String suffix) throws Exception {
        URI uri = new URI(endpoint);
        String host = address.contains(":") ? "[" + address + "]" : address;
        int port = uri.getPort() == -1 ? 443 : uri.getPort();
        return new URL("http://" + host + ":" + port + uri.getRawPath() + suffix);
    }

    private static HttpURLConnection open(URL url, String token, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5_000);
        connection.setReadTimeout(10_000);
        connection.setRequestMethod(method);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        return connection;
    }

    /** One request; the answer's body, after counting the bytes exchanged in the live session. */
    private static String exchange(URL url, String token, String method, boolean count) throws Exception {
        HttpURLConnection connection = open(url, token, method);
        int code;
        try { code = connection.getResponseCode(); }
        catch (IOException e) { throw new Exception("Сервер недоступен: " + url.getHost() + ":" + url.getPort()); }
        if (code == 401 || code == 403) throw new Exception("Сервер отклонил ключ доступа");
        if (code != 200) throw new Exception("Сервер ответил " + code);
        byte[] body;
        try (InputStream in = connection.getInputStream()) { body = in.readAllBytes(); }
        if (count) synchronized (Engine.class) {
            uploaded += url.getFile().length() + 64;
            downloaded += body.length + 64;
        }
        return new String(body, StandardCharsets.UTF_8);
    }

    @Implementation protected static void startSession(long fd, String endpoint, String token, String address,
            Protector protector, long session) throws Exception {
        requireConfig(endpoint, token);
        synchronized (Engine.class) { if (session != live) throw new Exception("Сеанс отменён"); }
        exchange(url(endpoint, address, "/session"), token, "POST", false);
        synchronized (Engine.class) {
            if (session != live) throw new Exception("Сеанс отменён");
            established = true; started = System.currentTimeMillis(); uploaded = downloaded = 0;
            recordEvent("info", "Сеанс установлен с " + address);
        }
    }

    @Implementation protected static void check() throws Exception {
        String endpoint, token, address;
        synchronized (Engine.class) {
            if (!established || config == null) throw new Exception("Нет активного сеанса");
            endpoint = config.optString("Endpoint"); token = config.optString("Token"); address = config.optString("BootstrapIP");
        }
        exchange(url(endpoint, address, "/check"), token, "GET", true);
    }

    @Implementation protected static void diagnose(String endpoint, String token, String address, Protector protector)
            throws Exception {
        requireConfig(endpoint, token);
        exchange(url(endpoint, address, "/check"), token, "GET", false);
    }

    @Implementation protected static void cancelSpeed() { speedCancelled = true; }

    @Implementation protected static void speed(String endpoint, String token, String address, String mode,
            Protector protector) throws Exception {
        requireConfig(endpoint, token);
        speedCancelled = false;
        synchronized (Engine.class) {
            if ("tun".equals(mode) && !established) throw new Exception("Туннель не подключён");
            speed.put("running", true).remove("progress");
            speed.put("error", "");
        }
        try {
            double down = phase("download", url(endpoint, address, "/speed?bytes=" + PHASE_BYTES), token);
            double up = phase("upload", url(endpoint, address, "/speed"), token);
            synchronized (Engine.class) {
                JSONObject result = new JSONObject().put("download", new JSONObject().put("mbps", down))
                        .put("upload", new JSONObject().put("mbps", up));
                if ("udp-v14".equals(config.optString("Transport")))
                    result.put("udpDatagramBytes", config.optInt("UDPDatagramBytes"));
                JSONArray results = speed.optJSONArray("results");
                speed.put("results", (results == null ? new JSONArray() : results).put(result));
            }
        } catch (Exception e) {
            synchronized (Engine.class) { speed.put("error", "Замер не удался: " + e.getMessage()); }
            throw e;
        } finally {
            synchronized (Engine.class) { speed.put("running", false).remove("progress"); }
        }
    }

    /** Moves bytes for at most PHASE_MILLIS and PHASE_BYTES, publishing progress; returns Mbit/s. */
    private static double phase(String name, URL url, String token) throws Exception {
        boolean upload = name.equals("upload");
        HttpURLConnection connection = open(url, token, upload ? "POST" : "GET");
        long begin = System.nanoTime(), moved = 0;
        byte[] buffer = new byte[64 * 1024];
        try {
            InputStream in = null;
            OutputStream out = null;
            if (upload) { connection.setDoOutput(true); connection.setChunkedStreamingMode(buffer.length); out = connection.getOutputStream(); }
            else {
                if (connection.getResponseCode() == 401) throw new Exception("Сервер отклонил ключ доступа");
                in = connection.getInputStream();
            }
            while (moved < PHASE_BYTES && System.nanoTime() - begin < PHASE_MILLIS * 1_000_000) {
                if (speedCancelled) throw new Exception("остановлен");
                int n = buffer.length;
                if (upload) out.write(buffer); else if ((n = in.read(buffer)) < 0) break;
                moved += n;
                progress(name, begin, moved);
            }
            if (upload) { out.close(); if (connection.getResponseCode() != 200) throw new Exception("Сервер ответил " + connection.getResponseCode()); }
            else in.close();
        } catch (IOException e) {
            throw new Exception("сервер недоступен");
        } finally {
            connection.disconnect();
        }
        synchronized (Engine.class) { if (upload) uploaded += moved; else downloaded += moved; }
        return progress(name, begin, moved);
    }

    private static synchronized double progress(String name, long begin, long moved) throws Exception {
        double seconds = Math.max(1e-3, (System.nanoTime() - begin) / 1e9), mbps = moved * 8 / seconds / 1e6;
        speed.put("progress", new JSONObject().put("phase", name).put("seconds", seconds).put("mbps", mbps));
        return mbps;
    }

    @Implementation protected static synchronized String snapshot() throws Exception {
        double uptime = established && started > 0 ? (System.currentTimeMillis() - started) / 1000.0 : 0;
        return new JSONObject().put("state", state).put("detail", detail).put("uptimeSeconds", (long) uptime)
                .put("uploaded", uploaded).put("downloaded", downloaded)
                .put("uploadRate", uptime > 0 ? uploaded / uptime : 0)
                .put("downloadRate", uptime > 0 ? downloaded / uptime : 0)
                .put("speed", new JSONObject(speed.toString())).put("events", events).toString();
    }

    @Implementation protected static String checkUpdate(String endpoint, String mirror, Protector protector)
            throws Exception {
        JSONObject manifest = new JSONObject(exchange(url(endpoint, mirror, ""), null, "GET", false));
        return new JSONObject().put("available", manifest.optLong("code") > BuildConfig.VERSION_CODE)
                .put("currentVersion", BuildConfig.VERSION_NAME).put("manifest", manifest).toString();
    }

    @Implementation protected static void cancelUpdate() { updateCancelled = true; }

    @Implementation protected static String downloadUpdate(String endpoint, String mirror, String destDir,
            Protector protector) throws Exception {
        updateCancelled = false;
        URL manifestURL = url(endpoint, mirror, "");
        JSONObject asset = new JSONObject(exchange(manifestURL, null, "GET", false))
                .getJSONObject("assets").getJSONObject("android");
        String name = asset.getString("file");
        if (!name.endsWith(".apk") || !new File(name).getName().equals(name)) throw new Exception("Некорректное имя обновления");
        File directory = new File(destDir), file = new File(directory, name);
        directory.mkdirs();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        HttpURLConnection connection = open(new URL(manifestURL, name), null, "GET");
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int n; (n = in.read(buffer)) >= 0; ) {
                if (updateCancelled) throw new Exception("Загрузка обновления отменена");
                digest.update(buffer, 0, n);
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            file.delete();
            throw e instanceof IOException ? new Exception("Не удалось скачать обновление") : e;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format("%02x", b & 0xff));
        if (file.length() != asset.getLong("size") || !hex.toString().equals(asset.getString("sha256"))) {
            file.delete();
            throw new Exception("Обновление повреждено: размер или SHA-256 не совпали");
        }
        return file.getAbsolutePath();
    }

    /** The engine's site-rule grammar. */
    static final class Sites {
        private static final String DOMAIN = "(?i)([a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z]([a-z0-9-]{0,61}[a-z0-9])?";

        /** "" for a valid rule or a blank line, else what is wrong with it. */
        static String check(String line) {
            String rule = line.trim();
            if (rule.isEmpty()) return "";
            if (rule.contains("://")) return "уберите схему (https://)";
            int slash = rule.indexOf('/');
            if (slash >= 0) {
                String prefix = rule.substring(slash + 1);
                int bits = address(rule.substring(0, slash));
                if (bits == 0) return "уберите путь: нужен домен, IP-адрес или подсеть";
                return prefix.matches("[0-9]{1,3}") && Integer.parseInt(prefix) <= bits ? "" : "неверная длина префикса подсети";
            }
            if (address(rule) > 0) return "";
            if (rule.matches(".*:[0-9]+")) return "уберите порт";
            if (rule.length() <= 253 && rule.matches(DOMAIN)) return "";
            return "неверный домен или IP-адрес";
        }

        /** 32 or 128 for an IPv4 or IPv6 literal, 0 otherwise; never looks a name up. */
        private static int address(String value) {
            if (value.matches("([0-9]{1,3}\\.){3}[0-9]{1,3}")) {
                for (String part : value.split("\\.")) if (Integer.parseInt(part) > 255) return 0;
                return 32;
            }
            if (!value.contains(":") || !value.matches("[0-9a-fA-F:.]+")) return 0;
            try { return InetAddress.getByName(value).getAddress().length == 16 ? 128 : 0; }
            catch (Exception e) { return 0; }
        }
    }
}
