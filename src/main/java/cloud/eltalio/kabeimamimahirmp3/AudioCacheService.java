/*
 * Android service that owns an in-memory audio cache map and exposes it through the CacheManager
 * methods, each delegating to the map or returning a neutral value when the map is null. Commands
 * arrive as intents in onStartCommand and lead to downloads, deletions, and saving or loading the
 * map through separate AudioCacheSaver, AudioCacheLoader and FileDownloader services. Their
 * results come back as broadcasts to three receivers registered in onCreate, which update the
 * package-private fields here directly and re-broadcast AudioCache events. One save and one load
 * are tracked at a time, and onDestroy saves the map to currentFile.
 */
package cloud.eltalio.kabeimamimahirmp3;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheManager {

    /**
     * Backing map for every CacheManager call; it is null after onDestroy and is replaced by the
     * loader receiver when a load completes.
     */
    CacheManager cache;
    /**
     * saving and savingFile track the save in progress; savingFile is "" when idle and makes
     * startSaving ignore a second request for the same name.
     */
    boolean saving;
    String savingFile;
    /**
     * loading and loadingFile track the load in progress in the same way as the save fields.
     */
    boolean loading;
    String loadingFile;
    /**
     * File the current map was loaded from; while it is "", requestCache loads directly instead of
     * saving first.
     */
    String currentFile;
    /**
     * File asked for by requestCache while the current map is being saved; "" when none, and it is
     * loaded once the saver reports back.
     */
    String pendingFile;
    CacheListener callback;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    
    private final Handler handler = new Handler();

    /**
     * Both names start as "" so the length checks in requestCache and the receivers treat them as
     * unset.
     */
    public AudioCacheService() {
        super();
        this.currentFile = "";
        this.pendingFile = "";
        this.cache = new AudioCacheMap();
    }
    
    /**
     * Each query delegates to the map and, when the map is null (as after onDestroy), returns
     * false, "", -1, NONE or an empty item instead.
     */
    @Override
    public final boolean contains(String uri) {
        return (cache != null) ? cache.contains(uri) : false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }
    
    @Override
    public final boolean isCached(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }
    
    @Override
    public final String getCacheFolder() {
        return (cache != null) ? cache.getCacheFolder() : "";
    }

    @Override
    public final int getProgress(String uri) {
        return (cache != null) ? cache.getProgress(uri) : -1;
    }

    @Override
    public final CacheStatus getStatus(String uri) {
        return (cache != null) ? cache.getStatus(uri) : CacheStatus.NONE;
    }

    @Override
    public final String getPath(String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    @Override
    public final String getFileName(String uri) {
        return (cache != null) ? cache.getFileName(uri) : "";
    }

    @Override
    public final String createTargetPath(String uri) {
        return (cache != null) ? cache.createTargetPath(uri) : "";
    }

    /**
     * Only stores the listener in callback; the map's own listener is left unchanged.
     */
    @Override
    public final void setListener(CacheListener listener) {
        this.callback = listener;
    }
    
    /**
     * The setters do nothing when the map is null.
     */
    @Override
    public final void setProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setProgressStatus(String uri, int value, CacheStatus status) {
        if (cache != null) {
            cache.setProgressStatus(uri, value, status);
        }
    }

    @Override
    public final void setStatus(String uri, CacheStatus status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }
    
    @Override
    public final void setCached(String uri, boolean cached) {
        if (cache != null) {
            cache.setCached(uri, cached);
        }
    }

    @Override
    public final void setPath(String uri, String path) {
        if (cache != null) {
            cache.setPath(uri, path);
        }
    }

    @Override
    public IBinder onBind(Intent i) {
        // Each bind returns a new LocalBinder wrapping this service.
        return new LocalBinder(this);
    }

    @Override
    public void onCreate() {        
        // A missing or EMPTY map is replaced so that the map is non-null before the listener is
        // attached and the receivers are registered.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }

        // Changes in the map are reported to a CacheMapListener holding this service.
        cache.setListener(new CacheMapListener(this));
        
        // Each receiver is created and registered only while its field is null, so a set field
        // prevents a second registration.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.CANCELLED");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver(this);
            if (this.downloaderReceiver != null) {
                registerLocalReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver(this);
            if (this.saverReceiver != null) {
                registerLocalReceiver(this.saverReceiver, filter);
                // The save state is reset together with registering its receiver, so no save
                // starts out marked as in progress.
                this.saving = false;
                this.savingFile = "";
            }    
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("cloud.eltalio.kabeimamimahirmp3.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver(this);
            if (this.loaderReceiver != null) {
                registerLocalReceiver(this.loaderReceiver, filter);
                this.loading = false;
                this.loadingFile = "";
            }    
        }        
    }

    /**
     * From TIRAMISU on, the receivers are registered as not exported, so broadcasts sent by other
     * apps do not reach them; older versions take no such flag.
     */
    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action; START only brings the service up.
        String action = intent.getAction();
        if (action.equals("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.START")) {
            // do nothing
        } else if (action.equals("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.SAVE_CACHE")) {
            // Save and load fall back to the default cache file name when FILENAME is missing or
            // empty.
            String f = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            if (f == null || f.length() == 0) {
                f = "cloud.eltalio.kabeimamimahirmp3_cache.dat";
            }
            startSaving(f);
            
        } else if (action.equals("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.LOAD_CACHE")) {
            String f = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME");
            if (f == null || f.length() == 0) {
                f = "cloud.eltalio.kabeimamimahirmp3_cache.dat";
            }
            startLoading(f);
        } else if (action.equals("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent.
            boolean overwrite = intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", false);
            download(uri, overwrite, autoPlay);
        } else if (action.equals("cloud.eltalio.kabeimamimahirmp3.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI");
            deleteItem(uri);
        }
        // START_NOT_STICKY means the system does not recreate the service to redeliver these
        // commands after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not handle the
        // saver's reply to it.
        if (this.downloaderReceiver != null) {
            unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.saving = false;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loading = false;
            this.loadingFile = "";
        }

        // No save happens if no file was ever loaded, because startSaving rejects the empty
        // currentFile.
        startSaving(this.currentFile);

        // The map's listener is detached and the field nulled after the map has been put into the
        // save intent; from here on the CacheManager methods return their defaults.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public boolean onUnbind(Intent i) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    // Saves the current cache first when another cache file is requested.
    public final void requestCache(String f) {
        // Example: with currentFile "a.dat", requestCache("b.dat") sets pendingFile to "b.dat" and
        // saves "a.dat", and the saver receiver then loads "b.dat". With no current file the load
        // starts at once, and asking for "a.dat" again only clears pendingFile.
        if (f == null || f.length() <= 0) {
            return;
        }
        if (this.currentFile == null || this.currentFile.length() == 0) {
            startLoading(f);
        } else if (!f.equals(this.currentFile)) {
            this.pendingFile = f;
            startSaving(this.currentFile);
        } else {
            // no need to swap caches
            this.pendingFile = "";
        }
    }

    /**
     * Returns false and does nothing when there is no map, the URI is empty, no network is
     * reported or the item is not cached; otherwise it returns true, even when the path is empty
     * and nothing changes.
     */
    public final boolean deleteItem(String uri) {
        if (cache == null || uri == null || uri.length() <= 0 || !NetworkUtil.isNetworkAvailable() || !cache.isCached(uri)) {
            return false;
        }
        String path = cache.getPath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // An existing file is removed by a FileDeleteTask whose DeleteCallback gets the URI
            // and path; a file that is already gone is just marked uncached and READY here.
            if (file.exists()) {
                FileDeleteTask task = new FileDeleteTask(new DeleteCallback(this, uri, path));
                task.execute(path);
            } else {
                cache.setCached(uri, false);
                cache.setStatus(uri, CacheStatus.READY);
            }
        }
        return true;
    }

    public final void cancelDownload(String uri) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return;
        }
        // Any other status sends nothing, so cancelling an idle or finished item has no effect.
        CacheStatus status = cache.getStatus(uri);
        // A QUEUED or DOWNLOADING item is sent a cancel; the downloader drops a queued one unfetched.
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING) {
            // The cancel goes to the FileDownloader service as a CANCEL action with the URI.
            Intent i = new Intent("cloud.eltalio.kabeimamimahirmp3.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
            startService(i);
        }
    }
    
    /**
     * Returns true when the file is already present or a download was handed to FileDownloader,
     * and false for no map, an empty URI or no network.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {
        if (cache == null || uri == null || uri.length() <= 0) {
            return false;
        }
        
        // Without overwrite, a cached item whose file still exists is answered at once with
        // ALREADY_IN_CACHE, carrying the path and autoPlay; a cached entry whose file is gone
        // falls through to a fresh download.
        if (!overwrite && this.cache.isCached(uri)) {
            String path = this.cache.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                this.cache.setStatus(uri, CacheStatus.READY);
                Intent i = new Intent();
                i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
                i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", path);
                i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", autoPlay);
                sendBroadcast(i);
                return true;
            }
        }
                
        // The network check comes after the cache check, so files already present are served
        // offline.
        if (!NetworkUtil.isNetworkAvailable()) {
            return false;
        }

        // The status becomes QUEUED before the downloader starts; the downloader receiver later
        // moves it to DOWNLOADING, DOWNLOADED, CANCELLED or ERROR.
        this.cache.setStatus(uri, CacheStatus.QUEUED);

        File dirObj = new File(this.cache.getCacheFolder());
        // mkdirs creates the cache folder and any missing parents.
        dirObj.mkdirs();
        
        // The target path is stored in the map first and then read back from it for TO_PATH.
        String path = this.cache.createTargetPath(uri);
        this.cache.setPath(uri, path);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
        intent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", this.cache.getPath(uri));
        // The downloader asks for audio and is told to reject text/html responses.
        intent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false; the caller's overwrite flag only decides
        // whether the cache shortcut above is skipped.
        intent.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("cloud.eltalio.kabeimamimahirmp3.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(intent);
        return true;
    }

    /**
     * Generic error with an empty FILE extra; broadcastFileError and broadcastErrorMessage use the
     * same action with a file name, and broadcastErrorMessage also adds a message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE", "");
        sendBroadcast(i);    
    }
    
    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        sendBroadcast(i);    
    }

    final void broadcastFileError(String filename) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE", filename);
        sendBroadcast(i);    
    }
    
    final void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        sendBroadcast(i);    
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        sendBroadcast(i);    
    }
    
    final void broadcastDeleted(String uri, String path) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", path);
        sendBroadcast(i);    
    }

    final void broadcastDownloading(String uri, String path) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", path);
        sendBroadcast(i);    
    }

    final void broadcastDownloaded(String uri, String path, boolean autoPlay) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FROM_URI", uri);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.TO_PATH", path);           
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUTOPLAY", autoPlay);           
        sendBroadcast(i);    
    }

    final void broadcastErrorMessage(String uri, String msg) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.ERROR_MESSAGE", msg);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE", uri);
        sendBroadcast(i);    
    }

    /**
     * The status travels as its enum name string.
     */
    final void broadcastStatusChange(String uri, CacheStatus status) {
        Intent i = new Intent();
        i.setAction("cloud.eltalio.kabeimamimahirmp3.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.STATUS", status.name());
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILE", uri);
        sendBroadcast(i);    
    }

    /**
     * Puts the map into the intent for AudioCacheSaver and marks the save in progress; an empty
     * name, a null map or a name already being saved does nothing. A different name replaces
     * savingFile, so the saver receiver applies only the newest save's reply.
     */
    final void startSaving(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.savingFile)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheSaver.class);
        // The cast needs an AudioCacheMap, which is what the constructor, onCreate and the loader
        // receiver put into the field.
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.AUDIO_CACHE", (AudioCacheMap)this.cache);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        this.saving = true;
        this.savingFile = filename;
        startService(i);
    }

    /**
     * Starts AudioCacheLoader unless the name is empty, the map is null or that name is already
     * loading; a different name replaces loadingFile so only its reply is accepted.
     */
    final void startLoading(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null || filename.equals(this.loadingFile)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("cloud.eltalio.kabeimamimahirmp3.extra.FILENAME", filename);
        this.loading = true;
        this.loadingFile = filename;
        startService(i);
        // Loading the pending file directly uses up the request, so a later save reply does not
        // load it again.
        if (filename.equals(this.pendingFile)) {
            this.pendingFile = "";
        }
    }
}
