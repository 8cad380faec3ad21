/*
 * Forwards analytics requests to a Google Analytics Tracker. The constructor takes the shared
 * Tracker from the main activity's application. sendCommand unpacks a JSON command, parses its
 * nested "eventParams" string into a second JSONObject and passes it by "eventName" to one private
 * sender. Each sender builds one hit and sends it through that Tracker. Some senders also set the
 * screen name or user id on the Tracker itself, so those values carry over to later hits. The
 * Create lifecycle step installs a crash reporter and turns on automatic activity tracking.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.game.MultiLinkedApplication;
import com.velverel.plugin.helper.MoYuLog;
import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.StandardExceptionParser;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google 统计分析
 */
public class PluginGoogleAnalytics implements InterfacePlugin {

    /**
     * Main activity, also used as the Context for the exception parser and the crash reporter.
     */
    private Activity mContext = null;
    /**
     * One Tracker shared by every sender; values set on it with setScreenName or set persist
     * across later hits.
     */
    private Tracker mTracker;

    /**
     * The main activity must already be available from PluginUtils, and its application must be a
     * MultiLinkedApplication, or the cast throws ClassCastException.
     */
    public PluginGoogleAnalytics() {
        this.mContext = PluginUtils.getInstance().getMainActivity();

        MultiLinkedApplication application = (MultiLinkedApplication) mContext.getApplication();
        mTracker = application.getDefaultTracker();
    }

    @Override
    public void setDebugMode(boolean isDebug) {

    }

    @Override
    public int getPluginFunc() {
        return 8;
    }

    @Override
    public String getPluginInfo() {
        return "PluginGoogleAnalytics";
    }

    @Override
    public void changeConfigs(JSONObject configs) {

    }

    @Override
    public void sendCommand(int index, int function, JSONObject params) {
        // Only function 3 is handled; any other function number is ignored.
        switch (function) {
            case 3:
                try {
                    // A command without "eventName" does nothing. Example:
                    // {"eventName":"sendScreen","eventParams":"{\"screenName\":\"Lobby\"}"} parses
                    // the inner string to {"screenName":"Lobby"} and reaches sendScreen.
                    if (params.has("eventName")) {
                        String eventName = params.getString("eventName");
                        // "eventParams" must hold JSON text inside a string; if it is missing or
                        // malformed, the JSONException is caught below and the command is dropped
                        // after its trace is printed.
                        String eventStr = params.getString("eventParams");
                        JSONObject eventParams = new JSONObject(eventStr);
                        switch (eventName) {
                            case "sendAdvertise":
                                sendAdvertise(eventParams);
                                break;
                            case "sendExceptionOne":
                                sendExceptionOne(eventParams);
                                break;
                            case "sendExceptionTwo":
                                sendExceptionTwo(eventParams);
                                break;
                            case "customDimension":
                                customDimension(eventParams);
                                break;
                            case "customMetric":
                                customMetric(eventParams);
                                break;
                            case "sendEvent":
                                sendEvent(eventParams);
                                break;
                            case "sentNonInteractionEvent":
                                sentNonInteractionEvent(eventParams);
                                break;
                            case "sendScreen":
                                sendScreen(eventParams);
                                break;
                            case "sendSocialIntercourse":
                                sendSocialIntercourse(eventParams);
                                break;
                            case "sendUserId":
                                sendUserId(eventParams);
                                break;
                            case "sendUserTiming":
                                sendUserTiming(eventParams);
                                break;
                            case "sendPurchase":
                                sendPurchase(eventParams);
                                break;
                            // Unknown event names are ignored without any log.
                            default:
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    private void sendAdvertise(JSONObject params) {
        try {
            // The screen name is set on the Tracker, so it also tags later hits until it is
            // changed, not just this campaign hit.
            mTracker.setScreenName(params.getString("screenName"));
            String campaignUrl = params.getString("campaignUrl");
            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            // Campaign fields such as the utm_ parameters are read from the URL into this screen
            // view hit.
            screenViewBuilder.setCampaignParamsFromUrl(campaignUrl);
            mTracker.send(screenViewBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionOne(JSONObject params) {
        try {
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
            // Boolean.parseBoolean yields true only for "true" in any letter case, so "1" or "yes"
            // report a non-fatal exception; getString also turns a JSON boolean into its text, so
            // true and "true" both work.
            builder.setDescription(params.getString("description"))
                    .setFatal(Boolean.parseBoolean(params.getString("isFatal")));
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendExceptionTwo(JSONObject params) {
        try {
            // The script sends the exception as text, so it is wrapped in an Exception for the
            // parser.
            Exception exception = new Exception(params.getString("exception"));
            HitBuilders.ExceptionBuilder builder = new HitBuilders.ExceptionBuilder();
            // The null second argument gives the parser no extra package names.
            StandardExceptionParser exceptionParser = new StandardExceptionParser(mContext, null);
            // The description is built from the current thread's name and the wrapped exception,
            // whose stack trace points here rather than to where the script's error arose.
            String exceptionDescription = exceptionParser.getDescription(Thread.currentThread().getName(), exception);
            builder.setDescription(exceptionDescription).setFatal(false); // Set fatal flag to false.
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customDimension(JSONObject params) {
        try {
            String screenName = params.getString("screenName");
            // The index arrives as text, so "2" becomes dimension slot 2; non-numeric text throws
            // NumberFormatException, which the JSONException handler does not catch.
            int dimensionIndex = Integer.parseInt(params.getString("dimensionIndex"));
            String dimensionName = params.getString("dimensionName");
            mTracker.setScreenName(screenName);
            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            // Set on the builder, the dimension goes only with this one screen view, and
            // "dimensionName" is sent as the dimension's value.
            screenViewBuilder.setCustomDimension(dimensionIndex, dimensionName);
            mTracker.send(screenViewBuilder.build());
            MoYuLog.i("customDimension");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void customMetric(JSONObject params) {
        try {
            String screenName = params.getString("screenName");
            int metricIndex = Integer.parseInt(params.getString("metricIndex"));
            // The int is widened to the float the builder takes, so "5" is sent as 5.0.
            int metricValue = Integer.parseInt(params.getString("metricValue"));
            mTracker.setScreenName(screenName);
            HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
            screenViewBuilder.setCustomMetric(metricIndex, metricValue);
            mTracker.send(screenViewBuilder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendEvent(JSONObject params) {
        // Without a Tracker the event is dropped without notice.
        if (mTracker != null) {
            try {
                String category = params.getString("category");
                String action = params.getString("action");
                HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action);

                // Label and value are optional; the has check ensures optString never falls back
                // to an empty label.
                if (params.has("label")) {
                    String label = params.optString("label");
                    builder.setLabel(label);
                }

                if (params.has("value")) {
                    // "12" becomes 12; the value must be a whole number, since "1.5" makes
                    // Long.parseLong throw NumberFormatException.
                    long value = Long.parseLong(params.optString("value"));
                    builder.setValue(value);
                }
                mTracker.send(builder.build());
                MoYuLog.i("sendEvent");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void sentNonInteractionEvent(JSONObject params) {
        try {
            // Reads "categoryId" and "actionId", not the "category" and "action" keys sendEvent
            // uses. Non-interaction hits do not count toward session engagement such as bounce
            // rate.
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(params.getString("categoryId"))
                    .setAction(params.getString("actionId"))
                    .setNonInteraction(true)
                    .build());
            MoYuLog.i("sentNonInteractionEvent");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendScreen(JSONObject params) {
        try {
            String screenName = params.getString("screenName");
            mTracker.setScreenName(screenName);
            // An empty screen view is enough because the screen name just set on the Tracker goes
            // with it.
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
            MoYuLog.i("sendScreen");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendSocialIntercourse(JSONObject params) {
        try {
            HitBuilders.SocialBuilder builder = new HitBuilders.SocialBuilder()
                    .setNetwork(params.getString("socialNetwork"))
                    .setAction(params.getString("socialAction"));
            // The target is optional; only network and action are required.
            if (params.has("socialTarget")) {
                builder.setTarget(params.optString("socialTarget"));
            }
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserId(JSONObject params) {
        try {
            // "&uid" is the user id field; set on the Tracker, it stays on this event and every
            // later hit.
            mTracker.set("&uid", params.getString("userId"));
            mTracker.send(new HitBuilders.EventBuilder()
                    .setCategory(params.getString("category"))
                    .setAction(params.getString("action"))
                    .build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendUserTiming(JSONObject params) {
        try {
            HitBuilders.TimingBuilder builder = new HitBuilders.TimingBuilder()
                    .setCategory(params.getString("category"))
                    .setValue(Long.parseLong(params.getString("value")))
                    .setVariable(params.getString("variable"));

            if (params.has("label")) {
                builder.setLabel(params.optString("label"));
            }
            mTracker.send(builder.build());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendPurchase(JSONObject params) {
        try {
            String name = params.getString("name");
            // "4.99" parses to 4.99; non-numeric text throws NumberFormatException, which the
            // JSONException handler does not catch.
            Double price = Double.valueOf(params.getString("price"));
            String transactionId = params.getString("transactionId");
            String category = params.getString("category");
            String action = params.getString("action");

            Product product = new Product().setName(name).setPrice(price);
            // The purchase action ties the product to the transaction id, and both ride on an
            // ordinary event hit.
            ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE).setTransactionId(transactionId);

            HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .addProduct(product)
                    .setProductAction(productAction);
            mTracker.send(builder.build());
            MoYuLog.i("sendPurchase");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParams) {
        // Only Create runs init; every other stage is ignored.
        switch (lifeCycle) {
            case Create:
                init();
                break;
            default:
                break;
        }
    }

    private void init() {
        // The reporter wraps whatever default handler is current. An uncaught exception is first
        // sent as a fatal exception hit and then passed on to that handler, and each Create adds
        // another layer.
        Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(
                mTracker,
                Thread.getDefaultUncaughtExceptionHandler(),
                mContext);

        Thread.setDefaultUncaughtExceptionHandler(myHandler);
        // Advertising id collection adds that id to hits; auto activity tracking sends a screen
        // view as each activity starts.
        mTracker.enableAdvertisingIdCollection(true);
        mTracker.enableAutoActivityTracking(true);
    }

}
