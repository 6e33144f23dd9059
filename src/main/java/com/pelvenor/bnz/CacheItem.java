/*
 * Plain record with public fields and no checks, so callers set path, state, progress and the
 * downloaded flag themselves and keep them consistent.
 */
package com.pelvenor.bnz;

/**
 * One entry of an audio cache: where its file is, and how far its download has got.
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public String tempPath = "";
    public CacheState state = CacheState.READY;
    /**
     * Starts at 0; no range is enforced here.
     */
    public int progress;
    public boolean downloaded;

    /** An item that is in no cache: no path, not downloaded, READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
