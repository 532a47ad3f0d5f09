/*
 * Runs a foreground location service that listens to the GPS provider, the network provider or
 * both, as FieldPrefs selects, and sends each fix to the server. Fixes arrive on the main looper.
 * onLocationChanged hands each one to a single worker thread, which builds a JSON body and sends
 * it through PushInboxPoller.postJson, so network work stays off the main thread and posts go out
 * one at a time in arrival order. The static running field is set in onCreate and cleared in
 * onDestroy, so refreshNotification can rebuild the ongoing notification only while an instance
 * exists.
 */
package ru.zalnevia.field;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Фоновая передача местоположения: foreground service типа location.
 * Каждая точка от включённых провайдеров уходит на сервер вне главного потока.
 */
public class FieldLocationService extends Service implements LocationListener {

    private static final String TAG = "ZalneviaLocation";
    private static final String CHANNEL_ID = "zalnevia_field_location";
    /**
     * The same id goes to startForeground and to refreshNotification's notify, so a refresh
     * replaces the foreground notification instead of adding a second one; it is also the
     * PendingIntent request code.
     */
    private static final int NOTIF_ID = 7302;
    /**
     * Minimum time between updates for each provider; with a 0 m distance filter, each enabled
     * provider may deliver a fix as often as every 5 s.
     */
    private static final long MIN_INTERVAL_MS = 5000L;

    /** The running instance, so refreshNotification knows whether the service is up. */
    private static volatile FieldLocationService running;

    /**
     * One thread means posts run serially: a slow request delays the later fixes instead of
     * running alongside them.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();

    /** @return false when the system refuses the start (e.g. from the background). */
    static boolean start(Context ctx) {
        try {
            // On API 26 and above ContextCompat uses startForegroundService, which obliges
            // onStartCommand to call startForeground promptly.
            ContextCompat.startForegroundService(ctx, new Intent(ctx, FieldLocationService.class));
            return true;
        } catch (IllegalStateException | SecurityException e) {
            // The caller gets false and decides what to do; the exception is only logged here.
            Log.w(TAG, "service start refused", e);
            return false;
        }
    }

    static void stop(Context ctx) {
        ctx.stopService(new Intent(ctx, FieldLocationService.class));
    }

    /** Re-posts the notification with the current connected / anonymous state while running. */
    static void refreshNotification(Context ctx) {
        // The volatile field is read once into a local, so an onDestroy that clears it between the
        // check and the use cannot cause a null dereference.
        FieldLocationService s = running;
        if (s == null) return;
        // buildNotification re-reads isConnected and isAnonymous, so the icon and subtext follow
        // the current preference values.
        NotificationManagerCompat.from(ctx).notify(NOTIF_ID, s.buildNotification());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the location foreground-service type is passed explicitly; older
            // releases only accept the two-argument form.
            startForeground(NOTIF_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        } else {
            startForeground(NOTIF_ID, buildNotification());
        }
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // onStartCommand runs again on each start request. Removing first ensures that a provider
        // switched off in the preferences since the last start stops delivering fixes.
        lm.removeUpdates(this);
        // An exception from the GPS request also skips the network request, and the service stays
        // in the foreground without updates.
        try {
            if (FieldPrefs.geoGps(this)) {
                // Callbacks go to the main looper, so onLocationChanged always runs on the main
                // thread.
                lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
            if (FieldPrefs.geoNetd(this)) {
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_INTERVAL_MS, 0f, this, Looper.getMainLooper());
            }
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "location updates unavailable", e);
        }
        // After the process is killed the system recreates the service and may call this with a
        // null intent, which the method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        running = null;
        // Posts already queued still run; any task submitted after this is rejected.
        sender.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location loc) {
        // The application context is captured because the queued task can outlive the service.
        Context ctx = getApplicationContext();
        sender.execute(() -> {
            // The token is checked when the task runs, so a fix queued before a sign-out is
            // dropped rather than sent.
            if (FieldPrefs.getToken(ctx).isEmpty()) return;
            try {
                JSONObject body = new JSONObject();
                body.put("lat", loc.getLatitude());
                body.put("lon", loc.getLongitude());
                body.put("accuracy", loc.getAccuracy());
                body.put("provider", loc.getProvider());
                body.put("time", loc.getTime());
                // The operation id and anonymous flag are also read at send time, not at fix time.
                body.put("operationId", FieldPrefs.getOperationId(ctx));
                body.put("anonymous", FieldPrefs.isAnonymous(ctx));
                // A non-2xx answer throws IOException here; the fix is logged and dropped, with no
                // retry.
                PushInboxPoller.postJson(ctx, "/api/field/location", body);
            } catch (Exception e) {
                Log.w(TAG, "location post failed", e);
            }
        });
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and above a channel is required. Creating one that already exists keeps
            // the user's settings for it, so this runs on every build.
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "Фоновая геолокация",
                NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Передача местоположения, пока приложение в фоне");
            getSystemService(NotificationManager.class).createNotificationChannel(ch);
        }
        Intent open = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(
            this, NOTIF_ID, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_zalnevia)
            .setLargeIcon(NotificationIconHelper.createLargeIcon(this, FieldPrefs.isConnected(this)))
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.bg_notification_text))
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE);
        // With anonymous mode off, no subtext is set at all, which the tests check as null.
        if (FieldPrefs.isAnonymous(this)) b.setSubText("Анонимный режим");
        return b.build();
    }
}
