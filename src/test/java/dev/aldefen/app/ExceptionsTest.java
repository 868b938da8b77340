/*
 * Drives the exceptions page through Phone: site rules are marked and reported as they are typed,
 * a valid draft is saved after a pause and restored after a restart, the app picker writes its
 * choice, and an edited app list offers a reconnect that the VPN builder then applies. Only the
 * reconnect test builds a Fixture, so close skips the others.
 */
package dev.aldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.VpnBuilder;

@RunWith(RobolectricTestRunner.class)
public class ExceptionsTest {
    private Fixture fixture;

    @After public void close() throws Exception {
        if (fixture != null) fixture.close();
    }

    @Test public void aBadRuleIsMarkedAndReported() throws Exception {
        Phone phone = new Phone();
        phone.tap("Исключения");
        phone.type("Сайты и локальная сеть", "example.com\nhttps://bad.example/path\n10.0.0.0/33\nfd00::/8");
        String screen = phone.screen();
        assertTrue(screen.contains("Ошибки в строках 2, 3: уберите схему (https://)"));
        assertTrue(screen.contains("[ Исключения: требуется внимание ]"));
        EditText sites = phone.field("Сайты и локальная сеть");
        ForegroundColorSpan[] marks = sites.getText().getSpans(0, sites.length(), ForegroundColorSpan.class);
        // Exactly two spans means nothing but the refused lines is coloured, and the checks that
        // follow pin each span to its whole line.
        assertEquals(2, marks.length);
        assertEquals("https://bad.example/path", span(sites.getText(), marks[0]));
        assertEquals("10.0.0.0/33", span(sites.getText(), marks[1]));
        // Retyping valid rules must clear the old marks and drop the attention tag from the tab
        // label.
        phone.type("Сайты и локальная сеть", "example.com\n10.0.0.0/8");
        assertEquals(0, sites.getText().getSpans(0, sites.length(), ForegroundColorSpan.class).length);
        assertTrue(phone.screen().contains("[ Исключения ]"));
    }

    private static String span(Spanned text, Object mark) {
        return text.subSequence(text.getSpanStart(mark), text.getSpanEnd(mark)).toString();
    }

    @Test public void aFixedDraftIsSavedAfterTheDelayAndComesBack() throws Exception {
        Phone phone = new Phone();
        phone.tap("Исключения");
        phone.type("Сайты и локальная сеть", "example.com\n192.168.1.0/24");
        // Nothing is stored right after typing; the draft is written only once 0.6 s of simulated
        // time have passed.
        assertEquals("", new SecretStore(phone.app).sites());
        phone.waitFor(0.6);
        assertEquals("example.com\n192.168.1.0/24", new SecretStore(phone.app).sites());
        // The LAN switch is stored at once, with no delay.
        phone.tap("Локальная сеть напрямую");
        assertEquals(false, new SecretStore(phone.app).allowLAN());
        phone.step("restart", null);
        String screen = phone.screen();
        // After a restart the screen renders newlines inside the field as ⏎.
        assertTrue(screen.contains("example.com⏎192.168.1.0/24"));
        assertTrue(screen.contains("[ ] Локальная сеть напрямую"));
    }

    @Test public void thePickersChoiceLandsInTheAppsField() throws Exception {
        Phone phone = new Phone();
        phone.install("com.example.maps", "Карты");
        phone.install("com.example.mail", "Почта");
        phone.tap("Исключения");
        phone.tap("+  Выбрать приложения…");
        phone.waitFor(0.3);
        assertTrue(phone.screen().contains("Выбрано: 0 · Найдено: 2"));
        // The lowercase query still matches the capitalised label, leaving one of the two
        // installed apps.
        phone.type("Поиск по названию или пакету", "карт");
        assertTrue(phone.screen().contains("Выбрано: 0 · Найдено: 1"));
        phone.tap("Карты");
        phone.tap("Применить");
        assertEquals("com.example.maps", new SecretStore(phone.app).apps());
        assertTrue(phone.screen().contains("✎ (org.mozilla.firefox) com.example.maps"));
    }

    @Test public void changedRulesOfferAReconnectThatAppliesThem() throws Exception {
        fixture = new Fixture();
        fixture.phone.install("com.example.maps", "Карты");
        fixture.connect();
        assertTrue(fixture.phone.waitForText("● Туннель активен", 5));
        fixture.phone.tap("Исключения");
        assertFalse(fixture.phone.screen().contains("Переподключиться"));
        fixture.phone.type("Приложения", "com.example.maps");
        assertTrue(fixture.phone.screen().contains("Изменения вступят в силу после переподключения"));
        fixture.phone.tap("Переподключиться");
        // Polls for up to 50 × 0.1 s until the reconnect reaches the VPN builder's excluded list.
        for (int i = 0; i < 50 && !VpnBuilder.excluded.contains("com.example.maps"); i++) fixture.phone.waitFor(0.1);
        assertEquals("[com.example.maps]", VpnBuilder.excluded.toString());
        assertTrue(fixture.phone.waitForText("Подключено — TCP, UDP и DNS через сервер [Отключиться]", 5));
        // The reconnect prompt can linger briefly after connecting again, so it is polled away for
        // up to 2 s.
        for (int i = 0; i < 20 && fixture.phone.screen().contains("Переподключ"); i++) fixture.phone.waitFor(0.1);
        assertFalse(fixture.phone.screen().contains("Переподключ"));
    }
}
