/*
 * Turns a profile link into checked connection fields, throwing an Exception whose message names
 * the first check that fails. parse accepts only the aldefen scheme with the profile host and a
 * query, reads the four parameters through parameter, and validates endpoint, key and the optional
 * IP with MainActivity's own checks; user is carried without any check.
 */
package dev.aldefen.app;

import android.net.Uri;

import java.net.URI;

/**
 * A connection profile as a link, a QR code or a file carries it:
 * aldefen://profile?endpoint=ENDPOINT&amp;key=KEY[&amp;ip=SERVER_IP][&amp;user=NAME], values
 * percent-encoded.
 */
final class ConnectionProfile {
    final String endpoint, token, bootstrap, user;

    private ConnectionProfile(String endpoint, String token, String bootstrap, String user) {
        this.endpoint = endpoint;
        this.token = token;
        this.bootstrap = bootstrap;
        this.user = user;
    }

    static ConnectionProfile parse(String text) throws Exception {
        Uri link = Uri.parse(text == null ? "" : text.trim());
        if (!"aldefen".equalsIgnoreCase(link.getScheme()) || !"profile".equalsIgnoreCase(link.getHost())
                || link.getEncodedQuery() == null)
            throw new Exception("Это не профиль подключения NOx >");
        // Uri.getQueryParameter decodes percent-escapes, and an absent parameter becomes "", so
        // the key check below also refuses a missing key.
        String endpoint = parameter(link, "endpoint"), token = parameter(link, "key");
        String bootstrap = parameter(link, "ip"), user = parameter(link, "user");
        URI uri;
        // A malformed endpoint becomes null and gets the same refusal as a non-HTTPS one.
        try { uri = new URI(endpoint); } catch (Exception e) { uri = null; }
        // The same checks that the connection page applies to these fields.
        if (uri == null || !MainActivity.connectionEndpoint(uri))
            throw new Exception("В профиле нет HTTPS-адреса сервера с путём подключения");
        if (!MainActivity.accessKey(token))
            throw new Exception("В профиле неверный ключ доступа");
        if (!bootstrap.isEmpty() && !MainActivity.literalIP(bootstrap))
            throw new Exception("IP сервера в профиле должен быть IP-адресом");
        return new ConnectionProfile(endpoint, token, bootstrap, user);
    }

    private static String parameter(Uri link, String name) {
        String value = link.getQueryParameter(name);
        return value == null ? "" : value.trim();
    }
}
