/*
 * Holds a playlist and two helpers around it. PlaylistFile saves one to a private app file as a
 * timestamp, five header strings, a track count and five strings per track, and reads it back; its
 * volatile mode lets another thread cancel either direction. PlaylistBuilder gathers tracks from
 * parallel arrays and produces the Playlist in build, also cancellable from outside. A cancel in
 * either helper is sticky: once set, later calls give up.
 */
package com.pelvenor.bnz;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's playlist: its id, metadata and tracks.
 */
public class Playlist {
    public final String id;
    public String title;
    public String author;
    public String description;
    public String category;
    /**
     * Filled by toPlaylist or build after construction; the list itself is never replaced.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads and writes one playlist file in the app's private files. The file starts with the time
     * it was saved, so read can look at that alone before toPlaylist reads the rest.
     */
    public static class PlaylistFile {
        public enum PlaylistStoreMode { IDLE, READING, WRITING, DONE, CANCELLED, FAILED }

        /** Set to CANCELLED from another thread to stop a read or write. */
        public volatile PlaylistStoreMode mode = PlaylistStoreMode.IDLE;
        /** When the file was saved, in milliseconds; known after read. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set only by read and used by toPlaylist when it opens the file, so read must come first.
         */
        private String filename;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() { return mode == PlaylistStoreMode.READING; }
        public boolean isWriting() { return mode == PlaylistStoreMode.WRITING; }
        public boolean isCancelled() { return mode == PlaylistStoreMode.CANCELLED; }
        public boolean hasFailed() { return mode == PlaylistStoreMode.FAILED; }

        /** Reads the timestamp of the named file. */
        public void read(Context context, String filename) throws IOException {
            // Once cancelled, read returns without touching the file or the timestamp.
            if (!start(PlaylistStoreMode.READING)) {
                return;
            }
            this.filename = filename;
            try (DataInputStream in = open(context)) {
                timestamp = in.readLong();
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                mode = PlaylistStoreMode.FAILED;
                throw e;
            }
        }

        /** Reads the whole file named in read; null when cancelled. */
        public Playlist toPlaylist(Context context) throws IOException {
            if (!start(PlaylistStoreMode.READING)) {
                return null;
            }
            // Reads the layout write produces, field by field; an empty string written in place of
            // a null comes back as "", not null.
            try (DataInputStream in = open(context)) {
                timestamp = in.readLong();
                Playlist result = new Playlist(in.readUTF(), in.readUTF());
                result.author = in.readUTF();
                result.description = in.readUTF();
                result.category = in.readUTF();
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked once per track; a cancel returns null, leaves mode CANCELLED and
                    // closes the stream.
                    if (isCancelled()) {
                        return null;
                    }
                    AudioItem item = new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF());
                    item.path = in.readUTF();
                    result.tracks.add(item);
                }
                mode = PlaylistStoreMode.DONE;
                return result;
            } catch (IOException e) {
                mode = PlaylistStoreMode.FAILED;
                throw e;
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void write(Context context, String filename) throws IOException {
            if (!start(PlaylistStoreMode.WRITING)) {
                // Throws rather than returning quietly, so a caller cannot take a cancelled save
                // for one that wrote the file.
                throw new InterruptedIOException("cancelled");
            }
            // The stamp is taken before opening, and read later returns this same value from the
            // file's first eight bytes.
            timestamp = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeLong(timestamp);
                writeStrings(out, playlist.id, playlist.title, playlist.author, playlist.description, playlist.category);
                // The count goes before the tracks so toPlaylist knows how many five-string
                // records to read.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    if (isCancelled()) {
                        throw new InterruptedIOException("cancelled");
                    }
                    writeStrings(out, item.url, item.title, item.description, item.type, item.path);
                }
            }
            mode = PlaylistStoreMode.DONE;
        }

        private boolean start(PlaylistStoreMode next) {
            // Cancellation wins over any new phase, so a cancel made before the call stops it from
            // starting.
            if (isCancelled()) {
                return false;
            }
            mode = next;
            return true;
        }

        private DataInputStream open(Context context) throws FileNotFoundException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        }

        private static void writeStrings(DataOutputStream out, String... values) throws IOException {
            for (String value : values) {
                // writeUTF cannot take null, so nulls are stored as empty strings; a null author,
                // for example, reads back as "".
                out.writeUTF(value == null ? "" : value);
            }
        }
    }

    /**
     * Makes a playlist's tracks from the app's string arrays; it can be cancelled from another
     * thread.
     */
    public static class PlaylistBuilder {
        public String title;
        public String author;
        public String description;
        public String category;
        private final String id;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean built;

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads one entry from each array per index up to files.length, so the other three arrays
         * must be at least that long; calling it again appends more tracks.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            // The cancel flag is checked per track, so a cancel from another thread stops the loop
            // early.
            for (int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null when cancelled. */
        public Playlist build() {
            // built is set even when cancelled, so isPending turns false either way.
            running = false;
            built = true;
            if (cancelled) {
                return null;
            }
            Playlist result = new Playlist(id, title);
            result.author = author;
            result.description = description;
            result.category = category;
            // Copies the gathered tracks into the new playlist's list, so later addTracks calls do
            // not change a playlist already built.
            result.tracks.addAll(tracks);
            return result;
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public boolean isRunning() { return running; }
        /** True until the builder has started adding tracks. */
        public boolean isPending() { return !running && !built && !cancelled; }
    }
}
