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


    /** toScanResult: back from the lottery to the scanned code's result (the scanner). */
    static final class ScanResultRunnable implements Runnable {
        private final ScreenWebApp$LotteryApiInterface api;

        ScanResultRunnable(ScreenWebApp$LotteryApiInterface api) {
            this.api = api;
        }

        public void run() {
            api.mActivity.finish();
        }
    }
}
