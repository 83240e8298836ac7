/*
 * Opens the GalleryPick picker for the given activity. The limit is read from
 * CheShiLiApplication.pic_limit on each call, so setting it beforehand changes the next pick.
 */
package com.example.administrator.cheshili.utils;

import android.app.Activity;

import com.example.administrator.cheshili.CheShiLiApplication;
import com.yancy.gallerypick.config.GalleryPick;
import com.yancy.gallerypick.inter.IHandlerCallBack;

/**
 * 选择图片，数量上限为CheShiLiApplication.pic_limit
 */
public class PicTakeUtil {

    private final Activity activity;

    public PicTakeUtil(Activity activity) {
        this.activity = activity;
    }

    public void takePicture(IHandlerCallBack callBack) {
        GalleryPick.open(activity, CheShiLiApplication.pic_limit, callBack);
    }
}
