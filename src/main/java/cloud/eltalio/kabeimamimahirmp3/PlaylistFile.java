/*
 * Moves a playlist to and from an app file as UTF-8 JSON text. write serializes the playlist given
 * to the constructor and adds a timestamp key. load reads the named file whole and parses it into
 * the json field and the timestamp, and Playlist's file constructor then reads that field. During
 * load, taskState goes to RUNNING and then to DONE or ERROR.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * A playlist as the JSON text of an app file, with the time it was saved.
 */
public class PlaylistFile {

    /** Set by the playlist manager while it reads or writes, and by a cancel. */
    volatile TaskState taskState = TaskState.PENDING;
    /** When the file was saved, in milliseconds since the epoch. */
    long timestamp;
    /**
     * Starts as an empty object, so reading json before a load finds no keys rather than null.
     */
    JSONObject json = new JSONObject();
    private Playlist playlist;
    private boolean empty;

    public PlaylistFile() {
    }

    /**
     * write serializes the playlist given here, so a file that is to be written is built with this
     * constructor.
     */
    public PlaylistFile(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Writes the playlist, stamped with the current time. */
    void write(DataOutputStream out) throws IOException {
        try {
            // Stamped before serializing, so the field and the written key hold the same value.
            timestamp = System.currentTimeMillis();
            json = playlist.toJson();
            json.put("timestamp", timestamp);
            // The caller owns the stream; this method neither closes it nor adds any framing
            // around the text.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e.getMessage());
        }
    }

    /** Reads the app file; FileNotFoundException when there is none. */
    void load(Context context, String filename) throws IOException {
        taskState = TaskState.RUNNING;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // try-with-resources closes the stream on success and on failure alike.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            // Reads 8 KB at a time until the end of the stream, then parses the whole text at
            // once.
            for (int count; (count = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, count);
            }
            // An empty file is not an error: json keeps its previous value, and callers check
            // isEmpty.
            empty = bytes.size() == 0;
            if (!empty) {
                json = new JSONObject(bytes.toString("UTF-8"));
                // optLong gives 0 when the key is missing.
                timestamp = json.optLong("timestamp");
            }
            taskState = TaskState.DONE;
        } catch (JSONException e) {
            taskState = TaskState.ERROR;
            // Parse failures are rethrown as IOException, so callers handle a single exception
            // type.
            throw new IOException(e.getMessage());
        } catch (IOException e) {
            // This also covers a missing file, so taskState is ERROR in that case too.
            taskState = TaskState.ERROR;
            throw e;
        }
    }

    /** Whether the file that was read held nothing. */
    boolean isEmpty() {
        return empty;
    }
}
