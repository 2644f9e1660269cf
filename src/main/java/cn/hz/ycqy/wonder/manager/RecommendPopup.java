/*
 * Builds and shows a PopupWindow from chained setters. Nothing takes effect until show, which
 * reads every stored setting. The exceptions are outside-touch and focus, which go to the window
 * at once. The dismiss listener and the dismiss animation act on the same window, so dismiss must
 * follow show.
 */
package cn.hz.ycqy.wonder.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.PopupWindow;

/**
 * A popup window built step by step. Position 1 shows it below the anchor; any other position, or
 * no anchor, centres it on the screen. Margins (dp) keep it away from the screen edges.
 */
public class RecommendPopup {

    private final Context context;
    private final PopupWindow window;
    private View contentView;
    private View anchor;
    private int position;
    private int offsetX, offsetY;
    /**
     * -1 means unset; show sizes the window from the margins only when marginX is 0 or more.
     */
    private int marginX = -1, marginY = -1;
    /**
     * A duration of 0 means no animation.
     */
    private int showDuration, dismissDuration;
    private float showFrom, showTo, dismissFrom, dismissTo;
    private boolean backgroundDim;
    private Callbacks.Callback dismissListener;

    public RecommendPopup(Context context) {
        this.context = context;
        window = new PopupWindow(context);
        // A transparent background so only the content view's own drawing shows.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public RecommendPopup setContentView(View view) {
        contentView = view;
        return this;
    }

    public RecommendPopup setAnchor(View view) {
        anchor = view;
        return this;
    }

    public RecommendPopup setPosition(int position) {
        this.position = position;
        return this;
    }

    public RecommendPopup setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
        return this;
    }

    /**
     * The popup scales from one size factor to the other over the given milliseconds.
     */
    public RecommendPopup setShowAnimation(int duration, float from, float to) {
        showDuration = duration;
        showFrom = from;
        showTo = to;
        return this;
    }

    public RecommendPopup setDismissAnimation(int duration, float from, float to) {
        dismissDuration = duration;
        dismissFrom = from;
        dismissTo = to;
        return this;
    }

    public RecommendPopup setOutsideTouchDismiss(boolean dismiss) {
        window.setOutsideTouchable(dismiss);
        return this;
    }

    public RecommendPopup setBackgroundDim(boolean dim) {
        backgroundDim = dim;
        return this;
    }

    public RecommendPopup setMargins(int x, int y) {
        marginX = x;
        marginY = y;
        return this;
    }

    public RecommendPopup setFocusable(boolean focusable) {
        window.setFocusable(focusable);
        return this;
    }

    public RecommendPopup setOnDismissListener(Callbacks.Callback listener) {
        dismissListener = listener;
        return this;
    }

    public void show() {
        // A view can have only one parent. Detaching it lets the same content be shown again after
        // an earlier popup.
        if (contentView.getParent() instanceof ViewGroup) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        window.setContentView(contentView);
        if (marginX >= 0) {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Example: widthPixels 1080, marginX 16 and density 3 give a width of 1080 - 96 = 984.
            int width = dm.widthPixels - (int) (2 * marginX * dm.density);
            contentView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            window.setWidth(width);
            // The height is the content's measured height at that width, capped at the screen
            // height minus both vertical margins. marginY is only read here, so it only counts
            // when marginX is set.
            window.setHeight(Math.min(contentView.getMeasuredHeight(),
                    dm.heightPixels - (int) (2 * marginY * dm.density)));
        }
        // Reads the field when the dismiss happens, so a listener set after show is still called.
        window.setOnDismissListener(() -> {
            if (dismissListener != null) {
                dismissListener.onAction();
            }
        });
        // Position 1 drops below the anchor with the offsets. Any other position centres the popup
        // in the window of the anchor, or of the content view when there is no anchor.
        if (position == 1 && anchor != null) {
            window.showAsDropDown(anchor, offsetX, offsetY);
        } else {
            window.showAtLocation(anchor != null ? anchor : contentView, Gravity.CENTER, offsetX, offsetY);
        }
        if (backgroundDim) {
            // Runs after showing, because the root only has window layout params once it is
            // attached. The dim is half strength.
            View root = window.getContentView().getRootView();
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                params.dimAmount = 0.5f;
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, params);
            }
        }
        if (showDuration > 0) {
            contentView.startAnimation(scale(showDuration, showFrom, showTo));
        }
    }

    public void dismiss() {
        if (!window.isShowing()) {
            return;
        }
        // With an animation, the window closes only after dismissDuration ms, so the scale can
        // play. The dismiss listener fires then, not at once.
        if (dismissDuration > 0) {
            contentView.startAnimation(scale(dismissDuration, dismissFrom, dismissTo));
            contentView.postDelayed(window::dismiss, dismissDuration);
        } else {
            window.dismiss();
        }
    }

    /**
     * Scales about the view's centre. fillAfter keeps the last scale until the window closes.
     */
    private static Animation scale(int duration, float from, float to) {
        Animation animation = new ScaleAnimation(from, to, from, to, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        return animation;
    }
}
