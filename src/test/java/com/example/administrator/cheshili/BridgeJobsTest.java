/*
 * Robolectric tests for the page-hosting MainActivity and the screens it starts, each stating what
 * an action or bridge call must produce. They cover the URL and cookie the page gets, where the
 * app goes without a network, and what back, tel links and load errors do. They also cover the
 * answers to bridge calls, how local images are picked, served and previewed, and how a scanned
 * code leads to registration. Setup and driving go through helpers inherited from BridgePage, such
 * as launch, call, network and image.
 */
package com.example.administrator.cheshili;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.administrator.cheshili.activity.MainActivity;
import com.example.administrator.cheshili.activity.MapActivity;
import com.example.administrator.cheshili.activity.NullNetActivity;
import com.example.administrator.cheshili.activity.RegActivity;
import com.example.administrator.cheshili.activity.RichscanActivity;
import com.example.administrator.cheshili.dialog.ImageDialog;
import com.example.administrator.cheshili.utils.UrlUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.orhanobut.hawk.Hawk;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest extends BridgePage {

    private static final String INDEX = "/wechat/www/web/main/index.html";

    @Test
    public void launchLoadsThePageWithTheSavedWtoken() throws Exception {
        // Hawk must be initialised before the put, so that the token is stored before the activity
        // starts and reads it.
        Hawk.init(context()).build();
        Hawk.put("wtoken", "saved-token");
        launch();

        assertTrue(web.getSettings().getUserAgentString().endsWith("csl-android"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(backend.baseUrl + INDEX, lastToPage());
        assertEquals("saved-token", CheShiLiApplication.wtoken);
        // The token must also reach the page as a wtoken cookie on the index URL.
        assertTrue(CookieManager.getInstance().getCookie(backend.baseUrl + INDEX).contains("wtoken=saved-token"));
        // The request to /Product/App/QueryAppNewVersion arrives asynchronously, hence waitFor.
        waitFor(() -> backend.requests.contains("/Product/App/QueryAppNewVersion"));

        // Advancing the main looper by five seconds runs delayed posts; after that, the last
        // script sent to the page must mention cslRegisterJsBridgeHandler.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(lastToPage().contains("cslRegisterJsBridgeHandler"));
    }

    @Test
    public void withoutNetworkNullNetOpensAndRetryNeedsTheNetwork() {
        // With network(-1, 0) as the network state, launch must hand over to NullNetActivity and
        // finish itself.
        network(-1, 0);
        launch();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(NullNetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        NullNetActivity nullNet = Robolectric.buildActivity(NullNetActivity.class, next).setup().get();
        nullNet.findViewById(R.id.btn_retry).performClick();
        assertNull(shadowOf(nullNet).getNextStartedActivity());

        // After switching to WiFi, the same button starts MainActivity and closes the offline
        // screen.
        network(ConnectivityManager.TYPE_WIFI, 0);
        nullNet.findViewById(R.id.btn_retry).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(nullNet).getNextStartedActivity().getComponent().getClassName());
        assertTrue(nullNet.isFinishing());
    }

    @Test
    public void loadErrorOpensNullNet() {
        launch();
        // A load error reported for the index URL must also lead to the offline screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", backend.baseUrl + INDEX);
        assertEquals(NullNetActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void telLinkDialsInsteadOfLoading() {
        launch();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A tel link is consumed, returning true, and turned into a dial intent with the same URI.
        // An ordinary page link returns false, so the WebView loads it.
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
        // The first back press asks the page to go back by script and starts nothing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        idle();
        assertEquals("javascript:$$.goBack()", lastToPage());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A second press sends the user home and kills the process, which ShadowProcess records.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void exitForgetsTheWtoken() {
        launch();
        Hawk.put("wtoken", "t");
        CheShiLiApplication.wtoken = "t";
        // exit must remove the stored token and reset the static copy to an empty string.
        call("exit", "");
        assertFalse(Hawk.contains("wtoken"));
        assertEquals("", CheShiLiApplication.wtoken);
    }

    @Test
    public void networkTypeIsWifiOrTheMobileGeneration() {
        launch();
        assertEquals("wifi", data(call("getNetworkType", "")).getString("networkType"));
        // Switching to a mobile LTE connection must change the answer to 4G.
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", data(call("getNetworkType", "")).getString("networkType"));
    }

    @Test
    public void locationIsTheLastFixOnlyWithThePermission() {
        LocationManager manager = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        launch();
        // Without ACCESS_FINE_LOCATION the answer has a fail status, even though a last fix
        // exists.
        assertEquals("fail", JSON.parseObject(call("getLocation", "")).getString("status"));

        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Launching again after the grant lets the last network fix come back as latitude and
        // longitude strings.
        launch();
        JSONObject data = data(call("getLocation", ""));
        assertEquals("31.23", data.getString("latitude"));
        assertEquals("121.47", data.getString("longitude"));
        // no fix yet: the listener that waits for one goes with the screen
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, null);
        Robolectric.buildActivity(MainActivity.class).setup().destroy();
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void chosenImagesComeBackAsLocalIdsUpToTheCount() throws Exception {
        launch();
        // Three images offered with a count of 2 must give back only two local ids.
        List<String> localIds = pick(2, image("a.png", new byte[]{1}), image("b.png", new byte[]{2}), image("c.png", new byte[]{3}));
        assertEquals(2, localIds.size());
        // A local id is LOCAL followed by a path in the app cache dir, not the path of the
        // original file.
        assertTrue(localIds.get(1).startsWith(LOCAL + context().getCacheDir()));
    }

    @Test
    public void localImageIsServedFromTheFileThenFromTheCache() throws Exception {
        launch();
        File file = image("local.png", new byte[]{7, 8, 9});
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(LOCAL + file.getPath()));
            assertEquals("image/png", response.getMimeType());
            assertArrayEquals(new byte[]{7, 8, 9}, response.getData().readAllBytes());
            // Deleting the file after the first pass means the second response can only come from
            // the disk cache, with the same bytes.
            file.delete();
        }
    }

    @Test
    public void previewShowsTheImageAndPagesOnEveryTwoSeconds() throws Exception {
        launch();
        String path = image("p.png", new byte[]{1}).getPath();
        // previewImage with a current local id must open an ImageDialog that is showing.
        call("previewImage", "{\"current\":\"" + LOCAL + path + "\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Three pages starting at index 1 let the test see both a single step and the wrap-around.
        ImageDialog dialog = new ImageDialog(activity, Arrays.asList(path, path, path), 1);
        dialog.show();
        // The pager is the first child of the dialog's content frame, where setContentView put it.
        ViewPager pager = (ViewPager) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        // Each two seconds of looper time advances one page: 1 to 2, then 2 back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void openLocationShowsThePointOnTheMap() {
        launch();
        // The coordinates arrive as strings but must reach MapActivity as double extras.
        call("openLocation", "{\"longitude\":\"121.47\",\"latitude\":\"31.23\"}");
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(121.47, map.getDoubleExtra("longitude", 0), 0);
        TextView text = (TextView) Robolectric.buildActivity(MapActivity.class, map).setup().get().findViewById(R.id.tv_location);
        assertTrue(text.getText().toString().contains("31.23") && text.getText().toString().contains("121.47"));
    }

    @Test
    public void scannedRegisterCodeOpensRegistrationAndOtherCodesNothing() throws Exception {
        launch();
        call("scanQRCode", "");
        // scanQRCode starts the scanner; its intent is kept so the scanner's result can be fed
        // back as the answer to it.
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        Intent[] opened = new Intent[2];
        // Granting CAMERA before building keeps onCreate from asking for it.
        shadowOf(context()).grantPermissions(Manifest.permission.CAMERA);
        String[] contents = {"hello", "{\"RegisterFrom\":\"2\",\"RegisterCont\":\"8888\"}"};
        for (int i = 0; i < 2; i++) {
            RichscanActivity scan = Robolectric.buildActivity(RichscanActivity.class, scanIntent).setup().get();
            SurfaceView surface = (SurfaceView) scan.findViewById(R.id.sv_preview);
            // The fake surface holder never creates a surface, so surfaceCreated is called by hand
            // on each registered callback to open the camera.
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            Camera camera = ReflectionHelpers.getField(scan, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            // An all-zero frame holds no code and must leave the scanner open. It is sized like
            // NV21: width times height luminance bytes plus half as many chroma bytes, so 640x480
            // would need 460800.
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            assertFalse(scan.isFinishing());

            // The code is drawn at the preview size, so its pixels map one to one onto the
            // luminance plane.
            BitMatrix qr = new QRCodeWriter().encode(contents[i], BarcodeFormat.QR_CODE, size.width, size.height);
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    // Dark modules become luminance 0 and light ones 255; the chroma half stays
                    // zero, and the luminance source never reads it.
                    frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
            assertTrue(scan.isFinishing());
            // The scanner's result intent is handed back to MainActivity as the result for the
            // scan intent.
            shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
            opened[i] = shadowOf(activity).getNextStartedActivity();
        }
        // Plain text opens nothing, while JSON with RegisterFrom and RegisterCont opens
        // RegActivity carrying both values.
        assertNull(opened[0]);
        assertEquals(RegActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("2", opened[1].getStringExtra("RegisterFrom"));
        assertEquals("8888", opened[1].getStringExtra("RegisterCont"));
    }

    @Test
    public void shareOpensTheSystemChooser() {
        launch();
        // shareAlert must answer success and start a chooser. The send intent it wraps carries the
        // title as subject and, as text, desc and link joined by a newline.
        String answer = call("shareAlert", "{\"title\":\"T\",\"desc\":\"D\",\"link\":\"http://127.0.0.1/l\"}");
        assertEquals("success", JSON.parseObject(answer).getString("status"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("D\nhttp://127.0.0.1/l", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void testMethodAnswersEmptyAndOpenTelSMSandEmailNothing() {
        launch();
        // testMethod answers with an empty string, and openTelSMSandEmail gives no answer at all.
        assertEquals("", call("testMethod", ""));
        assertNull(call("openTelSMSandEmail", ""));
    }

    @Test
    public void urlsFollowBaseUrl() {
        // BASE_URL is a static field, so the new value stays for later tests in this process.
        // login and orderString append their paths to it, and orderString passes its query through
        // unchanged.
        UrlUtils.BASE_URL = "http://127.0.0.1:1";
        assertEquals("http://127.0.0.1:1/CSL/Login/LG", UrlUtils.login());
        assertEquals("http://127.0.0.1:1/CSL/A_Pay/GetOrderString/?OrderID=1&Type=1", UrlUtils.orderString("?OrderID=1&Type=1"));
    }
}
