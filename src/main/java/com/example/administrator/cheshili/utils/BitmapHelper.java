/*
 * Shrinks a local image by a power-of-two sample size and saves it as a JPEG at quality 80 in the
 * cache directory, under a name stamped with the current time.
 */
package com.example.administrator.cheshili.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 图片压缩
 */
public class BitmapHelper {

    /**
     * 按宽高缩小本地图片，压缩后写入缓存目录
     *
     * @return 压缩后的图片文件
     */
    public static File ComressImgToFile(Context context, Uri uri, int width, int height) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the dimensions, into outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(uri.getPath(), options);
        options.inSampleSize = 1;
        // The sample size doubles while one more halving still meets both targets. For example, a
        // 4000x3000 image with a 1000x750 target stops at 4, which decodes to 1000x750.
        while (options.outWidth / (options.inSampleSize * 2) >= width && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(uri.getPath(), options);
        // decodeFile returns null when the path cannot be decoded as an image.
        if (bitmap == null) {
            throw new IOException("not an image: " + uri);
        }
        File file = new File(context.getCacheDir(), "compress_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }
}
