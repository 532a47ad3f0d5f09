package ru.zalnevia.field;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.PowerManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import stubs.FieldServer;
import stubs.Host;

/** Each test launches the app as Android does and calls the plugin as the web layer does. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class FieldTestBase {

  protected Application app;
  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected FieldServer server;

  @Before
  public void launchApp() throws Exception {
    forgetPrefs();
    app = RuntimeEnvironment.getApplication();
    server = new FieldServer(0);
    controller = Host.launch();
    activity = controller.get();
  }

  /** FieldPrefs keeps its prefs in a static field, while each test gets a new application. */
  protected static void forgetPrefs() throws Exception {
    java.lang.reflect.Field cached = FieldPrefs.class.getDeclaredField("cached");
    cached.setAccessible(true);
    cached.set(null, null);
  }

  @After
  public void stopServer() {
    server.stop();
  }

  /** Posts the call and returns the bridge's answer ({"success":…, "data"|"error":…}). */
  protected JSONObject call(String method, String options) throws Exception {
    JSONObject answer = Host.answer(activity, Host.post(activity, method, options));
    assertNotNull(method + " answered nothing", answer);
    return answer;
  }

  /** The data of a call that must succeed. */
  protected JSONObject ok(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    if (!answer.getBoolean("success")) throw new AssertionError(method + ": " + answer);
    return answer.optJSONObject("data");
  }

  /** The error message of a call that must be rejected. */
  protected String rejected(String method, String options) throws Exception {
    JSONObject answer = call(method, options);
    if (answer.getBoolean("success")) throw new AssertionError(method + " resolved: " + answer);
    return answer.getJSONObject("error").getString("message");
  }

  protected void setRestricted(boolean restricted) {
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
        .setIgnoringBatteryOptimizations(app.getPackageName(), !restricted);
  }

  protected static void advance(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    Host.idle();
  }

  /** Waits for the server to hold count requests (posts run on threads of their own). */
  protected void awaitReceived(int count) throws InterruptedException {
    for (int i = 0; i < 100 && server.received().size() < count; i++) Thread.sleep(50);
  }
}
