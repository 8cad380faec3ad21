package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A plugin the engine loads by class name through PluginUtils and drives with sendCommand and
 * changeConfigs. Results go back through PluginUtils.onPluginResultAsync.
 */
public interface InterfacePlugin {

	enum ActivityLifeCycle {
		Create, Start, Resume, Pause, Stop, Save, Destroy
	}

	void setDebugMode(boolean debug);

	int getPluginFunc();

	String getPluginInfo();

	void changeConfigs(JSONObject params);

	void sendCommand(int requestCode, int cmd, JSONObject params);

	void onActivityResult(int requestCode, int resultCode, Intent data);

	void onLifeCycle(ActivityLifeCycle state, Bundle params);
}
