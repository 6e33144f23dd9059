/*
 * Plays one local file at a time. Each PLAY start command releases any current MediaPlayer, then
 * prepares and starts a new one on the path extra. The player is released again on completion, on
 * an IOException or when the service is destroyed. The static playlist field is simply replaced by
 * whichever callback ran last.
 */
package com.pelvenor.bnz;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a downloaded track with MediaPlayer, and keeps the playlist that the playlist managers
 * tell it of.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.pelvenor.bnz.AudioService.action.PLAY";
    static final String EXTRA_PATH = "com.pelvenor.bnz.AudioService.extra.PATH";

    static volatile Playlist playlist;

    private MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any other action does nothing.
        if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
            release();
            player = new MediaPlayer();
            player.setOnCompletionListener(done -> release());
            try {
                player.setDataSource(intent.getStringExtra(EXTRA_PATH));
                // prepare() blocks until the file is ready to play, and onStartCommand runs on the
                // main thread.
                player.prepare();
                player.start();
            } catch (IOException e) {
                e.printStackTrace();
                release();
            }
        }
        // After killing the service, the system does not restart it just to deliver a null intent.
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
