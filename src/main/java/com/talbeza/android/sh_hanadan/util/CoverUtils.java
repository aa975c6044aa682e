/*
 * Groups the helpers for cover images: placeholder bitmaps kept behind weak references, a
 * size-based staleness check, scaled decoding of cover files, and an in-memory map of per-contents
 * timestamps mirrored to the database. getTimeStamps fills timeStampsCache lazily, and
 * saveTimeStampA and saveTimeStampC update it. All three run under lock, so readers get snapshots
 * while each writer changes the cache and the database together. emptyBitmap is a 1x1 sentinel
 * that loaders and observers compare by identity to tell a failed load from a real image.
 */
package com.talbeza.android.sh_hanadan.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** コンテンツのカバー画像周辺の処理に関する便利メソッドを集めたユーティリティクラスです。 */
public class CoverUtils {

    /** コンテンツのサムネイルの拡大率を指定する列挙型です。 */
    public enum ScaleType {
        NORMAL, LARGE
    }

    /** コンテンツのカバー画像のタイプを表します。 */
    public enum CoverType {
        /** サムネイル */
        COVER,
        /** カスタムイメージ1 */
        CUSTOM_IMAGE1,
        /** カスタムイメージ2 */
        CUSTOM_IMAGE2,
    }

    /** 非同期にコンテンツのサムネイルを読み込み、結果を返すリスナーです。 */
    public interface OnLoadBitmapListener {
        /**
         * サムネイルの読み込みに成功したときに呼び出されます。
         *
         * @param contentsId   ContentsId
         * @param bitmap       サムネイルのBitmap
         */
        void onBitmapLoaded(String contentsId, Bitmap bitmap);
        /**
         * サムネイルの読み込みに失敗したときに呼び出されます。
         *
         * @param contentsId   ContentsId
         */
        void onBitmapLoadFailed(String contentsId);
    }

    /** コンテンツの不要なサムネイルを一括削除するタスクの終了イベントに対するリスナーです。 */
    public interface DeleteCoverListener {
        /**
         * 不要なサムネイルが削除された後に呼び出されます。
         *
         * @param fileNames   削除されたサムネイルのファイル名
         */
        public void onCoversDeleted(ArrayList<String> fileNames);
    }

    /**
     * サムネイルが未取得のときにコンテンツを表示する際の初期画像
     */
    public static WeakReference<Bitmap> coverBitmapRef = null;
    /**
     * This is a strong reference created from the first caller's Context resources. Later calls
     * return the same Drawable whatever Context they pass.
     */
    public static Drawable loadingDrawable = null;
    /**
     * Like coverBitmapRef, this is weak, so the decoded recommend placeholder can be reclaimed and
     * is decoded again on the next request.
     */
    public static WeakReference<Bitmap> recommendCoverBitmapRef = null;
    /**
     * Stays null until getTimeStamps first loads it from the database. Every read and write of its
     * contents in this class happens inside synchronized(lock).
     */
    public static volatile HashMap<String, MGDatabaseManager.TimeStamps> timeStampsCache = null;
    /**
     * Guards timeStampsCache and keeps each cache update paired with its database write.
     */
    public static final Object lock = new Object();

    /** サムネイルが読み込みエラーの場合に表示する画像です。 */
    public static final Bitmap emptyBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

    /** サムネイルを読み込むスレッドプールです。 */
    public static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(
            1,
            50,
            0,
            TimeUnit.MILLISECONDS,
            new LinkedBlockingDeque<Runnable>(),
            new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    // Each worker is a plain thread at normal priority. Because the pool's
                    // LinkedBlockingDeque is unbounded, ThreadPoolExecutor never grows past its
                    // single core thread, so queued tasks run one at a time in order.
                    Thread t = new Thread(runnable);
                    t.setPriority(Thread.NORM_PRIORITY);
                    return t;
                }
            }
    );

    /**
     * These are the longest-side targets in pixels used by loadCoverBitmap: 180 for NORMAL and 300
     * for LARGE.
     */
    private static final int SCALED_SIZE_NORMAL = 180;
    private static final int SCALED_SIZE_LARGE = 300;

    /** ResourceのBitmapをメモリ効率の良いRGB_565として読み込むヘルパーメソッドです。 */
    public static Bitmap decodeResourceRgb565(Context context, int resId) {
        // inScaled=false decodes the resource at its stored pixel size instead of scaling it for
        // screen density. RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888 and drops
        // alpha.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /** 不要なサムネイルを削除するタスクを作ります。 */
    public static DeleteCoversTask createDeleteCoversTask(MGDatabaseManager manager, ArrayList<String> fileNames,
                                                          ArrayList<String> deletedNames, DeleteCoverListener listener) {
        // This only builds the task, and the caller must execute it. The task appends to
        // deletedNames and does not clear it.
        return new DeleteCoversTask(manager, fileNames, deletedNames, listener);
    }

    /** タイムスタンプのキャッシュを読み込みます。 */
    public static Map<String, MGDatabaseManager.TimeStamps> getTimeStamps(MGDatabaseManager manager) {
        // The first call loads every cover timestamp from the database into a new map and keeps
        // it, and later calls reuse that map. Each call returns a fresh unmodifiable copy, so
        // callers can iterate without holding lock.
        synchronized (lock) {
            if (timeStampsCache == null) {
                HashMap<String, MGDatabaseManager.TimeStamps> timeStamps = new HashMap<String, MGDatabaseManager.TimeStamps>();
                manager.loadDownloadedCoverTimestamps(timeStamps);
                timeStampsCache = timeStamps;
            }
            // This is a read-only copy of the cache taken under lock, so later saveTimeStampA/C
            // updates do not show through it.
            return Collections.unmodifiableMap(new HashMap<String, MGDatabaseManager.TimeStamps>(timeStampsCache));
        }
    }

    /** コンテンツがロードされていない時に表示するサムネイルを取得します。 */
    public static Bitmap getLoadingCover(Context context) {
        // A cleared weak reference or a recycled bitmap forces a fresh decode, and the new bitmap
        // replaces the reference. It then stays alive only while some caller still references it.
        Bitmap bitmap = coverBitmapRef != null ? coverBitmapRef.get() : null;
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = decodeResourceRgb565(context, R.drawable.self_loadingcover);
            coverBitmapRef = new WeakReference<Bitmap>(bitmap);
        }
        return bitmap;
    }

    public static Drawable getLoadingDrawable(final Context context) {
        if (loadingDrawable == null) {
            loadingDrawable = context.getResources().getDrawable(R.drawable.self_loadingcover);
        }
        return loadingDrawable;
    }

    /** オススメ棚でコンテンツがロードされていない時に表示するサムネイルを取得します。 */
    public static Bitmap getRecommendLoadingCover(Context context) {
        Bitmap bitmap = recommendCoverBitmapRef != null ? recommendCoverBitmapRef.get() : null;
        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = decodeResourceRgb565(context, R.drawable.recommend_loading_cover);
            recommendCoverBitmapRef = new WeakReference<Bitmap>(bitmap);
        }
        return bitmap;
    }

    public static boolean isTmpCoverExists(String fileName, MGFileManager manager) {
        // The path is relative to the manager's tmp directory; for example, fileName 123 is
        // checked as tmp/123 on Android.
        String fullFileName = "tmp" + File.separatorChar + fileName;
        return manager.exists(fullFileName);
    }

    /** コンテンツに対応するサムネイルが保存済みのタイムスタンプと異なるかどうかを判定します。 */
    public static boolean isCoverStale(String contentsId, Map<String, MGDatabaseManager.TimeStamps> timeStampsMap) {
        // Unknown items and items of size 0 count as current, so DeleteCoversTask keeps their
        // files.
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
        if (item == null) {
            return false;
        }

        final long fileSize = item.size;
        if (fileSize == 0) {
            return false;
        }

        // The item's size is compared against the stored coverTimestamp. With a size of 1024 and a
        // stored 1024 the cover is current. A missing entry gives 0, so any nonzero size counts as
        // stale.
        MGDatabaseManager.TimeStamps timeStamps = timeStampsMap.get(contentsId);
        long coverTimestamp = timeStamps != null ? timeStamps.coverTimestamp : 0;
        return (fileSize != coverTimestamp);
    }

    /** コンテンツに対応するサムネイルを読み込み、指定された拡大率でスケーリングします。 */
    public static Bitmap loadCoverBitmap(String fileName, MGFileManager manager, String dirName, boolean scaled, final CoverUtils.ScaleType scaleType) {
        // The same relative path is used for the existence check and for deleting an unreadable
        // file.
        String targetFileName = dirName + File.separatorChar + fileName;

        // ファイルが存在しない場合は、nullを返す。
        if (!manager.exists(targetFileName)) {
            return null;
        }
        String impl_targetFileName = MGFileManager.toFullPath(targetFileName, false);

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image bounds, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        // スケーリングがかからないようにoptions.inScaledをfalseに設定しています。
        options.inScaled = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(impl_targetFileName);
            BitmapFactory.decodeStream(fis, null, options);
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }

        int length = (scaleType == ScaleType.LARGE) ? CoverUtils.SCALED_SIZE_LARGE : CoverUtils.SCALED_SIZE_NORMAL;

        int width = options.outWidth;
        int height = options.outHeight;
        int inSampleSize = 1;
        // 画像が指定サイズを超える場合のみ2のべき乗で縮小する
        if (scaled && (height > length || width > length)) {
            // log(length/max)/log(0.5) equals log2(max/length), and it is rounded to a whole
            // exponent of 2. An 800x600 image with NORMAL gives log2(800/180)≈2.15, which rounds
            // to 2, so inSampleSize is 4 and the result is about 200x150. A 400-pixel side with
            // LARGE gives log2(1.33)≈0.42, which rounds to 0, so there is no reduction and the
            // image stays above length.
            inSampleSize = (int) Math.pow(2, Math.round(Math.log((double) length / Math.max(height, width)) / Math.log(0.5)));
        }
        fis = null;
        try {
            fis = new FileInputStream(impl_targetFileName);
            // Fresh options are created so inJustDecodeBounds from the first pass is not carried
            // over.
            options = new BitmapFactory.Options();
            options.inSampleSize = inSampleSize;
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap coverBitmap = BitmapFactory.decodeStream(fis, null, options);
            // A null decode means the file could not be read. Removing it makes later loads stop
            // at the exists check and return null early.
            if (coverBitmap == null) {
                // 読み込めないファイルは削除する
                MGFileManager.delete(targetFileName);
            }
            return coverBitmap;
        } catch (FileNotFoundException fileNotFoundException) {
            fileNotFoundException.printStackTrace();
            return null;
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }

    /** tmpディレクトリのサムネイルを読み込み、LARGEの拡大率でスケーリングします。 */
    public static Bitmap loadTmpCoverBitmap(String fileName, MGFileManager manager) {
        return loadCoverBitmap(fileName, manager, "tmp", true, CoverUtils.ScaleType.LARGE);
    }

    /** サムネイルのタイムスタンプを更新して保存します。 */
    public static void saveTimeStampA(String fileName, long lastModified, MGDatabaseManager manager) {
        // Zero is treated as no timestamp and leaves both the cache and the database untouched.
        if (lastModified == 0) {
            return;
        }
        synchronized (lock) {
            // With no cache yet, only the database is written. For an existing entry, the first
            // value is replaced and the other two are kept, and missing values default to 0.
            if (timeStampsCache != null) {
                MGDatabaseManager.TimeStamps timeStamps = timeStampsCache.get(fileName);
                long c2Timestamp = timeStamps != null ? timeStamps.customImageTimestamp : 0;
                long accessTime = timeStamps != null ? timeStamps.accessTime : 0;
                timeStampsCache.put(fileName, new MGDatabaseManager.TimeStamps(lastModified, c2Timestamp, accessTime));
            }
            // The write happens inside lock, so a getTimeStamps call that first builds the cache
            // runs either before or after it, never during it.
            manager.saveCoverTimestamp(fileName, lastModified);
        }
    }

    /** タイムスタンプの3番目の値を更新して保存します。 */
    public static void saveTimeStampC(String fileName, long lastModified, MGDatabaseManager manager) {
        if (lastModified == 0) {
            return;
        }
        synchronized (lock) {
            // Keeps coverTimestamp and customImageTimestamp and puts lastModified in the third
            // slot, accessTime. The same value goes to the database through
            // saveCustomImage2Timestamp.
            if (timeStampsCache != null) {
                MGDatabaseManager.TimeStamps timeStamps = timeStampsCache.get(fileName);
                long c1Timestamp = timeStamps != null ? timeStamps.coverTimestamp : 0;
                long c2Timestamp = timeStamps != null ? timeStamps.customImageTimestamp : 0;
                timeStampsCache.put(fileName, new MGDatabaseManager.TimeStamps(c1Timestamp, c2Timestamp, lastModified));
            }
            manager.saveCustomImage2Timestamp(fileName, lastModified);
        }
    }
}
