package com.privezo.alto;

import android.os.AsyncTask;
import android.util.Log;

/**
 * Generic asynchronous action: runs backgroundTask on a worker thread and then postExecuteTask on
 * the UI thread. Results travel from one to the other through auxObject, as in WebServiceAction.
 */
public class AltoAction extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "AltoAction";

    /**
     * Runs on the worker thread. It must not touch views.
     */
    public Runnable backgroundTask;

    /**
     * Runs on the UI thread once backgroundTask has returned, also when it has thrown.
     */
    public Runnable postExecuteTask;

    /**
     * Free slot for the result. It is written by backgroundTask and read by postExecuteTask, so a
     * value still null in postExecuteTask means the background work did not produce anything.
     */
    public Object auxObject;

    /**
     * Costruttore
     */
    public AltoAction() {
        super();
    }

    /**
     * Esegue il task in background
     * @param   args  non utilizzati
     * @return null
     */
    @Override
    protected Void doInBackground(Void... args) {
        if (backgroundTask != null) {
            try {
                backgroundTask.run();
            } catch (RuntimeException e) {
                // An unchecked exception here would kill the worker thread and the app. It is
                // logged instead, and postExecuteTask still runs and sees auxObject unchanged.
                Log.e(TAG, e.toString(), e);
            }
        }
        return null;
    }

    /**
     * Esegue il task finale sul thread principale
     * @param   nothing  non utilizzato
     */
    @Override
    protected void onPostExecute(Void nothing) {
        if (postExecuteTask != null) {
            postExecuteTask.run();
        }
    }
}
