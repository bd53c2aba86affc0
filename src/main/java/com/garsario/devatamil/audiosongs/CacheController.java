package com.garsario.devatamil.audiosongs;

/**
 * What a cache holder such as {@link AudioCacheService} offers to its listeners.
 */
public interface CacheController {
    /**
     * Told of every status change of an item, by the item's URI.
     */
    interface CacheStatusListener {
        void onStatusChange(String file, CacheItem.Status status);
    }
}
