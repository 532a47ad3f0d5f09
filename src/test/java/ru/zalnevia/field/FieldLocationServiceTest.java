/*
 * Robolectric tests that drive the service the way the web layer does, through the plugin bridge,
 * while playing the host's part themselves. Robolectric only records service start and stop
 * requests, so the tests build and destroy the service explicitly. startBackground grants
 * location, posts the call and advances the paused main looper past the 600 ms delay before
 * reading the answer. runRequestedService then builds the service from the recorded intent. gpsFix
 * injects a fix through the shadow LocationManager, the FieldServer stub collects the resulting
 * posts, and awaitReceived polls for them. Notification checks look up the notification on the
 * service's channel and sample pixels of its large icon.
 */
package ru.zalnevia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;

import java.security.Permission;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;

import stubs.FieldServer;
import stubs.Host;

/**
 * Native graphics mode makes bitmaps hold real pixels, which dotColour needs for getPixel.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FieldLocationServiceTest extends FieldTestBase {

  private ServiceController<FieldLocationService> service;

  @After
  public void destroyService() {
    // Destroying removes the location listener and clears the static running instance, so the next
    // test does not see a stale service.
    if (service != null) service.destroy();
  }

  /** startBackground as the web layer calls it, answered after its 600 ms delay. */
  private JSONObject startBackground() throws Exception {
    // Granted first because startBackground is rejected with location_denied when no location
    // permission is held.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // gps true and netd false should lead to exactly one GPS listener and no network listener.
    String id = Host.post(activity, "startBackground",
        "{\"token\":\"t-9\",\"apiBase\":\"" + server.base() + "\",\"gps\":true,\"netd\":false}");
    assertNull("answers only after 600 ms", Host.answer(activity, id));
    advance(600);
    return Host.answer(activity, id).getJSONObject("data");
  }

  /** The host's part: Android starts the service that the app asked for. */
  private FieldLocationService runRequestedService() {
    // This pops the start request recorded by startBackground.
    Intent intent = shadowOf(app).getNextStartedService();
    assertEquals(FieldLocationService.class.getName(), intent.getComponent().getClassName());
    // create runs onCreate, which sets the static instance, and startCommand runs onStartCommand,
    // which requests the updates.
    service = Robolectric.buildService(FieldLocationService.class, intent).create().startCommand(0, 1);
    return service.get();
  }

  private void gpsFix() {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(55.75);
    fix.setLongitude(37.62);
    fix.setAccuracy(8f);
    fix.setTime(System.currentTimeMillis());
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
    // Runs the pending main-looper work, so onLocationChanged executes and queues the post.
    Host.idle(); // delivered on the main looper
  }

  private Notification shownNotification() {
    List<Notification> all = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    // The filter matters because a battery reminder notification may be present too; get throws if
    // the service's notification is absent.
    return all.stream().filter(n -> "zalnevia_field_location".equals(n.getChannelId())).findFirst().get();
  }

  /** The colour at the centre of the large icon's status dot. */
  private int dotColour() {
    Bitmap icon = ((BitmapDrawable) shownNotification().getLargeIcon().loadDrawable(app)).getBitmap();
    // NotificationCompat scales the 192 px icon down; the dot's centre sits at 4/5 of each side.
    return icon.getPixel(icon.getWidth() * 4 / 5, icon.getHeight() * 4 / 5);
  }

  @Test
  public void startBackground_runsInTheForegroundAndPostsEachFix() throws Exception {
    // The spaces around the id are expected to be gone in the posted body, which asserts exactly
    // "op-7".
    ok("setOperationId", "{\"operationId\":\"  op-7 \"}");
    JSONObject data = startBackground();
    assertTrue(data.toString(), data.getBoolean("ok"));

    FieldLocationService running = runRequestedService();
    // The shadow records the notification passed to startForeground.
    Notification n = shadowOf(running).getLastForegroundNotification();
    assertNotNull(n);
    assertEquals(R.drawable.ic_stat_zalnevia, n.getSmallIcon().getResId());
    assertEquals(app.getString(R.string.bg_notification_text), n.extras.getString(Notification.EXTRA_TEXT));
    LocationManager lm = app.getSystemService(LocationManager.class);
    assertEquals(1, shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    assertEquals(0, shadowOf(lm).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());

    gpsFix();
    // Waits up to 100 polls of 50 ms, about 5 s, because the post runs on the service's worker
    // thread.
    awaitReceived(1);
    FieldServer.Received got = server.received().get(0);
    assertEquals("/api/field/location", got.path);
    // The token given to startBackground is sent as the bearer token.
    assertEquals("t-9", got.token);
    JSONObject body = new JSONObject(got.json);
    assertEquals("op-7", body.getString("operationId"));
    assertEquals("gps", body.getString("provider"));
    assertEquals(55.75, body.getDouble("lat"), 1e-9);
    assertFalse(body.getBoolean("anonymous"));
  }

  @Test
  public void startBackground_rejectsWithoutLocationPermissionOrWithAForeignApiBase() throws Exception {
    // With no location permission the call fails with location_denied before the base is even
    // looked at.
    assertEquals("location_denied", rejected("startBackground", "{}"));
    // Coarse location alone is enough to get past the permission check, so the next rejection
    // comes from the base check.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    assertEquals("api_base_not_allowed",
        rejected("startBackground", "{\"apiBase\":\"https://fieldapp.example.evil.test\"}"));
    // Advancing past the 600 ms delay shows that a rejected call schedules no service start.
    advance(600);
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void stopBackground_stopsTheServiceAndItsFixes() throws Exception {
    startBackground();
    runRequestedService();
    ok("stopBackground", null);
    // stopBackground only asks Android to stop the service; the destroy below plays that part.
    Intent stopped = shadowOf(app).getNextStoppedService();
    assertEquals(FieldLocationService.class.getName(), stopped.getComponent().getClassName());
    service.destroy(); // the host's part
    service = null;
    gpsFix();
    // Nothing positive can be awaited, so a fixed pause gives a stray post time to arrive before
    // the count is checked.
    Thread.sleep(300);
    assertEquals(0, server.received().size());
  }

  @Test
  public void setConnectedAndSetAnonymous_changeTheRunningNotification() throws Exception {
    ok("setConnected", "{\"connected\":true}");
    // While no instance is running, refreshNotification returns early and posts nothing.
    assertTrue("nothing while the service is down",
        shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    startBackground();
    runRequestedService();
    ok("setConnected", "{\"connected\":true}");
    // Once connected, the dot at the large icon's centre must have the asserted connected colour.
    assertEquals(0xFF22C55E, dotColour());
    assertNull(shownNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    ok("setAnonymous", "{\"enabled\":true}");
    // Turning anonymous mode on adds the subtext to the running notification.
    assertEquals("Анонимный режим", shownNotification().extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
    ok("setConnected", "{\"connected\":false}");
    // Going back to disconnected redraws the dot in the asserted other colour.
    assertEquals(0xFFEF4444, dotColour());
  }

  @Test
  public void exitApp_stopsTheServiceAndAnswersBeforeTheProcessEnds() throws Exception {
    startBackground();
    runRequestedService();
    SecurityManager before = System.getSecurityManager();
    // The replacement manager turns System.exit into a SecurityException. Its empty
    // checkPermission lets the test put the previous manager back.
    System.setSecurityManager(new SecurityManager() {
      @Override public void checkPermission(Permission perm) {}
      @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
    });
    try {
      // The catch below expects Host.post to report the dying plugin thread as
      // IllegalStateException.
      Host.post(activity, "exitApp", null);
      throw new AssertionError("System.exit was not called");
    } catch (IllegalStateException processEnded) {
      // the plugin thread died in System.exit, as the process would
    } finally {
      // Restores the previous manager so later tests run under their usual checks.
      System.setSecurityManager(before);
    }
    // Drains the main looper so the answer queued before the exit is evaluated in the WebView.
    shadowOf(Looper.getMainLooper()).idle();
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    // The answer JSON is the argument of the last evaluated script call, the text between the
    // first '(' and the final character.
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.length() - 1));
    assertEquals("exitApp", answer.getString("methodName"));
    assertTrue(answer.getBoolean("success"));
    assertEquals(FieldLocationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // With background use no longer allowed, the next launch does not start the service again.
    assertFalse(FieldPrefs.backgroundAllowed(app));
    assertTrue(ShadowProcess.wasKilled(Process.myPid()));
  }
}
