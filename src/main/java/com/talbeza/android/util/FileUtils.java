/*
 * Tells whether a storage location has room for a given number of bytes, measured with StatFs on
 * the path or on its nearest existing ancestor. Paths on the data partition must also leave a 20
 * MB margin free; other paths need only the requested bytes.
 */
package com.talbeza.android.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * ファイルヘルパ
 *
 */
public final class FileUtils {
    /**
     *
     * @param numBytes 空き容量をチェックする量
     * @return データ領域に numBytes + 20MB の空きがあるか
     */
    public static boolean hasFreeSpaceInData(long numBytes) {
        long minAvailBytes = 20 * 1024 * 1024;//20MB (20971520)
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        long availBytes = availableBytes(dataPath);
        // For example, a request of 5 MB needs at least 25 MB (26214400 bytes) available.
        if(availBytes >= (numBytes + minAvailBytes)) { return true; }
        return false;
    }
    
    /**
     * 
     * @param fileDirPath チェックするパス
     * @param numBytes 空き容量をチェックする量
     * @return path領域が空きがあるか
     */
    public static boolean hasFreeSpace(String fileDirPath, long numBytes) {
        String dataPath = Environment.getDataDirectory().getAbsolutePath();
        // A plain prefix test on the data directory path decides which rule applies.
        if(fileDirPath.startsWith(dataPath)) {
            return hasFreeSpaceInData(numBytes);
        }
        else {
            long availBytes = availableBytes(fileDirPath);
            if(availBytes >= numBytes) { return true; }
            else { return false; }
        }
    }
    
    /**
     * パス領域の領域状況を参照
     * @param fileDirPath チェックするパス
     * @return パス領域の空き容量 byte単位
     */
    public static long availableBytes(String fileDirPath) {
        File  path = new File(fileDirPath);
        long avail;
        File  parent;
        // パスが存在しない場合は親ディレクトリを使う
        parent = path;
        // The loop walks up until an existing directory or the root is found, so a path that does
        // not exist yet is measured on its closest existing parent.
        while(!parent.exists() && parent.getParentFile() != null) {
            parent = parent.getParentFile();
        }
        // Setup Android StatFs function
        try {
            StatFs stats = new StatFs(parent.getAbsolutePath());
            // The cast to long before multiplying keeps the product from overflowing int on large
            // volumes. A path that StatFs rejects counts as 0 bytes free.
            avail = stats.getAvailableBlocks() * (long) stats.getBlockSize();
        } catch(IllegalArgumentException e) {
            avail = 0;
        }
        return avail;
    }
    
}
