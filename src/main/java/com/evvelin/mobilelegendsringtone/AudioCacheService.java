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
     * Static registry of maps keyed by cache file name, shared by every instance of the service
     * and created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMap = null;
    private String currentFile = "";
    private String savingName;
    private String loadingName;
    private String nextFile = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private long lastChangeTime;
    private long lastSaveTime;

    private Set<String> pendingSet;
    private int activeDownloads;

    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private StatusListener listener;
    /**
     * Every status change stamps lastChangeTime, which is what makes isChanged and the saves fire.
     * The change is then rebroadcast locally and forwarded to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String string2, CacheItem.CacheState cacheState) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.STATUS", cacheState.name());
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILE", string2);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(string2, cacheState);
            }
        }
    };
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String string2, String string3, boolean bl) {
            if (bl) {
                AudioCacheService.this.sendDeleted(string2, string3);
            } else {
                AudioCacheService.this.sendErrorFor(string2, AudioCacheService.this.getString(R.string.unable_to_delete_file, string3));
            }
        }
    };
    AudioCacheMap cache = new AudioCacheMap(deleteCallback);

    /**
     * An empty or null name is ignored. A null map removes the entry for the name instead of
     * storing null.
     */
    public static void registerCache(String string2, AudioCacheMap audioCacheMap) {
        if (string2 != null && string2.length() > 0) {
            if (cacheMap == null) {
                cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMap != null) {
                if (audioCacheMap != null) {
                    cacheMap.put(string2, audioCacheMap);
                } else {
                    cacheMap.remove(string2);
                }
            }
        }
    }

    public static AudioCacheMap getCache(String string2) {
        if (string2 != null && string2.length() > 0 && cacheMap != null) {
            return cacheMap.get(string2);
        }
        return null;
    }

    /**
     * Does nothing unless the cache file name, key and path are all non-empty. The original extras
     * are copied first, so the three values put below replace any of the same name.
     */
    static void startUpdater(AudioCacheService audioCacheService, String string2, String string3, String string4, Intent intent) {
        if (string2 == null || string2.isEmpty()) {
            return;
        }
        if (string3 == null || string3.isEmpty()) {
            return;
        }
        if (string4 != null && !string4.isEmpty()) {
            Intent intent2 = new Intent("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.action.SET_DOWNLOADED", null, audioCacheService.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                intent2.putExtras(intent.getExtras());
            }
            intent2.putExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", string2);
            intent2.putExtra("com.evvelin.mobilelegendsringtone.extra.KEY", string3);
            intent2.putExtra("com.evvelin.mobilelegendsringtone.extra.PATH", string4);
            ContextCompat.startForegroundService(audioCacheService, intent2);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)this.getSystemService("notification");
        CacheSettings.setDirectory(new File(this.getFilesDir(), "audio_cache"));
        // IMPORTANCE_LOW channel, hidden on the lock screen, with no badge, lights or vibration.
        // getNotificationBuilder posts to it under the id audio_cache.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), 2);
            notificationChannel.setLockscreenVisibility(-1);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }
        // The field initialiser already creates a map. Only a null or EMPTY map is replaced here.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.deleteCallback);
        }
        this.cache.statusListener = this.statusListener;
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
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int n, int n2) {
        String string2 = intent.getAction();
        if (string2.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.START")) {
            // nothing to do, starting the service is enough
        } else if (string2.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.SAVE_CACHE")) {
            String string3 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
            // With no file name given, the current file is used. If both are empty, startSaver
            // ignores the request.
            if ((string3 == null || string3.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                string3 = this.currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
            // last completed save.
            if (!intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.ONLY_IF_CHANGED", false) || this.isChanged()) {
                this.saveCache(string3);
            }
        } else if (string2.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.LOAD_CACHE")) {
            String string4 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
            if ((string4 == null || string4.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                string4 = this.currentFile;
            }
            this.loadFile(string4);
        } else if (string2.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (string2.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.DOWNLOAD")) {
            String string5 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
            boolean bl = intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.OVERWRITE", false);
            boolean bl2 = intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
            this.download(string5, bl, bl2, pendingIntent);
        } else if (string2.equals("com.evvelin.mobilelegendsringtone.AudioCache.action.DELETE")) {
            String string6 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
            this.deleteItem(string6);
        }
        // START_NOT_STICKY: the system does not recreate the service by itself after killing it.
        return 2;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes later binds arrive through onRebind.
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
     * Receivers are unregistered first, so broadcasts caused by the final save no longer reach
     * this instance. The save runs while cache is still set. Listeners are detached because the
     * static registry may keep the map alive after this service is gone.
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
        this.saveIfChanged();
        if (this.cache != null) {
            this.cache.statusListener = null;
            this.cache.deleteListener = null;
        }
        this.cache = null;
        super.onDestroy();
    }

    /**
     * string2 must be non-null. Files marked not found in preferences, and the current file, are
     * never requested. The loader is asked to merge the file into the current cache and then
     * delete it.
     */
    public void loadCache(String string2) {
        if (string2.length() > 0) {
            boolean bl = false;
            if (string2.length() > 0) {
                SharedPreferences sharedPreferences = this.getSharedPreferences("AudioCacheService", 0);
                if (sharedPreferences != null) {
                    bl = sharedPreferences.getBoolean("notfound_" + string2, false);
                }
            }
            if (!bl && !string2.equals(this.currentFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", string2);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", true);
                this.startService(intent);
            }
        }
    }

    private void saveCache(String string2) {
        this.startSaver(string2, this.cache);
    }

    /**
     * Switching to the file that is already current does nothing. If another file was current, its
     * map is registered and saved under its old name, and the target is taken without merging. If
     * no file was current yet, the items gathered so far are merged into the target.
     */
    public void switchCache(String string2) {
        if (string2.length() > 0) {
            if (this.cache != null) {
                if (string2.equals(this.currentFile)) {
                    return;
                }
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    AudioCacheService.registerCache(this.currentFile, this.cache);
                    this.saveCache(this.currentFile);
                    this.setCurrentCache(string2, false);
                    return;
                }
                this.setCurrentCache(string2, true);
                return;
            }
            this.setCurrentCache(string2, false);
        }
    }

    public void setItemSaved(String string2, boolean bl) {
        if (this.cache != null) {
            this.cache.setDownloaded(string2, bl);
        }
    }

    /**
     * Returns true when the key is already pending, already on disk, or handed to FileDownloader.
     * Returns false when the cache or key is missing or caching is disabled. Every call past the
     * pending check raises activeDownloads and enters the foreground before those checks run; a
     * call that starts no download lowers the count again through finishDownload.
     */
    public boolean download(String string2, boolean bl, boolean bl2, PendingIntent pendingIntent) {
        if (this.isPending(string2)) {
            return true;
        }
        Notification notification = this.getNotificationBuilder().setContentText("").build();
        ++this.activeDownloads;
        // Progress broadcasts later update this same notification id, so the foreground
        // notification shows the download's progress.
        this.startForeground(R.id.audio_download_notification, notification);
        if (this.cache != null && string2 != null && string2.length() > 0) {
            // With overwrite false, an item recorded as downloaded is reported as ALREADY_IN_CACHE
            // only if its file still exists. If the file is gone, the call falls through and
            // downloads it again under a new file name.
            if (!bl && this.cache.isDownloaded(string2)) {
                String string3 = this.cache.getPath(string2);
                if (new File(string3).exists()) {
                    this.cache.setState(string2, CacheItem.CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", string2);
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", string3);
                    this.broadcastManager.sendBroadcast(intent);
                    AudioCacheService.finishDownload(this);
                    return true;
                }
            }
            if (CacheSettings.isEnabled()) {
                this.cache.setState(string2, CacheItem.CacheState.QUEUED);
                // The directory may already exist, and the result of mkdirs is not checked.
                new File(this.cache.getDirectory()).mkdirs();
                String string4 = this.cache.createFileName(string2);
                this.cache.setFileName(string2, string4);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", string2);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", this.cache.getPath(string2));
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", bl2);
                // Stamps the download with the cache file that is current now.
                // FileDownloaderReceiver compares this stamp with currentFile to decide which map
                // the result belongs to.
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                // The caller's overwrite flag only decides whether the existing-file check above
                // is skipped. The downloader is always told false.
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.OVERWRITE", false);
                ArrayList<String> arrayList = new ArrayList<String>();
                arrayList.add("text/html");
                intent.putStringArrayListExtra("com.evvelin.mobilelegendsringtone.extra.UNACCEPTABLE_MIME_TYPES", arrayList);
                this.startService(intent);
                // The key is marked pending only after the downloader is started. The isPending
                // check at the top turns a repeat call for the same key into a no-op until a
                // result arrives.
                this.addPending(string2);
                return true;
            }
        }
        AudioCacheService.finishDownload(this);
        return false;
    }

    public boolean queueDownload(String string2) {
        return this.download(string2, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a CANCELLED
     * broadcast from FileDownloader.
     */
    public void cancelDownload(String string2) {
        if (this.cache != null && string2 != null && string2.length() > 0) {
            CacheItem.CacheState cacheState = this.cache.getState(string2);
            if (cacheState == CacheItem.CacheState.QUEUED || cacheState == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.evvelin.mobilelegendsringtone.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", string2);
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the item is recorded as downloaded. If the file is missing, only the
     * record is cleared. If the path is empty, nothing changes. The actual deletion runs in the
     * background and reports through DELETED or ERROR. Returns false when caching is disabled.
     */
    public boolean deleteItem(final String string2) {
        if (this.cache != null && string2 != null && string2.length() > 0 && CacheSettings.isEnabled() && this.cache.isDownloaded(string2)) {
            final String string3 = this.cache.getPath(string2);
            if (string3 != null && string3.length() > 0) {
                if (new File(string3).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                        @Override
                        public void onComplete(boolean bl) {
                            if (bl) {
                                AudioCacheService.this.cache.setDownloaded(string2, false);
                                // After deletion the item stays in the map, marked not downloaded
                                // and READY.
                                AudioCacheService.this.cache.setState(string2, CacheItem.CacheState.READY);
                                AudioCacheService.this.sendDeleted(string2, string3);
                                return;
                            }
                            AudioCacheService.this.sendErrorFor(string2, AudioCacheService.this.getString(R.string.unable_to_delete_file, string3));
                        }
                    }).execute(string3);
                    return true;
                }
                this.cache.setDownloaded(string2, false);
                this.cache.setState(string2, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    public void setCacheValue(String string2, int n2) {
        if (this.cache != null) {
            this.cache.setValue(string2, n2);
        }
    }

    public void setItemStatus(String string2, CacheItem.CacheState cacheState) {
        if (this.cache != null) {
            this.cache.setState(string2, cacheState);
        }
    }

    public CacheItem getItem(String string2) {
        if (this.cache != null) {
            return this.cache.getItem(string2);
        }
        return CacheItem.empty();
    }

    public boolean isCached(String string2) {
        if (this.cache != null) {
            return this.cache.contains(string2);
        }
        return false;
    }

    public boolean isInCache(String string2) {
        if (this.cache != null) {
            return this.cache.isDownloaded(string2);
        }
        return false;
    }

    public String getCachedPath(String string2) {
        if (this.cache != null) {
            return this.cache.getPath(string2);
        }
        return "";
    }

    /**
     * If no map is registered under the name, a fresh one (or, with merging on, the current one)
     * is registered and loaded from disk. The loader's LOADED broadcast later calls back here with
     * merging on. A registered map is reused and rewired to this service's listeners. currentFile
     * changes only after the lookup.
     */
    private void setCurrentCache(String string2, boolean bl) {
        AudioCacheMap audioCacheMap = AudioCacheService.getCache(string2);
        if (audioCacheMap == null) {
            // With merging on, the items gathered so far stay and become the new name's map.
            if (!bl || this.cache == null)
                this.cache = new AudioCacheMap(this.deleteCallback);
            this.cache.statusListener = this.statusListener;
            AudioCacheService.registerCache(string2, this.cache);
            this.loadFile(string2);
        } else {
            audioCacheMap.deleteListener = this.deleteCallback;
            audioCacheMap.statusListener = this.statusListener;
            // Merging is skipped when the registry already holds the very map in use, so a map is
            // never merged into itself.
            if (bl && this.cache != null && audioCacheMap != this.cache) {
                audioCacheMap.mergeFrom(this.cache);
            }
            this.cache = audioCacheMap;
        }
        this.currentFile = string2;
    }

    /**
     * Both times start at 0, so a fresh service counts as unchanged until the first status change,
     * load or merge. These are wall-clock times, so a clock change can make them disagree.
     */
    private boolean isChanged() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private void saveIfChanged() {
        if (this.isChanged()) {
            System.currentTimeMillis();
            this.startSaver(this.currentFile, this.cache);
        }
    }

    private static void markNotFound(Context context, String string2) {
        if (string2 != null && string2.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", 0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + string2, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only one save per name may be in flight. A request for the name in savingName is dropped
     * until the saver reports SAVED, CANCELLED or ERROR. The map is registered first, so
     * getCache(name) returns it.
     */
    private void startSaver(String string2, AudioCacheMap audioCacheMap) {
        if (string2 == null || string2.length() <= 0 || audioCacheMap == null) {
            return;
        }
        if (string2.equals(this.savingName)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        AudioCacheService.registerCache(string2, audioCacheMap);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", string2);
        this.savingName = string2;
        ContextCompat.startForegroundService(this, intent);
    }

    void loadFile(String string2) {
        // Like saving, a load for the name already in loadingName is not started twice.
        if (string2 != null && string2.length() > 0 && !string2.equals(this.loadingName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", string2);
            this.loadingName = string2;
            this.startService(intent);
            if (string2.equals(this.nextFile)) {
                this.nextFile = "";
            }
        }
    }

    boolean isPending(String string2) {
        return this.pendingSet != null && string2 != null && this.pendingSet.contains(string2);
    }

    void sendLoaded(String string2) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", string2);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendCancelled(String string2) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", string2);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendDownloaded(String string2, String string3) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", string2);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", string3);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendDeleted(String string2, String string3) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", string2);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", string3);
        this.broadcastManager.sendBroadcast(intent);
    }

    void sendErrorFor(String string2, String string3) {
        Intent intent = new Intent();
        intent.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE", string3);
        intent.putExtra("com.evvelin.mobilelegendsringtone.extra.FILE", string2);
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
    private static boolean mergeCache(AudioCacheService audioCacheService, String string2) {
        // Returns false for the current file, since that map would merge into itself, and when no
        // map is registered under the name. Otherwise the current items are merged into the loaded
        // map. That map then becomes current and is re-registered under currentFile.
        if (string2 != null && string2.length() > 0) {
            if (string2.equals(audioCacheService.currentFile)) {
                return false;
            }
            AudioCacheMap audioCacheMap = AudioCacheService.getCache(string2);
            if (audioCacheMap != null) {
                if (audioCacheMap != null) {
                    audioCacheMap.deleteListener = audioCacheService.deleteCallback;
                    audioCacheMap.statusListener = audioCacheService.statusListener;
                    if (audioCacheMap != audioCacheService.cache && audioCacheService.cache != null) {
                        audioCacheMap.mergeFrom(audioCacheService.cache);
                    }
                    audioCacheService.cache = audioCacheMap;
                    AudioCacheService.registerCache(audioCacheService.currentFile, audioCacheService.cache);
                }
                File file = audioCacheService.getFileStreamPath(string2);
                String string3 = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {

                        @Override
                        public void onComplete(boolean bl) {
                        }
                    }).execute(string3);
                }
                // Marking the merged file as not found stops loadCache from ever requesting it
                // again. The file itself is deleted in the background without waiting for the
                // result.
                AudioCacheService.markNotFound(audioCacheService, string2);
                if (string2 != null && string2.length() > 0 && cacheMap != null) {
                    cacheMap.remove(string2);
                }
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void addPending(String string2) {
        if (this.pendingSet == null) {
            this.pendingSet = new ArraySet<String>();
        }
        this.pendingSet.add(string2);
    }

    /**
     * The set is dropped when it empties. isPending treats a null set as holding nothing.
     */
    private static void removePending(AudioCacheService audioCacheService, String string2) {
        if (audioCacheService.pendingSet != null) {
            audioCacheService.pendingSet.remove(string2);
            if (audioCacheService.pendingSet.isEmpty()) {
                audioCacheService.pendingSet = null;
            }
        }
    }

    /**
     * Every finished, cancelled or failed download that was counted comes through here. The count
     * is clamped at 0 so extra completions cannot push it negative. When the last one ends,
     * unsaved changes are written and the foreground notification is removed.
     */
    private static void finishDownload(AudioCacheService audioCacheService) {
        --audioCacheService.activeDownloads;
        if (audioCacheService.activeDownloads <= 0) {
            audioCacheService.activeDownloads = 0;
            audioCacheService.saveIfChanged();
            audioCacheService.stopForeground(true);
        }
    }

    /**
     * Cuts at the last '/'. A backslash is used only when there is no slash. For example,
     * "dir/x.mp3" gives "x.mp3", "C:\x.ogg" gives "x.ogg", and "a/b\c.mp3" gives "b\c.mp3".
     */
    private static String baseName(String string2) {
        if (string2 == null) {
            return "";
        }
        int n2 = string2.lastIndexOf(47);
        if (n2 < 0) {
            n2 = string2.lastIndexOf(92);
        }
        if (n2 >= 0) {
            string2 = string2.substring(n2 + 1);
        }
        return string2;
    }

    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            // Broadcasts for any name other than the one being saved are ignored. SAVED moves
            // lastSaveTime forward, so isChanged stays false until the next status change.
            if ("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.SAVED".equals(string2)) {
                String string3 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (string3 != null && string3.equals(AudioCacheService.this.savingName)) {
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    Intent intent2 = new Intent();
                    intent2.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.SAVED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME", string3);
                    AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
                    AudioCacheService.this.savingName = "";
                    // Once the save has ended, a load queued in nextFile can run. The same follows
                    // CANCELLED and ERROR below.
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.CANCELLED".equals(string2)) {
                String string4 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (string4 != null && string4.equals(AudioCacheService.this.savingName)) {
                    AudioCacheService.this.sendCancelled(string4);
                    AudioCacheService.this.savingName = "";
                    if (AudioCacheService.this.nextFile != null && AudioCacheService.this.nextFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.nextFile);
                        AudioCacheService.this.nextFile = "";
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheSaver.broadcast.ERROR".equals(string2)) {
                String string5 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (string5 != null && string5.equals(AudioCacheService.this.savingName)) {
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

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.SAVED".equals(string2)) {
                String string3 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.KEY");
                if (string3 != null && string3.length() > 0) {
                    String string4 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.PATH");
                    if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException canceledException) {
                                // the autoplay target no longer accepts intents
                            }
                        }
                    }
                    // DOWNLOADED is broadcast either way, but the download count is released only
                    // for a key that was pending here.
                    if (AudioCacheService.this.isPending(string3)) {
                        AudioCacheService.removePending(AudioCacheService.this, string3);
                        AudioCacheService.this.sendDownloaded(string3, string4);
                        AudioCacheService.finishDownload(AudioCacheService.this);
                    } else {
                        AudioCacheService.this.sendDownloaded(string3, string4);
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.CANCELLED".equals(string2)) {
                String string5 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.KEY");
                if (string5 != null && string5.length() > 0 && AudioCacheService.this.isPending(string5)) {
                    AudioCacheService.removePending(AudioCacheService.this, string5);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheUpdater.broadcast.ERROR".equals(string2)) {
                String string6 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.KEY");
                if (string6 != null && string6.length() > 0 && AudioCacheService.this.isPending(string6)) {
                    AudioCacheService.removePending(AudioCacheService.this, string6);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.LOADED".equals(string2)) {
                String string3 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (string3 != null && string3.length() > 0) {
                    // A successful merge stamps the change time, so the next saveIfChanged writes
                    // out the merged result.
                    if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", false)) {
                        if (AudioCacheService.mergeCache(AudioCacheService.this, string3)) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.sendLoaded(string3);
                        }
                    } else if (string3.equals(AudioCacheService.this.currentFile)) {
                        // Loading the current file finished. The registered map is adopted, and
                        // the in-memory items are merged in unless it is the same object.
                        AudioCacheService.this.setCurrentCache(string3, true);
                        if (string3.equals(AudioCacheService.this.nextFile)) {
                            AudioCacheService.this.nextFile = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.sendLoaded(string3);
                        AudioCacheService.this.loadingName = "";
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.CANCELLED".equals(string2)) {
                String string4 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (string4 != null && string4.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.sendCancelled(string4);
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(string2)) {
                String string5 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                // A missing file during a background merge is only remembered, so it is not
                // retried, and no error is broadcast. Errors from merge loads are ignored below
                // for the same reason.
                if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, string5);
                } else if (string5 != null && string5.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingName = "";
                }
            } else if ("com.evvelin.mobilelegendsringtone.AudioCacheLoader.broadcast.ERROR".equals(string2) && !intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.MERGE_AND_DELETE", false)) {
                String string6 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FILENAME");
                if (string6 != null && string6.equals(AudioCacheService.this.loadingName)) {
                    AudioCacheService.this.sendError();
                    AudioCacheService.this.loadingName = "";
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String string2 = intent.getAction();
            String string9;
            String string8;
            int n2;
            String string4;
            String string3 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.AUDIO_CACHE_FILENAME");
            // 1 when the download was started for the cache file that is current now
            int n3 = string3 != null && string3.equals(AudioCacheService.this.currentFile) ? 1 : 0;
            // A DOWNLOADING broadcast is accepted only for the current cache file or a key the
            // current map already holds. Adding the key to the pending set here lets the later
            // DOWNLOADED, CANCELLED or ERROR broadcast release the download.
            if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADING".equals(string2) && (string4 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI")) != null && string4.length() > 0 && (n3 != 0 || AudioCacheService.this.cache.contains(string4))) {
                String string5 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                AudioCacheService.this.cache.setState(string4, CacheItem.CacheState.DOWNLOADING);
                AudioCacheService.this.addPending(string4);
                Intent intent2 = new Intent();
                intent2.setAction("com.evvelin.mobilelegendsringtone.AudioCache.broadcast.DOWNLOADING");
                intent2.addCategory("android.intent.category.DEFAULT");
                intent2.putExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI", string4);
                intent2.putExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH", string5);
                AudioCacheService.this.broadcastManager.sendBroadcast(intent2);
            }
            if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.DOWNLOADED".equals(string2)) {
                String string6;
                String string7 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
                if (string7 != null && string7.length() > 0) {
                    if (n3 != 0 || AudioCacheService.this.cache.contains(string7)) {
                        string6 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                        AudioCacheService.this.cache.setDownloaded(string7, true);
                        AudioCacheService.this.cache.setState(string7, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.evvelin.mobilelegendsringtone.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException canceledException) {
                                    // the autoplay target no longer accepts intents
                                }
                            }
                        }
                        // A DOWNLOADED result lowers activeDownloads only when it belongs to the
                        // cache file that is current now or its key is still pending. A download
                        // that neither download() nor a DOWNLOADING broadcast counted must not
                        // take a slot from one that was counted.
                        n2 = n3 == 0 && !AudioCacheService.this.isPending(string7) ? 0 : 1;
                        AudioCacheService.removePending(AudioCacheService.this, string7);
                        AudioCacheService.this.sendDownloaded(string7, string6);
                        if (n2 != 0) {
                            AudioCacheService.finishDownload(AudioCacheService.this);
                        }
                    }
                    // When the download was started for a different cache file than the current
                    // one, the result goes to AudioCacheUpdater so that file's own record is
                    // updated. This runs even when the key was also handled above, because the
                    // item may be known in both maps.
                    if (n3 == 0) {
                        string6 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                        AudioCacheService.startUpdater(AudioCacheService.this, string3, string7, string6, intent);
                    }
                }
            } else if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.PROGRESS".equals(string2)) {
                String string10 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI");
                if (string10 != null && string10.length() > 0 && (n3 != 0 || AudioCacheService.this.cache.contains(string10))) {
                    long l2 = intent.getLongExtra("com.evvelin.mobilelegendsringtone.extra.PROGRESS_BYTES", 0L);
                    long l3 = intent.getLongExtra("com.evvelin.mobilelegendsringtone.extra.TOTAL_BYTES", 0L);
                    String string11 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.TO_PATH");
                    String string13 = string11 != null ? AudioCacheService.baseName(string11) : "";
                    // One shared builder serves all downloads, so the text and progress show
                    // whichever download reported last. Byte counts are cast to int for the
                    // progress bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(string13).setProgress((int)l3, (int)l2, false).build();
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.CANCELLED".equals(string2) && (string8 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI")) != null && string8.length() > 0 && (n3 != 0 || AudioCacheService.this.cache.contains(string8))) {
                AudioCacheService.this.cache.setState(string8, CacheItem.CacheState.CANCELLED);
                if (n3 != 0 || AudioCacheService.this.isPending(string8)) {
                    AudioCacheService.removePending(AudioCacheService.this, string8);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            } else if ("com.evvelin.mobilelegendsringtone.FileDownloader.broadcast.ERROR".equals(string2) && (string9 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.FROM_URI")) != null && string9.length() > 0 && (n3 != 0 || AudioCacheService.this.cache.contains(string9))) {
                AudioCacheService.this.cache.setState(string9, CacheItem.CacheState.ERROR);
                String string12 = intent.getStringExtra("com.evvelin.mobilelegendsringtone.extra.ERROR_MESSAGE");
                if (string12 != null && string12.length() > 0) {
                    AudioCacheService.this.sendErrorFor(string9, string12);
                } else {
                    AudioCacheService.this.sendError();
                }
                if (n3 != 0 || AudioCacheService.this.isPending(string9)) {
                    AudioCacheService.removePending(AudioCacheService.this, string9);
                    AudioCacheService.finishDownload(AudioCacheService.this);
                }
            }
        }

    }

}
