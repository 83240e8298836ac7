/*
 * Process-wide byte cache on disk. open must run first to fix the directory csl_cache under the
 * app cache dir; after that, each key maps to a file named by the hex of its hashCode.
 */
package com.example.administrator.cheshili.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 磁盘缓存：以键的哈希为文件名保存在应用缓存目录
 */
public class DiskCache {

    private static final DiskCache INSTANCE = new DiskCache();
    private File dir;

    public static DiskCache getInstance() {
        return INSTANCE;
    }

    public void open(Context context) {
        dir = new File(context.getCacheDir(), "csl_cache");
        dir.mkdirs();
    }

    public byte[] get(String key) throws IOException {
        File file = file(key);
        // A missing file is a miss and gives null; an existing file is read whole.
        return file.exists() ? read(file) : null;
    }

    public void put(String key, byte[] bytes) throws IOException {
        // This overwrites any earlier entry for the same key.
        try (OutputStream out = new FileOutputStream(file(key))) {
            out.write(bytes);
        }
    }

    static byte[] read(File file) throws IOException {
        // The array is sized from the file length and readFully fills exactly that many bytes, so
        // an empty file gives an empty array.
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
        }
        return bytes;
    }

    private File file(String key) {
        return new File(dir, Integer.toHexString(key.hashCode()));
    }
}
