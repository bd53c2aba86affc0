package com.garsario.devatamil.audiosongs;

/**
 * One audio file of the cache, kept in {@link AudioCacheMap} under its source URI.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public boolean cached;
    public int progress;
    public Status status = Status.READY;

    /**
     * @return The item that stands for no item
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
