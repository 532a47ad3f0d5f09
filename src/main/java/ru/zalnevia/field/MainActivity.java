/*
 * Hosts the Capacitor bridge, registers the native plugin, schedules deferred start-up work and
 * makes the window draw edge to edge under transparent bars with light icons. The battery reminder
 * is re-checked on each resume so its notification disappears once the exemption is granted.
 */
package ru.zalnevia.field;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.EdgeToEdge;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate, which creates the bridge that loads them.
    registerPlugin(ZalneviaFieldNativePlugin.class);
    super.onCreate(savedInstanceState);
    if (FieldPrefs.backgroundAllowed(this)) {
      // The location service starts 800 ms later and only if background work is allowed; a failure
      // to start is swallowed.
      getWindow().getDecorView().postDelayed(() -> {
        try {
          FieldLocationService.start(MainActivity.this);
        } catch (Exception ignored) {}
      }, 800);
    }
    // Напоминание о батарее (не зависит от WebView/bridge).
    getWindow().getDecorView().postDelayed(() -> {
      try {
        BatteryReminder.clearIfOk(MainActivity.this);
        // Runs the non-forced reminder 5 s after creation, so its 12-hour cooldown applies.
        BatteryReminder.maybeNotify(MainActivity.this, false);
      } catch (Exception ignored) {}
    }, 5000);
    EdgeToEdge.enable(this);
    WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    getWindow().setStatusBarColor(Color.TRANSPARENT);
    getWindow().setNavigationBarColor(Color.TRANSPARENT);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      getWindow().setNavigationBarContrastEnforced(false);
      getWindow().setStatusBarContrastEnforced(false);
    }
    View decor = getWindow().getDecorView();
    WindowInsetsControllerCompat bars =
      new WindowInsetsControllerCompat(getWindow(), decor);
    bars.setAppearanceLightStatusBars(false);
    bars.setAppearanceLightNavigationBars(false);
    // Posted so it runs once the content view is attached; the bridge view's padding is reset on
    // every insets pass and the insets are passed on unconsumed, leaving the web content to handle
    // them.
    decor.post(() -> {
      View content = findViewById(android.R.id.content);
      if (!(content instanceof ViewGroup)) return;
      ViewGroup root = (ViewGroup) content;
      if (root.getChildCount() == 0) return;
      View bridge = root.getChildAt(0);
      ViewCompat.setOnApplyWindowInsetsListener(bridge, (v, windowInsets) -> {
        v.setPadding(0, 0, 0, 0);
        return windowInsets;
      });
      bridge.setPadding(0, 0, 0, 0);
      ViewCompat.requestApplyInsets(bridge);
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      BatteryReminder.clearIfOk(this);
    } catch (Exception ignored) {}
  }
}
