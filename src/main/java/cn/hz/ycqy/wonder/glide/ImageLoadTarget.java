/*
 * A Glide target that shows the loaded drawable in its ImageView and logs the url when a load
 * fails.
 */
package cn.hz.ycqy.wonder.glide;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.hz.ycqy.wonder.util.Logger;

import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

/**
 * Shows a loaded image in its view; callers override onResourceReady to act once it is drawn.
 */
public class ImageLoadTarget extends GlideDrawableImageViewTarget {
    /**
     * Stays null with the one-argument constructor, so a failure then logs null.
     */
    private String url;

    public ImageLoadTarget(ImageView view) {
        super(view);
    }

    /**
     * url is the address being loaded, logged if the load fails.
     */
    public ImageLoadTarget(ImageView view, String url) {
        super(view);
        this.url = url;
    }

    @Override
    public void onLoadFailed(Exception e, Drawable errorDrawable) {
        // super first, so the view still gets the error drawable before the log line.
        super.onLoadFailed(e, errorDrawable);
        Logger.debugMessage("image load failed: " + url);
    }
}
