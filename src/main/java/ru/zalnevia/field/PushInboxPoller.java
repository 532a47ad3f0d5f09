package ru.zalnevia.field;

import android.content.Context;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Связь с полевым сервером: регистрация устройства для push.
 */
final class PushInboxPoller {

    private PushInboxPoller() {}

    /** Registers this device; without a token nothing is sent. Failures go to the caller. */
    static void registerDevice(Context ctx) throws Exception {
        if (FieldPrefs.getToken(ctx).isEmpty()) return;
        JSONObject body = new JSONObject();
        body.put("installId", Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID));
        body.put("platform", "android");
        postJson(ctx, "/api/field/push/register", body);
    }

    /** POSTs JSON to the API base with the stored bearer token; a non-2xx answer throws. */
    static void postJson(Context ctx, String path, JSONObject body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(FieldPrefs.getApiBase(ctx) + path).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.setRequestProperty("Authorization", "Bearer " + FieldPrefs.getToken(ctx));
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int code = c.getResponseCode();
            if (code < 200 || code >= 300) throw new IOException("HTTP " + code + " for " + path);
        } finally {
            c.disconnect();
        }
    }
}
