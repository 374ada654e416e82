/*
 * Indexes owned purchases by SKU, so the app can ask whether an item is owned and fetch its
 * purchase.
 */
package com.zenvevo.AVTMobile.billing.util;

import com.android.billingclient.api.Purchase;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's owned in-app items, by SKU, as Google Play reported them.
 */
public class Inventory {

    private final Map<String, Purchase> mPurchaseMap = new HashMap<>();

    Inventory(List<Purchase> purchases) {
        for (Purchase purchase : purchases) {
            // A purchase with several SKUs is filed under each one; a repeated SKU keeps the later
            // purchase.
            for (String sku : purchase.getSkus()) {
                mPurchaseMap.put(sku, purchase);
            }
        }
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /**
     * Null when the SKU is not owned.
     */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }
}
