/*
 * Runs one full round for each manager class. The static helpers reach each class's static methods
 * by reflection, since the classes spell them differently. They also build an EXPAND intent from
 * the app's playlist resource arrays, and a Host that watches the class's five broadcasts. The
 * test sets a playlist, expands it and saves it, then clears it and loads the saved file. It
 * checks the broadcasts, the title, the track titles and one URL against the resources.
 * PlaylistManagerRulesTest reuses EXTRA, host and expandIntent.
 */
package com.pelvenor.bnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the eleven playlist managers, run as Android runs it: EXPAND with save, then LOAD. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The extra keys have the same prefix for every manager; only the action prefix is read from
     * each class.
     */
    static final String EXTRA = "com.pelvenor.bnz.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        List<Object[]> result = new ArrayList<>();
        for (String name : new String[] {"PlaylistManager", "AudioplayerPlaylistManager",
                "Audioplayer_1587646272_64e77ef8d6_PlaylistManager", "Audioplayer_1587646350_64fc22c5b3_PlaylistManager",
                "Audioplayer_1587646425_822b6df2ef_PlaylistManager", "Audioplayer_1587646499_00d86fc560_PlaylistManager",
                "Audioplayer_1587646651_fe7ff2a823_PlaylistManager", "Audioplayer_1587646726_19226e6f33_PlaylistManager",
                "Audioplayer_1587646801_e8eb403a87_PlaylistManager", "Audioplayer_1587646877_1b71a6e25e_PlaylistManager",
                "Audioplayer_1587646951_e98d41be0e_PlaylistManager"}) {
            result.add(new Object[] {name});
        }
        return result;
    }

    private final Class<? extends Service> manager;
    private Host host;

    public PlaylistManagersTest(String name) throws ClassNotFoundException {
        manager = Class.forName("com.pelvenor.bnz." + name).asSubclass(Service.class);
    }

    /** Calls a static method of the manager; names is a list of the spellings the copies use. */
    static Object call(Class<?> type, String names, Object... args) throws Exception {
        for (Method m : type.getDeclaredMethods()) {
            // names is split on "|", and the first declared method, in getDeclaredMethods order,
            // whose name is listed and whose parameter count equals args.length is invoked,
            // whatever its parameter types.
            if (Arrays.asList(names.split("\\|")).contains(m.getName()) && m.getParameterCount() == args.length) {
                // This lets non-public static methods be called too.
                m.setAccessible(true);
                // The receiver is null, so only static methods work; an exception inside arrives
                // wrapped in InvocationTargetException.
                return m.invoke(null, args);
            }
        }
        // Nothing matched; the message lists the spellings that were tried.
        throw new NoSuchMethodException(names);
    }

    static String prefix(Class<?> type) throws Exception {
        return (String) call(type, "getActionPrefix|getPrefix");
    }

    static Intent expandIntent(Host host, Class<?> type, String filename) throws Exception {
        Intent intent = new Intent(prefix(type) + "action.EXPAND", null, host.app, type);
        // The four array resource ids name the resources the service builds the playlist from.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
        intent.putExtra(EXTRA + "FILENAME", filename);
        // The test expects PLAYLIST_SAVED with this filename after PLAYLIST_EXPANDED, which is why
        // it asks for saving after expansion.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    static Host host(Class<?> type) throws Exception {
        // For a prefix P, the Host watches P + "broadcast.PLAYLIST_LOADED" and the four other
        // names below.
        String p = prefix(type) + "broadcast.";
        return new Host(p + "PLAYLIST_LOADED", p + "PLAYLIST_NOT_LOADED", p + "PLAYLIST_EXPANDED",
                p + "PLAYLIST_SAVED", p + "ERROR");
    }

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        host = host(manager);
        String p = prefix(manager) + "broadcast.";
        call(manager, "setCurrentPlaylist|setLoadedPlaylist", new Playlist("app", "The app's playlist"));
        host.start(expandIntent(host, manager, "saved"));
        assertEquals("app", host.await(p + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After expansion, the manager's current playlist must be the very object that
        // AudioService.playlist holds.
        assertSame(call(manager, "getCurrentPlaylist|getLoadedPlaylist"), AudioService.playlist);
        assertEquals("saved", host.await(p + "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // The cast makes null a single vararg element, so args.length is 1 and the one-parameter
        // setter matches; a bare null would pass a null array and fail on args.length.
        call(manager, "setCurrentPlaylist|setLoadedPlaylist", (Object) null);
        // The playlist was cleared just before, so the one checked after LOAD can only have come
        // from the saved file.
        host.start((Intent) call(manager, "createLoadIntent|loadIntent", host.app, "saved"));
        assertEquals("app", host.await(p + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call(manager, "getCurrentPlaylist|getLoadedPlaylist");
        assertEquals("The app's playlist", loaded.title);
        List<String> titles = new ArrayList<>();
        for (AudioItem item : loaded.tracks) {
            titles.add(item.title);
        }
        assertEquals(Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles)), titles);
        // Index 2 compares the third track's URL with the third file entry, so the file order
        // survives the save and load.
        assertEquals(host.app.getResources().getStringArray(R.array.playlist_files)[2], loaded.tracks.get(2).url);
        // Every awaited broadcast was removed, so only an ERROR would remain; any ERROR seen
        // during the run fails this check with "error broadcast" as the unexpected value.
        assertNull(host.actions().contains(p + "ERROR") ? "error broadcast" : null);
    }
}
