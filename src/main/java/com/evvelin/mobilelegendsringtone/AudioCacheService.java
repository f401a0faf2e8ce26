/*
 * Keeps an in-memory map of cached audio items for one named cache file and hands all slow work to
 * four other services through intents: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache files, and AudioCacheUpdater records downloads that
 * finished for a cache file that is no longer current. Their outcomes come back as local
 * broadcasts to four inner receivers, which are registered in onCreate and unregistered in
 * onDestroy. The receivers update the map and re-broadcast results under AudioCache actions. A
 * static registry links file names to maps. savingName and loadingName stop duplicate save and
 * load requests, while pendingSet and activeDownloads keep the service in the foreground while
 * downloads run. lastChangeTime against lastSaveTime decides whether a save is needed.
 */
package com.evvelin.mobilelegendsringtone;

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

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Registry shared by every instance, keyed by cache file name and created on the first
     * registerCache call. ConcurrentHashMap rejects null keys and values, so registerCache removes
     * an entry instead of storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMap = null;
    /**
     * Name of the file whose map is held in cache. It stays empty until a switch, serves as the
     * fallback name for SAVE_CACHE and LOAD_CACHE, and is stamped onto every download and cancel
     * request.
     */
    private String currentFile = "";
    /**
     * Name of the save now in progress. startSaver refuses a second save under the same name until
     * the saver receiver clears this on SAVED, CANCELLED or ERROR.
     */
    private String savingName;
    /**
     * Name of the load now in progress, guarded the same way by loadFile and cleared by the loader
     * receiver.
     */
    private String loadingName;
    /**
     * A file to load once the running save ends. Each saver outcome loads it and clears it, and
     * loadFile also clears it when it starts that same file directly.
     */
    private String nextFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Compared with lastSaveTime by isChanged. It is stamped on each item state change and after
     * each adopted or merged load.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Keys handed to the downloader that have not finished yet. It is created by addPending and
     * set back to null by removePending once empty, so null means nothing is pending.
     */
    private Set<String> pendingSet;
    /**
     * Number of download requests that put the service in the foreground. finishDownload lowers
     * it, holds it at zero or above, and leaves the foreground when it reaches zero.
     */
    private int activeDownloads;

    /**
     * Set in onCreate; every receiver registration and outgoing broadcast goes through it, so the
     * send methods depend on onCreate having run.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Built once and reused, so the foreground notification and each progress update change the
     * same builder's text and progress fields.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Optional extra observer. When it is non-null it gets each status change after the broadcast
     * has been sent.
     */
    private StatusListener listener;
    /**
     * Installed on each map the service adopts. Every item state change marks the cache as dirty
     * through lastChangeTime and is broadcast as STATUS_CHANGE with the state's enum name and the
     * item key.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.STATUS", cacheState.name());
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILE", key);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(key, cacheState);
            }
        }
    };
    /**
     * Attached to the maps as their delete listener. It turns a deletion outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying the formatted unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String key, String path, boolean success) {
            if (success) {
                AudioCacheService.this.sendDeleted(key, path);
            } else {
                AudioCacheService.this.sendErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map for currentFile. onCreate replaces it when it is null or the EMPTY sentinel, and
     * onDestroy sets it to null, which is why most methods check it for null before use.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * Null or empty names are ignored. A null map unregisters the name, and a later map registered
     * under the same name replaces the earlier one.
     */
    public static void registerCache(String name, AudioCacheMap audioCacheMap) {
        if (name != null && name.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                if (audioCacheMap != null) {
                    cacheMap.put(name, audioCacheMap);
                } else {
                    cacheMap.remove(name);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything is registered, or when the name has
     * no map.
     */
    public static AudioCacheMap getCache(String name) {
        if (name != null && name.length() > 0 && cacheMap != null) {
            return cacheMap.get(name);
        }
        return null;
    }

    /**
     * Forwards a download that finished for another cache file to AudioCacheUpdater. It does
     * nothing unless the file name, the key and the path are all non-empty.
     */
    static void startUpdater(AudioCacheService audioCacheService, String cacheFileName, String key, String path, Intent intent) {
        if (cacheFileName == null || cacheFileName.isEmpty()) {
            return;
        }
        if (key == null || key.isEmpty()) {
            return;
        }
        if (path != null && !path.isEmpty()) {
            Intent updaterIntent = new Intent("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.action.SET_DOWNLOADED", null, audioCacheService.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // All extras of the downloader's broadcast, such as AUTOPLAY and AUTOPLAY_INTENT,
                // are copied first, so the three explicit extras below take precedence over copied
                // values with the same keys.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", cacheFileName);
            updaterIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.KEY", key);
            updaterIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.PATH", path);
            // ContextCompat uses startForegroundService on Android O and later and plain
            // startService on earlier versions.
            ContextCompat.startForegroundService(audioCacheService, updaterIntent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        // The cache directory is fixed to audio_cache under the app's private files directory
        // before any download builds a path from it.
        CacheSettings.setDirectory(new File(this.getFilesDir(), "audio_cache"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id audio_cache matches the one used by getNotificationBuilder. It has
            // low importance and is hidden on the lock screen, with no badge, lights or vibration,
            // so the ongoing download notification stays quiet.
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // EMPTY is treated like null here, so the service always works on a map of its own that
        // has this service's delete callback.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.deleteCallback);
        }
        // Without this listener, state changes would not move lastChangeTime, and isChanged would
        // not see them.
        this.cache.statusListener = this.statusListener;
        // Each receiver block runs only when its field is still null, so a second onCreate on the
        // same object would not register a receiver twice. Filters list the outcome actions of one
        // helper service plus the DEFAULT category that those broadcasts may carry.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, intentFilter);
                // Starts with no save in progress so the first startSaver is not blocked.
                this.savingName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, intentFilter);
                // Starts with no load in progress so the first loadFile is not blocked.
                this.loadingName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder built around this service.
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string. START only brings the service up, and SET_ITEM is
        // accepted but changes nothing.
        String action = intent.getAction();
        if (action.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (action.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
            // When no FILENAME extra is given, the current file is used. If both are empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // With ONLY_IF_CHANGED the save runs only when lastChangeTime is later than
            // lastSaveTime. Without that extra the save always runs.
            if (!intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.ONLY_IF_CHANGED", false) || this.isChanged()) {
                this.saveCache(fileName);
            }
        } else if (action.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                fileName = this.currentFile;
            }
            // Uses loadFile, so the file is loaded as the plain current cache and not merged and
            // deleted. The request is skipped if the same name is already loading.
            this.loadFile(fileName);
        } else if (action.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
            // FROM_URI is both the remote address and the cache key. The pending intent is fired
            // after download only when AUTOPLAY is true.
            this.download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
            this.deleteItem(uri);
        }
        // The system does not recreate the service by itself after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for clients that bind again later, instead
        // of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Receivers are unregistered before the cache is dropped, so no late helper broadcast reaches
     * a service whose map is gone.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingName here keeps the guard in startSaver from blocking the final save
            // below.
            this.savingName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must run while cache is still set, because startSaver returns early for a null map.
        // startSaver also registers the map under currentFile, so the map stays reachable by name
        // after this service lets go of it.
        this.saveIfChanged();
        if (this.cache != null) {
            // Detaching the listeners stops a map that stays in the static registry from calling
            // back into the destroyed service.
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * fileName must be non-null. Files marked not found in preferences, and the current file, are
     * never requested. The loader is asked to merge the file into the current cache and then
     * delete it.
     */
    public void loadCache(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                // The notfound_ flags are written by markNotFound. A name N is looked up as the
                // key notfound_N.
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    notFound = sharedPreferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", fileName);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", true);
                // loadingName is not set on this path, so repeated calls each start the loader,
                // and the loader receiver handles the reply through its MERGE_AND_DELETE branch.
                this.startService(intent);
            }
        }
    }

    private void saveCache(String fileName) {
        // Nothing happens for an empty name, a null map, or a name that is already being saved.
        this.startSaver(fileName, this.cache);
    }

    /**
     * fileName must be non-null, and switching to the current name does nothing. With a current
     * file, the old map is registered and saved under its old name and the new name is adopted
     * without merging. On the first switch (currentFile empty), merging is on, so items gathered
     * before any file was chosen become the new file's map.
     */
    public void switchCache(String fileName) {
        if (fileName.length() > 0) {
            if (this.cache != null) {
                if (fileName.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    AudioCacheService.registerCache(this.currentFile, this.cache);
                    this.saveCache(this.currentFile);
                    this.setCurrentCache(fileName, false);
                    return;
                }
                this.setCurrentCache(fileName, true);
                return;
            }
            // After onDestroy the cache is null, so the name is adopted with a fresh or registered
            // map and nothing is merged.
            this.setCurrentCache(fileName, false);
        }
    }

    public void setItemSaved(String key, boolean saved) {
        if (this.cache != null) {
            this.cache.setDownloaded(key, saved);
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or handed to FileDownloader.
     * Returns false when the cache or key is missing or caching is disabled. Every call past the
     * pending check raises activeDownloads and enters the foreground before those checks run; a
     * call that starts no download lowers the count again through finishDownload.
     */
    public boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
        // A key already pending returns at once without another count or foreground call, so each
        // running download is counted only once.
        if (this.isPending(key)) {
            return true;
        }
        // The shared builder may still hold the last progress file name, so its content text is
        // cleared before the first notification.
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        // Uses the same notification id as the progress updates in FileDownloaderReceiver, so
        // those updates replace this notification instead of adding new ones.
        this.startForeground(R.id.audio_download_notification, notification);
        if (this.cache != null && key != null && key.length() > 0) {
            // The shortcut is taken only when overwrite is off, the item is marked downloaded and
            // its file still exists. A missing file falls through to a fresh download.
            if (!overwrite && this.cache.isDownloaded(key)) {
                String path = this.cache.getPath(key);
                if (new File(path).exists()) {
                    this.cache.setState(key, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", key);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", path);
                    this.broadcastManager.sendBroadcast(intent);
                    // Balances the increment above, because no helper service will report back for
                    // this key.
                    AudioCacheService.finishDownload(this);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                this.cache.setState(key, CacheItem.CacheState.QUEUED);
                // The return value of mkdirs is not checked. If the directory already exists, it
                // returns false and nothing changes.
                new File(this.cache.getDirectory()).mkdirs();
                // The new file name is stored before getPath is read below, so TO_PATH is built
                // from that stored name.
                String fileName = this.cache.createFileName(key);
                this.cache.setFileName(key, fileName);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", key);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", this.cache.getPath(key));
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", autoplay);
                // Records which cache file was current when the request was made.
                // FileDownloaderReceiver compares it with currentFile to decide whether the result
                // updates this map or goes to AudioCacheUpdater.
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The downloader always receives OVERWRITE false. The overwrite argument only
                // decides whether the already-in-cache shortcut above is skipped.
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.evvelin.mobilelegendsringtone.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(intent);
                // Marked pending only after the downloader was started. The count taken above
                // stays raised until a downloader or updater outcome calls finishDownload.
                this.addPending(key);
                return true;
            }
        }
        AudioCacheService.finishDownload(this);
        return false;
    }

    public boolean queueDownload(String key) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return this.download(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a cancel request. Nothing changes locally here, because
     * the downloader's CANCELLED broadcast later sets the state and releases the count.
     */
    public void cancelDownload(String key) {
        if (this.cache != null && key != null && key.length() > 0) {
            CacheItem.CacheState cacheState = this.cache.getState(key);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.evvelin.mobilelegendsringtone.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", key);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is marked downloaded and caching is enabled, even if the path
     * is empty or the file is gone, and returns true before an asynchronous delete has finished.
     * It returns false in every other case.
     */
    public boolean deleteItem(final String key) {
        if (this.cache != null && key != null && key.length() > 0 && CacheSettings.isEnabled() && this.cache.isDownloaded(key)) {
            final String path = this.cache.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // The file is deleted off the calling thread. The outcome is reported only
                    // through broadcasts, since the return value cannot carry it.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // Reads the service's cache field when the task completes, which
                                // may no longer be the map checked above if the cache was switched
                                // in the meantime.
                                AudioCacheService.this.cache.setDownloaded(key, false);
                                AudioCacheService.this.cache.setState(key, CacheItem.CacheState.READY);
                                AudioCacheService.this.sendDeleted(key, path);
                                return;
                            }
                            AudioCacheService.this.sendErrorFor(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                    return true;
                }
                // The file is already gone, so the item is only unmarked and reset to READY, with
                // no DELETED broadcast from this method.
                this.cache.setDownloaded(key, false);
                this.cache.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public void setCacheValue(String key, int value) {
        if (this.cache != null) {
            this.cache.setValue(key, value);
        }
    }

    public void setItemStatus(String key, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(key, cacheState);
        }
    }

    /**
     * After onDestroy, when the cache is null, it returns CacheItem.empty() instead of null.
     */
    public CacheItem getItem(String key) {
        if (this.cache != null) {
            return this.cache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * True if the key has an entry in the map, whether or not its file was downloaded. isInCache
     * below checks the downloaded flag.
     */
    public boolean isCached(String key) {
        if (this.cache != null) {
            return this.cache.contains(key);
        }
        return false;
    }

    public boolean isInCache(String key) {
        if (this.cache != null) {
            return this.cache.isDownloaded(key);
        }
        return false;
    }

    /**
     * Returns an empty string instead of null when the cache is gone.
     */
    public String getCachedPath(String key) {
        if (this.cache != null) {
            return this.cache.getPath(key);
        }
        return "";
    }

    /**
     * If no map is registered under the name, a fresh one (or, with merging on, the current one)
     * is registered and loaded from disk. The loader's LOADED broadcast later calls back here with
     * merging on. A registered map is reused and rewired to this service's listeners. currentFile
     * changes only after the lookup.
     */
    private void setCurrentCache(String fileName, boolean merge) {
        // Looks up the registry before currentFile changes, so the name being switched to is the
        // one used for the lookup.
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
        if (audioCacheMap == null) {
            // With merging on, the items gathered so far stay and become the new name's map.
            if (!merge || this.cache == null)
                this.cache = new AudioCacheMap(this.deleteCallback);
            // A fresh map has no status listener yet, and without one its changes would not mark
            // the cache dirty.
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(fileName, this.cache);
            // The map is registered before the load starts, so when the loader's LOADED reply
            // comes back, this method runs again with merging on.
            this.loadFile(fileName);
        } else {
            audioCacheMap.deleteListener = this.deleteCallback;
            audioCacheMap.statusListener = this.statusListener;
            // Items in the current map are merged into the registered one. Comparing the two maps
            // first keeps a map from being merged into itself.
            if (merge && this.cache != null && audioCacheMap != this.cache) {
                audioCacheMap.mergeFrom(this.cache);
            }
            this.cache = audioCacheMap;
        }
        this.currentFile = fileName;
    }

    /**
     * Strictly later: a change and a save both stamped at 5000 count as unchanged, while a change
     * at 5001 counts as changed.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (this.isChanged()) {
            // Always saves under currentFile. Before the first switch that name is empty, and
            // startSaver ignores the request.
            this.startSaver(this.currentFile, this.cache);
        }
    }

    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    // apply writes in the background. The flag makes loadCache skip this name from
                    // then on.
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap audioCacheMap) {
        if (fileName == null || fileName.length() <= 0 || audioCacheMap == null) {
            return;
        }
        // A save already running under this name is not started again. For example, two SAVE_CACHE
        // requests for the same name in a row start the saver only once.
        if (fileName.equals(this.savingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The map is registered under the name before the saver starts, so it can be found with
        // getCache(fileName).
        AudioCacheService.registerCache(fileName, audioCacheMap);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", fileName);
        this.savingName = fileName;
        ContextCompat.startForegroundService(this, intent);
    }

    void loadFile(String fileName) {
        // Null, empty or already-loading names are ignored. loadingName is cleared by the loader
        // receiver on LOADED for the current file, CANCELLED, FILE_NOT_FOUND or ERROR.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(this.loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", fileName);
            this.loadingName = fileName;
            this.startService(intent);
            // The file is loading now, so it no longer needs to be loaded after a save ends.
            if (fileName.equals(this.nextFile)) {
                this.nextFile = "";
            }
        }
    }

    boolean isPending(String key) {
        // False for a null key, or when nothing is pending, which is what a null set means.
        return this.pendingSet != null && key != null && this.pendingSet.contains(key);
    }

    /**
     * Sent after a load is adopted as the current cache or merged into it, carrying the file name.
     */
    void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the key as FROM_URI and the local file as TO_PATH, for both current and non-current
     * cache files.
     */
    void sendDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", key);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", key);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with the item key and a message, as opposed to sendError below, which sends an empty
     * FILE and no message.
     */
    void sendErrorFor(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILE", key);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    // Merges a loaded cache file into the current cache, then deletes the file and forgets it.
    private static boolean mergeCache(AudioCacheService audioCacheService, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // Merging the current file into itself is refused. Returning false makes the loader
            // receiver send no LOADED broadcast.
            if (fileName.equals(audioCacheService.currentFile)) {
                return false;
            }
            // Works only if a map is registered under the loaded name. Otherwise nothing is
            // merged, deleted or marked, and false is returned.
            AudioCacheMap audioCacheMap = AudioCacheService.getCache(fileName);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = audioCacheService.deleteCallback;
                    audioCacheMap.statusListener = audioCacheService.statusListener;
                    // The current items go into the loaded map, and that map becomes the current
                    // one under currentFile. registerCache ignores the call when currentFile is
                    // empty.
                    if (audioCacheMap != audioCacheService.cache && audioCacheService.cache != null) {
                        audioCacheMap.mergeFrom(audioCacheService.cache);
                    }
                    audioCacheService.cache = audioCacheMap;
                    AudioCacheService.registerCache(audioCacheService.currentFile, audioCacheService.cache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                // The delete runs asynchronously, and its result is ignored.
                File file = audioCacheService.getFileStreamPath(fileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                        @Override
                        public void onComplete(boolean success) {
                        }
                    }).execute(path);
                }
                // Marked as not found and removed from the registry, so later loadCache calls do
                // not request this merged file again.
                AudioCacheService.markNotFound(audioCacheService, fileName);
                if (fileName != null && fileName.length() > 0 && cacheMap != null) {
                    cacheMap.remove(fileName);
                }
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the channel created in onCreate. It is ongoing, alerts only once and shows no
            // timestamp, so repeated progress updates neither sound nor move in the shade.
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPending(String key) {
        if (this.pendingSet == null) {
            // An ArraySet keeps one entry per key, so adding a key again, for example when
            // DOWNLOADING arrives for a key already added by download, changes nothing.
            this.pendingSet = new ArraySet<String>();
        }
        this.pendingSet.add(key);
    }

    private static void removePending(AudioCacheService audioCacheService, String key) {
        if (audioCacheService.pendingSet != null) {
            audioCacheService.pendingSet.remove(key);
            if (audioCacheService.pendingSet.isEmpty()) {
                // Dropping the empty set keeps null as the only "nothing pending" state.
                audioCacheService.pendingSet = null;
            }
        }
    }

    /**
     * With two downloads running the count is 2. The first to finish leaves 1 and the service
     * stays in the foreground. The second leaves 0, which saves a changed cache and removes the
     * notification through stopForeground(true).
     */
    private static void finishDownload(AudioCacheService audioCacheService) {
        --audioCacheService.activeDownloads;
        if (audioCacheService.activeDownloads <= 0) {
            // An extra call would take the count below zero, so it is set back to zero.
            audioCacheService.activeDownloads = 0;
            audioCacheService.saveIfChanged();
            audioCacheService.stopForeground(true);
        }
    }

    /**
     * "/x/audio_cache/a.mp3" gives "a.mp3", "dir\b.mp3" gives "b.mp3", and a name without
     * separators is returned unchanged. The backslash is only looked for when no forward slash is
     * present.
     */
    private static String baseName(String path) {
        if (path == null) {
            return "";
        }
        int separator = path.lastIndexOf('/');
        if (separator < 0) {
            separator = path.lastIndexOf('\\');
        }
        if (separator >= 0) {
            path = path.substring(separator + 1);
        }
        return path;
    }

    /**
     * Acts only on broadcasts whose FILENAME matches savingName, so replies for an earlier or
     * other save are ignored. Each of the three outcomes clears savingName and then starts any
     * waiting nextFile load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingName)) {
                    // The time is taken when the reply arrives. A change stamped while the save
                    // was running therefore counts as saved and is not saved again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", fileName);
                    AudioCacheService.this.broadcastManager.sendBroadcast(savedIntent);
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.savingName)) {
                    // The saver's error is passed on without a message or file key.
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles outcomes for downloads that finished while a different cache file was current and
     * were passed on by startUpdater. Only SAVED sends a broadcast, and a count is released only
     * for keys that are still pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.PATH");
                    if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A pending intent whose target is cancelled throws
                                // CanceledException. It is caught, so autoplay is simply dropped
                                // and the DOWNLOADED broadcast below still goes out.
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                                // the autoplay target no longer accepts intents
                            }
                        }
                    }
                    // Pending keys also release their foreground count. A key pending nowhere here
                    // still has DOWNLOADED broadcast, with no count change.
                    if (AudioCacheService.this.isPending(key)) {
                        AudioCacheService.removePending(AudioCacheService.this, key);
                        AudioCacheService.this.sendDownloaded(key, path);
                        AudioCacheService.finishDownload(AudioCacheService.this);
                    } else {
                        AudioCacheService.this.sendDownloaded(key, path);
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.KEY");
                // A cancelled or failed update only frees a pending key and its count. No
                // broadcast is sent.
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.removePending(AudioCacheService.this, key);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isPending(key)) {
                    AudioCacheService.removePending(AudioCacheService.this, key);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            }
        }
    }

    /**
     * Two kinds of load reach this receiver. Loads marked MERGE_AND_DELETE come from loadCache and
     * are merged into the current map. Plain loads come from loadFile and are adopted when they
     * are still for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", false)) {
                        // LOADED is broadcast only if the merge happened. loadingName is not
                        // touched because loadCache never set it.
                        if (AudioCacheService.mergeCache(AudioCacheService.this, fileName)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(fileName);
                        }
                    } else if (fileName.equals(AudioCacheService.this.currentFile)) {
                        // Merging is on, so items added while the file was loading are kept in the
                        // map registered under that name.
                        AudioCacheService.this.setCurrentCache(fileName, true);
                        if (fileName.equals(AudioCacheService.this.nextFile)) {
                            AudioCacheService.this.nextFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(fileName);
                        AudioCacheService.this.loadingName = "";
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.sendCancelled(fileName);
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                // A missing merge file is only recorded so loadCache skips it later. A missing
                // plain load is reported as an error only when it is the load in progress.
                if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.ERROR".equals(action) && !intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", false)) {
                String fileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (fileName != null && fileName.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingName = "";
                }
            }
        }
    }

    /**
     * Applies downloader outcomes to the current map when the request was stamped with currentFile
     * or the key is already in the map. A DOWNLOADED result for another file is also passed to
     * AudioCacheUpdater, so when that key is also in the current map, both paths run for one
     * broadcast.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String failedUri;
            String cancelledUri;
            boolean counted;
            String downloadingUri;
            String cacheFileName = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME");
            // Whether the download was started for the cache file that is current now
            boolean forCurrentFile = cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFile);
            // A download started for the current file, or one whose key is in the map, is marked
            // DOWNLOADING and pending, then re-broadcast with its target path.
            if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADING".equals(action) && (downloadingUri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI")) != null && downloadingUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.contains(downloadingUri))) {
                String toPath = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                AudioCacheService.this.cache.setState(downloadingUri, CacheItem.CacheState.DOWNLOADING);
                AudioCacheService.this.addPending(downloadingUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory("android.intent.category.DEFAULT");
                downloadingIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", downloadingUri);
                downloadingIntent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", toPath);
                AudioCacheService.this.broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String toPath;
                String downloadedUri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
                if (downloadedUri != null && downloadedUri.length() > 0) {
                    if (forCurrentFile || AudioCacheService.this.cache.contains(downloadedUri)) {
                        toPath = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(downloadedUri, true);
                        AudioCacheService.this.cache.setState(downloadedUri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // the autoplay target no longer accepts intents
                                }
                            }
                        }
                        // Read before removePending, because removing the key would make isPending
                        // false and the count would never be released.
                        counted = forCurrentFile || AudioCacheService.this.isPending(downloadedUri);
                        AudioCacheService.removePending(AudioCacheService.this, downloadedUri);
                        AudioCacheService.this.sendDownloaded(downloadedUri, toPath);
                        if (counted) {
                            AudioCacheService.finishDownload(AudioCacheService.this);
                        }
                    }
                    // A result for another file always goes to the updater, even when it also
                    // updated the current map above.
                    if (!forCurrentFile) {
                        toPath = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                        AudioCacheService.startUpdater(AudioCacheService.this, cacheFileName, downloadedUri, toPath, intent);
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String progressUri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
                if (progressUri != null && progressUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.contains(progressUri))) {
                    long progressBytes = intent.getLongExtra("com.evvelin.mobilelegendsringtone.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.evvelin.mobilelegendsringtone.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                    String fileName = toPath != null ? AudioCacheService.baseName(toPath) : "";
                    // The byte counts are cast to int for setProgress. When the total is unknown
                    // it is 0, and setProgress with a max of 0 and a fixed bar shows no progress
                    // bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.CANCELLED".equals(action) && (cancelledUri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI")) != null && cancelledUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.contains(cancelledUri))) {
                // The state becomes CANCELLED in the current map. The count is released when the
                // request belonged to the current file or the key was pending.
                AudioCacheService.this.cache.setState(cancelledUri, CacheItem.CacheState.CANCELLED);
                if (forCurrentFile || AudioCacheService.this.isPending(cancelledUri)) {
                    AudioCacheService.removePending(AudioCacheService.this, cancelledUri);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            } else if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.ERROR".equals(action) && (failedUri = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI")) != null && failedUri.length() > 0 && (forCurrentFile || AudioCacheService.this.cache.contains(failedUri))) {
                // A non-empty message from the downloader is forwarded with the key. Otherwise a
                // generic error with an empty FILE is sent.
                AudioCacheService.this.cache.setState(failedUri, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    AudioCacheService.this.sendErrorFor(failedUri, message);
                } else {
                    AudioCacheService.this.sendError();
                }
                if (forCurrentFile || AudioCacheService.this.isPending(failedUri)) {
                    AudioCacheService.removePending(AudioCacheService.this, failedUri);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            }
        }

    }

}
