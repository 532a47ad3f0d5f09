/*
 * Tests setToken through the bridge. A non-empty token is stored and then registers the device:
 * the POST reaches the stub server with the bearer token and the ANDROID_ID. An empty token signs
 * out, clears the connection and the operation id, stops the location service and sends nothing.
 */
package ru.zalnevia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;

import stubs.FieldServer;

public class PushInboxPollerTest extends FieldTestBase {

  @Test
  public void setToken_storesTheTokenAndRegistersTheDevice() throws Exception {
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    // The trailing slash is given on purpose; the path below still matches exactly.
    ok("setApiBase", "{\"base\":\"" + server.base() + "/\"}");
    ok("setToken", "{\"token\":\"t-1\"}");
    assertTrue(ok("getStatus", null).getBoolean("hasToken"));

    // Registration posts off the main thread, so the test polls for it.
    awaitReceived(1);
    FieldServer.Received got = server.received().get(0);
    assertEquals("/api/field/push/register", got.path);
    assertEquals("t-1", got.token);
    JSONObject body = new JSONObject(got.json);
    assertEquals("a1b2c3d4e5f60718", body.getString("installId"));
    assertEquals("android", body.getString("platform"));
  }

  @Test
  public void setToken_emptySignsOutWithoutRegistering() throws Exception {
    ok("setApiBase", "{\"base\":\"" + server.base() + "\"}");
    FieldPrefs.setToken(app, "t-old");
    FieldPrefs.setConnected(app, true);
    FieldPrefs.setOperationId(app, "op-1");
    ok("setToken", "{\"token\":\"\"}");

    JSONObject status = ok("getStatus", null);
    assertFalse(status.getBoolean("connected"));
    assertFalse(status.getBoolean("hasToken"));
    assertEquals("", FieldPrefs.getOperationId(app));
    assertEquals(FieldLocationService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    // Nothing can be awaited, so a fixed pause lets a stray post arrive before the count is
    // checked.
    Thread.sleep(300);
    assertEquals(0, server.received().size());
  }
}
