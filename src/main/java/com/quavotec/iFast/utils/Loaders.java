package com.quavotec.iFast.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Loader ids.
 */
public final class Loaders {

    private static final AtomicInteger sLastId = new AtomicInteger();

    private Loaders() {
    }

    /** @return a loader id that no earlier call returned (1, 2, 3, ...) */
    public static int genId() {
        return sLastId.incrementAndGet();
    }
}
