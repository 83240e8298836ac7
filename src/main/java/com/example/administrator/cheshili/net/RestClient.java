/*
 * Static wrappers that send every GET and POST through one shared AsyncHttpClient, passing along
 * the context that the library uses to group requests for cancelling.
 */
package com.example.administrator.cheshili.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 网络请求
 */
public class RestClient {

    private static final AsyncHttpClient client = new AsyncHttpClient();

    public static void get(String url, Context context, AsyncHttpResponseHandler handler) {
        client.get(context, url, handler);
    }

    public static void post(String url, RequestParams params, Context context, AsyncHttpResponseHandler handler) {
        client.post(context, url, params, handler);
    }
}
