/*
 * Builds absolute endpoint URLs for server calls by adding a fixed path to the shared BASE_URL
 * string. Each method parses that string into a Uri, opens a builder and turns it back into a
 * string. Only the two payment methods add anything through the builder: the caller's json
 * argument as one more path piece. BASE_URL is a public, non-final static, so changing it alters
 * every URL built after the change.
 */
package com.example.administrator.cheshili.utils;

import android.net.Uri;

/**
 * 用于获取用户网址URL信息
 */
public class UrlUtils {
    /**
     * 网址
     */
    public static String BASE_URL = "https://api.carservice.example";

    /**
     * 获取登录URL
     *
     * @return 拼接的登录URL
     */
    public static String login() {
        // Nothing is added to the builder, so the result is the joined string itself, e.g.
        // BASE_URL + "/CSL/Login/LG".
        Uri uri = Uri.parse(BASE_URL + "/CSL/Login/LG");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 获取注册URL
     *
     * @return 拼接的注册URL
     */
    public static String reg() {
        Uri uri = Uri.parse(BASE_URL + "/CSL/Login/RegisterUser");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 获取识别码URL
     *
     * @return 拼接的识别码URL
     */
    public static String getCode() {
        Uri uri = Uri.parse(BASE_URL + "/Product/Info/SendVerifiedCode");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 获取修改密码地址
     *
     * @return 获取修改密码URL
     */
    public static String getPwd() {
        Uri uri = Uri.parse(BASE_URL + "/CSL/Login/ResetPwdByPhone");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 上传图片的路径
     *
     * @return 上传图片URL
     */
    public static String UploaImg() {
        Uri uri = Uri.parse(BASE_URL + "/Android/Upload/UploaImgs");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 获取支付宝订单URL
     *
     * @return 支付宝订单URL
     */
    public static String orderString(String json) {
        Uri uri = Uri.parse(BASE_URL + "/CSL/A_Pay/GetOrderString");
        // appendEncodedPath inserts a slash and takes json as already encoded, so the caller must
        // escape it; e.g. "abc" gives BASE_URL + "/CSL/A_Pay/GetOrderString/abc", and a slash
        // inside json makes extra path segments.
        Uri.Builder uribBuilder = uri.buildUpon().appendEncodedPath(json);
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 获取支付信息
     *
     * @return 支付信息URL
     */
    public static String queryOrder(String json) {
        Uri uri = Uri.parse(BASE_URL + "/CSL/A_Pay/QueryOrder");
        // Same rule as the order-string URL: json is appended unescaped after "/QueryOrder/".
        Uri.Builder uribBuilder = uri.buildUpon().appendEncodedPath(json);
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 获取新本版信息URL
     *
     * @return 获取新本版信息URL
     */
    public static String QueryAppNewVersion() {
        // The query part is fixed in the string, so every call asks with AppTypeID=2 and no other
        // parameter.
        Uri uri = Uri.parse(BASE_URL + "/Product/App/QueryAppNewVersion?AppTypeID=2");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }

    /**
     * 加载失败时，将加载信息发送到服务器记录下来
     *
     * @return 将加载失败信息发送到服务器记录下来的URL
     */
    public static String insertErrLog() {
        Uri uri = Uri.parse(BASE_URL + "/League/StoreService/InsertErrLog");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }
    /**
     *
     * @return 获得商铺信息URL
     */
    public static String queryDefaultStore() {
        Uri uri = Uri.parse(BASE_URL + "/League/LeagueInfo/QueryDefaultStore");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }
    /**
     *
     * @return 按用户ID刷新缓存的URL
     */
    public static String flushRedisByUserID() {
        // No user ID is passed in, so the URL holds only the endpoint path.
        Uri uri = Uri.parse(BASE_URL + "/CSL/User/FlushRedisByUserID");
        Uri.Builder uribBuilder = uri.buildUpon();
        String url = uribBuilder.build().toString();
        return url;
    }
}
