/*
 * Tests the plugin's methods one at a time through the bridge: install id, API base allow-list,
 * geo providers and device snapshot, permission requests, battery settings, reminder throttling
 * and KMZ picking. Calls that wait for the user stay unanswered until the test feeds a result back
 * with receiveResult and idles the looper. Robolectric records each permission request as an
 * activity started for result, which answerPermissionDialog reads and answers.
 */
package ru.zalnevia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import stubs.Host;

public class ZalneviaFieldNativePluginTest extends FieldTestBase {

  /** The user answers the permission dialog that the pending call opened; returns what was asked. */
  private String[] answerPermissionDialog(boolean grant) {
    // The recorded intent carries the permission names the plugin asked for.
    Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
    String[] asked = dialog.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
    int[] results = new int[asked.length];
    // Every asked permission gets the same result.
    Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
    // The permission is also granted in the shadow, because the status returned afterwards
    // reflects the real permission state, not only the results array.
    if (grant) shadowOf(app).grantPermissions(asked);
    shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    // Lets the bridge resolve the pending call on the main looper.
    Host.idle();
    return asked;
  }

  private int notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
  }

  @Test
  public void getInstallId_isTheAndroidIdOrUnknown() throws Exception {
    JSONObject none = ok("getInstallId", null);
    // With no ANDROID_ID set, the id falls back to "unknown", and the token is the id with the
    // "fgs:" prefix.
    assertEquals("unknown", none.getString("id"));
    assertEquals("fgs:unknown", none.getString("token"));
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9f8e7d6c5b4a3921");
    JSONObject id = ok("getInstallId", null);
    assertEquals("9f8e7d6c5b4a3921", id.getString("id"));
    assertEquals("fgs:9f8e7d6c5b4a3921", id.getString("token"));
  }

  @Test
  public void setApiBase_takesOnlyTheFieldHostsAndLocalhost() throws Exception {
    ok("setApiBase", "{\"base\":\"https://eu.fieldapp.example/\"}");
    // A trailing slash is stripped before the base is stored.
    assertEquals("https://eu.fieldapp.example", FieldPrefs.getApiBase(app));
    // Rejected: a longer host that merely begins with the allowed name, plain http for the allowed
    // host, and a name that ends with it without a dot boundary.
    for (String foreign : new String[] {"https://fieldapp.example.evil.test", "http://fieldapp.example", "https://xfieldapp.example"}) {
      assertEquals(foreign, "api_base_not_allowed", rejected("setApiBase", "{\"base\":\"" + foreign + "\"}"));
    }
    // A rejected base leaves the stored value unchanged.
    assertEquals("https://eu.fieldapp.example", FieldPrefs.getApiBase(app));
    // localhost over plain http is accepted, and the port is kept.
    ok("setApiBase", "{\"base\":\"http://localhost:8080\"}");
    assertEquals("http://localhost:8080", FieldPrefs.getApiBase(app));
    // Without a base, the default origin.
    ok("setApiBase", null);
    assertEquals("https://fieldapp.example", FieldPrefs.getApiBase(app));
  }

  @Test
  public void setGeoProvidersAndGetDeviceSnapshot_followTheSettingsAndTheDevice() throws Exception {
    // Only gps is given; netd is left unset.
    ok("setGeoProviders", "{\"gps\":false}");
    JSONObject snap = ok("getDeviceSnapshot", null);
    assertFalse(snap.getBoolean("geoGpsEnabled"));
    assertTrue("a missing key counts as true", snap.getBoolean("geoNetdEnabled"));
    // Before setRestricted(false) the app still counts as battery optimized.
    assertTrue(snap.getBoolean("batteryOptimized"));
    assertFalse(snap.getBoolean("permFineLocation"));
    // Only presence is checked, since these values depend on the device and the environment.
    for (String key : new String[] {"platform", "sdk", "model", "appVersion", "backgroundAllowed", "anonymous",
        "powerSaveMode", "systemGpsProvider", "permCoarseLocation", "permBackgroundLocation",
        "permNotifications", "appState", "fgServiceLikely"}) {
      assertTrue(key, snap.has(key));
    }

    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    setRestricted(false);
    ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
    NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    // Giving the active network Wi-Fi transport makes the snapshot report "wifi".
    shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
    snap = ok("getDeviceSnapshot", null);
    assertTrue(snap.getBoolean("batteryUnrestricted"));
    assertFalse(snap.getBoolean("batteryOptimized"));
    assertTrue(snap.getBoolean("permFineLocation"));
    assertEquals("wifi", snap.getString("network"));

    // The location service listens to the network provider only.
    LocationManager lm = app.getSystemService(LocationManager.class);
    // Built without an intent, the service reads only the stored flags; with gps set false above,
    // only the network provider gets a listener.
    ServiceController<FieldLocationService> service =
        Robolectric.buildService(FieldLocationService.class).create().startCommand(0, 1);
    assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    // Clears the static running instance so later tests start without one.
    service.destroy();
  }

  @Test
  public void requestPermission_asksForEachMissingAliasAndAnswersTheStatusAfterTheUser() throws Exception {
    String id = Host.post(activity, "requestPermission", "{\"alias\":\"location\"}");
    // The call stays unanswered until the dialog result comes back.
    assertNull("waits for the user", Host.answer(activity, id));
    assertTrue(Arrays.asList(answerPermissionDialog(true)).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    assertTrue(Host.answer(activity, id).getJSONObject("data").getBoolean("location"));

    id = Host.post(activity, "requestPermission", "{\"alias\":\"backgroundLocation\"}");
    // The background permission is asked on its own, as the first name, and is denied here.
    assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, answerPermissionDialog(false)[0]);
    JSONObject denied = Host.answer(activity, id).getJSONObject("data");
    assertFalse(denied.getBoolean("backgroundLocation"));
    // Foreground location granted in the first step is still reported.
    assertTrue(denied.getBoolean("location"));

    id = Host.post(activity, "requestPermission", "{\"alias\":\"notifications\"}");
    assertEquals(Manifest.permission.POST_NOTIFICATIONS, answerPermissionDialog(true)[0]);
    assertTrue(Host.answer(activity, id).getJSONObject("data").getBoolean("notifications"));
    // checkPermissions reports the same state without opening a dialog.
    assertTrue(ok("checkPermissions", null).getBoolean("notifications"));
  }

  @Test
  public void requestPermission_backgroundWithoutForegroundLocationAsksNothing() throws Exception {
    // Without foreground location the background request resolves at once with false and opens no
    // dialog.
    JSONObject status = ok("requestPermission", "{\"alias\":\"backgroundLocation\"}");
    assertFalse(status.getBoolean("backgroundLocation"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
    assertEquals("unknown_alias", rejected("requestPermission", "{\"alias\":\"camera\"}"));
  }

  @Test
  public void requestBatteryUnrestricted_opensTheSettingsAndAnswersWhenTheUserIsBack() throws Exception {
    String id = Host.post(activity, "requestBatteryUnrestricted", null);
    assertNull(Host.answer(activity, id));
    // The app details settings screen is opened for a result, and the call stays pending
    // meanwhile.
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    setRestricted(false);
    // The status is read on return regardless of the result code, so RESULT_CANCELED still reports
    // the lifted restriction.
    shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
    Host.idle();
    JSONObject status = Host.answer(activity, id).getJSONObject("data");
    assertTrue(status.getBoolean("batteryUnrestricted"));
    assertTrue(status.getBoolean("batteryPromptDone"));
  }

  @Test
  public void requestBatteryUnrestricted_withoutSettingsOpensNothing() throws Exception {
    // With openSettings false the call resolves immediately, yet it still marks the prompt as
    // done.
    JSONObject status = ok("requestBatteryUnrestricted", "{\"openSettings\":false}");
    assertFalse(status.getBoolean("batteryUnrestricted"));
    assertTrue(status.getBoolean("batteryPromptDone"));
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test
  public void remindBatteryIfNeeded_remindsOncePer12HoursUnlessForced() throws Exception {
    assertTrue(ok("remindBatteryIfNeeded", null).getBoolean("shown"));
    // An immediate second call is not shown; force shows the reminder again.
    assertFalse(ok("remindBatteryIfNeeded", null).getBoolean("shown"));
    assertTrue(ok("remindBatteryIfNeeded", "{\"force\":true}").getBoolean("shown"));
    // Three calls leave a single reminder notification.
    assertEquals(1, notifications());
    setRestricted(false);
    // Once unrestricted, even a forced reminder is not shown, and the existing one is removed.
    assertFalse(ok("remindBatteryIfNeeded", "{\"force\":true}").getBoolean("shown"));
    assertEquals(0, notifications());
  }

  @Test
  public void pickKmz_returnsThePickedFileAndStartsTheNextPickThere() throws Exception {
    File kmz = File.createTempFile("route", ".kmz");
    // Six bytes, the first two 'P' and 'K', which the base64 check below reads back.
    Files.write(kmz.toPath(), new byte[] {'P', 'K', 3, 4, 0, 7});
    Uri uri = Uri.fromFile(kmz);

    String id = Host.post(activity, "pickKmz", null);
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    Host.idle();
    JSONObject file = Host.answer(activity, id).getJSONObject("data");
    assertEquals(kmz.getName(), file.getString("name"));
    // size is the file's length in bytes.
    assertEquals(6, file.getInt("size"));
    assertEquals(uri.toString(), file.getString("uri"));
    assertEquals("PK", new String(Base64.decode(file.getString("base64"), Base64.DEFAULT), 0, 2));

    id = Host.post(activity, "pickKmz", null);
    picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    // The second pick opens the picker at the previously picked URI through EXTRA_INITIAL_URI.
    assertEquals(uri, picker.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.class));
    shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    Host.idle();
    // Cancelling the picker rejects the call with the message "cancelled".
    assertEquals("cancelled", Host.answer(activity, id).getJSONObject("error").getString("message"));
  }
}
