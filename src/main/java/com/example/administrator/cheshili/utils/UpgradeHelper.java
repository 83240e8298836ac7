/*
 * Checks for a newer app build. A GET to the version URL returns Data with Version and Url. A
 * Version above Tools.getVersion offers a download dialog; accepting it saves the file to external
 * storage and announces completion with a local broadcast. With silent set, the up-to-date and
 * failure toasts are hidden.
 */
package com.example.administrator.cheshili.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.example.administrator.cheshili.net.RestClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本检测：有新版本时提示下载，下载完成后发出广播由MainActivity安装
 */
public class UpgradeHelper {

    /**
     * @param silent 为true时（启动检测）已是最新版本不提示
     */
    public static void checkAppVersion(final Context context, final boolean silent) {
        RestClient.get(UrlUtils.QueryAppNewVersion(), context, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                try {
                    JSONObject data = new JSONObject(new String(bytes)).getJSONObject("Data");
                    // Only a strictly larger number offers an update; an equal number counts as
                    // current.
                    if (data.getInt("Version") > Tools.getVersion(context)) {
                        offer(context, data.getString("Url"));
                    } else if (!silent) {
                        ToastUtils.show(context, "已是最新版本");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                if (!silent) {
                    ToastUtils.show(context, "检查更新失败");
                }
            }
        });
    }

    private static void offer(final Context context, final String url) {
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("是否下载更新？")
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Downloading starts only from the positive button; cancel simply
                        // dismisses the dialog.
                        download(context, url);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private static void download(final Context context, String url) {
        // The file always has the same name in the external storage root, so each download
        // overwrites the last.
        File apk = new File(Environment.getExternalStorageDirectory(), "myApp.apk");
        RestClient.get(url, context, new FileAsyncHttpResponseHandler(apk) {

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // The broadcast carries no path, so its receiver must look for myApp.apk itself.
                // It reaches only receivers registered with LocalBroadcastManager in this process.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.example.android.threadsample.BROADCAST"));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // A failure only shows a toast; the dialog has already closed.
                ToastUtils.show(context, "下载失败");
            }
        });
    }
}
