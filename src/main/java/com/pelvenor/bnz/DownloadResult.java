/*
 * Immutable pair of the requested URL and the local path. The path is null when the cache reported
 * an error or the device was offline.
 */
package com.pelvenor.bnz;

/**
 * How a download through the audio cache ended: the local file, or no path when it failed.
 */
public class DownloadResult {
    public final String url;
    public final String path;

    public DownloadResult(String url, String path) {
        this.url = url;
        this.path = path;
    }
}
