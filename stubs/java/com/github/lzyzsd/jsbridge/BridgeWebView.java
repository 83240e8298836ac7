/*
 * Stand-in for the JsBridge library's BridgeWebView: a WebView whose page script and native code call
 * each other's handlers by name. The page reaches native code through the JavaScript interface
 * "NativeBridge" (send, response); native code reaches the page through the injected script's
 * WebViewJavascriptBridge._handleMessageFromNative.
 */
package com.github.lzyzsd.jsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BridgeWebView extends WebView {

    static final String SCRIPT = "(function(){if(window.WebViewJavascriptBridge)return;var h={},c={},n=0;"
            + "window.WebViewJavascriptBridge={registerHandler:function(k,f){h[k]=f},"
            + "callHandler:function(k,d,f){var id='';if(f){id='cb_'+(++n);c[id]=f}"
            + "NativeBridge.send(k,typeof d=='string'?d:JSON.stringify(d),id)},"
            + "_handleMessageFromNative:function(s){var m=JSON.parse(s),f;"
            + "if(m.responseId){f=c[m.responseId];delete c[m.responseId];if(f)f(m.responseData);return}"
            + "f=h[m.handlerName];if(f)f(m.data,function(r){NativeBridge.response(m.callbackId,r)})}};"
            + "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'))})();";

    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private int nextId;

    /**
     * Only the inflating constructor exists here; the library's BridgeWebView also has a
     * constructor taking just a Context.
     */
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(this, "NativeBridge");
        setWebViewClient(new BridgeWebViewClient(this));
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void callHandler(String handlerName, String data, CallBackFunction callBack) {
        String callbackId = "native_" + (++nextId);
        callbacks.put(callbackId, callBack);
        // Loaded at once, unlike the library's BridgeWebView, which holds messages sent before the
        // first page finishes loading and delivers them afterwards.
        toPage(message("handlerName", handlerName, "data", data, "callbackId", callbackId));
    }

    /** The page calls a native handler; its answer goes back under callbackId. */
    @JavascriptInterface
    public void send(final String handlerName, final String data, final String callbackId) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                BridgeHandler handler = handlers.get(handlerName);
                // A name with no registered handler is dropped; there is no setDefaultHandler
                // here, unlike the library, whose default handler takes messages without a handler
                // name.
                if (handler != null) {
                    handler.handler(data, new CallBackFunction() {

                        @Override
                        public void onCallBack(String responseData) {
                            if (!TextUtils.isEmpty(callbackId)) {
                                toPage(message("responseId", callbackId, "responseData", responseData));
                            }
                        }
                    });
                }
            }
        });
    }

    /** The page answers a native callHandler. */
    @JavascriptInterface
    public void response(final String callbackId, final String data) {
        mainHandler.post(new Runnable() {

            @Override
            public void run() {
                CallBackFunction callBack = callbacks.remove(callbackId);
                if (callBack != null) {
                    callBack.onCallBack(data);
                }
            }
        });
    }

    private static String message(String... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put(pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json.toString();
    }

    private void toPage(String json) {
        loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(" + JSONObject.quote(json) + ")");
    }
}
