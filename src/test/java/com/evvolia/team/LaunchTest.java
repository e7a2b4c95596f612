/*
 * Starts MainActivity through App and asks Capacitor's local server for the page the bridge
 * loaded, as a main-frame GET. It checks that the EvvoliaSecurity plugin is registered and that
 * the served HTML has the bridge script and mentions the plugin. A summary line with the URL,
 * plugin id and page title is printed.
 */
package com.evvolia.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The launch that the README's start command runs: it prints what came up. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void theLauncherStartsTheBridgeWithThePluginAndThePage() throws Exception {
    Bridge bridge = new App().activity.getBridge();
    String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
    // The request is built by hand for the root path, because there is no real WebView here to
    // issue one.
    InputStream page = bridge.getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url + "/"); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    }).getData();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    page.transferTo(bytes);
    String html = bytes.toString("UTF-8");
    assertNotNull(bridge.getPlugin("EvvoliaSecurity"));
    // The regex keeps only the text inside the title; if the page had no title, the whole HTML
    // would be printed.
    System.out.println("MainActivity up: bridge loaded " + url + ", plugin " + bridge.getPlugin("EvvoliaSecurity").getId()
      + " registered, page " + html.replaceAll("(?s).*<title>(.*)</title>.*", "$1") + " served");
    assertEquals("https://localhost", url);
    // The page is served with Capacitor's native bridge injected.
    assertTrue(html.contains("nativePromise"));
    // The plugin's name appears in the served page.
    assertTrue(html.contains("EvvoliaSecurity"));
  }
}
