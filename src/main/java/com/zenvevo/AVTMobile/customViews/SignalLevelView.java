/*
 * Draws up to three concentric ring outlines around the bounds of another view, with more rings
 * for a stronger signal. setRootView stores those bounds. update rebuilds matching lists of
 * rectangles and paints from the stored bounds and requests a redraw, and onDraw pairs the lists
 * by index. Bounds must be set before update, because rings are computed when update is called.
 */
package com.zenvevo.AVTMobile.customViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zenvevo.AVTMobile.R;
import com.zenvevo.AVTMobile.utils.Utils;

import java.util.ArrayList;

public class SignalLevelView extends View {

    private final ArrayList<RectF> mCircleList;
    private final ArrayList<Paint> mPaintList;

    private final Context mContext;

    /**
     * These are rootView's bounds in its parent's coordinates, and they are drawn as they are on
     * this view's canvas.
     */
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;

    public SignalLevelView(Context context) {
        this(context, null);
    }

    public SignalLevelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mCircleList = new ArrayList<>();
        mPaintList = new ArrayList<>();
    }

    public void setRootView(View rootView) {
        if (rootView == null)
            return;

        mLeft = rootView.getLeft();
        mTop = rootView.getTop();
        mRight = rootView.getRight();
        mBottom = rootView.getBottom();
    }

    public void update(int signalLevel) {
        mCircleList.clear();
        mPaintList.clear();
        // The thresholds are strict. At -75 only the first ring is drawn, at -55 all three are
        // drawn, and at -80 or below none are drawn.
        if (signalLevel > -80)
            addNewCircle(10, 255);
        if (signalLevel > -70)
            addNewCircle(30, 190);
        if (signalLevel > -60)
            addNewCircle(70, 120);
        invalidate();
    }

    private void addNewCircle(int diffRadiusDp, int diffAlpha) {
        // The dp offset is converted to pixels and pushes every side of the stored bounds outward
        // by that amount.
        int differenceRadius = Utils.dpToPx(mContext, diffRadiusDp);
        mCircleList.add(new RectF(mLeft - differenceRadius, mTop
                - differenceRadius, mRight + differenceRadius, mBottom
                + differenceRadius));
        mPaintList.add(getPaint(diffAlpha));
    }

    private Paint getPaint(int alpha) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setColor(mContext.getResources().getColor(R.color.text_light_blue_2));
        // Set after the color, this alpha replaces the one the color resource carries.
        paint.setAlpha(alpha);
        return paint;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The lists always have equal length, because addNewCircle appends to both.
        for (int i = 0; i < mCircleList.size(); i++) {
            canvas.drawOval(mCircleList.get(i), mPaintList.get(i));
        }
    }
}
