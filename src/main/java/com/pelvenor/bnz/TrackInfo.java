/*
 * Reads an ID3v1 tag by seeking to a file's last 128 bytes, checking that they begin with "TAG"
 * and cutting the fixed-width fields out with text. A read failure, a short file or a missing
 * marker gives null rather than an exception.
 */
package com.pelvenor.bnz;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The ID3v1 tag at the end of an audio file: its last 128 bytes, starting with "TAG".
 */
public class TrackInfo {
    private static final String[] GENRES = {
            "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop", "Jazz", "Metal",
            "New Age", "Oldies", "Other", "Pop", "R&B", "Rap", "Reggae", "Rock", "Techno", "Industrial",
            "Alternative", "Ska", "Death Metal", "Pranks", "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop",
            "Vocal", "Jazz+Funk", "Fusion", "Trance", "Classical", "Instrumental", "Acid", "House", "Game",
            "Sound Clip", "Gospel", "Noise", "Alt. Rock", "Bass", "Soul", "Punk", "Space", "Meditative",
            "Instrum. Pop", "Instrum. Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Indust.", "Electronic",
            "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
            "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave", "Psychedelic",
            "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz", "Polka", "Retro",
            "Musical", "Rock & Roll", "Hard Rock"};

    public String title;
    public String artist;
    public String album;
    public String year;
    public String comment;
    public String genre;

    /** The tag of the file at path, or null when it has none or cannot be read. */
    public static TrackInfo read(String path) {
        byte[] tag = new byte[128];
        try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
            // A file shorter than the 128-byte tag cannot hold one and gives null.
            if (file.length() < tag.length) {
                return null;
            }
            file.seek(file.length() - tag.length);
            file.readFully(tag);
        } catch (IOException e) {
            return null;
        }
        if (!"TAG".equals(text(tag, 0, 3))) {
            return null;
        }
        TrackInfo info = new TrackInfo();
        // Fields follow one another with no gaps: title at 3, artist at 33 and album at 63, each
        // 30 bytes, year at 93 for 4, comment at 97 for 30, ending at 127.
        info.title = text(tag, 3, 30);
        info.artist = text(tag, 33, 30);
        info.album = text(tag, 63, 30);
        info.year = text(tag, 93, 4);
        info.comment = text(tag, 97, 30);
        // Masking makes the byte unsigned, so 0xFF gives 255 rather than -1; that and any value
        // past the table's 80 entries give an empty genre, while 17 gives "Rock".
        int genre = tag[127] & 0xff;
        info.genre = genre < GENRES.length ? GENRES[genre] : "";
        return info;
    }

    /** The field's text up to its first NUL, without trailing spaces. */
    private static String text(byte[] tag, int offset, int length) {
        int end = offset;
        while (end < offset + length && tag[end] != 0) {
            end++;
        }
        // ISO-8859-1 maps each byte to one char; trim then drops spaces at both ends, so "Rain  "
        // followed by NULs becomes "Rain".
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
