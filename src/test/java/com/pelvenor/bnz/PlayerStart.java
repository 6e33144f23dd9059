/*
 * Prints a player's playlist and, if asked, one track's result: it opens the player through a Host
 * that watches no broadcasts, numbers the titles from 1, and turns -Dtrack into a zero-based list
 * position for pick.
 */
package com.pelvenor.bnz;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start, under Robolectric: opens the player named by -Dplayer (AudioplayerActivity
 * by default), prints the playlist that it lists, then picks the track numbered by -Dtrack and
 * prints the dialog or the toast that follows. Run by ./play, with the track server running.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerStart {
    private final Host host = new Host();

    @After
    public void tearDown() {
        host.destroy();
    }

    @Test
    public void run() throws Exception {
        // An unknown name throws ClassNotFoundException, and a class that is not an
        // AudioplayerActivity throws ClassCastException.
        Class<? extends AudioplayerActivity> player = Class.forName("com.pelvenor.bnz."
                + System.getProperty("player", "AudioplayerActivity")).asSubclass(AudioplayerActivity.class);
        AudioplayerActivity activity = host.open(player);
        System.out.println("== " + activity.getTitle());
        int number = 1;
        for (String title : Host.titles(activity)) {
            System.out.println(number++ + ". " + title);
        }
        String track = System.getProperty("track", "");
        if (!track.isEmpty()) {
            System.out.println("== track " + track);
            // -Dtrack=1 picks position 0; a value that is not a number throws
            // NumberFormatException.
            System.out.println(host.pick(activity, Integer.parseInt(track) - 1));
        }
    }
}
