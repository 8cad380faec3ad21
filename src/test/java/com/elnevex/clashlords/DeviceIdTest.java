/*
 * Checks how StaticUtil picks the device id. It uses the Android id unless that id is missing or
 * equals SHARED_ID. Otherwise it uses a "UU" id taken from preferences, then from a hidden file in
 * the public Downloads folder, or else newly made. The engine's getDeviceId_2 and device info must
 * carry the same id. A new id reaches the file only once WRITE_EXTERNAL_STORAGE is granted.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;

import com.velverel.lib.StaticUtil;
import com.velverel.lib.VelverelActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The device id and info the engine reads. */
public class DeviceIdTest extends LaunchedApp {
	/**
	 * An Android id that getDeviceId turns down in favour of a generated "UU" id.
	 */
	private static final String SHARED_ID = "9774d56d682e549c";

	/**
	 * getUUID reads these preferences first. "uuid" holds the id and "uuid_ext" records whether
	 * the Downloads file holds it too.
	 */
	private SharedPreferences uuidPrefs() {
		return app.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
	}

	private File downloadsFile() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), ".com.velverel.externals");
	}

	@Test
	public void engineReadsTheLaunchedDeviceIdAndInfo() throws Exception {
		String id = VelverelActivity.getDeviceId_2();
		assertEquals(StaticUtil.getDeviceId(app), id);
		assertEquals(id, new JSONObject(VelverelActivity.getDeviceInfo()).getString("deviceId"));
	}

	@Test
	public void deviceIdIsAndroidIdUnlessMissingOrShared() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		assertEquals("a1b2c3d4e5f60718", StaticUtil.getDeviceId(app));

		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, SHARED_ID);
		// The rejected id gives a generated id: 38 characters, starting with "UU".
		String uu = StaticUtil.getDeviceId(app);
		assertTrue(uu.startsWith("UU"));
		assertEquals(38, uu.length());
		// A null Android id gives back the same generated id, so the id is stored once made rather
		// than made afresh.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		assertEquals(uu, StaticUtil.getDeviceId(app));
	}

	@Test
	public void uuidComesFromPreferencesFirst() {
		uuidPrefs().edit().putString("uuid", "UUfrom-preferences").putBoolean("uuid_ext", true).commit();
		assertEquals("UUfrom-preferences", StaticUtil.getUUID(app));
	}

	@Test
	public void uuidComesFromTheDownloadsFileWhenPreferencesHaveNone() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Preferences are cleared so getUUID falls through to the file. Reading the id from the
		// file sets uuid_ext to true.
		uuidPrefs().edit().clear().commit();
		File file = downloadsFile();
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("UU0123456789-from-the-downloads-file".getBytes("UTF-8"));
		}
		assertEquals("UU0123456789-from-the-downloads-file", StaticUtil.getUUID(app));
		assertTrue(uuidPrefs().getBoolean("uuid_ext", false));
	}

	@Test
	public void newUuidIsWrittenToTheFileOnlyOncePermitted() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		uuidPrefs().edit().clear().commit();
		File file = downloadsFile();
		// With no file and no permission, the new id stays in preferences only and uuid_ext stays
		// false.
		file.delete();

		String id = StaticUtil.getUUID(app);
		assertTrue(id.startsWith("UU"));
		assertFalse(file.exists());
		assertFalse(uuidPrefs().getBoolean("uuid_ext", true));

		// Once granted, the next call writes the stored id, unchanged, to the file.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		assertEquals(id, StaticUtil.getUUID(app));
		assertEquals(id, new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		assertTrue(uuidPrefs().getBoolean("uuid_ext", false));
	}
}
