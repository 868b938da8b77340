/*
 * Checks importing a connection profile by link, by QR scan and from a file: the card it shows,
 * the values stored in SecretStore, the refusal messages from ConnectionProfile.parse, a size
 * limit on files, and the lock while the VPN is running.
 */
package dev.aldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The endpoint and user are percent-encoded because they hold ':' and '/' or non-ASCII
     * letters; the whole link stays ASCII, so its length in characters equals its length in bytes.
     */
    private static final String LINK = "aldefen://profile?endpoint=" + Uri.encode("https://vpn.example:8443/api/stream")
            + "&key=" + Fixture.KEY + "&ip=127.0.0.1&user=" + Uri.encode("Анна");
    private Fixture fixture;

    @After public void close() throws Exception {
        if (fixture != null) fixture.close();
    }

    @Test public void aLinkShowsTheCardAndImportsTheProfile() throws Exception {
        Phone phone = new Phone();
        phone.step("open", LINK);
        assertTrue(phone.screen().contains("Профиль подключения · Анна\n  https://vpn.example:8443/api/stream"));
        phone.tap("Импортировать профиль");
        SecretStore store = new SecretStore(phone.app);
        assertEquals("https://vpn.example:8443/api/stream", store.endpoint());
        // token() decrypts the sealed key, showing that the import went through seal.
        assertEquals(Fixture.KEY, store.token());
        assertEquals("127.0.0.1", store.bootstrap());
        assertTrue(phone.waitForText("Сервер  vpn.example", 1));
    }

    @Test public void aScannedCodeImportsTheSameWay() throws Exception {
        Phone phone = new Phone();
        phone.tap("Подключение");
        phone.tap("Сканировать QR-код");
        // Tapping the scan key only starts ProfileScanActivity; the scan step then hands the link
        // back as the scan result.
        assertTrue(phone.screen().contains("открыт системный экран: .ProfileScanActivity"));
        phone.step("scan", LINK);
        assertEquals("https://vpn.example:8443/api/stream", new SecretStore(phone.app).endpoint());
    }

    @Test public void badProfilesAreRefusedWithTheirMessages() throws Exception {
        Phone phone = new Phone();
        // One case per check in parse, in its order: wrong scheme, non-HTTPS endpoint, bad key,
        // non-IP address.
        String[][] cases = {
            {"https://vpn.example/api", "Это не профиль подключения NOx >"},
            {"aldefen://profile?endpoint=" + Uri.encode("http://vpn.example/api") + "&key=" + Fixture.KEY,
                "В профиле нет HTTPS-адреса сервера с путём подключения"},
            {"aldefen://profile?endpoint=" + Uri.encode("https://vpn.example/api") + "&key=short",
                "В профиле неверный ключ доступа"},
            {"aldefen://profile?endpoint=" + Uri.encode("https://vpn.example/api") + "&key=" + Fixture.KEY + "&ip=vpn.example",
                "IP сервера в профиле должен быть IP-адресом"},
        };
        for (String[] refusal : cases) {
            phone.step("open", refusal[0]);
            assertTrue(refusal[0], phone.screen().contains("  " + refusal[1] + "\n"));
        }
        File large = File.createTempFile("profile", ".txt");
        // Pads the link with spaces to 16385 bytes; parse would trim them, so the refusal can only
        // come from the file's size, and nothing must be stored.
        Files.write(large.toPath(), (LINK + " ".repeat(16385 - LINK.length())).getBytes("UTF-8"));
        phone.tap("Импорт профиля…");
        phone.step("pick", large.getPath());
        assertTrue(phone.screen().contains("  Профиль слишком большой\n"));
        assertEquals("", new SecretStore(phone.app).endpoint());
        Files.write(large.toPath(), LINK.getBytes("UTF-8"));
        phone.tap("Импорт профиля…");
        phone.step("pick", large.getPath());
        assertEquals("https://vpn.example:8443/api/stream", new SecretStore(phone.app).endpoint());
    }

    @Test public void importingWhileTheVpnRunsIsRefused() throws Exception {
        fixture = new Fixture();
        fixture.connect();
        // Gives the tunnel a second to start before the import attempts.
        fixture.phone.waitFor(1);
        fixture.phone.step("open", LINK);
        assertTrue(fixture.phone.screen().contains("[ Импортировать профиль ] (недоступно)"));
        fixture.phone.tap("Импорт профиля…");
        assertTrue(fixture.phone.screen().contains("  Сначала отключите VPN\n"));
        assertTrue(fixture.phone.screen().contains("[ Сканировать QR-код ] (недоступно)"));
        // The endpoint saved by the fixture must be untouched.
        assertTrue(new SecretStore(fixture.phone.app).endpoint().startsWith("https://localhost:"));
    }
}
