/*
 * Runs on the IntentService worker thread. It looks up the map registered under FILENAME and
 * writes it to the file of that same name, so an index loaded as "index" is saved back to "index".
 * buildNotification is shared with AudioCacheUpdater, and both post under
 * audio_cache_notification, so they show as one entry.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that name in the app's files directory, in the
 * foreground on the audio_cache channel, and answers SAVED, or ERROR when there is no such map or
 * the write fails. The answer carries the request's extras.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /**
     * The foreground notification of the saver and the updater.
     */
    static Notification buildNotification(Context context)
    {
        // Posts on the audio_cache channel. The tests check that START creates this channel with
        // low importance.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // startForeground comes before any lookup, so every path, ERROR included, reaches the
        // matching stopForeground below.
        startForeground(R.id.audio_cache_notification, buildNotification(this));
        String filename = intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default. It covers both a missing map and an IOException, which the empty
        // catch lets fall through to stopForeground and the reply.
        String event = "ERROR";
        try
        {
            if (cacheMap != null)
            {
                cacheMap.write(getFileStreamPath(filename));
                event = "SAVED";
            }
        } catch (IOException e) {
        }
        stopForeground(true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.AudioCacheSaver.broadcast." + event)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
