/*
 * A view pager whose swiping can be switched off at run time through setScrollable; it starts
 * enabled.
 */
package cn.hz.ycqy.wonder.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ScrollableControlViewPager extends ViewPager {

	private boolean scrollable = true;

	public ScrollableControlViewPager(Context context) {
		super(context);
	}

	public ScrollableControlViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public boolean getScrollable() {
		return scrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// When disabled both touch methods return false, so the pager neither pages nor claims the
		// gesture, and its children still receive it.
		return scrollable ? super.onTouchEvent(event) : false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return scrollable ? super.onInterceptTouchEvent(event) : false;
	}

}
