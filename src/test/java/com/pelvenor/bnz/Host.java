/*
 * Runs the app's services and main looper inside the test thread, so a test can advance step by
 * step. pump passes each intent the shadow application recorded as started to start, which builds
 * each service class once and calls onStartCommand, then idles the main looper; broadcasts that
 * match the constructor's actions collect in received. until repeats pump every 10 ms until a
 * condition holds, and await, open and pick are built on it. destroy ends every activity and
 * service so the next test begins with none.
 */
package com.pelvenor.bnz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubs.TrackServer;

import java.io.IOException;
import java.net.BindException;
import java.nio.file.Paths;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric: hands each started intent on to its service (built once
 * per class), runs the main looper, and records the local broadcasts that it is asked to watch.
 */
final class Host {
    /**
     * The application is the context for intents and preferences and, through its shadow, the
     * queue of started-service intents.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class so each class is built once; the linked map makes destroy end the
     * services in the order they were first started.
     */
    final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * Copy-on-write, so await can remove the matched intent while iterating, and actions reads a
     * stable snapshot.
     */
    final List<Intent> received = new CopyOnWriteArrayList<>();
    final List<ActivityController<?>> activities = new ArrayList<>();

    /**
     * With no actions, as PlayerStart passes, the filter matches no broadcast and received stays
     * empty.
     */
    Host(String... actions) {
        // The device plays whatever file it is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // IntentFilter matching fails when an intent carries a category that the filter lacks, so
        // adding DEFAULT keeps such broadcasts from being dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // computeIfAbsent builds and creates the service on its first start only, so later intents
        // reach the same instance and its state; the cast holds because each key is its value's
        // class.
        return (T) services.computeIfAbsent(type, t -> Robolectric.buildService((Class<T>) t).create().get());
    }

    void start(Intent intent) {
        try {
            // The intent must name its component, because the service class is loaded from that
            // name; every call passes flags 0 and start id 1.
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
                    .onStartCommand(intent, 0, 1);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands on every intent started so far and runs what the main looper has queued. */
    void pump() {
        // getNextStartedService takes each intent off the queue, so none is handed on twice;
        // intents that a service starts while handling one are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
        }
        // Local broadcasts are delivered through a main-looper handler, so they reach received
        // only when the looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pumps until a broadcast with this action has arrived, and returns the first such. */
    Intent await(String action) {
        // A one-element array lets the lambda hand out the match, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        until(action + "; got " + actions(), () -> {
            for (Intent intent : received) {
                if (action.equals(intent.getAction())) {
                    // Removing the match means a second await for the same action needs a new
                    // broadcast, as when cancelBeforeExpandCancelsIt awaits ERROR twice.
                    received.remove(intent);
                    found[0] = intent;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Pumps until the condition holds, for ten seconds at most. */
    void until(String what, BooleanSupplier condition) {
        // Each round pumps, checks, then sleeps 10 ms, which gives other threads time before the
        // next pump.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            pump();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("waited in vain for " + what);
    }

    List<String> actions() {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            result.add(intent.getAction());
        }
        return result;
    }

    /** Starts the track server of stubs/ for the playlist's URLs, unless one is running already. */
    static void serveTracks() throws IOException {
        try {
            // A BindException means port 8765 is taken, and here that counts as the server already
            // running, so every test class in one JVM can call this; the folder resolves against
            // the working directory.
            TrackServer.start(8765, Paths.get("stubs/tracks"));
        } catch (BindException running) {
            // the track server is up already
        }
    }

    /** Opens a player and pumps until its list shows the playlist. */
    <T extends AudioplayerActivity> T open(Class<T> player) {
        ActivityController<T> controller = Robolectric.buildActivity(player).setup();
        activities.add(controller);
        T activity = controller.get();
        // The list fills only after the playlist arrives, so open waits for at least one row.
        until("the playlist on screen", () -> titles(activity).size() > 0);
        return activity;
    }

    static List<String> titles(Activity activity) {
        // The adapter is null before the list is filled; the loop condition then gives an empty
        // list.
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.track_list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(String.valueOf(adapter.getItem(i)));
        }
        return titles;
    }

    /** Picks a track as a user would and returns what follows: dialog 2's text, or the toast's. */
    String pick(Activity activity, int position) {
        // Clearing old toasts keeps a toast shown before this click from being taken as its
        // answer.
        ShadowToast.reset();
        ((ListView) activity.findViewById(R.id.track_list)).performItemClick(null, position, position);
        String[] shown = new String[1];
        until("dialog 2 or a toast", () -> {
            // A toast wins; a dialog counts only if it is a showing AlertDialog whose message is
            // not the please_wait text, so pick waits past the wait dialog.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (ShadowToast.getLatestToast() != null) {
                shown[0] = ShadowToast.getTextOfLatestToast();
            } else if (dialog instanceof AlertDialog && dialog.isShowing()
                    && !activity.getString(R.string.please_wait).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                shown[0] = String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
            }
            return shown[0] != null;
        });
        return shown[0];
    }

    /** Ends what runs, as when the app's process stops. */
    void destroy() {
        // setup resumed each controller, so each goes down through pause, stop and destroy in
        // lifecycle order.
        for (ActivityController<?> activity : activities) {
            activity.pause().stop().destroy();
        }
        activities.clear();
        for (Service service : services.values()) {
            // Services get onDestroy directly, because no controller was kept for them.
            service.onDestroy();
        }
        services.clear();
    }
}
