/*
 * Runs duty tracking end to end through the plugin: each test checks in through startTracking,
 * runs the started service under a Robolectric ServiceController, feeds it location fixes through
 * its private callback by reflection, and reads the queue and configuration files the service
 * keeps. Uploads go to the URL in the evvolia.api system property. setUp points that property at a
 * free local port where nothing listens, so points stay queued. Tests that need answers start a
 * Python server from stubs/, which prints each point it receives; those lines are gathered in
 * received. tearDown ends the session and stops the service and the server, because the service's
 * active flag and instance are static and would otherwise carry over to the next test.
 */
package com.evvolia.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/** Check-in, fixes, uploads to the stand-in in stubs/, send now, status and check-out, through the plugin. */
@RunWith(RobolectricTestRunner.class)
public class DutyTrackingTest {
  /**
   * The Python server is told this token is on duty and OFF_DUTY is off duty; both are long enough
   * to pass the service's length check.
   */
  static final String TOKEN = "on-duty-token-0123456789";
  static final String OFF_DUTY = "checked-out-token-0123456789";
  /**
   * A copy-on-write list, because the reader thread adds lines while the test thread reads them.
   */
  final List<String> received = new CopyOnWriteArrayList<>();
  App app;
  Application context;
  Process standIn;
  /**
   * Kept so that each new check-in or restart can destroy the previous service instance first.
   */
  ServiceController<DutyLocationService> controller;
  int port;
  long now;

  @Before public void setUp() throws Exception {
    app = new App();
    context = (Application) app.context;
    shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Binding port 0 picks a free port; the socket is closed at once so the Python server can bind
    // to it later.
    try (ServerSocket socket = new ServerSocket(0)) { port = socket.getLocalPort(); }
    // Nothing listens there until a test starts the stand-in, so until then uploads fail and points stay queued.
    System.setProperty("evvolia.api", "http://127.0.0.1:" + port + "/api/hr/attendance/pings");
    now = System.currentTimeMillis();
  }

  @After public void tearDown() {
    DutyLocationService.end(context);
    if (controller != null) controller.destroy();
    if (standIn != null) standIn.destroy();
  }

  void startStandIn() throws Exception {
    // Arguments are the port followed by token=state pairs.
    standIn = new ProcessBuilder("python3", "stubs/attendance_api.py", "" + port, TOKEN + "=on", OFF_DUTY + "=off").start();
    new Thread(() -> new BufferedReader(new InputStreamReader(standIn.getInputStream())).lines().forEach(received::add)).start();
    // Polls for a connection every 25 ms, up to about 200 tries, so no upload is attempted before
    // the server listens.
    for (int i = 0; ; i++) try (Socket socket = new Socket("127.0.0.1", port)) { break; } catch (Exception e) { if (i > 200) throw e; Thread.sleep(25); }
  }

  /** Checks in through the plugin and runs the service that it started, as Android would. */
  DutyLocationService checkIn(String token, long until) throws Exception {
    assertTrue(app.call("startTracking", new JSONObject().put("token", token).put("until", until)).getBoolean("success"));
    // The intent recorded by startForegroundService is taken here and run by hand, since
    // Robolectric does not start services on its own.
    Intent started = shadowOf(context).getNextStartedService();
    assertEquals(DutyLocationService.class.getName(), started.getComponent().getClassName());
    if (controller != null) controller.destroy();
    controller = Robolectric.buildService(DutyLocationService.class, started).create().startCommand(0, 1);
    return controller.get();
  }

  /**
   * Coordinates are fixed; only accuracy and time vary between tests.
   */
  static Location fix(float accuracy, long time) {
    Location location = new Location("fused");
    location.setLatitude(18.52); location.setLongitude(73.85); location.setAccuracy(accuracy); location.setTime(time);
    return location;
  }

  /** Hands fixes to the service's LocationCallback, as the fused location provider does. */
  static void hand(DutyLocationService service, Location... fixes) throws Exception {
    // The callback field is private, so it is read by reflection.
    Field callback = DutyLocationService.class.getDeclaredField("callback");
    callback.setAccessible(true);
    ((LocationCallback) callback.get(service)).onLocationResult(LocationResult.create(Arrays.asList(fixes)));
  }

  /**
   * The queue file holds a JSON array with one object per recorded point.
   */
  JSONArray points() throws Exception { return new JSONArray(DutyLocationService.read(DutyLocationService.queueFile(context))); }

  String session() throws Exception { return new JSONObject(DutyLocationService.read(DutyLocationService.config(context))).getString("session"); }

  JSONObject sendNow() throws Exception { return app.call("sendNow", new JSONObject()).getJSONObject("data"); }

  @Test public void checkInRecordsUploadsToTheStandInAndCheckOutStops() throws Exception {
    startStandIn();
    DutyLocationService service = checkIn(TOKEN, now + 3600000);
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertEquals(DutyLocationService.CHANNEL, notification.getChannelId());
    // The 150 m fix is dropped for accuracy, leaving two points.
    hand(service, fix(10, now - 60000), fix(150, now - 30000), fix(20, now));
    assertEquals(2, points().length());
    JSONObject status = app.call("status", new JSONObject()).getJSONObject("data");
    assertTrue(status.getBoolean("active"));
    assertEquals(2, status.getInt("queued"));
    // sendNow uploads the queue and answers after the attempt, so zero are left and the server has
    // printed both points in the order they were recorded.
    assertEquals(0, sendNow().getInt("queued"));
    assertEquals(2, received.size());
    assertEquals(10, new JSONObject(received.get(0)).getDouble("accuracy"), 0);
    assertEquals(20, new JSONObject(received.get(1)).getDouble("accuracy"), 0);
    assertTrue(app.call("stopTracking", new JSONObject()).getBoolean("success"));
    assertEquals(DutyLocationService.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    assertFalse(DutyLocationService.active);
    assertFalse(DutyLocationService.config(context).exists());
    // Check-out deletes both files as well as stopping the service.
    assertFalse(DutyLocationService.queueFile(context).exists());
  }

  @Test public void theFirstScheduledUploadRunsTwoSecondsAfterCheckIn() throws Exception {
    startStandIn();
    hand(checkIn(TOKEN, now + 3600000), fix(10, now));
    // No sendNow is called: this waits up to 100 × 50 ms for the service's own scheduled upload.
    for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(50);
    assertEquals(TOKEN, new JSONObject(received.get(0)).getString("token"));
  }

  /** Starts the service again with no intent, as a sticky restart does. */
  DutyLocationService restart() {
    controller.destroy();
    // Built without an intent and with start id 2, so the service must reload its settings and
    // queue from its files.
    controller = Robolectric.buildService(DutyLocationService.class).create().startCommand(0, 2);
    return controller.get();
  }

  @Test public void recordDropsMockInaccurateOldFutureAndThrottledFixesAndCapsTheQueue() throws Exception {
    DutyLocationService service = checkIn(TOKEN, now + 3600000);
    Location mock = fix(10, now), noAccuracy = new Location("fused");
    mock.setMock(true); noAccuracy.setTime(now);
    // Each of these is refused: a mock fix, one without accuracy, 101 m, 121 s old, and 11 s ahead
    // of now.
    hand(service, mock, noAccuracy, fix(101, now), fix(10, now - 121000), fix(10, now + 11000));
    assertEquals(0, service.queued());
    // Two of these four survive, and the 12 m fix is the second, so how far apart the fixes are in
    // time decides which are throttled.
    hand(service, fix(100, now - 50000), fix(11, now - 26000), fix(12, now - 25000), fix(13, now - 1000));
    assertEquals(2, points().length());
    assertEquals(12, points().getJSONObject(1).getDouble("accuracy"), 0);
    JSONArray full = new JSONArray();
    for (int i = 0; i < 1500; i++) full.put(new JSONObject().put("at", "old-" + i));
    DutyLocationService.write(DutyLocationService.queueFile(context), full.toString());
    // The restarted service loads the 1500-entry queue from the file before the new fix arrives.
    hand(restart(), fix(10, now));
    assertEquals(1500, points().length());
    // The queue stays at 1500 and the oldest entry, old-0, is the one removed.
    assertEquals("old-1", points().getJSONObject(0).getString("at"));
  }

  @Test public void noTokenIsRejectedAShortTokenAPastUntilOrNoLocationPermissionEndTheSession() throws Exception {
    assertEquals("token is required", app.call("startTracking", new JSONObject().put("token", "")).getJSONObject("error").getString("message"));
    assertNull(shadowOf(context).getNextStartedService());
    // A short token still starts the service, which then removes the configuration itself.
    checkIn("short-token", now + 3600000);
    assertFalse(DutyLocationService.config(context).exists());
    checkIn(TOKEN, now - 1000);
    assertFalse(DutyLocationService.config(context).exists());
    shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    // Without location permission the service ends the session before it posts any foreground
    // notification.
    checkIn(TOKEN, now + 3600000);
    assertFalse(DutyLocationService.config(context).exists());
    assertFalse(DutyLocationService.active);
    assertNull(shadowOf(controller.get()).getLastForegroundNotification());
  }

  @Test public void theSameTokenKeepsTheSessionAndItsPointsANewTokenDropsThem() throws Exception {
    hand(checkIn(TOKEN, now + 3600000), fix(10, now));
    String session = session();
    // Calling configure with the same token keeps the session id, even with a new deadline.
    DutyLocationService.configure(context, TOKEN, now + 7200000);
    assertEquals(session, session());
    assertEquals(1, restart().queued());
    // A different token gets a new session, and the restarted service finds no queued points.
    DutyLocationService.configure(context, TOKEN + "-next", now + 7200000);
    assertNotEquals(session, session());
    assertEquals(0, restart().queued());
  }

  @Test public void theUploadAnswerDecidesWhetherTheSessionEnds() throws Exception {
    startStandIn();
    // This token is known to the server as off duty, so the server's answer to the upload ends the
    // session.
    hand(checkIn(OFF_DUTY, now + 3600000), fix(10, now));
    sendNow();
    assertEquals(1, received.size());
    assertFalse(DutyLocationService.config(context).exists());
    for (int status : new int[] {401, 403, 500}) {
      HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // Answers every request with the status and no body.
      server.createContext("/", exchange -> { exchange.sendResponseHeaders(status, -1); exchange.close(); });
      server.start();
      System.setProperty("evvolia.api", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      // Checks in again, since the previous round may have ended the session.
      hand(checkIn(TOKEN, now + 3600000), fix(10, now));
      sendNow();
      // Only 500 keeps the session and its queue; 401 and 403 end it and delete both files.
      assertEquals(status == 500, DutyLocationService.config(context).exists());
      assertEquals(status == 500, DutyLocationService.queueFile(context).exists());
      server.stop(0);
    }
  }
}
