package com.zenvevo.AVTMobile.slidingTabs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenvevo.mobile.slidingTabs.ViewPagerAdapter;

/**
 * The main screen's tab bar: one tab per page of the ViewPager it is given (titles from the
 * adapter's page titles), an indicator under the selected tab in the colour the TabColorizer gives,
 * an optional thin line along the bottom, and a badge on the Account tab. Page events of the pager
 * are passed on to the listener set with setOnPageChangeListener.
 */
public class SlidingTabLayout extends HorizontalScrollView {

    public interface TabColorizer {
        int getIndicatorColor(int position);
    }

    private final TabStrip mTabStrip;
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;
    private boolean mDistributeEvenly;
    private boolean mShowAccountBadge;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        mTabStrip = new TabStrip(context);
        addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    public void enableTabsBottomLine(boolean enable) {
        mTabStrip.mBottomLine = enable;
        mTabStrip.invalidate();
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        mDistributeEvenly = distributeEvenly;
    }

    public void setCustomTabColorizer(TabColorizer tabColorizer) {
        mTabStrip.mColorizer = tabColorizer;
        mTabStrip.invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPagerPageChangeListener = listener;
    }

    public ViewPager getmViewPager() {
        return mViewPager;
    }

    public void setViewPager(ViewPager viewPager) {
        mTabStrip.removeAllViews();
        mViewPager = viewPager;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(new InternalViewPagerListener());
            populateTabStrip();
        }
    }

    /**
     * Shows or hides the badge on the Account tab.
     */
    public void addRemoveAccountTabImageNotification(boolean show) {
        mShowAccountBadge = show;
        View tab = mTabStrip.getChildAt(ViewPagerAdapter.Tab.ACCOUNT.ordinal());
        if (tab instanceof TextView) {
            GradientDrawable badge = null;
            if (show) {
                int size = dp(8);
                badge = new GradientDrawable();
                badge.setShape(GradientDrawable.OVAL);
                badge.setColor(Color.rgb(0xE5, 0x39, 0x35));
                badge.setSize(size, size);
            }
            ((TextView) tab).setCompoundDrawablesWithIntrinsicBounds(null, null, badge, null);
            ((TextView) tab).setCompoundDrawablePadding(dp(4));
        }
    }

    private void populateTabStrip() {
        final PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setGravity(Gravity.CENTER);
            tab.setText(adapter.getPageTitle(i));
            tab.setAllCaps(true);
            tab.setPadding(dp(12), dp(12), dp(12), dp(12));
            LinearLayout.LayoutParams lp = mDistributeEvenly
                    ? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final int position = i;
            tab.setOnClickListener(v -> mViewPager.setCurrentItem(position));
            mTabStrip.addView(tab, lp);
        }
        addRemoveAccountTabImageNotification(mShowAccountBadge);
        selectTab(mViewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            mTabStrip.getChildAt(i).setSelected(i == position);
        }
        mTabStrip.onViewPagerPageChanged(position, 0f);
    }

    private void scrollToTab(int position, float positionOffset) {
        View selectedChild = mTabStrip.getChildAt(position);
        if (selectedChild != null) {
            scrollTo(selectedChild.getLeft() + Math.round(positionOffset * selectedChild.getWidth()), 0);
        }
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (position >= 0 && position < mTabStrip.getChildCount()) {
                mTabStrip.onViewPagerPageChanged(position, positionOffset);
                scrollToTab(position, positionOffset);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            selectTab(position);
            if (mScrollState == ViewPager.SCROLL_STATE_IDLE) {
                scrollToTab(position, 0f);
            }
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
            if (mViewPagerPageChangeListener != null) {
                mViewPagerPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }

    /**
     * The row of tabs; draws the selection indicator (moving with the pager's scroll) and the
     * bottom line.
     */
    private class TabStrip extends LinearLayout {
        private final Paint mPaint = new Paint();
        private TabColorizer mColorizer;
        private boolean mBottomLine = true;
        private int mSelectedPosition;
        private float mSelectionOffset;

        TabStrip(Context context) {
            super(context);
            setWillNotDraw(false);
        }

        void onViewPagerPageChanged(int position, float positionOffset) {
            mSelectedPosition = position;
            mSelectionOffset = positionOffset;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            final int height = getHeight();
            if (mBottomLine) {
                mPaint.setColor(Color.argb(0x26, 0, 0, 0));
                canvas.drawRect(0, height - dp(1), getWidth(), height, mPaint);
            }
            View selected = getChildAt(mSelectedPosition);
            if (selected == null) {
                return;
            }
            int left = selected.getLeft();
            int right = selected.getRight();
            View next = getChildAt(mSelectedPosition + 1);
            if (mSelectionOffset > 0f && next != null) {
                left = (int) (mSelectionOffset * next.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * next.getRight() + (1f - mSelectionOffset) * right);
            }
            mPaint.setColor(mColorizer != null ? mColorizer.getIndicatorColor(mSelectedPosition) : Color.DKGRAY);
            canvas.drawRect(left, height - dp(3), right, height, mPaint);
        }
    }
}
