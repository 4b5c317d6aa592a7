package com.bradetro.osomdospassaros.Pintassilgo.Cantode.aves;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file in the background and tells its listener whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteListener {
        void onDeleted(boolean deleted);
    }

    private final DeleteListener listener;

    public FileDeleteTask(DeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        File file = new File(paths[0]);
        // A file that is already gone counts as deleted, so a repeated delete or a missing path
        // still reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread, so the listener may touch views.
        listener.onDeleted(deleted);
    }
}
