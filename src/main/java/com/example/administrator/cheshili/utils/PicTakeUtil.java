package com.example.administrator.cheshili.utils;

import android.app.Activity;

import com.example.administrator.cheshili.CheShiLiApplication;
import com.yancy.gallerypick.config.GalleryConfig;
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
        GalleryConfig config = new GalleryConfig.Builder()
                .iHandlerCallBack(callBack)
                .maxSize(CheShiLiApplication.pic_limit)
                .build();
        GalleryPick.getInstance().setGalleryConfig(config).open(activity);
    }
}
