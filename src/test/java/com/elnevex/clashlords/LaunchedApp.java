package com.elnevex.clashlords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velverel.lib.VelverelActivity;

import org.cocos2dx.lib.NativeEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Each test starts the app as the launcher does and ends it, so the static helpers act on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
	protected Application app;
	protected ActivityController<? extends Activity> controller;
	protected VelverelActivity activity;
	private final Thread.UncaughtExceptionHandler crashHandler = Thread.getDefaultUncaughtExceptionHandler();

	protected void beforeLaunch() {
	}

	@Before
	public void launch() throws Exception {
		NativeEngine.alerts.clear();
		NativeEngine.pluginResults.clear();
		app = RuntimeEnvironment.getApplication();
		beforeLaunch();
		controller = Start.fromLauncher(app);
		activity = (VelverelActivity) controller.get();
		idle();
	}

	@After
	public void end() {
		if (!activity.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		Thread.setDefaultUncaughtExceptionHandler(crashHandler); // as in a new process
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen a plugin started, answered with the result as that screen would. */
	protected Intent answer(int resultCode, Intent data) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		idle();
		return started.intent;
	}

	protected void installPlayServices() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	/** The notifications the app has shown. */
	protected List<Notification> shown() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The messages logged under the tag since the test began. */
	protected static List<String> logs(String tag) {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			out.add(item.msg);
		}
		return out;
	}

	/** The last result the engine got from a plugin, as "request code, result code, JSON". */
	protected static String lastResult() {
		idle();
		int n = NativeEngine.pluginResults.size();
		return n == 0 ? null : NativeEngine.pluginResults.get(n - 1).toString();
	}
}
