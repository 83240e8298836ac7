package com.example.administrator.cheshili;

import android.app.Application;

/**
 * 应用：保存全局状态
 */
public class CheShiLiApplication extends Application {

    /** 登录凭证 */
    public static String wtoken = "";
    /** 选择图片数量上限 */
    public static int pic_limit = 1;
    /** 注册后要打开的页面 */
    public static String page = "";
    /** 登录、注册成功后网页跳转的地址 */
    public static String url = "";
}
