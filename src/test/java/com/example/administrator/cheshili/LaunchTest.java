package com.example.administrator.cheshili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;

import com.example.administrator.cheshili.activity.MainActivity;
import com.example.administrator.cheshili.activity.NullNetActivity;
import com.orhanobut.hawk.Hawk;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends BridgePage {

    private static final String INDEX = "/wechat/www/web/main/index.html";

    @Test
    public void launchLoadsThePageWithTheSavedWtoken() throws Exception {
        Hawk.init(context()).build();
        Hawk.put("wtoken", "saved-token");
        launch();

        assertTrue(web.getSettings().getUserAgentString().endsWith("csl-android"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(backend.baseUrl + INDEX, lastToPage());
        assertEquals("saved-token", CheShiLiApplication.wtoken);
        assertTrue(CookieManager.getInstance().getCookie(backend.baseUrl + INDEX).contains("wtoken=saved-token"));
        waitFor(() -> backend.requests.contains("/Product/App/QueryAppNewVersion"));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(lastToPage().contains("cslRegisterJsBridgeHandler"));
    }

    @Test
    public void withoutNetworkNullNetOpensAndRetryNeedsTheNetwork() {
        network(-1, 0);
        launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NullNetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        NullNetActivity nullNet = Robolectric.buildActivity(NullNetActivity.class, next).setup().get();
        nullNet.findViewById(R.id.btn_retry).performClick();
        assertNull(shadowOf(nullNet).getNextStartedActivity());

        network(android.net.ConnectivityManager.TYPE_WIFI, 0);
        nullNet.findViewById(R.id.btn_retry).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(nullNet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nullNet.isFinishing());
    }

    @Test
    public void loadErrorOpensNullNet() {
        launch();
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", backend.baseUrl + INDEX);
        assertEquals(NullNetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telLinkDialsInsteadOfLoading() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(web, request("tel:4008001234")));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008001234", dial.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, request(backend.baseUrl + "/other.html")));
    }

    @Test
    public void backOnceGoesBackInThePageTwiceExits() {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals("javascript:$$.goBack()", lastToPage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitForgetsTheWtoken() {
        launch();
        Hawk.put("wtoken", "t");
        CheShiLiApplication.wtoken = "t";
        call("exit", "");
        assertFalse(Hawk.contains("wtoken"));
        assertEquals("", CheShiLiApplication.wtoken);
    }
}
