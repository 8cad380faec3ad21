package com.elnevex.clashlords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.velverel.lib.VelverelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric as the launcher would: the application named in the manifest,
 * then its launcher activity through onCreate, onStart and onResume. Run it with the README's
 * start command, which sends the app's log to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	/** The launcher activity of the app, made from the launcher's intent and taken to onResume. */
	static ActivityController<? extends Activity> fromLauncher(Application app) throws ClassNotFoundException {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, launch).setup();
	}

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ActivityController<? extends Activity> controller = fromLauncher(app);
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("application: " + app.getClass().getName());
		System.out.println("activity: " + controller.get().getClass().getName());
		System.out.println("device info: " + VelverelActivity.getDeviceInfo());
		controller.pause().stop().destroy();
	}
}
