package com.torlaVio;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback on the main thread whether they are
 * all gone (a file that was already missing counts as deleted).
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            if (!file.delete() && file.exists())  success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        if (callback != null)  callback.onDeleted(success);
    }
}
