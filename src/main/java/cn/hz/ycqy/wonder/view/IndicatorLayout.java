/*
 * Horizontal row of page indicator dots: setItemCount builds one child per page from a layout, and
 * highlightItem marks the current one by opacity.
 */
package cn.hz.ycqy.wonder.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import cn.hz.ycqy.wonder.R;

/**
 * 页面指示POINT
 * @Description : 页面指示POINT
 */

public class IndicatorLayout extends LinearLayout{
    public IndicatorLayout(Context context) {
        super(context);
        initView();
    }

    public IndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public IndicatorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * With 0 or 1 items the row is hidden and the old children stay; otherwise it is emptied and
     * refilled, so repeated calls don't pile up dots.
     */
    public void setItemCount(int count){
        if ( count == 0 || count == 1){
            setVisibility(GONE);
            return;
        }
        else {
            setVisibility(VISIBLE);
        }
        removeAllViews();
        for(int i = 0; i < count; i++){
            inflate(getContext(), R.layout.index_item_layout, this);
        }
    }

    public void highlightItem(int position){
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View v = getChildAt(i);
            // Position 2 of 4 gives alphas 0.7, 0.7, 1, 0.7; an out-of-range position dims every
            // dot.
            if ( position == i ) v.setAlpha(1f);
            else v.setAlpha(0.7f);
        }
    }
}
