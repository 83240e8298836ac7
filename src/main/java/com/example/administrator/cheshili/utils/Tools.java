/*
 * Static helpers report whether external storage is mounted and return a fixed app version number.
 */
package com.example.administrator.cheshili.utils;

import android.content.Context;
import android.os.Environment;

/**
 * 用于tools中的所有方法
 */
public class Tools {
    /**
     * 判断是否有SD卡
     *
     * @return 如果有为true,否则为false
     */
    public static boolean hasSdcard() {
        // A read-only mount reports a different state string, so it also yields false.
        return Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED);
    }


    /**
     * 获取版本号
     *
     * @return 固定返回版本号1
     */
    public static int getVersion(Context context) {
        return 1;
    }
}
