/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): the share dialog. It shows a link with
 * a URL or pictures that all hold a bitmap; the share screen is started for a result, which
 * decides the outcome: cancel, an "error" extra, or success with the "post_id".
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog {
    public static final String ACTION_SHARE = "com.facebook.SHARE";

    public enum Mode {
        AUTOMATIC, NATIVE, WEB, FEED
    }

    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;
    private int requestCode;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareContent content) {
        if (content instanceof ShareLinkContent) {
            return ((ShareLinkContent) content).getContentUrl() != null;
        }
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                if (photo.getBitmap() == null) {
                    return false;
                }
            }
            return !((SharePhotoContent) content).getPhotos().isEmpty();
        }
        return false;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback, int requestCode) {
        this.callback = callback;
        this.requestCode = requestCode;
        callbackManager.registerHandler(requestCode, new CallbackManager.ResultHandler() {
            @Override
            public boolean onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (data == null) {
                    return false;
                } else if (data.hasExtra("error")) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra("post_id")));
                }
                return true;
            }
        });
    }

    public void show(ShareContent content) {
        show(content, Mode.AUTOMATIC);
    }

    public void show(ShareContent content, Mode mode) {
        if (!canShow(content)) {
            if (callback != null) {
                callback.onError(new FacebookException("The share content can't be shown"));
            }
            return;
        }
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra("mode", mode.name());
        if (content instanceof ShareLinkContent) {
            intent.putExtra("link", ((ShareLinkContent) content).getContentUrl().toString());
        } else {
            // Only the number of pictures goes into the intent, not their bitmaps, unlike the
            // Facebook SDK's dialog, which shares the pictures themselves.
            intent.putExtra("photos", ((SharePhotoContent) content).getPhotos().size());
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
