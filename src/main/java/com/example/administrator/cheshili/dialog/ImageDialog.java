/*
 * Full-screen dialog that pages through local image files. Every path is decoded into its own
 * PhotoView up front, and a ViewPager shows them starting at index. AutoSwitchPic advances the
 * pages only between onStart and onStop.
 */
package com.example.administrator.cheshili.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.bm.library.PhotoView;
import com.example.administrator.cheshili.widget.AutoSwitchPic;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览：全屏翻页显示，每2秒自动切换
 */
public class ImageDialog extends Dialog {

    private final AutoSwitchPic autoSwitchPic;

    public ImageDialog(Context context, List<String> imgList, int index) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // All bitmaps are decoded here at full size, so memory grows with the number and size of
        // the images.
        final ArrayList<PhotoView> photoViews = new ArrayList<>();
        for (String path : imgList) {
            PhotoView photoView = new PhotoView(context);
            photoView.setImageBitmap(BitmapFactory.decodeFile(path));
            photoViews.add(photoView);
        }
        ViewPager viewPager = new ViewPager(context);
        viewPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return photoViews.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the view itself as the page key, so the match is by
                // identity.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                container.addView(photoViews.get(position));
                return photoViews.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view is detached but kept in the list, so it can be added again when the
                // page comes back.
                container.removeView((View) object);
            }
        });
        // This is set before the pager becomes the content; ViewPager clamps an index outside the
        // list to the nearest page.
        viewPager.setCurrentItem(index);
        setContentView(viewPager);
        autoSwitchPic = new AutoSwitchPic(context, viewPager, photoViews);
    }

    @Override
    protected void onStart() {
        super.onStart();
        autoSwitchPic.start();
    }

    @Override
    protected void onStop() {
        autoSwitchPic.stop();
        super.onStop();
    }
}
