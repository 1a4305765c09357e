package com.BeltaVan;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread, then tells its listener on the main thread whether the
 * file is gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public FileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        this.listener.onDeleted(deleted);
    }
}
