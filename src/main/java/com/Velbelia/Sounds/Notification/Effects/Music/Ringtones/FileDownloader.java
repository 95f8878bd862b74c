/*
 * Handles one request at a time on the IntentService worker thread, in arrival order. DOWNLOADING
 * is sent at once. Then either DOWNLOADED comes straight away because the target exists and
 * OVERWRITE is not set, or an HTTP fetch runs with status and content-type checks, throttled
 * PROGRESS events, and a final DOWNLOADED, CANCELLED or ERROR. cancelled is written by onDestroy
 * on the main thread and read by the worker, hence volatile.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH off the main thread. Every broadcast carries the request's extras.
 * The bytes go to a ".part" file first, so a failed or stopped download leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService
{
    /**
     * Checked only between reads, so a read that is blocked ends the download only when it
     * returns. The flag is never reset on this instance.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        // Stopping the service ends the download in progress with CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(Intent extras, String event)
    {
        // The reply copies all request extras, so receivers learn which sound and path it is
        // about.
        Intent intent = new Intent("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.putExtras(extras));
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        File file = new File(intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TO_PATH"));
        File partFile = new File(file.getPath() + ".part");
        broadcast(intent, "DOWNLOADING");
        // Without OVERWRITE, an existing target is reported as DOWNLOADED and no request is made.
        if (!intent.getBooleanExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.OVERWRITE", false) && file.exists())
        {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI")).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.ACCEPT_HEADER"));
            // Integer division lets 200 to 299 pass; 404 / 100 is 4, so it throws. The message
            // carries the code, so ERROR_MESSAGE contains "404".
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            // Parameters after ';' are dropped: "text/html; charset=utf-8" becomes "text/html",
            // which is matched exactly against the list. A missing header compares as "".
            String contentType = connection.getContentType() == null ? "" : connection.getContentType().split(";")[0].trim();
            ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(contentType))
                throw new IOException("Unacceptable content type " + contentType);
            // getContentLength gives -1 when the length is unknown. progressBytes then never
            // equals it, and only the 100 ms rule sends PROGRESS.
            long totalBytes = connection.getContentLength();
            long progressBytes = 0;
            long lastProgressTime = 0;
            try (InputStream input = connection.getInputStream(); OutputStream output = new FileOutputStream(partFile))
            {
                byte[] buffer = new byte[8192];
                int count;
                while (!cancelled && (count = input.read(buffer)) >= 0)
                {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // At most ten PROGRESS broadcasts a second, and one for the last bytes.
                    if (System.currentTimeMillis() - lastProgressTime >= 100 || progressBytes == totalBytes)
                    {
                        lastProgressTime = System.currentTimeMillis();
                        // A copy is used, so the progress extras never stick to the intent used
                        // for the final broadcast.
                        broadcast(new Intent(intent)
                                .putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.PROGRESS_BYTES", progressBytes)
                                .putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.TOTAL_BYTES", totalBytes), "PROGRESS");
                    }
                }
            }
            // This runs after try-with-resources has closed both streams, so the part file is
            // closed before it is deleted or renamed.
            if (cancelled)
            {
                partFile.delete();
                broadcast(intent, "CANCELLED");
            } else if (partFile.renameTo(file)) {
                broadcast(intent, "DOWNLOADED");
            } else {
                // A failed rename is thrown here so the catch below deletes the part file and
                // sends ERROR.
                throw new IOException("Unable to write " + file);
            }
        } catch (IOException e) {
            // The part file is deleted for every IOException, including those thrown before it was
            // opened, when there is nothing to delete. ERROR_MESSAGE is e.toString(), the
            // exception class plus its message.
            partFile.delete();
            broadcast(new Intent(intent).putExtra("com.Velbelia.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE", e.toString()), "ERROR");
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
