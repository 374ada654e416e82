package com.zenvevo.AVTMobile.utils.imageLoader;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Named memory caches of bitmaps, each kept in a retained fragment (tagged with the cache's name)
 * so it survives activity recreation, like ContactItemCache.
 */
public class ImageCache {

    private final LruCache<String, Bitmap> mMemoryCache;

    private ImageCache(float memCacheSizePercent) {
        // Both the limit and the bitmap sizes are in kilobytes.
        mMemoryCache = new LruCache<String, Bitmap>(calculateMemCacheSize(memCacheSizePercent)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // For example, a 100x100 ARGB_8888 bitmap is 40000 bytes, which counts as 39 KB.
                int size = bitmap.getByteCount() / 1024;
                // Bitmaps under 1 KB count as 1, so they still fill the cache and the number of
                // entries stays bounded.
                return size == 0 ? 1 : size;
            }
        };
    }

    /**
     * The cache of that name, or a new empty one.
     */
    public static ImageCache getInstance(FragmentManager fm, float memCacheSizePercent, String cacheName) {
        RetainFragment retainFragment = findOrCreateRetainFragment(fm, cacheName);
        // The name must not be used as a tag by any other fragment, or the cast in
        // findOrCreateRetainFragment fails.
        ImageCache imageCache = (ImageCache) retainFragment.getObject();
        if (imageCache == null) {
            // The percent matters only when the cache is first created. Later calls get the
            // existing cache at its original size.
            imageCache = new ImageCache(memCacheSizePercent);
            retainFragment.setObject(imageCache);
        }
        return imageCache;
    }

    public void resetCache() {
        mMemoryCache.evictAll();
    }

    /**
     * @param percent Percent of available RAM this cache is allowed to use, 0.05 to 0.8
     */
    private static int calculateMemCacheSize(float percent) {
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must "
                    + "be between 0.05 and 0.8 (inclusive)");
        }
        // For example, 0.1 of a 256 MB heap limit is 26214 KB.
        return Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
    }

    private static RetainFragment findOrCreateRetainFragment(FragmentManager fm, String tag) {
        RetainFragment retainFragment = (RetainFragment) fm.findFragmentByTag(tag);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            // Allowing state loss lets the fragment be added after the activity has saved its
            // state.
            fm.beginTransaction().add(retainFragment, tag).commitAllowingStateLoss();
        }
        return retainFragment;
    }

    /**
     * A non-UI Fragment that stores a single Object and is retained over configuration changes.
     */
    public static class RetainFragment extends Fragment {
        private Object mObject;

        /**
         * The framework needs a public constructor without arguments to re-create fragments.
         */
        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The fragment instance, and so the stored object, is kept across configuration
            // changes but not when the process is killed.
            setRetainInstance(true);
        }

        void setObject(Object object) {
            mObject = object;
        }

        Object getObject() {
            return mObject;
        }
    }
}
