/*
 * Runs each request on the IntentService worker thread, one after another: it fetches FROM_URI,
 * checks status and content type, streams the body into TO_PATH plus ".tmp" and renames that onto
 * TO_PATH when done. A cancel goes into a shared set the moment its intent arrives, and the
 * running copy loop checks that set after every read. Status goes out as local broadcasts
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR.
 */
package com.pelvenor.bnz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time, through a temp file beside it.
 * Every broadcast carries the request's extras, with TO_PATH the temp file while in progress.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.pelvenor.bnz.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.pelvenor.bnz.FileDownloader.broadcast.";
    private static final String EXTRA = "com.pelvenor.bnz.extra.";

    /** URLs whose download is to stop; CANCEL is handled as it arrives, not in the queue. */
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Runs on the main thread as the intent arrives, while a download may be busy on the
            // worker; queued like the rest, the cancel would only be seen after that download had
            // ended.
            cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel still reaches the queue through super.onStartCommand and is dropped here, its
        // work already done.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String url = intent.getStringExtra(EXTRA + "FROM_URI");
        File target = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // The temp file sits in the target's own folder, so the final renameTo stays within one
        // directory.
        File temp = new File(target.getPath() + ".tmp");
        broadcast("DOWNLOADING", intent, null);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Any status other than 200, such as 206 or 404, throws and ends as an ERROR
                // broadcast.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + url);
                }
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
                // Parameters after ';' are dropped before the lookup, so "text/html;
                // charset=UTF-8" is refused when the list holds "text/html".
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
                    throw new IOException("Unacceptable content type " + type + " for " + url);
                }
                // Is -1 when the server sends no length, and TOTAL_BYTES then carries -1.
                long total = connection.getContentLengthLong();
                long done = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    // The cancel set is checked after each read and before the write, so a cancel
                    // stops the copy before the next chunk reaches the temp file.
                    for (int n; (n = in.read(buffer)) > 0 && !cancelled.contains(url); ) {
                        out.write(buffer, 0, n);
                        done += n;
                        Intent progress = new Intent().putExtras(intent);
                        progress.putExtra(EXTRA + "TO_PATH", temp.getPath());
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        broadcast("PROGRESS", progress, null);
                    }
                }
            } finally {
                connection.disconnect();
            }
            // remove both tests and clears the entry, so a later request for the same URL is not
            // stopped by this cancel.
            if (cancelled.remove(url)) {
                temp.delete();
                broadcast("CANCELLED", intent, null);
            } else if (temp.renameTo(target)) {
                broadcast("DOWNLOADED", intent, null);
            } else {
                throw new IOException("Unable to move " + temp + " to " + target);
            }
        } catch (IOException e) {
            temp.delete();
            // Clears any cancel for this URL as well, since an exception skips the check above.
            cancelled.remove(url);
            // getMessage can be null, and then the ERROR broadcast carries no ERROR_MESSAGE extra.
            broadcast("ERROR", intent, e.getMessage());
        }
    }

    private void broadcast(String what, Intent extras, String errorMessage) {
        Intent broadcast = new Intent(BROADCAST + what).putExtras(extras);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (errorMessage != null) {
            broadcast.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
