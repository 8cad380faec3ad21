/*
 * Provides a device identifier and a helper for runtime permission requests. getDeviceId returns
 * the Android ID, falling back to a random "UU"-prefixed UUID kept in the "device_uuid.xml"
 * preferences. getUUID looks for an id in those preferences, then in a hidden file in the public
 * Downloads directory, and only then generates one. It saves the id to preferences and, when
 * storage is mounted and writing is permitted, copies it to that file. requestPermission stores a
 * callback by request code in a static map, and the activity must forward its permission result to
 * onRequestPermissionsResult so the callback can be found and called.
 */
package com.velverel.lib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.UUID;

public class StaticUtil {
	/**
	 * Receives the outcome of requestPermission and is told the same request code it was
	 * registered under.
	 */
	public interface ZbPermissionCallback{
		void permissionSuccess(int code);
		void permissionFail(int code);
	}
	public final static int READ_PHONE_STATE_CODE = 10;  
	public final static int WRITE_EXTERNAL_STORAGE_CODE = 20; 
	/**
	 * Set by getUUID and written out by storeDevideId, so getUUID must run before storeDevideId.
	 */
	private static String deviceId = null;
	// true once the id has been written to (or read from) external storage
	private static boolean storaged = false;
	
	/**
	 * Keyed by the request code as a decimal string, so 20 becomes "20". Entries are never
	 * removed, and a later request with the same code but a different callback replaces the
	 * earlier one.
	 */
	private static HashMap<String,ZbPermissionCallback> callbackMap = new HashMap<String, StaticUtil.ZbPermissionCallback>();
	
	public static String getDeviceId(Context context){
		try {
            String m_szAndroidID;
            m_szAndroidID = Settings.Secure.getString( context.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            Log.e("mDeviceInfo", "deviceId" + m_szAndroidID);
           
            //some products using same device id
            if(m_szAndroidID == null || "9774d56d682e549c".equals(m_szAndroidID)){
            	SharedPreferences prfs = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
   				String device_uuid = prfs.getString("uuid", null);
   				// The first call generates "UU" plus a 36-character UUID and commits it. Later
   				// calls reuse it, so the value stays the same until the app data is cleared.
   				if(device_uuid == null){
   					device_uuid = "UU" + UUID.randomUUID().toString();
   					SharedPreferences.Editor localEditor = prfs.edit();
   					localEditor.putString("uuid", device_uuid);
   					localEditor.commit();
   				}
   				m_szAndroidID = device_uuid;
            }
            
            return m_szAndroidID;
        } catch (Exception ex) {
            // Any failure yields null, so callers must handle a null id.
            return null;
        }
	}
	
	public static String getUUID(Context context) {
		SharedPreferences prfs = context.getSharedPreferences("device_uuid.xml", Context.MODE_PRIVATE);
		deviceId = prfs.getString("uuid", null);
		// uuid_ext records that the id is already in the external file, so the copy below is not
		// written again.
		storaged = prfs.getBoolean("uuid_ext", false);
		String state = Environment.getExternalStorageState();
		final String fileName = ".com.velverel.externals";
		// The file and generation paths run only when the preferences hold no id; when an id is
		// found there, only the external-copy check below runs.
		if (deviceId == null) {
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File f1 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
           		try {
           			if (f1.exists() && f1.isFile() && f1.canRead()) {
           				try (FileInputStream inStream = new FileInputStream(f1)) {
	           			byte[] devideIdBytes = new byte[128];
	           			int bytes = inStream.read(devideIdBytes);
	           			// At most 128 bytes are taken in one read. A read of 14 bytes or fewer, or
	           			// -1 for an empty file, is ignored, while a generated id is 38 bytes and
	           			// passes.
	           			if(bytes > 14) {
	           				deviceId = new String(devideIdBytes, 0, bytes, "UTF-8");
	           				
	           				storaged = true;
	           			}
	           			}
           			}
	      		} catch (Exception ex) {
	           		// A failed read discards any partial value so that a fresh id is generated.
	           		deviceId = null;
	           		Log.e("BdCoz2Activity", "exception1:" + ex.toString());
	       		}
	       	}
		        
           	if (deviceId == null) {
           		deviceId = "UU" + UUID.randomUUID().toString();
           	}
			
				
       		// An id read from the file is saved too, so the next call takes the preferences path.
       		SharedPreferences.Editor localEditor = prfs.edit();
		    localEditor.putString("uuid", deviceId);
		    localEditor.putBoolean("uuid_ext", storaged);
      		localEditor.commit();
        }
		// Writing needs storage fully mounted, not read-only.
		if (!storaged && deviceId != null && Environment.MEDIA_MOUNTED.equals(state)) {
       		File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
       		// mkdirs returns false when the directory already exists, which is why isDirectory is
       		// also checked.
       		if (downloadDir.mkdirs() || downloadDir.isDirectory()) {
       			File f1 = new File(downloadDir, fileName);
	            // From API 23 the write happens only if the permission is already granted; this
	            // method never asks for it, so the copy is retried on each later call.
	            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
	            		|| ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	            	storeDevideId(f1,  prfs);
	            	Log.e("BdCoz2Activity", "permission Success");
	            }
	         }
       	 }
        return deviceId;
    }
	
	/**
	 * Writes the static deviceId. The uuid_ext flag is saved only after a successful write; on
	 * failure storaged stays false.
	 */
	private static void storeDevideId(File f1, SharedPreferences prfs){
		try (FileOutputStream outStream = new FileOutputStream(f1)) {
			outStream.write(deviceId.getBytes());
			storaged = true;
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		if(storaged) {
			SharedPreferences.Editor localEditor = prfs.edit();
	   		localEditor.putBoolean("uuid_ext", true);
			localEditor.commit();
		}
	}
	/**
	 * Registers the callback for the request code and requests the permissions;
	 * the result is delivered through onRequestPermissionsResult.
	 * @param activity
	 * @param requestPermission
	 * @param requestCode
	 * @param myPermissionCallback
	 */
	public static void requestPermission(Activity activity, String[] requestPermission, int requestCode, ZbPermissionCallback myPermissionCallback) {
		// A null callback leaves any existing registration for that code in place.
		if (myPermissionCallback != null && myPermissionCallback != callbackMap.get(String.valueOf(requestCode))) {
			callbackMap.put(String.valueOf(requestCode), myPermissionCallback);
		}
		ActivityCompat.requestPermissions(activity, requestPermission, requestCode);
		Log.e("BdCoz2Activity", "requestPermission");
	}
	public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions,int[] grantResults) {
		ZbPermissionCallback zbPermissionCallback = callbackMap.get(String.valueOf(requestCode));
		// Only the first result is checked, so with several permissions, success means the first
		// one was granted. An empty array, as on cancellation, counts as failure.
		if (grantResults == null || grantResults.length < 1 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
    		// If request is cancelled, the result arrays are empty.
            if (zbPermissionCallback != null) {
                zbPermissionCallback.permissionFail(requestCode);
            }
	    } 
        else {
	        if (null != zbPermissionCallback) {
	            zbPermissionCallback.permissionSuccess(requestCode);
	        }
		}
	}
}
