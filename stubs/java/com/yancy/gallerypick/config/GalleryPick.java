/* Stand-in for the GalleryPick library's GalleryPick: opens the picker screen for at most maxSize images. */
package com.yancy.gallerypick.config;

import android.app.Activity;
import android.content.Intent;

import com.yancy.gallerypick.activity.GalleryPickActivity;
import com.yancy.gallerypick.inter.IHandlerCallBack;

public class GalleryPick {

    public static IHandlerCallBack callBack;
    public static int maxSize;

    /**
     * GalleryPick itself opens through getInstance().setGalleryConfig(config).open(activity), not
     * through a static method like this one.
     */
    public static void open(Activity activity, int maxSize, IHandlerCallBack callBack) {
        GalleryPick.maxSize = maxSize;
        GalleryPick.callBack = callBack;
        callBack.onStart();
        activity.startActivity(new Intent(activity, GalleryPickActivity.class));
    }
}
