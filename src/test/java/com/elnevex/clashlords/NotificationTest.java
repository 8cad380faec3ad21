/*
 * Tests the local notification queue that postNotification keeps in shared preferences, and the
 * single alarm that drains it. Entries are stored as "time\tcontent" in slots "n0", "n1" and so
 * on, with the count under "n". They are sorted latest first, so the earliest entry sits in the
 * highest slot. The armed alarm always matches that slot. fireAlarm sends the alarm's
 * PendingIntent, and the test then checks the shown notification, the smaller count and the
 * re-armed alarm.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.velverel.lib.VelverelActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/** The local notification queue, its alarm and LocalNotificationReceiver. */
public class NotificationTest extends LaunchedApp {

	private SharedPreferences queue() {
		return app.getSharedPreferences("local_notification.xml", Context.MODE_PRIVATE);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	private String content(int slot) {
		// Index 1 is the text and index 0 the trigger time, which is parsed at 51. A missing slot
		// splits "" into one element, so this throws instead of returning an empty string.
		return queue().getString("n" + slot, "").split("\t")[1];
	}

	private void fireAlarm() throws Exception {
		// getNextScheduledAlarm removes the alarm from the shadow's list, so afterwards the only
		// scheduled alarm is one the receiver armed.
		alarms().getNextScheduledAlarm().operation.send();
		idle();
	}

	@Test
	public void queuedNotificationsFireEarliestFirstEachArmingTheNext() throws Exception {
		VelverelActivity.postNotification(300, "castle ready");
		VelverelActivity.postNotification(100, "troops ready");
		VelverelActivity.postNotification(200, "gold full");
		assertEquals(3, queue().getInt("n", 0));
		assertEquals("castle ready gold full troops ready", content(0) + " " + content(1) + " " + content(2));
		assertEquals(1, alarms().getScheduledAlarms().size());
		long first = alarms().peekNextScheduledAlarm().triggerAtTime;
		// The single alarm fires at the earliest entry's time, which is slot n2.
		assertEquals(Long.parseLong(queue().getString("n2", "").split("\t")[0]), first);

		fireAlarm();
		Notification notification = shown().get(0);
		assertEquals("Clash Lords", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("troops ready", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(R.mipmap.notify_icon, notification.getSmallIcon().getResId());
		assertEquals(2, queue().getInt("n", 0));
		assertEquals(1, alarms().getScheduledAlarms().size());
		// After troops is shown, slot n2 is dropped and the new alarm matches n1, gold full.
		assertEquals(Long.parseLong(queue().getString("n1", "").split("\t")[0]), alarms().peekNextScheduledAlarm().triggerAtTime);

		fireAlarm();
		assertEquals(2, shown().size());
		assertEquals("gold full", shown().get(1).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(1, queue().getInt("n", 0));
	}

	@Test
	public void alarmForAnotherClassIsDropped() {
		VelverelActivity.postNotification(60, "castle ready");
		// The intent has the receiver's action and package, but its "class" extra names another
		// activity, so it must be ignored.
		Intent stray = new Intent("lib.action.notify").setPackage(app.getPackageName());
		stray.putExtra("class", "some.other.Activity").putExtra("content", "stray");
		app.sendBroadcast(stray);
		idle();
		assertTrue(shown().isEmpty());
		// The dropped broadcast leaves the queue untouched.
		assertEquals(1, queue().getInt("n", 0));
	}

	@Test
	public void clearLocalNotificationCancelsAlarmNotificationsAndQueue() throws Exception {
		VelverelActivity.postNotification(100, "troops ready");
		VelverelActivity.postNotification(200, "gold full");
		fireAlarm();
		assertFalse(shown().isEmpty());

		VelverelActivity.clearLocalNotification();
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertTrue(shown().isEmpty());
		// Clearing removes the count key and the slots themselves instead of setting the count to
		// zero.
		assertFalse(queue().contains("n"));
		assertFalse(queue().contains("n0"));
	}
}
