/*
 * Finishes a deferred full content check for the one content ID passed in the "CID" extra, on the
 * IntentService worker thread. It reads the pre-data that the purchase contents manager stored for
 * that ID, looks up the online list item, and prepares the license and contents info when a
 * download is needed. It then calls checkContentsAndDownload in DELAY_EVALUATION_FULL mode and
 * marks the item downloaded when that returns true. Once the item lookup starts, the finally block
 * always clears the ID from both delay-evaluation maps and asks endFunctionUtils to move to the
 * next content.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.talbeza.android.sh_hanadan.PBApplication;

import java.util.ArrayList;

public class MGContentsManagerDoCheckContentDelayEvaluationFullIntentService extends IntentService {

    public MGContentsManagerDoCheckContentDelayEvaluationFullIntentService() {
        super("MGContentsManagerDoCheckContentDelayEvaluationFullIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Lowered priority keeps this background check from competing with the UI thread.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
        MGPurchaseContentsManager contentsManager = ((PBApplication)getApplication()).getMGPurchaseContentsManager();

        String cid = intent.getStringExtra("CID");
        // This return comes before the try, so nothing is removed from the delay-evaluation maps.
        if (cid == null) {
            Log.e("PUBLIS", "MGContentsManagerIntentService#onHandleIntent() cid=null");
            return;
        }

        // 購入遅延評価事前処理データ取得
        MGPurchaseContentsManager.ContentCheckDelayEvaluationPreData preDataForAid = null;
        // Both delay-evaluation maps are guarded by the one lock on delayEvaluationMap, so any
        // code touching either map must take that same lock.
        synchronized (contentsManager.delayEvaluationMap) {
            preDataForAid = contentsManager.delayEvaluationPreDataMap.get(cid);
        }

        try {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(cid);

            if (item == null) {
                Log.e("PUBLIS", "MGPurchaseContentsManager:doContentCheckDelayEvaluationFull() item==null cid=" + cid);
                return;
            }

            // Without pre-data the Wi-Fi, plan and listener settings are unknown, so the item
            // reports a download error instead of attempting the check.
            if (preDataForAid == null) {
                item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOAD_ERROR);
                return;
            }

            // When doNotDownload is set, the check waits five seconds first; if interrupted, it
            // logs the trace and carries on.
            if (preDataForAid.doNotDownload) {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            MGContentsManager.MGLicense license = null;
            // license stays null unless a download is needed and the loaded license has no
            // permission set.
            if (contentsManager.needsDownload(item.contentsId)) {
                license = contentsManager.loadLicense(item.contentsId, MGContentsManager.LoadLicenseSortMode.SORT_FULL);

                // A license that already carries a permission has its file deleted, and the check
                // then runs as if no license was loaded.
                if (license != null && license.permission != null) {
                    contentsManager.deleteLicenseFile(item.contentsId);
                    license = null;
                }

                ContentsInfo info = contentsManager.databaseManager2.getContentsInfo(cid);
                if (info == null) {
                    // Fall back to the first contents info read from the files
                    ArrayList<ContentsInfo> infos = MGContentsManager.readContentsInfo(item.contentsId, contentsManager.fileManager);
                    if (infos != null && !infos.isEmpty()) {
                        info = infos.get(0);
                    }
                }

                MGContentsManager.isLicenseFilesReady(license, info, contentsManager.fileManager);
            }

            if (contentsManager.checkContentsAndDownload(item, false, preDataForAid.isWifiOnly, preDataForAid.listener, preDataForAid.downloadPlan, preDataForAid.checkPub, license, MGPurchaseContentsManager.DelayEvaluationMode.DELAY_EVALUATION_FULL, preDataForAid.allowNewLicense)) {
                item.onAction(ContentsListStatus.ActionEventType.RECEIVE_DOWNLOADED);
            }
        } finally {
            // 処理ずみの購入遅延評価事前処理データ削除
            synchronized (contentsManager.delayEvaluationMap) {
                contentsManager.delayEvaluationPreDataMap.remove(cid);
                contentsManager.delayEvaluationMap.remove(cid);
            }

            // endFunctionUtils may be null, in which case no next content is started.
            if (contentsManager.endFunctionUtils != null) {
                contentsManager.endFunctionUtils.prepareNextContent();
            }
        }
    }
}
