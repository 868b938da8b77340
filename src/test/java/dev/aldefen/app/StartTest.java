/*
 * Checks start-up: the application's onCreate rewrites a saved endpoint on the old host to the new
 * host and leaves other hosts alone, the main screen opens on the overview, and a page or tab
 * intent extra picks the first page shown.
 */
package dev.aldefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final NoxApplication app = (NoxApplication) RuntimeEnvironment.getApplication();

    @Test public void migratesTheOldEndpointAndOpensOnTheOverview() throws Exception {
        SharedPreferences connection = app.getSharedPreferences("connection", 0);
        // commit, not apply, so the value is written before onCreate runs again.
        connection.edit().putString("endpoint", "https://old-endpoint.example:8443/api/stream").commit();
        app.onCreate();
        assertEquals("https://new-endpoint.example:8443/api/stream", connection.getString("endpoint", ""));
        String screen = new Phone().screen();
        for (String text : new String[] {"[ Обзор ] ◀", "[ Подключение ]", "[ Исключения ]", "[ Обновления ]",
                "Отключено", "Сервер  new-endpoint.example", "[ ВКЛ. ]"})
            assertTrue(text, screen.contains(text));
    }

    @Test public void leavesHostsThatOnlyBeginWithTheOldName() {
        SharedPreferences connection = app.getSharedPreferences("connection", 0);
        // The host only starts with the old name, so the rewrite must not touch it.
        connection.edit().putString("endpoint", "https://old-endpoint.example.net/api").commit();
        app.onCreate();
        assertEquals("https://old-endpoint.example.net/api", connection.getString("endpoint", ""));
    }

    @Test public void opensThePageThatThePageOrTabExtraNames() {
        assertTrue(shows(open(new Intent().putExtra("page", "updates")), "Проверить обновления"));
        assertTrue(shows(open(new Intent().putExtra("page", "exceptions")), "Формат правил"));
        // Numeric tabs map to pages too: 6 to updates, 1 to the connection page with the scan key,
        // 3 to the overview with the speed test.
        assertTrue(shows(open(new Intent().putExtra("tab", 6)), "Проверить обновления"));
        assertTrue(shows(open(new Intent().putExtra("tab", 1)), "Сканировать QR-код"));
        View overview = open(new Intent().putExtra("tab", 3));
        assertTrue(shows(overview, "Тест скорости"));
        assertFalse(shows(overview, "Проверить обновления"));
    }

    private View open(Intent intent) {
        // setup runs the activity through create, start and resume, so the decor view holds the
        // laid-out page.
        return Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class))
                .setup().get().getWindow().getDecorView();
    }

    private static boolean shows(View view, String text) {
        return Phone.find(view, text) != null;
    }
}
