/*
 * Checks the connection page's save and connect paths: saved values come back after a restart with
 * the key masked and held only in encrypted form, and each invalid field blocks connecting with
 * its own message.
 */
package dev.aldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String KEY = Fixture.KEY;

    @Test public void savedSettingsComeBackAndTheKeyIsStoredEncrypted() throws Exception {
        Phone phone = new Phone();
        phone.tap("Подключение");
        phone.type("HTTPS-адрес подключения", "https://vpn.example:8443/api/stream");
        phone.type("Ключ доступа", KEY);
        phone.type("DNS через сервер", "9.9.9.9");
        phone.type("IP сервера — необязательно", "127.0.0.1");
        phone.type("Общий входящий бюджет, Мбит/с (0 — без лимита)", "100");
        phone.tap("Сохранить");
        // Once saved and unchanged, the save button reads as saved and is disabled.
        assertTrue(phone.screen().contains("[ Сохранено ✓ ] (недоступно)"));
        phone.step("restart", null);
        String screen = phone.screen();
        // The key field shows one bullet per character, 36 here.
        for (String text : new String[] {"https://vpn.example:8443/api/stream", "•".repeat(KEY.length()),
                "9.9.9.9", "127.0.0.1", "100", "▼ 4"})
            assertTrue(text, screen.contains(text));
        assertEquals(KEY, new SecretStore(phone.app).token());
        File preferences = new File(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir,
                "shared_prefs/connection.xml");
        // Reads the raw preferences XML: the host appears in plain text and the key does not,
        // because save stores it sealed.
        String stored = new String(Files.readAllBytes(preferences.toPath()), "UTF-8");
        assertTrue(stored.contains("vpn.example"));
        assertFalse(stored.contains(KEY));
    }

    @Test public void refusesSettingsThatDoNotPassTheChecks() throws Exception {
        Phone phone = new Phone();
        // Each case names a field, a bad value and the message it must produce; for the unknown
        // package the message is the package name itself.
        String[][] cases = {
            {"HTTPS-адрес подключения", "http://vpn.example/api", "Нужен HTTPS-адрес сервера с путём подключения"},
            {"HTTPS-адрес подключения", "https://vpn.example", "Нужен HTTPS-адрес сервера с путём подключения"},
            {"Ключ доступа", "short-key", "Проверьте ключ доступа"},
            {"Ключ доступа", KEY + " " + KEY, "Проверьте ключ доступа"},
            {"DNS через сервер", "dns.example", "DNS и IP сервера должны быть IP-адресами"},
            {"IP сервера — необязательно", "vpn.example", "DNS и IP сервера должны быть IP-адресами"},
            {"Общий входящий бюджет, Мбит/с (0 — без лимита)", "1001", "Бюджет должен быть от 0 до 1000"},
            {"Приложения", "com.example.unknown", "com.example.unknown"},
            {"Приложения", "dev.aldefen.app", "Сам NOx > нельзя исключить"},
        };
        // Every pass first refills all fields with valid values and empties the app list, so only
        // the one bad value can fail the connect.
        for (String[] refusal : cases) {
            phone.tap("Подключение");
            phone.type("HTTPS-адрес подключения", "https://vpn.example/api/stream");
            phone.type("Ключ доступа", KEY);
            phone.type("DNS через сервер", "1.1.1.1");
            phone.type("IP сервера — необязательно", "");
            phone.type("Общий входящий бюджет, Мбит/с (0 — без лимита)", "250");
            phone.tap("Исключения");
            phone.type("Приложения", "");
            // The app list is on the exceptions page, so the other cases switch back to the
            // connection page before typing.
            if (!refusal[0].equals("Приложения")) phone.tap("Подключение");
            phone.type(refusal[0], refusal[1]);
            phone.tap("Подключиться");
            assertTrue(refusal[1], phone.screen().contains("  " + refusal[2] + "\n"));
            // A refusal must leave no tunnel service running.
            assertFalse(TunnelService.running);
        }
    }
}
