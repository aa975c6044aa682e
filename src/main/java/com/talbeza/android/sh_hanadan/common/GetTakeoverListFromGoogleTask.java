/*
 * Loads the takeover info list on a background thread at the lowest priority, using
 * TakeoverManager.loadTakeoverInfoList, and hands the outcome to the manager's waiting list
 * listener on the UI thread. A null list is reported as FAIL_TO_LOAD_DRIVE and anything else as
 * SUCCESS. The listener field is then cleared so each request is answered once.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;
import android.util.Log;

import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;

import java.util.List;

public class GetTakeoverListFromGoogleTask extends AsyncTask<Void, Void, List<TakeoverInfoData>> {
        /**
         * Must be set before execute(), because both callbacks read it.
         */
        public TakeoverManager manager;

        @Override
        public List<TakeoverInfoData> doInBackground(Void... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            return TakeoverManager.loadTakeoverInfoList( manager );
        }

        @Override
        public void onPostExecute(List<TakeoverInfoData> result) {
            TakeoverManager.GetTakeoverListListener getTakeoverListListener = manager.getTakeoverListListener;
            if (getTakeoverListListener == null) {
                Log.e("PUBLIS", "TakeoverManager::getTakeoverInfoOnGoogleDrive#onPostExecute mGetTakeoverCodeListener is null");
                return;
            }
            if(result == null){
                getTakeoverListListener.onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE, null);
            }
            else {
                getTakeoverListListener.onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult.SUCCESS, result);
            }
            manager.getTakeoverListListener = null;
        }
    }
