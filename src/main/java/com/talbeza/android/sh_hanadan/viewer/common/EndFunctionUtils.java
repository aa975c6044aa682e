/*
 * Loads and decrypts a content's encrypted top or end layer file, parses the end layer into
 * end-function and enquete dialog info, and can start a task that works out which content to offer
 * next. loadLayerBytes finds the file, verifies it through checkUtil and decrypts it with the
 * license bytes and keys, and readLayerInfo passes those bytes to MGLayerView's parser.
 * prepareNextContent creates a CheckAndPrepareNextContentTask whose doInBackground reuses
 * readLayerInfo. Its result callback updates prepared, nextContentId and prepareNextTask, then
 * notifies prepareListener.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGLayerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class EndFunctionUtils {

    public final Activity               activity;
    public final String                 contentId;
    public final String                 key;
    public final String                 secondaryKey;
    public final MGPurchaseContentsManager purchaseManager;
    public final MGFileManager          fileManager;
    public final ContentCheckUtil.ContentCheckUtilForViewer checkUtil;

    /**
     * Non-null while a preparation task is in flight and cleared in the result callback, so
     * prepareNextContent refuses to start a second task until then.
     */
    public MGLayerView.PrepareNextContentTask prepareNextTask = null;
    /**
     * Set true once the task reports back; nextContentId then holds the accepted next content id,
     * or an empty string when none was accepted.
     */
    public boolean                prepared        = false;
    public String                 nextContentId   = null;

    public EndFunctionUtils(Activity activity, String contentId, MGPurchaseContentsManager purchaseManager,
                            MGFileManager fileManager, String key, String secondaryKey,
                            ContentCheckUtil.ContentCheckUtilForViewer checkUtil) {
        this.activity = activity;
        this.contentId = contentId;
        this.purchaseManager = purchaseManager;
        this.fileManager = fileManager;
        this.key = key;
        this.secondaryKey = secondaryKey;
        this.checkUtil = checkUtil;
    }

    /**
     * Returns the decrypted top layer (isTop true) or end layer, or null if the file is missing,
     * fails verification or cannot be read, the content has no online item, or every decryption
     * attempt fails.
     */
    public final byte[] loadLayerBytes(boolean isTop) {
        byte[] kbytes  = this.key.getBytes();
        byte[] skbytes = null;
        if (this.secondaryKey != null) {
            skbytes = this.secondaryKey.getBytes();
        }
        byte[] lbytes = purchaseManager.getLicenseBytes(contentId);
        String layerFile = isTop ? new String("top") : new String("end");
        // For contentId "abc" and isTop false this gives "abc/abc_end_layer" (File.separatorChar,
        // which is '/' on Android), which is tried first with ".enc" and then with ".json.enc".
        String layerFilePathNoExt = contentId + File.separatorChar + contentId +
                "_" + layerFile + "_layer";
        // ex) .enc
        String layerFilePath = MGFileManager.toFullPath(layerFilePathNoExt + ".enc", false);
        if (!fileManager.exists(layerFilePath)) {
            // fall back to ex) .json.enc
            layerFilePath = MGFileManager.toFullPath(layerFilePathNoExt + ".json.enc", false);
            if (!fileManager.exists(layerFilePath)) {
                return null;
            }
        }

        // An IOException during verification leaves valid false, so the method returns null
        // instead of decrypting unverified data.
        boolean valid = false;
        try {
            valid = checkUtil.verifyContent(layerFilePath);
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        byte [] layerEnc = null;
        if (valid) {
            try {
                layerEnc = fileManager.readFile(layerFilePath);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            MGOnlineContentsListItem itm = MGContentsManager.getOnlineItem(contentId);
            if (itm == null) {
                Log.e("PUBLIS", "EndFunctionUtils:getJsonArray() item is null");
                return null;
            }
            byte[] result = null;
            // A renewableCount of exactly 12 selects the AES routine and any other value uses
            // decryptContent; each retry below repeats the same choice.
            if (12 == itm.renewableCount) {
                result = MGNativeManager.decryptAesContent(layerEnc, lbytes, kbytes);
            } else {
                result = MGNativeManager.decryptContent(layerEnc, lbytes, kbytes);
            }
            if (result != null) {
                return result;
            }
            // retry with an empty key, then with the secondary key
            kbytes = new byte[0];
            if (12 == itm.renewableCount) {
                result = MGNativeManager.decryptAesContent(layerEnc, lbytes, kbytes);
            } else {
                result = MGNativeManager.decryptContent(layerEnc, lbytes, kbytes);
            }
            // The secondary key is tried last and only if one was supplied; otherwise the null
            // from the previous attempt is returned.
            if (result == null) {
                if (this.secondaryKey != null) {
                    if (12 == itm.renewableCount) {
                        result = MGNativeManager.decryptAesContent(layerEnc, lbytes, skbytes);
                    } else {
                        result = MGNativeManager.decryptContent(layerEnc, lbytes, skbytes);
                    }
                }
            }
            return result;
        }
        return null;
    }


    /**
     * Decrypts the end layer and fills both dialog info objects from its items, returning false if
     * loading, JSON parsing or collectEndFunctionInfo fails.
     */
    public boolean readLayerInfo(EndFunction.EndFunctionDlgInfo endFunctionInfo,
                                 EndFunction.EnqueteDlgInfo enqueteInfo) {
        byte[] result = loadLayerBytes(false);
        if (result == null) {
            return false;
        }
        ArrayList<MGLayerView.MGLayerItem> items = null;
        boolean extra = true;

        try {
            items = MGLayerView.parseLayerItems(result, 1, extra);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        if (!MGLayerView.collectEndFunctionInfo(items, endFunctionInfo, enqueteInfo)) {
            return false;
        }
        return true;
    }

    /**
     * Returns false without doing anything if a task already exists; otherwise it starts one for
     * contentId and returns true, and the outcome arrives later through the result listener.
     */
    public boolean prepareNextContent() {
        if (prepareNextTask != null) {
            // a task is already running
            return false;
        }
        prepareNextTask = new CheckAndPrepareNextContentTask(
                activity, purchaseManager, key, new MGLayerView.PrepareNextContentTask.OnResultListener() {
            @Override
            public void onResult(int resultCode, String nextContentId) {
                // If the activity is finishing, the callback returns before touching any state.
                if (activity.isFinishing()) {
                    return;
                }
                EndFunctionUtils.this.nextContentId = "";
                // An id is accepted only when resultCode is 0 and MGContentsManager has an online
                // item for it.
                if (0 == resultCode && MGContentsManager.getOnlineItem(nextContentId) != null) {
                    EndFunctionUtils.this.nextContentId = nextContentId;
                }
                prepared = true;
                prepareNextTask = null;
                OnPrepareFinishedListener listener = prepareListener;
                if (listener == null) {
                    return;
                }
                // The flag passed here reflects only resultCode, so it can be true while
                // nextContentId is empty because the online item lookup failed.
                listener.onPrepareFinished(EndFunctionUtils.this, 0 == resultCode,
                        EndFunctionUtils.this.nextContentId);
            }
        });
        prepareNextTask.execute(contentId);
        return true;
    }


    public static interface OnPrepareFinishedListener {
        public void onPrepareFinished(EndFunctionUtils item, boolean prepared, String nextContentId);
    }

    /**
     * When null, results are still stored in prepared and nextContentId, but no one is notified.
     */
    public OnPrepareFinishedListener prepareListener = null;

    /**
     * An inner class, so its background work can call readLayerInfo on the enclosing instance.
     */
    public class CheckAndPrepareNextContentTask extends MGLayerView.PrepareNextContentTask {
        public CheckAndPrepareNextContentTask(
                Context context, MGPurchaseContentsManager purchaseManager, String key,
                MGLayerView.PrepareNextContentTask.OnResultListener listener) {
            super(context, purchaseManager, key, listener);
        }

        @Override
        public Long doInBackground(String... params) {
            EndFunction.EndFunctionDlgInfo info = new EndFunction.EndFunctionDlgInfo();
            boolean result = readLayerInfo(info, new EndFunction.EnqueteDlgInfo());
            if (!result) {
                return -1L;
            }
            if (info.target == null) {
                return -1L;
            }
            if (!info.target.toLowerCase().equals("next")) {
                // the end layer names a specific content
                if (findPurchasableItem(info.target) == null) {
                    return -1L;
                }
                responseText = info.target;
                return 0L;
            } else {
                return super.doInBackground(params);
            }
        }
    }
}
