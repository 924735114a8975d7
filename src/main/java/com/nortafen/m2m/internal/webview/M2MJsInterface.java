/*
 * Bridges calls from page JavaScript into Java for one M2MWebView, which registers it under the
 * name M2MWebView; OnPreload only logs its argument.
 */
package com.nortafen.m2m.internal.webview;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.nortafen.m2m.internal.log.Log;

public class M2MJsInterface {
    private M2MWebView webView = null;

    M2MJsInterface(M2MWebView aWebView) {
        webView = aWebView;
    }

    @JavascriptInterface
    public void OnPreload(String s){
		Log.d("inmarket.M2MWebView", "return value is" + s);
       
   }

    @JavascriptInterface
    public void  callUri(final String uri){
		Looper mainLooper = Looper.getMainLooper();
		Handler m = new Handler(mainLooper);
		m.post(new Runnable() {
			public void run() {
				webView.getWebViewClient().shouldOverrideUrlLoading(webView, uri);
			}
		});

    }
   
}
