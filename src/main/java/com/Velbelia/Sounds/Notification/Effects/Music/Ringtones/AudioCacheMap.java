/*
 * An LruCache from sound URI to mutable CacheItems. Each setter finds or creates the item and
 * changes it in place. Every get or put counts as a use, so any setter can push out the least
 * recently used entry, and that entry's file is then deleted. write and read convert the map to
 * tab-separated lines and back in snapshot order, so reading a written file restores the same use
 * order.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.net.Uri;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.Map;

/**
 * The cache index: CacheItems keyed by the sound's URI, at most size of them. An entry pushed out
 * has its file deleted and is reported to removalListener; status changes go to cacheListener.
 */
public class AudioCacheMap extends LruCache<String, CacheItem>
{
    public interface EntryRemovalListener
    {
        void onEntryRemoved(String filename, String path, boolean result);
    }

    /**
     * Holds at most one entry and has no listeners. The tests use it only to find the cache
     * directory.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(1, null);

    /**
     * Both listeners are public fields assigned after construction. null means nobody is told.
     */
    public EntryRemovalListener removalListener;
    public CacheApi.CacheListener cacheListener;

    public AudioCacheMap(int size, EntryRemovalListener removalListener)
    {
        super(size);
        this.removalListener = removalListener;
    }

    @Override
    protected void entryRemoved(boolean evicted, String filename, CacheItem oldValue, CacheItem newValue)
    {
        // evicted is false when put replaces a value or remove is called, so only size pressure
        // deletes files. Worked example: with size 2 holding a and b, setStatus on c adds c and
        // evicts a, deleting a.path.
        if (evicted)
        {
            File file = new File(oldValue.path);
            // A file already gone counts as success. An item that never got a path has "", which
            // does not exist, so result is true.
            boolean result = !file.exists() || file.delete();
            if (removalListener != null)
                removalListener.onEntryRemoved(filename, oldValue.path, result);
        }
    }

    /**
     * Setters make a READY entry for a URI the map does not hold yet.
     */
    private CacheItem getOrCreate(String filename)
    {
        // get marks the entry most recently used. A put here may push out another entry. The
        // returned item is the map's own object, so callers change it in place.
        CacheItem item = get(filename);
        if (item == null)
        {
            item = CacheItem.empty();
            put(filename, item);
        }
        return item;
    }

    public void setStatus(String filename, CacheItem.CacheItemStatus status)
    {
        // The status is stored before the listener is called, so a listener reading the item sees
        // the new value.
        getOrCreate(filename).status = status;
        if (cacheListener != null)
            cacheListener.onStatusChanged(filename, status);
    }

    public void setProgressWithStatus(String filename, int progress, CacheItem.CacheItemStatus status)
    {
        // Progress is set before status, so the status listener also sees the new progress.
        setProgress(filename, progress);
        setStatus(filename, status);
    }

    public void setProgress(String filename, int progress)
    {
        getOrCreate(filename).progress = progress;
    }

    public void setPath(String filename, String path)
    {
        getOrCreate(filename).path = path;
    }

    public void setKeepCached(String filename, boolean keepCached)
    {
        getOrCreate(filename).keepCached = keepCached;
    }

    public CacheItem getCacheItem(String filename)
    {
        CacheItem item = get(filename);
        // A URI the map lacks gets a fresh detached item (READY, 0, "", false). The map is not
        // changed, so edits to that item are lost.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isCached(String filename)
    {
        // Any entry counts, including a READY one a setter just created. isDownloaded reads only
        // the keepCached flag, never the status.
        return get(filename) != null;
    }

    public boolean isDownloaded(String filename)
    {
        return getCacheItem(filename).keepCached;
    }

    public String getCachePath(String filename)
    {
        return getCacheItem(filename).path;
    }

    /**
     * On Android, java.io.tmpdir is the app's cache directory.
     */
    public String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public String getCacheFilename(String filename)
    {
        return Uri.encode(filename);
    }

    public String getTempPath(String filename)
    {
        return new File(getCacheDirectory(), getCacheFilename(filename)).getPath();
    }

    /**
     * Copies the other map's entries over this one's.
     */
    public void merge(AudioCacheMap other)
    {
        // The same item objects end up in both maps. Replacing an existing key deletes no file,
        // but adding keys may push out this map's oldest entries, and their files are deleted.
        for (Map.Entry<String, CacheItem> entry : other.snapshot().entrySet())
            put(entry.getKey(), entry.getValue());
    }

    /**
     * The file format: one line per item, least recently used first, with the URI, path, status,
     * progress and keep-cached flag separated by tabs.
     */
    public void write(File file) throws IOException
    {
        try (Writer writer = new FileWriter(file))
        {
            // snapshot is a copy and does not change recency, so saving leaves the use order as it
            // was.
            for (Map.Entry<String, CacheItem> entry : snapshot().entrySet())
            {
                CacheItem item = entry.getValue();
                writer.write(entry.getKey() + "\t" + item.path + "\t" + item.status.name() + "\t" + item.progress + "\t" + item.keepCached + "\n");
            }
        }
    }

    public static AudioCacheMap read(File file) throws IOException
    {
        // The size is not stored in the file, so the default is used. A file with more lines than
        // that keeps only the last ones, and entryRemoved deletes the files of the earlier ones.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (BufferedReader reader = new BufferedReader(new FileReader(file)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // A line with fewer than five fields, an unknown status or a non-numeric progress
                // throws a RuntimeException. The loader and the updater both turn that into ERROR.
                String[] fields = line.split("\t", -1);
                CacheItem item = CacheItem.empty();
                item.path = fields[1];
                item.status = CacheItem.CacheItemStatus.valueOf(fields[2]);
                item.progress = Integer.parseInt(fields[3]);
                item.keepCached = Boolean.parseBoolean(fields[4]);
                cacheMap.put(fields[0], item);
            }
        }
        return cacheMap;
    }
}
