/*
 * Opens AudioplayerActivity through Host against tracks served once per class, and checks an
 * untagged track, a refused or offline download, and a second start that loads the saved playlist.
 */
package com.pelvenor.bnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** The player's paths beside the tagged track that PlayersTest takes in every player. */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final String p = PlaylistManager.getActionPrefix() + "broadcast.";
    private final Host host = new Host(p + "PLAYLIST_LOADED", p + "PLAYLIST_EXPANDED", p + "PLAYLIST_SAVED");

    @BeforeClass
    public static void serveTracks() throws Exception {
        Host.serveTracks();
    }

    @After
    public void tearDown() {
        host.destroy();
        // The current playlist is static, so it is cleared to keep one test's playlist from
        // reaching the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void aTrackWithoutTagsShowsItsOwnTitleAndDescription() {
        AudioplayerActivity activity = host.open(AudioplayerActivity.class);
        String info = host.pick(activity, 2);
        assertTrue(info, info.startsWith("Rain\nNoise like rain, with no tag\n"));
        // TrackInfo.read finding no tag confirms that the shown title and description came from
        // the playlist item.
        assertNull(TrackInfo.read(PlaylistManager.getCurrentPlaylist().tracks.get(2).path));
    }

    @Test
    public void aFailedDownloadEndsInTheToastWithItsMessageKept() throws Exception {
        AudioplayerActivity activity = host.open(AudioplayerActivity.class);
        String unable = activity.getString(R.string.unable_to_get_track_info);
        int closed;
        // Binding port 0 and closing the socket yields a port with nobody listening, so the
        // download is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        PlaylistManager.getCurrentPlaylist().tracks.get(0).url = "http://localhost:" + closed + "/gone.mp3";
        assertEquals(unable, host.pick(activity, 0));
        assertTrue(activity.statusText, activity.statusText.contains("refused"));
        // The status kept on the activity is the same text shown in the status view.
        assertEquals(activity.statusText, ((TextView) activity.findViewById(R.id.status)).getText().toString());

        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no network the pick shows the same toast, and the status holds the offline string
        // instead of a connection error.
        assertEquals(unable, host.pick(activity, 1));
        assertEquals(activity.getString(R.string.offline), activity.statusText);
    }

    @Test
    public void theSecondStartLoadsTheSavedPlaylist() {
        host.open(AudioplayerActivity.class);
        host.await(p + "PLAYLIST_EXPANDED");
        host.await(p + "PLAYLIST_SAVED");
        host.destroy();
        PlaylistManager.setCurrentPlaylist(null);

        AudioplayerActivity activity = host.open(AudioplayerActivity.class);
        host.await(p + "PLAYLIST_LOADED");
        // The second start loads the saved file, and no PLAYLIST_EXPANDED has been broadcast in
        // this run.
        assertFalse(host.actions().contains(p + "PLAYLIST_EXPANDED"));
        assertEquals("Rain", Host.titles(activity).get(2));
    }
}
