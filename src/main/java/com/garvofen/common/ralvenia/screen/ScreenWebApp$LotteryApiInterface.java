package com.garvofen.common.ralvenia.screen;

import android.app.Activity;
import android.webkit.WebView;

/**
 * @description JavaScript interface for lottery callback mechanism.
 */
public class ScreenWebApp$LotteryApiInterface {

    Activity mActivity;
    WebView mWebView = null;
    String mUrlScanResult = "";

    ScreenWebApp$LotteryApiInterface(Activity activity, WebView webView, String urlScanResult) {
        this.mActivity = activity;
        this.mWebView = webView;
        mUrlScanResult = urlScanResult == null ? "" :  urlScanResult.trim();
    }

    public synchronized void toScanResult() {
        mWebView.post(new ScanResultRunnable(this));
    }

}
