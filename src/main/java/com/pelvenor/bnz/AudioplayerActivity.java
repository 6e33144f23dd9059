/*
 * Drives the player screen. onCreate registers for the playlist manager's broadcasts and asks it
 * to load the saved playlist; a missing file leads to expanding a new playlist from resource
 * arrays, and a loaded or expanded playlist fills the list. Picking a track shows the wait dialog,
 * arms a 30-second timeout and starts the download. The result either ends in the error toast or
 * starts playback and fills the info fields through a callback or runnable from the create
 * methods, which subclasses can override. All these steps run on the main thread.
 */
package com.pelvenor.bnz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player: lists the app's playlist and, for a picked track, downloads it through the audio
 * cache, plays it and shows its track info in dialog 2 (dialog 3 asks the user to wait).
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist";
    private static final String EXTRA = "com.pelvenor.bnz.PlaylistManager.extra.";
    /** How long a picked track may take to show its info before the error toast. */
    private static final long TRACK_INFO_TIMEOUT_MS = 30000;

    String statusText;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoGenre;
    String infoComment;
    String infoDescription;
    String infoPath;
    /**
     * The show runnable or the info callback sets this flag; the timeout shows the error only
     * while it is still false.
     */
    boolean trackInfoReady;

    /**
     * The handler is bound to the main looper, so the timeout and the posted runnables run on the
     * UI thread alongside the callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable trackInfoTimeout = () -> {
        if (!trackInfoReady) {
            createTrackInfoErrorRunnable().run();
        }
    };
    private TextView status;
    private ListView trackList;
    private AlertDialog trackInfoDialog;
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only actions that start with the prefix, so cutting the prefix off
            // leaves a name such as broadcast.ERROR.
            String action = intent.getAction().substring(PlaylistManager.getActionPrefix().length());
            if (action.equals("broadcast.PLAYLIST_NOT_LOADED")) {
                expandPlaylist();
            } else if (action.equals("broadcast.ERROR")) {
                status.setText(getString(R.string.playlist_error, intent.getStringExtra(EXTRA + "STATUS")));
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here and show the manager's
                // current playlist.
                showPlaylist(PlaylistManager.getCurrentPlaylist());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        setTitle(R.string.playlist_title);
        status = findViewById(R.id.status);
        trackList = findViewById(R.id.track_list);
        status.setText(R.string.loading_playlist);
        IntentFilter filter = new IntentFilter();
        for (String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PlaylistManager.getActionPrefix() + "broadcast." + broadcast);
        }
        // An intent matches only if the filter lists every category the intent carries, so
        // broadcasts sent with CATEGORY_DEFAULT need this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so no broadcast from it can be
        // missed; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Removing the pending timeout keeps it from showing a toast after the activity is gone.
        handler.removeCallbacks(trackInfoTimeout);
        super.onDestroy();
    }

    /** No saved playlist: an incomplete one is made current and expanded from the app's arrays. */
    private void expandPlaylist() {
        // The playlist starts with only its id and title from string resources. The expand request
        // names the resource arrays for files, titles, descriptions and types, plus the file name
        // and the save flag.
        PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_title)));
        Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILE);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showPlaylist(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (AudioItem item : playlist.tracks) {
            titles.add(item.title);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        // The click position indexes playlist.tracks directly, which works because the titles were
        // added in the same order.
        trackList.setOnItemClickListener((parent, view, position, id) -> pickTrack(playlist.tracks.get(position)));
        status.setText("");
    }

    void pickTrack(AudioItem item) {
        // The flag is cleared before the timeout is armed, so a ready flag left from the previous
        // track cannot suppress this track's error.
        trackInfoReady = false;
        showDialog(3);
        // The timeout is posted before the download starts; if no info arrives within 30000 ms,
        // trackInfoTimeout shows the error toast.
        handler.postDelayed(trackInfoTimeout, TRACK_INFO_TIMEOUT_MS);
        Downloader.download(this, item.url, createDownloadListener(item));
    }

    /** Plays the downloaded track and reads its tag, or ends in the error toast. */
    void handleDownloadResult(AudioItem item, DownloadResult result) {
        // A null path means the download failed. The timeout is dropped, the status line shows the
        // message kept by the download listener (null shows nothing), and the error runnable shows
        // the toast.
        if (result.path == null) {
            handler.removeCallbacks(trackInfoTimeout);
            status.setText(statusText());
            createTrackInfoErrorRunnable().run();
            return;
        }
        item.path = result.path;
        // AudioService starts playback before the track info is read.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class).putExtra(AudioService.EXTRA_PATH, item.path));
        if ("mp3".equals(item.type)) {
            TrackInfoCallback callback = createTrackInfoCallback(item);
            // Reading the tag touches the file, so it runs on a new thread; the result is handed
            // back to the UI thread, where the callback changes views and dialogs.
            new Thread(() -> {
                TrackInfo info = TrackInfo.read(item.path);
                runOnUiThread(() -> callback.onTrackInfo(info));
            }).start();
        } else {
            // The runnable is posted rather than run, so the info dialog comes after the current
            // call returns.
            handler.post(createShowItemRunnable(item));
        }
    }

    Downloader.DownloadListener createDownloadListener(AudioItem item) {
        return new AudioplayerActivityDownloadListener(this, item);
    }

    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new AudioplayerActivityTrackInfoCallback(this, item);
    }

    Runnable createShowItemRunnable(AudioItem item) {
        return new AudioplayerActivityShowItemRunnable(this, item);
    }

    Runnable createTrackInfoErrorRunnable() {
        return new AudioplayerActivityTrackInfoErrorRunnable(this);
    }

    /** The download's message, kept when it failed. */
    String statusText() {
        return statusText;
    }

    /** The lines that dialog 2 shows for the current track. */
    CharSequence trackInfoText() {
        return lines(infoTitle, infoArtist, infoAlbum, infoYear, infoGenre, infoComment, infoDescription, infoPath);
    }

    /**
     * Joins the non-null, non-empty values with newlines: lines("A", null, "", "B") gives "A\nB",
     * and with nothing to show the result is empty.
     */
    static String lines(CharSequence... values) {
        StringBuilder text = new StringBuilder();
        for (CharSequence value : values) {
            if (value != null && value.length() > 0) {
                text.append(text.length() > 0 ? "\n" : "").append(value);
            }
        }
        return text.toString();
    }

    void clearStatus() {
        statusText = null;
        status.setText("");
    }

    /**
     * Only an existing dialog 2 is updated; before it is first created, onCreateDialog reads
     * trackInfoText itself.
     */
    void updateTrackInfoViews() {
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText());
        }
    }

    /** The track's info has come: the timeout that would end in the error toast is dropped. */
    void cancelTrackInfoErrorTimer() {
        handler.removeCallbacks(trackInfoTimeout);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Activity caches each created dialog by id, and onCreateDialog runs once per id until
        // removeDialog. That is why the runnables remove dialog 3 and onPrepareDialog refreshes
        // dialog 2's message on every show.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info)
                    .setMessage(trackInfoText()).setPositiveButton(android.R.string.ok, null).create();
            return trackInfoDialog;
        } else if (id == 3) {
            // The wait dialog cannot be cancelled by the user, so it goes away only through
            // removeDialog(3).
            return new AlertDialog.Builder(this).setMessage(R.string.please_wait).setCancelable(false).create();
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            updateTrackInfoViews();
        }
    }
}
