/*
 * A pull-to-refresh layout that allows pulling based on scrollable views found deep in its
 * hierarchy and lets horizontal drags pass to its children. After inflation it collects
 * ScrollView, ListView, GridView and RecyclerView descendants once; canChildScrollUp blocks the
 * refresh gesture while any shown one can still scroll up.
 */
package cn.hz.ycqy.wonder.view.swiperefresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ScrollView;

import cn.hz.ycqy.wonder.R;

import java.util.ArrayList;
import java.util.List;

/**
 * SwipeRefreshLayout 控件
 */
public class SwipeRefreshLayoutFinal extends SwipeRefreshLayout {
    private SwipeRefreshLayout.OnRefreshListener refreshListener;
    private int touchSlop;
    private float downX;
    private boolean dragging;
    private List<View> scrollableChildren;

    private Handler handler = new Handler();

    public SwipeRefreshLayoutFinal(Context context) {
        super(context);
        scrollableChildren = new ArrayList<View>();
        initAttributes(context, null);
    }

    public SwipeRefreshLayoutFinal(Context context, AttributeSet attrs) {
        super(context, attrs);
        scrollableChildren = new ArrayList<View>();
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs) {
        // Index 0 is the first attribute of this styleable; when present it becomes the only
        // spinner color. The TypedArray is recycled after reading.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeRefreshLayoutFinal);
        if ( a.hasValue(0) ){
            int color = a.getColor(0, Color.BLACK);
            setColorSchemeColors(color);
        }
        a.recycle();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public void setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener listener) {
        super.setOnRefreshListener(listener);
        this.refreshListener = listener;
    }

    public void stopRefreshing() {
        this.setRefreshing(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findScrollableChildren(this);
    }

    /**
     * Depth-first: a matching view is collected and not searched further, other view groups are
     * searched, plain views are skipped. Each call appends, so views added later are tracked only
     * if this is called for them, and calling it twice on one group adds duplicates.
     */
    public void findScrollableChildren(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                if (child instanceof ScrollView || child instanceof ListView
                        || child instanceof GridView || child instanceof RecyclerView) {
                    scrollableChildren.add(child);
                } else {
                    findScrollableChildren((ViewGroup) child);
                }
            }
        }
    }

    /**
     * Returns true as soon as one shown tracked view can scroll toward its top (direction -1);
     * with no tracked views it is always false.
     */
    @Override
    public boolean canChildScrollUp() {
        for (View child : scrollableChildren) {
            if (child.isShown()) {
                if (ViewCompat.canScrollVertically(child, -1)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only horizontal distance counts: with a touch slop of 16 px, a finger going from x=100
        // to x=120 moves 20 > 16, so dragging latches and later moves in the gesture return false,
        // leaving it to the children. ACTION_DOWN resets the latch.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float distance = Math.abs(ev.getX() - downX);
                if (dragging || distance > touchSlop) {
                    dragging = true;
                    return false;
                }
        }
        return super.onInterceptTouchEvent(ev);
    }
}
