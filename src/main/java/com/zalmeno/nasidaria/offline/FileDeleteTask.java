/*
 * Runs one file deletion on an AsyncTask worker thread and reports it through a single callback.
 */
package com.zalmeno.nasidaria.offline;

import android.os.AsyncTask;

import java.io.File;

// Deletes the file at the given path off the main thread and hands the outcome to the callback on
// the main thread.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onResult(boolean completed);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; false when the file is missing or cannot be removed.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; the callback must not be null.
        callback.onResult(deleted);
    }
}
