package com.garsario.devatamil.audiosongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the in-memory audio cache and mediates
 * the downloading, updating, loading and saving.
 */

public class AudioCacheService extends Service implements CacheController {
    /**
     * This registry is shared by all instances and by static callers, keyed by cache file name. It
     * is created on first registration, so getCache returns null until then. ConcurrentHashMap
     * rejects null values, which is why a null map removes the entry instead.
     */
    private static Map<String, AudioCacheMap> caches;
    LocalBroadcastManager localBroadcastManager;

    String currentFileName = ""; // current cache file name

    private String loadingFileName;
    private int activeDownloads;
    private String savingFileName;
    private long lastSavedTime;
    private long lastUpdateTime;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private Set<String> pendingDownloads;
    private String pendingLoadName = "";
    private CacheController.CacheStatusListener externalListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Forwards deletions reported by the map as DELETED, or as ERROR with a message naming the
     * path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (name, path, success) -> {
        if (success)
            broadcastDeleted(name, path);
        else
            broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
    };

    AudioCacheMap cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

    /**
     * Every status change of the current map passes through here. It moves lastUpdateTime forward,
     * so isSaveNeeded() stays true until a save finishes after this moment.
     */
    private CacheController.CacheStatusListener cacheStatusListener = (file, status) -> {
        // this service is the main cache status listener
        lastUpdateTime = System.currentTimeMillis();

        // notify UI thread
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.STATUS_CHANGE";
        final String extraStatus = "com.garsario.devatamil.audiosongs.extra.STATUS";
        final String extraFile = "com.garsario.devatamil.audiosongs.extra.FILE";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraStatus, status.name());
        intent.putExtra(extraFile, file);
        localBroadcastManager.sendBroadcast(intent);

        // The external listener, if one is set, is told after the local broadcast.
        if (externalListener != null)
            externalListener.onStatusChange(file, status);
    };

    /**
     * Every map created by this service starts with this capacity of 1024.
     */
    static int defaultCapacity() {
        return 1024;
    }

    /**
     * Notifies user that we started downloads
     */
    private void showForegroundNotification(Notification n) {
        // show a standard notification so user knows we started downloads
        activeDownloads++;
        // Every call uses the same notification id, so repeated downloads update one notification
        // instead of adding more. PROGRESS updates reuse this id through NotificationManager.
        startForeground(R.id.audio_download_notification, n);
    }

    /**
     * Registers a cache for given name
     */
    public static void registerCache(String cacheName, AudioCacheMap cacheMap) {
        // Null or empty names are ignored and leave the registry unchanged.
        if (cacheName==null || cacheName.length()<=0)
            return;

        if (caches==null)
            caches = new ConcurrentHashMap<>();
        if (caches==null)
            return;

        if (cacheMap!=null)
            caches.put(cacheName, cacheMap);
        else
            caches.remove(cacheName);
    }

    /**
     * Updates shared preferences in the given context so we store that the file was not found
     */
    private static void markNotFound(Context receiverContext, String mergeFileName) {
        // Records the flag as the boolean "notfound_<name>" in the private preferences file
        // "AudioCacheService". apply() writes asynchronously.
        if (mergeFileName == null || mergeFileName.length() <= 0)
            return;


        // mark the file as not found in preferences
        SharedPreferences sp = receiverContext.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (sp == null)
            return;

        SharedPreferences.Editor spe = sp.edit();
        if (spe == null)
            return;

        spe.putBoolean("notfound_" + mergeFileName, true);
        spe.apply();
    }

    /**
     * Starts the cache saver for given file name and cache pair
     */
    private void startSaving(String name, AudioCacheMap map) {
        if (name==null || name.length()<=0)
            return;
        if (map==null)
            return;
        // A save of the same name that is still running is not started twice. savingFileName is
        // cleared only by the saver's SAVED, CANCELLED or ERROR broadcast.
        if (name.equals(savingFileName)) // already in process
            return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered by name before the saver starts, so it can be found with
        // getCache(name) while saving.
        registerCache(name, map);
        intent.putExtra("com.garsario.devatamil.audiosongs.extra.FILENAME", name);
        savingFileName = name;
        // start foreground service so it does not get killed
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * @return Cache for given file name if registered, otherwise null
     */
    public static AudioCacheMap getCache(String name) {
        if (name==null || name.length()<=0)
            return null;
        if (caches==null)
            return null;

        // return existing if there is one
        return caches.get(name);
    }

    private void saveCurrentIfChanged() {
        if (!isSaveNeeded())
            return;

        startSaving(currentFileName, cacheMap);
    }

    private void broadcastAlreadyInCache(String fileFromUri, String fileToPath) {
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.ALREADY_IN_CACHE";
        final String extraFrom = "com.garsario.devatamil.audiosongs.extra.FROM_URI";
        final String extraTo = "com.garsario.devatamil.audiosongs.extra.TO_PATH";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFrom, fileFromUri);
        intent.putExtra(extraTo, fileToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * @return True if there is a need to save
     */
    private boolean isSaveNeeded() {
        // Example: an item changes at t=1000 and a save completes at t=1200, so no save is needed.
        // Another change at t=1300 makes a save needed again. Both times use the wall clock, so
        // both must be set with System.currentTimeMillis().
        return lastUpdateTime> lastSavedTime;
    }

    /**
     * @return Notification builder which we use to show notifications
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is kept and reused, so every download notification shares its title, icon
        // and ongoing flag. Only the text and progress change per update.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            ).setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Adds given item to pending downloads list
     */
    private void addPendingDownload(String fileName) {
        // keep note of the downloads so we can change notification or
        // stop the service when we download or cancel everything

        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        // ArraySet ignores duplicates, so each URI is held once however often it is added.
        pendingDownloads.add(fileName);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one used in getNotificationBuilder().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The field initializer already created a map; this only replaces a null or EMPTY one.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);

        // register for cache status change
        cacheMap.statusListener = cacheStatusListener;

        // register callback for download event so we can match
        // audio cache file name tag with current file name
        if (downloaderReceiver == null) {
            // Each receiver is created and registered once; onDestroy unregisters it and sets it
            // back to null.
            IntentFilter filter = new IntentFilter("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        // register callback for SAVE event so we can handle it when it occurs
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any save name left from before, so the first save request is not mistaken
                // for a running one.
                savingFileName = "";
            }
        }

        // register callback for LOAD event so we can handle it when it occurs
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Same reset for the load name, so the first loadFile call is not skipped.
                loadingFileName = "";
            }
        }

        // register callback for SET_DOWNLOADED event so we can handle it when it occurs
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Receivers are unregistered before the final save. The outcome of that save is therefore not
     * handled by this instance, and lastSavedTime is not updated.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save cache changes
        saveCurrentIfChanged();

        // Listeners are detached because this map may still sit in the static registry. Later
        // changes to it must not call into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        // All item accessors check cacheMap for null and return empty defaults after this.
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.garsario.devatamil.audiosongs.AudioCache.action.START")) {
            // service start, so nothing for us to do here
            // onCreate does all the work
        } else if (action.equals("com.garsario.devatamil.audiosongs.AudioCache.action.SAVE_CACHE")) {
            // save cache changes
            String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
            // An empty name falls back to the current file name. If both are empty, startSaving
            // ignores the request.
            if (name == null || name.length() <= 0) {
                // use the current file name if argument is empty
                if (currentFileName != null && currentFileName.length() > 0)
                    name = currentFileName;
            }
            // ONLY_IF_CHANGED skips the save when nothing has changed since the last completed
            // save. Without it the save always starts.
            boolean onlyIfChanged = intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isSaveNeeded())
                saveCache(name);
        } else if (action.equals("com.garsario.devatamil.audiosongs.AudioCache.action.LOAD_CACHE")) {
            // load cache
            String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
            // Same fallback as SAVE_CACHE; an empty result is ignored by loadFile.
            if (name == null || name.length() <= 0) {
                // use the current file name if argument is empty
                if (currentFileName != null && currentFileName.length() > 0)
                    name = currentFileName;
            }
            loadFile(name);
        } else if (action.equals("com.garsario.devatamil.audiosongs.AudioCache.action.SET_ITEM")) {


        } else if (action.equals("com.garsario.devatamil.audiosongs.AudioCache.action.DOWNLOAD")) {
            download(
                    intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI"),
                    intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY_INTENT")
            );
        } else if (action.equals("com.garsario.devatamil.audiosongs.AudioCache.action.DELETE")) {
            deleteItem(intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI"));
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated and the pending
        // commands are not redelivered.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // user swiped app from recents
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind for clients that bind later.
        return true;
    }


    final void saveCache(String name) {
        // save map
        startSaving(name, cacheMap);
    }

    public final void setItemProgress(String fromUri, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(fromUri, progress);
    }

    public final void setItemProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setProgressAndStatus(fromUri, progress, status);
    }

    public final void setItemStatus(String fromUri, CacheItem.Status status) {
        if (cacheMap != null)
            cacheMap.setStatus(fromUri, status);
    }

    final void broadcastDownloaded(String fileFromUri, String fileToPath) {
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.DOWNLOADED";
        final String extraFrom = "com.garsario.devatamil.audiosongs.extra.FROM_URI";
        final String extraTo = "com.garsario.devatamil.audiosongs.extra.TO_PATH";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFrom, fileFromUri);
        intent.putExtra(extraTo, fileToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Opens cache for given file name
     *
     * @param name  Name of the stored cache file
     * @param merge Use this if we are calling from loader to merge changes so far with saved cache
     */
    final void openCache(String name, boolean merge) {
        // Without a registered map a new empty one becomes current at once, and the stored file is
        // loaded in the background. Its items arrive later through the LOADED broadcast, which
        // calls back here with merge=true.
        AudioCacheMap m = getCache(name);
        if (m == null) {
            // create a new map
            cacheMap = new AudioCacheMap(defaultCapacity(), deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCache(name, cacheMap);
            loadFile(name);    // triggers file load to add any items found in the stored file
        } else {
            // switch into this map
            m.deleteListener = deleteListener;
            m.statusListener = cacheStatusListener;
            // Changes are copied into m before the switch; the old map is not copied back from.
            if (merge && cacheMap != null && m != cacheMap) {
                // merge by copying current map into this map
                // this happens when loading result is delayed and
                // user works on current map before the map is loaded
                // so we update new map with these changes
                m.merge(cacheMap);
            }

            cacheMap = m;
        }

        // currentFileName is set last in both branches. Download tags and LOADED filtering compare
        // against it, so it must name the map that is now current.
        currentFileName = name;
    }

    public final boolean download(String fileFromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayAction) {
        // A URI already in pendingDownloads is not requested again. Returning true tells the
        // caller the download is already under way.
        if (isDownloading(fileFromUri))
            return true;

        if (cacheMap != null && fileFromUri != null && fileFromUri.length() > 0) {
            // make sure file is not downloaded
            if (!overwrite && cacheMap.isCached(fileFromUri)) {
                String fileToPath = cacheMap.getPath(fileFromUri);
                File fp = new File(fileToPath);
                if (fp.exists()) {
                    cacheMap.setStatus(fileFromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fileFromUri, fileToPath);
                    return true;
                }
            }

            // Returns false when there is no connection. The foreground notification is shown
            // only below, where a download is sent, as each finished download takes one back.
            if (!ConnectivityChecker.isAvailable())
                return false;

            // show a standard notification so user knows we started downloads
            Notification n = getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForegroundNotification(n);

            // add downloading flag
            cacheMap.setStatus(fileFromUri, CacheItem.Status.QUEUED);

            // make sure cache directory exists
            File df = new File(cacheMap.getDirectory());
            df.mkdirs();

            // generate a file name and add to cache
            String fileToPath = cacheMap.generateFileName(fileFromUri);
            cacheMap.setPath(fileFromUri, fileToPath);

            // start a service to download this file
            Intent downloadIntent = new Intent(this, FileDownloader.class);
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI", fileFromUri);
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.TO_PATH", cacheMap.getPath(fileFromUri));
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.ACCEPT_HEADER", "audio/*");
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY", autoPlay);
            // The download is tagged with the cache that was current when it started.
            // FileDownloaderReceiver uses the tag to tell whether a result still belongs to the
            // cache in use.
            String cacheName = currentFileName;
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.AUDIO_CACHE_FILENAME", cacheName);
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayAction != null)
                downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY_INTENT", autoPlayAction);
            downloadIntent.putExtra("com.garsario.devatamil.audiosongs.extra.OVERWRITE", false); // because picking new name above
            ArrayList<String> unacceptableTypes = new ArrayList<String>();
            unacceptableTypes.add("text/html");    // we don't want html files
            downloadIntent.putStringArrayListExtra("com.garsario.devatamil.audiosongs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

            startService(downloadIntent);

            // The URI is added to the set after the request is sent. DOWNLOADING adds it again,
            // and the set keeps it only once.
            addPendingDownload(fileFromUri);

            return true;
        }

        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0)
            return;
        // Only one load per file name at a time. loadingFileName is cleared by the loader's
        // LOADED, CANCELLED, FILE_NOT_FOUND or ERROR handling.
        if (fileName.equals(loadingFileName)) // if loader is running, we do not need another one
            return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.garsario.devatamil.audiosongs.extra.FILENAME", fileName);
        loadingFileName = fileName;
        startService(intent);

        if (fileName.equals(pendingLoadName))
            pendingLoadName = "";
    }

    final void broadcastDeleted(String fileFromUri, String fileToPath) {
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.DELETED";
        final String extraFrom = "com.garsario.devatamil.audiosongs.extra.FROM_URI";
        final String extraTo = "com.garsario.devatamil.audiosongs.extra.TO_PATH";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFrom, fileFromUri);
        intent.putExtra(extraTo, fileToPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemCached(String itemFileName, boolean cached) {
        if (cacheMap != null)
            cacheMap.setCached(itemFileName, cached);
    }

    final void broadcastError() {
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.ERROR";
        final String extraFile = "com.garsario.devatamil.audiosongs.extra.FILE";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFile, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String fileFromUri, String errorMessage) {
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.ERROR";
        final String extraMessage = "com.garsario.devatamil.audiosongs.extra.ERROR_MESSAGE";
        final String extraFile = "com.garsario.devatamil.audiosongs.extra.FILE";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraMessage, errorMessage);
        intent.putExtra(extraFile, fileFromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    final boolean isDownloading(String fileFromUri) {
        return pendingDownloads != null && fileFromUri != null && pendingDownloads.contains(fileFromUri);
    }

    public final boolean startDownload(String fileFromUri) {
        return download(fileFromUri, false, false, null);
    }

    /**
     * Returns true once the item qualifies for deletion, before the file is actually removed. The
     * real outcome arrives as a DELETED broadcast or an ERROR message.
     */
    public final boolean deleteItem(final String fileFromUri) {
        if (cacheMap != null && fileFromUri != null && fileFromUri.length() > 0
                && ConnectivityChecker.isAvailable() && cacheMap.isCached(fileFromUri)) {
            final String fileToPath = cacheMap.getPath(fileFromUri);
            if (fileToPath != null && fileToPath.length() > 0) {
                // When the file exists it is deleted in the background. The item is marked
                // uncached only when the delete succeeds.
                if (new File(fileToPath).exists()) {
                    // delete the file in background and update the map when done; the map is
                    // kept here, as cacheMap is null once the service is destroyed
                    final AudioCacheMap map = cacheMap;
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean success) {
                            if (success) {
                                map.setCached(fileFromUri, false);
                                map.setStatus(fileFromUri, CacheItem.Status.READY);
                                broadcastDeleted(fileFromUri, fileToPath);
                                return;
                            }
                            broadcastErrorMessage(fileFromUri,
                                    getString(R.string.unable_to_delete_file, fileToPath));
                        }
                    }).execute(new String[] { fileToPath });
                } else {
                    cacheMap.setCached(fileFromUri, false);
                    cacheMap.setStatus(fileFromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final CacheItem getItem(String fileFromUri) {
        if (cacheMap != null)
            return cacheMap.getItem(fileFromUri);
        // Without a map, an empty item is returned instead of null.
        return CacheItem.empty();
    }

    public final boolean containsItem(String fileFromUri) {
        if (cacheMap != null)
            return cacheMap.contains(fileFromUri);
        return false;
    }

    public final boolean isItemCached(String fileFromUri) {
        if (cacheMap != null)
            return cacheMap.isCached(fileFromUri);
        return false;
    }

    public final String getItemPath(String fileFromUri) {
        if (cacheMap != null)
            return cacheMap.getPath(fileFromUri);
        return "";
    }

    public final String getItemFileName(String fileFromUri) {
        if (cacheMap != null)
            return cacheMap.getFileName(fileFromUri);
        return "";
    }

    final void broadcastLoaded(String fileName) {
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.LOADED";
        final String extraFile = "com.garsario.devatamil.audiosongs.extra.FILENAME";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFile, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        // notify UI thread
        final String action = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.CANCELLED";
        final String extraFile = "com.garsario.devatamil.audiosongs.extra.FILENAME";
        Intent intent = new Intent();
        intent.setAction(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extraFile, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * This receiver is called whenever we save cache from memory to file
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
                // Results for any other file name come from a saver this instance did not start,
                // and are ignored.
                if (fileName == null || !fileName.equals(savingFileName))
                    return; // this was not the instance we started

                // Recording the save time clears isSaveNeeded() until the next status change.
                lastSavedTime = System.currentTimeMillis();

                // notify UI thread
                final String action2 = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.SAVED";
                final String extraFile = "com.garsario.devatamil.audiosongs.extra.FILENAME";
                Intent intent2 = new Intent();
                intent2.setAction(action2);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(extraFile, fileName);
                localBroadcastManager.sendBroadcast(intent2);

                savingFileName = "";

                // All three saver outcomes end the save and then start a load that was deferred
                // while it ran.
                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    // Someone wanted to load a file while saving cache
                    // So we need to load that file since saving is done at this point
                    loadFile(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
                if (name == null || !name.equals(savingFileName))
                    return; // this was not the instance we started

                broadcastCancelled(name);

                savingFileName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    // Someone wanted to load a file while saving cache
                    // So we need to load that file since saving is done at this point
                    loadFile(pendingLoadName);
                    pendingLoadName = "";
                }
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
                if (name == null || !name.equals(savingFileName))
                    return; // this was not the instance we started

                broadcastError();

                savingFileName = "";

                if (pendingLoadName != null && pendingLoadName.length() > 0) {
                    // Someone wanted to load a file while saving cache
                    // So we need to load that file since saving is done at this point
                    loadFile(pendingLoadName);
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * This receiver is called whenever we update downloaded item in the memory map
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fileFrom = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.KEY");
                if (fileFrom == null || fileFrom.length() <= 0)
                    return;

                String fileTo = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.PATH");

                // start autoplay if needed
                if (intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY", false)) {
                    PendingIntent pi = intent.getParcelableExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY_INTENT");
                    if (pi != null) {
                        try {
                            pi.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // make sure this was what we were downloading
                if (!isDownloading(fileFrom)) {
                    broadcastDownloaded(fileFrom, fileTo);
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileFrom);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                // notify UI
                broadcastDownloaded(fileFrom, fileTo);

                // The count is clamped at zero. At zero the cache is saved once and
                // stopForeground(true) also removes the notification.
                activeDownloads--;
                if (activeDownloads <= 0) {
                    // so we save only when downloads are done
                    activeDownloads = 0;

                    saveCurrentIfChanged();

                    stopForeground(true);
                }
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fileFrom = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.KEY");
                if (fileFrom == null || fileFrom.length() <= 0)
                    return;

                // make sure this was what we were downloading
                if (!isDownloading(fileFrom)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileFrom);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    // so we save only when downloads are done
                    activeDownloads = 0;

                    saveCurrentIfChanged();

                    stopForeground(true);
                }
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fileFrom = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.KEY");
                if (fileFrom == null || fileFrom.length() <= 0)
                    return;

                // make sure this was what we were downloading
                if (!isDownloading(fileFrom)) {
                    return;
                }

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileFrom);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    // so we save only when downloads are done
                    activeDownloads = 0;

                    saveCurrentIfChanged();

                    stopForeground(true);
                }
            }
        }
    }

    /**
     * This receiver is called whenever we load from file to memory map
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
                if (name == null || name.length() <= 0)
                    return;

                // Merge branch: a stored cache named 'name' was loaded so its items can be folded
                // into the current map. The folded result becomes the current map, and the stored
                // file is removed so it is not merged twice.
                if (intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.MERGE_AND_DELETE", false)) {
                    // we have merged 'name' with current map,
                    // so we no longer need that file, so delete
                    if (name != null && name.length() > 0 && !name.equals(currentFileName)) {
                        AudioCacheMap m = getCache(name);
                        if (m == null)
                            return;

                        m.deleteListener = deleteListener;
                        m.statusListener = cacheStatusListener;

                        // switch into this map if it is not the one we are using
                        if (m != cacheMap && cacheMap != null) {
                            // merge by copying current map into this map
                            m.merge(cacheMap);
                        }

                        // make this current map
                        cacheMap = m;
                        // The merged map is registered under the current file name, so a later
                        // save or getCache(currentFileName) sees the merged items.
                        registerCache(currentFileName, cacheMap);

                        File fp = getFileStreamPath(name);
                        final String path = fp.getAbsolutePath();
                        if (fp.exists()) {
                            // delete the file
                            FileDeleter df = new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean success) {

                                }
                            });
                            df.execute(new String[] { path });
                        }

                        // since we are deleting, we need to update the shared preferences
                        // so file does not load again
                        markNotFound(AudioCacheService.this, name);

                        if (name != null && name.length() > 0 && caches != null)
                            caches.remove(name);

                        // Bumping lastUpdateTime makes isSaveNeeded() true, so the next save
                        // writes the merged items to the current file.
                        lastUpdateTime = System.currentTimeMillis();

                        // notify UI
                        broadcastLoaded(name);
                    }
                } else {
                    // open cache and load file
                    // if it is current cache name
                    if (!name.equals(currentFileName)) {
                        if (name.equals(loadingFileName))
                            loadingFileName = ""; // so we can start new one
                        return;
                    }
                    // merge=true keeps changes made to the temporary map while the load was
                    // running. Without it, items set during the load would be lost when the loaded
                    // map takes over.
                    openCache(name, true);

                    // if this is the load operation player wanted to do
                    // we no longer need to keep note of it
                    if (name.equals(pendingLoadName))
                        pendingLoadName = "";

                    lastUpdateTime = System.currentTimeMillis();

                    // notify UI
                    broadcastLoaded(name);

                    loadingFileName = ""; // so we can start new one
                }
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // load cancelled
                String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
                if (name == null || !name.equals(loadingFileName))
                    return; // this was not the instance we started

                broadcastCancelled(name);

                loadingFileName = ""; // so we can start new one
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // file does not exist
                String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");

                // if this was a merge, use shared prefs to keep note of it
                if (intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.MERGE_AND_DELETE", false)) {
                    // keep note of that
                    markNotFound(AudioCacheService.this, name);
                    return;
                }

                // loading error
                if (name == null || !name.equals(loadingFileName))
                    return; // this was not the instance we started

                broadcastError();

                loadingFileName = ""; // so we can start new one
            } else if ("com.garsario.devatamil.audiosongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // loading error
                String name = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FILENAME");
                // Errors during a merge load are dropped without clearing loadingFileName.
                if (intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.MERGE_AND_DELETE", false)) {
                    // ignore merge errors
                    return;
                }
                if (name == null || !name.equals(loadingFileName))
                    return; // this was not the instance we started

                broadcastError();

                loadingFileName = ""; // so we can start new one
            }
        }
    }

    /**
     * This receiver is called whenever we download and save a file
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isCurrentCache = false;
            String cacheName = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.AUDIO_CACHE_FILENAME");
            if (cacheName != null && cacheName.equals(currentFileName))
                isCurrentCache = true;

            if ("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // started download
                String fileFromUri = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI");
                if (fileFromUri == null || fileFromUri.length() <= 0)
                    return;

                // Events for other caches are still applied when the current map holds the same
                // URI.
                if (!isCurrentCache && !cacheMap.contains(fileFromUri))
                    return;

                String fileToPath = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.TO_PATH");

                cacheMap.setStatus(fileFromUri, CacheItem.Status.DOWNLOADING);

                // keep note of that we started that download
                addPendingDownload(fileFromUri);

                // notify UI
                final String action2 = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.DOWNLOADING";
                final String extraFrom = "com.garsario.devatamil.audiosongs.extra.FROM_URI";
                final String extraTo = "com.garsario.devatamil.audiosongs.extra.TO_PATH";
                Intent intent2 = new Intent();
                intent2.setAction(action2);
                intent2.addCategory(Intent.CATEGORY_DEFAULT);
                intent2.putExtra(extraFrom, fileFromUri);
                intent2.putExtra(extraTo, fileToPath);
                localBroadcastManager.sendBroadcast(intent2);
            }

            if ("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // saved download
                String fileFromUri = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI");
                if (fileFromUri != null && fileFromUri.length() > 0) {
                    if (!isCurrentCache && !cacheMap.contains(fileFromUri)) {
                        // not for our cache, so do not update us
                    } else {
                        String fileToPath = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.TO_PATH");
                        cacheMap.setCached(fileFromUri, true);
                        cacheMap.setStatus(fileFromUri, CacheItem.Status.DOWNLOADED);

                        // start autoplay if needed
                        if (intent.getBooleanExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.garsario.devatamil.audiosongs.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // only our own downloads count for the foreground notification
                        boolean wasDownloading = isCurrentCache || isDownloading(fileFromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fileFromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        broadcastDownloaded(fileFromUri, fileToPath);

                        if (wasDownloading) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // so we save only when downloads are done
                                activeDownloads = 0;

                                saveCurrentIfChanged();

                                stopForeground(true);
                            }
                        }
                    }

                    // A download tagged with another cache name is still forwarded to
                    // AudioCacheUpdater so that cache's stored file records the result. Its SAVED
                    // broadcast then arrives at AudioCacheUpdaterReceiver, which balances the
                    // counter if the URI is still pending.
                    if (!isCurrentCache) {
                        // cache for different media finished downloading,
                        // so update that cache file in background
                        String toPath = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.TO_PATH");
                        if (cacheName != null && !cacheName.isEmpty() &&
                                fileFromUri != null && !fileFromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent i = new Intent(
                                    "com.garsario.devatamil.audiosongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            // The original downloader extras are copied first. The three puts
                            // below then overwrite any keys of the same name, so the cache name,
                            // KEY and PATH always come from this receiver.
                            if (intent != null)
                                i.putExtras(intent.getExtras());
                            i.putExtra("com.garsario.devatamil.audiosongs.extra.AUDIO_CACHE_FILENAME", cacheName);
                            i.putExtra("com.garsario.devatamil.audiosongs.extra.KEY", fileFromUri);
                            i.putExtra("com.garsario.devatamil.audiosongs.extra.PATH", toPath);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this, i);
                        }
                    }
                }
            }

            if ("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // made progress in downloading, so update notification
                String fileFromUri = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI");
                if (fileFromUri == null || fileFromUri.length() <= 0)
                    return;

                if (!isCurrentCache && !cacheMap.contains(fileFromUri))
                    return;

                long progress = intent.getLongExtra("com.garsario.devatamil.audiosongs.extra.PROGRESS_BYTES", 0);
                long max = intent.getLongExtra("com.garsario.devatamil.audiosongs.extra.TOTAL_BYTES", 0);

                String toPath = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.TO_PATH");
                String toName = "";
                if (toPath != null) {
                    toName = toPath;
                    // The last path segment is used as the notification text. Example:
                    // "/data/cache/a1.mp3" gives "a1.mp3". A backslash is tried only when there is
                    // no '/'.
                    int i = toPath.lastIndexOf('/');
                    if (i < 0) i = toPath.lastIndexOf('\\');
                    if (i >= 0) {
                        i = i+1;
                        toName = toPath.substring(i);
                    }
                }

                // show a standard notification so user knows we started downloads
                Notification n = getNotificationBuilder()
                        .setContentText(toName)
                        .setProgress((int) max, (int) progress, false)
                        .build();
                notificationManager.notify(R.id.audio_download_notification, n);
            }

            if ("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // download cancelled
                String fileFromUri = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI");
                if (fileFromUri == null || fileFromUri.length() <= 0)
                    return;

                if (!isCurrentCache && !cacheMap.contains(fileFromUri))
                    return;

                // The status is set to CANCELLED even for untracked items; only the counter
                // depends on the tracking check below.
                cacheMap.setStatus(fileFromUri, CacheItem.Status.CANCELLED);

                // make sure this was what we were downloading
                if (!isCurrentCache && !isDownloading(fileFromUri))
                    return;

                if (pendingDownloads != null) {
                    pendingDownloads.remove(fileFromUri);
                    if (pendingDownloads.isEmpty())
                        pendingDownloads = null;
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    // so we save only when downloads are done
                    activeDownloads = 0;

                    saveCurrentIfChanged();

                    stopForeground(true);
                }
            }

            if ("com.garsario.devatamil.audiosongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // download error
                String fileFromUri = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.FROM_URI");
                if (fileFromUri == null || fileFromUri.length() <= 0)
                    return;

                if (!isCurrentCache && !cacheMap.contains(fileFromUri))
                    return;

                cacheMap.setStatus(fileFromUri, CacheItem.Status.ERROR);

                String message = intent.getStringExtra("com.garsario.devatamil.audiosongs.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // notify parent with this message
                    final String action2 = "com.garsario.devatamil.audiosongs.AudioCache.broadcast.ERROR";
                    final String extraMessage = "com.garsario.devatamil.audiosongs.extra.ERROR_MESSAGE";
                    Intent intent2 = new Intent();
                    intent2.setAction(action2);
                    intent2.addCategory(Intent.CATEGORY_DEFAULT);
                    intent2.putExtra(extraMessage, message);
                    localBroadcastManager.sendBroadcast(intent2);
                } else {
                    broadcastError();
                }

                // make sure this was what we were downloading
                if (!isCurrentCache && !isDownloading(fileFromUri)) {
                    // do not do anything
                } else {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fileFromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        // so we save only when downloads are done
                        activeDownloads = 0;

                        saveCurrentIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

}
