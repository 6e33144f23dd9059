/*
 * Holds one track's URL, display title, description, type and, after download, its local path;
 * handleDownloadResult sets the path and compares the type with mp3 exactly, case included.
 */
package com.pelvenor.bnz;

/**
 * One track of a playlist. The path is the local file once the track has been downloaded.
 */
public class AudioItem {
    public String title;
    public String description;
    public String url;
    public String path;
    /** The track type, such as mp3; it tells whether the file has a tag to read. */
    public String type;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
