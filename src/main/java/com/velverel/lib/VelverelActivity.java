/*
 * Cocos2d-x host activity that also acts as a static bridge to platform services. onCreate reads
 * channel settings from the assets and fills the shared mDeviceInfo JSON with locale, model,
 * package and device id. It also starts a background lookup of the advertising id and hands the GL
 * view to the plugin layer, and each lifecycle callback is later forwarded to PluginUtils after
 * the superclass. The static methods work through me, the first live instance, to open URLs, copy
 * text, send mail, show dialogs and web views, and report the network type. They also keep the
 * local-notification queue in preferences that LocalNotificationReceiver drains. Dialog clicks
 * return to native code on the GL thread through alertCallback.
 */
package com.velverel.lib;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VelverelActivity extends Cocos2dxActivity implements DialogInterface.OnClickListener {
	/**
	 * First created instance, used by the static methods. It stays set until that instance is
	 * destroyed, and a later instance does not replace it while it is set.
	 */
	private static VelverelActivity me = null;
	private static int notifyNum = 0;
	private static int deleteNum = 0;
	private static String mDeviceId = null;
	/**
	 * readChannelInfo fills this, mLoginCode and mScriptVersion from channel.txt. When a key is
	 * absent, the two ints stay 0 and this stays null.
	 */
	private static String mObbCheck = null;
	private static int mLoginCode;
	/**
	 * Written from several places: onCreate, setDeviceId and the advertising-id thread.
	 * getDeviceInfo serialises whatever it holds at the time.
	 */
	private static JSONObject mDeviceInfo = new JSONObject();
	private static int mScriptVersion;

	public static native void sendEvent(int eventType, int eventCode, String eventData);

	@Override
	protected void onCreate(Bundle savedInstanceState) {

      android.util.Log.e("VelverelActivity", "onCreate");
		super.onCreate(savedInstanceState);
		if (me == null) {
			me = this;
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String country = Locale.getDefault().getCountry();
		
		// Must run before the JSON is built, because loginType, scriptVersion and obbCheck are
		// copied from the fields it sets.
		readChannelInfo();
		
		PackageManager packageManager = getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = getApplicationInfo();
		try {
			mDeviceInfo.put("platform", "android");
			mDeviceInfo.put("country", country);
			mDeviceInfo.put("language", Locale.getDefault().getLanguage() + "_" + country);
			mDeviceInfo.put("model", android.os.Build.MODEL);
			mDeviceInfo.put("version", Build.VERSION.SDK_INT);
			mDeviceInfo.put("name", packageManager.getApplicationLabel(applicationInfo).toString());
			mDeviceInfo.put("channel", this.getPackageName());
			mDeviceInfo.put("loginType", mLoginCode);
			mDeviceInfo.put("scriptVersion", mScriptVersion);
			if (mObbCheck != null) {
				mDeviceInfo.put("obbCheck", mObbCheck);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The advertising id arrives asynchronously, so a getDeviceInfo call made soon after
		// onCreate may not yet contain "adId".
		getAdvertiseId();

		// From Android M the phone-state permission is checked at runtime. Without it the id comes
		// from StaticUtil; with it, from TelephonyManager, falling back to StaticUtil when that
		// returns null.
		if ( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED )
		{
			String deviceId = StaticUtil.getDeviceId(this);
			setDeviceId(deviceId, country);
			android.util.Log.e("BdCoz2Activity", "permission Fail");
		}
		else
		{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			String deviceId = tm.getDeviceId();
			if (deviceId == null) {
				deviceId = StaticUtil.getDeviceId(this);
			}
			setDeviceId(deviceId, country);
			android.util.Log.e("BdCoz2Activity", "permission Success");
		}

		// The plugin layer receives the activity, the GL view and the saved state only after the
		// device info has been set up.
		PluginUtils.getInstance().onCreate(this, Cocos2dxGLSurfaceView.getInstance(), savedInstanceState);
	}

	private void getAdvertiseId() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				AdvertisingIdClient.Info adInfo;
				try {
					// getAdvertisingIdInfo blocks while it talks to Google Play services, which is
					// why it runs on its own thread. On any of the caught failures "adId" is
					// simply never added.
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(VelverelActivity.this);
					mDeviceInfo.put("adId", adInfo.getId());
				} catch (IOException e) {
					// Unrecoverable error connecting to Google Play services.
					e.printStackTrace();
				} catch (GooglePlayServicesNotAvailableException e) {
					// Google Play services is not available entirely.
					e.printStackTrace();
				} catch (GooglePlayServicesRepairableException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}


	private void setDeviceId(String deviceId,String country)
	{
		// A null id falls back to a UUID from StaticUtil before being stored and added to the
		// JSON.
		mDeviceId = (deviceId != null) ? deviceId : StaticUtil.getUUID(this);
		
		long heapSize = Runtime.getRuntime().maxMemory();
		if (heapSize > Integer.MAX_VALUE) {
		}

		android.util.Log.e("VelverelActivity", "onCreate");

		try {
			mDeviceInfo.put("deviceId", mDeviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		android.util.Log.e("mDeviceInfo", mDeviceInfo.toString());
	}
	
	public static String getDeviceId_2() {
		return mDeviceId;
	}
	
	public static String getDeviceInfo() {
		return mDeviceInfo.toString();
	}

	public void readChannelInfo() {
		
		try (InputStreamReader inputReader = new InputStreamReader(getResources().getAssets().open("channel.txt"));
			BufferedReader bufReader = new BufferedReader(inputReader)) {
			String codeKey = "loginType";
			String versionKey = "scriptVersion";
			String obbKey = "obbCheck";
			String line;
			while ((line = bufReader.readLine()) != null) {
				Log.e("channel", line);
				// Each line is "key:value", e.g. "scriptVersion:12" sets mScriptVersion to 12, and
				// unknown keys are ignored. A known key without a colon, or a non-numeric number,
				// throws and ends the read, keeping the values already set.
				String[] temp = line.split(":");
				if (codeKey.equals(temp[0])) {
					mLoginCode = Integer.parseInt(temp[1]);
					Log.e("channel", temp[0] +" "+Integer.parseInt(temp[1]));
				}
				if (versionKey.equals(temp[0])) {
					mScriptVersion = Integer.parseInt(temp[1]);
					Log.e("channel", temp[0] +" "+Integer.parseInt(temp[1]));
				}
				if (obbKey.equals(temp[0])) {
					mObbCheck = temp[1];
					Log.e("channel", temp[0] +" "+temp[1]);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * me is cleared first if it is this activity, so the static helpers that null-check it stop
	 * using it.
	 */
	@Override
	protected void onDestroy() {
		if (me == this) me = null;
		super.onDestroy();
		PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Resume, null);
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Pause, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Stop, null);
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Start, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) { 
    	super.onSaveInstanceState(outState);
    	PluginUtils.getInstance().onLifeCycle(InterfacePlugin.ActivityLifeCycle.Save, outState);
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
    	return new LuaGLSurfaceView(this);
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Plugins see the result first; the superclass gets it only when PluginUtils reports that
        // no plugin handled it.
        if (!PluginUtils.getInstance().onActivityResult(requestCode, resultCode, data))
        {
			super.onActivityResult(requestCode, resultCode, data);
		}
    }

	public static void openURL(String url) {
		// The literal "notification" is ignored rather than opened.
		if (url.equals("notification")) {
			return;
		}

		PackageManager packageManager = me.getPackageManager();
		Intent intent;
		List<ResolveInfo> list;
		intent = new Intent(Intent.ACTION_VIEW);
		if (url.contains("https://www.facebook.com/profile.php?id=")) {
			String urlFb = "fb://page/" + url.split("=")[1];
			intent.setData(Uri.parse(urlFb));
			list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (list.size() == 0) {
				intent.setData(Uri.parse(url));
			}
		}
		else {
			intent.setData(Uri.parse(url));
		}
        // When no activity can view the final URI, nothing is started and nothing is reported;
        // launch exceptions are swallowed too.
        list = packageManager.queryIntentActivities(intent, 0);
        if (list.size() == 0) {
            return;
        }
		try {
			me.startActivity(intent);
		} catch (Exception e) {
			
		}
	}

	public static void pasteBoardString(final String content){

		// Clipboard access is posted to the UI thread. API 11 and later use ClipData, earlier
		// versions the older text ClipboardManager.
		me.runOnUiThread(new Runnable() {
            @Override
            public void run() {
				String label = "label";
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					android.content.ClipData cd = android.content.ClipData.newPlainText(label, content);
					android.content.ClipboardManager pasteBoard = (android.content.ClipboardManager) me.getSystemService(CLIPBOARD_SERVICE);
					pasteBoard.setPrimaryClip(cd);
				} else {
					android.text.ClipboardManager cm = (android.text.ClipboardManager)me.getSystemService(CLIPBOARD_SERVICE);
					cm.setText(content);
				}
            }
    	});
	}

	public static void sendEmail(String receiver, String title, String content) {
		// ACTION_SENDTO with a mailto: URI limits the match to mail apps; the method returns
		// quietly if none is installed.
		Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
		mailIntent.setData(Uri.parse("mailto:"+receiver));
		mailIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		mailIntent.putExtra(Intent.EXTRA_TEXT, content);
		List<ResolveInfo> list = me.getPackageManager().queryIntentActivities(mailIntent, 0);
		if (list.size() == 0) {
			return;
		}
		try {
			me.startActivity(mailIntent);
		} catch (Exception e) {
			MoYuLog.e("not found email", e);
		}
	}

	/**
	 * duration is in seconds from now. The loop finds the first entry earlier than the new time
	 * and inserts there, keeping the queue latest-first. Example: stored times 300 and 100 with a
	 * new time of 200 stop the loop at i=1; n1 shifts to n2, the new entry takes n1, and the armed
	 * alarm is left alone.
	 */
	public static void postNotification(int duration, String content) {
    	if (me == null) return;
		SharedPreferences pref = me.getSharedPreferences("local_notification.xml", MODE_PRIVATE);
		int notifyNum = pref.getInt("n", 0);
		// Multiplying by 1000L makes the product a long, so large second counts do not overflow
		// int.
		long when = System.currentTimeMillis() + duration*1000L;
    	int i=0;
    	for (i=0; i<notifyNum; i++) {
    		String notify = pref.getString("n" + i, null);
    		// A missing or short entry aborts the whole call, so the new notification is not
    		// queued.
    		if (notify == null || notify.length() < 10) return;

    		String[] items = notify.split("\t");
    		long ntime = Long.parseLong(items[0]);
    		if (ntime < when) break;
    	}

		SharedPreferences.Editor editor = pref.edit();
		// Entries from i onward move up one slot, copied from the end downward so none is
		// overwritten before it has been read.
		for (int j = notifyNum; j > i; j--) {
			editor.putString("n" + j, pref.getString("n" + (j - 1), null));
		}
		editor.putString("n" + i, when + "\t" + content);
		editor.putInt("n", notifyNum + 1);
		editor.putString("localClass", me.getClass().getName());
		editor.commit();

		// The armed alarm needs replacing only when the new entry lands at the end, i.e. it is the
		// earliest. Otherwise the existing alarm still fires first, and the receiver chains on to
		// the later entries.
		if (i == notifyNum) {
			AlarmManager am = (AlarmManager) me.getSystemService(Context.ALARM_SERVICE);

			Intent intent = new Intent(me, LocalNotificationReceiver.class);
			intent.setAction("lib.action.notify");
			intent.putExtra("content", content);
			intent.putExtra("when", when);
			String className = me.getClass().getName();
			intent.putExtra("class", className);
			// The first alarm of a chain posts notification id 0; the receiver increments it for
			// each later one.
			intent.putExtra("num", 0);
			try {
				PackageManager packageManager = me.getApplicationContext().getPackageManager();
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(me.getPackageName(), 0);
				String title = (String) packageManager.getApplicationLabel(applicationInfo);
				intent.putExtra("title", title);
				intent.putExtra("icon", applicationInfo.icon);
			}
			catch (PackageManager.NameNotFoundException e) {}
			// Uses the same request code and intent identity as the receiver and
			// clearLocalNotification, so cancel-then-set replaces any pending alarm.
			PendingIntent p = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			am.cancel(p);
			am.set(AlarmManager.RTC_WAKEUP, when, p);
		}
	}

	public static void clearLocalNotification() {
    	if (me == null) return;
		// Rebuilding the same action and component is enough for cancel to match the pending
		// alarm, because extras are ignored when intents are matched.
		AlarmManager am = (AlarmManager)me.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(me, LocalNotificationReceiver.class);
		intent.setAction("lib.action.notify");
		PendingIntent p = PendingIntent.getBroadcast(me, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.cancel(p);
		NotificationManager mNotificationManager = (NotificationManager) me.getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes all of this app's posted notifications, then every queue entry and the count.
		// localClass is left in place.
		mNotificationManager.cancelAll();

		SharedPreferences pref = me.getSharedPreferences("local_notification.xml", MODE_PRIVATE);
		int notifyNum = pref.getInt("n", 0);
		SharedPreferences.Editor editor = pref.edit();
		for (int i=0; i<notifyNum; i++) {
			editor.remove("n" + i);
		}
		editor.remove("n");
		editor.commit();
	}

    // 0: no network, 1: mobile, 2: wifi, 3: other
    public static int checkNetworkState() {
    	ConnectivityManager conn = (ConnectivityManager) me.getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo networkInfo = conn.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when no network is active, which leaves 0. Any type
    	// other than mobile or Wi-Fi maps to 3.
    	int ret = 0;
    	if (networkInfo != null) {
    		int ntype = networkInfo.getType();
    		if (ntype == ConnectivityManager.TYPE_MOBILE) {
    			ret = 1;
    		}
    		else if (ntype == ConnectivityManager.TYPE_WIFI) {
    			ret = 2;
    		}
    		else {
    			ret = 3;
    		}
    	}
    	return ret;
    }
    
	public static native void alertCallback(int index);
    
	public static void showAlert(String title, String content, int button1, String button1Text, int button2, String button2Text) {
		new CSAlertView(me, title, content, button1, button1Text, button2, button2Text);
	}

	public static void showWebView(final String title, final String url, final String closeUrl) {
		if (me == null)return;
		// The web view is created and shown on the UI thread.
		me.runOnUiThread(new Runnable() {
			public void run() {
				CSWebView csWebView = new CSWebView(me, title, url, closeUrl);

				csWebView.show();
	    }
    });
	}

	/**
	 * Expects e.g. {"title":"T","buttons":["OK","No"],"msg":"text"}: up to three buttons become
	 * positive, negative and neutral, and a "list" array replaces "msg" with selectable items. A
	 * missing key or an empty buttons array throws JSONException, and nothing is shown.
	 */
	public static void showAlertJson(String jsonString) {
		if (me == null) return;
		try {
			JSONObject jsonObj = new JSONObject(jsonString);
			String title = jsonObj.getString("title");
			JSONArray buttons = jsonObj.getJSONArray("buttons");

			final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(me);
			alertBuilder.setTitle(title);
			if (jsonObj.has("list")) {
				JSONArray selects = jsonObj.getJSONArray("list");
				int size = selects.length();
				String[] items = new String[size];
				for (int i = 0; i < size; i++) {
					items[i] = selects.getString(i);
				}
				alertBuilder.setItems(items, me);
			}
			else {
				alertBuilder.setMessage(jsonObj.getString("msg"));
			}
			alertBuilder.setPositiveButton(buttons.getString(0), me);
			if (buttons.length() > 1) {
				alertBuilder.setNegativeButton(buttons.getString(1), me);
			}
			if (buttons.length() > 2) {
				alertBuilder.setNeutralButton(buttons.getString(2), me);
			}

			// The builder is filled on the calling thread, but the dialog is created and shown on
			// the UI thread. Back presses and outside taps cannot dismiss it, so only a button or
			// an item closes it.
			me.runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog alert = alertBuilder.create();
					alert.setCancelable(false);
					alert.setCanceledOnTouchOutside(false);
					alert.show();
				}
			});
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * which is the list index (0 and up) for an item, or BUTTON_POSITIVE (-1), BUTTON_NEGATIVE
	 * (-2) or BUTTON_NEUTRAL (-3) for a button. It is passed to native code on the GL thread.
	 */
	@Override
	public void onClick(DialogInterface dialog, final int which) {
		runOnGLThread(new Runnable() {
			public void run() {
				alertCallback(which);
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// StaticUtil gets the result after the superclass, in the same order as the lifecycle
		// forwarding.
		StaticUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}
}
