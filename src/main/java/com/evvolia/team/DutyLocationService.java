/*
 * Records the device's position during an on-duty session and uploads it in batches to an
 * attendance endpoint. configure writes the token, deadline and session id to a no-backup JSON
 * file. onStartCommand loads that file, runs in the foreground with a location notification,
 * requests fused location updates and schedules send every 60 s on a single worker thread. record
 * filters fixes into an in-memory queue mirrored to a second file, and send posts up to 200 queued
 * points and drops the acknowledged ones. STATE_LOCK guards the session file and fields, queueLock
 * the queue, with STATE_LOCK always taken first. end deletes both files and stops the service on
 * expiry, a rejected token or an off-duty reply.
 */
package com.evvolia.team;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class DutyLocationService extends Service {
  static final String CHANNEL = "evvolia_duty_location";
  static final int ID = 8872;
  /** The attendance API. The system property "evvolia.api" points it elsewhere, such as at a stand-in. */
  static final String API = "https://erp.company.example/api/hr/attendance/pings";
  /**
   * Set true only after onStartCommand finishes setup, and false in end and onDestroy.
   */
  static volatile boolean active = false;
  /**
   * onDestroy clears this only while it still points at the same object, so a late destroy of an
   * older instance leaves a newer one registered.
   */
  static volatile DutyLocationService instance;
  /**
   * Static so that the static configure and end and the instance methods all serialize on the same
   * monitor.
   */
  static final Object STATE_LOCK = new Object();
  private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
  /**
   * Admits one upload at a time; an overlapping send returns immediately instead of posting the
   * same points twice.
   */
  private final AtomicBoolean sending = new AtomicBoolean(false);
  private final Object queueLock = new Object();
  private JSONArray queue = new JSONArray();
  private FusedLocationProviderClient fused;
  private LocationCallback callback;
  /**
   * token, session and until are copies of the config file, written on start and read from the
   * main-looper callback and the worker thread, hence volatile.
   */
  private volatile String token = "";
  private volatile String session = "";
  private volatile boolean stopped = false;
  private volatile long until = 0;
  /**
   * Fix time of the last queued point, used for the 25 s spacing; reset to 0 whenever the session
   * changes.
   */
  private long lastSaved = 0;

  static File config(Context c) {
    return new File(c.getNoBackupFilesDir(), "evvolia-duty-session.json");
  }
  static File queueFile(Context c) {
    return new File(c.getNoBackupFilesDir(), "evvolia-duty-points.json");
  }
  /**
   * Writing to a temp file, syncing it to disk and then renaming means a reader sees either the
   * old or the new complete content; a failed rename is reported as an IOException.
   */
  static void write(File file, String value) throws IOException {
    File tmp = new File(file.getPath() + ".tmp");
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(value.getBytes(StandardCharsets.UTF_8));
      out.getFD().sync();
    }
    if (!tmp.renameTo(file)) throw new IOException("Cannot persist duty tracking state");
  }
  static String read(File file) throws IOException {
    try (FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[4096];
      int count;
      while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
      return out.toString("UTF-8");
    }
  }
  /**
   * False for an empty id or an unreadable or missing config file, so deleting the file in end
   * invalidates every instance's session at once.
   */
  static boolean matches(Context c, String id) {
    if (id.isEmpty()) return false;
    try { return id.equals(new JSONObject(read(config(c))).optString("session", "")); }
    catch (Exception ignored) { return false; }
  }
  /**
   * The same token with an existing session keeps the session id and the queued points and only
   * updates the deadline; a new token or a missing session gets a fresh UUID and discards the
   * queue file.
   */
  static void configure(Context c, String token, long until) throws Exception {
    synchronized (STATE_LOCK) {
      JSONObject old; try { old = new JSONObject(read(config(c))); } catch (Exception ignored) { old = new JSONObject(); }
      String sid = old.optString("session", "");
      // A token change is a different check-in.
      if (!token.equals(old.optString("token", "")) || sid.isEmpty()) {
        sid = UUID.randomUUID().toString(); queueFile(c).delete();
      }
      JSONObject value = new JSONObject().put("token", token).put("until", until).put("session", sid);
      write(config(c), value.toString());
    }
  }
  static void end(Context c) {
    synchronized (STATE_LOCK) {
      // Setting stopped before deleting the files makes record and send on the running instance
      // return before stopService reaches onDestroy.
      if (instance != null) { instance.stopped = true; instance.token = ""; }
      active = false; config(c).delete(); queueFile(c).delete();
    }
    c.stopService(new Intent(c, DutyLocationService.class));
  }
  /**
   * Ends the session only if this instance's session is still the configured one, so a stale
   * instance cannot wipe a newer check-in; the nested STATE_LOCK is reentrant.
   */
  void endCurrent() { synchronized (STATE_LOCK) { if (matches(this, session)) end(this); } }
  @Override public void onCreate() {
    super.onCreate();
    instance = this;
    // Restores points left by an earlier process; a missing or corrupt file leaves the queue
    // empty.
    try { queue = new JSONArray(read(queueFile(this))); } catch (Exception ignored) {}
    fused = LocationServices.getFusedLocationProviderClient(this);
  }
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      synchronized (STATE_LOCK) {
        JSONObject value = new JSONObject(read(config(this)));
        String actualSession = value.getString("session");
        // Includes the first start, when session is still empty: the queue is reloaded because
        // configure may have deleted its file, and lastSaved is reset so the first fix is not
        // throttled.
        if (!session.equals(actualSession)) {
          synchronized (queueLock) {
            try { queue = new JSONArray(read(queueFile(this))); } catch (Exception ignored) { queue = new JSONArray(); }
            lastSaved = 0;
          }
        }
        session = actualSession;
        token = value.getString("token"); until = value.getLong("until"); stopped = false;
      }
      // A token shorter than 20 characters or a passed deadline ends the session instead of
      // tracking.
      if (token.length() < 20 || System.currentTimeMillis() > until) { endCurrent(); return START_NOT_STICKY; }
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        endCurrent(); return START_NOT_STICKY;
      }
      NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(new NotificationChannel(CHANNEL,"On-duty travel tracking",NotificationManager.IMPORTANCE_LOW));
      PendingIntent tap = PendingIntent.getActivity(this, ID, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
      Notification notification = new NotificationCompat.Builder(this, CHANNEL).setSmallIcon(android.R.drawable.ic_menu_mylocation).setContentTitle("Evvolia: on-duty travel tracking").setContentText("Location is recorded during attendance. Check out in the app to stop.").setOngoing(true).setContentIntent(tap).setPriority(NotificationCompat.PRIORITY_LOW).build();
      // From Android 10 on, the location service type is declared so location access continues
      // while the app is in the background.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION); else startForeground(ID, notification);
      // Later start commands only refresh the fields; location updates and the upload schedule are
      // set up once per instance.
      if (callback == null) {
        callback = new LocationCallback() { @Override public void onLocationResult(LocationResult result) { for (Location location : result.getLocations()) record(location); } };
        // High accuracy every 30 s, no more often than every 15 s, only after 10 m of movement,
        // with delivery batched up to 60 s.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 30000).setMinUpdateIntervalMillis(15000).setMinUpdateDistanceMeters(10f).setMaxUpdateDelayMillis(60000).build();
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper());
        // The first upload runs 2 s after start, then each one 60 s after the previous one
        // finishes.
        worker.scheduleWithFixedDelay(this::send, 2, 60, TimeUnit.SECONDS);
      }
      // START_STICKY lets the system restart the service with a null intent; everything needed is
      // reread from the config file.
      active = true; return START_STICKY;
    } catch (Exception ignored) { endCurrent(); stopSelf(startId); return START_NOT_STICKY; }
  }
  /**
   * Drops mock fixes, accuracy worse than 100 m, fix times more than 2 min old or over 10 s ahead,
   * and fixes under 25 s after the last saved one: with lastSaved 1000000 a fix at 1020000 is
   * dropped because 20000 < 25000.
   */
  void record(Location location) {
    if (stopped) return;
    long now = System.currentTimeMillis();
    if (now > until) { endCurrent(); return; }
    if (location.isFromMockProvider()) return;
    if (!location.hasAccuracy() || location.getAccuracy() > 100f) return;
    if (location.getTime() < now - 120000 || location.getTime() > now + 10000) return;
    if (location.getTime() - lastSaved < 25000) return;
    try {
      // "at" is a UTC timestamp with milliseconds and also serves as the point's identity when an
      // upload is acknowledged.
      JSONObject point = new JSONObject().put("lat", location.getLatitude()).put("lng", location.getLongitude()).put("accuracy", location.getAccuracy()).put("at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US){{setTimeZone(java.util.TimeZone.getTimeZone("UTC"));}}.format(new Date(location.getTime())));
      synchronized (STATE_LOCK) {
        // Checked again under the lock because the session may have ended after the checks above.
        if (stopped || !matches(this, session)) return;
        synchronized (queueLock) {
          // At 1500 points the oldest is dropped, and the whole queue is rewritten to the file on
          // each addition.
          if (queue.length() >= 1500) queue.remove(0);
          queue.put(point);
          lastSaved = location.getTime();
          write(queueFile(this), queue.toString());
        }
      }
    } catch (Exception ignored) {}
  }
  /**
   * If the worker rejects the task, for example after shutdownNow, done still runs, just without
   * an upload.
   */
  void flush(Runnable done) {
    // Upload on the worker thread so the caller is never blocked by the HTTP
    // request; "done" runs once the attempt has finished.
    try { worker.execute(() -> { send(); done.run(); }); }
    catch (Exception ignored) { done.run(); }
  }
  int queued() { synchronized (queueLock) { return queue.length(); } }
  void send() {
    if (stopped || !matches(this, session)) return;
    if (System.currentTimeMillis() > until) { endCurrent(); return; }
    if (!sending.compareAndSet(false, true)) return;
    HttpURLConnection connection = null;
    try {
      JSONArray batch = new JSONArray();
      String reportedSession; String authToken;
      // Build the exact batch used as the request body and acknowledge only
      // those points; positions recorded during the upload stay queued.
      synchronized (STATE_LOCK) {
        if (stopped || !matches(this, session)) return;
        reportedSession = session; authToken = token;
        // The batch is the oldest 200 points, copied under the locks so the body matches exactly
        // what gets acknowledged.
        synchronized (queueLock) { for (int i = 0; i < Math.min(queue.length(), 200); i++) batch.put(queue.get(i)); }
      }
      connection = (HttpURLConnection) new URL(System.getProperty("evvolia.api", API)).openConnection();
      // Redirects are not followed, so a 3xx response counts as a failure and the points stay
      // queued.
      connection.setRequestMethod("POST"); connection.setConnectTimeout(10000); connection.setReadTimeout(15000); connection.setInstanceFollowRedirects(false);
      connection.setRequestProperty("Authorization", "Bearer " + authToken); connection.setRequestProperty("Content-Type", "application/json"); connection.setDoOutput(true);
      byte[] body = new JSONObject().put("secure", 1).put("points", batch).toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream out = connection.getOutputStream()) { out.write(body); }
      int status = connection.getResponseCode();
      // A rejected token ends the session only if it is still the one this batch was sent for.
      if (status == 401 || status == 403) { synchronized (STATE_LOCK) { if (session.equals(reportedSession)) endCurrent(); } return; }
      // Any other non-2xx status keeps the queue for the next scheduled attempt.
      if (status < 200 || status >= 300) return;
      try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int count; while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count); JSONObject response = new JSONObject(out.toString("UTF-8"));
        // Every queued point whose "at" matches a sent one is removed, keeping points recorded
        // during the upload; nothing is removed if the session changed meanwhile.
        synchronized (STATE_LOCK) { if (stopped || !session.equals(reportedSession) || !matches(this, reportedSession)) return; synchronized (queueLock) { Set<String> written = new HashSet<>(); for (int i = 0; i < batch.length(); i++) written.add(batch.getJSONObject(i).getString("at")); JSONArray next = new JSONArray(); for (int i = 0; i < queue.length(); i++) if (!written.contains(queue.getJSONObject(i).getString("at"))) next.put(queue.get(i)); queue = next; write(queueFile(this), queue.toString()); }
          // A reply without onDuty set to true ends the session after the queue is pruned.
          if (!response.optBoolean("onDuty", false)) endCurrent(); }
      }
    } catch (Exception ignored) {} finally { if (connection != null) connection.disconnect(); sending.set(false); }
  }
  /**
   * shutdownNow interrupts any upload still running, and stopForeground(true) removes the tracking
   * notification.
   */
  @Override public void onDestroy() { synchronized (STATE_LOCK) { stopped = true; if (instance == this) { active = false; instance = null; } } if (callback != null && fused != null) fused.removeLocationUpdates(callback); worker.shutdownNow(); stopForeground(true); super.onDestroy(); }
  @Override public IBinder onBind(Intent intent) { return null; }
}
