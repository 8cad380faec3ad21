/*
 * Forwards game analytics commands to the TalkingData game SDK as a plugin. The constructor reads
 * the main activity from the PluginUtils singleton, so an instance built before
 * PluginUtils.onCreate stores it holds a null activity. A Create event initialises the SDK once,
 * and Pause and Resume are passed on to the SDK. sendCommand routes command 3 by its integer
 * "callKey" to one handler per event kind. Each handler reads its fields from the JSON, calls the
 * matching SDK method, and prints any JSONException instead of rethrowing it.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * Talkingdata 统计分析sdk
 * 使用之前请注意手动初始化sdk
 */
public class PluginTalkingData implements InterfacePlugin {
	private int curRequestCode = -1;
	/**
	 * Captured once at construction and used for every SDK call below.
	 */
	private Activity mContext;
	/**
	 * Guards PluginTalkingDataInit so repeated Create events initialise the SDK only once.
	 */
	private boolean inited = false;
	/**
	 * Created by the first setUserInfos call and reused afterwards; later calls only change its
	 * level.
	 */
	private TDGAAccount mAccount = null;

	public PluginTalkingData() {
		mContext = PluginUtils.getInstance().getMainActivity();
	}

	@Override
	public int getPluginFunc() {
		return 8;
	}

	@Override
	public void setDebugMode(boolean isDebug) {

	}

	@Override
	public void changeConfigs(JSONObject json) {

	}

	@Override
	public void onLifeCycle(ActivityLifeCycle cycle, Bundle bundle) {
		// Other stages, including Destroy, are ignored by this plugin.
		switch (cycle) {
		case Create:
			Log.e("Create", "PluginTalkingDataInit");
			PluginTalkingDataInit();
			break;
		case Pause:
			Log.e("Pause", "TalkingDataGA.onPause(mContext);");
			TalkingDataGA.onPause(mContext);
			break;
		case Resume:
			Log.e("Resume", "TalkingDataGA.onResume(mContext);");
			TalkingDataGA.onResume(mContext);
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	
	@Override
	public String getPluginInfo() {
		return "PluginTalkingData";
	}
	
	public void PluginTalkingDataInit() {
		if(!inited)
        {
            // The flag is set before the SDK call, so if init throws, later Create events do not
            // try again.
            inited = true;
            
            // 初始化TalkingData Analytics
			TalkingDataGA.init(mContext, "YOUR_TALKINGDATA_APP_KEY",
					"google_coz2b_clashlords");
		}
	}

	@Override
	public void sendCommand(int requestCode, int cmd, JSONObject jobj) {
		// Any other command code is ignored without logging.
		if (cmd != 3) {
			return;
		}
		int type = -1;
		try {
			// A missing or non-integer callKey throws and is printed, so no handler runs; values
			// outside 0 to 5 do nothing.
			type = jobj.getInt("callKey");
			switch (type) {
			case 0:
				setUserInfos(jobj);
				break;
			case 1:
				onReward(jobj);
				break;
			case 2:
				onPurchase(jobj);
				break;
			case 3:
				onUse(jobj);
				break;
			case 4:
				onGameTask(jobj);
				break;
			case 5:
				onEvent(jobj);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	

	public void setUserInfos(JSONObject jobj) {
		String accountId = null;
		String gameServer = null;
		String accoutType = "";
		int accountTypeInt = -1;
		int level = 0;
		try {
			// uid and sid use optString and yield defaults instead of failing; a missing aType
			// throws before level is read, leaving level at 0.
			accountId = jobj.optString("uid");
			gameServer = jobj.optString("sid");
			accoutType = jobj.getString("aType");
			level = jobj.getInt("level");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		TDGAAccount account = mAccount;
		// On later calls the cached account is kept, so uid, sid and aType read above go unused
		// and only the level is applied.
		if (mAccount == null) {
			account = TDGAAccount.setAccount(accountId);
			mAccount = account;
			account.setGameServer(gameServer);
			// Maps the login name to a code, then the code to an SDK account type. An unrecognised
			// or missing name leaves the code at -1, and no type is set.
			switch (accoutType) {
			case "Anonymous":
				// 匿名登陆方式
				accountTypeInt = 2;
				break;
			case "type3":
				// 第三方登陆方式
				accountTypeInt = 3;
				break;
			case "facebook":
				// facebook登陆买方式
				accountTypeInt = 0;
				break;
			case "gamecenter":
				// gamecenter登陆方式
				accountTypeInt = 1;
				break;
			default:
				break;
			}
			// Example: aType "facebook" gives code 0 and TYPE1, while "Anonymous" gives code 2 and
			// TYPE3.
			switch (accountTypeInt) {
			case 0:
				account.setAccountType(TDGAAccount.AccountType.TYPE1);
				break;
			case 1:
				account.setAccountType(TDGAAccount.AccountType.TYPE2);
				break;
			case 2:
				account.setAccountType(TDGAAccount.AccountType.TYPE3);
				break;
			case 3:
				account.setAccountType(TDGAAccount.AccountType.TYPE4);
				break;
			default:
				break;
			}
		}
		// Runs on every call, whether or not the account was just created.
		account.setLevel(level);
	}
	
	public void onReward(JSONObject jobj) {
		double currencyAmount;
		String reason;
		try {
			// Both fields are required; if either is missing, nothing is reported.
			currencyAmount = jobj.getDouble("number");
			reason = jobj.getString("reason");
			TDGAVirtualCurrency.onReward(currencyAmount, reason);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public void onPurchase(JSONObject jobj) {
		String itemId;
		int itemCount;
		double itemPrice;
		try {
			// All three fields are required; itemPrice is read as a double, so an integer such as
			// 5 is accepted as 5.0.
			itemId = jobj.getString("item");
			itemCount = jobj.getInt("itemNumber");
			itemPrice  =jobj.getDouble("itemPrice");
			TDGAItem.onPurchase(itemId,itemCount,itemPrice);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}


	public void onUse(JSONObject jobj) {
		String itemId;
		int itemNumber;
		try {
			// If item or itemNumber is missing, the use is not reported.
			itemId = jobj.getString("item");
			itemNumber = jobj.getInt("itemNumber");
			TDGAItem.onUse(itemId,itemNumber);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public void onGameTask(JSONObject jobj) {
		String missionId;
		String cause;
		String taskType;
		int taskTypeInt = -1;
		try {
			// Name is mapped to a code, then the code to an SDK call; an unknown taskType leaves
			// the code at -1 and reports nothing.
			taskType = jobj.getString("taskType");
			switch (taskType) {
			case "Begin":
				taskTypeInt  = 0;
				break;
			case "Completed":
				taskTypeInt = 1;
				break;
			case "Failed":
				taskTypeInt = 2;
				break;
			default:
				break;
			}
			switch (taskTypeInt) {
			case 0:
				missionId = jobj.optString("missionId");
				TDGAMission.onBegin(missionId);
				break;
			case 1:
				missionId = jobj.optString("missionId");
				TDGAMission.onCompleted(missionId);
				break;
			// Only the Failed case needs cause, and a missing cause skips the report; missionId
			// uses optString in all three cases.
			case 2:
				missionId = jobj.optString("missionId");
				cause = jobj.getString("cause");
				TDGAMission.onFailed(missionId, cause);
				break;
			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}


	public void onEvent(JSONObject jobj) {
		String eventId = null;
		Map<String, Object> paramsInfo = null;
		try {
			// eventId and params are read in separate try blocks, so a missing params object still
			// lets the event be sent.
			eventId = jobj.getString("eventId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		try {
			// The map is created before params is read, so missing params leave it empty rather
			// than null.
			paramsInfo = new HashMap<String, Object>();
			JSONObject params = jobj.getJSONObject("params");
			Iterator<String> iterator = params.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				// Values are copied as the JSON library holds them, so nested objects and arrays
				// stay JSONObject and JSONArray instances.
				Object value = params.get(key);
				paramsInfo.put(key, value);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Without an eventId nothing is sent, even if params were parsed.
		if(eventId != null){
			TalkingDataGA.onEvent(eventId, paramsInfo);
		}
	}
}
