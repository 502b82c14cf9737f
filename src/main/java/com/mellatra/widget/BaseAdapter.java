/*
 * Abstract list-adapter base that gives subclasses shared image-loading tools: the head and image
 * display options from Config, plus the ImageLoader singleton.
 */
package com.mellatra.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;

public abstract class BaseAdapter extends android.widget.BaseAdapter {
    public DisplayImageOptions HeadOptions = Config.getHeadOption();
    public DisplayImageOptions ImageOptions = Config.getImageOption();
    public ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Records the outcome on the target view's tag: true only after a completed load, and false on
     * start, failure or cancel. A subclass can read the tag to tell whether the view already shows
     * its image.
     */
    public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {
        @Override
        public void onLoadingStarted(String s, View view) {
            view.setTag(false);
        }

        @Override
        public void onLoadingFailed(String s, View view, FailReason failReason) {
            view.setTag(false);
        }

        @Override
        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
            view.setTag(true);
        }

        @Override
        public void onLoadingCancelled(String s, View view) {
            view.setTag(false);
        }
    };
}
