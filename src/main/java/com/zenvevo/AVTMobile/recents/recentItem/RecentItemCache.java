package com.zenvevo.AVTMobile.recents.recentItem;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvevo.AVTMobile.utils.Utils;

public class RecentItemCache {
    private static final String TAG = RecentItemCache.class.getSimpleName();
    private static final String CACHE_TYPE = "RecentItemCache";
    private LruCache<String, RecentItem> mMemoryCache;
    private static RecentItemCache itemCache;

    private RecentItemCache(float percent) {
        init(percent);
    }

    /**
     * The cache object lives in a retained fragment, so it survives configuration changes. The
     * percent is used only when a new cache is created.
     */
    public static RecentItemCache getInstance(FragmentManager fm, float percent) {
        final RetainFragment retainFragment = findOrCreateRetainFragment(fm, CACHE_TYPE);
        itemCache = (RecentItemCache) retainFragment.getObject();
        if (itemCache == null) {
            itemCache = new RecentItemCache(percent);
            retainFragment.setObject(itemCache);
        }
        return itemCache;
    }

    public void resetCache() {
        mMemoryCache.evictAll();
    }

    private void init(float percent) {
        int memoryCacheSize = calculateMemCacheSize(percent);
        // The budget is in kilobytes, the same unit sizeOf returns, so the two must stay in step.
        mMemoryCache = new LruCache<String, RecentItem>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, RecentItem recentItem) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                int bitmapSize = getBitmapSize(recentItem.getImageBitmap()) / 1024;
                // Each entry is charged at least 1 KB, so items with small or tiny thumbnails
                // still count against the budget. A null bitmap makes getBitmapSize throw.
                return bitmapSize == 0 ? 1 : bitmapSize;
            }
        };
    }

    /**
     * Adds an item to the memory cache
     * 
     * @param id The unique key to identify the item
     * @param item The item to store in cache
     */
    public void addItemToCache(String id, RecentItem item) {
        if (id != null && item != null) {
            // Existing entries are never replaced, and the lookup also refreshes the entry's
            // recency in the LRU order.
            if (mMemoryCache != null && mMemoryCache.get(id) == null) {
                mMemoryCache.put(id, item);
            }
        }
    }

    /**
     * Get an item from the memory cache
     * 
     * @param id The unique key to look for in cache
     * @return The cached item or null if not found
     */
    public RecentItem getItemFromMemCache(String id) {
        if (mMemoryCache != null) {
            final RecentItem item = mMemoryCache.get(id);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    private static int getBitmapSize(Bitmap bitmap) {
        // getByteCount exists only from Honeycomb MR1; older versions compute row bytes times
        // height.
        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Calculate an appropriate size for memory cache usage
     * 
     * @param percent The percent of available memory to use for a memory cache
     */
    private static int calculateMemCacheSize(float percent) {
        // Only 5% to 80% of the heap is accepted, bounds included.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException(
                    "setMemCacheSizePercent - percent must be "
                            + "between 0.05 and 0.8 (inclusive)");
        }
        // Converts heap bytes to kilobytes. For example, 0.1 of a 256 MB heap (268435456 bytes)
        // gives about 26214 KB.
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024.0f);
    }
    
    /**
     * Locate an existing instance of this Fragment or if not found, create and
     * add it using FragmentManager.
     *
     * @param fm The FragmentManager manager to use.
     * @return The existing instance of the Fragment or the new instance if just
     * created.
     */
    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm,
                                                             String cacheType) {
        // Check to see if we have retained the worker fragment.
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(cacheType);

        // If not retained (or first time running), we need to create and add it.
        if (fragment == null) {
            fragment = new RetainFragment();
            // commitAllowingStateLoss lets this run after the state has been saved. The fragment
            // is not yet findable until the transaction executes, so a second call in the same
            // frame creates another one.
            fm.beginTransaction().add(fragment, cacheType).commitAllowingStateLoss();
        }

        return fragment;
    }

    /**
     * A simple retained Fragment used to hold an object
     *
     */
    public static class RetainFragment extends Fragment {

        // Store variable
        private Object mObject;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is retained over a configuration change
            setRetainInstance(true);
        }

        /**
         * Store and object in this fragment.
         *
         * @param object The object to store
         */
        void setObject(Object object) {
            mObject = object;
        }

        /**
         * Get the object from this fragment.
         *
         * @return The object stored in this fragment
         */
        Object getObject() {
            return mObject;
        }
    }

}
