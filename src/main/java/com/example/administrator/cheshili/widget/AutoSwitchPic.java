/*
 * Runs a ViewPager slideshow: the Handler posts itself as its own Runnable, moves one page every
 * 2000 ms and wraps from the last page to the first. start() clears any pending post before
 * scheduling, so repeated starts keep one timer; stop() cancels it.
 */
package com.example.administrator.cheshili.widget;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewPager;

import com.bm.library.PhotoView;

import java.util.ArrayList;

public class AutoSwitchPic extends Handler implements Runnable {

    ViewPager viewPager;
    Context context;
    private ArrayList<PhotoView> list;

    public AutoSwitchPic(Context context, ViewPager vp, ArrayList<PhotoView> list) {
        this.context = context;
        this.viewPager = vp;
        this.list = list;
    }

    public void start() {
        stop();
        postDelayed(this, 2000);
    }

    public void stop() {
        removeCallbacks(this);
    }

    // 切换到下一页，最后一页之后回到第一页，然后再次定时
    @Override
    public void run() {
        int n = viewPager.getCurrentItem();
        // The last index comes from list, so list size must match the pager's page count.
        if (n != list.size() - 1) {
            viewPager.setCurrentItem(n + 1);
        } else {
            viewPager.setCurrentItem(0);
        }
        postDelayed(this, 2000);
    }
}
