/*
 * Uses AsyncTask: doInBackground walks every given path on a worker thread and folds the outcomes
 * into one boolean. onPostExecute then passes that boolean to the optional callback on the UI
 * thread.
 */
package com.ixlerel.dev14664.app744123;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the UI thread and reports on the UI thread whether every one of them is gone.
 * A file that does not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void callback(boolean status);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean status = true;
        for (String path : paths) {
            // A null or empty path counts as a failure without stopping the loop, e.g. ("", "/a")
            // still deletes /a but reports false.
            if (path == null || path.length() == 0) {
                status = false;
                continue;
            }
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                status = false;
            }
        }
        return status;
    }

    @Override
    protected void onPostExecute(Boolean status) {
        if (callback != null) {
            callback.callback(status);
        }
    }
}
