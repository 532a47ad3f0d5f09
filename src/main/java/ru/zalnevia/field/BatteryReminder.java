/*
 * Checks whether the app is exempt from battery optimization and, when it is not, posts a
 * notification whose tap and action button both open a settings screen. maybeNotify runs the flow
 * in this order: the exemption check through isUnrestricted, a 12-hour cooldown against the
 * timestamp kept in FieldPrefs, the intent from settingsIntent, the channel from ensureChannel,
 * and then the post. clearIfOk removes the notification once the exemption exists, and
 * openSettings opens the same screens directly.
 */
package ru.zalnevia.field;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

/**
 * Напоминание снять оптимизацию батареи: уведомление со ссылкой на настройки,
 * повтор не чаще раза в 12 ч.
 */
final class BatteryReminder {

    private BatteryReminder() {}

    private static final String TAG = "ZalneviaBattery";
    private static final String CHANNEL_ID = "zalnevia_field_battery";
    private static final int NOTIF_ID = 7301;
    private static final long NUDGE_COOLDOWN_MS = 12L * 60L * 60L * 1000L;

    /**
     * Counts as exempt below API 23, when the power service is missing and when the query throws,
     * so any failure suppresses the reminder rather than showing it.
     */
    static boolean isUnrestricted(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return true;
            return pm.isIgnoringBatteryOptimizations(ctx.getPackageName());
        } catch (Exception e) {
            Log.w(TAG, "battery check failed", e);
            return true;
        }
    }

    /**
     * Prefers the system battery-optimization list when some activity resolves it, and otherwise
     * uses this package's app-details page. Only the app-details intent carries
     * FLAG_ACTIVITY_NEW_TASK, so callers starting it from outside an Activity must add the flag
     * themselves.
     */
    static Intent settingsIntent(Context ctx) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                if (i.resolveActivity(ctx.getPackageManager()) != null) return i;
            } catch (Exception ignored) {}
        }
        Intent app = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        app.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
        app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return app;
    }

    static void openSettings(Context ctx) {
        try {
            Intent i = settingsIntent(ctx);
            // A non-Activity context cannot start an activity outside a new task; from an Activity
            // the intent is left as settingsIntent built it.
            if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "open settings failed", e);
            // If that start throws, the app-details page is tried once more, and a second failure
            // is only logged.
            try {
                Intent app = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                app.setData(android.net.Uri.parse("package:" + ctx.getPackageName()));
                app.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(app);
            } catch (Exception e2) {
                Log.w(TAG, "open app details failed", e2);
            }
        }
    }

    static void ensureChannel(Context ctx) {
        // Channels exist only from API 26; re-creating an existing ID keeps the user's changed
        // settings for it, so calling this before each post is harmless.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(
            CHANNEL_ID,
            "Батарея и фон",
            NotificationManager.IMPORTANCE_HIGH
        );
        ch.setDescription("Напоминание отключить оптимизацию батареи для ВОЙЗ");
        ch.enableVibration(true);
        ch.setShowBadge(true);
        nm.createNotificationChannel(ch);
    }

    static void clearIfOk(Context ctx) {
        if (!isUnrestricted(ctx)) return;
        try {
            NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
        } catch (Exception ignored) {}
    }

    /** @return true если уведомление показано. */
    static boolean maybeNotify(Context ctx, boolean force) {
        // Below API 23 nothing is shown and no flag is recorded; this also keeps FLAG_IMMUTABLE,
        // which needs API 23, off older systems.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
        if (isUnrestricted(ctx)) {
            clearIfOk(ctx);
            FieldPrefs.setBatteryPromptDone(ctx, true);
            return false;
        }
        if (!force) {
            long last = FieldPrefs.getLastBatteryNudgeAt(ctx);
            // Without force, a reminder is skipped while fewer than 43,200,000 ms (12 × 60 × 60 ×
            // 1000) have passed since the last one, and a stored 0 means none was shown yet.
            // Example: a reminder shown 3 h ago gives 10,800,000 < 43,200,000, so it returns
            // false.
            if (last > 0 && System.currentTimeMillis() - last < NUDGE_COOLDOWN_MS) {
                return false;
            }
        }

        ensureChannel(ctx);
        Intent open = settingsIntent(ctx);
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code NOTIF_ID with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts and
        // replaces its contents.
        PendingIntent pi = PendingIntent.getActivity(
            ctx, NOTIF_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String title = "Батарея";
        String text = "Снимите ограничение";

        try {
            NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_zalnevia)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_RECOMMENDATION)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(0, "Настройки", pi);
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build());
            FieldPrefs.setLastBatteryNudgeAt(ctx, System.currentTimeMillis());
            FieldPrefs.setBatteryPromptDone(ctx, true);
            return true;
        } catch (SecurityException e) {
            Log.w(TAG, "notify blocked (permission?)", e);
            // On a SecurityException, such as when notifications are not permitted, the prompt is
            // marked done but no timestamp is recorded, so later non-forced calls are not held
            // back by the cooldown.
            FieldPrefs.setBatteryPromptDone(ctx, true);
            return false;
        } catch (Exception e) {
            Log.w(TAG, "notify failed", e);
            return false;
        }
    }
}
