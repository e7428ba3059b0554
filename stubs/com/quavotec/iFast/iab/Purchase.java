// Stand-in for the in-app billing helper's Purchase: an owned item, its SKU and developer payload.
package com.quavotec.iFast.iab;

public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;

    /** Package-private: only the billing stand-in, or a test in this package, makes one. */
    Purchase(String sku, String developerPayload) {
        mSku = sku;
        mDeveloperPayload = developerPayload;
    }

    public String getSku() { return mSku; }
    public String getDeveloperPayload() { return mDeveloperPayload; }
}
