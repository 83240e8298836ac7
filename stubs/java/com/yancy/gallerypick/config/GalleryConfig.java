/* Stand-in for the GalleryPick library's GalleryConfig: the callback and how many images may be picked. */
package com.yancy.gallerypick.config;

import com.yancy.gallerypick.inter.IHandlerCallBack;

public class GalleryConfig {

    private IHandlerCallBack iHandlerCallBack;
    private int maxSize = 1;

    public IHandlerCallBack getIHandlerCallBack() {
        return iHandlerCallBack;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public static class Builder {

        private final GalleryConfig config = new GalleryConfig();

        public Builder iHandlerCallBack(IHandlerCallBack iHandlerCallBack) {
            config.iHandlerCallBack = iHandlerCallBack;
            return this;
        }

        public Builder maxSize(int maxSize) {
            config.maxSize = maxSize;
            return this;
        }

        public GalleryConfig build() {
            return config;
        }
    }
}
