/*
 * Gives the web page a Capacitor plugin, EvvoliaSecurity, that starts and stops a foreground
 * location service, reports its status, and schedules or cancels one break reminder alarm.
 * startTracking stores the token and deadline through DutyLocationService.configure before
 * starting the service, so the service finds its settings when it runs. status and sendNow read
 * the service's static instance and active flag, and report zero queued points when no instance
 * exists. The break reminder methods pass straight through to BreakReminderReceiver.
 */
package com.evvolia.team;

import android.Manifest;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

/**
 * The page's way to duty tracking and break reminders. Each method hands on to
 * DutyLocationService or BreakReminderReceiver.
 */
@CapacitorPlugin(name = "EvvoliaSecurity", permissions = {
  @Permission(alias = "location", strings = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
  @Permission(alias = "notifications", strings = {Manifest.permission.POST_NOTIFICATIONS})
})
public class EvvoliaSecurityPlugin extends Plugin {
  @PluginMethod public void startTracking(PluginCall call) {
    String token = call.getString("token", "");
    // A missing or empty token is refused before anything is written or started.
    if (token.isEmpty()) { call.reject("token is required"); return; }
    try {
      // A short token or a past "until" is refused by the service itself, which then ends the session.
      DutyLocationService.configure(getContext(), token, call.getLong("until", 0L));
      ContextCompat.startForegroundService(getContext(), new Intent(getContext(), DutyLocationService.class));
      // Resolving only confirms that the start was requested: a session the service later refuses
      // still answers success here.
      call.resolve();
    } catch (Exception e) { call.reject(e.getMessage(), e); }
  }
  // Ending clears the stored configuration and the point queue as well as stopping the service, so
  // a later status reports inactive.
  @PluginMethod public void stopTracking(PluginCall call) { DutyLocationService.end(getContext()); call.resolve(); }
  /** Uploads at once and answers with the status after the attempt. */
  @PluginMethod public void sendNow(PluginCall call) {
    DutyLocationService service = DutyLocationService.instance;
    // With a running service the answer waits for the flush callback, so "queued" counts what is
    // left after the upload; without one it answers at once.
    if (service == null) status(call); else service.flush(() -> status(call));
  }
  @PluginMethod public void status(PluginCall call) {
    DutyLocationService service = DutyLocationService.instance;
    JSObject result = new JSObject();
    result.put("active", DutyLocationService.active);
    // No instance means nothing is held in memory, so zero is reported rather than reading the
    // queue file.
    result.put("queued", service == null ? 0 : service.queued());
    call.resolve(result);
  }
  @PluginMethod public void scheduleBreakReminder(PluginCall call) {
    String key = call.getString("key", "");
    if (key.isEmpty()) { call.reject("key is required"); return; }
    JSObject result = new JSObject();
    // "at" defaults to 0, which is a past deadline and so fires about a second later; "exact"
    // tells the page whether an exact alarm was allowed.
    result.put("exact", BreakReminderReceiver.schedule(getContext(), key, call.getLong("at", 0L)));
    call.resolve(result);
  }
  @PluginMethod public void cancelBreakReminder(PluginCall call) { BreakReminderReceiver.cancel(getContext()); call.resolve(); }
}
