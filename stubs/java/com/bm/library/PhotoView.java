/* Stand-in for the PhotoView library's zoomable image view: a plain ImageView. */
package com.bm.library;

import android.content.Context;
import android.widget.ImageView;

public class PhotoView extends ImageView {

    /**
     * Only this constructor exists here; the library's PhotoView also takes an AttributeSet for
     * inflation from layout XML.
     */
    public PhotoView(Context context) {
        super(context);
    }
}
