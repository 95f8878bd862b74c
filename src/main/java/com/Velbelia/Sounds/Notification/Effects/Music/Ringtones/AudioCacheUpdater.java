/*
 * Records a finished download in an index that need not be the one currently loaded. The map comes
 * from the registry if one is registered under AUDIO_CACHE_FILENAME, otherwise from its file,
 * otherwise a new empty map. After the KEY item is updated, the map is written back to that same
 * file. A registered map is changed in place, so its cacheListener hears the DOWNLOADED status and
 * memory stays in step with the file.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded and kept at PATH in the index AUDIO_CACHE_FILENAME (the
 * registered map first, else its file, else a new one) and saves that index to its file, in the
 * foreground on the audio_cache channel. Answers SAVED, or ERROR when it cannot, with the request's
 * extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
        String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.KEY");
        String event = "SAVED";
        try
        {
            File file = getFileStreamPath(filename);
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null)
                cacheMap = file.exists() ? AudioCacheMap.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            // Path and keep-cached are set before the status, so anything reacting to DOWNLOADED
            // already sees both. setPath creates the item if the map lacks it.
            cacheMap.setPath(key, intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.PATH"));
            cacheMap.setKeepCached(key, true);
            cacheMap.setStatus(key, CacheItem.CacheItemStatus.DOWNLOADED);
            cacheMap.write(file);
        } catch (IOException | RuntimeException e) {
            event = "ERROR";
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheUpdater.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
