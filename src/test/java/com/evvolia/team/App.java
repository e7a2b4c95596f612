package com.evvolia.team;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity started as Android's launcher starts it, and calls posted to its bridge as Capacitor's JavaScript posts them. */
class App {
  final Context context = RuntimeEnvironment.getApplication();
  final MainActivity activity;
  private int calls;

  App() {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.google.android.webview"; webView.versionName = "130.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    activity = Robolectric.buildActivity(MainActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
  }

  /** Posts a call and waits, in real time, for the answer that the plugin thread sends back. */
  JSONObject call(String method, JSONObject options) throws Exception {
    String id = "call" + ++calls;
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
      .put("callbackId", id).put("pluginId", "EvvoliaSecurity").put("methodName", method).put("options", options).toString());
    for (int i = 0; i < 1000; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      String script = webView.getLastEvaluatedJavascript();
      if (script != null && script.contains("\"callbackId\":\"" + id + "\"")) return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      Thread.sleep(10);
    }
    throw new AssertionError(method + " got no answer");
  }
}
