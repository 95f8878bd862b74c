/*
 * Runs an Android service, both bound and started, that keeps one current AudioCacheMap of audio
 * items, persists it through separate saver and loader services, and drives downloads through a
 * downloader service. Commands arrive through onStartCommand or the CacheApi methods and start
 * those helper services with intents. The helpers answer with local broadcasts, which the four
 * inner receivers turn into item status changes, counter updates and this service's own outgoing
 * broadcasts. Maps pass between services through a static registry keyed by cache file name. The
 * shared state also includes currentFilename, the saving and loading names, the pending download
 * set, the active download count, and two timestamps that decide whether a save is due.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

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
 * Implements CacheApi by passing each item query or update to cacheMap, and answers with an empty
 * value when no map is open.
 */
public class AudioCacheService extends Service implements CacheApi
{
    /**
     * Name of the cache file whose map is current. openCache sets it, and the downloader receiver
     * compares it with the AUDIO_CACHE_FILENAME extra to tell this file's downloads from those of
     * other files. It is empty until a cache is opened.
     */
    String currentFilename = "";

    /**
     * Uses the same notification id as the PROGRESS handler, so later progress notifications
     * replace this one in place instead of adding a second notification.
     */
    private void startForegroundNotification(Notification notification) {
        // Incremented once for each download that download() starts the downloader for. The
        // DOWNLOADED, CANCELLED and ERROR handlers decrement it for pending or current-file
        // downloads, clamp it at zero and leave the foreground when it reaches zero.
        this.activeDownloads++;
        startForeground(
                R.id.audio_download_notification,
                notification
        );
    }

    /**
     * The registry is static, so every caller in the process shares it. A null or empty filename
     * is ignored, and a null map removes that name's entry. The ConcurrentHashMap is created on
     * first use, which is why getCacheMap also checks it for null.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();
            if (cacheMap != null)
                cacheMaps.put(filename, cacheMap);
            else
                cacheMaps.remove(filename);
        }
    }

    /**
     * Starts a save of the current map under currentFilename only when a status change or load
     * happened after the last successful save started. It runs whenever the active download count
     * reaches zero, and in onDestroy.
     */
    private void saveIfChanged()
    {
        if (isChanged())
        {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Size passed to each AudioCacheMap this service creates, fixed at 1024.
     */
    static int getDefaultCacheSize()
    {
        return cacheMapInitialSize;
    }

    /**
     * Reads the flag that markNotFound sets. The answer is false for an empty name or a name never
     * marked. The preferences file name and the key prefix must match those in markNotFound
     * exactly, or the flag is never seen.
     */
    static boolean wasNotFound(Context context, String filename)
    {
        boolean result = false;
        if (filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                result = sharedPreferences.getBoolean("notfound_" + filename, false);
            }
        }
        return result;
    }

    /**
     * Only the loader receiver calls this, for merge loads. apply() updates the in-memory
     * preferences at once and writes them to disk in the background, so a later wasNotFound in the
     * same process already sees the flag.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sharedPreferences != null)
            {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Nothing happens for an empty name, a null map, or a name already being saved, so a second
     * save of the same file while one runs is dropped, not queued. A save for a different name
     * replaces savingFilename. Replies from the earlier save then no longer match and the saver
     * receiver ignores them.
     */
    private void startSaver(final String filename, final AudioCacheMap cacheMap)
    {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);

            // The saver picks up the map to save from the shared registry
            registerCacheMap(filename, cacheMap);
            intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            // The saver hands the start time back with SAVED, so a change made during the save
            // still reads as unsaved.
            intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
            // Set before the saver is started, so its SAVED, CANCELLED or ERROR reply can be
            // matched to this request.
            savingFilename = filename;
            // On API 26 and later, ContextCompat.startForegroundService requires the started
            // service to call startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);

        }
    }

    /**
     * When the registry has no map for filename, a fresh empty map becomes current at once and the
     * loader is started to fill it. That map is registered first so that the LOADED handler, which
     * calls openCache(filename, true), finds a map under the name. When a map is already
     * registered, its listeners are pointed at this service and it is adopted; with overwrite set
     * and a different current map, merge is called on it with the current map before the switch.
     * Example: opening "b" with nothing registered makes an empty current map, loads "b", and sets
     * currentFilename to "b".
     */
    final void openCache(String filename, boolean overwrite)
    {
        AudioCacheMap loadedCacheMap = getCacheMap(filename);
        if (loadedCacheMap == null)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
            cacheMap.cacheListener = internalListener;
            registerCacheMap(filename, cacheMap);
            startLoad(filename);
        } else {
            loadedCacheMap.removalListener = mapListener;
            loadedCacheMap.cacheListener = internalListener;
            if (overwrite && cacheMap != null && loadedCacheMap != cacheMap)
                loadedCacheMap.merge(cacheMap);
            cacheMap = loadedCacheMap;
        }
        currentFilename = filename;
    }

    /**
     * Saves whether or not anything changed, unlike saveIfChanged. The guards in startSaver still
     * apply.
     */
    final void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * This setter and the two below do nothing when no map is open, which is also the state after
     * onDestroy.
     */
    public final void setProgress(String filename, int progress)
    {
        if (cacheMap != null)
            cacheMap.setProgress(filename, progress);
    }

    public final void setProgressWithStatus(String filename, int progress, CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setProgressWithStatus(filename, progress, status);
    }

    public final void setStatus(String filename, CacheItem.CacheItemStatus status)
    {
        if (cacheMap != null)
            cacheMap.setStatus(filename, status);
    }

    /**
     * Returns true when the item is already pending, already on disk, or a new download was
     * started. Returns false when no map is open, the name is empty, or the network is
     * unavailable. An item marked downloaded whose file is gone falls through to a fresh download.
     */
    public final boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        boolean result = false;

        // A repeat request for an item already in flight starts nothing and leaves the counter
        // alone, so this path counts each pending name once.
        if (isPendingDownload(filename)) {
            result = true;
        } else {

            if (cacheMap != null && filename != null && filename.length() > 0)
            {
                // With overwrite set, any copy on disk is ignored and the file is fetched again.
                if (!overwrite && cacheMap.isDownloaded(filename))
                {
                    String filePath = cacheMap.getCachePath(filename);
                    if (new File(filePath).exists()) {
                        result = true;
                        // The item goes back to READY, and listeners get the existing path through
                        // ALREADY_IN_CACHE instead of a download.
                        cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
                        broadcastAlreadyInCache(filename, filePath);
                    }
                }
                if (!result)
                {
                    if (NetworkChecker.isAvailable())
                    {
                        result = true;
                        // QUEUED is set before the downloader starts; its DOWNLOADING broadcast
                        // later moves the item to DOWNLOADING.
                        cacheMap.setStatus(filename, CacheItem.CacheItemStatus.QUEUED);

                        // Creates the cache directory and any missing parents. The boolean result,
                        // which is false when the directory already exists, is ignored.
                        new File(cacheMap.getCacheDirectory()).mkdirs();
                        String tempFile = cacheMap.getTempPath(filename);
                        // The item's path is set to the temporary path before the downloader
                        // starts, and TO_PATH is read only after this change.
                        cacheMap.setPath(filename, tempFile);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", filename);
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", cacheMap.getCachePath(filename));
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER", "audio/*");
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", autoplay);
                        // Tags the download with the current cache file. The receivers compare
                        // this tag with currentFilename to decide whether the result belongs to
                        // this map or goes to the updater.
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null)
                            intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT", autoplayIntent);
                        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", overwrite);
                        // Lists response types the downloader is told to reject; text/html is the
                        // only one listed.
                        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                        unacceptableMimeTypes.add("text/html");
                        intent.putStringArrayListExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                        startService(intent);

                        // Go to the foreground once the download starts, with no progress bar
                        // left from an earlier download
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .setProgress(0, 0, false)
                                .build();

                        startForegroundNotification(notification);
                        // Joins the pending set after the foreground starts. A later terminal
                        // broadcast for this name removes it and decrements the counter.
                        addPendingDownload(filename);
                    }
                }
            }
        }

        return result;
    }

    /**
     * A name already being loaded is skipped, so repeated LOAD_CACHE requests for it start one
     * load. A deferred load for the same name is cleared because it is now running.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
            // Stays set until the loader replies with LOADED, CANCELLED, FILE_NOT_FOUND or ERROR
            // for a plain load. LOADED for a merge load leaves it unchanged.
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingLoadFilename))
                pendingLoadFilename = "";
        }
    }

    /**
     * Returns null for an empty name, for an unregistered name, or when nothing has been
     * registered yet.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null)
        {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Compares millisecond timestamps. A status change in the same millisecond as a save's
     * start reads as unchanged, since 1000 > 1000 is false.
     */
    private boolean isChanged()
    {
        return lastUpdateTime > lastCheckTime;
    }

    /**
     * Must be declared above the cacheMap field. Instance initializers run in source order, so
     * cacheMap's initializer receives this listener and not null. A successful removal goes out as
     * DELETED with the path; a failed one goes out as ERROR with a formatted message.
     */
    private AudioCacheMap.EntryRemovalListener mapListener =
            new AudioCacheMap.EntryRemovalListener() {
                @Override
                public final void onEntryRemoved(String filename, String path, boolean result) {
                    if (result)
                        broadcastDeleted(filename, path);
                    else
                        broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            };

    /**
     * Returns true for any item marked downloaded, before the asynchronous delete finishes and
     * even when its path is empty. Returns false when no map is open, the name is empty, the
     * network is unavailable, or the item is not downloaded. The outcome is reported later through
     * DELETED or ERROR.
     */
    public final boolean deleteCache(final String filename)
    {
        boolean result = false;
        if (cacheMap != null && filename != null && filename.length() > 0 && NetworkChecker.isAvailable())
        {
            if (cacheMap.isDownloaded(filename))
            {
                final String filePath = cacheMap.getCachePath(filename);
                if (filePath != null && filePath.length() > 0)
                {
                    if (new File(filePath).exists())
                    {
                        // The delete runs in a task that reports back through this listener. The
                        // keep flag and READY status are reset only on success, so a failed delete
                        // leaves the item marked as before.
                        new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onDeleteResult(boolean result) {
                                if (result) {
                                    cacheMap.setKeepCached(filename, false);
                                    cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
                                    broadcastDeleted(filename, filePath);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                    }
                    else
                    {
                        // When the file is already gone, the flags are reset at once and no
                        // DELETED broadcast is sent.
                        cacheMap.setKeepCached(filename, false);
                        cacheMap.setStatus(filename, CacheItem.CacheItemStatus.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    public final void setKeepCached(String filename, boolean keepCached)
    {
        if (cacheMap != null)
            cacheMap.setKeepCached(filename, keepCached);
    }
    /**
     * With no map open, CacheItem.empty() is returned instead of null.
     */
    public final CacheItem getCacheItem(String filename)
    {
        CacheItem result;
        if (cacheMap != null)
        {
            result = cacheMap.getCacheItem(filename);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * This query and the three below return false or an empty string when no map is open, which
     * includes after onDestroy.
     */
    public final boolean isCached(String filename)
    {
        boolean result = false;
        if (cacheMap != null)
        {
            result = cacheMap.isCached(filename);
        }
        return result;
    }

    public final boolean isDownloaded(String filename)
    {
        boolean result = false;
        if (cacheMap != null)
        {
            result = cacheMap.isDownloaded(filename);
        }
        return result;
    }

    public final String getCachePath(String filename)
    {
        String result = "";
        if (cacheMap != null)
        {
            result = cacheMap.getCachePath(filename);
        }
        return result;
    }
    public final String getCacheDirectory()
    {
        String result = "";
        if (cacheMap != null)
        {
            result = cacheMap.getCacheDirectory();
        }
        return result;
    }
    public final String getCacheFilename(String filename)
    {
        String result = "";
        if (cacheMap != null)
        {
            result = cacheMap.getCacheFilename(filename);
        }
        return result;
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent, so an item already
     * on disk is reported through ALREADY_IN_CACHE instead of being fetched again.
     */
    public final boolean queueDownload(String filename)
    {
        return download(filename, false, false, null);
    }

    /**
     * Each outgoing event goes through LocalBroadcastManager, so only receivers in this app
     * process see it. Each one carries CATEGORY_DEFAULT, and an intent with a category matches
     * only filters that list that category.
     */
    final void broadcastDownloaded(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", filename);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", filename);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", filename);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same action as broadcastErrorMessage but with an empty FILE extra and no
     * ERROR_MESSAGE extra. It is used when a helper gave no message or no single item is
     * concerned.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. The PROGRESS handler uses it to update the foreground notification in
     * place.
     */
    private NotificationManager notificationManager;
    /**
     * Handles the downloader's broadcasts for every download, not only those started here. A
     * result belongs to this service when its AUDIO_CACHE_FILENAME tag equals currentFilename;
     * otherwise the item is still updated if the current map holds it. The handlers use cacheMap
     * without a null check, which depends on onDestroy unregistering this receiver before cacheMap
     * is cleared.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String intentAudioCacheFilename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started while "a" was current carries the tag "a". If "b" has
            // been opened since, the flag is false, and the DOWNLOADED result is forwarded to the
            // updater.
            boolean isForegroundServiceDownload = intentAudioCacheFilename != null && intentAudioCacheFilename.equals(currentFilename);
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForegroundServiceDownload || cacheMap.isCached(fromUri)))
                {
                    String path = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADING);
                    // Adds the name to the pending set without incrementing activeDownloads, so a
                    // download that another instance started is tracked here too. The terminal
                    // handlers clamp the counter at zero.
                    addPendingDownload(fromUri);
                    broadcastDownloading(fromUri, path);
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isForegroundServiceDownload || cacheMap.isCached(fromUri))
                    {
                        String path = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // A finished download is kept in the cache and marked DOWNLOADED before
                        // any autoplay fires.
                        cacheMap.setKeepCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    // A cancelled PendingIntent is ignored, and the download still
                                    // counts as finished.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the name leaves the pending set, because
                        // isPendingDownload would return false afterwards. Example: two downloads
                        // give activeDownloads 2. The first DOWNLOADED lowers it to 1 and the
                        // notification stays; the second lowers it to 0, calls saveIfChanged and
                        // removes the foreground notification.
                        boolean decrementCount = isForegroundServiceDownload || isPendingDownload(fromUri);

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                // An empty set is dropped back to null. isPendingDownload and
                                // addPendingDownload both handle null.
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, path);
                        if (decrementCount) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads for another cache file are recorded by the updater service
                    if (!isForegroundServiceDownload) {
                        String path = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");

                        // Forwarding needs the cache file tag, the item key and the path, so a
                        // result missing any of them is dropped. A download whose item is also in
                        // the current map is both recorded above and forwarded here.
                        if (intentAudioCacheFilename != null && intentAudioCacheFilename.length() > 0 &&
                            fromUri != null && fromUri.length() > 0 &&
                            path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            // All downloader extras are copied to the updater, including AUTOPLAY
                            // and AUTOPLAY_INTENT. Then the tag, key and path are set under the
                            // updater's own extra names.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME", intentAudioCacheFilename);
                            updaterIntent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH", path);

                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }

            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForegroundServiceDownload || cacheMap.isCached(fromUri)))
                {
                    // Byte counts default to 0 when absent and are cast to int for the
                    // notification progress bar.
                    long progressCount = intent.getLongExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", 0);
                    long totalCount = intent.getLongExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH");
                    // Show only the last path segment in the notification
                    String filename = "";
                    if (path != null)
                    {
                        int slashIndex = path.lastIndexOf('/');
                        int backslashIndex = path.lastIndexOf('\\');
                        // A forward slash takes precedence; the backslash is used only when the
                        // path has no forward slash. Example: "/sdcard/cache/song.mp3" gives
                        // "song.mp3", "C:\tmp\a.ogg" gives "a.ogg", and a path with neither
                        // separator is shown whole.
                        int separatorIndex = slashIndex;
                        if (separatorIndex < 0)
                            separatorIndex = backslashIndex;
                        if (separatorIndex >= 0)
                        {
                            filename = path.substring(separatorIndex + 1);
                        } else {
                            filename = path;
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalCount, (int) progressCount, false)
                            .build();
                    // Posted under the same id as the foreground notification, so it replaces that
                    // notification. setOnlyAlertOnce on the builder keeps repeated updates silent.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForegroundServiceDownload || cacheMap.isCached(fromUri)))
                {
                    // Unlike ERROR, this handler sends no AudioCache broadcast; only the item
                    // status changes.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.CANCELLED);
                    if (isForegroundServiceDownload || isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isForegroundServiceDownload || cacheMap.isCached(fromUri)))
                {
                    // The status is set even for another cache file's items that the current map
                    // holds. The counter changes only for this file's downloads or pending ones.
                    cacheMap.setStatus(fromUri, CacheItem.CacheItemStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(fromUri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean decrementCount = isForegroundServiceDownload || isPendingDownload(fromUri);
                    if (decrementCount) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles a null set and a null name.
     */
    final boolean isPendingDownload(String filename)
    {
        return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
    }

    private Set<String> pendingDownloads;
    /**
     * ArraySet stores each name once, so adding the same item again does not grow the set. The
     * counter is kept separately from the set.
     */
    private void addPendingDownload(String filename)
    {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(filename);
    }

    /**
     * Replies are matched against savingFilename, so replies for a save that a later startSaver
     * call replaced are ignored. All three outcomes clear savingFilename, which allows the next
     * save of that file, and then start any load deferred in pendingLoadFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    // Only a successful save advances lastCheckTime, to the time the save started.
                    // After CANCELLED or ERROR, isChanged() stays true, so the next
                    // saveIfChanged() tries again.
                    lastCheckTime = intent.getLongExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP", 0);
                    broadcastSaved(savingFilename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0)
                    {
                        startLoad(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }
    /**
     * A plain LOADED is accepted only for the current cache file. A merge LOADED
     * (MERGE_AND_DELETE) is accepted only for another file: its map is folded into the current
     * one, and its file is then removed. CANCELLED of either kind, and FILE_NOT_FOUND or ERROR of
     * a plain load, are accepted only when they name loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                boolean fileLoaded = false;
                if (deleteAfterMerge) {
                    // Merge the loaded map into the current one, then delete its file
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    {
                        AudioCacheMap loadedCacheMap = getCacheMap(filename);
                        if (loadedCacheMap != null)
                        {
                            fileLoaded = true;
                            loadedCacheMap.removalListener = mapListener;
                            loadedCacheMap.cacheListener = internalListener;
                            // The loaded map becomes current: merge is called on it with the
                            // previous current map. It is then registered under currentFilename,
                            // so saves and lookups of the current name reach it.
                            if (loadedCacheMap != cacheMap && cacheMap != null)
                                loadedCacheMap.merge(cacheMap);
                            cacheMap = loadedCacheMap;
                            registerCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete task's listener does nothing with the result.
                            File actualFile = getFileStreamPath(filename);
                            String filePath = actualFile.getAbsolutePath();
                            if (actualFile.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onDeleteResult(boolean result) {
                                    }
                                }).execute(filePath);
                            }
                            // After this, wasNotFound reports true for the name and getCacheMap
                            // returns null for it.
                            markNotFound(AudioCacheService.this, filename);
                            cacheMaps.remove(filename);
                        }
                    }
                }
                else if (filename != null && filename.length() > 0 && filename.equals(currentFilename))
                {
                    fileLoaded = true;
                    openCache(filename, true);
                    if (filename.equals(pendingLoadFilename))
                        pendingLoadFilename = "";
                }
                if (fileLoaded)
                {
                    // Setting lastUpdateTime makes isChanged true, so the next saveIfChanged
                    // writes the loaded or merged map back. The merge path leaves loadingFilename
                    // as it was.
                    lastUpdateTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                    if (!deleteAfterMerge)
                        loadingFilename = "";
                }
            }
            else if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // A missing merge source is only recorded as not found, and no error is broadcast.
                if (deleteAfterMerge) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                boolean deleteAfterMerge = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped without any broadcast.
                if (!deleteAfterMerge && filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }
    /**
     * Handles the updater's replies for downloads that the DOWNLOADED handler forwarded. SAVED
     * broadcasts DOWNLOADED for the key in both branches, and it changes the counter only when the
     * key is still pending here. CANCELLED and ERROR act only on pending keys and broadcast
     * nothing.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH");

                    // Fires the autoplay intent carried in the updater's reply; a cancelled
                    // PendingIntent is ignored.
                    if (intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false))
                    {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }

                    }
                    if (isPendingDownload(key))
                    {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            if ("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
                if (key != null && key.length() > 0 && isPendingDownload(key))
                {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * onCreate creates and registers each receiver once, and onDestroy unregisters and clears it.
     * The null checks keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Name of the file whose save is in flight, or empty when idle. It is null until onCreate sets
     * it, which the equals checks in startSaver and the saver receiver tolerate.
     */
    private String savingFilename;
    /**
     * Name of the file whose plain load is in flight, or empty when idle. Like savingFilename,
     * onCreate and onDestroy reset it to empty.
     */
    private String loadingFilename;
    /**
     * A load to start when the running save replies. startLoad and each saver reply clear it.
     */
    private String pendingLoadFilename = "";
    /**
     * Never left below zero: after each decrement, a result of zero or less is set to 0 before the
     * service leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Example: a save starts at 1000 and a status change sets this field to 1005. SAVED sets
     * lastCheckTime to 1000; since 1005 > 1000, isChanged stays true and the next saveIfChanged
     * saves again.
     */
    private long lastUpdateTime;
    /**
     * Start time of the latest successful save. Both timestamps start at 0, so a fresh service
     * reads as unchanged until the first change or load.
     */
    private long lastCheckTime;
    /**
     * Built at construction with mapListener but without a cacheListener. internalListener is
     * declared further down, so it is still null while this initializer runs, and onCreate
     * attaches it. onDestroy sets this field to null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapInitialSize, mapListener);
    /**
     * Shared by all instances and helpers in the process, keyed by cache file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Static, so it is already set when the instance field cacheMap above is initialized.
     */
    private static final int cacheMapInitialSize = 1024;
    /**
     * Obtained in onCreate. Every broadcast helper and receiver registration uses it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused for every notification. Each caller sets its own content text and
     * progress before build(), because the builder keeps values from earlier calls. It uses the
     * "audio_cache" channel, which onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                            .setContentTitle(getString(R.string.status_downloading))
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .setSmallIcon(android.R.drawable.stat_sys_download)
                            .setTicker("")
                            .setOnlyAlertOnce(true)
                            .setOngoing(true)
                            .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns a new ServiceBinder wrapping this service on each bind.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The channel is created before any download can call startForeground, because on API 26 and
     * later a notification is shown only on a registered channel.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The channel has low importance, no lights, vibration or badge, and is hidden on the
            // lock screen; it carries only the ongoing download notification.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is treated like a missing map and replaced with a fresh one.
        // internalListener is attached in both cases because the field initializer could not
        // attach it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), mapListener);
        }
        cacheMap.cacheListener = internalListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast.ERROR");
            // An intent without categories still matches this filter, because only categories
            // present on the intent must be listed in the filter.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
            // Reset together with registration, so startSaver and the saver receiver compare
            // against an empty name instead of null.
            savingFilename = "";
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
            loadingFilename = "";
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);


            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    /**
     * Receivers are unregistered first, so the handlers that use cacheMap without null checks are
     * removed before it becomes null. saveIfChanged runs while cacheMap is still set, and
     * startSaver registers the map in the static registry, so the saver can reach it after this
     * service drops its reference. Detaching the listeners stops a map that stays in the registry
     * from calling into this destroyed service.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null)
        {
            cacheMap.cacheListener = null;
            cacheMap.removalListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Optional second listener; internalListener passes each status change on to it when it is
     * set.
     */
    private CacheApi.CacheListener externalListener;
    /**
     * Attached to every map this service adopts. Each status change moves lastUpdateTime forward,
     * which makes isChanged true, and then goes out as a STATUS_CHANGE broadcast.
     */
    private CacheApi.CacheListener internalListener = new CacheApi.CacheListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheItemStatus status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(filename, status);
            if (externalListener != null)
                externalListener.onStatusChanged(filename, status);
        }
    };

    void broadcastStatusChange(String filename, CacheItem.CacheItemStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the enum name; SET_ITEM parses the same form back with valueOf.
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS", status.name());
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String filename, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI", filename);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * The START action only starts the service and does nothing else. Every other action is
     * matched by name, and unknown actions are ignored. START_NOT_STICKY means the system does not
     * recreate the service after killing it unless new start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        final String action = intent.getAction();
        if (!action.equals("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.START"))
        {

            if (action.equals("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SAVE_CACHE"))
            {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                // SAVE_CACHE without a name saves the current file. With ONLY_IF_CHANGED set, the
                // save is skipped when isChanged is false.
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                boolean onlyIfChanged = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.ONLY_IF_CHANGED", false);
                if (!onlyIfChanged || isChanged())
                    saveCache(filename);
            } else if (action.equals("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.LOAD_CACHE"))
            {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
                if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                    filename = currentFilename;
                // Another file is opened; the open file is reloaded.
                if (filename != null && filename.length() > 0 && !filename.equals(currentFilename))
                    openCache(filename, false);
                else
                    startLoad(filename);
            }
            else if (action.equals("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.SET_ITEM"))
            {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                // The status travels as the enum constant's name, as in STATUS_CHANGE.
                String status = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.STATUS");
                if (filename != null && filename.length() > 0 && status != null)
                    setStatus(filename, CacheItem.CacheItemStatus.valueOf(status));
            } else if (action.equals("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD")) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                boolean overwrite = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                PendingIntent autoplayIntent = intent.getParcelableExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT");
                // The boolean result of download goes unused here; clients learn the outcome from
                // the broadcasts.
                download(filename, overwrite, autoplay, autoplayIntent);
            } else if (action.equals("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE")) {
                String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI");
                deleteCache(filename);
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Both callbacks only call the superclass and do no cache work.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again after all clients
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

}
