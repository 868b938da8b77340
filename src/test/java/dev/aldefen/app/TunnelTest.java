/*
 * Runs the tunnel service end to end against the fixture's server: connecting and disconnecting
 * from the page and the notification, revocation, a refused key, the health check, the CHECK
 * action's diagnosis in Mobile.snapshot, and a direct speed test with its stop key. Each test
 * builds its own Fixture, and close stops any tunnel still running and then the server.
 */
package dev.aldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dev.aldefen.mobile.Mobile;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.VpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    private Fixture fixture;

    @After public void close() throws Exception {
        fixture.close();
    }

    @Test public void connectsAndDisconnectsByPowerKeyAndNotification() throws Exception {
        fixture = new Fixture();
        fixture.connect();
        assertTrue(fixture.phone.waitForText("● Туннель активен", 5));
        assertTrue(fixture.phone.screen().contains("== уведомление: NOx > — Подключено — TCP, UDP и DNS через сервер [Отключиться]"));
        // Both tunnel addresses, IPv4 first and then IPv6, are handed to the VPN builder in this
        // order.
        assertEquals(Arrays.asList("10.89.0.2/32", "fd89:6d79:7670::2/128"), VpnBuilder.addresses);
        fixture.phone.tap("Отключиться");
        assertTrue(fixture.phone.waitForText("○ VPN выключен", 5));
        assertTrue(fixture.phone.screen().contains("  Отключено\n"));
        // After disconnecting, the service must be gone, not merely idle.
        assertEquals(null, fixture.phone.service("TunnelService"));
        fixture.phone.tap("Подключиться");
        assertTrue(fixture.phone.waitForText("● Туннель активен", 5));
        // Leaves the app's page before disconnecting again, so this tap reaches the notification's
        // button.
        fixture.phone.step("back", null);
        fixture.phone.tap("Отключиться");
        // The service leaves the foreground on the main thread after the tunnel is marked off.
        for (int i = 0; i < 50 && (TunnelService.running || fixture.phone.screen().contains("уведомление")); i++)
            fixture.phone.waitFor(0.1);
        assertFalse(TunnelService.running);
        assertFalse(fixture.phone.screen().contains("уведомление"));
    }

    @Test public void revocationEndsTheTunnel() throws Exception {
        fixture = new Fixture();
        fixture.connect();
        assertTrue(fixture.phone.waitForText("● Туннель активен", 5));
        ((TunnelService) fixture.phone.service("TunnelService")).onRevoke();
        assertTrue(fixture.phone.waitForText("○ VPN выключен", 5));
    }

    @Test public void aRefusedKeyLeavesTheTrafficBlocked() throws Exception {
        // The server expects another key, so the connection is refused; the service stays running
        // with traffic blocked rather than stopping.
        fixture = new Fixture("another-key-another-key-another-key", new File("src/test/resources/updates"));
        fixture.connect();
        assertTrue(fixture.phone.waitForText("! Трафик заблокирован", 5));
        assertTrue(fixture.phone.screen().contains("Сервер отклонил ключ доступа"));
        assertTrue(TunnelService.running);
    }

    @Test public void theHealthCheckTurnsDegradedWhenTheServerStops() throws Exception {
        fixture = new Fixture();
        fixture.connect();
        assertTrue(fixture.phone.waitForText("● Туннель активен", 5));
        ((TunnelService) fixture.phone.service("TunnelService")).checkHealth();
        // pump runs pending main-thread work, so the first, successful check's result reaches the
        // screen.
        fixture.phone.pump();
        assertTrue(fixture.phone.screen().contains("● Туннель активен"));
        // With the server gone, the next check must report an unstable link within 5 s.
        fixture.server.stop(0);
        ((TunnelService) fixture.phone.service("TunnelService")).checkHealth();
        assertTrue(fixture.phone.waitForText("! Связь нестабильна", 5));
    }

    @Test public void theCheckActionRecordsItsOutcome() throws Exception {
        fixture = new Fixture();
        // CHECK runs without a tunnel; its outcome is read from Mobile.snapshot, once with the
        // server up and once after it stops.
        fixture.phone.step("service", TunnelService.CHECK);
        fixture.phone.waitFor(1);
        assertTrue(Mobile.snapshot().contains("Диагностика: TLS 1.3, транспорт и авторизация в порядке"));
        fixture.server.stop(0);
        fixture.phone.step("service", TunnelService.CHECK);
        fixture.phone.waitFor(1);
        assertTrue(Mobile.snapshot().contains("Диагностика: Сервер недоступен"));
    }

    @Test public void aDirectSpeedTestEndsInAResultAndStopCancelsIt() throws Exception {
        fixture = new Fixture();
        fixture.phone.tap("Обзор");
        fixture.phone.tap("Тест скорости");
        fixture.phone.tap("Запустить тест");
        fixture.phone.waitFor(0.5);
        assertTrue(fixture.phone.screen().contains("[ Остановить тест ]\n"));
        // Waits up to 8 s for the finished result line, with the start key back.
        assertTrue(fixture.phone.waitForText(" Мбит/с\n  [ Запустить тест ]\n", 8));
        assertTrue(fixture.phone.screen().matches("(?s).*↓ [0-9.]+ / ↑ [0-9.]+ Мбит/с.*"));
        // A second run is stopped after 0.5 s and must end as a stopped measurement.
        fixture.phone.tap("Запустить тест");
        fixture.phone.waitFor(0.5);
        fixture.phone.tap("Остановить тест");
        assertTrue(fixture.phone.waitForText("Замер не удался: остановлен", 5));
    }
}
