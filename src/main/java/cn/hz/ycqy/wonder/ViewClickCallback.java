/*
 * Declares a single callback that hands over the view concerned.
 */
package cn.hz.ycqy.wonder;

import android.view.View;

/**
 * Told which view was loaded or tapped, e.g. the preview page whose image has just been drawn.
 */
public interface ViewClickCallback {
    void onViewClick(View view);
}
