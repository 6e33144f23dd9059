/*
 * Runs the one test once for each player class listed in players(). serveTracks makes sure the
 * track server is up before the first run, and each run opens its player through its own Host,
 * checks the three titles and picks the first row. tearDown ends the activities and services and
 * clears PlaylistManager's static current playlist, so no run starts with the previous run's
 * playlist.
 */
package com.pelvenor.bnz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.Collection;

/** Each player, as a user meets it: the playlist on screen, and a tagged track's info in dialog 2. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayersTest {
    /**
     * "{0}" names each run after its class.
     */
    @Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[][] {{"AudioplayerActivity"}, {"AudioPlayer"},
                {"Audioplayer_1587646350_64fc22c5b3"}, {"Audioplayer_1587646425_822b6df2ef"},
                {"Audioplayer_1587646499_00d86fc560"}, {"Audioplayer_1587646575_5ca4274086"},
                {"Audioplayer_1587646726_19226e6f33"}, {"Audioplayer_1587646877_1b71a6e25e"},
                {"Audioplayer_1587646951_e98d41be0e"}});
    }

    private final Class<? extends AudioplayerActivity> player;
    private final Host host = new Host();

    public PlayersTest(String name) throws ClassNotFoundException {
        // A name that cannot be loaded fails that run's construction.
        player = Class.forName("com.pelvenor.bnz." + name).asSubclass(AudioplayerActivity.class);
    }

    @BeforeClass
    public static void serveTracks() throws Exception {
        Host.serveTracks();
    }

    @After
    public void tearDown() {
        host.destroy();
        PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void showsThePlaylistAndATaggedTracksInfo() {
        AudioplayerActivity activity = host.open(player);
        assertEquals(Arrays.asList("Morning", "Evening", "Rain"), Host.titles(activity));
        String info = host.pick(activity, 0);
        // The info itself is the failure message, and startsWith lets further lines follow the
        // three that are checked.
        assertTrue(info, info.startsWith("Morning\nThe Sample Band\nTest Tones\n"));
    }
}
