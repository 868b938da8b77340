/*
 * At startup, rewrites a saved endpoint on the old host to the new host, keeping the scheme, port
 * and path.
 */
package dev.aldefen.app;

import android.app.Application;
import android.content.SharedPreferences;

import java.util.regex.Pattern;

public final class NoxApplication extends Application {
    /**
     * Matches only at the start, case-insensitively, and only for https. The host must be followed
     * by an optional port and then a slash or the end, so a longer host sharing the prefix is left
     * alone.
     */
    private static final Pattern LEGACY_ENDPOINT = Pattern.compile(
            "\\A(https://)old-endpoint\\.example(?=(?::[0-9]+)?(?:/|\\z))",
            Pattern.CASE_INSENSITIVE);

    @Override
    public void onCreate() {
        super.onCreate();
        migrateProfile(getSharedPreferences("connection", MODE_PRIVATE));
    }

    /**
     * A missing value reads as empty and never matches. The preference is written only when
     * something changed.
     */
    static void migrateProfile(SharedPreferences preferences) {
        String endpoint = preferences.getString("endpoint", "");
        String migrated = LEGACY_ENDPOINT.matcher(endpoint).replaceFirst("$1new-endpoint.example");
        if (!endpoint.equals(migrated)) {
            preferences.edit().putString("endpoint", migrated).apply();
        }
    }
}
