/*
 * Each accessor reads or writes one key through prefs(), which chooses the backing store on first
 * use and keeps it for the life of the process. The API base is checked against an allow-list both
 * on write and on read, so getApiBase yields only an accepted origin or the default. Missing keys
 * fall back to per-getter defaults: empty strings, geo providers on, every other flag off, and a
 * nudge timestamp of 0.
 */
package ru.zalnevia.field;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.util.Locale;

/**
 * Join token, geo and battery flags — зашифрованы (AES256-GCM + ключ в Android Keystore),
 * при недоступности шифрования — обычные prefs.
 * Старые plaintext-prefs переносятся и затем очищаются.
 */
final class FieldPrefs {

    private FieldPrefs() {}

    private static final String TAG = "ZalneviaFieldPrefs";
    private static final String PREFS_ENC = "zalnevia_field_native_enc";
    private static final String PREFS_LEGACY = "zalnevia_field_native";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_API_BASE = "api_base";
    private static final String KEY_CONNECTED = "connected";
    private static final String KEY_GPS = "geo_gps";
    private static final String KEY_NETD = "geo_netd";
    private static final String KEY_LAST_KMZ_URI = "last_kmz_uri";
    private static final String KEY_BG_ALLOWED = "bg_allowed";
    private static final String KEY_BATTERY_PROMPT_DONE = "battery_prompt_done";
    private static final String KEY_LAST_BATTERY_NUDGE_AT = "last_battery_nudge_at";
    private static final String KEY_OPERATION_ID = "operation_id";
    private static final String KEY_ANONYMOUS = "anonymous";

    /**
     * Null until the first prefs() call; volatile so a store published by one thread is seen fully
     * by other threads without taking the lock.
     */
    @Nullable
    private static volatile SharedPreferences cached;

    /**
     * Double-checked locking: the fast path reads the field once, and the re-check under the lock
     * stops two threads from both opening stores and migrating. The choice is never revisited in
     * this process, so a failed encrypted open means plaintext until restart; a later process that
     * opens encryption then runs migration on those values.
     */
    private static SharedPreferences prefs(Context ctx) {
        SharedPreferences p = cached;
        if (p != null) return p;
        synchronized (FieldPrefs.class) {
            if (cached != null) return cached;
            // The application context is used so the cached store holds no reference to a
            // shorter-lived context.
            Context app = ctx.getApplicationContext();
            SharedPreferences enc = openEncrypted(app);
            if (enc != null) {
                migrateFromLegacy(app, enc);
                cached = enc;
                return cached;
            }
            cached = app.getSharedPreferences(PREFS_LEGACY, Context.MODE_PRIVATE);
            return cached;
        }
    }

    /**
     * Any exception during key creation or file opening yields null, which prefs() takes as the
     * signal to use plaintext.
     */
    @Nullable
    private static SharedPreferences openEncrypted(Context app) {
        try {
            MasterKey key = new MasterKey.Builder(app)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build();
            return EncryptedSharedPreferences.create(
                app,
                PREFS_ENC,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (Exception e) {
            Log.w(TAG, "encrypted prefs unavailable, falling back", e);
            return null;
        }
    }

    private static void migrateFromLegacy(Context app, SharedPreferences enc) {
        SharedPreferences legacy = app.getSharedPreferences(PREFS_LEGACY, Context.MODE_PRIVATE);
        if (legacy.getAll().isEmpty()) return;
        // If the encrypted store already holds a token or API base, it is treated as
        // authoritative: the plaintext values are discarded without being copied, so they cannot
        // overwrite what is already there.
        if (enc.contains(KEY_TOKEN) || enc.contains(KEY_API_BASE)) {
            legacy.edit().clear().apply();
            return;
        }
        SharedPreferences.Editor ed = enc.edit();
        // Only keys present in the plaintext file are copied, each with its own type; the default
        // arguments of the boolean and long reads never apply because contains() is checked first,
        // and absent strings read as null and are skipped.
        String[] stringKeys = {KEY_TOKEN, KEY_API_BASE, KEY_LAST_KMZ_URI, KEY_OPERATION_ID};
        for (String k : stringKeys) {
            String v = legacy.getString(k, null);
            if (v != null) ed.putString(k, v);
        }
        if (legacy.contains(KEY_CONNECTED)) {
            ed.putBoolean(KEY_CONNECTED, legacy.getBoolean(KEY_CONNECTED, false));
        }
        if (legacy.contains(KEY_GPS)) {
            ed.putBoolean(KEY_GPS, legacy.getBoolean(KEY_GPS, true));
        }
        if (legacy.contains(KEY_NETD)) {
            ed.putBoolean(KEY_NETD, legacy.getBoolean(KEY_NETD, true));
        }
        if (legacy.contains(KEY_BG_ALLOWED)) {
            ed.putBoolean(KEY_BG_ALLOWED, legacy.getBoolean(KEY_BG_ALLOWED, false));
        }
        if (legacy.contains(KEY_BATTERY_PROMPT_DONE)) {
            ed.putBoolean(KEY_BATTERY_PROMPT_DONE, legacy.getBoolean(KEY_BATTERY_PROMPT_DONE, false));
        }
        if (legacy.contains(KEY_LAST_BATTERY_NUDGE_AT)) {
            ed.putLong(KEY_LAST_BATTERY_NUDGE_AT, legacy.getLong(KEY_LAST_BATTERY_NUDGE_AT, 0L));
        }
        if (legacy.contains(KEY_ANONYMOUS)) {
            ed.putBoolean(KEY_ANONYMOUS, legacy.getBoolean(KEY_ANONYMOUS, false));
        }
        // The plaintext file is cleared only after the copied values are queued into the encrypted
        // editor.
        ed.apply();
        legacy.edit().clear().apply();
    }

    /** Whitelist для API base. */
    static boolean isAllowedApiBase(String base) {
        if (base == null || base.trim().isEmpty()) return false;
        try {
            Uri u = Uri.parse(base.trim());
            String scheme = u.getScheme();
            String host = u.getHost();
            if (scheme == null || host == null) return false;
            // Lowercasing with a fixed locale keeps the comparison independent of the device
            // language.
            host = host.toLowerCase(Locale.US);
            if ("https".equalsIgnoreCase(scheme)) {
                return host.equals("fieldapp.example") || host.endsWith(".fieldapp.example");
            }
            if ("http".equalsIgnoreCase(scheme)) {
                return host.equals("localhost")
                    || host.equals("127.0.0.1")
                    || host.equals("10.0.2.2");
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    static void setToken(Context ctx, String token) {
        prefs(ctx).edit().putString(KEY_TOKEN, token == null ? "" : token).apply();
    }

    static String getToken(Context ctx) {
        return prefs(ctx).getString(KEY_TOKEN, "");
    }

    static boolean setApiBase(Context ctx, String base) {
        String b = base == null ? "" : base.trim();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        if (b.isEmpty()) {
            prefs(ctx).edit().putString(KEY_API_BASE, "").apply();
            return true;
        }
        if (!isAllowedApiBase(b)) {
            Log.w(TAG, "rejected api base: " + b);
            return false;
        }
        prefs(ctx).edit().putString(KEY_API_BASE, b).apply();
        return true;
    }

    /** Гарантированно валидный origin; не-whitelisted значения молча игнорируются. */
    static String getApiBase(Context ctx) {
        // Re-validates on every read, so a stored value that does not pass the allow-list also
        // yields the default.
        String b = prefs(ctx).getString(KEY_API_BASE, "");
        if (b == null || b.isEmpty()) return "https://fieldapp.example";
        if (!isAllowedApiBase(b)) return "https://fieldapp.example";
        return b;
    }

    static void setConnected(Context ctx, boolean connected) {
        prefs(ctx).edit().putBoolean(KEY_CONNECTED, connected).apply();
    }

    static boolean isConnected(Context ctx) {
        return prefs(ctx).getBoolean(KEY_CONNECTED, false);
    }

    static void setGeoProviders(Context ctx, boolean netd, boolean gps) {
        prefs(ctx).edit()
            .putBoolean(KEY_NETD, netd)
            .putBoolean(KEY_GPS, gps)
            .apply();
    }

    static boolean geoNetd(Context ctx) {
        return prefs(ctx).getBoolean(KEY_NETD, true);
    }

    static boolean geoGps(Context ctx) {
        return prefs(ctx).getBoolean(KEY_GPS, true);
    }

    static void setLastKmzUri(Context ctx, String uri) {
        prefs(ctx).edit().putString(KEY_LAST_KMZ_URI, uri == null ? "" : uri).apply();
    }

    static String getLastKmzUri(Context ctx) {
        return prefs(ctx).getString(KEY_LAST_KMZ_URI, "");
    }

    static void setBackgroundAllowed(Context ctx, boolean allowed) {
        prefs(ctx).edit().putBoolean(KEY_BG_ALLOWED, allowed).apply();
    }

    static boolean backgroundAllowed(Context ctx) {
        return prefs(ctx).getBoolean(KEY_BG_ALLOWED, false);
    }

    static void setBatteryPromptDone(Context ctx, boolean done) {
        prefs(ctx).edit().putBoolean(KEY_BATTERY_PROMPT_DONE, done).apply();
    }

    static boolean isBatteryPromptDone(Context ctx) {
        return prefs(ctx).getBoolean(KEY_BATTERY_PROMPT_DONE, false);
    }

    static void setLastBatteryNudgeAt(Context ctx, long ms) {
        prefs(ctx).edit().putLong(KEY_LAST_BATTERY_NUDGE_AT, ms).apply();
    }

    static long getLastBatteryNudgeAt(Context ctx) {
        return prefs(ctx).getLong(KEY_LAST_BATTERY_NUDGE_AT, 0L);
    }

    /** Идентификатор активной операции. Пусто = операция не выбрана. */
    static void setOperationId(Context ctx, String operationId) {
        // A null id is stored as empty and other ids are trimmed, so an id made only of whitespace
        // also means no operation.
        prefs(ctx).edit().putString(KEY_OPERATION_ID, operationId == null ? "" : operationId.trim()).apply();
    }

    static String getOperationId(Context ctx) {
        return prefs(ctx).getString(KEY_OPERATION_ID, "");
    }

    /** Анонимный режим. */
    static void setAnonymous(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean(KEY_ANONYMOUS, on).apply();
    }

    static boolean isAnonymous(Context ctx) {
        return prefs(ctx).getBoolean(KEY_ANONYMOUS, false);
    }
}
