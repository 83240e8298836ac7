/*
 * Robolectric tests that run whole server-backed flows of the app: image upload, order payment,
 * login, registration from a scanned code and the version update. Each launches MainActivity with
 * BridgePage, triggers the flow through a bridge call or by clicking views, and delivers the
 * follow-up screen's result by hand. It then checks both the Backend's in-memory state and the
 * message that reaches the page. Network answers come from other threads, so every check that
 * depends on the server waits with waitFor.
 */
package com.example.administrator.cheshili;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.example.administrator.cheshili.activity.LoginActivity;
import com.example.administrator.cheshili.activity.MainActivity;
import com.example.administrator.cheshili.activity.RegActivity;
import com.orhanobut.hawk.Hawk;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends BridgePage {

    /**
     * The upload endpoint's path; backend.requests logs paths, so counting it shows how many
     * uploads reached the server.
     */
    private static final String UPLOAD = "/Android/Upload/UploaImgs";

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * The phone is fixed; it matches the user the login test registers.
     */
    private static void login(LoginActivity login, String password) {
        type(login, R.id.et_phone, "13800000000");
        type(login, R.id.et_pwd, password);
        login.findViewById(R.id.btn_login).performClick();
    }

    /** Starts the screen as MainActivity started it for a result, the way its answer comes back. */
    private <T extends Activity> T forResult(Class<T> screen, Intent intent) {
        // getCallingActivity then returns MainActivity, as for a screen really started for a
        // result, so its result code can be read from the shadow.
        T started = Robolectric.buildActivity(screen, intent).create().get();
        shadowOf(started).setCallingActivity(new ComponentName(activity, MainActivity.class));
        return started;
    }

    @Test
    public void pickedImageIsUploadedCompressedAndOthersAreNot() throws Exception {
        launch();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4×4 PNG rather than arbitrary bytes, so the app's compression step has an image
        // to work on.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String localId = pick(1, image("up.png", png.toByteArray())).get(0);

        // This localId was never returned by pick. The single upload request counted at the end
        // shows that it reached no server.
        call("uploadImage", "{\"localId\":\"" + LOCAL + "/sdcard/never.png\",\"isShowProgressTips\":1}");
        call("uploadImage", "{\"localId\":\"" + localId + "\",\"isShowProgressTips\":1}");
        // The upload answer comes from another thread; it is the first loaded answer with a
        // serverId.
        waitFor(() -> lastToPage().contains("serverId"));
        String serverId = data(toPage().getString("responseData")).getString("serverId");
        File compressed = context().getCacheDir().listFiles((dir, name) -> name.startsWith("compress_"))[0];
        // serverId is baseUrl + "/files/" + stored name. Backend already holds myApp.apk, so the
        // first upload is stored as "1_" plus its file name, which is the key after the last '/'.
        // The stored bytes must equal the compressed copy in the cache, not the original PNG.
        assertArrayEquals(Files.readAllBytes(compressed.toPath()), backend.files.get(serverId.substring(serverId.lastIndexOf('/') + 1)));
        assertEquals(1, backend.requests.stream().filter(UPLOAD::equals).count());
    }

    @Test
    public void orderPayAsksForLoginOrHandsTheOrderToAlipay() throws Exception {
        launch();
        String order = "{\"OrderID\":\"o1\",\"OrderDesc\":\"wash\",\"Total\":\"9.9\",\"WToken\":\"%s\"}";
        // "unknown" is not among the issued wtokens, so the server answers Status -1; the app
        // finishes MainActivity and opens LoginActivity.
        call("orderPay", String.format(order, "unknown"));
        waitFor(() -> activity.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A wtoken is issued directly instead of by logging in.
        backend.wtokens.add("issued");
        // A new screen is needed because the first one has finished.
        launch();
        call("orderPay", String.format(order, "issued"));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // with no wallet and Robolectric's clock under 3 s, the real SDK answers resultStatus={5000}
        assertEquals("重复请求", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginSavesTheWtokenAndTheResultReachesThePage() throws Exception {
        backend.users.put("13800000000", "right");
        launch();
        // page is passed on to the login screen as an extra; prevPage is what the page gets back
        // if the user leaves.
        call("showLoginPage", "{\"page\":\"next.html\",\"prevPage\":\"prev.html\"}");
        Intent loginIntent = shadowOf(activity).getNextStartedActivity();
        assertEquals("next.html", loginIntent.getStringExtra("page"));

        LoginActivity login = forResult(LoginActivity.class, loginIntent);
        login(login, "wrong");
        // A wrong password gives Status 1, whose message is toasted, and the screen stays open.
        waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        login(login, "right");
        waitFor(() -> login.isFinishing());
        // 7 is the result code of a successful login here; 9, below, is the result of going back.
        assertEquals(7, shadowOf(login).getResultCode());
        // The saved wtoken must be one the server issued, and it is kept both in Hawk and in
        // CheShiLiApplication.wtoken.
        assertTrue(backend.wtokens.contains(Hawk.get("wtoken")));
        assertEquals(Hawk.get("wtoken"), CheShiLiApplication.wtoken);
        // Results are handed to MainActivity by hand; only then does it load the jump to next.html
        // into the page.
        shadowOf(activity).receiveResult(loginIntent, 7, null);
        assertEquals("{\"messageType\":\"jumpToUrl\",\"url\":\"next.html\"}", toPage().getString("data"));

        LoginActivity back = forResult(LoginActivity.class, loginIntent);
        back.onBackPressed();
        assertEquals(9, shadowOf(back).getResultCode());
        shadowOf(activity).receiveResult(loginIntent, 9, null);
        // Going back sends the page to prevPage instead.
        assertEquals("{\"url\":\"prev.html\"}", toPage().getString("data"));

        // Built without a calling activity, as when the pay flow opens it. A successful login then
        // starts MainActivity instead of returning a result.
        LoginActivity fromPay = Robolectric.buildActivity(LoginActivity.class).create().get();
        login(fromPay, "right");
        waitFor(() -> fromPay.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(fromPay).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registrationWithTheIssuedCodeReachesThePage() throws Exception {
        launch();
        call("scanQRCode", "");
        Intent scan = shadowOf(activity).getNextStartedActivity();
        // The scan result carries the registration source as JSON, and MainActivity answers it by
        // starting RegActivity.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
                new Intent().putExtra("codedContent", "{\"RegisterFrom\":\"2\",\"RegisterCont\":\"8888\"}"));
        Intent regIntent = shadowOf(activity).getNextStartedActivity();

        RegActivity reg = forResult(RegActivity.class, regIntent);
        type(reg, R.id.et_phone, "13900000000");
        reg.findViewById(R.id.btn_code).performClick();
        // The server keeps a four-digit code per phone; the click's request runs on another
        // thread.
        waitFor(() -> backend.codes.containsKey("13900000000"));
        type(reg, R.id.et_code, "wrong");
        type(reg, R.id.et_pwd, "secret");
        reg.findViewById(R.id.btn_reg).performClick();
        // A failed check still removes the stored code on the server, so a new code must be
        // requested before the right attempt.
        waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        reg.findViewById(R.id.btn_code).performClick();
        waitFor(() -> backend.codes.containsKey("13900000000"));
        type(reg, R.id.et_code, backend.codes.get("13900000000"));
        reg.findViewById(R.id.btn_reg).performClick();
        waitFor(() -> reg.isFinishing());
        assertEquals("secret", backend.users.get("13900000000"));
        assertEquals(7, shadowOf(reg).getResultCode());
        shadowOf(activity).receiveResult(regIntent, 7, null);
        // After registering, the page is told to open CheShiLiApplication.page, which must be a
        // URL on the test server.
        assertEquals(CheShiLiApplication.page, JSON.parseObject(toPage().getString("data")).getString("url"));
        assertTrue(CheShiLiApplication.page.startsWith(backend.baseUrl));
    }

    @Test
    public void newerVersionIsDownloadedAndInstalledUpToDateIsSaid() throws Exception {
        // The server reports version 2, which the launch check treats as newer and offers in a
        // dialog.
        backend.appVersion = 2;
        launch();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The download runs on another thread, and the installer is started from the application
        // context once the file is written.
        waitFor(() -> shadowOf(context()).peekNextStartedActivity() != null);
        Intent install = shadowOf(context()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The APK is offered through the app's FileProvider. The file written to external storage
        // must hold exactly the bytes the server served.
        assertEquals("com.example.administrator.cheshili.fileprovider", install.getData().getAuthority());
        File apk = new File(Environment.getExternalStorageDirectory(), "myApp.apk");
        assertArrayEquals(backend.files.get("myApp.apk"), java.nio.file.Files.readAllBytes(apk.toPath()));

        // With the server back at version 1, the bridge call finds nothing newer and only toasts.
        backend.appVersion = 1;
        call("updateVersion", "");
        waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
    }
}
