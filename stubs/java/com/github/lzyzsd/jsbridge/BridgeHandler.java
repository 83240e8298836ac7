/* Stand-in for the JsBridge library's BridgeHandler: a native handler that the page's script calls by name. */
package com.github.lzyzsd.jsbridge;

public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
