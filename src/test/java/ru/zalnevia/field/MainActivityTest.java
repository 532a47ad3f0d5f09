/*
 * Tests what launching MainActivity schedules on the paused main looper. The bridge answers at
 * once. Only an earlier background permission leads to a service start, which comes between 700
 * and 800 ms after launch. A restricted battery brings a reminder after 5 s, which onResume
 * removes once the restriction is lifted.
 */
package ru.zalnevia.field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import stubs.Host;

public class MainActivityTest extends FieldTestBase {

  private int notifications() {
    return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size();
  }

  @Test
  public void launch_answersThroughTheBridgeAndRemindsWhileRestricted() throws Exception {
    JSONObject status = ok("getStatus", null);
    assertFalse(status.getBoolean("connected"));
    assertFalse(status.getBoolean("hasToken"));

    advance(800);
    assertNull("background use was never allowed", shadowOf(app).getNextStartedService());
    // 800 plus 4200 brings the clock to 5 s after launch.
    advance(4200);
    assertEquals("restricted: the reminder is posted after 5 s", 1, notifications());

    setRestricted(false);
    // Pausing and resuming runs onResume, which re-checks the restriction.
    controller.pause().resume();
    assertEquals("onResume removes it once lifted", 0, notifications());
  }

  @Test
  public void launch_startsTheServiceWhenAllowedEarlierAndDoesNotRemindWhenUnrestricted() {
    // Set before the second launch so that this launch sees background use as already allowed.
    FieldPrefs.setBackgroundAllowed(app, true);
    setRestricted(false);
    Host.launch();
    advance(700);
    assertNull(shadowOf(app).getNextStartedService());
    advance(100);
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(FieldLocationService.class.getName(), started.getComponent().getClassName());
    advance(5000);
    assertEquals(0, notifications());
  }
}
