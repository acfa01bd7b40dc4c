/*
 * Runs one file deletion on a background thread and hands the outcome to a callback on the main
 * thread.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the file at the given path off the main thread and reports the result on it.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used. File.delete returns false when nothing was removed, for
        // example when the file does not exist.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after doInBackground finishes.
        callback.onDeleteResult(result);
    }

    public interface DeleteCallback {
        void onDeleteResult(boolean result);
    }
}
