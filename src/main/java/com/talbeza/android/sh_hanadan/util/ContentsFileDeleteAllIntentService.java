/*
 * Deletes every subdirectory except tmp under each primary storage path on the IntentService
 * worker thread, then broadcasts a finish action. The broadcast is sent from finally, so listeners
 * receive it even when the deletion throws.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.IntentService;
import android.content.Intent;

import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.StorageConfig;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.common.StorageType;

import java.io.File;
import java.util.Map;

/**
 * 全てのコンテンツファイルの削除を行う IntentService
 */
public class ContentsFileDeleteAllIntentService extends IntentService {

    public ContentsFileDeleteAllIntentService() {
        super("ContentsFileDeleteAllIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        try {
            String basePath = MGFileManager.getWriteRoot();
            Map<StorageType, String> storagePaths = StorageManager.pathsByType;
            for (String path : StorageManager.getPathsForTypes(StorageManager.filterTypesWithPaths(StorageConfig.primaryStorageTypes, true), true)) {
                // listFiles returns null for a missing or unreadable path, and such a path is
                // skipped rather than failing the run.
                File[] files = new File(path).listFiles();
                if (files == null) {
                    continue;
                }
                for (File f : files) {
                    // Plain files directly under a storage path are left in place; only
                    // directories are removed.
                    if (f.isDirectory()) {
                        if (!f.getName().equals("tmp")) {
                            // 名前が「tmp」のフォルダは削除しない
                            MGFileManager.delete(f.getAbsolutePath());
                        }
                    }
                }
            }
        } finally {
            // 全コンテンツファイルの削除が完了したら、タスク完了を通知する
            Intent finish = new Intent();
            // Receivers must match this exact action string.
            finish.setAction("ContentsFileDeleteAllIntentServiceFinish");
            sendBroadcast(finish);
        }
    }
}
