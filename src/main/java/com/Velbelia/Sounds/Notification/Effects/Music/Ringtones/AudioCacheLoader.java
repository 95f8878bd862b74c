/*
 * Runs on the IntentService worker thread. It parses FILENAME with AudioCacheMap.read and passes
 * the result to AudioCacheService.registerCacheMap before broadcasting, so a receiver reacting to
 * LOADED can already look the map up. The reply copies all request extras, so MERGE_AND_DELETE
 * returns to the receiver that acts on it.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads FILENAME from the app's files directory into an AudioCacheMap, registers it with
 * AudioCacheService.registerCacheMap and answers LOADED; FILE_NOT_FOUND when there is no such file,
 * ERROR when it cannot be read. The answer carries the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        File file = getFileStreamPath(filename);
        // FILE_NOT_FOUND is the default, so a missing file is never passed to read.
        String event = "FILE_NOT_FOUND";
        if (file.exists())
        {
            try
            {
                AudioCacheService.registerCacheMap(filename, AudioCacheMap.read(file));
                event = "LOADED";
            } catch (IOException | RuntimeException e) {
                event = "ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheLoader.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
