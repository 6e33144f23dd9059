/*
 * One method hands back the track info found for an item, possibly null.
 */
package com.pelvenor.bnz;

/**
 * Receives the track info read for an item; null when the file has no tag.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
