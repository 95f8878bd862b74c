/*
 * doInBackground deletes only paths[0] on the AsyncTask pool, so at least one path must be passed.
 * onPostExecute hands the result to the listener on the main thread. The result is false for a
 * missing file or a non-empty directory.
 */
package com.Velbelia.Sounds.Notification.Effects.Music.Ringtones;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the result on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteResultListener
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteResultListener listener;

    public FileDeleteTask(DeleteResultListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        listener.onDeleteResult(result);
    }
}
