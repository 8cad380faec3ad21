/*
 * Shows a URL in a full-screen translucent dialog containing a WebView, a loading spinner and
 * optional back and close buttons. onCreate builds the spinner and cancel behaviour, then
 * setUpWebView inflates the layout, wires the controls and starts the load. The inner
 * WebViewClient shows the spinner when a page starts and hides it when the page finishes. It
 * closes the dialog on load and SSL errors, and asks the delegate about each starting URL, ending
 * the dialog when the delegate claims it. onClose tears down the spinner and WebView, dismisses
 * the dialog and notifies the delegate, while onBack steps back through page history first.
 */
package com.velverel.lib;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.elnevex.clashlords.R;

public class WebViewDialog extends Dialog {

    private String requestUrl;
    private WebViewDialogDelegate delegate;

    private WebView mWebView;
    private ProgressDialog mSpinner;
    /**
     * When false, the buttons and back key are not bound, so the dialog ends only through the web
     * client's error and redirect paths.
     */
    private boolean closable;

    public WebViewDialog(Context context, String url, WebViewDialogDelegate _delegate, boolean _closable) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.requestUrl = url;
        this.delegate = _delegate;
        this.closable = _closable;
    }

    /**
     * Teardown exceptions are swallowed so that dismiss and the delegate notification still run.
     * Nulling mWebView makes later onBack calls return early.
     */
    private void onClose() {
        try {
            mSpinner.dismiss();
            if (mWebView != null) {
                mWebView.stopLoading();
                mWebView.destroy();
                mWebView = null;
            }
        }catch (Exception ex) {
        }
        dismiss();
        if (this.delegate != null)
            this.delegate.closeWebView();
    }

    /**
     * Goes back one page while history exists; only on the first page does it close the dialog.
     */
    private void onBack() {
        if(mWebView == null) return;
        if(mWebView.canGoBack()) {
            mWebView.goBack();
        }
        else
            onClose();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setUpWebView() {

        setContentView(R.layout.webview_fullscreen);
        mWebView = (WebView) findViewById(R.id.webview);

        Button btnBack = (Button) findViewById(R.id.back);
        Button btnClose = (Button) findViewById(R.id.close);



        mWebView.setScrollContainer(false);
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.getSettings().setJavaScriptEnabled(true);

        // The client keeps the delegate as it is now and uses it for redirect checks.
        mWebView.setWebViewClient(new CSWebViewClient(this.delegate));

        mWebView.loadUrl(requestUrl);

        if(closable) {
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBack();
                }
            });

            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        }
        else {
            // Non-closable dialogs hide the relayout view and install a touch filter instead of
            // wiring the buttons.
            findViewById(R.id.relayout).setVisibility(View.GONE);

            mWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View tv, MotionEvent mevent) {
                    // Returning true for ACTION_MOVE consumes drags, so the page cannot be
                    // scrolled, while down and up events still reach the WebView.
                    if (mevent.getAction() == MotionEvent.ACTION_DOWN) {
                        tv.performClick();
                    }
                    return (mevent.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
        }

        mWebView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before setUpWebView starts the load, because onPageStarted shows this spinner.
        mSpinner = new ProgressDialog(getContext());
        mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mSpinner.setMessage("Loading...");

        setCanceledOnTouchOutside(false);
        // The back key is not a cancel. Closable dialogs get the key listener below instead.
        setCancelable(false);

        if(closable) {
            DialogInterface.OnKeyListener closeListener = new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBack();
                        return true;
                    }
                    return false;
                }
            };
            // Set on the spinner too, because while the spinner is showing it receives the back
            // key rather than this dialog.
            mSpinner.setOnKeyListener(closeListener);
            setOnKeyListener(closeListener);
        }
        else{
            mSpinner.setCancelable(false);
            setCancelable(false);
        }

        // Window features must be requested before setContentView, which is why setUpWebView is
        // called after these.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setUpWebView();

    }

    /**
     * Relies on the inflated layout having a view with id title.
     */
    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }

    /**
     * closeWebView follows a button, back key or error close; a true result from checkRedirectUrl
     * ends the dialog without calling closeWebView.
     */
    public interface WebViewDialogDelegate
    {
        void closeWebView();
        boolean checkRedirectUrl(String url);
    }

    private class CSWebViewClient extends WebViewClient{
        private WebViewDialogDelegate clientDelegate;
        private CSWebViewClient(WebViewDialogDelegate _delegate) {
            super();
            clientDelegate = _delegate;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error closes the dialog as the close button does, then tells the delegate.
            onClose();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A URL claimed by the delegate stops the load, tears down the spinner and the page,
            // and dismisses the dialog without calling closeWebView.
            if(clientDelegate != null && clientDelegate .checkRedirectUrl(url)){
                view.stopLoading();
                mSpinner.dismiss();
                view.destroy();
                mWebView = null;
                dismiss();
            }
            else {
                super.onPageStarted(view, url, favicon);
                // Hidden again by onPageFinished.
                mSpinner.show();
            }

        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Guarded because the spinner may already be gone by the time the page finishes.
            if (mSpinner.isShowing()) {
                mSpinner.dismiss();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling refuses the page on a certificate error, and the dialog then closes as it
            // does with the close button.
            handler.cancel();
            onClose();
        }
    }

}
