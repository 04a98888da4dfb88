/*
 * An immutable holder that only parse or the shared empty instance creates, read through the
 * getters. parse strips the tags, splits at the first six commas and converts the six numbers,
 * keeping the rest of the text as the song title.
 */
package cloud.eltalio.kabeimamimahirmp3;

/**
 * A SHOUTcast server's figures for a live stream, as its 7.html page gives them: current
 * listeners, server status, peak listeners, max listeners, unique listeners, bitrate, song title.
 */
public class TrackInfo {

    /**
     * One shared instance with zero figures and an empty title, which can be shared because no
     * field ever changes.
     */
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int serverStatus;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    private TrackInfo(int currentListeners, int serverStatus, int peakListeners, int maxListeners,
                      int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.serverStatus = serverStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** No figures: the track is shown with its own title only. */
    static TrackInfo empty() {
        return EMPTY;
    }

    /**
     * Reads a 7.html page, "&lt;html&gt;&lt;body&gt;7,1,11,32,6,128,Song, with a comma&lt;/body&gt;&lt;/html&gt;".
     * NumberFormatException or IllegalArgumentException when the page holds no such figures.
     */
    static TrackInfo parse(String html) {
        // Removes everything between angle brackets, tags included, and trims, so only the comma
        // list is left.
        String body = html.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 keeps commas inside the title: "7,1,11,32,6,128,Song, with a comma"
        // splits into six numbers and "Song, with a comma".
        String[] fields = body.split(",", 7);
        // Fewer than seven parts means the page has fewer than six commas.
        if (fields.length < 7) {
            throw new IllegalArgumentException("Not a 7.html page: " + body);
        }
        // Each number is trimmed first, so "7, 1" parses; a non-numeric field throws
        // NumberFormatException.
        return new TrackInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getServerStatus() {
        return serverStatus;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getBitrate() {
        return bitrate;
    }

    String getSongTitle() {
        return songTitle;
    }
}
