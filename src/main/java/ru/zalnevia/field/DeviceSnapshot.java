/*
 * Collects a flat JSON object describing what the app sees on this device. It records build and
 * app version, the geo, background and anonymity flags stored in FieldPrefs, and battery exemption
 * through BatteryReminder. It also adds location providers, granted permissions, network type and
 * this process's importance. Optional facts are added only when their service or API level exists.
 */
package ru.zalnevia.field;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/**
 * Снимок окружения устройства для диагностики (что приложение видит на этом телефоне).
 * Ошибка прерывает сбор; её текст пишется в поле "error".
 */
final class DeviceSnapshot {

    private DeviceSnapshot() {}

    static JSONObject build(Context ctx) {
        JSONObject o = new JSONObject();
        try {
            o.put("platform", "android");
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("manufacturer", Build.MANUFACTURER);
            o.put("model", Build.MODEL);

            try {
                // A failure here is contained: appVersion becomes an empty string, appBuild is
                // omitted, and collection continues.
                PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                o.put("appVersion", pi.versionName != null ? pi.versionName : "");
                // getLongVersionCode exists from API 28; older systems read the int versionCode
                // field instead.
                long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? pi.getLongVersionCode()
                    : pi.versionCode;
                o.put("appBuild", build);
            } catch (Exception e) {
                o.put("appVersion", "");
            }

            o.put("geoGpsEnabled", FieldPrefs.geoGps(ctx));
            o.put("geoNetdEnabled", FieldPrefs.geoNetd(ctx));
            o.put("backgroundAllowed", FieldPrefs.backgroundAllowed(ctx));
            o.put("anonymous", FieldPrefs.isAnonymous(ctx));

            boolean batteryOk = BatteryReminder.isUnrestricted(ctx);
            o.put("batteryUnrestricted", batteryOk);
            // Always the inverse of batteryUnrestricted, so a failed battery check is reported as
            // not optimized.
            o.put("batteryOptimized", !batteryOk);
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // powerSaveMode is left out entirely when the power service is unavailable.
            if (pm != null) {
                o.put("powerSaveMode", pm.isPowerSaveMode());
            }

            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                boolean gps = false;
                boolean net = false;
                // Each provider query falls back to false on its own, so one failure neither loses
                // the other value nor stops the snapshot.
                try { gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch (Exception ignored) {}
                try { net = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch (Exception ignored) {}
                o.put("systemGpsProvider", gps);
                o.put("systemNetworkProvider", net);
            }
            o.put("permFineLocation", hasPerm(ctx, Manifest.permission.ACCESS_FINE_LOCATION));
            o.put("permCoarseLocation", hasPerm(ctx, Manifest.permission.ACCESS_COARSE_LOCATION));
            // Background location is a separate permission from API 29; before that it is reported
            // as granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                o.put("permBackgroundLocation", hasPerm(ctx, Manifest.permission.ACCESS_BACKGROUND_LOCATION));
            } else {
                o.put("permBackgroundLocation", true);
            }
            // POST_NOTIFICATIONS exists from API 33; on older systems the key is left out rather
            // than guessed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                o.put("permNotifications", hasPerm(ctx, Manifest.permission.POST_NOTIFICATIONS));
            }

            o.put("network", networkKind(ctx));
            o.put("appState", appState(ctx));
            // Mirrors the stored backgroundAllowed flag rather than inspecting running services.
            o.put("fgServiceLikely", FieldPrefs.backgroundAllowed(ctx));
        } catch (Exception e) {
            // Keys written before the failure stay in the returned object alongside the error
            // entry.
            try { o.put("error", e.getMessage()); } catch (Exception ignored) {}
        }
        return o;
    }

    private static boolean hasPerm(Context ctx, String perm) {
        return ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns "offline" when no network is active, and "unknown" when the service, the
     * capabilities or the call itself fail. Otherwise it returns the first matching transport in
     * the order Wi-Fi, cellular, ethernet, with "other" for anything else.
     */
    private static String networkKind(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return "unknown";
            Network net = cm.getActiveNetwork();
            if (net == null) return "offline";
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) return "unknown";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return "wifi";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) return "cellular";
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) return "ethernet";
            return "other";
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * Reads this process's importance: foreground and visible map to "foreground", service maps to
     * "service", every other level maps to "background", and an exception gives "unknown".
     */
    private static String appState(Context ctx) {
        try {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            switch (info.importance) {
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE:
                    return "foreground";
                case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                    return "service";
                default:
                    return "background";
            }
        } catch (Exception e) {
            return "unknown";
        }
    }
}
