package com.talbeza.android.sh_hanadan.common;

import android.util.Log;

import com.talbeza.android.util.CompressUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OptionalDataException;
import java.util.ArrayList;

/**
 * ダウンロード要求パラメータクラス
 */
public class JarRequestParam {
	/**
	 * KIND_CONTENTS_TABLE requests have no file list, and skipIndexes is null for them. The
	 * index-walking methods are meant for KIND_FILE_LIST only.
	 */
	public static final int KIND_CONTENTS_TABLE = 1;
	public static final int KIND_FILE_LIST = 2;

	public final String key;
	public final int kind; // KIND_*
	public final String contentsId;
	public final String contentsName;
	public final String extra;

	public final int formatCode;

	public volatile String currentFileName;
	public volatile long currentFileSize;

	public final byte[] compressedItems;
	public ArrayList<MGContentsManager.MGDLFileItem> fileItems;
	public final int itemCount;

	public volatile boolean notified;
	public final boolean showError;

	/**
	 * -1 means no file has been chosen yet. With lastIndex at -1, the first forward search starts
	 * at index 0.
	 */
	public int currentIndex = -1;
	public final boolean useCache;
	public final ArrayList<Integer> skipIndexes;
	public int downloadCount = -1;
	public int lastIndex = -1;
	public String skipFileName = null;
	public int failCount = 0;

	public boolean reverse = false;
	public volatile boolean cacheItems = false;

	public volatile int attempts = 0;

	public volatile boolean finished = false;
	public volatile boolean enabled = true;
	public volatile boolean waiting = false;

	public final int startPage;
	public final int pageLimit;

	/**
	 * コンテンツテーブル取得用
	 */
	public JarRequestParam(String key, String currentFileName, long currentFileSize, String contentsId,
			 String extra, String contentsName, int formatCode, boolean showError, boolean notified, int startPage, boolean useCache) {
		this.key = key;
		this.currentFileName = currentFileName;
		this.currentFileSize = currentFileSize;
		this.contentsId = contentsId;
		this.contentsName = contentsName;
		this.formatCode = formatCode;
		this.kind = KIND_CONTENTS_TABLE;
		this.extra = null;
		this.showError = showError;
		this.notified = notified;
		this.startPage = startPage;
		this.pageLimit = 0;
		this.currentIndex = 0;
		this.compressedItems = null;
		this.itemCount = 0;
		this.skipIndexes = null;
		this.useCache = useCache;
	}

	/**
	 * 通常DL用
	 */
	public JarRequestParam(String key, byte[] fileItems, int fileCount, String contentsId,
			 String extra, String contentsName, int formatCode, boolean showError, boolean notified, int pageLimit, int startPage, boolean useCache) {
		this.key = key;
		this.currentFileName = null;
		this.currentFileSize = 0;
		this.compressedItems = fileItems;
		this.itemCount = fileCount;
		this.contentsId = contentsId;
		this.contentsName = contentsName;
		this.formatCode = formatCode;
		this.kind = KIND_FILE_LIST;
		this.extra = null;
		this.showError = showError;
		this.notified = notified;
		this.startPage = startPage;
		this.pageLimit = pageLimit;
		this.currentIndex = -1;
		this.skipIndexes = new ArrayList<Integer>();
		this.useCache = useCache;
	}

    /**
     * Picks the next index not in skipIndexes and copies that item's name and size into the
     * volatile fields. The walk goes forward from lastIndex, or backward when reverse is set.
     * Throws IllegalStateException when every index is skipped.
     */
    public synchronized void calcAndSetDownloadFile() {
        if (KIND_CONTENTS_TABLE == kind) return;
        int tmpIndex = -1;
        if (null != skipFileName) {
            // There is no break, so if several items share skipFileName, the last match wins.
            for (int i = 0; i < itemCount; ++i) {
                if (getFileItems().get(i).fileName.equals(skipFileName)) {
                    tmpIndex = i;
                }
            }
            // Steps back one place in the walking direction so the next step lands on the matched
            // file. Forward: a match at 4 gives lastIndex 3, then tmpIndex 4. Reverse: a match at
            // 4 gives lastIndex 5, then tmpIndex 4.
            if (-1 != tmpIndex) lastIndex = tmpIndex + (reverse ? 1 : -1);
            skipFileName = null;
        }
        tmpIndex = lastIndex + (reverse ? -1 : 1);
        int idx = (reverse == false ? findNextIndex(tmpIndex) : findPrevIndex(tmpIndex));
        // When nothing is left ahead, searches the opposite direction from just behind tmpIndex to
        // pick up files passed earlier.
        if (-1 == idx)
            idx = (reverse == false ? findPrevIndex(tmpIndex - 1) : findNextIndex(tmpIndex + 1));
        if (-1 == idx) throw new IllegalStateException("MGDownloadService$JarRequestParam$calcAndSetDownloadFile() error");
        currentIndex = idx;
        MGContentsManager.MGDLFileItem item = getFileItems().get(currentIndex);
        currentFileName = item.fileName;
        currentFileSize = item.fileSize;
    }
    /**
     * 次にダウンロードすべきファイルを先頭から末尾へ向かって検索
     */
    public final int findNextIndex(int tmpIndex) {
    	for (int i = tmpIndex; i < itemCount; ++i) {
     		if (skipIndexes.contains(i) == false) {
            	return i;
            }
        }
    	return -1;
    }
    /**
     * 次にダウンロードをすべきファイルを末尾から先頭へ向かって検索
     */
    public final int findPrevIndex(int tmpIndex) {
    	for (int i = tmpIndex; i >= 0; --i) {
    		if (skipIndexes.contains(i) == false) return i;
    	}
        return -1;
    }

	/**
     * スキップするファイルを登録
     */
    public synchronized void markCurrentDone() {
        if (KIND_CONTENTS_TABLE == kind) return;
        skipIndexes.add(currentIndex);
        lastIndex = currentIndex;
        downloadCount += 1;
    }

	/**
	 * ダウンロードしたファイル数を返す
	 */
	public synchronized int getDownloadCount() {
		return downloadCount;
	}

	/**
	 * ダウンロードファイルアイテム一覧を返す
	 */
	public synchronized ArrayList<MGContentsManager.MGDLFileItem> getFileItems() {
		if (fileItems != null) return fileItems;
		if (compressedItems == null) return null;
		ArrayList<MGContentsManager.MGDLFileItem> fileItems = null;
		byte[] unziped = CompressUtils.decompress(compressedItems);
		ByteArrayInputStream byteArrayInputStream =  new ByteArrayInputStream(unziped);
		ObjectInputStream objectInputStream = null;
		try {
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			fileItems = (ArrayList<MGContentsManager.MGDLFileItem>) objectInputStream.readObject();
			if (cacheItems) this.fileItems = fileItems;
			return fileItems;
		} catch (OptionalDataException e) {
			e.printStackTrace();
			return new ArrayList<MGContentsManager.MGDLFileItem>();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return new ArrayList<MGContentsManager.MGDLFileItem>();
		} catch (IOException e) {
			e.printStackTrace();
			return new ArrayList<MGContentsManager.MGDLFileItem>();
		} finally {
			if (objectInputStream != null) {
				try {
					objectInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	public boolean hasNoItems() { return itemCount == 0; }

    /**
     * 逆順でダウンロードするかどうかを設定
     * @param fileManager ファイルマネージャ
     */
	public synchronized void setReverseIfNeeded(MGFileManager fileManager) {
		if (false == reverse) { // falseのときだけチェック処理をする
			ArrayList<ContentsInfo> infoList = MGContentsManager.readContentsInfo(contentsId, fileManager);
			if (null == infoList) {
				Log.e("PUBLIS", "JarRequetsRaram:requestSetReverceDownload infoList == null");
				return;
			}
			if (false == infoList.isEmpty()) {
				ContentsInfo info = infoList.get(0);
				if (info.contentsType != 1) { return; }
				if (info.readingDirection == 1) {
					reverse = true;
					// Setting lastIndex to itemCount makes the first reverse step start at the
					// last item. For example, with 10 items tmpIndex becomes 9.
					lastIndex = itemCount;
				}
			}
		}
	}

	/**キャッシュを使うかどうかを設定
	 * @param bool キャッシュを使う時はtrueを指定
	 */
	public synchronized void setCache(boolean bool) {
		this.cacheItems = bool;
		if (this.cacheItems == false) this.fileItems = null;
	}

}
