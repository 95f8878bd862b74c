/*
 * A plain mutable record. Maps hold references to these objects, so a change to an item taken from
 * a map shows in that map without another put.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

/**
 * One cached sound: its status, download progress, file path and whether it is kept cached.
 */
public class CacheItem
{
    public enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public CacheItemStatus status = CacheItemStatus.READY;
    public int progress;
    public String path = "";
    public boolean keepCached;

    /**
     * A fresh item that belongs to no map.
     */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
