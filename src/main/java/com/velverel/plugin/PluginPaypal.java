/*
 * Runs a web checkout. sendCommand posts the purchase form to the configured purchaseUrl, keeps
 * the returned invoice and opens the returned url in a WebViewDialog. The dialog calls
 * checkRedirectUrl during navigation and closeWebView when it closes. A success page starts
 * waitUntilSuccess, which re-posts the invoice to the same purchaseUrl until the server answers
 * code 0 or four posts have been made. Only one payment is pending at a time, held in
 * curRequestCode, and reporting a result through PluginUtils.onPluginResultAsync resets it to -1.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velverel.lib.WebViewDialog;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginPaypal implements InterfacePlugin,WebViewDialog.WebViewDialogDelegate {
	/**
	 * Set by changeConfigs. It is the endpoint for the purchase post and for every invoice status
	 * post.
	 */
	private String webUrl;
	/**
	 * Sent as a string form field; it stays 0 until configured.
	 */
	private int clientId;
	private String checkUrl;

	private static final String PayFunc = "paypal";
	/**
	 * -1 means no payment is pending. A second start while one is pending is answered with result
	 * 2.
	 */
	private int curRequestCode = -1;

	/**
	 * Taken from the purchase response. While it is null, closeWebView and waitUntilSuccess report
	 * "usercancel" without posting. A response without an invoice key leaves the earlier value in
	 * place.
	 */
	private String invoice;

	@Override
	public int getPluginFunc() {
		return 1;
	}

	@Override
	public String getPluginInfo() {
		return "SDK Version:" + "Web Version" + "; Platform:" + "Android"
				+ "; Programmer:rowan";
	}

	@Override
	public void changeConfigs(JSONObject param) {
		// Each key is optional. An absent key, or one whose getString fails, keeps its earlier
		// value.
		if (param!=null) {
			if (param.has("purchaseUrl")) {
				try {
					webUrl = param.getString("purchaseUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (param.has("clientId")) {
				// optInt gives 0 for a value that is not numeric.
				clientId = param.optInt("clientId");
			}
			if (param.has("checkUrl")) {
				try {
					checkUrl = param.getString("checkUrl");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void setDebugMode(boolean debug) {
	}

	/**
	 * Used for failures that occur while curRequestCode holds the pending id.
	 */
	private void onError(String message) {
		PluginUtils.onPluginResultAsync(curRequestCode,
				4, message);
		curRequestCode = -1;
	}

	@Override
	public void sendCommand(final int reqId, int act, JSONObject param) {
		// Only act 0 is handled; other acts return without sending any result.
		if (act == 0) {
			// start payment
			if (curRequestCode >= 0) {
				PluginUtils.onPluginResultAsync(reqId,
						2, null);
				return;
			}
			curRequestCode = reqId;

			try {
				// All six keys are required. A missing one throws JSONException, so the request
				// fails with result 4 before any network call.
				String pid = param.getString("product");
				String uid = param.getString("uid");
				String sid = param.getString("sid");
				String plat = param.getString("plat");
				String extinfo = param.getString("ext");
				String lan = param.getString("lan");

				HttpPost request = new HttpPost(webUrl);
				try {
					List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
					params.add(new BasicNameValuePair("clientId", String
							.valueOf(clientId)));
					params.add(new BasicNameValuePair("func", PayFunc));
					params.add(new BasicNameValuePair("product", pid));
					params.add(new BasicNameValuePair("uid", uid));
					params.add(new BasicNameValuePair("sid", sid));
					params.add(new BasicNameValuePair("plat", plat));
					params.add(new BasicNameValuePair("lan", lan));
					params.add(new BasicNameValuePair("ext", extinfo));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
							params, "UTF-8");
					request.setEntity(entity);
				} catch (UnsupportedEncodingException e) {
					onError("{\"reason\":\"Http Param error\"}");
					return;
				}

				// execute blocks the calling thread until the server replies. BasicResponseHandler
				// throws for status codes of 300 or above, and that or any I/O error reaches the
				// outer catch, which reports result 4.
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					ResponseHandler<String> responseHandler = new BasicResponseHandler();
					String response = httpClient.execute(request,
							responseHandler);

					try {
						JSONObject json = new JSONObject(response);
						if (json.has("invoice")) {
							invoice = json.optString("invoice");
						}
						if (json.has("url")) {
							// The dialog is shown on the UI thread, and the payment stays pending
							// until a redirect or the close callback reports it.
							final String url = json.optString("url");
							final Activity activity = PluginUtils.getInstance().getMainActivity();
							activity.runOnUiThread(new Runnable() {
								public void run() {
									WebViewDialog dialog = new WebViewDialog(activity,url,PluginPaypal.this,true);
									dialog.show();
								}
							});
							
						} else {
							onError("{\"reason\":\"JSON format error\"}");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						onError("{\"reason\":\"JSON format error\"}");
					}
				} catch (Exception e) {
					e.printStackTrace();
					PluginUtils.onPluginResultAsync(reqId,
							4,
							"{\"reason\":\"JSON format error\"}");
					curRequestCode = -1;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(reqId,
						4,
						"{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
	
	@Override
	public boolean checkRedirectUrl(String url) {
		// Pages are matched by substring anywhere in the url. The fail and cancel pages both
		// report result 4. The method returns true for the three recognised pages and false for
		// any other url.
		if (url.contains("fail.html") || url.contains("cancel.html")) {
			PluginUtils.onPluginResultAsync(curRequestCode,
					4,
					"{\"reason\":\"request format error\"}");
			curRequestCode = -1;
			return true;
		} else if (url.contains("success.html")) {
			// Polling starts with attempt number 0.
			waitUntilSuccess(0);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void closeWebView() {
		// Without an invoice, closing reports "usercancel". Otherwise a single status post decides
		// the result: code 0 is success and any other code is cancel. A response without a code
		// key reports nothing and leaves the slot pending.
		if (invoice == null) {
			PluginUtils.onPluginResultAsync(curRequestCode,
					2,"usercancel");
			curRequestCode = -1;
		}else{
			HttpPost request = new HttpPost(webUrl);
			try {
				List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
				params.add(new BasicNameValuePair("invoice", invoice));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
						"UTF-8");
				request.setEntity(entity);
			} catch (UnsupportedEncodingException e) {
				onError("{\"reason\":\"Http Param error\"}");
				return;
			}

			DefaultHttpClient httpClient = new DefaultHttpClient();
			try {
				ResponseHandler<String> responseHandler = new BasicResponseHandler();
				String response = httpClient.execute(request, responseHandler);

				try {
					JSONObject json = new JSONObject(response);
					if (json.has("code")) {
						int code = json.optInt("code");
						if (code == 0) {
							//payment success
							PluginUtils.onPluginResultAsync(curRequestCode,
									0,
									"usersuccess");
							curRequestCode = -1;
						} else {
							//not paid or pay canceled
							PluginUtils.onPluginResultAsync(curRequestCode,
									2,
									"usercancel");
							curRequestCode = -1;
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					PluginUtils.onPluginResultAsync(curRequestCode,
							4,
							"{\"reason\":\"JSON format error\"}");
					curRequestCode = -1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(curRequestCode,
						4,
						"{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
		}
	}
	
	/**
	 * Example: if the server answers code 1 at num 0, 1 and 2, a retry is scheduled 2 s later each
	 * time. At num 3 a nonzero code reports "usercancel", so four posts span about 6 s. Success
	 * clears invoice before reporting.
	 */
	public void waitUntilSuccess(final int num) {
		if (invoice == null) {
			PluginUtils.onPluginResultAsync(curRequestCode,
					2,"usercancel");
			curRequestCode = -1;
			return;
		}
		HttpPost request = new HttpPost(webUrl);
		try {
			List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
			params.add(new BasicNameValuePair("invoice", invoice));
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
					"UTF-8");
			request.setEntity(entity);
		} catch (UnsupportedEncodingException e) {
			onError("{\"reason\":\"Http Param error\"}");
			return;
		}

		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpClient.execute(request, responseHandler);

			try {
				JSONObject json = new JSONObject(response);
				if (json.has("code")) {
					int code = json.optInt("code");
					if (code == 0) {
						//payment success
						invoice = null;
						PluginUtils.onPluginResultAsync(curRequestCode,
								0,
								"usersuccess");
						curRequestCode = -1;
					} else {
						//not paid or pay canceled
						if (num>=3) {
							PluginUtils.onPluginResultAsync(curRequestCode,
									2,
									"usercancel");
							curRequestCode = -1;
						}else{
							// The Handler binds to the calling thread's Looper, and the retry
							// delay is 2 s.
							Handler handler = new Handler();
						    handler.postDelayed(new Runnable(){
						         public void run() {
						        	 waitUntilSuccess(num+1);
						         }  
						    }, 2000);
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				PluginUtils.onPluginResultAsync(curRequestCode,
						4,
						"{\"reason\":\"JSON format error\"}");
				curRequestCode = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			PluginUtils.onPluginResultAsync(curRequestCode,
					4,
					"{\"reason\":\"JSON format error\"}");
			curRequestCode = -1;
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle type, Bundle param) {
	}

}
