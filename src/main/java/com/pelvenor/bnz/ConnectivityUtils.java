/*
 * isOnline fetches the ConnectivityManager from the process's application. It returns true only
 * when an active network exists and reports itself connected, and a missing manager or network
 * gives false.
 */
package com.pelvenor.bnz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the device has a network connection now.
 */
final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    /** The callers give no context, so the process's application is asked for. */
    private static Context application() {
        try {
            // ActivityThread.currentApplication is reached by reflection. If the class or method
            // cannot be found or invoked, the error is rethrown as IllegalStateException, so
            // isOnline throws instead of returning false.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
