/*
 * Records a new takeover code on a background thread through TakeoverManager's static helpers. It
 * builds an info entry for takeoverCode, loads the stored list, appends the entry to a copy of
 * that list and saves the result. Any Drive auth or IO exception turns the outcome into false. On
 * the UI thread, the manager's waiting code listener is told FAIL_TO_SAVE_DRIVE, or SUCCESS with
 * the new entry, and is then cleared.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.io.IOException;
import java.util.List;

public class SaveDriveTask extends AsyncTask<Void, Void, Boolean> {
        public String takeoverCode;
        /**
         * Written on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground, so the SUCCESS callback receives the entry built here.
         */
        public TakeoverInfoData takeoverInfo;
        public TakeoverManager manager;
        @Override
        public Boolean doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            try {
                // lets the checked catches below compile
                if (false) {
                    throw (UserRecoverableAuthIOException) null;
                }
                takeoverInfo = TakeoverManager.createTakeoverInfo(manager,takeoverCode);
                List<TakeoverInfoData> oldlist = TakeoverManager.loadTakeoverInfoList(manager);
                List<TakeoverInfoData> newlist = TakeoverManager.appendTakeoverInfo(manager,oldlist,takeoverInfo);
                TakeoverManager.saveTakeoverInfoList(manager,newlist);
                return true;
            } catch (UserRecoverableAuthIOException e) {
                e.printStackTrace();
                return false;
            } catch (GoogleAuthIOException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            if (manager.getTakeoverCodeListener == null) {
                Log.e("PUBLIS", "TakeoverManager::notifyAllowedSaveDrive#onPostExecute mGetTakeoverCodeListener is null");
                return;
            }
            // A null result counts as false, so only an explicit true yields SUCCESS.
            if (result == null || !result) {
                manager.getTakeoverCodeListener.onGetTakeoverCode(TakeoverManager.GetTakeoverCodeResult.FAIL_TO_SAVE_DRIVE, null);
            } else {
                manager.getTakeoverCodeListener.onGetTakeoverCode(TakeoverManager.GetTakeoverCodeResult.SUCCESS, takeoverInfo);
            }
            manager.getTakeoverCodeListener = null;
        }
    }
