/*
 * Declares the listener through which the cache reports each change of an item's state, keyed by
 * its file.
 */
package com.pelvenor.bnz;

/**
 * The audio cache, as its users see it.
 */
public interface AudioCacheInterface {
    /** Told of each change of an item's state. */
    interface AudioCacheStatusListener {
        void onStateChanged(String file, CacheItem.CacheState state);
    }
}
