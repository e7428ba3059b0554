// Stand-in for the in-app billing helper's Inventory: the purchases owned, by SKU.
package com.quavotec.iFast.iab;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases = new HashMap<String, Purchase>();

    Inventory(List<Purchase> owned) {
        for (Purchase p : owned) {
            mPurchases.put(p.getSku(), p);
        }
    }

    /** The owned purchase of this SKU, or null. */
    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
