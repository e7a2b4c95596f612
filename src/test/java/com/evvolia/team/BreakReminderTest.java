/*
 * Drives break reminders through the plugin using App, then inspects Robolectric's alarm manager
 * and notification manager shadows. setUp allows exact alarms and records the current time, so
 * trigger times such as now + 600000 (ten minutes) can be compared exactly. fire sends an alarm's
 * PendingIntent and drains the main looper, so the receiver has run before anything is asserted.
 * The tests cover exact versus inexact scheduling, the notification and its channel sound, state
 * kept per key, cancelling, and re-arming after a reboot.
 */
package com.evvolia.team;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Break reminders scheduled and cancelled through the plugin, fired by the alarm manager and by a reboot. */
@RunWith(RobolectricTestRunner.class)
public class BreakReminderTest {
  App app;
  ShadowAlarmManager alarms;
  NotificationManager notifications;
  long now;

  @Before public void setUp() {
    app = new App();
    alarms = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE));
    notifications = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
    // Every test starts with exact alarms allowed; the first test switches this off partway
    // through.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    now = System.currentTimeMillis();
  }

  boolean schedule(String key, long at) throws Exception {
    // The plugin's reply wraps its result under "data", where "exact" carries the receiver's
    // answer.
    return app.call("scheduleBreakReminder", new JSONObject().put("key", key).put("at", at)).getJSONObject("data").getBoolean("exact");
  }

  /** Delivers the alarm's broadcast, as the alarm manager does when it goes off. */
  void fire(ScheduledAlarm alarm) throws Exception {
    alarm.operation.send();
    // The broadcast is only queued by send(); idling the main looper runs the receiver.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void schedulingSetsAnExactAlarmWhenAllowedElseTheInexactOne() throws Exception {
    // Without a key the call is rejected, so "success" is false.
    assertFalse(app.call("scheduleBreakReminder", new JSONObject().put("at", now)).getBoolean("success"));
    assertTrue(schedule("break-1", now + 600000));
    ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
    assertEquals(now + 600000, alarm.getTriggerAtMs());
    // An exact alarm shows a zero-length window, while the inexact one below shows the heuristic
    // window.
    assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
    ShadowAlarmManager.setCanScheduleExactAlarms(false);
    assertFalse(schedule("break-2", now + 600000));
    assertEquals(ShadowAlarmManager.WINDOW_HEURISTIC, alarms.getNextScheduledAlarm().getWindowLengthMs());
  }

  @Test public void theAlarmPostsOneNotificationWithTheBellThatOpensTheApp() throws Exception {
    schedule("break-1", now + 600000);
    ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    fire(alarm);
    Notification notification = shadowOf(notifications).getAllNotifications().get(0);
    assertEquals(BreakReminderReceiver.CHANNEL, notification.getChannelId());
    // The channel's sound points at the app's raw bell resource, and the next line checks that the
    // resource is not empty.
    assertEquals(Uri.parse("android.resource://com.evvolia.team/raw/evvolia_bell"), notifications.getNotificationChannel(BreakReminderReceiver.CHANNEL).getSound());
    assertTrue(app.context.getResources().openRawResource(R.raw.evvolia_bell).available() > 0);
    assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    notifications.cancelAll();
    // Firing the same alarm again after the notification was dismissed posts nothing, so each
    // reminder notifies at most once.
    fire(alarm);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test public void theSameKeyKeepsItsStateANewKeyResetsItAndAPastDeadlineFiresInASecond() throws Exception {
    schedule("break-1", now + 600000);
    // getNextScheduledAlarm also takes the alarm off the shadow's list, so an empty list
    // afterwards shows that nothing new was set.
    fire(alarms.getNextScheduledAlarm());
    // Same key after firing: no new alarm is set and the posted notification stays, even with a
    // later deadline.
    schedule("break-1", now + 900000);
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(1, shadowOf(notifications).size());
    // A new key clears the earlier notification; its deadline, five minutes past, is moved to
    // about now + 1000, which is checked within 500 ms.
    schedule("break-2", now - 300000);
    assertEquals(0, shadowOf(notifications).size());
    assertEquals(now + 1000, alarms.getNextScheduledAlarm().getTriggerAtMs(), 500);
  }

  @Test public void cancelRemovesTheAlarmTheNotificationAndTheStateSoALateAlarmPostsNothing() throws Exception {
    schedule("break-1", now + 600000);
    ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    fire(alarm);
    app.call("cancelBreakReminder", new JSONObject());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(0, shadowOf(notifications).size());
    // The reminder's preferences file is left empty, so nothing remains for a reboot to restore.
    assertTrue(app.context.getSharedPreferences("break-reminder", Context.MODE_PRIVATE).getAll().isEmpty());
    // An alarm that arrives after cancelling finds no state and posts nothing.
    fire(alarm);
    assertEquals(0, shadowOf(notifications).size());
  }

  @Test public void aRebootArmsAPendingReminderAgainButNotOneWhoseDeadlinePassed() throws Exception {
    schedule("break-1", now + 600000);
    // The alarm is consumed, so any alarm seen after the boot broadcast must have been set again
    // by the receiver.
    alarms.getNextScheduledAlarm();
    app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(now + 600000, alarms.getNextScheduledAlarm().getTriggerAtMs());
    // A deadline already past gets a one-second alarm, which is consumed here so that a reboot
    // would have to arm it again to be seen.
    schedule("break-2", now - 1000);
    alarms.getNextScheduledAlarm();
    app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    // After the reboot nothing is armed and nothing is posted for the expired reminder.
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertEquals(0, shadowOf(notifications).size());
  }
}
