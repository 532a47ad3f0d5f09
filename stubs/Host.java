// Stand-in for the Android host, which can't be had here: Robolectric plays the device. It
// launches MainActivity (create, start, resume) with the field server from this folder on
// localhost, posts the web layer's calls to the bridge and prints what the bridge answers.
// Run: mvn -q test -Dtest=Host [-Dcalls=FILE], FILE holding one JSON call a line; without it,
// one getStatus call. The tests make their calls through the same helpers.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import ru.zalnevia.field.MainActivity;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Host {

  private static int nextCallbackId = 1;

  /** Builds MainActivity through create, start and resume, as Android launches it. */
  public static ActivityController<MainActivity> launch() {
    // Capacitor checks the system WebView's version; Robolectric has none installed.
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview";
    webView.versionName = "131.0.6778.135";
    ShadowWebView.setCurrentWebViewPackage(webView);
    return Robolectric.buildActivity(MainActivity.class).setup();
  }

  /** Runs what is queued: the bridge's plugin thread, then the main looper. */
  public static void idle() {
    for (int round = 0; round < 3; round++) {
      for (Looper l : ShadowLooper.getAllLoopers()) {
        // A thread that died (exitApp ends the process) has nothing left to run.
        if (l != Looper.getMainLooper() && l.getThread().isAlive()) shadowOf(l).idle();
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Posts {"methodName": method, "options": options} to the bridge as the web layer does. */
  public static String post(MainActivity activity, String method, String options) throws Exception {
    JSONObject msg = new JSONObject()
        .put("type", "message")
        .put("callbackId", String.valueOf(nextCallbackId++))
        .put("pluginId", "ZalneviaFieldNative")
        .put("methodName", method)
        .put("options", new JSONObject(options == null ? "{}" : options));
    return post(activity, msg);
  }

  private static String post(MainActivity activity, JSONObject msg) throws Exception {
    WebView webView = activity.getBridge().getWebView();
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(msg.toString());
    idle();
    return msg.getString("callbackId");
  }

  /** The bridge's answer to callbackId, {"success":…, "data"|"error":…}, or null while none came. */
  public static JSONObject answer(MainActivity activity, String callbackId) throws Exception {
    String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    String head = "window.Capacitor.fromNative(";
    if (js == null || !js.startsWith(head)) return null;
    JSONObject msg = new JSONObject(js.substring(head.length(), js.length() - 1));
    return callbackId.equals(msg.optString("callbackId")) ? msg : null;
  }

  @Test
  public void start() throws Exception {
    FieldServer server = new FieldServer(0);
    System.out.println("field server stand-in on " + server.base());
    String file = System.getProperty("calls", "");
    List<String> calls = file.isEmpty()
        ? List.of("{\"methodName\":\"getStatus\",\"options\":{}}")
        : Files.readAllLines(Paths.get(file));
    MainActivity activity = launch().get();
    // A real device has an ANDROID_ID; Robolectric's has none until one is set.
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID,
        Long.toHexString(new Random().nextLong()));
    for (String line : calls) {
      if (line.isBlank()) continue;
      JSONObject msg = new JSONObject(line.replace("$SERVER", server.base()));
      msg.put("type", "message").put("pluginId", "ZalneviaFieldNative")
          .put("callbackId", String.valueOf(nextCallbackId++));
      String id = post(activity, msg);
      // Some calls answer after a delay (startBackground waits 600 ms): let the clock run a little.
      for (int i = 0; i < 10 && answer(activity, id) == null; i++) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        idle();
      }
      JSONObject out = answer(activity, id);
      System.out.println("> " + line + "\n< " + (out == null ? "(no answer yet)" : out));
    }
    Thread.sleep(300); // lets background posts reach the server and print
    server.stop();
  }
}
