package com.example.administrator.cheshili.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.example.administrator.cheshili.CheShiLiApplication;
import com.example.administrator.cheshili.R;
import com.example.administrator.cheshili.bean.PayBean;
import com.example.administrator.cheshili.bean.RegisterBean;
import com.example.administrator.cheshili.dialog.ImageDialog;
import com.example.administrator.cheshili.net.RestClient;
import com.example.administrator.cheshili.utils.BitmapHelper;
import com.example.administrator.cheshili.utils.CacheEngine;
import com.example.administrator.cheshili.utils.DiskCache;
import com.example.administrator.cheshili.utils.JsonUtil;
import com.example.administrator.cheshili.utils.NetWorkUtils;
import com.example.administrator.cheshili.utils.PayResult;
import com.example.administrator.cheshili.utils.PicTakeUtil;
import com.example.administrator.cheshili.utils.ToastUtils;
import com.example.administrator.cheshili.utils.UpgradeHelper;
import com.example.administrator.cheshili.utils.UrlUtils;
import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.orhanobut.hawk.Hawk;
import com.yancy.gallerypick.inter.IHandlerCallBack;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

/**
 * Requests from the page and their answers pass through wv_main; the location, picked-path and
 * previous-page fields are filled by one flow and read by a later one.
 */
public class MainActivity extends AppCompatActivity {

    private BridgeWebView wv_main;

    /**
     * Time of the last back-key press that was passed to the page, in milliseconds; onKeyDown
     * compares each new press against it.
     */
    private long exitTime = 0;
    public static final String IMAGE_PATH = "csl";
    public static final File FILE_SDCARD = Environment.getExternalStorageDirectory();
    public static final File FILE_LOCAL = new File(FILE_SDCARD, IMAGE_PATH);
    /**
     * Resolves to <external storage>/csl/images/screenshots, built from FILE_SDCARD and FILE_LOCAL
     * above.
     */
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL, "images/screenshots");
    /**
     * Request code for RichscanActivity; onActivityResult matches it together with RESULT_OK.
     */
    public static final int REQUEST_CODE_SCAN = 12;
    private static final int FLAG_CHOOSE_PHONE = 6;

    /**
     * Registered in onCreate on the local broadcast manager and unregistered in onDestroy.
     */
    private MyReceiver receiver = new MyReceiver();
    private static String localTempImageFileName = "";
    private PicTakeUtil util;
    private String mSuccess;
    private Map<String, Object> mMap;
    /**
     * Every local path ever returned to the page by chooseImage; uploadImage only uploads a
     * localId whose path is in this set. Being a set, picking the same image twice stores it once.
     */
    private final Set<String> mPickedPaths = new HashSet<>();
    /**
     * Page the web app named when it asked for login; onActivityResult sends it back when
     * LoginActivity returns result code 9.
     */
    private String mPrevPage;
    /**
     * The latest bridge request. uploadImage reads its data, so it always works on the request
     * that the handler has just parsed.
     */
    private RegisterBean register;
    private LocationManager locationManager;
    private String locationProvider;
    /**
     * Stay null until showLocation runs; the "getLocation" bridge call reports "fail" while
     * latitude is null.
     */
    private Double longitude;
    private Double latitude;

    /**
     * Location lookup starts before the network check, so locationManager is set even when the
     * activity goes to the no-network screen, and onDestroy relies on that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //定位
        getLocation(MainActivity.this);

        //初始化Hawk
        Hawk.init(this).build();

        wv_main = (BridgeWebView) findViewById(R.id.wv_main);

        //客户端拦截
        wv_main.setWebViewClient(new MyWebViewClient(wv_main));

        //先判断有无网络
        if (NetWorkUtils.getAPNType(this) == 0) {

            // With no network the web app is never loaded; NullNetActivity takes over and this
            // activity closes.
            Intent intent = new Intent(MainActivity.this, NullNetActivity.class);

            startActivity(intent);
            finish();

        } else {

            //添加自定义UserAgent
            wv_main.getSettings().setUserAgentString(wv_main.getSettings().getUserAgentString() + "csl-android");
            //开启JS与DOM存储
            wv_main.getSettings().setJavaScriptEnabled(true);
            // Lets scripts open windows without a user gesture.
            wv_main.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // DOM storage is enabled so the web app's localStorage survives between pages.
            wv_main.getSettings().setDomStorageEnabled(true);

            //打开磁盘缓存
            DiskCache.getInstance().open(getApplicationContext());

            wv_main.setWebChromeClient(new WebChromeClient());

            // Token saved by Hawk; the "exit" request deletes it, so after logout this is empty
            // and no cookie is written.
            String wtoken = Hawk.get("wtoken", "");

            //当wtoken不为空时，写入cookie
            if (!TextUtils.isEmpty(wtoken)) {

                // The application-wide copy is what the payment handler later sends as WToken.
                CheShiLiApplication.wtoken = wtoken;
                Log.d("加载wtoken", "已读取本地wtoken");

                // Cookie value sent by the web pages, e.g. a stored token "abc" gives "wtoken=abc;
                // path=/", which covers every path under the base URL.
                String cookieString = "wtoken=" + CheShiLiApplication.wtoken + "; path=/";
                CookieManager mCookieManager = CookieManager.getInstance();

                // Lollipop and later use CookieManager.flush; older versions need a
                // CookieSyncManager created and synced instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mCookieManager.flush();
                } else {
                    CookieSyncManager.createInstance(this).sync();
                }

                mCookieManager.setAcceptCookie(true);
                // The cookie is set before loadUrl below, so the first page request already
                // carries the token.
                mCookieManager.setCookie(UrlUtils.BASE_URL + "/wechat/www/web/main/index.html", cookieString);
            }


            wv_main.loadUrl(UrlUtils.BASE_URL + "/wechat/www/web/main/index.html");

            // UpgradeHelper.checkAppVersion is expected to send this action when its download
            // ends; MyReceiver then starts the install.
            IntentFilter intentFilter = new IntentFilter("com.example.android.threadsample.BROADCAST");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);

            //版本检测下载APK更新
            UpgradeHelper.checkAppVersion(MainActivity.this, true);

            // Single entry point for every native call from the page. The JSON body has a "method"
            // string that picks a case, and a "data" string that each case parses again as its own
            // JSON. Cases that answer call function.onCallBack with a {"status":…,"data":…} JSON
            // string. scanQRCode, orderPay, showLoginPage, exit and updateVersion give no direct
            // answer, and their results reach the page later or not at all.
            wv_main.registerHandler("cslJsBridgeHandler", new BridgeHandler() {


                @Override
                public void handler(String data, final CallBackFunction function) {
                    Log.d("registerHandler", data);

                    // Stored in a field, not a local, because uploadImage reads register.data
                    // after this returns.
                    register = com.alibaba.fastjson.JSONObject.parseObject(data, RegisterBean.class);

                    String str;

                    // A method name that matches no case is ignored and its callback is never
                    // called.
                    switch (register.method) {
                        case "testMethod":

                            function.onCallBack("");

                            break;

                        case "chooseImage":

                            try {
                                // "count" sets the global pick limit used by PicTakeUtil; a
                                // missing or non-integer count throws JSONException, and the
                                // picker is then not opened.
                                JSONObject jsonObject = new JSONObject(register.data);
                                //图片选择数量
                                CheShiLiApplication.pic_limit = jsonObject.getInt("count");

                                // The callback is kept by the picker and only answered in adapter
                                // once photos are chosen; cancel or error leave the page without a
                                // reply.
                                takePicture(function);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case "uploadImage":

                            uploadImage(function);

                            break;

                        case "previewImage":

                            try {
                                JSONObject jsonObject = new JSONObject(register.data);
                                List<String> mImgList = new ArrayList<>();
                                //去掉 csllocalresource:// 前缀
                                mImgList.add(jsonObject.getString("current").substring(19));
                                ImageDialog imageDialog = new ImageDialog(MainActivity.this, mImgList, 0);
                                imageDialog.show();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case "openLocation":

                            try {
                                JSONObject jsonObject = new JSONObject(register.data);
                                // Coordinates arrive as strings and are parsed here, so a
                                // non-numeric value throws NumberFormatException, which the
                                // JSONException catch does not handle. These locals hide the
                                // fields of the same name.
                                Double longitude = Double.valueOf(jsonObject.getString("longitude"));
                                Double latitude = Double.valueOf(jsonObject.getString("latitude"));

                                Intent intent = new Intent(MainActivity.this, MapActivity.class);
                                intent.putExtra("longitude", longitude);
                                intent.putExtra("latitude", latitude);
                                Log.d("地图", longitude + "===" + latitude);
                                startActivity(intent);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case "getLocation":

                            //返回当前位置
                            mMap = new HashMap<>();
                            // Example: latitude 30.5, longitude 114.3 gives
                            // {"status":"success","data":{"latitude":"30.5","longitude":"114.3"}};
                            // with no fix yet the reply is {"status":"fail"} with no data key.
                            Map<String, String> mMapStr = new HashMap<>();
                            mMap.put("status", latitude == null ? "fail" : "success");
                            mMapStr.put("latitude", String.valueOf(latitude));
                            mMapStr.put("longitude", String.valueOf(longitude));
                            if (latitude != null) mMap.put("data", mMapStr);
                            str = JSON.toJSONString(mMap);
                            Log.d("位置", str);
                            function.onCallBack(str);

                            break;

                        case "getNetworkType":

                            // Maps NetWorkUtils codes 0 to 4 to the names the page expects; any
                            // other code leaves the name as an empty string while status is still
                            // "success".
                            int netType = NetWorkUtils.getAPNType(MainActivity.this);
                            String netWorkType = "";
                            switch (netType) {
                                case 0:
                                    netWorkType = "notReachable";
                                    break;
                                case 1:
                                    netWorkType = "wifi";
                                    break;
                                case 2:
                                    netWorkType = "2G";
                                    break;
                                case 3:
                                    netWorkType = "3G";
                                    break;
                                case 4:
                                    netWorkType = "4G";
                                    break;
                                default:
                                    break;
                            }

                            mMap = new HashMap<>();
                            Map<String, String> mMapNetWorkType = new HashMap<>();
                            mMap.put("status", "success");
                            mMapNetWorkType.put("networkType", netWorkType);
                            mMap.put("data", mMapNetWorkType);
                            str = JSON.toJSONString(mMap);
                            Log.d("网络状态", str);
                            function.onCallBack(str);

                            break;

                        case "scanQRCode":

                            Intent intentScan = new Intent(MainActivity.this, RichscanActivity.class);
                            // No reply goes to the page here; the scan result is handled in
                            // onActivityResult under REQUEST_CODE_SCAN.
                            startActivityForResult(intentScan, REQUEST_CODE_SCAN);

                            break;

                        case "orderPay":

                            final PayBean pay = com.alibaba.fastjson.JSONObject.parseObject(register.data, PayBean.class);
                            // Only OrderDesc is URI-encoded; the other fields go into the query
                            // string as they are, and Type is always 1.
                            String orderString = "?OrderID=" + pay.OrderID + "&OrderDesc=" + Uri.encode(pay.OrderDesc) + "&WToken=" + pay.WToken + "&Total=" + pay.Total + "&Type=" + 1;

                            // First asks the server for a signed order string. Status "0" hands
                            // its Data to Alipay, "-1" sends the user to login and closes this
                            // activity, and any other status or a network failure leaves the page
                            // without a reply.
                            RestClient.get(UrlUtils.orderString(orderString), MainActivity.this, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                                    String result = new String(bytes);
                                    String Status;
                                    Log.d("支付", result);
                                    try {
                                        JSONObject mJson = new JSONObject(result);
                                        Status = mJson.getString("Status");
                                        if ("0".equals(Status)) {
                                            final String orderString = mJson.getString("Data");
                                            // PayTask.pay blocks until the Alipay screen returns,
                                            // so it runs on a new thread, and its result reaches
                                            // the main thread through mHandler.
                                            Runnable payRunnable = new Runnable() {

                                                @Override
                                                public void run() {
                                                    // 构造PayTask 对象
                                                    PayTask alipay = new PayTask(MainActivity.this);

                                                    //调用支付接口，获取支付结果
                                                    String result = alipay.pay(orderString, true);

                                                    // SDK_PAY_FLAG tells mHandler to parse msg.obj as an
                                                    // Alipay result string.
                                                    Message msg = new Message();
                                                    msg.what = SDK_PAY_FLAG;
                                                    msg.obj = result;
                                                    mHandler.sendMessage(msg);
                                                }
                                            };

                                            Thread payThread = new Thread(payRunnable);
                                            payThread.start();

                                        } else if ("-1".equals(Status)) {
                                            // Status "-1" is taken to mean the token was refused,
                                            // so the user is sent to log in again.
                                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                                }
                            });

                            break;

                        case "showLoginPage":

                            try {
                                JSONObject jsonObject = new JSONObject(register.data);
                                String page = jsonObject.getString("page");
                                // Kept until LoginActivity returns; both "page" and "prevPage"
                                // must be present or the login screen is not opened.
                                mPrevPage = jsonObject.getString("prevPage");

                                //点击登录，跳转到登录页面
                                Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                                Log.d("登录", page);
                                // REORDER_TO_FRONT brings an existing LoginActivity forward
                                // instead of stacking a second one.
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                intent.putExtra("page", page);
                                // Request code 7 is shared with the registration screen started
                                // after a scan; onActivityResult tells the outcomes apart by
                                // result code.
                                startActivityForResult(intent, 7);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;

                        case "shareAlert":

                            //调用分享功能
                            try {
                                JSONObject jsonObject = new JSONObject(register.data);
                                OnekeyShare oks = new OnekeyShare();
                                //关闭sso授权
                                oks.disableSSOWhenAuthorize();

                                // Every share field comes from one of "title", "link" and "desc",
                                // and a missing key throws before the share screen shows.
                                oks.setTitle(jsonObject.getString("title"));

                                oks.setTitleUrl(jsonObject.getString("link"));

                                // text是分享文本
                                oks.setText(jsonObject.getString("desc"));

                                //本地路径用图片路径分享，否则按网络图片分享
                                if (jsonObject.getString("link") != null && jsonObject.getString("link").contains("/sdcard/")) {
                                    // A link containing "/sdcard/" is shared as a local image
                                    // file; any other link is passed as an image URL.
                                    oks.setImagePath(jsonObject.getString("link"));
                                } else if (jsonObject.getString("link") != null) {
                                    oks.setImageUrl(jsonObject.getString("link"));
                                }

                                oks.setUrl(jsonObject.getString("link"));
                                oks.setComment("");
                                oks.setSite(jsonObject.getString("title"));
                                oks.setSiteUrl(jsonObject.getString("link"));
                                // 启动分享GUI
                                oks.show(MainActivity.this);

                                mMap = new HashMap<>();
                                mMap.put("status", "success");
                                mSuccess = JsonUtil.objectToString(mMap);

                                // "success" is reported as soon as the share screen is shown, not
                                // when the share itself finishes.
                                function.onCallBack(mSuccess);

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            break;

                        case "openTelSMSandEmail":

                            break;

                        case "exit":

                            //退出登录清除wtoken
                            Hawk.delete("wtoken");

                            // Clears both the stored token and the in-memory copy, so the next
                            // launch sets no cookie; the page gets no reply.
                            CheShiLiApplication.wtoken = "";

                            break;

                        case "updateVersion":

                            //版本检测下载APK更新
                            UpgradeHelper.checkAppVersion(MainActivity.this, false);
                            break;
                    }
                }
            });

            /**
             * 延迟5秒调用JS端注册的cslRegisterJsBridgeHandler
             */
            new Handler().postDelayed(new Runnable() {

                // Runs 5000 ms after setup on the main thread and calls the page's
                // "cslRegisterJsBridgeHandler" with empty data. The later calls from
                // onActivityResult reuse this same page handler.
                @Override
                public void run() {
                    System.out.println(Thread.currentThread());
                    wv_main.callHandler("cslRegisterJsBridgeHandler", "", new CallBackFunction() {

                        @Override
                        public void onCallBack(String data) {
                            System.out.println(data);
                        }
                    });
                }
            }, 5000);

        }
    }

    /**
     * 上传图片，回传服务器返回的图片地址
     */
    private void uploadImage(final CallBackFunction function) {

        // Uploads one image chosen earlier through chooseImage and replies with the server id,
        // e.g. {"status":"success","data":{"serverId":"<Data[0]>"}}. It reads localId from
        // register.data and strips the 19-character prefix, so the bridge handler must have stored
        // this request just before.
        try {
            JSONObject jsonObject = new JSONObject(register.data);
            CheShiLiApplication.pic_limit = jsonObject.getInt("isShowProgressTips");
            //去掉 csllocalresource:// 前缀
            String path = jsonObject.getString("localId").substring(19);
            Log.d("图片地址", path);
            // A path that was never returned by adapter is skipped without replying.
            if (!mPickedPaths.contains(path)) {
                Log.d("图片地址", "未选择的图片");
                return;
            }

            RequestParams params = new RequestParams();
            params.add("WToken", "YOUR_UPLOAD_WTOKEN");
            File file = new File(path);
            Uri uri = Uri.parse(path);

            // The screen's width and height in pixels are passed as the target size for
            // compressing the picked image before upload.
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            int width = wm.getDefaultDisplay().getWidth();
            int height = wm.getDefaultDisplay().getHeight();
            // The compressed file replaces the File built from the raw path, so the upload sends
            // the smaller copy.
            file = BitmapHelper.ComressImgToFile(this, uri, width, height);
            params.put("Img[]", file, "image/png");

            // Sent as multipart form data, with the image under the "Img[]" key and type
            // image/png.
            RestClient.post(UrlUtils.UploaImg(), params, this, new AsyncHttpResponseHandler() {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                    String result = new String(bytes);
                    Log.d("图片上传返回值", result);
                    try {
                        JSONObject mJson = new JSONObject(result);
                        String Status = mJson.getString("Status");
                        if ("0".equals(Status)) {
                            // Only the first entry of the Data array is used; a status of "0" with
                            // an empty array throws JSONException and the page gets no reply.
                            String serverId = mJson.getJSONArray("Data").getString(0);
                            mMap = new HashMap<>();
                            Map<String, String> mMapServerId = new HashMap<>();
                            mMapServerId.put("serverId", serverId);
                            mMap.put("data", mMapServerId);
                            mMap.put("status", "success");
                            function.onCallBack(JSON.toJSONString(mMap));
                        } else if ("-1".equals(Status)) {
                            // Same expired-token rule as orderPay: status "-1" opens LoginActivity
                            // and closes this screen.
                            Intent intent = new Intent(MainActivity.this, LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Network or HTTP failures answer the page with a plain fail status and no
                    // data.
                    function.onCallBack("{\"status\":\"fail\"}");
                }
            });

        } catch (Exception e) {
            // Any exception before the request is sent, such as a missing localId, a path shorter
            // than 19 characters or a failed compression, also answers "fail".
            e.printStackTrace();
            function.onCallBack("{\"status\":\"fail\"}");
        }
    }

    /*拦截支付宝返回数据，通过Handler处理*/

    private static final int SDK_PAY_FLAG = 16;
    /**
     * Created on the main thread while the activity is built, so handleMessage runs on the main
     * looper and may show toasts and load URLs in wv_main. It receives the Alipay result string
     * from the pay thread in orderPay.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SDK_PAY_FLAG: {

                    // PayResult splits the raw SDK string into a resultStatus code and a JSON
                    // result body.
                    PayResult payResult = new PayResult((String) msg.obj);

                    String jsonResult = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();

                    // 判断resultStatus 为9000则代表支付成功
                    if (TextUtils.equals(resultStatus, "9000")) {

                        ToastUtils.show(MainActivity.this, "支付成功");

                        try {
                            // Only the 9000 branch parses the body, reading out_trade_no from
                            // "alipay_trade_app_pay_response"; a body without these keys throws,
                            // and no log post or page load happens.
                            JSONObject jsonObject = new JSONObject(jsonResult);
                            JSONObject resultJson = jsonObject.getJSONObject("alipay_trade_app_pay_response");
                            String out_trade_no = resultJson.getString("out_trade_no");

                            // Example: out_trade_no "T1" and token "abc" give
                            // "?OutTrandNo=T1&WToken=abc", which is appended to the order-query
                            // URL.
                            String orderString = "?OutTrandNo=" + out_trade_no + "&WToken=" + CheShiLiApplication.wtoken;
                            Log.d("支付成功", out_trade_no);

                            Log.d("支付成功2", UrlUtils.queryOrder("?OutTrandNo=" + out_trade_no));
                            // Records the success on the server's log endpoint with the query URL;
                            // its reply is not read.
                            RequestParams mMapParam = new RequestParams();
                            mMapParam.add("LogCont", "支付成功");
                            mMapParam.add("Url", UrlUtils.queryOrder(orderString));
                            mMapParam.add("PostData", "支付成功");
                            mMapParam.add("WToken", CheShiLiApplication.wtoken);
                            RestClient.post(UrlUtils.insertErrLog(), mMapParam, MainActivity.this, new AsyncHttpResponseHandler() {

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {

                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {

                                }
                            });

                            // Takes the WebView to the order-query page, so the page shows the
                            // paid order without a bridge reply.
                            wv_main.loadUrl(UrlUtils.queryOrder(orderString));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // “8000”代表支付结果确认中
                    else if (TextUtils.equals(resultStatus, "8000")) {
                        ToastUtils.show(MainActivity.this, "支付结果确认中");
                    }
                    // 用户中途取消
                    else if (TextUtils.equals(resultStatus, "6001")) {
                        ToastUtils.show(MainActivity.this, "支付取消");
                    }
                    // 网络连接出错
                    else if (TextUtils.equals(resultStatus, "6002")) {
                        ToastUtils.show(MainActivity.this, "网络异常");
                    }
                    // 重复请求
                    else if (TextUtils.equals(resultStatus, "5000")) {
                        ToastUtils.show(MainActivity.this, "重复请求");
                    }
                    // 其他值视为支付失败
                    else {
                        // Any code not listed above, including an empty or missing one, is
                        // reported to the user as a failed payment.
                        ToastUtils.show(MainActivity.this, "支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /*客户端截拦*/
    class MyWebViewClient extends BridgeWebViewClient {

        /**
         * Wraps BridgeWebViewClient so its own URL handling is kept; each override below passes to
         * super for anything it does not handle itself.
         */
        public MyWebViewClient(BridgeWebView webView) {
            super(webView);

        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResourceRequest) {

            // Returning null lets the WebView fetch the resource itself.
            WebResourceResponse response = null;

            //本地图片：csllocalresource://<图片路径>
            String webUrl = "csllocalresource://";

            if (webResourceRequest.getUrl().toString().contains(webUrl)) {
                String webPathStr = webResourceRequest.getUrl().toString().replace(webUrl, "");
                // A one-element array lets the callback set a value that this method reads after
                // subscribe returns. If no bytes have arrived by then, null is returned and the
                // WebView loads the URL itself.
                final WebResourceResponse[] finalResponse = {response};
                CacheEngine.getInstance().getLocalImgInMain(webPathStr).subscribe(new Action1<byte[]>() {

                    @Override
                    public void call(byte[] bytes) {

                        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                        // Bytes are always served as image/png, whatever the file's real format.
                        finalResponse[0] = new WebResourceResponse("image/png", "UTF-8", bais);
                    }
                });
                response = finalResponse[0];
            } else {

                response = super.shouldInterceptRequest(view, webResourceRequest);
            }

            return response;
        }

        /**
         * Only "tel:" links are taken from the WebView; every other link follows the bridge
         * client's handling.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResourceRequest) {
            boolean loading = false;
            if (webResourceRequest.getUrl().toString().contains("tel:")) {
                Log.d("拦截电话", "拦截成功");

                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                // Takes everything after the first "tel:", e.g. "tel:123" gives "123", and opens
                // the dialer with it without placing the call.
                String number = webResourceRequest.getUrl().toString().substring(webResourceRequest.getUrl().toString().indexOf("tel:") + 4);
                Uri dataNumber = Uri.parse("tel:" + number);
                intentCall.setData(dataNumber);
                startActivity(intentCall);

                // Returning true stops the WebView from trying to load the tel: URL itself.
                loading = true;
            } else {
                loading = super.shouldOverrideUrlLoading(view, webResourceRequest);
            }

            return loading;
        }


        /**
         * Any load error reported here sends the user to the no-network screen and closes this
         * activity, whatever the error code.
         */
        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {

            Intent intent = new Intent(MainActivity.this, NullNetActivity.class);
            startActivity(intent);
            Log.d("网络", "断网");
            finish();
        }
    }

    /**
     * 返回键：交由网页后退，500毫秒内连按则回到桌面并退出
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back presses more than 500 ms apart are passed to the page's $$.goBack(); a press within
        // 500 ms of the last passed one goes to the home screen and kills the process. Example: a
        // press at t=10000 goes back and sets exitTime=10000, a press at 10300 exits, and a press
        // at 10600 would go back again. Since exitTime starts at 0, the first press always goes
        // back.
        long flagTime = System.currentTimeMillis();

        if (keyCode == KeyEvent.KEYCODE_BACK){

            if (flagTime-exitTime>500){
                // The script is run through post, so the URL is loaded on the WebView's own thread
                // after this key event finishes.
                wv_main.post(new Runnable() {

                    @Override
                    public void run() {

                        wv_main.loadUrl("javascript:$$.goBack()");

                    }
                });

                // Only presses sent to the page update exitTime, so the 500 ms window is measured
                // from the last back navigation.
                exitTime = flagTime;

            }else {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Killing the process ends the app, not just this activity.
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        }

        // Always returns false, whichever branch ran.
        return false;
    }

    /**
     * 选择图片，回传本地图片地址
     */
    private void takePicture(final CallBackFunction function) {

        // A new PicTakeUtil is built for each request and kept in util; the page's callback is
        // only answered through adapter on success.
        util = new PicTakeUtil(this);
        util.takePicture(new IHandlerCallBack() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(List<String> photoList) {

                adapter(photoList, function);

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError() {

            }
        });

    }

    private void adapter(List<String> photoList, CallBackFunction function) {

        mMap = new HashMap<>();
        List<String> mList = new ArrayList<>();
        Map<String, List<String>> mMapList = new HashMap<>();

        for (int i = 0; i < photoList.size(); i++) {

            //csllocalresource://
            mPickedPaths.add(photoList.get(i));
            // The prefix matches what MyWebViewClient intercepts, so the page can show a picked
            // image simply by using its localId as a URL.
            mList.add("csllocalresource://" + photoList.get(i));
        }
        mMapList.put("localIds", mList);
        mMap.put("data", mMapList);
        mMap.put("status", "success");
        mSuccess = JsonUtil.objectToString(mMap);
        Log.d("mSuccess", mSuccess);

        function.onCallBack(mSuccess);
    }

    /**
     * 处理扫码与登录页面的返回结果
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles three results: a scan with RESULT_OK, request 7 with result code 7, and request
        // 7 with result code 9. Any other pair is ignored.
        super.onActivityResult(requestCode, resultCode, data);

        //扫描
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {

            if (data != null) {
                String content = data.getStringExtra("codedContent");
                Log.d("扫码", content);

                // Only scans containing "RegisterFrom" lead anywhere; other QR content is logged
                // and dropped.
                if (content.indexOf("RegisterFrom") != -1) {

                    // Takes one character 15 positions past the start of "RegisterFrom", and four
                    // characters 15 to 18 past the start of "RegisterCont"; e.g. with
                    // "RegisterFrom" at index 10, RegisterFrom is the single character at index
                    // 25. Content shorter than those offsets throws
                    // StringIndexOutOfBoundsException, and a missing "RegisterCont" gives index -1
                    // and slices from the string's start.
                    String RegisterFrom = content.substring(content.indexOf("RegisterFrom") + 15, content.indexOf("RegisterFrom") + 16);
                    String RegisterCont = content.substring(content.indexOf("RegisterCont") + 15, content.indexOf("RegisterCont") + 19);
                    Log.d("邀请码", RegisterFrom + "===" + RegisterCont);
                    Intent intent = new Intent(MainActivity.this, RegActivity.class);
                    intent.putExtra("RegisterFrom", RegisterFrom);
                    intent.putExtra("RegisterCont", RegisterCont);

                    // Sets the page to show after registration before RegActivity is started.
                    CheShiLiApplication.page = UrlUtils.BASE_URL + "/wechat/www/web/main/index.html?R=icenter/pageHome.html";
                    // Uses the login request code 7, so a finished registration comes back through
                    // the same result-code branches as login.
                    startActivityForResult(intent, 7);
                }
            }
        } else if (requestCode == 7 && resultCode == 7) {

            // After login, the page's handler gets {"messageType":"jumpToUrl","url":…} with the
            // URL that was left in CheShiLiApplication.url.
            mMap = new HashMap<>();
            mMap.put("messageType", "jumpToUrl");
            mMap.put("url", CheShiLiApplication.url);
            Log.d("登录", CheShiLiApplication.url);
            String json = JSON.toJSONString(mMap);

            wv_main.callHandler("cslRegisterJsBridgeHandler", json, new CallBackFunction() {

                @Override
                public void onCallBack(String data) {
                    Log.d("callHandler", data);
                }
            });

        } else if (requestCode == 7 && resultCode == 9) {

            // Result code 9 sends back the prevPage that showLoginPage saved, without a
            // messageType key.
            mMap = new HashMap<>();
            mMap.put("url", mPrevPage);
            String json = JSON.toJSONString(mMap);
            wv_main.callHandler("cslRegisterJsBridgeHandler", json, new CallBackFunction() {

                @Override
                public void onCallBack(String data) {
                    Log.d("callHandler", data);
                }
            });
        }
    }

    /**
     * 获取位置和经纬度
     */
    private void getLocation(Context context) {

        // 获取系统定位服务
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // 获取所有可用的位置服务
        List<String> providers = locationManager.getProviders(true);

        // Prefers the network provider, then GPS, then passive; with none enabled it returns,
        // latitude stays null and the page's getLocation gets "fail". With either location
        // permission granted it uses the last known fix, or, if there is none, asks for updates at
        // most every 1000 ms and 1000 m, delivered to mListener. Without permission nothing is
        // requested.
        if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
            locationProvider = LocationManager.PASSIVE_PROVIDER;
        } else {
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            Location location = locationManager.getLastKnownLocation(locationProvider);
            if (location != null) {
                showLocation(location);
            } else {

                // 监视地理位置变化，更新周期1000毫秒，最小距离1000米
                locationManager.requestLocationUpdates(locationProvider, 1000, 1000, mListener);
            }
        }
    }

    /**
     * Every new fix overwrites the fields through showLocation; updates keep coming until
     * onDestroy removes this listener.
     */
    LocationListener mListener = new LocationListener() {

        //位置发生变化后调用
        @Override
        public void onLocationChanged(Location location) {
            showLocation(location);
        }

        //provider的在可用、暂时不可用和无服务三个状态直接切换时触发此函数
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        //provider被enable时触发此函数，比如GPS被打开
        @Override
        public void onProviderEnabled(String provider) {

        }

        //provider被disable时触发此函数，比如GPS被关闭
        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    /**
     * Stores only the coordinates; the page reads them when it next sends "getLocation".
     */
    private void showLocation(Location location) {

        longitude = location.getLongitude();
        latitude = location.getLatitude();
    }

    /**
     * Stops location updates and the install receiver that onCreate set up, so neither keeps a
     * reference to this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        locationManager.removeUpdates(mListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    //下载完成后安装APK
    private static class MyReceiver extends BroadcastReceiver {
        /**
         * Static, so it holds no reference to the activity; it works only with the Context it is
         * given.
         */
        public MyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // Opens the system installer for myApp.apk at the root of external storage; the
            // download is assumed to write there.
            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                //参数1 上下文, 参数2 Provider主机地址 和配置文件中保持一致,参数3 共享的文件
                Uri apkUri = FileProvider.getUriForFile(context, "com.example.administrator.cheshili.fileprovider", new File(Environment.getExternalStorageDirectory() + "/myApp.apk"));
                installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {

                // Below N a plain path URI is used; NEW_TASK is needed because the receiver's
                // Context may not be an activity.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                installIntent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory() + "/myApp.apk"),
                        "application/vnd.android.package-archive");
            }

            context.startActivity(installIntent);

        }
    }

}
