/*
 * Connects host commands to the Facebook SDK for login and logout, the friend list, sharing a link
 * or a photo, and logging app events. sendCommand takes one request at a time and stores its code
 * in curRequestCode. Each answer goes back through PluginUtils.onPluginResultAsync, and the slot
 * is then set back to -1. Share and friend requests first go through loginToFacebook, which calls
 * doAfterRequest at once when the current token already holds the permissions, or else starts a
 * login whose success callback calls it. doAfterRequest then branches on curRequestType. The
 * Create lifecycle step must come first, because it initializes the SDK and creates the
 * callbackManager that the login and share callbacks and onActivityResult depend on.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.velverel.lib.AlphaProgressDialog;
import com.velverel.plugin.helper.MoYuLog;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {
    private static final String LOG_TAG = "SocialFacebook";
    private static final String TAG_FACEBOOK = "PluginFacebook";
    /**
     * Created in PluginFacebookInit and null until the Create lifecycle step, so login, share and
     * onActivityResult all rely on that step having run.
     */
    private CallbackManager callbackManager;
    protected static boolean bDebug = false;

    @Override
    public void setDebugMode(boolean bDebugMode) {
        bDebug = bDebugMode;
    }

    /**
     * Makes sure the LoginManager callback is registered only once. That single registration
     * serves every later login because the callback reads the request fields when it fires, not
     * when it is registered.
     */
    private boolean m_loginInited = false;
    /**
     * Backing out of the spinner answers the pending request with the cancel code 2 and frees the
     * slot. Clearing mSpinner lets the next showLoading build a fresh dialog, while the Graph
     * lookup still finishes later in the background.
     */
    private DialogInterface.OnCancelListener mCancelListener = new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
            curRequestCode = -1;
            mSpinner = null;
        }
    };
    /**
     * -1 means idle. Any non-negative value is the host's code for the request in progress, and
     * every answer is sent to it.
     */
    private int curRequestCode = -1;
    /**
     * Set to the code registered for the share dialog, so that onActivityResult can tell which
     * returning result belongs to a share.
     */
    private int lastRequestCode;
    /**
     * Read from PluginUtils when the object is built. All UI work, dialogs and the SDK setup use
     * this activity.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();

    private ProgressDialog mSpinner = null;

    private String lastUid = null;

    /**
     * 0 means a plain login, 2 a friend list after login, and 3 a share after login.
     * doAfterRequest branches on this value, and loginToFacebook uses it to choose the
     * permissions.
     */
    private int curRequestType = 0;
    /**
     * Holds the share parameters "link", "picture" and "backLink" built by sendCommand. Each share
     * callback clears it when the share finishes.
     */
    private Bundle requestInfos = null;

    /**
     * Set through changeConfigs and used to pick the ShareDialog mode. Null is treated like "web".
     */
    private String defaultMode = null;

    /**
     * Runs on the UI thread and is reached from doAfterRequest once the profile lookup for a share
     * has succeeded.
     */
    private void shareToFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With no stored share parameters it returns without sending any result.
                if (requestInfos == null)
                    return;
                ShareContent shareContent = null;
                // A link takes precedence when both url and image were given. Otherwise the image
                // path stored under "picture" is decoded into a bitmap and shared as a photo.
                if (requestInfos.getString("link") != null) {
                    ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder();
                    linkContent.setContentUrl(Uri.parse(requestInfos.getString("link")));
                    shareContent = linkContent.build();
                } else {
                    Bitmap image = BitmapFactory.decodeFile(requestInfos.getString("picture"));
                    SharePhotoContent.Builder photoContent = new SharePhotoContent.Builder();
                    SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(image).build();
                    photoContent.addPhoto(sharePhoto);
                    shareContent = photoContent.build();
                }
                ShareDialog shareDialog = new ShareDialog(mContext);
                // Fall back to the backup link when the dialog cannot show the content
                if (!shareDialog.canShow(shareContent) && requestInfos.getString("backLink") != null) {
                    // sendCommand stores "backLink" only when an image was given, so in practice
                    // only photo content is replaced by the backup link.
                    ShareLinkContent.Builder linkContent = new ShareLinkContent.Builder();
                    linkContent.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
                    shareContent = linkContent.build();
                }
                // The code registered with PluginUtils routes the dialog's activity result and is
                // kept for the missing-data check in onActivityResult.
                lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
                // Each outcome answers the pending request (0 on success, 2 on cancel, 4 with the
                // error text) and then resets the slot, the request type and the share parameters.
                shareDialog.registerCallback(
                        callbackManager,
                        new FacebookCallback<Sharer.Result>() {
                            @Override
                            public void onSuccess(Sharer.Result result) {
                                MoYuLog.i("onSuccess" + result.getPostId());
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onCancel() {
                                MoYuLog.i("onCancel");
                                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }

                            @Override
                            public void onError(FacebookException error) {
                                MoYuLog.e("onError" + error.toString(), error);
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            }
                        }, lastRequestCode
                );

                MoYuLog.i("defaultMode:" + defaultMode);
                // "auto" lets the SDK choose the mode, null or "web" forces the web dialog, and
                // "native" and "feed" force those modes.
                if ("auto".equals(defaultMode))
                    shareDialog.show(shareContent);
                else if (defaultMode == null || "web".equals(defaultMode))
                    shareDialog.show(shareContent, ShareDialog.Mode.WEB);
                else if ("native".equals(defaultMode))
                    shareDialog.show(shareContent, ShareDialog.Mode.NATIVE);
                else if ("feed".equals(defaultMode))
                    shareDialog.show(shareContent, ShareDialog.Mode.FEED);
            }
        });

    }

    /**
     * At most one spinner exists at a time. A call made while one is already showing does nothing,
     * so nested lookups share a single dialog.
     */
    private void showLoading() {
        if (mSpinner == null) {
            mSpinner = new AlphaProgressDialog(mContext);
            mSpinner.show();
            mSpinner.setOnCancelListener(mCancelListener);
            mSpinner.setCancelable(true);
        }
    }

    /**
     * Does nothing when no spinner is showing, for example after mCancelListener has already
     * cleared mSpinner.
     */
    private void closeLoading() {
        if (mSpinner != null) {
            mSpinner.dismiss();
            mSpinner = null;
        }
    }

    /**
     * Runs after a successful login, or directly when the current token already had the needed
     * permissions. Type 2 fetches the friend list, type 3 looks up the user before sharing, and
     * any other type answers a plain login.
     */
    private void doAfterRequest() {
        if (curRequestType == 2) {
            PluginFacebookGetFriends();
            return;
        } else if (curRequestType == 3) {
            showLoading();
            // For a share, the profile lookup records the user id and then opens the share dialog.
            // On error it answers 4 and drops the share state without sharing.
            AccessToken accesstoken = AccessToken.getCurrentAccessToken();
            GraphRequest request = GraphRequest.newMeRequest(
                    accesstoken,
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            if (response.getError() != null) {
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                                curRequestCode = -1;
                                curRequestType = 0;
                                requestInfos = null;
                            } else {
                                lastUid = object.optString("id");
                                shareToFacebook();
                            }
                            closeLoading();
                        }
                    });
            request.getParameters().putString("fields", "id,name,email,picture");
            request.executeAsync();
            return;
        }
        // When a user id is already cached, a plain login is answered at once. For example, a
        // cached id 123 answers with {"id":"123"} and frees the slot. The lookup below still runs
        // to refresh lastUid.
        if (lastUid != null) {
            PluginUtils.onPluginResultAsync(curRequestCode, 0, String.format("{\"id\":\"%s\"}", lastUid));
            curRequestCode = -1;
        }
        // Captured before the asynchronous lookup so the callback can check whether this same
        // request still holds the slot. After the early answer above it is -1, so the callback
        // sends nothing.
        final int requestCode = curRequestCode;

        showLoading();
        AccessToken accesstoken = AccessToken.getCurrentAccessToken();
        GraphRequest request = GraphRequest.newMeRequest(
                accesstoken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // Only a login still waiting in the slot is answered, 4 on error, and
                        // freed: not one answered above or cancelled, nor a later request. The
                        // spinner is closed either way.
                        boolean waiting = requestCode >= 0 && curRequestCode == requestCode;
                        if (response.getError() != null) {
                            MoYuLog.i("loginToFacebook getError");
                            if (waiting)
                                PluginUtils.onPluginResultAsync(requestCode, 4, response.getError().toString());
                        } else {
                            MoYuLog.i("loginToFacebook" + object.toString());
                            lastUid = object.optString("id");
                            if (waiting)
                                PluginUtils.onPluginResultAsync(requestCode, 0, object.toString());
                        }
                        if (waiting)
                            curRequestCode = -1;
                        closeLoading();
                    }
                });

        request.getParameters().putString("fields", "id,name,email,picture");
        request.executeAsync();
    }

    /**
     * Builds the permission set and either continues straight to doAfterRequest or starts the SDK
     * login on the UI thread.
     */
    private void loginToFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<String> permissionsList = new ArrayList<String>();
                permissionsList.add("public_profile");
                // A share (type 3) asks only for public_profile. Every other request also asks for
                // user_friends and email.
                if (curRequestType != 3) {
                    permissionsList.add("user_friends");
                    permissionsList.add("email");
                }

                Set<String> permissions = Collections.unmodifiableSet(new HashSet<String>(permissionsList));

                AccessToken accesstoken = AccessToken.getCurrentAccessToken();
                MoYuLog.i("loginToFacebook()");
                if (!m_loginInited) {
                    m_loginInited = true;
                    // Login results come back through onActivityResult and callbackManager to this
                    // callback. Success continues with whatever curRequestType holds at that
                    // moment.
                    LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            doAfterRequest();
                        }

                        @Override
                        public void onCancel() {
                            // Cancel and error both clear the cached id, so a later plain login
                            // cannot answer early with a stale user.
                            lastUid = null;
                            PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                            curRequestCode = -1;
                            curRequestType = 0;
                            requestInfos = null;
                        }

                        @Override
                        public void onError(FacebookException error) {
                            MoYuLog.e(error.toString(), error);
                            lastUid = null;
                            PluginUtils.onPluginResultAsync(curRequestCode, 4, error.toString());
                            curRequestCode = -1;
                            curRequestType = 0;
                            requestInfos = null;
                        }
                    });
                }
                // The login screen is skipped when the token already covers every needed
                // permission. For example, a token from an earlier plain login already holds
                // public_profile, so a share continues directly.
                if (accesstoken != null && accesstoken.getPermissions().containsAll(permissions)) {
                    doAfterRequest();
                } else {
                    MoYuLog.i("logInWithReadPermissions(mContext, permissions)");
                    LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
                }
            }
        });
    }

    /**
     * Clears the cached id and logs out only when a token exists, but always answers 0 and frees
     * the slot.
     */
    private void logoutFacebook() {
        mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                lastUid = null;
                AccessToken accesstoken = AccessToken.getCurrentAccessToken();
                if (accesstoken != null) {
                    LoginManager.getInstance().logOut();
                }
                PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
                curRequestCode = -1;
            }
        });
    }

    public int getPluginFunc() {
        return 26;
    }

    public String getPluginInfo() {
        return "Brief:Android Facebook Plugin; PluginVersion:0.1; SDK Version:" + FacebookSdk.getSdkVersion() + "; Platform:Android; Programmer:jdoe";
    }

    /**
     * Only defaultMode is read. Null params or a missing key keep the current mode, and a JSON
     * error is printed and leaves the mode unchanged.
     */
    public void changeConfigs(JSONObject params) {
        if (params != null) {
            if (params.has("defaultMode")) {
                try {
                    defaultMode = params.getString("defaultMode");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void sendCommand(int requestCode, int cmd, JSONObject params) {
        // Only one request may be in progress at a time
        if (curRequestCode >= 0) {
            // The new request is answered at once with code 2, and the request already in progress
            // keeps the slot.
            PluginUtils.onPluginResultAsync(requestCode, 2, null);
            return;
        }
        MoYuLog.i(TAG_FACEBOOK + " sendCommand ");
        // The slot is taken before dispatch, and every later request is refused until one of the
        // paths sets it back to -1.
        curRequestCode = requestCode;
        if (cmd == 1) {
            Bundle info = new Bundle();
            try {
                // "url" becomes the link to share. "backUrl" is read only inside the image branch,
                // so it has no effect without an image.
                if (params.has("url")) {
                    String url = params.getString("url");
                    info.putString("link", url);
                }
                if (params.has("image")) {
                    String image = params.getString("image");
                    info.putString("picture", image);
                    if (params.has("backUrl")) {
                        String url = params.getString("backUrl");
                        info.putString("backLink", url);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Type 3 limits the login to public_profile and makes doAfterRequest share instead of
            // answering a plain login.
            curRequestType = 3;
            requestInfos = info;
            loginToFacebook();
        } else if (cmd == 4) {
            // "logout" is checked before "getFriends", so when both are true only the logout runs.
            // With neither flag, the branch falls through to a plain login.
            curRequestType = 0;
            if (params != null) {
                try {
                    if (params.has("logout"))
                        if (params.getBoolean("logout")) {
                            MoYuLog.i("logoutFacebook()");
                            logoutFacebook();
                            return;
                        }
                    if (params.has("getFriends"))
                        if (params.getBoolean("getFriends")) {
                            MoYuLog.i("PluginFacebookGetFriends()");
                            // With no token, the friend request logs in first and comes back
                            // through doAfterRequest with type 2.
                            PluginFacebookGetFriends();
                            return;
                        }
                    if (params.has("rtype")) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
            loginToFacebook();
        } else if (cmd == 3) {
            try {
                // The event name is first mapped to a local index. Names not listed in the first
                // switch reach the default branch and are logged as custom events under their own
                // name.
                String ename = params.getString("event");
                AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
                Bundle info = new Bundle();
                int eCode = -1;
                switch (ename) {
                    case "PreAchievement":
                        eCode = 5;
                        break;
                    case "PreUserLevel":
                        eCode = 0;
                        break;
                    case "PreRegister":
                        eCode = 2;
                        break;
                    case "PrePaymentInfo":
                        eCode = 1;
                        break;
                    case "PreTutorial":
                        eCode = 3;
                        break;
                    case "PrePurchase":
                        eCode = 4;
                        break;
                    default:
                        eCode = -1;
                        break;
                }
                // The shape of "params" depends on the event: a string for level, registration,
                // tutorial and achievement, an int for payment info, and an object for purchase
                // and custom events.
                switch (eCode) {
                    case 0:
                        info.putString("fb_level", params.optString("params"));
                        logger.logEvent("fb_mobile_level_achieved", info);
                        break;
                    case 1:
                        info.putInt("fb_success", params.getInt("params"));
                        logger.logEvent("fb_mobile_add_payment_info", info);
                        break;
                    case 2:
                        info.putString("fb_registration_method", params.optString("params"));
                        logger.logEvent("fb_mobile_complete_registration", info);
                        break;
                    case 3:
                        info.putString("fb_content_id", params.optString("params"));
                        info.putInt("fb_success", 1);
                        logger.logEvent("fb_mobile_tutorial_completion", info);
                        break;
                    case 4:
                        // Example: params {"itemId":"gem","price":0.99,"currency":"USD"} logs a
                        // purchase of 0.99 in USD with fb_content_id set to "gem".
                        JSONObject dparams = params.getJSONObject("params");
                        info.putString("fb_content_id", dparams.optString("itemId"));
                        logger.logPurchase(BigDecimal.valueOf(dparams.getDouble("price")),
                                Currency.getInstance(dparams.getString("currency")), info);
                        break;
                    case 5:
                        info.putString("fb_description", params.optString("params"));
                        logger.logEvent("fb_mobile_achievement_unlocked", info);
                        break;
                    default:
                        // Custom event: every entry of "params" becomes an event parameter
                        dparams = params.getJSONObject("params");
                        Iterator<String> iterator = dparams.keys();
                        while (iterator.hasNext()) {
                            String name = iterator.next();
                            String value = dparams.getString(name);
                            info.putString(name, value);
                        }
                        logger.logEvent(ename, info);
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The answer is 0 even when a JSON lookup failed above, because that exception is only
            // printed before control reaches this line.
            PluginUtils.onPluginResultAsync(curRequestCode, 0, null);
            curRequestCode = -1;
        }
    }

    /**
     * Forwarding to callbackManager lets the SDK fire the login and share callbacks. After that, a
     * share result with no data still answers 2 when a request is pending, and the check against
     * -1 stops a second answer after a callback has already replied.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);

            if (requestCode == lastRequestCode && data == null && curRequestCode >= 0) {
                PluginUtils.onPluginResultAsync(curRequestCode, 2, null);
                curRequestCode = -1;
            }
        }
    }

    @Override
    public void onLifeCycle(ActivityLifeCycle state, Bundle params) {
        switch (state) {
            case Create:
                PluginFacebookInit();
                return;

            default:
                break;
        }
    }

    /**
     * The SDK is initialized before app activation, and the callbackManager created here is the
     * one that login, share and onActivityResult share.
     */
    private void PluginFacebookInit() {
        MoYuLog.i("PluginFacebookInit()");
        FacebookSdk.sdkInitialize(mContext);
        AppEventsLogger.activateApp(mContext);
        callbackManager = CallbackManager.Factory.create();
    }

    /**
     * With a token, it fetches the friend list with id, name and picture and answers with the JSON
     * array as text. Without a token, it sets type 2 and logs in, and doAfterRequest then calls
     * this method again.
     */
    private void PluginFacebookGetFriends() {
        AccessToken accesstoken = AccessToken.getCurrentAccessToken();
        if (accesstoken != null) {
            GraphRequest request = GraphRequest.newMyFriendsRequest(accesstoken,
                    new GraphRequest.GraphJSONArrayCallback() {
                        @Override
                        public void onCompleted(JSONArray objects, GraphResponse response) {
                            // As with the login lookup, an error answers 4, and the slot is freed
                            // either way.
                            if (response.getError() != null) {
                                MoYuLog.i("PluginFacebookGetFriends getError");
                                PluginUtils.onPluginResultAsync(curRequestCode, 4, response.getError().toString());
                            } else {
                                MoYuLog.i("PluginFacebookGetFriends success" + objects.toString());
                                PluginUtils.onPluginResultAsync(curRequestCode, 0, objects.toString());
                            }
                            // The type is reset so the next login is not treated as another friend
                            // request.
                            curRequestType = 0;
                            curRequestCode = -1;
                        }
                    });

            request.getParameters().putString("fields", "id,name,picture");
            request.executeAsync();
        } else {
            curRequestType = 2;
            loginToFacebook();
        }
    }

}
