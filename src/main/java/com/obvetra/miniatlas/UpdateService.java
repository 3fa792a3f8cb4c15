/*
 * Background service that runs one update at a time. The first start request launches an
 * UpdateTask, which downloads through AmazonS3Utils, reports progress to registered listeners and
 * to a notification, then calls finishLoading on the listeners and stops its own start id. Clients
 * bind to get an UpdateBinder, through which they add or remove listeners and ask whether an
 * update is running. Listeners are held weakly in mListenerReferences under that list's monitor,
 * while mUpdateTask is guarded by the service monitor.
 */
package com.obvetra.miniatlas;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UpdateService extends Service {
    /**
     * Non-null exactly while an update runs. It is set in onStartCommand and cleared in
     * onPostExecute, both under the service monitor.
     */
    private UpdateTask mUpdateTask;
    /**
     * Built once per update and reused for the progress text and for the final updated state.
     */
    private NotificationCompat.Builder mNotificationBuilder;

    public class UpdateBinder extends Binder {
        /**
         * Registering the same listener twice adds two weak references. getActiveListeners
         * collects into a set, so the listener still gets one callback per event, and removal
         * drops all of its entries.
         */
        public void setOnUpdateProgressDialogListener(OnUpdateServiceListener listener) {
            synchronized (UpdateService.this.mListenerReferences) {
                UpdateService.this.mListenerReferences.add(new WeakReference<OnUpdateServiceListener>(listener));
            } // synchronized (UpdateService.this.mListenerReferences)
        } // setOnUpdateProgressDialogListener

        /**
         * Drops every entry pointing to this listener and, on the same pass, any entry whose
         * referent has been collected. The removals are gathered first and applied after the loop,
         * so the list is not changed while it is being iterated.
         */
        public void removeOnUpdateProgressDialogListener(OnUpdateServiceListener listener) {
            Set<WeakReference<OnUpdateServiceListener>> lostReferences;
            
            lostReferences = new HashSet<WeakReference<UpdateService.OnUpdateServiceListener>>();
            synchronized (UpdateService.this.mListenerReferences) {
                for (WeakReference<OnUpdateServiceListener> reference : UpdateService.this.mListenerReferences) {
                    OnUpdateServiceListener candidateListener;
                    
                    candidateListener = reference.get();
                    if ((candidateListener == null) || (candidateListener == listener)) {
                        lostReferences.add(reference);
                    } // if
                } // for
                UpdateService.this.mListenerReferences.removeAll(lostReferences);
            } // synchronized (UpdateService.this.mListenerReferences)
        } // removeOnUpdateProgressDialogListener

        public boolean isLoading() {
            // Uses the service monitor, the same one onStartCommand and onPostExecute use to set
            // and clear mUpdateTask.
            synchronized (UpdateService.this) {
                return UpdateService.this.mUpdateTask != null;
            } // synchronized (UpdateService.this)
        } // isLoading
    } // UpdateBinder

    public interface OnUpdateServiceListener {
        public void newProgressMessage(String message);
        public void finishLoading();
    } // OnUpdateServiceListener

    /**
     * The download runs on a worker thread. Progress reported by AmazonS3Utils through
     * updateProgressDialog is republished to the main thread.
     */
    private class UpdateTask extends AsyncTask<Void, String, Set<OnUpdateServiceListener>> implements AmazonS3Utils.OnUpdateProgressDialogListener {
    	private final int mStartId;

    	public UpdateTask(int startId) {
    		mStartId = startId;
    	}

        @Override
        protected Set<OnUpdateServiceListener> doInBackground(Void... params) {
            updateProgressDialog(getString(R.string.updating_database));

            // Downloads once, then checks again and downloads a second time if an update is still
            // reported.
            AmazonS3Utils.downloadUpdate(UpdateService.this, this);
            if (AmazonS3Utils.checkForUpdates(UpdateService.this)) {
                AmazonS3Utils.downloadUpdate(UpdateService.this, this);
            } // if

            // The listener set is taken here on the worker thread. A listener registered after
            // this point gets no finishLoading call.
            return getActiveListeners();
        } // doInBackground

        @Override
        protected void onProgressUpdate(String... values) {
            for (OnUpdateServiceListener listener : getActiveListeners()) {
                listener.newProgressMessage(values[0]);
            } // for

            // The notification uses id 0 throughout, so each notify replaces the same entry.
            mNotificationBuilder.setContentText(values[0]);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, mNotificationBuilder.build());
        } // onProgressUpdate

        @Override
        protected void onPostExecute(Set<OnUpdateServiceListener> listeners) {
            synchronized (UpdateService.this) {
                for (OnUpdateServiceListener listener : listeners) {
                    listener.finishLoading();
                } // for
                // stopSelf with this task's start id stops the service only if no later start
                // request has arrived since.
                mUpdateTask = null;
                stopSelf(mStartId);

                if (mNotificationBuilder != null) {
                    mNotificationBuilder.setContentText(getString(R.string.updating_updated));
                    mNotificationBuilder.setProgress(0, 0, false);
                    ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, mNotificationBuilder.build());
                } // if
            } // synchronized (UpdateService.this)
        } // onPostExecute
        
		@Override
		public void updateProgressDialog(String message) {
			publishProgress(message);
		} // updateProgressDialog
    } // UpdateTask

    private ArrayList<WeakReference<OnUpdateServiceListener>> mListenerReferences = new ArrayList<WeakReference<OnUpdateServiceListener>>();

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        synchronized (this) {
            // Only the first start request builds the notification and starts a task, which keeps
            // that start id for stopSelf.
            if (mUpdateTask == null) {
                mNotificationBuilder = new NotificationCompat.Builder(this);
                mNotificationBuilder.setContentTitle(getString(R.string.app_name));
                mNotificationBuilder.setContentText(getString(R.string.loading_data));
                mNotificationBuilder.setSmallIcon(R.drawable.ic_notification_update);
                
                mNotificationBuilder.setProgress(0, 0, true);

                // Tapping the notification opens the splash activity class stored in
                // Utils.sSplashActivity, with its parent stack.
                Intent resultIntent = new Intent(this, Utils.sSplashActivity);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(Utils.sSplashActivity);
                stackBuilder.addNextIntent(resultIntent);
                
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                
                mNotificationBuilder.setContentIntent(resultPendingIntent);

                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, mNotificationBuilder.build());

                mUpdateTask = new UpdateTask(startId);
                mUpdateTask.execute();
            } else {
                // An update is already running; release this start request once the main thread is reached
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        return null;
                    } // doInBackground

                    @Override
                    protected void onPostExecute(Void result) {
                        stopSelf(startId);
                    }  // onPostExecute
                }.execute();
            } // if

            // START_STICKY asks the system to recreate the service if its process is killed.
            return START_STICKY;
        } // synchronized (this)
    } // onStartCommand

    @Override
    public UpdateBinder onBind(Intent intent) {
        // Each bind returns a new binder, but every binder works on this service's shared listener
        // list and task.
        return new UpdateBinder();
    } // onBind

    /**
     * Returns strong references to the live listeners and prunes collected entries from the list.
     * For example, entries [A, collected, A] give the set {A} and leave the list as [A, A].
     */
    private Set<OnUpdateServiceListener> getActiveListeners() {
        Set<WeakReference<OnUpdateServiceListener>> lostReferences;
        Set<OnUpdateServiceListener> listeners;

        lostReferences = new HashSet<WeakReference<OnUpdateServiceListener>>();
        listeners = new HashSet<OnUpdateServiceListener>();
        synchronized (mListenerReferences) {
            for (WeakReference<OnUpdateServiceListener> reference : mListenerReferences) {
                OnUpdateServiceListener listener;
                
                listener = reference.get();
                if (listener != null) {
                    listeners.add(listener);
                } else {
                    lostReferences.add(reference);
                } // if
            } // for
            if (lostReferences.size() > 0) {
                mListenerReferences.removeAll(lostReferences);
            } // if
        } // synchronized (mListenerReferences)
        return listeners;
    } // getActiveListeners
} // UpdateService
