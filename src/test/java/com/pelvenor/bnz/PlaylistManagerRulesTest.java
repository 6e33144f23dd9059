/*
 * Drives PlaylistManager alone through its failure, cancel and status paths. The Host from
 * PlaylistManagersTest.host records its five broadcasts. Each test starts explicit intents built
 * here or by the manager's factory, awaits the broadcast and checks its STATUS extra. tearDown
 * destroys the service and clears the static current playlist, so each test starts with none set.
 */
package com.pelvenor.bnz;

import static com.pelvenor.bnz.PlaylistManagersTest.EXTRA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;

/** The rule paths that the managers share, run once through PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerRulesTest {
    /**
     * Every action and broadcast name below is built on this prefix.
     */
    private final String p = PlaylistManager.getActionPrefix();
    private Host host;

    @Before
    public void setUp() throws Exception {
        host = PlaylistManagersTest.host(PlaylistManager.class);
    }

    @After
    public void tearDown() {
        host.destroy();
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        // The intent is explicit, naming PlaylistManager, so Host.start can resolve the service.
        Intent intent = new Intent(p + "action." + action, null, host.app, PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    private String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void aFileThatIsStaleMissingOrUnreadableIsNotLoaded() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist("app", "Title"));
        // Saving to "old" first gives the LOAD below a file to find.
        host.start(intent("SAVE", "old"));
        host.await(p + "broadcast.PLAYLIST_SAVED");
        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE given next, so the load
        // is refused as STALE rather than loaded.
        Thread.sleep(5);
        Intent load = intent("LOAD", "old");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L);
        host.start(load);
        assertEquals("STALE", status(host.await(p + "broadcast.PLAYLIST_NOT_LOADED")));

        // A name that was never saved gives NOT_FOUND.
        host.start(PlaylistManager.createLoadIntent(host.app, "never-saved"));
        assertEquals("NOT_FOUND", status(host.await(p + "broadcast.PLAYLIST_NOT_LOADED")));

        // A one-byte file written directly exists but cannot be read as a playlist, so loading it
        // gives ERROR_LOADING.
        try (OutputStream out = host.app.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write(1);
        }
        host.start(PlaylistManager.createLoadIntent(host.app, "broken"));
        assertEquals("ERROR_LOADING", status(host.await(p + "broadcast.PLAYLIST_NOT_LOADED")));
    }

    @Test
    public void badRequestsEndInErrorsWithTheirStatus() throws Exception {
        // An empty filename ends in ERROR with ERROR_LOADING, not in PLAYLIST_NOT_LOADED.
        host.start(intent("LOAD", ""));
        assertEquals("ERROR_LOADING", status(host.await(p + "broadcast.ERROR")));

        // This test sets no current playlist, so EXPAND and SAVE both end in errors, and the
        // SAVE's ERROR_SAVING is also what loadStatus reads back.
        host.start(PlaylistManagersTest.expandIntent(host, PlaylistManager.class, "x"));
        assertEquals("ERROR_EXPANDING", status(host.await(p + "broadcast.ERROR")));

        host.start(intent("SAVE", "x"));
        assertEquals("ERROR_SAVING", status(host.await(p + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.ERROR_SAVING, PlaylistManager.loadStatus(host.app));
    }

    @Test
    public void cancelBeforeExpandCancelsIt() throws Exception {
        PlaylistManager.setCurrentPlaylist(new Playlist("app", "Title"));
        // Host.start runs onStartCommand at once, so the service sees CANCEL before the EXPAND and
        // the LOAD, and each of these two then ends CANCELLED.
        host.start(new Intent(p + "action.CANCEL", null, host.app, PlaylistManager.class));
        host.start(PlaylistManagersTest.expandIntent(host, PlaylistManager.class, "x"));
        host.start(PlaylistManager.createLoadIntent(host.app, "x"));
        Intent error = host.await(p + "broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", status(error));
        // The cancelled expand's error still carries the current playlist's id.
        assertEquals("app", error.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The first ERROR was removed by await, so this one is the load's.
        assertEquals("CANCELLED_LOADING", status(host.await(p + "broadcast.ERROR")));
        // The cancelled expand left the playlist as set: the title is kept and no tracks were
        // added.
        assertEquals("Title", PlaylistManager.getCurrentPlaylist().title);
        assertTrue(PlaylistManager.getCurrentPlaylist().tracks.isEmpty());
    }

    @Test
    public void theStatusIsReadBackFromPreferences() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.loadStatus(host.app));
        // loadStatus reads the STATUS key of this preferences file, so writing EXPANDING there
        // makes all three checks true with no service running.
        host.app.getSharedPreferences("com.pelvenor.bnz.Audioplayer_1587646575_5ca4274086.PlaylistManager",
                Context.MODE_PRIVATE).edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(PlaylistManager.isExpanding(host.app));
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isBusy(host.app));

        PlaylistManager.setCurrentPlaylist(new Playlist("app", "Title"));
        host.start(intent("SAVE", "now"));
        host.await(p + "broadcast.PLAYLIST_SAVED");
        // A finished SAVE overwrites the stored status with SAVED, so all three checks turn false.
        assertEquals(PlaylistStatus.SAVED, PlaylistManager.loadStatus(host.app));
        assertFalse(PlaylistManager.isExpanding(host.app));
        assertFalse(PlaylistManager.isLoading(host.app));
        assertFalse(PlaylistManager.isBusy(host.app));
    }
}
