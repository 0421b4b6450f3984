/*
 * Deletes one file on an AsyncTask worker and hands the outcome to a callback on the main thread.
 */
package com.evravel.djnyaman.nofinasia;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given file off the main thread. The callback runs on the main thread and is told
 * whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleteResult(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; File.delete() gives false when the file is missing or could
        // not be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onDeleteResult(deleted);
    }
}
