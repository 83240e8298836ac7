/*
 * Supplies image bytes through RxJava. The work runs only when the Observable is subscribed, on
 * the subscribing thread. It reads the shared DiskCache first, and on a miss reads the file at
 * path and stores its bytes under that path.
 */
package com.example.administrator.cheshili.utils;

import java.io.File;
import java.util.concurrent.Callable;

import rx.Observable;

/**
 * 本地图片读取：先查磁盘缓存，没有则读取文件并写入缓存
 */
public class CacheEngine {

    private static final CacheEngine INSTANCE = new CacheEngine();

    public static CacheEngine getInstance() {
        return INSTANCE;
    }

    /**
     * 在调用线程上发出图片字节
     */
    public Observable<byte[]> getLocalImgInMain(final String path) {
        return Observable.fromCallable(new Callable<byte[]>() {

            @Override
            public byte[] call() throws Exception {
                DiskCache cache = DiskCache.getInstance();
                byte[] bytes = cache.get(path);
                // After the first read, later calls are served from the cache even if the file is
                // gone.
                if (bytes == null) {
                    bytes = DiskCache.read(new File(path));
                    cache.put(path, bytes);
                }
                return bytes;
            }
        });
    }
}
