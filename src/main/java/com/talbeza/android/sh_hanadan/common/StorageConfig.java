/*
 * Holds fixed storage settings: the two type lists that StorageManager filters by usable paths, a
 * set of removable-card mount points, and the two suffixes appended to a volume root to form the
 * app's directory under the new and the old layout.
 */
package com.talbeza.android.sh_hanadan.common;

import android.annotation.SuppressLint;

import java.io.File;

public  class StorageConfig {
    /**
     * Types checked when listing books and when checking where the download target may lie;
     * EXTERNAL_OLD is left out.
     */
    public static final StorageType[] primaryStorageTypes = new StorageType[] {
            StorageType.DEFAULT,
            StorageType.EXTERNAL
    };
    /**
     * Every type, used when collecting paths to read from, so old-layout directories are still
     * searched.
     */
    public static final StorageType[] allStorageTypes = new StorageType[] {
            StorageType.DEFAULT,
            StorageType.EXTERNAL,
            StorageType.EXTERNAL_OLD
    };
    // Candidate mount points of removable storage
    @SuppressLint("SdCardPath")
    public static final String[] externalPathCandidates = {
            "/mnt/sdcard/external_sd",
            "/mnt/sdcard/ext_sd",
            "/mnt/sdcard/extsd",
            "/mnt/sdcard/extStorages",
            "/mnt/sdcard-ext",
            "/mnt/external_sd",
            "/mnt/external1",
            "/mnt/ext_card",
            "/mnt/extSdCard",
            "/mnt/ext_sdcard",
            "/mnt/sdcard/removable_sd",
            "/mnt/sdcard2",
            "/sdcard/_ExternalSD",
            "/sdcard/ext-sd",
            "/sdcard/external_sd",
            "/sdcard/extsd",
            "/storage/extSdCard",
            "/storage/external_SD",
            "/storage/ext_sd",
            "/storage/sdcard_ext",
            "/storage/sdcard0/external_sd",
            "/storage/removable/sdcard1",
            "/storage/sdcard1",
            "/storage/MicroSD",
            "/Removable/MicroSD"
    };

    /**
     * Suffix of the current layout, e.g. a root of /storage/sdcard1 gives
     * /storage/sdcard1/Android/data/com.talbeza.android.sh_hanadan.
     */
    public static final String dataDirPath = File.separatorChar + "Android" + File.separatorChar + "data"
            + File.separatorChar + "com.talbeza.android.sh_hanadan";
    /**
     * Suffix of the old layout, placed directly under the volume root; getDownloadTargetPath
     * rewrites it to dataDirPath.
     */
    public static final String packageDirPath = File.separatorChar + "com.talbeza.android.sh_hanadan";
}
