/*
 * A view pager that catches IllegalArgumentException thrown from its own touch handling.
 */
package cn.hz.ycqy.wonder.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ViewPagerFixed extends ViewPager
{
	public ViewPagerFixed(Context context)
	{
		super(context);
	}

	public ViewPagerFixed(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// On that exception the stack trace is printed and false is returned, so the event counts
		// as not handled instead of propagating.
		try
		{
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		try
		{
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException ex)
		{
			ex.printStackTrace();
		}
		return false;
	}
}
