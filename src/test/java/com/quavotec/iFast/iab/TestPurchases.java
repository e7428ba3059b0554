package com.quavotec.iFast.iab;

/**
 * For tests: fills the billing stand-in's owned purchases (IabHelper.sOwned, package-private) and
 * empties them again. Tests that own something call {@link #clear()} after each test.
 */
public final class TestPurchases {

    private TestPurchases() {
    }

    /** The store says this SKU is owned, bought with this developer payload. */
    public static void own(String sku, String developerPayload) {
        IabHelper.sOwned.add(new Purchase(sku, developerPayload));
    }

    public static void clear() {
        IabHelper.sOwned.clear();
    }
}
