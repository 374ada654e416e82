package com.zenvevo.AVTMobile.slidingTabs;

/**
 * Told by MainActivity which page of the main pager was selected (the page index is the
 * ViewPagerAdapter.Tab ordinal).
 */
public interface TabPageChangeListener {
    void onTabPageSelected(int position);
}
