package ru.alrelia.google;

import java.util.HashMap;
import java.util.Map;

/**
 * What an inventory query found: the purchases owned and, when asked for, the details (JSON) of
 * their SKUs, each by SKU.
 */
public class Inventory {
    private Map<String, Purchase> mPurchaseMap = new HashMap<>();
    private Map<String, String> mSkuDetailsMap = new HashMap<>();

    /** The owned purchase of this SKU, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** The SKU details JSON, or null when they were not queried. */
    public String getSkuDetails(String sku) {
        return mSkuDetailsMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        mPurchaseMap.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(String sku, String json) {
        mSkuDetailsMap.put(sku, json);
    }
}
