/*
 * An image button that tints its drawable grey while a finger is down and clears the tint on
 * release or cancel. The flag pairs each tint with one clear, and every event still goes to the
 * superclass so click handling keeps working.
 */
package com.zenvevo.AVTMobile.customViews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zenvevo.AVTMobile.utils.Utils;

public class MyImageViewButton extends ImageView {

    private boolean mIsSelected;

    public MyImageViewButton(Context context) {
        super(context);
        init();
    }

    public MyImageViewButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        mIsSelected = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN
                && !mIsSelected) {
            Drawable drawable = getDrawable();
            if (drawable != null) {

                // OVERLAY is used when Utils.hasHoneycomb returns true, and SRC_ATOP when it
                // returns false.
                if (Utils.hasHoneycomb()) {
                    drawable.setColorFilter(0x92E6E6E6,
                            PorterDuff.Mode.OVERLAY);
                } else {
                    drawable.setColorFilter(0x92E6E6E6,
                            PorterDuff.Mode.SRC_ATOP);
                }
                // The flag is set only when a tint was applied, so the up or cancel branch clears
                // only after a tinted press.
                mIsSelected = true;
            }
        } else if ((event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
                && mIsSelected) {
            Drawable drawable = getDrawable();
            drawable.clearColorFilter();
            mIsSelected = false;
        }
        return super.onTouchEvent(event);
    }
}
