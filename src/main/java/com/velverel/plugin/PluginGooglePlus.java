/*
 * Bridges the host's plugin commands to Google Sign-In and to Play services instance-ID push
 * tokens. sendCommand claims one of two request slots and sets curRequestType. It then checks the
 * cached Play services availability and either fails, shows a recovery dialog, or calls doRequest,
 * which dispatches on curRequestType. Sign-in results return through onActivityResult and
 * handleSignInResult, sign-out and revoke through task listeners, and token work through AsyncTask
 * background threads. These paths report with PluginUtils.onPluginResultAsync and free their slot
 * by setting it back to -1. changeConfigs must supply a SenderId before any sign-in or token
 * action can succeed.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin {

	// The tag for error logging.
	private static final String LOG_TAG = "GooglePlus";
	// The activity currently running
	private Activity mContext = PluginUtils.getInstance().getMainActivity();

	// track activity result and resolving result request code.
	private int curRequestCode = -1;
	/**
	 * There are two independent request slots, with -1 meaning free. curRequestCode serves act 4
	 * (login, logout, signout) and curTokenRequestCode serves act 3 (push token). Each holds at most
	 * one pending reqId.
	 */
	private int curTokenRequestCode = -1;
	/**
	 * Registered with PluginUtils on each login; onActivityResult matches incoming codes against
	 * it and resets it to -1 once used.
	 */
	private int signInRequestCode = -1;
	/**
	 * Registered when the Play services error dialog is shown; a result under this code re-queries
	 * availability and may retry the pending request.
	 */
	private int recoverRequestCode = -1;
	// track status we are requesting.
	private int curRequestType = 0;

	// Debug output of the log
	private boolean bDebug = true;

	/**
	 * Set only by changeConfigs. While it is null, no sign-in client is built, and requestToken
	 * and deleteToken fail at once through onNormalFail.
	 */
	private String mGoogleSenderId;
	/**
	 * Last token fetched. deleteToken reports this value as its result and only then clears it.
	 */
	private String mGooglePushToken = null;

	private GoogleSignInClient mGoogleSignInClient;
	private boolean mIntentInProgress = false;
	/**
	 * A cached ConnectionResult code, refreshed on Resume and after the recovery dialog returns;
	 * sendCommand reads only this cached value and never queries directly.
	 */
	private int googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);

	@Override
	public int getPluginFunc() {
		return 24;
	}

	@Override
	public String getPluginInfo() {
		return "Brief:Android Google+ Plugin; PluginVersion:0.1; Google Play Service SDK Version:7.5+; Platform:Android; Programmer:rowan";
	}

	@Override
	public void changeConfigs(JSONObject param) {
		try {
			// Only a SenderId key rebuilds the sign-in client. Other keys are ignored, and a
			// JSONException leaves the earlier id and client in place.
			if (param.has("SenderId")) {
				mGoogleSenderId = param.getString("SenderId");
				Log.e("PluginGooglePlus", "changeConfigs" + mGoogleSenderId);
				initGoogle();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initGoogle() {
		if (mGoogleSenderId != null) {
			// The SenderId is not passed into the sign-in options; it only gates whether the
			// client is created.
			GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
					.build();
			mGoogleSignInClient = GoogleSignIn.getClient(mContext, gso);
			LogD("initGoogle" + mGoogleSenderId);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Utility

	private void LogE(String msg, Exception e) {
		Log.e(LOG_TAG, msg, e);
		e.printStackTrace();
	}

	private void LogD(String msg) {
		if (bDebug) 
			 Log.d(LOG_TAG, msg);
	}

	@Override
	public void setDebugMode(boolean debug) {
		bDebug = debug;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Login & get user info

	/**
	 * Try to get logined user's info. If not logined before, go through login
	 * step
	 */
	@Override
	public void sendCommand(int reqId, int act, JSONObject param) {
		boolean isClick = false;
		LogD("params" + param);
		// A second act-4 command while one is pending is answered with result 2 at once, and the
		// pending request is left untouched.
		if (act == 4) {
			// login / logout / signout
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(reqId, 2, null);
				return;
			}
			curRequestCode = reqId;
			// Defaults to login. "logout" is checked before "signout", so logout wins when both
			// are true. A JSONException keeps whatever type had been set so far.
			curRequestType = 1;
			if (param != null) {
				try {
					if (param.has("click")) {
						isClick = param.getBoolean("click");
					}
					if (param.has("logout") && param.getBoolean("logout")) {
						curRequestType = 2;
					} else if (param.has("signout") && param.getBoolean("signout")) {
						curRequestType = 3;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else if (act == 3) {
			// push token
			if (curTokenRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(reqId, 2, null);
				return;
			}
			curTokenRequestCode = reqId;
			// Defaults to type 6; "init" is checked before "delete".
			curRequestType = 6;
			if (param != null) {
				try {
					if (param.has("init") && param.getBoolean("init")) {
						curRequestType = 4;
					} else if (param.has("delete") && param.getBoolean("delete")) {
						curRequestType = 5;
					}
				} catch (JSONException e) {
					LogE("JSON Error", e);
				}
			}
		}
		// isClick is read only for act 4, so token commands never open the recovery dialog; they
		// fail at once when services are unavailable.
		if (googleAvaliable != ConnectionResult.SUCCESS) {
			LogD("googleAvaliable != ConnectionResult.SUCCESS");
			// With click set, a user-resolvable error opens the Play services dialog, whose
			// outcome arrives in onActivityResult under recoverRequestCode; any other error fails
			// the pending slot.
			if (isClick) {
				mContext.runOnUiThread(new Runnable() {
					public void run() {
						if (GoogleApiAvailability.getInstance().isUserResolvableError(googleAvaliable)) {
							recoverRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
							GoogleApiAvailability.getInstance()
									.getErrorDialog(mContext, googleAvaliable, recoverRequestCode).show();
							mIntentInProgress = true;
						} else {
							onNormalFail();
						}
					}
				});
			} else {
				onNormalFail();
			}
		} else {
			doRequest();
		}
	}

	private void doRequest() {
		// The sign-in actions need the client that changeConfigs builds once it has a SenderId.
		if (curRequestType <= 3 && mGoogleSignInClient == null) {
			onNormalFail();
			return;
		}
		// curRequestType holds the type of the most recent command of either slot. Types 4 and 5
		// check mGoogleSenderId inside their own methods. Type 6 answers result 1 with code 2
		// without contacting any service.
		switch (curRequestType) {
		case 1:// login
			login();
			break;
		case 2:// logout
			revokeAccess();
			break;
		case 3:// signout
			signOut();
			break;
		case 4:// init
			requestToken();
			break;
		case 5: // delete
			deleteToken();
			break;
		case 6: // token request without init or delete
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 1,
					"{\"code\":2}");
			curTokenRequestCode = -1;
			break;
		}
	}

	private void onNormalFail() {
		// Fails the slot of the request type last set, sign-in (1 to 3) or token (4 to 6), with
		// result 4 and code 1.
		if (curRequestType <= 3 && curRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4,
					"{\"code\":1}");
			curRequestCode = -1;
		} else if (curRequestType > 3 && curTokenRequestCode >= 0) {
			PluginUtils.onPluginResultAsync(curTokenRequestCode, 4,
					"{\"code\":1}");
			curTokenRequestCode = -1;
		}
	}

	private void login() {
		mContext.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// A fresh request code is registered just before the intent starts on the UI
				// thread, so onActivityResult can route this result back here.
				signInRequestCode = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
				Intent signInIntent = mGoogleSignInClient.getSignInIntent();
				mContext.startActivityForResult(signInIntent, signInRequestCode);
			}
		});

	}

	private void signOut() {
		// The listener is bound to mContext and runs on the main thread. It sends result 0 without
		// inspecting the task's outcome.
		mGoogleSignInClient.signOut().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
				LogD("sign out success");
			}
		});
	}

	private void revokeAccess() {
		// Used for the logout type. It revokes the granted access rather than only signing out,
		// and reports the same way as signOut.
		mGoogleSignInClient.revokeAccess().addOnCompleteListener(mContext, new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
				curRequestCode = -1;
				LogD("revoke access success");
			}
		});
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Token

	private void requestToken() {
		if (mGoogleSenderId == null) {
			onNormalFail();
			return;
		}
		// getToken blocks, so the fetch runs on a background thread. The slot is checked before
		// reporting, because only a pending id should receive a result.
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					InstanceID instanceID = InstanceID.getInstance(mContext);
					// The token is cached before it is reported, so a later deleteToken can return
					// it.
					mGooglePushToken = instanceID.getToken(mGoogleSenderId, "GCM",
							null);

					if (curTokenRequestCode >= 0) {
						PluginUtils.onPluginResultAsync(curTokenRequestCode, 0,
								mGooglePushToken);
						curTokenRequestCode = -1;
						LogD("request token success");
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (curTokenRequestCode >= 0) {
						PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
						curTokenRequestCode = -1;
						LogD("request token fail");
					}
				}
				return mGooglePushToken;
			}
		};
		task.execute();
	}
	
	private void deleteToken() {
		if (mGoogleSenderId == null) {
			onNormalFail();
			return;
		}
		AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
			@Override
			protected String doInBackground(String... params) {
				try {
					InstanceID instanceID = InstanceID.getInstance(mContext);

					// On success, the result carries the previously cached token, which is null if
					// none was fetched in this instance; the cache is cleared afterwards.
					instanceID.deleteToken(mGoogleSenderId, "GCM");

					if (curTokenRequestCode >= 0) {
						PluginUtils.onPluginResultAsync(curTokenRequestCode, 0,
								mGooglePushToken);
						curTokenRequestCode = -1;
						LogD("delete token success");
					}
					mGooglePushToken = null;
				} catch (Exception e) {
					e.printStackTrace();
					if (curTokenRequestCode >= 0) {
						PluginUtils.onPluginResultAsync(curTokenRequestCode, 4, null);
						curTokenRequestCode = -1;
						LogD("delete token fail");
					}
				}
				return null;
			}
		};
		task.execute();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Activity Result

	@Override
	public void onActivityResult(int reqId, int result, Intent data) {
		LogD("onActivityResult" + reqId + result + data);
		// Any code other than the two registered ones is ignored.
		if (reqId == signInRequestCode || reqId == recoverRequestCode) {

			mIntentInProgress = false;

			if (curRequestCode >= 0) {
				// RESULT_OK from sign-in parses the returned account. RESULT_OK from recovery
				// reruns doRequest with the still-pending type. Cancel reports result 2, and any
				// other result reports 4.
				if (result == Activity.RESULT_OK) {
					if (reqId == signInRequestCode) {
						Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
						LogD("task:"+task);
						handleSignInResult(task);
					} else {
						doRequest();
					}
				} else {
					if (result == Activity.RESULT_CANCELED) {
						LogD("Cancel during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
					} else {
						LogD("Error during resolving recoverable error.");
						PluginUtils.onPluginResultAsync(curRequestCode, 4, null);
					}

					curRequestCode = -1;
				}
			}

			// Request codes are used only once; resetting them means a repeated delivery of the
			// same code is ignored.
			if (reqId == signInRequestCode) {
				signInRequestCode = -1;
			} else {
				recoverRequestCode = -1;
				// Recover from error, try to query again.
				googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			}
		}
	}

	private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
		try {
			// getResult throws ApiException when sign-in failed. Success reports result 0 with the
			// account id as JSON; failure reports result 4 with code 2 and logs the status.
			GoogleSignInAccount account = completedTask.getResult(ApiException.class);
			
			PluginUtils.onPluginResultAsync(curRequestCode, 0,
					String.format("{\"id\":\"%s\"}",account.getId()));
			curRequestCode = -1;
			LogD("success:"+account.getId());
		} catch (ApiException e) {
			PluginUtils.onPluginResultAsync(curRequestCode, 4,
					"{\"code\":2}");
			curRequestCode = -1;
			LogE("signInResult:failed code=" + e.getStatusCode()+e.getMessage(),e);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// Life cycle

	@Override
	public void onLifeCycle(ActivityLifeCycle type, Bundle param) {
		// Only Resume is handled. It re-queries availability, so a Play services install or update
		// made outside the app is seen by the next command.
		switch (type) {
		case Resume:
			googleAvaliable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(mContext);
			break;
		}
	}

}
