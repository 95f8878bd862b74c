/*
 * The calls AudioCacheService offers to clients that bind to it. A client casts
 * ServiceBinder.getService() to this interface, as the tests do. Every filename argument is the
 * sound's URI, the same key AudioCacheMap uses. CacheListener is how AudioCacheMap.setStatus
 * reports each status change.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.PendingIntent;

/**
 * The cache calls that a bound client reaches through ServiceBinder.
 */
public interface CacheApi
{
    interface CacheListener
    {
        void onStatusChanged(String filename, CacheItem.CacheItemStatus status);
    }

    void setProgress(String filename, int progress);
    void setProgressWithStatus(String filename, int progress, CacheItem.CacheItemStatus status);
    void setStatus(String filename, CacheItem.CacheItemStatus status);
    boolean download(String filename, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
    boolean deleteCache(String filename);
    void setKeepCached(String filename, boolean keepCached);
    CacheItem getCacheItem(String filename);
    boolean isCached(String filename);
    boolean isDownloaded(String filename);
    String getCachePath(String filename);
    String getCacheDirectory();
    String getCacheFilename(String filename);
    boolean queueDownload(String filename);
}
