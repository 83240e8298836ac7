package com.example.administrator.cheshili;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.example.administrator.cheshili.activity.MapActivity;
import com.example.administrator.cheshili.activity.RegActivity;
import com.example.administrator.cheshili.activity.RichscanActivity;
import com.example.administrator.cheshili.dialog.ImageDialog;
import com.example.administrator.cheshili.utils.UrlUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yancy.gallerypick.activity.GalleryPickActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest extends BridgePage {

    private static final String LOCAL = "csllocalresource://";

    private static File image(String name, byte[] bytes) throws Exception {
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    @Test
    public void networkTypeIsWifiOrTheMobileGeneration() {
        launch();
        assertEquals("wifi", JSON.parseObject(call("getNetworkType", "")).getJSONObject("data").getString("networkType"));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals("4G", JSON.parseObject(call("getNetworkType", "")).getJSONObject("data").getString("networkType"));
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA);
        assertEquals("3G", JSON.parseObject(call("getNetworkType", "")).getJSONObject("data").getString("networkType"));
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
        assertEquals("null", JSON.parseObject(call("getLocation", "")).getJSONObject("data").getString("latitude"));

        shadowOf(context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        JSONObject data = JSON.parseObject(call("getLocation", "")).getJSONObject("data");
        assertEquals("31.23", data.getString("latitude"));
        assertEquals("121.47", data.getString("longitude"));
    }

    @Test
    public void chosenImagesComeBackAsLocalIdsUpToTheCount() throws Exception {
        launch();
        assertNull(call("chooseImage", "{\"count\":2}"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        GalleryPickActivity picker = Robolectric.buildActivity(GalleryPickActivity.class, open).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertTrue(pick.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        Intent chosen = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(image("a.png", new byte[]{1})));
        clip.addItem(new ClipData.Item(Uri.fromFile(image("b.png", new byte[]{2}))));
        clip.addItem(new ClipData.Item(Uri.fromFile(image("c.png", new byte[]{3}))));
        chosen.setClipData(clip);
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, chosen);

        List<String> localIds = JSON.parseObject(toPage().getString("responseData")).getJSONObject("data")
                .getJSONArray("localIds").toJavaList(String.class);
        assertEquals(2, localIds.size());
        assertTrue(localIds.get(1).startsWith(LOCAL + context().getCacheDir()));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void localImageIsServedFromTheFileThenFromTheCache() throws Exception {
        launch();
        File file = image("local.png", new byte[]{7, 8, 9});
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(LOCAL + file.getPath()));
            assertEquals("image/png", response.getMimeType());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = response.getData();
            for (int b; (b = in.read()) >= 0; ) {
                bytes.write(b);
            }
            assertArrayEquals(new byte[]{7, 8, 9}, bytes.toByteArray());
            file.delete();
        }
    }

    @Test
    public void previewShowsTheImageAndPagesOnEveryTwoSeconds() throws Exception {
        launch();
        String path = image("p.png", new byte[]{1}).getPath();
        call("previewImage", "{\"current\":\"" + LOCAL + path + "\"}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof ImageDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        ImageDialog dialog = new ImageDialog(activity, Arrays.asList(path, path, path), 1);
        dialog.show();
        ViewPager pager = (ViewPager) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(1, pager.getCurrentItem());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, pager.getCurrentItem());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void openLocationShowsThePointOnTheMap() {
        launch();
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
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        Intent[] opened = new Intent[2];
        shadowOf(context()).grantPermissions(Manifest.permission.CAMERA);
        String[] contents = {"hello", "{\"RegisterFrom\":\"2\",\"RegisterCont\":\"8888\"}"};
        for (int i = 0; i < 2; i++) {
            RichscanActivity scan = Robolectric.buildActivity(RichscanActivity.class, scanIntent).setup().get();
            SurfaceView surface = (SurfaceView) scan.findViewById(R.id.sv_preview);
            for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(surface.getHolder());
            }
            Camera camera = ReflectionHelpers.getField(scan, "camera");
            Camera.Size size = camera.getParameters().getPreviewSize();
            shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
            assertFalse(scan.isFinishing());

            BitMatrix qr = new QRCodeWriter().encode(contents[i], BarcodeFormat.QR_CODE, size.width, size.height);
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            for (int y = 0; y < size.height; y++) {
                for (int x = 0; x < size.width; x++) {
                    frame[y * size.width + x] = (byte) (qr.get(x, y) ? 0 : 255);
                }
            }
            shadowOf(camera).invokePreviewCallback(frame);
            assertTrue(scan.isFinishing());
            shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
            opened[i] = shadowOf(activity).getNextStartedActivity();
        }
        assertNull(opened[0]);
        assertEquals(RegActivity.class.getName(), opened[1].getComponent().getClassName());
        assertEquals("2", opened[1].getStringExtra("RegisterFrom"));
        assertEquals("8888", opened[1].getStringExtra("RegisterCont"));
    }

    @Test
    public void shareOpensTheSystemChooser() {
        launch();
        String answer = call("shareAlert", "{\"title\":\"T\",\"desc\":\"D\",\"link\":\"http://127.0.0.1/l\"}");
        assertEquals("success", JSON.parseObject(answer).getString("status"));
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("T", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("D\nhttp://127.0.0.1/l", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void testMethodAnswersEmptyAndOpenTelSMSandEmailNothing() {
        launch();
        assertEquals("", call("testMethod", ""));
        assertNull(call("openTelSMSandEmail", ""));
    }

    @Test
    public void urlsFollowBaseUrl() {
        UrlUtils.BASE_URL = "http://127.0.0.1:1";
        assertEquals("http://127.0.0.1:1/CSL/Login/LG", UrlUtils.login());
        assertEquals("http://127.0.0.1:1/CSL/A_Pay/GetOrderString/?OrderID=1&Type=1", UrlUtils.orderString("?OrderID=1&Type=1"));
    }
}
