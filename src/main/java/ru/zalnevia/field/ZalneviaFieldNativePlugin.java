/*
 * Connects a Capacitor web layer to native Android features. Each plugin method reads options from
 * the PluginCall, stores settings through FieldPrefs, and drives FieldLocationService,
 * BatteryReminder and PushInboxPoller. Methods that touch permissions or battery settings answer
 * with the same snapshot from permissionStatus, so the web side sees fresh state after every
 * prompt. Calls that open another screen (battery settings, the document picker) hand the call to
 * Capacitor's activity-result mechanism and finish it in the matching callback method.
 * startBackground starts the service after a 600 ms delay on the main thread, and pickKmz stores
 * the chosen document so the next picker opens near it.
 */
package ru.zalnevia.field;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Plugin: token, API base, operation id, background (FGS), KMZ picker.
 * Permissions: location + background location (API 29+) + POST_NOTIFICATIONS (API 33+).
 * Battery optimizations: one Settings screen (no extra AlertDialog).
 */
@CapacitorPlugin(
    name = "ZalneviaFieldNative",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        ),
        @Permission(
            alias = "location",
            strings = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            }
        ),
        @Permission(
            alias = "backgroundLocation",
            strings = { Manifest.permission.ACCESS_BACKGROUND_LOCATION }
        )
    }
)
public class ZalneviaFieldNativePlugin extends Plugin {

    // Bound to the main looper; its only use is delaying startServiceAndResolve in
    // startBackground.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @PluginMethod
    public void setToken(PluginCall call) {
        String token = call.getString("token", "");
        FieldPrefs.setToken(getContext(), token);
        // A missing or empty token is treated as signing out: the connected flag and operation id
        // are cleared and the service is stopped. A non-empty token starts device registration on
        // a separate thread with errors swallowed, so the call resolves without waiting for
        // registration.
        if (token != null && !token.isEmpty()) {
            new Thread(() -> { try { PushInboxPoller.registerDevice(getContext()); } catch (Exception ignored) {} }, "field-push-reg").start();
        } else {
            FieldPrefs.setConnected(getContext(), false);
            FieldPrefs.setOperationId(getContext(), "");
            FieldLocationService.stop(getContext());
        }
        call.resolve();
    }

    /** Стабильный id устройства (ANDROID_ID). */
    @PluginMethod
    public void getInstallId(PluginCall call) {
        String id = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null or empty, so "unknown" is used instead; the token is the id with
        // a "fgs:" prefix, e.g. id "abc" gives token "fgs:abc".
        if (id == null || id.isEmpty()) id = "unknown";
        JSObject ret = new JSObject();
        ret.put("id", id);
        ret.put("token", "fgs:" + id);
        call.resolve(ret);
    }

    @PluginMethod
    public void setOperationId(PluginCall call) {
        FieldPrefs.setOperationId(getContext(), call.getString("operationId", ""));
        call.resolve();
    }

    @PluginMethod
    public void setApiBase(PluginCall call) {
        String base = call.getString("base", "https://fieldapp.example");
        // FieldPrefs.setApiBase returns false for a base it refuses, and the call is then
        // rejected; the default applies only when the option is missing.
        if (!FieldPrefs.setApiBase(getContext(), base)) {
            call.reject("api_base_not_allowed");
            return;
        }
        call.resolve();
    }

    @PluginMethod
    public void setAnonymous(PluginCall call) {
        // Boolean.TRUE.equals turns a null or false option into false, so only an explicit true
        // enables it.
        boolean on = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        FieldPrefs.setAnonymous(getContext(), on);
        // Called after the flag is stored, so the notification reflects the new setting.
        FieldLocationService.refreshNotification(getContext());
        call.resolve();
    }

    /** Статус «в эфире» для уведомления. */
    @PluginMethod
    public void setConnected(PluginCall call) {
        boolean connected = Boolean.TRUE.equals(call.getBoolean("connected", false));
        FieldPrefs.setConnected(getContext(), connected);
        FieldLocationService.refreshNotification(getContext());
        call.resolve();
    }

    @PluginMethod
    public void setGeoProviders(PluginCall call) {
        // A missing option counts as enabled for both providers.
        boolean netd = Boolean.TRUE.equals(call.getBoolean("netd", true));
        boolean gps = Boolean.TRUE.equals(call.getBoolean("gps", true));
        FieldPrefs.setGeoProviders(getContext(), netd, gps);
        call.resolve();
    }

    /** Снимок телеметрии устройства. */
    @PluginMethod
    public void getDeviceSnapshot(PluginCall call) {
        call.resolve(jsFromJson(DeviceSnapshot.build(getContext())));
    }

    // Copies only top-level keys. Nulls and JSONObject.NULL are dropped, booleans, numbers and
    // strings are kept as they are, and anything else is stored as its string form, e.g.
    // {"a":[1,2]} becomes "a": "[1,2]". A null source gives an empty object.
    private static JSObject jsFromJson(JSONObject src) {
        JSObject out = new JSObject();
        if (src == null) return out;
        Iterator<String> keys = src.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            Object v = src.opt(k);
            if (v == null || v == JSONObject.NULL) continue;
            if (v instanceof Boolean || v instanceof Number || v instanceof String) out.put(k, v);
            else out.put(k, String.valueOf(v));
        }
        return out;
    }

    // Replaces Capacitor's default per-alias result with this plugin's own status object.
    @Override
    @PluginMethod
    public void checkPermissions(PluginCall call) {
        call.resolve(permissionStatus());
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        String alias = call.getString("alias", "");
        // The null guard is needed because switching on a null String throws.
        if (alias == null) alias = "";
        switch (alias) {
            case "location":
                if (hasLocationPermission()) {
                    call.resolve(permissionStatus());
                    return;
                }
                requestPermissionForAlias("location", call, "onSinglePermission");
                return;
            case "backgroundLocation":
                // Below API 29 there is no separate background permission, so the call resolves at
                // once. It also resolves without prompting while foreground location is missing,
                // so background location is only requested once foreground location is held.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || hasBackgroundLocationPermission()) {
                    call.resolve(permissionStatus());
                    return;
                }
                if (!hasLocationPermission()) {
                    call.resolve(permissionStatus());
                    return;
                }
                requestPermissionForAlias("backgroundLocation", call, "onSinglePermission");
                return;
            case "notifications":
                // Prompts only on API 33 and above and only while the permission is still missing;
                // in every other case the current status is returned.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !hasNotificationPermission()) {
                    requestPermissionForAlias("notifications", call, "onSinglePermission");
                    return;
                }
                call.resolve(permissionStatus());
                return;
            default:
                // Any alias other than the three handled above, including an empty one, rejects
                // the call.
                call.reject("unknown_alias");
        }
    }

    // Shared by all three aliases. It reports the resulting status whether the user granted or
    // denied.
    @PermissionCallback
    private void onSinglePermission(PluginCall call) {
        call.resolve(permissionStatus());
    }

    /** Opens the system battery-unrestricted screen if still needed. */
    @PluginMethod
    public void requestBatteryUnrestricted(PluginCall call) {
        // The prompt is marked done before anything else, so batteryPromptDone reads true even if
        // the user leaves the settings screen without changing anything.
        FieldPrefs.setBatteryPromptDone(getContext(), true);
        // Only an explicit false disables opening settings; a missing option counts as true.
        boolean openSettings = !Boolean.FALSE.equals(call.getBoolean("openSettings", true));
        if (openSettings
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && !BatteryReminder.isUnrestricted(getContext())) {
            Activity activity = getActivity();
            // Without an Activity there is nothing to wait on, so settings are opened from the
            // context and the call resolves immediately.
            if (activity == null) {
                BatteryReminder.openSettings(getContext());
                call.resolve(permissionStatus());
                return;
            }
            try {
                startActivityForResult(call, BatteryReminder.settingsIntent(activity), "onBatteryPromptDone");
            } catch (Exception e) {
                // If the settings screen cannot be launched, the call still resolves with the
                // current status rather than rejecting.
                call.resolve(permissionStatus());
            }
            return;
        }
        // Reached when the app is already unrestricted, the device is below API 23, or
        // openSettings is false.
        BatteryReminder.clearIfOk(getContext());
        call.resolve(permissionStatus());
    }

    @ActivityCallback
    private void onBatteryPromptDone(PluginCall call, ActivityResult result) {
        // The result code is ignored; the battery state is read again instead, because returning
        // from the settings screen carries no useful result.
        if (call == null) return;
        FieldPrefs.setBatteryPromptDone(getContext(), true);
        BatteryReminder.clearIfOk(getContext());
        call.resolve(permissionStatus());
    }

    /** Напоминание об ограничениях батареи. */
    @PluginMethod
    public void remindBatteryIfNeeded(PluginCall call) {
        // Both flags default to false. "shown" reports whatever maybeNotify returned, and stays
        // false when the app is already unrestricted.
        boolean force = Boolean.TRUE.equals(call.getBoolean("force", false));
        boolean openSettings = Boolean.TRUE.equals(call.getBoolean("openSettings", false));
        boolean unrestricted = BatteryReminder.isUnrestricted(getContext());
        boolean shown = false;
        if (!unrestricted) {
            shown = BatteryReminder.maybeNotify(getContext(), force);
            if (openSettings) BatteryReminder.openSettings(getContext());
        } else {
            BatteryReminder.clearIfOk(getContext());
        }
        JSObject ret = permissionStatus();
        ret.put("shown", shown);
        ret.put("batteryUnrestricted", unrestricted);
        call.resolve(ret);
    }

    @PluginMethod
    public void startBackground(PluginCall call) {
        // Falls back to the stored token; only a non-empty value is written back.
        String token = call.getString("token", FieldPrefs.getToken(getContext()));
        if (token != null && !token.isEmpty()) {
            FieldPrefs.setToken(getContext(), token);
        }
        String base = call.getString("apiBase", null);
        // A refused apiBase rejects the call before the providers and the background flag are
        // written, but after the token has been saved.
        if (base != null && !base.isEmpty() && !FieldPrefs.setApiBase(getContext(), base)) {
            call.reject("api_base_not_allowed");
            return;
        }
        // Providers are changed only when at least one option is present; the absent one defaults
        // to true, e.g. {gps:false} stores netd true and gps false.
        if (call.hasOption("netd") || call.hasOption("gps")) {
            FieldPrefs.setGeoProviders(
                getContext(),
                Boolean.TRUE.equals(call.getBoolean("netd", true)),
                Boolean.TRUE.equals(call.getBoolean("gps", true))
            );
        }
        // The background flag is set before the permission check, so it stays set even when the
        // call is rejected with location_denied.
        FieldPrefs.setBackgroundAllowed(getContext(), true);
        if (!hasLocationPermission()) {
            call.reject("location_denied");
            return;
        }
        // Let WebView/Activity settle before starting the service.
        mainHandler.postDelayed(() -> startServiceAndResolve(call), 600L);
    }

    // Runs on the main thread after the delay. "ok" mirrors the return value of
    // FieldLocationService.start, and a false result adds the service_start_deferred error while
    // still resolving.
    private void startServiceAndResolve(PluginCall call) {
        if (call == null) return;
        boolean started = FieldLocationService.start(getContext());
        JSObject ret = permissionStatus();
        ret.put("ok", started);
        ret.put("connected", FieldPrefs.isConnected(getContext()));
        if (!started) {
            ret.put("error", "service_start_deferred");
        }
        call.resolve(ret);
    }

    // batteryPromptDone counts as true once the prompt flag is stored or the app is already
    // unrestricted. The needs* flags depend only on the API level, e.g. on API 30
    // needsBackgroundLocation is true and needsNotifications is false.
    private JSObject permissionStatus() {
        boolean batteryOk = BatteryReminder.isUnrestricted(getContext());
        boolean batteryDone = FieldPrefs.isBatteryPromptDone(getContext()) || batteryOk;
        JSObject ret = new JSObject();
        ret.put("location", hasLocationPermission());
        ret.put("backgroundLocation", hasBackgroundLocationPermission());
        ret.put("notifications", hasNotificationPermission());
        ret.put("batteryUnrestricted", batteryOk);
        ret.put("batteryPromptDone", batteryDone);
        ret.put("sdk", Build.VERSION.SDK_INT);
        ret.put("needsBackgroundLocation", Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        ret.put("needsNotifications", Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU);
        ret.put("needsBatteryPrompt", Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !batteryOk);
        return ret;
    }

    @PluginMethod
    public void stopBackground(PluginCall call) {
        // The background flag is cleared before stopping, so anything that reads it sees
        // background use as disallowed.
        FieldPrefs.setBackgroundAllowed(getContext(), false);
        FieldLocationService.stop(getContext());
        call.resolve();
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        FieldPrefs.setBackgroundAllowed(getContext(), false);
        FieldLocationService.stop(getContext());
        // Resolved first because nothing runs after killProcess; finishing the task also removes
        // the app from the recents list.
        call.resolve();
        Activity a = getActivity();
        if (a != null) {
            a.finishAndRemoveTask();
        }
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("connected", FieldPrefs.isConnected(getContext()));
        // hasToken is true for any non-empty stored token.
        ret.put("hasToken", !FieldPrefs.getToken(getContext()).isEmpty());
        call.resolve(ret);
    }

    @PluginMethod
    public void pickKmz(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(
            Intent.EXTRA_MIME_TYPES,
            new String[] {
                "application/vnd.google-earth.kmz",
                "application/vnd.google-earth.kml+xml",
                "application/zip",
                "application/octet-stream",
                "*/*"
            }
        );
        // Asks for a persistable read grant so takePersistableUriPermission can succeed in
        // onKmzPicked.
        intent.addFlags(
            Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
        );
        String last = FieldPrefs.getLastKmzUri(getContext());
        if (last != null && !last.isEmpty()) {
            try {
                // The last picked document becomes the picker's starting location; a bad stored
                // value is ignored.
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(last));
            } catch (Exception ignored) {}
        }
        startActivityForResult(call, intent, "onKmzPicked");
    }

    @ActivityCallback
    private void onKmzPicked(PluginCall call, ActivityResult result) {
        if (call == null) return;
        // Both a cancelled result and a result with no data reject with "cancelled".
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            call.reject("cancelled");
            return;
        }
        Uri uri = result.getData().getData();
        if (uri == null) {
            call.reject("no_uri");
            return;
        }
        ContentResolver resolver = getContext().getContentResolver();
        try {
            // When the grant cannot be persisted, the file is still readable now through the
            // temporary grant.
            resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) {
            // transient grant only
        }
        // The URI is saved before reading, so it is remembered even if the read below fails.
        FieldPrefs.setLastKmzUri(getContext(), uri.toString());

        String name = queryDisplayName(resolver, uri);
        if (name == null || name.isEmpty()) name = "map.kmz";

        // The whole file is loaded into memory and Base64-encoded without line breaks. "size" is
        // the raw byte count, e.g. 3 bytes give 4 Base64 characters and a size of 3. Any read
        // error rejects with "read_failed: " plus the message.
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                call.reject("read_failed");
                return;
            }
            byte[] bytes = readAll(in);
            String b64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            JSObject ret = new JSObject();
            ret.put("name", name);
            ret.put("base64", b64);
            ret.put("uri", uri.toString());
            ret.put("size", bytes.length);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("read_failed: " + e.getMessage());
        }
    }

    // Reads the display name from the provider. If the query fails or returns no row, it uses the
    // URI's last path segment, and "map.kmz" if that is null. cursor.getString can still return
    // null, which the caller handles.
    private static String queryDisplayName(ContentResolver resolver, Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) {
                    return cursor.getString(idx);
                }
            }
        } catch (Exception ignored) {}
        String last = uri.getLastPathSegment();
        return last != null ? last : "map.kmz";
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Reads 8192-byte chunks until read returns -1; a read of 0 bytes just loops again.
        while ((n = in.read(buf)) >= 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse location counts as granted.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBackgroundLocationPermission() {
        // Below API 29 background location comes with foreground location, so it is reported as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        }
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.ACCESS_BACKGROUND_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasNotificationPermission() {
        // Below API 33 notifications need no runtime permission, so they are reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED;
    }
}
