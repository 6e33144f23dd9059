/*
 * Subclasses the player activity to plug in its own download listener, track-info callback and
 * runnables through the create methods, each built with this activity and the picked item. The
 * failure text comes from downloadMessage. Dialog 2 shows the non-empty ones of title, artist,
 * album, year, location and description, one per line, without the genre, comment or path that the
 * base class shows.
 */
package com.pelvenor.bnz;

/**
 * A player made of AudioplayerActivity and its own callbacks: AudioItemDownloadListener,
 * AudioItemTrackInfoCallback, ShowAudioItemRunnable and TrackInfoErrorRunnable.
 */
public class AudioPlayer extends AudioplayerActivity {
    String downloadMessage;
    String trackTitle, trackArtist, trackAlbum, trackYear, trackLocation, trackDescription;
    boolean trackInfoDialogShown;

    @Override
    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioItemDownloadListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioItemTrackInfoCallback(this, item);
    }

    @Override
    Runnable createShowItemRunnable(AudioItem item) {
        return new ShowAudioItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoErrorRunnable() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String statusText() {
        return downloadMessage;
    }

    @Override
    CharSequence trackInfoText() {
        return lines(trackTitle, trackArtist, trackAlbum, trackYear, trackLocation, trackDescription);
    }
}
