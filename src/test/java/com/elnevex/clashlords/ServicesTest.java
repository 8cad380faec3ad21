/*
 * Calls VelverelActivity's static helpers and checks the intents, clipboard text, network type and
 * permission callbacks that result. handles() registers a resolver so the shadow package manager
 * reports an activity for a given intent. Without one, openURL starts nothing. started() takes the
 * next intent the activity started, or null when there is none.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.velverel.lib.StaticUtil;
import com.velverel.lib.VelverelActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/** What the engine asks of the running activity. */
public class ServicesTest extends LaunchedApp {

	private void handles(Intent intent) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "some.app";
		info.activityInfo.name = "some.app.Main";
		// The resolver is matched against the intent exactly as registered, so the URI must be the
		// one openURL will use.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	private Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void openUrlViewsAWebPage() {
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/news")));
		VelverelActivity.openURL("https://example.org/news");
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://example.org/news", intent.getDataString());
	}

	@Test
	public void openUrlOpensFacebookProfilesInTheAppWhenOneHandlesThem() {
		String web = "https://www.facebook.com/profile.php?id=4242";
		handles(new Intent(Intent.ACTION_VIEW, Uri.parse(web)));
		VelverelActivity.openURL(web);
		// Only the web URL has a handler, so openURL opens it as given.
		assertEquals(web, started().getDataString());

		handles(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/4242")));
		VelverelActivity.openURL(web);
		assertEquals("fb://page/4242", started().getDataString());
	}

	@Test
	public void openUrlStartsNothingForNotificationOrUnhandledUrls() {
		VelverelActivity.openURL("notification");
		VelverelActivity.openURL("https://example.org/nobody-handles-this");
		// Neither the literal "notification" nor an unhandled URL starts an activity.
		assertNull(started());
	}

	@Test
	public void pasteBoardStringPutsTheTextOnTheClipboard() {
		VelverelActivity.pasteBoardString("gift code 77");
		// The clipboard text is only checked after idle(), so it is not written synchronously on
		// this thread.
		idle();
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("gift code 77", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void sendEmailStartsAMailtoIntentWithSubjectAndText() {
		handles(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:help@example.org")));
		VelverelActivity.sendEmail("help@example.org", "Bug", "It broke");
		Intent intent = started();
		assertEquals("mailto:help@example.org", intent.getDataString());
		assertEquals("Bug", intent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", intent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void checkNetworkStateNamesTheActiveNetwork() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
		for (int i = 0; i < types.length; i++) {
			shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, types[i], 0, true, NetworkInfo.State.CONNECTED));
			// Mobile maps to 1, wifi to 2 and ethernet to 3.
			assertEquals(i + 1, VelverelActivity.checkNetworkState());
		}
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the result is 0.
		assertEquals(0, VelverelActivity.checkNetworkState());
	}

	@Test
	public void permissionResultReachesTheCallbackWithItsCode() {
		final List<String> calls = new ArrayList<String>();
		StaticUtil.requestPermission(activity, new String[] {Manifest.permission.READ_PHONE_STATE}, StaticUtil.READ_PHONE_STATE_CODE,
				new StaticUtil.ZbPermissionCallback() {
					public void permissionSuccess(int code) {
						calls.add("success " + code);
					}

					public void permissionFail(int code) {
						calls.add("fail " + code);
					}
				});
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(StaticUtil.READ_PHONE_STATE_CODE, request.requestCode);
		assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		// An empty grant array is treated as a failure, just like a denial.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[0]);
		assertEquals("[success 10, fail 10, fail 10]", calls.toString());
	}
}
