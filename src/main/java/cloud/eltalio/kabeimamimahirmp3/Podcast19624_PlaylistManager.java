/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread and reports each outcome as a broadcast. A load reads a PlaylistFile and keeps it only
 * when it has data, its task did not end in ERROR and it is young enough. An expand builds a new
 * Playlist from the current one plus four string-array resources, and a save writes the current
 * playlist to private app storage. The static currentPlaylist is published by loads and expands
 * and read by expands and saves, so either of those needs an earlier load, expand or
 * setCurrentPlaylist. Every status change is mirrored into shared preferences so other components
 * can poll it through readStatus and the is* helpers, while CANCEL intents take effect in
 * onStartCommand on arrival.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast19624_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared by every instance and outlives this service object within the
     * process; it is set by successful loads and expands or by setCurrentPlaylist, and read as the
     * input to expand and save requests.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread; it holds the expander from the latest expand so a cancel can
     * reach it.
     */
    private volatile PlaylistExpander playlistExpander;
    private volatile PlaylistFile playlistFile;
    /**
     * Set only by a CANCEL in onStartCommand, and checked after loading and before expanding on
     * the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * In-memory copy of the last value given to setStatus; broadcastError and the not-loaded
     * broadcast report this value, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Podcast19624_PlaylistManager() {
        super("Podcast19624_PlaylistManager");
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a Playlist only for a non-empty, non-errored file within the age limit, otherwise
     * null with the reason left in the status: STALE, NOT_FOUND or ERROR_LOADING. An empty or
     * errored file returns null without touching the status, and a maxAgeInMilliseconds of zero or
     * less turns the age check off.
     */
    private Playlist loadPlaylist (final String filename, final long maxAgeInMilliseconds) {
        Playlist playlist = null;

        // Kept in the field rather than a local so onStartCommand can mark it CANCELLED during the
        // load and onHandleIntent can test isEmpty afterwards.
        playlistFile = new PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the load, so the age is measured from when the request began rather
                // than when reading finished.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isEmpty() || playlistFile.taskState == TaskState.ERROR) {
                    playlist = null;
                } else {
                    // Example with the one-day default of 86400000 ms: a file stamped 90000 ms ago
                    // is fresh, one stamped 90000000 ms ago is stale, and a negative age
                    // (timestamp later than now) also counts as stale unless the check is off.
                    final long fileAge = now - playlistFile.timestamp;
                    if (maxAgeInMilliseconds <= 0 || (fileAge >= 0 && fileAge <= maxAgeInMilliseconds)) {
                        playlist = new Playlist(playlistFile, this, (byte) 0);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        // stale
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (FileNotFoundException fnfe) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the general one or it would never run.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reads the status last persisted by setStatus, so any component with a ContextWrapper can see
     * this service's progress; UNKNOWN is returned when nothing has been stored yet. valueOf
     * throws if the stored name matches no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus (final ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences statusPrefs = context.getSharedPreferences
                ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            if (statusPrefs.contains("STATUS")) {
                playlistStatus = PlaylistStatus.valueOf
                        (statusPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return playlistStatus;
    }


    static void setCurrentPlaylist (Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * Writes playlist to filename in private storage, then sets SAVED and broadcasts
     * PLAYLIST_SAVED. A null playlist, a null or empty filename, or any I/O failure ends at
     * ERROR_SAVING plus an error broadcast; the early return is what keeps a successful save off
     * that path.
     */
    private void savePlaylist (final Playlist playlist,
                               final String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistFile(playlist);
            try {
                if (playlistFile != null) {
                    DataOutputStream out = null;
                    // The task state reads RUNNING while writing; on failure it becomes ERROR and
                    // the exception is rethrown so the outer catch turns it into ERROR_SAVING.
                    playlistFile.taskState = TaskState.RUNNING;

                    try {
                        // MODE_PRIVATE replaces any existing file of this name instead of
                        // appending to it.
                        out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                        playlistFile.write(out);
                        playlistFile.taskState = TaskState.DONE;

                    } catch (IOException ioe) {
                        playlistFile.taskState = TaskState.ERROR;
                        throw ioe;
                    } finally {
                        if (out != null) {
                            // If flushing or closing throws, that also reaches the outer catch, so
                            // a failed final write counts as a failed save. The stream is closed
                            // even when the flush fails.
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    setStatus(PlaylistStatus.SAVED);

                    // Notify activities that a playlist was saved
                    final Intent notifyIntent = new Intent();
                    // Sent only after the write, flush and close all succeeded; receivers get the
                    // filename that was written.
                    notifyIntent.setAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    notifyIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", filename);

                    sendBroadcast(notifyIntent);
                }
                // Reached only after a successful save; returning here keeps the shared error
                // lines below for the failure paths.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the field and persists the status name under STATUS with a synchronous commit, so a
     * readStatus call made after this returns sees the new value.
     */
    private void setStatus (final PlaylistStatus statusArg) {
        status = statusArg;
        SharedPreferences statusPrefs = getSharedPreferences
                ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager", Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor statusPrefsEditor = statusPrefs.edit();
            if (statusPrefsEditor != null) {
                statusPrefsEditor.putString("STATUS", statusArg.name());
                statusPrefsEditor.commit();
            }
        }
    }


    /**
     * Sends the ERROR broadcast with the current status name and, only when non-null, the filename
     * and playlist id; each caller decides which of the two it passes.
     */
    private void broadcastError (final String filename, final String playlistId) {
        final Intent errorIntent = new Intent();

        errorIntent.setAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        // broadcast it!
        sendBroadcast(errorIntent);
    }


    static boolean isExpanding (ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * EXPANDING counts as loading here and as saving in isSaving, so a caller polling either
     * helper treats an expand as busy.
     */
    static boolean isLoading (ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Both helpers read the persisted status, so they reflect the last setStatus written, not this
     * object's field.
     */
    static boolean isSaving (ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public void onDestroy() {
        // A save in progress is left untouched; otherwise only PENDING or RUNNING file tasks are
        // flagged, so DONE and ERROR results are kept.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.taskState == TaskState.PENDING ||
                playlistFile.taskState == TaskState.RUNNING) {
                playlistFile.taskState = TaskState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()){
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // LOAD reads FILENAME and MAX_AGE_MILLISECS and ends in exactly one broadcast: ERROR
            // for a missing name or a cancel, PLAYLIST_LOADED after replacing the current
            // playlist, or PLAYLIST_NOT_LOADED carrying the status that explains why.
            if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.LOAD".equals(action)) {
                // Load a playlist and check whether it has expired

                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day.
                final long maxAgeInMilliSecs = intent.getLongExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist theLoadedPL;

                // Validate the filename
                if (filename == null || "".equals(filename)) {
                    theLoadedPL = null;
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // An empty file is routed to CANCELLED_LOADING here rather than to
                    // PLAYLIST_NOT_LOADED, and so is a load that follows an expand whose expander
                    // was cancelled.
                    theLoadedPL = loadPlaylist(filename, maxAgeInMilliSecs);
                    // Check if we should continue
                    if (cancelRequested ||
                        playlistFile != null && playlistFile.isEmpty() ||
                        playlistExpander != null && playlistExpander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (theLoadedPL != null) {
                            // loaded the playlist from file, no need to expand ... broadcast it
                            if (theLoadedPL != null) {
                                // Notify activities that a playlist was loaded
                                final Intent notifyIntent = new Intent();
                                notifyIntent.setAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // Only a successful load replaces currentPlaylist; failed or stale
                                // loads keep the previous one.
                                currentPlaylist = theLoadedPL;

                                // Add filename to the intent
                                notifyIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(notifyIntent);
                            }

                        } else {
                            // Broadcast that we didn't load it
                            final Intent notifyIntent = new Intent();
                            notifyIntent.setAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the file task was in ERROR.
                            notifyIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.STATUS", status.name());
                            notifyIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(notifyIntent);
                        }
                    }
                }

            } else if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND needs a current playlist; it copies that playlist's metadata into a
                // PlaylistExpander, adds tracks from four string-array resource ids passed as
                // extras, makes the result current and can save it straight away.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist p = currentPlaylist;
                if (p != null) {
                    final String playlistId = p.getId();
                    final int filesResourceId = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResourceId = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descsResourceId = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int mediaTypesResourceId = intent.getIntExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String saveFilename = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME");
                    // An empty FILENAME turns saving off; a missing one (null) does not, and
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = "".equals(saveFilename) ? false :
                                                       intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Now expand the playlist
                    Playlist expandedPlaylist = null;

                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, p.getId());
                    } else {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a CANCEL arriving on the main
                            // thread during the build can call cancel on it.
                            playlistExpander = new PlaylistExpander(p.getId(), p.getTitle());
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(filesResourceId);
                                final String[] titles = resources.getStringArray(titlesResourceId);
                                final String[] descs = resources.getStringArray(descsResourceId);
                                final String[] types = resources.getStringArray(mediaTypesResourceId);
                                expandedPlaylist = playlistExpander.withDescription(p.getDescription())
                                                                   .withAuthor(p.getAuthor())
                                                                   .withCategory(p.getCategory())
                                                                   .withImageUrl(p.getImageUrl())
                                                                   .addTracks(files, titles, descs, types)
                                                                   .build();
                            }
                        }
                    }

                    // Check whether the expansion was cancelled
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        // cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // Uses the id captured from the source playlist before the build, since no
                        // expanded playlist exists on this path.
                        broadcastError(null, playlistId);
                    } else {
                        // Expanded it!
                        if (expandedPlaylist != null) {
                            // Expanded and Broadcast
                            setStatus(PlaylistStatus.EXPANDED);
                            if (expandedPlaylist != null) {
                                // Notify activities that a playlist was expanded
                                final Intent notifyIntent = new Intent();
                                notifyIntent.setAction("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The expanded playlist replaces its source before
                                // PLAYLIST_EXPANDED is sent, so receivers calling
                                // getCurrentPlaylist see the new one.
                                currentPlaylist = expandedPlaylist;

                                // Add playlist id to the intent
                                notifyIntent.putExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());

                                sendBroadcast(notifyIntent);
                            }

                            // The save runs after the broadcast, so the status moves EXPANDED,
                            // SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, saveFilename);
                            }
                        } else {
                            // Reached when the expander was not cancelled but no playlist was
                            // built, for example when getResources returned null.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // @todo - should we load the playlist ourself???
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no current playlist there is nothing to expand, so neither a filename
                    // nor an id is sent.
                    broadcastError(null, null);
                }

            } else if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String saveFilename = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; if none has been loaded, expanded or set
                // yet, savePlaylist reports ERROR_SAVING.
                Playlist playlistToSave = currentPlaylist;
                savePlaylist(playlistToSave, saveFilename);

            } else if ("cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.CANCEL".equals(action)) {
                // This gets handled by onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, so a CANCEL acts at once instead
        // of waiting behind the intent being handled; it flags the shared file task and expander,
        // then stops the service.
        if (intent != null && "cloud.eltalio.kabeimamimahirmp3.Podcast19624.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelRequested = true;
            if (playlistFile != null)
                playlistFile.taskState = TaskState.CANCELLED;

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // CANCEL intents are still passed on and queued, and onHandleIntent does nothing for them.
        return super.onStartCommand(intent, flags, startId);
    }
}
