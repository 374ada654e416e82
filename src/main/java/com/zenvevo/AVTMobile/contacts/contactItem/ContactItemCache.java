package com.zenvevo.AVTMobile.contacts.contactItem;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenvevo.AVTMobile.utils.Utils;

/**
 * Memory cache of contact items, kept in a retained fragment so it survives activity recreation.
 */
public class ContactItemCache {

    private ContactItemCache(float memCacheSizePercent) {
        init(memCacheSizePercent);
    }

    private static final String TAG = "ContactItemCache";

    private static final String CACHE_TYPE = TAG;

    private static ContactItemCache itemCache;

    private LruCache<String, ContactItem> mMemoryCache;

    /***
     *
     * @param fm
     * @param memCacheSizePercent
     * @return last used cache or new empty cache
     */
    public static ContactItemCache getInstance(FragmentManager fm, float memCacheSizePercent) {
        RetainFragment retainFragment = findOrCreateRetainFragment(fm, CACHE_TYPE);
        itemCache = (ContactItemCache) retainFragment.getObject();
        if (itemCache == null) {
            itemCache = new ContactItemCache(memCacheSizePercent);
            retainFragment.setObject(itemCache);
        }
        return itemCache;
    }

    public void resetCache() {
        mMemoryCache.evictAll();
    }

    private void init(float memCacheSizePercent) {
        // Set up memory cache
        int cacheSize = calculateMemCacheSize(memCacheSizePercent);

        // Both the limit and the item sizes are in kilobytes.
        mMemoryCache = new LruCache<String, ContactItem>(cacheSize) {

            @Override
            protected int sizeOf(String key, ContactItem item) {
                // Items under 1 KB count as 1 so that every entry takes up part of the limit. A
                // null bitmap would throw here.
                int size = getBitmapSize(item.getImageBitmap()) / 1024;
                return size == 0 ? 1 : size;
            }

        };
    }

    public void addItemToCache(String key, ContactItem value) {
        if (key != null && value != null && mMemoryCache != null) {
            // An existing entry is never replaced, so the first item cached for a key stays.
            if (mMemoryCache.get(key) == null) {
                mMemoryCache.put(key, value);
            }
        }
    }

    public ContactItem getItemFromMemCache(String key) {
        ContactItem item;
        if (mMemoryCache != null) {
            item = mMemoryCache.get(key);
            if (item != null) {
                return item;
            }
        }
        return null;
    }

    /**
     * Get the size in bytes of a bitmap.
     *
     * @param bitmap
     * @return size in bytes
     */
    private static int getBitmapSize(Bitmap bitmap) {
        if (Utils.hasHoneycombMR1()) {
            return bitmap.getByteCount();
        }
        // Pre HC-MR1
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * Calculate an appropriate cache size.
     *
     * @param percent Percent of available RAM this cache is allowed to use
     */
    private static int calculateMemCacheSize(float percent) {
        // Outside 0.05 to 0.8 it throws. With a 256 MB heap and 0.1 the limit is about 26214 KB.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must "
                    + "be between 0.05 and 0.8 (inclusive)");
        }
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = new RetainFragment();
            // Commit allowing state loss, so this still works after state is saved; a second call
            // before the commit runs may not find the fragment yet.
            fm.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        }
        return fragment;
    }

    /**
     * A simple non-UI Fragment that stores a single Object and is retained over configuration
     * changes. It will be used to retain the contact item cache.
     */
    public static class RetainFragment extends Fragment {
        private Object mObject;

        /**
         * Empty constructor as per the Fragment documentation
         */
        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Make sure this Fragment is not destroyed when activity is recreated
            // this will be need when changing orientation
            setRetainInstance(true);
        }

        /**
         * Store a single object in this Fragment.
         *
         * @param object The object to store
         */
        void setObject(Object object) {
            mObject = object;
        }

        /**
         * Get the stored object from this Fragment.
         *
         * @return The stored object
         */
        @SuppressWarnings("WeakerAccess")
        Object getObject() {
            return mObject;
        }
    }

}
