/*
 * Schedules and delivers one break-ending reminder per break key. schedule stores the key,
 * deadline and a fired flag in the "break-reminder" preferences and arms a wake-up alarm aimed at
 * this receiver; a new key first cancels the previous alarm and notification. onReceive either
 * re-arms after a reboot from the stored deadline or, when the alarm arrives, marks the key fired
 * and posts a high-importance notification with a bundled sound. cancel clears the alarm, the
 * notification and the preferences, so later broadcasts do nothing.
 */
package com.evvolia.team;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class BreakReminderReceiver extends BroadcastReceiver {
  static final String CHANNEL = "evvolia_break_reminders";
  /**
   * Shared as the request code of both PendingIntents and as the notification id, so cancel(ID)
   * removes exactly the posted reminder.
   */
  static final int ID = 8871;

  /**
   * The same request code and explicit intent give an equal PendingIntent on every call, so
   * cancelling or rescheduling replaces the one alarm instead of adding another.
   */
  static PendingIntent alarm(Context c) {
    return PendingIntent.getBroadcast(c, ID, new Intent(c, BreakReminderReceiver.class),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
  }

  static void cancel(Context c) {
    ((AlarmManager) c.getSystemService(Context.ALARM_SERVICE)).cancel(alarm(c));
    ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
    // Removing "key" makes onReceive return at once, so a stray alarm or boot broadcast after
    // cancelling shows nothing.
    c.getSharedPreferences("break-reminder", Context.MODE_PRIVATE).edit().clear().apply();
  }

  static boolean schedule(Context c, String key, long at) {
    AlarmManager m = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
    // Below Android 12 exact alarms need no grant; from 12 on they depend on the user's
    // permission, and the returned flag tells the caller which kind was set.
    boolean exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
      || m.canScheduleExactAlarms();
    SharedPreferences p = c.getSharedPreferences("break-reminder", Context.MODE_PRIVATE);
    // Only a different key resets the state; repeating a call with the same key keeps the stored
    // deadline and fired flag from the first call.
    if (!key.equals(p.getString("key", ""))) {
      m.cancel(alarm(c));
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(ID);
      p.edit().putString("key", key).putLong("at", at).putBoolean("fired", false).apply();
    }
    // If the reminder has already fired for this key, never queue it again.
    if (p.getBoolean("fired", false)) return exact;
    // A deadline already in the past still fires, but no sooner than one second from now: at = now
    // - 5000 becomes now + 1000.
    long trigger = Math.max(at, System.currentTimeMillis() + 1000);
    if (exact) {
      m.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarm(c));
    } else {
      // Fallback when exact alarms are not permitted.
      m.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, alarm(c));
    }
    return exact;
  }

  @Override
  public void onReceive(Context c, Intent i) {
    SharedPreferences p = c.getSharedPreferences("break-reminder", Context.MODE_PRIVATE);
    if (!p.contains("key")) return;
    // A reboot cancels alarms. Re-arm only while this same break is still
    // running from the persisted deadline.
    if (Intent.ACTION_BOOT_COMPLETED.equals(i.getAction())) {
      long at = p.getLong("at", 0);
      // A break whose deadline passed while the device was off, or whose reminder already fired,
      // is not re-armed.
      if (!p.getBoolean("fired", false) && at > System.currentTimeMillis()) {
        schedule(c, p.getString("key", ""), at);
      }
      return;
    }
    if (p.getBoolean("fired", false)) return;
    // Marking the key fired before posting means a repeated delivery shows nothing and schedule
    // will not re-arm this key.
    p.edit().putBoolean("fired", true).apply();
    NotificationManager n = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    // Recreating a channel that already exists does not change its sound or vibration, so these
    // settings take effect only when the channel is first created.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel ch = new NotificationChannel(CHANNEL,
        "Break reminders", NotificationManager.IMPORTANCE_HIGH);
      ch.enableVibration(true);
      ch.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/raw/evvolia_bell"),
        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
      n.createNotificationChannel(ch);
    }
    // Tapping the notification brings the app to the front.
    PendingIntent tap = PendingIntent.getActivity(c, ID, new Intent(c, MainActivity.class)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // A SecurityException from notify is swallowed, and the key stays marked fired, so this
    // reminder is not retried.
    try {
      n.notify(ID, new NotificationCompat.Builder(c, CHANNEL)
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle("Break ending / ब्रेक संपत आहे")
        .setContentText("Check your break timer. End the break when you return.")
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVibrate(new long[]{0, 400, 200, 400})
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setContentIntent(tap)
        .build());
    } catch (SecurityException ignored) {}
  }
}
