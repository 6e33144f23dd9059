package com.pelvenor.bnz;

final class Audioplayer_1587646350_64fc22c5b3$17 implements TrackInfoCallback {
    final Audioplayer_1587646350_64fc22c5b3 outer;
    final AudioItem item;

    Audioplayer_1587646350_64fc22c5b3$17(Audioplayer_1587646350_64fc22c5b3 paramAudioplayer_1587646350_64fc22c5b3, AudioItem paramAudioItem) {
        outer = paramAudioplayer_1587646350_64fc22c5b3;
        item = paramAudioItem;
    }

    /**
     * Replaces dialog 3 with dialog 2 once track info arrives. Title and description always come
     * from the item.
     */
    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo) {
        outer.removeDialog(3);
        Audioplayer_1587646350_64fc22c5b3.access$4500(outer);
        outer.trackTitle = item.title;
        // With null info, artist, album and genre are blanked rather than left from the previous
        // track. The comment is always cleared.
        if (paramTrackInfo != null) {
            outer.trackArtist = paramTrackInfo.artist;
            outer.trackAlbum = paramTrackInfo.album;
            outer.trackGenre = paramTrackInfo.genre;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1587646350_64fc22c5b3.access$4300(outer);
        outer.trackInfoShown = true;
        Audioplayer_1587646350_64fc22c5b3.access$4700(outer);
        outer.showDialog(2);
    }
}
