/*
 * Extends ViewPager so swiping and left/right D-pad paging can be switched off at runtime. Paging
 * is enabled by default, and setPagingEnabled flips the single flag that the three overridden
 * event handlers check.
 */
package com.almero.app.iconstyleagent;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean isPagingEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false while paging is disabled means the pager does not consume the touch, so
        // no drag or page change happens.
        return this.isPagingEnabled ? super.onTouchEvent(ev) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Not intercepting while disabled lets child views still receive their own touch events.
        return this.isPagingEnabled ? super.onInterceptTouchEvent(ev) : false;
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // When paging is enabled, D-pad keys fall through to the default branch and reach
            // super as usual.
            if(!this.isPagingEnabled)
                return false;
        default:
            break;
        }
        return super.dispatchKeyEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }
}
