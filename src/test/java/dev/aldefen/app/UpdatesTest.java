/*
 * Exercises the app's update flow under Robolectric through a Fixture whose phone is driven by
 * tapping labels, stepping named events and reading back its screen text and log. The tests cover
 * five cases: a manual check that downloads and verifies an APK, posts a notification and hands
 * the file to the installer through the app's content provider; a manifest whose SHA-256 was
 * changed; the scheduled job whose result must come back after a restart; the VPN resuming when
 * preferences say it was left running; and the provider's rules on which paths it serves.
 * UpdateManager keeps its state in static fields that outlive a test, so each test clears them
 * first and closes its fixture afterwards.
 */
package dev.aldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatesTest {
    /**
     * The installer's log line for the update APK served through the provider, which states a size
     * of 625 bytes and 625 bytes read, so the installer read the whole file through the content
     * URI.
     */
    private static final String INSTALLED = "установщик пакетов: content://dev.aldefen.app.updates/update/nox-0.3.41.apk"
            + " — nox-0.3.41.apk, 625 Б, прочитано 625 Б";
    private Fixture fixture;

    @Before public void freshProcess() {
        // Chained assignment empties all three static strings, so state left by an earlier test in
        // the same JVM cannot leak into the next one.
        UpdateManager.result = UpdateManager.path = UpdateManager.error = "";
        UpdateManager.busy = false;
    }

    @After public void close() throws Exception {
        // The provider test never builds a fixture, so fixture can be null here.
        if (fixture != null) fixture.close();
    }

    @Test public void aCheckDownloadsNotifiesAndInstallsThroughTheProvider() throws Exception {
        fixture = new Fixture();
        fixture.phone.tap("Обновления");
        fixture.phone.tap("Проверить обновления");
        assertTrue(fixture.phone.waitForText("Установлена 0.3.40 · На сервере 0.3.41", 5));
        String screen = fixture.phone.screen();
        assertTrue(screen.contains("Исправлено переподключение после смены сети."));
        assertTrue(screen.contains("Обновление скачано и проверено."));
        assertTrue(screen.contains("== уведомление: Обновление NOx > готово — Нажмите, чтобы подтвердить установку"));
        fixture.phone.step("pull", null);
        assertTrue(fixture.phone.waitForText("всплывающее сообщение: Доступно обновление", 5));
        fixture.phone.tap("Обзор");
        fixture.phone.tap("Обновление NOx > готово");
        assertTrue(fixture.phone.screen().contains("[ Обновления ] ◀"));
        assertTrue(fixture.phone.waitForText("[ Скачать и установить ]\n", 5));
        fixture.phone.tap("Скачать и установить");
        // Installing needs permission to install unknown apps; the app is expected to open that
        // settings screen first, and only after the "allow" step does the installer line appear in
        // the log.
        assertTrue(fixture.phone.screen().contains("открыт системный экран: android.settings.MANAGE_UNKNOWN_APP_SOURCES"));
        fixture.phone.step("allow", null);
        assertTrue(fixture.phone.log().contains(INSTALLED));
    }

    @Test public void aChecksumMismatchEndsInAnErrorAndNoInstall() throws Exception {
        File folder = Files.createTempDirectory("updates").toFile();
        Files.copy(new File("src/test/resources/updates/nox-0.3.41.apk").toPath(), new File(folder, "nox-0.3.41.apk").toPath());
        String manifest = new String(Files.readAllBytes(new File("src/test/resources/updates/manifest.json").toPath()), "UTF-8");
        Files.write(new File(folder, "manifest.json").toPath(),
                manifest.replaceAll("\"sha256\": \"[0-9a-f]+\"", "\"sha256\": \"" + "0".repeat(64) + "\"").getBytes("UTF-8"));
        fixture = new Fixture(Fixture.KEY, folder);
        fixture.phone.tap("Обновления");
        fixture.phone.tap("Проверить обновления");
        assertTrue(fixture.phone.waitForText("Обновление повреждено: размер или SHA-256 не совпали", 5));
        fixture.phone.tap("Обзор");
        fixture.phone.tap("Скачать и установить");
        // Tapping install again from the overview must show the same corruption error, as an
        // indented line, instead of starting the installer.
        assertTrue(fixture.phone.waitForText("  Обновление повреждено: размер или SHA-256 не совпали\n", 5));
        assertFalse(fixture.phone.screen().contains("установщик"));
        assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates/nox-0.3.41.apk").exists());
    }

    @Test public void theScheduledJobChecksAndTheResultIsRestoredAfterARestart() throws Exception {
        fixture = new Fixture();
        // Whatever ran at startup is wiped: the statics and the "updates" preferences are cleared
        // before the job step, so the restart below can only restore what the job itself stored.
        fixture.phone.waitFor(0.5);
        UpdateManager.result = UpdateManager.path = UpdateManager.error = "";
        fixture.phone.app.getSharedPreferences("updates", 0).edit().clear().commit();
        fixture.phone.step("job", null);
        assertTrue(fixture.phone.log().contains("задание 2101 выполнено"));
        assertTrue(UpdateManager.result.contains("\"available\":true"));
        // Only the in-memory result and path are cleared (error is kept), so the version line and
        // the "downloaded and verified" text after the restart must come from persisted state.
        UpdateManager.result = UpdateManager.path = "";
        fixture.phone.step("restart", null);
        fixture.phone.tap("Обновления");
        assertTrue(fixture.phone.waitForText("Установлена 0.3.40 · На сервере 0.3.41", 3));
        assertTrue(fixture.phone.waitForText("Обновление скачано и проверено.", 3));
    }

    @Test public void theVpnResumesWhenAnOlderVersionLeftItRunning() throws Exception {
        fixture = new Fixture();
        RuntimeEnvironment.getApplication().getSharedPreferences("updates", 0).edit()
                .putBoolean("resumeVPN", true).putInt("resumeVPNVersion", 33900).commit();
        fixture.phone.step("restart", null);
        assertTrue(fixture.phone.screen().contains("согласие на VPN"));
        fixture.phone.step("allow", null);
        assertTrue(fixture.phone.waitForText("● Туннель активен", 5));
    }

    @Test public void theProviderServesOnlyUpdateApksReadOnly() throws Exception {
        File updates = new File(RuntimeEnvironment.getApplication().getFilesDir(), "updates");
        updates.mkdirs();
        Files.write(new File(updates, "a.apk").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(updates, "notes.txt").toPath(), new byte[] {1});
        new File(updates, "sub").mkdirs();
        Files.write(new File(updates, "sub/b.apk").toPath(), new byte[] {1});
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri good = Uri.parse("content://dev.aldefen.app.updates/update/a.apk");
        // Column 0 holds the file name and column 1 its size, here the three bytes written above.
        try (Cursor cursor = resolver.query(good, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("a.apk", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        assertEquals(3, resolver.openInputStream(good).readAllBytes().length);
        // Each path breaks one rule: a non-APK file, a file in a subfolder, a wrong first segment,
        // a name of "..apk", a missing file and a percent-encoded "../" path. Every one must give
        // a null cursor and a FileNotFoundException on open.
        for (String path : new String[] {"update/notes.txt", "update/sub/b.apk", "other/a.apk", "update/..apk",
                "update/missing.apk", "update/%2E%2E%2Fupdates%2Fa.apk"}) {
            Uri bad = Uri.parse("content://dev.aldefen.app.updates/" + path);
            assertNull(path, resolver.query(bad, null, null, null, null));
            try {
                resolver.openInputStream(bad).close();
                fail(path);
            } catch (FileNotFoundException expected) {
            }
        }
        // Write access is refused with FileNotFoundException even for the valid APK URI.
        try {
            resolver.openOutputStream(good).close();
            fail("write mode");
        } catch (FileNotFoundException expected) {
        }
    }
}
