/*
 * Runs on every layout pass of the activity's content view and sets the height of the content's
 * first child from how much of the content the window still shows. The content must already have a
 * child when attach is called, since that child is looked up once, in the constructor.
 */
package cn.hz.ycqy.wonder.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

/**
 * Keeps an activity's content above the soft keyboard: while the keyboard covers more than a
 * quarter of the content, the content view is shrunk to the part still visible.
 */
public class SoftInputResizer {
    private final View content;
    private final View child;

    public static void attach(Activity activity) {
        new SoftInputResizer(activity);
    }

    private SoftInputResizer(Activity activity) {
        content = activity.findViewById(android.R.id.content);
        child = ((ViewGroup) content).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(this::resize);
    }

    private void resize() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int[] origin = new int[2];
        content.getLocationInWindow(origin);
        // The bottom of the visible frame minus the content's top gives the height left above the
        // keyboard. For example, content 1800 px tall with 1000 px showing hides 800 px, which is
        // more than 450, so the child gets 1000; with only 100 px hidden the child keeps
        // MATCH_PARENT.
        int visibleHeight = visible.bottom - origin[1];
        int fullHeight = content.getHeight();
        int height = fullHeight - visibleHeight > fullHeight / 4 ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        ViewGroup.LayoutParams params = child.getLayoutParams();
        // The height is changed only when it differs, because requestLayout starts another layout
        // pass, which calls resize again.
        if (params.height != height) {
            params.height = height;
            child.requestLayout();
        }
    }
}
