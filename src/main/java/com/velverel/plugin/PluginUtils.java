/*
 * Keeps one process-wide registry that loads plugin classes by name through reflection, caches
 * them and passes Android activity events on to them. onCreate must run first: it stores the
 * activity and GL surface, then builds each name registered through registerLifeCycle and sends it
 * Create. Activity results go to the plugin that reserved the request code, or else to every
 * lifecycle plugin still cached. A Destroy event empties both the cache and the lifecycle list.
 * Results flow back to native code through onPluginResultAsync, which moves the call onto the
 * cocos2d-x GL thread.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;

public class PluginUtils {	
	
	/**
	 * Built eagerly when the class loads, so getInstance never returns null.
	 */
	private static PluginUtils sInstance = new PluginUtils();

	/**
	 * Maps a reserved request code to the plugin awaiting that result; each entry is removed once
	 * its result is delivered.
	 */
	private Map<Integer, InterfacePlugin> resultTable = new HashMap<Integer, InterfacePlugin>();
	private Map<String, InterfacePlugin> loadedPlugins = new HashMap<String, InterfacePlugin>();	//已经加载的插件列表
	private List<String> lifeCyclePlugins = new ArrayList<String>();	//有生命周期管理的插件列表
	
	private GLSurfaceView mGLSurfaceView = null;
	private Activity mActivity = null;
	
	private final static String TAG = "PluginUtils";
	
    private PluginUtils() {	
    }
    
    public static PluginUtils getInstance() {
        return sInstance;
    }
    
    /**
     * Takes the first free code at or above the one asked for; with 100 and 101 taken, asking for
     * 100 returns 102, so callers must use the returned value.
     */
    public int registerRequestCode(InterfacePlugin handler, int requestCode) {
        while( resultTable.containsKey(requestCode) ) {
        	requestCode++;
        }
        resultTable.put(requestCode, handler);
        return requestCode;
    }


    public void registerLifeCycle(final String classFullName) { 
    	// Duplicates are skipped, so each name is built and sent Create once per onCreate.
    	if (!lifeCyclePlugins.contains(classFullName) ) {
			lifeCyclePlugins.add(classFullName);
		}
    }
    
	public InterfacePlugin getPluginByName(final String classFullName)
	{
		InterfacePlugin plug = null;
		synchronized (loadedPlugins) {
			// A cached plugin is returned directly, so repeated lookups of a name share one
			// instance.
			if (loadedPlugins.containsKey(classFullName)) {
				plug = loadedPlugins.get(classFullName);

			}
		}
		if (plug != null) {
			return plug;
		}

		Log.i(TAG, "class name : ----" + classFullName + "----");

		Class<?> classFile = null;
		try {

			// Example: com/velverel/plugin/PluginTalkingData becomes
			// com.velverel.plugin.PluginTalkingData for Class.forName, while the cache keys on the
			// name as given.
			String fullName = classFullName.replace('/', '.');
			classFile = Class.forName(fullName);
			Log.e("getPluginByName", "Class.forName(fullName) success");
		} catch (ClassNotFoundException e) {
			Log.w(TAG, "Class " + classFullName + " not found.");
			e.printStackTrace();
			return null;
		} catch (NoClassDefFoundError err) {
			Log.w(TAG, "Class " + classFullName + " not found.");
			err.printStackTrace();
			return null;
		}


		try {
			Log.e("getPluginByName", "cin");
			// Needs an accessible no-argument constructor; any failure, including a class that is
			// not an InterfacePlugin, is caught and yields null without caching.
			plug = (InterfacePlugin) classFile.getDeclaredConstructor().newInstance();

			if (plug != null) {
				Log.e("getPluginByName", "success");
				synchronized (loadedPlugins) {
					loadedPlugins.put(classFullName, plug);
				}
			}
		} catch (Exception e1) {
			Log.e("getPluginByName", "defult");
			e1.printStackTrace();
			plug = null;
		}

		return plug;
	}
	
	public void removePluginByName(final String classFullName){
		synchronized(loadedPlugins){
			if (loadedPlugins.containsKey(classFullName)) {
				// Lifecycle plugins stay loaded; others get Destroy before they leave the cache.
				if (lifeCyclePlugins.contains(classFullName)) {	//如果存在生命周期管理清单中不管理
				} else {
					loadedPlugins.get(classFullName).onLifeCycle(InterfacePlugin.ActivityLifeCycle.Destroy, null);
					loadedPlugins.remove(classFullName);
				}
			}
		}

	}
	
	public Activity getMainActivity() {
		return mActivity;
	}

	public void runOnGLThread(Runnable r) {
		// Needs onCreate to have stored the surface first.
		mGLSurfaceView.queueEvent(r);
	}
	
	
	public void onCreate(Activity context, GLSurfaceView gLSurfaceView, final Bundle otherParam) {
		// The activity is stored before any plugin is built, because constructors such as
		// PluginTalkingData read it through getMainActivity.
		mActivity = context;
		mGLSurfaceView  = gLSurfaceView;
		Iterator<String> it = lifeCyclePlugins.iterator();
		while(it.hasNext()) {
			String classFullName = it.next();
			final InterfacePlugin plugin = getPluginByName(classFullName);
			if (plugin == null) {
				// Names that cannot be built, or whose Create throws, are removed from the list,
				// so later result dispatch skips them.
				it.remove();
				continue;
			}
			try {
				Log.e("plugin.onLifeCycle" ,"ActivityLifeCycle.Create");
				plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, otherParam);
			} catch(Exception e) {
				it.remove();
			}
		}
	}
	
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// A reserved code goes to its single plugin and is released, returning true; otherwise
		// every cached lifecycle plugin sees the result and false is returned.
		if( resultTable.containsKey(requestCode) ) {
			InterfacePlugin plugin = resultTable.get(requestCode);
			plugin.onActivityResult(requestCode, resultCode, data);
			resultTable.remove(Integer.valueOf(requestCode));
			return true;
		} else {
			Iterator<String> it = lifeCyclePlugins.iterator();
			while(it.hasNext()) {
				String classFullName = it.next();
				InterfacePlugin plugin;
				synchronized (loadedPlugins) {
					plugin = loadedPlugins.get(classFullName);
				}
				if (plugin != null) {
					plugin.onActivityResult(requestCode, resultCode, data);
				} else {
					// Names with no cached plugin are pruned from the lifecycle list.
					it.remove();
				}
			}
		}
		return false;
	}
	
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle cycle, final Bundle bundle) {
		synchronized(loadedPlugins){
			Iterator<String> it = loadedPlugins.keySet().iterator();

			while(it.hasNext()) {
				String classFullName = it.next();
				InterfacePlugin plugin = loadedPlugins.get(classFullName);
				plugin.onLifeCycle(cycle, bundle);
			
			}
		}
		// After Destroy has reached every cached plugin, both collections are emptied, so a later
		// onCreate builds nothing until names are registered again.
		if (cycle == InterfacePlugin.ActivityLifeCycle.Destroy) {
			synchronized(loadedPlugins) {
				loadedPlugins.clear();
			}
			lifeCyclePlugins.clear();	//移除所有生命周期管理
		}
	}
	
	
	/**
	 * 给主Activity设置带有插件下沉栈标记的Intent
	 */
	public static void notifyDownStack()
	{
		Intent newintent = new Intent();
		newintent.putExtra("plugin", true);
		newintent.putExtra("isDownStack", true);
		Activity activity = PluginUtils.getInstance().getMainActivity();
		// The main activity must already be set by onCreate.
		activity.setIntent(newintent);
	}
	
	/**
	 * 卸载loadPlugin时加载的对象
	 */
	public static void unloadPlugin(InterfacePlugin obj)
	{
		String fullName = obj.getClass().getName();
		// Converts the runtime name back to slash form, so only plugins cached under the slash
		// spelling are found and removed.
		fullName = fullName.replace(".", "/");
		PluginUtils.getInstance().removePluginByName(fullName);
	}
	
	/**
	 * 通过类全名加载插件
	 */
	public static InterfacePlugin loadPlugin(final String classFullName) {
		return PluginUtils.getInstance().getPluginByName(classFullName);
	}
	
	public static void onPluginResultAsync(final int plugin_id, final int call_id, final String jsonDetails) {
		// The native callback runs on the GL thread rather than on the caller's thread.
		Cocos2dxHelper.runOnGLInnerThread(new Runnable() {
			@Override
			public void run() {
				onPluginResult(plugin_id, call_id, jsonDetails);
			}
		}, false);
	}

	/**
	 * Implemented in native code.
	 */
	public static native void onPluginResult(final int plugin_id, final int call_id,
			final String jsonDetails);


}
