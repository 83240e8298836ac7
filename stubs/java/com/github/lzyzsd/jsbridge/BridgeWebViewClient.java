/* Stand-in for the JsBridge library's BridgeWebViewClient: puts the bridge script into each loaded page. */
package com.github.lzyzsd.jsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class BridgeWebViewClient extends WebViewClient {

    /**
     * The web view argument is ignored here, unlike JsBridge, which keeps it to route bridge
     * messages.
     */
    public BridgeWebViewClient(BridgeWebView webView) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        view.loadUrl("javascript:" + BridgeWebView.SCRIPT);
    }
}
