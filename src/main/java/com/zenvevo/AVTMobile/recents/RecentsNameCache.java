package com.zenvevo.AVTMobile.recents;

import java.util.HashMap;

/**
 * A cache of names.<br/>
 * Each name will be saved in memory.<br/>
 */
public class RecentsNameCache {

    /**
     * Single process-wide cache; the HashMap is unsynchronized, so callers must share one thread
     * or guard it.
     */
    private static final RecentsNameCache INSTANCE = new RecentsNameCache();
    private final HashMap<String, String> mNameCache;

    private RecentsNameCache() {
        mNameCache = new HashMap<String, String>();
    }

    public static RecentsNameCache getInstance() {
        return INSTANCE;
    }

    /**
     * Add the name of a recent item to the cache, unless the id is already cached
     * @param itemId The id of the item (will be added as a key)
     * @param name A new name
     */
    public void addNameToCache(String itemId, String name) {
        // First name per id wins; later names for the same id are ignored until resetCache.
        boolean nameNotInCache = !mNameCache.containsKey(itemId);
        if (itemId != null && name != null && nameNotInCache) {
            mNameCache.put(itemId, name);
        }
    }

    public String getNameFromMemCache(String contactId) {
        return mNameCache.get(contactId);
    }


    /**
     * Reset the cache for any further usage
     */
    public void resetCache() {
        mNameCache.clear();
    }
}
