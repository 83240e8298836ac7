/*
 * Test base that drives MainActivity through its JavaScript bridge without a real page. Each test
 * starts a fresh Backend on loopback, points UrlUtils.BASE_URL at it and reports an active Wi-Fi
 * network, all before launch builds the activity. Then call sends a message through the web view's
 * "NativeBridge" interface and reads the answer back out of the last javascript: URL the view
 * loaded. idle and waitFor run the main looper so posted handler work and answers from worker
 * threads arrive. pick drives the gallery picker that chooseImage opens.
 */
package com.example.administrator.cheshili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebResourceRequest;

import backend.Backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.administrator.cheshili.activity.MainActivity;
import com.example.administrator.cheshili.utils.UrlUtils;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.yancy.gallerypick.activity.GalleryPickActivity;

import java.io.File;
import java.io.FileOutputStream;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** Plays the web page: launches MainActivity against the backend stand-in and calls the bridge as the page's script would. */
public abstract class BridgePage {

    /**
     * Prefix of page localIds; tests put it before a bare path to make a localId that pick never
     * handed out.
     */
    protected static final String LOCAL = "csllocalresource://";

    protected Backend backend;
    protected MainActivity activity;
    protected BridgeWebView web;

    /**
     * BASE_URL must be set before launch, because the app reads it when it builds its requests,
     * and each test gets a new server with empty state.
     */
    @Before
    public void startBackend() throws Exception {
        backend = new Backend();
        UrlUtils.BASE_URL = backend.baseUrl;
        // Every test starts online; a test may call network again before launch to change this.
        network(ConnectivityManager.TYPE_WIFI, 0);
        // LocalBroadcastManager keeps the first test's application as a singleton
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @After
    public void stopBackend() {
        // Stops with no delay, so the port is released before the next test's Backend binds a new
        // one.
        backend.stop();
    }

    protected static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    protected static void network(int type, int subType) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type leaves no active network, so network(-1, 0) makes the device look
        // offline.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED));
    }

    protected MainActivity launch() {
        // setup() runs the whole create-to-resume sequence, so anything MainActivity does on start
        // has already been queued. Each launch replaces activity and web, and later calls go to
        // the newest screen.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = (BridgeWebView) activity.findViewById(R.id.wv_main);
        return activity;
    }

    /** Calls cslJsBridgeHandler as the page does and returns the answer's responseData, or null without one. */
    protected String call(String method, String data) {
        // Answers reach the page only as loaded javascript: URLs, so an unchanged last URL means
        // no answer came back while idling. Two identical answers in a row therefore read as null.
        String before = lastToPage();
        // The callback id must not be empty; with an empty id the web view loads no answer. data
        // travels as a string field inside the message.
        web.send("cslJsBridgeHandler", new JSONObject().fluentPut("method", method).fluentPut("data", data).toString(), "cb_1");
        // The web view posts the handler call to the main looper, so nothing runs until it is
        // idled.
        idle();
        return lastToPage().equals(before) ? null : toPage().getString("responseData");
    }

    protected String lastToPage() {
        return shadowOf(web).getLastLoadedUrl();
    }

    protected static JSONObject data(String answer) {
        return JSON.parseObject(answer).getJSONObject("data");
    }

    /** The message in native code's last call into the page's script. */
    protected JSONObject toPage() {
        String js = lastToPage();
        // The URL has the form javascript:…_handleMessageFromNative("…"). The text between the
        // first '(' and the last ')' is a JSON string literal; JSON.parse unquotes it, and
        // parseObject reads the message inside. For example, "{\"responseId\":\"cb_1\"}" in quotes
        // gives {"responseId":"cb_1"}.
        return JSON.parseObject((String) JSON.parse(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for answers that come from other threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // At most 250 rounds of 20 ms, about 5 s. The final assertTrue fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            // Worker threads can only post their results; idling runs those posts, so the
            // condition can turn true.
            idle();
        }
        assertTrue(condition.call());
    }

    protected static File image(String name, byte[] bytes) throws Exception {
        File file = new File(context().getCacheDir(), name);
        // An existing file of that name is overwritten.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /** Chooses the files in the picker that chooseImage opens for at most count images; returns the page's localIds. */
    protected List<String> pick(int count, File... files) {
        // chooseImage answers nothing yet; it only starts the picker, and assertNull checks that.
        assertNull(call("chooseImage", "{\"count\":" + count + "}"));
        // The picker is built from the intent MainActivity started, so it sees the same count
        // extras.
        GalleryPickActivity picker = Robolectric.buildActivity(GalleryPickActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The system chooser may allow several files only when more than one image is wanted.
        assertEquals(count > 1, pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // files must hold at least one file; the first becomes the clip's first item and the rest
        // are added in order.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        Intent chosen = new Intent();
        chosen.setClipData(clip);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, chosen);
        assertTrue(picker.isFinishing());
        // Read without idling, so the localIds answer must already be loaded by the time
        // receiveResult returns.
        return data(toPage().getString("responseData")).getJSONArray("localIds").toJavaList(String.class);
    }

    protected static WebResourceRequest request(final String url) {
        // Every method of the proxy returns the parsed Uri, so only getUrl may be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(BridgePage.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }
}
