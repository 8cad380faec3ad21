/*
 * Checks what PluginTalkingData sends to the SDK by comparing the lines logged under
 * "TalkingData". report() loads the plugin, notes how many lines exist, sends each command with
 * cmd 3 and returns only the new lines, so earlier output in the same test is ignored. callKey 0
 * sets the account once. Keys 1 to 5 report rewards, purchases, item use, missions and custom
 * events. Commands missing a key, or sent with another cmd, log nothing.
 */
package com.elnevex.clashlords;

import static org.junit.Assert.assertEquals;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** PluginTalkingData, the lifecycle plugin, reporting through the TalkingData stand-in. */
public class TalkingDataTest extends LaunchedApp {

	private List<String> report(String... commands) throws Exception {
		InterfacePlugin talkingData = PluginUtils.loadPlugin("com/velverel/plugin/PluginTalkingData");
		int before = logs("TalkingData").size();
		for (String command : commands) {
			talkingData.sendCommand(60, 3, new JSONObject(command));
		}
		List<String> all = logs("TalkingData");
		return all.subList(before, all.size());
	}

	@Test
	public void initOnceOnCreateThenPauseAndResumeReachTheSdk() {
		// Create runs init. The later pause and resume each reach the SDK with the activity name.
		PluginUtils.loadPlugin("com/velverel/plugin/PluginTalkingData").onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, null);
		controller.pause().resume();
		assertEquals(Arrays.asList("init YOUR_TALKINGDATA_APP_KEY google_coz2b_clashlords", "onResume Coz2BActivity",
				"onPause Coz2BActivity", "onResume Coz2BActivity"), logs("TalkingData"));
	}

	@Test
	public void accountIsSetOnceThenOnlyItsLevelChanges() throws Exception {
		// The second command's uid u2 is ignored, and only the level changes on account u1. The
		// type "facebook" is logged as TYPE1.
		assertEquals(Arrays.asList("setAccount u1", "setGameServer u1 s1", "setAccountType u1 TYPE1", "setLevel u1 5", "setLevel u1 6"),
				report("{callKey:0,uid:'u1',sid:'s1',aType:'facebook',level:5}", "{callKey:0,uid:'u2',aType:'Anonymous',level:6}"));
	}

	@Test
	public void anAccountWithoutATypeIsSetWithoutOne() throws Exception {
		// Without aType no account type is set, and a later aType does not add one.
		assertEquals(Arrays.asList("setAccount u3", "setGameServer u3 ", "setLevel u3 0", "setLevel u3 7"),
				report("{callKey:0,uid:'u3',level:4}", "{callKey:0,aType:'facebook',level:7}"));
	}

	@Test
	public void eachCallKeyReportsItsValues() throws Exception {
		// callKey 4 picks Begin, Completed or Failed from taskType. Only Failed adds the cause.
		assertEquals(Arrays.asList("onReward 50.0 quest", "onPurchase gem 2 0.99", "onUse gem 1", "onBegin m1", "onCompleted m1",
				"onFailed m2 timeout", "onEvent raid {boss=orc}"),
				report("{callKey:1,number:50,reason:'quest'}", "{callKey:2,item:'gem',itemNumber:2,itemPrice:0.99}",
						"{callKey:3,item:'gem',itemNumber:1}", "{callKey:4,taskType:'Begin',missionId:'m1'}",
						"{callKey:4,taskType:'Completed',missionId:'m1'}", "{callKey:4,taskType:'Failed',missionId:'m2',cause:'timeout'}",
						"{callKey:5,eventId:'raid',params:{boss:'orc'}}"));
	}

	@Test
	public void missingKeysAndOtherCommandsReportNothing() throws Exception {
		// Each command lacks a key its callKey needs, uses an unknown taskType, or has no callKey
		// at all.
		assertEquals(Arrays.asList(), report("{callKey:1,number:50}", "{callKey:2,item:'gem',itemNumber:2}", "{callKey:3,item:'gem'}",
				"{callKey:4,taskType:'Failed',missionId:'m2'}", "{callKey:4,taskType:'Paused'}", "{callKey:5,params:{}}", "{number:5}"));
		int before = logs("TalkingData").size();
		// The same reward sent with cmd 2 logs nothing.
		PluginUtils.loadPlugin("com/velverel/plugin/PluginTalkingData").sendCommand(61, 2, new JSONObject("{callKey:1,number:5,reason:'x'}"));
		assertEquals(before, logs("TalkingData").size());
	}
}
