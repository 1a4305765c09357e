/*
 * Keeps the in-memory audio cache map for one cache file and hands the slow work to other
 * services: FileDownloader fetches files, AudioCacheSaver and AudioCacheLoader write and read
 * cache files, and AudioCacheUpdater records downloads that belong to a cache file other than the
 * current one. Their replies come back as local broadcasts, caught by four inner receivers that
 * onCreate registers and onDestroy removes. Those receivers update item states, the set of pending
 * urls and the foreground counter, then send AudioCache.broadcast events of their own. Cache maps
 * are shared through a static map keyed by filename. Every item status change stamps
 * lastChangeTime, and that stamp decides whether a save runs when the foreground ends or the
 * service is destroyed.
 */
package com.BeltaVan;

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
 * Cache operations arrive two ways: as intents handled in onStartCommand, or as calls through the
 * binder that onBind returns. Both act on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the cache file that currentCache belongs to; switchCache sets it. It is empty until
     * then. download() tags each download with it, and FileDownloaderReceiver compares that tag
     * against it to decide whether a reply is current.
     */
    String currentFilename = "";
    /**
     * Urls handed to the downloader whose finish has not been seen yet. Every removal site sets
     * the field back to null once the set is empty, so readers must check for null, as isPending
     * does.
     */
    private Set<String> pendingUrls;
    /**
     * Filename of the load in flight. startLoader will not start a second loader for the same
     * name, and the loader receiver only reports CANCELLED, ERROR or FILE_NOT_FOUND when the reply
     * names this file.
     */
    private String loadingFilename;
    /**
     * When non-empty, a file to load once the save in flight ends. Each of the three saver replies
     * starts it and then clears it. startLoader and the loader receiver also clear it once that
     * file is loaded.
     */
    private String pendingFilename = "";
    /**
     * Filename of the save in flight. startSaver skips a second save of the same name, and the
     * saver receiver ignores replies that name any other file.
     */
    private String savingFilename;
    /**
     * Set first in onCreate, because registering the receivers and every broadcast in this class
     * go through it.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Each receiver is created and registered once in onCreate, guarded by the null check, and is
     * unregistered and set to null in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * lastChangeTime and lastSaveTime are wall-clock stamps compared by hasUnsavedChanges. Only a
     * SAVED reply for savingFilename advances lastSaveTime, to savingTime, when that save started.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long savingTime;
    /**
     * Outside listener that cacheStatusListener calls after its own broadcast, when the listener
     * is non-null.
     */
    private AudioCacheControl.StatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused. Progress updates and every showForeground
     * call therefore change the same builder, which keeps the title and settings it was built
     * with.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts the download() calls that entered the foreground. Each finished, cancelled or failed
     * pending download lowers it, and so does a download() call that starts none. At zero the
     * cache is saved if changed and the foreground notification is removed.
     */
    private int foregroundCount;

    /**
     * Static, so cache maps outlive any single service instance and can be reached through
     * getCache and putCache. It stays null until the first putCache, and getCache returns null
     * before that.
     */
    private static Map<String, AudioCacheMap> audioCaches;
    /**
     * Given to every AudioCacheMap this service creates or adopts. It turns each delete result
     * into a DELETED broadcast, or into an ERROR broadcast whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorFor(key, this.getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * The field initializer runs before onCreate, so the service has a map from the start.
     * onCreate replaces it only when it is null or AudioCacheMap.EMPTY, and then attaches the
     * status listener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
    /**
     * Each item status change stamps lastChangeTime, so hasUnsavedChanges stays true until a save
     * that started later is confirmed. It then broadcasts STATUS_CHANGE with the state's enum name
     * and the item key.
     */
    private AudioCacheControl.StatusListener cacheStatusListener = (filename, state) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.STATUS", state.name());
        intent.putExtra("com.BeltaVan.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(filename, state);
        }
    };

    /**
     * Every call raises the counter and posts the notification under the same id. Repeated calls
     * therefore update a single foreground notification rather than adding new ones.
     */
    private void showForeground(Notification notification) {
        this.foregroundCount++;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Lowers foregroundCount for a pending download that ended, or a download() call that started
     * none. Clamped at zero so surplus replies cannot drive the count negative. When it reaches
     * zero, the cache is saved if changed and the foreground ends.
     */
    private void leaveForeground() {
        this.foregroundCount--;
        // For example, two new downloads raise the count to 2. The first finished download lowers
        // it to 1 and nothing else happens. The second lowers it to 0, which starts a save if
        // anything changed and removes the notification.
        if (this.foregroundCount <= 0) {
            this.foregroundCount = 0;
            this.saveIfChanged();
            this.stopForeground(true);
        }
    }

    /**
     * The size passed to every AudioCacheMap created in this class.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * A null or empty filename is ignored. A null cache removes the entry for that name, and a
     * non-null one adds it or replaces it.
     */
    public static void putCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.audioCaches == null) {
                AudioCacheService.audioCaches = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.audioCaches != null) {
                if (audioCache != null) {
                    AudioCacheService.audioCaches.put(filename, audioCache);
                } else {
                    AudioCacheService.audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Records in private preferences that the given cache file is gone, under "notfound_"
     * plus the filename. apply() writes in the background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Skipped for a null or empty name, a null cache, or a name already being saved, so repeated
     * save requests during a save are dropped. The cache is put into the static map under the
     * filename that the intent carries. savingTime is stamped just before the saver starts, which
     * is why changes made after that point still count as unsaved.
     */
    private void startSaver(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null && !filename.equals(this.savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCache(filename, audioCache);
            intent.putExtra("com.BeltaVan.extra.FILENAME", filename);
            this.savingFilename = filename;
            this.savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty name, before the static map exists, or when nothing is
     * stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && AudioCacheService.audioCaches != null ? AudioCacheService.audioCaches.get(filename) : null;
    }

    /**
     * False for a null url or when nothing is pending.
     */
    final boolean isPending(String url) {
        return this.pendingUrls != null && url != null && this.pendingUrls.contains(url);
    }

    /**
     * Saves currentCache under currentFilename only when hasUnsavedChanges is true. While
     * currentFilename is empty, startSaver does nothing.
     */
    private void saveIfChanged() {
        if (this.hasUnsavedChanges()) {
            this.startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Saves currentCache under the given name without checking for changes, even when that name
     * differs from currentFilename.
     */
    final void saveCache(String filename) {
        this.startSaver(filename, this.currentCache);
    }

    /**
     * These setters and the getters below forward to currentCache. After onDestroy sets
     * currentCache to null, the setters do nothing and the getters return their empty defaults.
     */
    public final void setItemProgress(String url, int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(url, progress);
        }
    }

    public final void setItemProgressState(String url, int progress, CacheItem.CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(url, progress, state);
        }
    }

    public final void setItemState(String url, CacheItem.CacheState state) {
        if (this.currentCache != null) {
            this.currentCache.setState(url, state);
        }
    }

    /**
     * Every broadcast in this class carries the DEFAULT category, the same category the filters in
     * onCreate require of incoming broadcasts.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.BeltaVan.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.BeltaVan.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.FROM_URI", fromUri);
        intent.putExtra("com.BeltaVan.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The empty FILE extra means listeners cannot tie this error to any item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.BeltaVan.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.BeltaVan.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.BeltaVan.extra.FILE", filename);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true when the url is already pending, already cached or handed to FileDownloader.
     * Returns false for an empty url or no network. The foreground notification is shown before
     * those checks; a call that starts no download takes its count off again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Returns before showForeground, so one pending url holds exactly one foreground count no
        // matter how often it is requested.
        if (this.isPending(url))
            return true;
        this.showForeground(this.getNotificationBuilder().setContentText("").build());
        if (this.currentCache != null && url != null && url.length() > 0) {
            // A cached url whose recorded file still exists is reported as READY without any
            // download. If the file is gone, the code falls through and downloads it again.
            if (!overwrite && this.currentCache.isCached(url)) {
                String path = this.currentCache.getPath(url);
                if (new File(path).exists()) {
                    this.currentCache.setState(url, CacheItem.CacheState.READY);
                    this.broadcastAlreadyInCache(url, path);
                    this.leaveForeground();
                    return true;
                }
            }
            // The network is checked only after the cache check, so a cached item is still
            // resolved while offline.
            if (!NetworkUtil.isNetworkAvailable()) {
                this.leaveForeground();
                return false;
            }
            // The item is marked QUEUED, the cache directory is created if missing, and a fresh
            // path is stored before the intent reads it back with getPath.
            this.currentCache.setState(url, CacheItem.CacheState.QUEUED);
            new File(this.currentCache.getDirectory()).mkdirs();
            String tempPath = this.currentCache.allocatePath(url);
            this.currentCache.setPath(url, tempPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.BeltaVan.extra.FROM_URI", url);
            intent.putExtra("com.BeltaVan.extra.TO_PATH", this.currentCache.getPath(url));
            intent.putExtra("com.BeltaVan.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.BeltaVan.extra.AUTOPLAY", autoplay);
            // Tags the download with the current cache file. If switchCache later moves to another
            // file, FileDownloaderReceiver uses this tag to send the result to AudioCacheUpdater
            // instead of applying it to the current map.
            intent.putExtra("com.BeltaVan.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
            intent.putExtra("com.BeltaVan.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null)
                intent.putExtra("com.BeltaVan.extra.AUTOPLAY_INTENT", autoplayIntent);
            // The downloader is always told not to overwrite. The overwrite argument only decides
            // whether the cache check above is skipped.
            intent.putExtra("com.BeltaVan.extra.OVERWRITE", false);
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            // Responses of type text/html are listed as unacceptable for the downloader.
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.BeltaVan.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            this.startService(intent);
            // The url becomes pending only after startService. The count taken by showForeground
            // stays until a finish, cancel or error reply for this url lowers it.
            this.addPending(url);
            return true;
        }
        // Reached when the cache is null or the url is null or empty. The count taken above is
        // handed back.
        this.leaveForeground();
        return false;
    }

    /**
     * The set is created on first use. Adding a url that is already present changes nothing,
     * because it is a set.
     */
    private void addPending(String url) {
        if (this.pendingUrls == null)
            this.pendingUrls = new ArraySet<>();
        this.pendingUrls.add(url);
    }

    /**
     * A plain queued download: no overwrite, no autoplay, no autoplay intent.
     */
    public final boolean queueDownload(String url) {
        return this.download(url, false, false, null);
    }

    public final String getAudioCacheDir() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Does nothing for a null or empty name, or for a name whose load is already in flight. When
     * the name is the deferred pendingFilename, the deferral is cleared because the load is now
     * starting.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.BeltaVan.extra.FILENAME", filename);
            this.loadingFilename = filename;
            this.startService(intent);
            if (filename.equals(this.pendingFilename))
                this.pendingFilename = "";
        }
    }

    /**
     * With no map stored under filename, a new empty map becomes current, is stored under that
     * name and a loader is started. When LOADED arrives for that name, the loader receiver calls
     * this again with merge true. If the map then found under filename is a different object from
     * currentCache, it takes in the entries of currentCache. In both branches the found or created
     * map gets this service's listeners.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        if (cache == null) {
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            putCache(filename, this.currentCache);
            this.startLoader(filename);
        } else {
            cache.deleteListener = this.deleteListener;
            cache.statusListener = this.cacheStatusListener;
            if ((merge && this.currentCache != null) && cache != this.currentCache) {
                cache.mergeFrom(this.currentCache);
            }
            this.currentCache = cache;
        }
        // Set in both branches, so later downloads are tagged with the new file even before its
        // load finishes.
        this.currentFilename = filename;
    }

    /**
     * Returns false for a null cache, an empty url, no network or an item that is not cached. It
     * returns true when no path is recorded, without changing the item.
     */
    public final boolean deleteCached(String url) {
        if (this.currentCache == null || url == null || url.length() <= 0 || !NetworkUtil.isNetworkAvailable() || !this.currentCache.isCached(url)) {
            return false;
        }
        String path = this.currentCache.getPath(url);
        if (path == null || path.length() <= 0) {
            return true;
        }
        // The delete runs through FileDeleter, and the flag and READY state change only in its
        // callback when the delete succeeds. A file that is already missing clears the flag at
        // once, with no DELETED broadcast.
        if (new File(path).exists()) {
            FileDeleter fileDeleter = new FileDeleter(deleted -> {
                if (deleted) {
                    this.currentCache.setFlag(url, false);
                    this.currentCache.setState(url, CacheItem.CacheState.READY);
                    this.broadcastDeleted(url, path);
                } else {
                    this.broadcastErrorFor(url, this.getString(R.string.unable_to_delete_file, path));
                }
            });
            fileDeleter.execute(path);
        } else {
            this.currentCache.setFlag(url, false);
            this.currentCache.setState(url, CacheItem.CacheState.READY);
        }
        return true;
    }

    public final CacheItem getItem(String url) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(url);
        }
        // With no cache, callers get CacheItem.empty() rather than null.
        return CacheItem.empty();
    }

    public final boolean hasItem(String url) {
        if (this.currentCache != null) {
            return this.currentCache.contains(url);
        }
        return false;
    }

    public final boolean isItemCached(String url) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(url);
        }
        return false;
    }

    public final String getItemPath(String url) {
        if (this.currentCache != null) {
            return this.currentCache.getPath(url);
        }
        return "";
    }

    public final String getItemFileName(String url) {
        if (this.currentCache != null) {
            return this.currentCache.getFileName(url);
        }
        return "";
    }

    public final void setItemFlag(String url, boolean flag) {
        if (this.currentCache != null) {
            this.currentCache.setFlag(url, flag);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new ServiceBinder is built for every bind, wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtil.context = this.getApplicationContext();
        // Sets static state: the network helper's context and the directory that cache maps use, a
        // folder named audio inside the app's files directory.
        AudioCacheMap.directory = new File(this.getFilesDir(), "audio").getPath();
        this.notificationManager = (NotificationManager) getSystemService(
                Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache matches the id that getNotificationBuilder uses. Low
            // importance with no lights, vibration or badge keeps download progress quiet, and
            // VISIBILITY_SECRET hides it on the lock screen.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initializer has normally set currentCache already, so a new map is made only
        // for null or AudioCacheMap.EMPTY.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), this.deleteListener);
        }
        this.currentCache.statusListener = this.cacheStatusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BeltaVan.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.BeltaVan.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.BeltaVan.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.BeltaVan.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.BeltaVan.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BeltaVan.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.BeltaVan.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.BeltaVan.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
                // Registering resets the in-flight save name, so no stale name from an earlier
                // instance blocks a new save. The loader block does the same for loadingFilename.
                this.savingFilename = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BeltaVan.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.BeltaVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.BeltaVan.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.BeltaVan.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.BeltaVan.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.BeltaVan.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.BeltaVan.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receivers are removed before saveIfChanged runs, so this instance never sees the
        // reply to that final save.
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        // The map can outlive this instance in the static map, so its listeners are detached, and
        // they no longer call back into a destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START and SET_ITEM do nothing beyond starting the service.
        if (action.equals("com.BeltaVan.AudioCache.action.START")) {
        } else if (action.equals("com.BeltaVan.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFilename. When ONLY_IF_CHANGED is
            // true, the save is skipped if nothing changed since the last confirmed save.
            if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }
            if (!intent.getBooleanExtra("com.BeltaVan.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                this.saveCache(filename);
            }
        } else if (action.equals("com.BeltaVan.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (this.currentFilename != null && this.currentFilename.length() > 0)) {
                filename = this.currentFilename;
            }
            this.startLoader(filename);
        } else if (action.equals("com.BeltaVan.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.BeltaVan.AudioCache.action.DOWNLOAD")) {
            this.download(intent.getStringExtra("com.BeltaVan.extra.FROM_URI"), intent.getBooleanExtra("com.BeltaVan.extra.OVERWRITE", false), intent.getBooleanExtra("com.BeltaVan.extra.AUTOPLAY", false), intent.getParcelableExtra("com.BeltaVan.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.BeltaVan.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.BeltaVan.extra.FROM_URI"));
        }
        // START_NOT_STICKY: if the system kills the process, the service is not recreated until a
        // new start request arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }

    private boolean hasUnsavedChanges() {
        // For example, a change at time 1000 and a save started at 1200 that is confirmed give
        // lastSaveTime 1200, so this returns false. A change at 1300 makes it true again.
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Ongoing and set to alert only once, so repeated progress updates replace the
            // notification quietly.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * Handles loader replies in two modes. With MERGE_AND_DELETE, another cache file is folded
     * into the current map and then removed. Without it, the reply completes a load that
     * switchCache started for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BeltaVan.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.BeltaVan.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then drop its file.
                        AudioCacheService owner = AudioCacheService.this;
                        // A merge reply naming the current file itself is ignored.
                        if (!filename.equals(owner.currentFilename)) {
                            AudioCacheMap audioCache = AudioCacheService.getCache(filename);
                            // Nothing is stored under that name, so there is nothing to merge.
                            if (audioCache == null) {
                                return;
                            }
                            audioCache.deleteListener = owner.deleteListener;
                            audioCache.statusListener = owner.cacheStatusListener;
                            if (audioCache != owner.currentCache && owner.currentCache != null) {
                                audioCache.mergeFrom(owner.currentCache);
                            }
                            owner.currentCache = audioCache;
                            // The merged map is stored under the current filename, replacing the
                            // previous current map there.
                            AudioCacheService.putCache(owner.currentFilename, owner.currentCache);
                            File fileToDelete = owner.getFileStreamPath(filename);
                            String path = fileToDelete.getAbsolutePath();
                            if (fileToDelete.exists()) {
                                FileDeleter fileDeleter = new FileDeleter(deleted -> {
                                });
                                fileDeleter.execute(path);
                            }
                            // The file is recorded as gone in preferences and dropped from the
                            // static map, so it is not offered for loading again.
                            markNotFound(owner, filename);
                            if (filename != null && filename.length() > 0 && AudioCacheService.audioCaches != null) {
                                AudioCacheService.audioCaches.remove(filename);
                            }
                            // Marks the merged map as changed, so the next saveIfChanged writes it
                            // under the current filename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFilename)) {
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFilename)) {
                            AudioCacheService.this.pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else {
                // Replies for a file other than the one in flight are ignored.
                if ("com.BeltaVan.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastCancelled(filename);
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if ("com.BeltaVan.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                    String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                    // In merge mode a missing file is only recorded as gone, with no error
                    // broadcast. The ERROR branch below also stays silent in merge mode.
                    if (intent.getBooleanExtra("com.BeltaVan.extra.MERGE_AND_DELETE", false)) {
                        markNotFound(AudioCacheService.this, filename);
                    } else if (filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                } else if ("com.BeltaVan.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                    if (!intent.getBooleanExtra("com.BeltaVan.extra.MERGE_AND_DELETE", false) && filename != null && filename.equals(AudioCacheService.this.loadingFilename)) {
                        broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * All three saver outcomes apply only to the save in flight. Each clears savingFilename and
     * then starts any deferred load, so a load waits for the save to finish.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BeltaVan.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                    // Only a confirmed save advances lastSaveTime, to the time it started, so a
                    // change made while the saver wrote stays unsaved. Cancelled or failed saves
                    // leave the cache counted as changed.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.BeltaVan.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.BeltaVan.extra.FILENAME", filename);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingFilename = "";
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else {
                if ("com.BeltaVan.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                    String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        broadcastCancelled(filename);
                        AudioCacheService.this.savingFilename = "";
                        if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                            AudioCacheService.this.pendingFilename = "";
                        }
                    }
                } else if ("com.BeltaVan.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                    String filename = intent.getStringExtra("com.BeltaVan.extra.FILENAME");
                    if (filename != null && filename.equals(AudioCacheService.this.savingFilename)) {
                        broadcastError();
                        AudioCacheService.this.savingFilename = "";
                        if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                            AudioCacheService.this.startLoader(AudioCacheService.this.pendingFilename);
                            AudioCacheService.this.pendingFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads tagged with a cache file
     * that is no longer current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.BeltaVan.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.BeltaVan.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.BeltaVan.extra.PATH");
                    // The autoplay intent is sent here when the updater reply asks for it. A
                    // cancelled PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.BeltaVan.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.BeltaVan.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    // Only a url still pending releases a foreground count. Otherwise the count
                    // was already handed back elsewhere, and only the broadcast is sent.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(key);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        AudioCacheService.this.leaveForeground();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.BeltaVan.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.BeltaVan.extra.KEY");
                if ((key != null && key.length() > 0) && AudioCacheService.this.isPending(key)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(key);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.leaveForeground();
                }
            } else if ("com.BeltaVan.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.BeltaVan.extra.KEY");
                if ((url != null && url.length() > 0) && AudioCacheService.this.isPending(url)) {
                    if (AudioCacheService.this.pendingUrls != null) {
                        AudioCacheService.this.pendingUrls.remove(url);
                        if (AudioCacheService.this.pendingUrls.isEmpty()) {
                            AudioCacheService.this.pendingUrls = null;
                        }
                    }
                    AudioCacheService.this.leaveForeground();
                }
            }
        }
    }

    /**
     * isCurrent is true when the download's tag matches currentFilename. A reply is also applied
     * to the current map when that map already holds the url, even if the tag differs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.BeltaVan.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrent = filename != null && filename.equals(AudioCacheService.this.currentFilename);
            if ("com.BeltaVan.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.BeltaVan.extra.FROM_URI");
                if ((url != null && url.length() > 0) && (isCurrent || AudioCacheService.this.currentCache.contains(url))) {
                    String path = intent.getStringExtra("com.BeltaVan.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setState(url, CacheItem.CacheState.DOWNLOADING);
                    // Marks the url pending, so a download() call for the same url while it runs
                    // returns true at once.
                    AudioCacheService.this.addPending(url);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.BeltaVan.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.BeltaVan.extra.FROM_URI", url);
                    downloadingIntent.putExtra("com.BeltaVan.extra.TO_PATH", path);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            if ("com.BeltaVan.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.BeltaVan.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || AudioCacheService.this.currentCache.contains(url)) {
                        String path = intent.getStringExtra("com.BeltaVan.extra.TO_PATH");
                        // Sets the item's flag and the DOWNLOADED state, then sends any autoplay
                        // intent the downloader passed back.
                        AudioCacheService.this.currentCache.setFlag(url, true);
                        AudioCacheService.this.currentCache.setState(url, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.BeltaVan.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.BeltaVan.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Worked out before the url is removed. A reply tagged with the current
                        // file counts as pending even if the url was never added, and each such
                        // reply lowers the foreground count by one.
                        boolean isPending = isCurrent || AudioCacheService.this.isPending(url);
                        if (AudioCacheService.this.pendingUrls != null) {
                            AudioCacheService.this.pendingUrls.remove(url);
                            if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                AudioCacheService.this.pendingUrls = null;
                            }
                        }
                        broadcastDownloaded(url, path);
                        if (isPending) {
                            AudioCacheService.this.leaveForeground();
                        }
                    }
                    // Downloads made for another cache file are recorded through the updater service.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.BeltaVan.extra.TO_PATH");
                        // Forwarding needs a non-empty tag, url and path.
                        if (filename != null && !filename.isEmpty() && (url != null && !url.isEmpty()) && (path != null && !path.isEmpty())) {
                            Intent updaterIntent = new Intent("com.BeltaVan.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, autoplay included, and then sets
                                // the tag, KEY and PATH explicitly. The updater's reply is handled
                                // by AudioCacheUpdaterReceiver using that KEY.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.BeltaVan.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.BeltaVan.extra.KEY", url);
                            updaterIntent.putExtra("com.BeltaVan.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else {
                // Posts under the foreground notification's id, so progress replaces the content
                // of the notification that showForeground posted.
                if ("com.BeltaVan.FileDownloader.broadcast.PROGRESS".equals(action)) {
                    String url = intent.getStringExtra("com.BeltaVan.extra.FROM_URI");
                    if ((url != null && url.length() > 0) && (isCurrent || AudioCacheService.this.currentCache.contains(url))) {
                        long doneValue = intent.getLongExtra("com.BeltaVan.extra.PROGRESS_BYTES", 0L);
                        long totalValue = intent.getLongExtra("com.BeltaVan.extra.TOTAL_BYTES", 0L);
                        String path = intent.getStringExtra("com.BeltaVan.extra.TO_PATH");
                        if (path != null) {
                            // Show only the file name part of the path.
                            int slashIndex = path.lastIndexOf('/');
                            if (slashIndex < 0) {
                                slashIndex = path.lastIndexOf('\\');
                            }
                            if (slashIndex >= 0) {
                                path = path.substring(slashIndex + 1);
                            }
                        } else {
                            path = "";
                        }
                        // The byte counts are cast to int and passed as a determinate progress,
                        // with total as the maximum.
                        Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(path).setProgress((int) totalValue, (int) doneValue, false).build();
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                } else {
                    if ("com.BeltaVan.FileDownloader.broadcast.CANCELLED".equals(action)) {
                        String url = intent.getStringExtra("com.BeltaVan.extra.FROM_URI");
                        if ((url != null && url.length() > 0) && (isCurrent || AudioCacheService.this.currentCache.contains(url))) {
                            // Marks the item CANCELLED. The foreground count is lowered only when
                            // the reply is current or the url was pending, matching the count
                            // taken in download().
                            AudioCacheService.this.currentCache.setState(url, CacheItem.CacheState.CANCELLED);
                            if (isCurrent || AudioCacheService.this.isPending(url)) {
                                if (AudioCacheService.this.pendingUrls != null) {
                                    AudioCacheService.this.pendingUrls.remove(url);
                                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                        AudioCacheService.this.pendingUrls = null;
                                    }
                                }
                                AudioCacheService.this.leaveForeground();
                            }
                        }
                    } else if ("com.BeltaVan.FileDownloader.broadcast.ERROR".equals(action)) {
                        String key = intent.getStringExtra("com.BeltaVan.extra.FROM_URI");
                        if ((key != null && key.length() > 0) && (isCurrent || AudioCacheService.this.currentCache.contains(key))) {
                            // An ERROR broadcast goes out in either case: tagged with the url and
                            // the downloader's message, or, with no message, the plain one with an
                            // empty FILE.
                            AudioCacheService.this.currentCache.setState(key, CacheItem.CacheState.ERROR);
                            String errorMessage = intent.getStringExtra("com.BeltaVan.extra.ERROR_MESSAGE");
                            if (errorMessage != null && errorMessage.length() > 0) {
                                broadcastErrorFor(key, errorMessage);
                            } else {
                                broadcastError();
                            }
                            // As with a cancel, a current or pending url is removed and its
                            // foreground count handed back.
                            if (isCurrent || AudioCacheService.this.isPending(key)) {
                                if (AudioCacheService.this.pendingUrls != null) {
                                    AudioCacheService.this.pendingUrls.remove(key);
                                    if (AudioCacheService.this.pendingUrls.isEmpty()) {
                                        AudioCacheService.this.pendingUrls = null;
                                    }
                                }
                                AudioCacheService.this.leaveForeground();
                            }
                        }
                    }
                }
            }
        }
    }

}
