/*
 * Tracks one download request and picks which of its files to fetch next. A single-file request
 * holds one file, addressed as key + "/" + fileName. A file-list request holds a compressed,
 * serialized list of file items. calcAndSetDownloadFile walks that list forward, or backward once
 * loadContentsInfo sets reverse, and passes over indexes that markCurrentDone has recorded.
 * Callers fetch fileName and downloadUrl, then call onPartDownloaded, which records the part and
 * either selects the next file or sets finished.
 */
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
	 * Value of contentType for a single-file request; skipIndexes and compressedItems are null for
	 * it, so the list methods that check contentType return early.
	 */
	public static final int KIND_CONTENTS_TABLE = 1;
	public static final int KIND_FILE_LIST = 2;

	/** ライセンスの URL の前半 (ファイル名を付けると取得先になる) */
	public final String key;
	public final int contentType; // KIND_*
	public final String productId;
	/** コンテンツ名 (通知の表示と保存先ディレクトリの名前) */
	public final String title;
	public final String extra;

	/** ダウンロード通知のID */
	public final int notifyId;

	/**
	 * Name, size and URL of the file to fetch now; calcAndSetDownloadFile rewrites all three
	 * together for list requests.
	 */
	public volatile String fileName;
	public volatile long fileSize;
	/** 今のファイルの取得先 */
	public volatile String downloadUrl;

	/**
	 * Serialized ArrayList of file items, inflated by CompressUtils and read with
	 * ObjectInputStream in getFileItems.
	 */
	public final byte[] compressedItems;
	/**
	 * Cached decoded list, filled only while cacheItems is true; null means the next getFileItems
	 * call decodes compressedItems again.
	 */
	public ArrayList<MGContentsManager.MGDLFileItem> fileItems;
	public final int itemCount;

	/** 通信できない時に待ち行列に残して後で再試行するか */
	public volatile boolean retryEnabled;
	/** 他の要求より優先する(割り込む)か */
	public volatile boolean prioritized;

	/**
	 * Index of the current file in the list: 0 for the single-file form, -1 until the list
	 * constructor makes its first selection.
	 */
	public int currentIndex = -1;
	public final boolean useCache;
	/**
	 * Indexes already fetched; its size is the downloaded part count, and both search methods pass
	 * over these indexes.
	 */
	public final ArrayList<Integer> skipIndexes;
	public int downloadCount = 0;
	/**
	 * Anchor for the next search: a forward search starts at lastIndex + 1, a reverse one at
	 * lastIndex - 1.
	 */
	public int lastIndex = -1;
	/**
	 * Name to resume from; calcAndSetDownloadFile copies position here, uses it once to move
	 * lastIndex, then clears it.
	 */
	public String skipFileName = null;
	public int failCount = 0;

	/**
	 * When true, files are taken from the end of the list toward the start.
	 */
	public boolean reverse = false;
	public volatile boolean cacheItems = false;

	public volatile int attempts = 0;

	public volatile boolean finished = false;
	public volatile boolean enabled = true;
	public volatile boolean waiting = false;

	/** 優先度 (大きいほど先) */
	public volatile int priority;
	/** 全体の大きさ (byte, 0: 不明) */
	public final int expectedSize;

	/** 全体の進捗 (0..100) */
	public volatile int progress = 0;
	/** 取り消された */
	public volatile boolean cancelled = false;
	/** 取得中の要求である (他の要求に割り込まれると false) */
	public volatile boolean active = false;
	/** コンテンツ情報(info_1_0_0.json)を取得済み */
	public volatile boolean installed = false;
	/** 既にダウンロード済みのコンテンツの更新か */
	public volatile boolean isUpdate = false;
	/** 終わった時に通知を出すか */
	public volatile boolean showFinishNotification = true;
	/** 保存先のディレクトリ名 */
	public volatile String rootDirectory;
	/** ストリーミング中のビューアーが待っているファイル (hasDownloadedContent が記録し、calcAndSetDownloadFile が次に取る) */
	public String position = null;
	public volatile int retryCount = 0;
	/** 分割されたファイルの数 */
	public final int partCount;
	/** 進捗の計算で、ファイル一覧の前に置く区切りの数 */
	public volatile int partOffset = 0;

	/**
	 * コンテンツテーブル取得用
	 */
	public JarRequestParam(String key, String fileName, long fileSize, String productId,
			 String extra, String title, int notifyId, boolean prioritized, boolean retryEnabled, int priority, boolean useCache) {
		this.key = key;
		this.fileName = fileName;
		this.fileSize = fileSize;
		// Single-file requests point straight at the file under key; list requests set this per
		// file in calcAndSetDownloadFile.
		this.downloadUrl = key + "/" + fileName;
		this.productId = productId;
		this.title = title;
		this.rootDirectory = title;
		this.notifyId = notifyId;
		this.contentType = KIND_CONTENTS_TABLE;
		this.extra = extra;
		this.prioritized = prioritized;
		this.retryEnabled = retryEnabled;
		this.priority = priority;
		this.expectedSize = (int) fileSize;
		this.currentIndex = 0;
		this.compressedItems = null;
		this.itemCount = 0;
		this.partCount = 1;
		// No skip list exists for this form, so code that touches skipIndexes must check
		// contentType first.
		this.skipIndexes = null;
		this.useCache = useCache;
	}

	/**
	 * 通常DL用
	 */
	public JarRequestParam(String key, byte[] fileItems, int fileCount, String productId,
			 String extra, String title, int notifyId, boolean prioritized, boolean retryEnabled, int priority, int expectedSize, boolean useCache) {
		this.key = key;
		this.fileName = null;
		this.fileSize = 0;
		this.compressedItems = fileItems;
		this.itemCount = fileCount;
		this.partCount = fileCount;
		this.productId = productId;
		this.title = title;
		this.rootDirectory = title;
		this.notifyId = notifyId;
		this.contentType = KIND_FILE_LIST;
		this.extra = extra;
		this.prioritized = prioritized;
		this.retryEnabled = retryEnabled;
		this.priority = priority;
		this.expectedSize = expectedSize;
		this.currentIndex = -1;
		this.skipIndexes = new ArrayList<Integer>();
		this.useCache = useCache;
		// Selects the first file at once: lastIndex is -1 and reverse is false, so the search
		// starts at index 0. With zero files, fileName stays null.
		if (fileCount > 0) {
			calcAndSetDownloadFile();
		}
	}

	/** 取得済みのファイルの数 */
	public synchronized int getDownloadedPartCount() {
		if (contentType == KIND_CONTENTS_TABLE) {
			// A single-file request counts as one part once finished is set.
			return finished ? 1 : 0;
		}
		return skipIndexes.size();
	}

	/** すべてのファイルを取得したか */
	public synchronized boolean isCompleted() {
		// partCount is 1 for the single-file form and the file count for a list; e.g. a 5-file
		// list is complete after 5 parts are recorded.
		return getDownloadedPartCount() >= partCount;
	}

	/** 今のファイルを取得し終えた。次のファイルがあればそれを選ぶ */
	public synchronized void onPartDownloaded() {
		if (contentType == KIND_CONTENTS_TABLE) {
			finished = true;
			return;
		}
		// Records currentIndex before the completion check, so the check counts this part.
		markCurrentDone();
		if (isCompleted()) {
			// No file is left, so fileName is cleared instead of searching, which would throw when
			// every index is taken.
			fileName = null;
			finished = true;
		} else {
			calcAndSetDownloadFile();
		}
	}

	/** コンテンツ情報を取得していなければ、その分の区切りを進捗の先頭に置く */
	public void updatePartOffset() {
		// While the contents info is not yet fetched, one extra part is counted ahead of the file
		// list.
		partOffset = installed ? 0 : 1;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

    public synchronized void calcAndSetDownloadFile() {
        if (KIND_CONTENTS_TABLE == contentType) return;
        int tmpIndex = -1;
        // A pending position replaces any older skipFileName and is consumed here.
        if (null != position) {
            skipFileName = position;
            position = null;
        }
        if (null != skipFileName) {
            // The loop does not stop at the first match, so with duplicate names the last matching
            // index wins.
            for (int i = 0; i < itemCount; ++i) {
                if (getFileItems().get(i).fileName.equals(skipFileName)) {
                    tmpIndex = i;
                }
            }
            // Puts lastIndex one step behind the match in the search direction, so the next line
            // starts exactly at the match; e.g. forward with a match at 3, lastIndex becomes 2 and
            // the search starts at 3.
            if (-1 != tmpIndex) lastIndex = tmpIndex + (reverse ? 1 : -1);
            skipFileName = null;
        }
        tmpIndex = lastIndex + (reverse ? -1 : 1);
        int idx = (reverse == false ? findNextIndex(tmpIndex) : findPrevIndex(tmpIndex));
        // Nothing is left in the search direction, so this searches the other way from just behind
        // the start; e.g. in a 5-item list with 3 and 4 done, a forward start at 3 falls back to
        // findPrevIndex(2).
        if (-1 == idx)
            idx = (reverse == false ? findPrevIndex(tmpIndex - 1) : findNextIndex(tmpIndex + 1));
        // Reached only when every index is in skipIndexes.
        if (-1 == idx) throw new IllegalStateException("MGDownloadService$JarRequestParam$calcAndSetDownloadFile() error");
        currentIndex = idx;
        MGContentsManager.MGDLFileItem item = getFileItems().get(currentIndex);
        fileName = item.fileName;
        fileSize = item.fileSize;
        downloadUrl = key + "/" + item.fileName;
    }
    /**
     * 次にダウンロードすべきファイルを先頭から末尾へ向かって検索
     */
    public final int findNextIndex(int tmpIndex) {
    	// Returns the first index at or after tmpIndex that is not in skipIndexes; a start past
    	// the end yields -1.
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
    		// Mirror of findNextIndex; a negative start yields -1.
    		if (skipIndexes.contains(i) == false) return i;
    	}
        return -1;
    }

	/**
     * スキップするファイルを登録
     */
    public synchronized void markCurrentDone() {
        if (KIND_CONTENTS_TABLE == contentType) return;
        skipIndexes.add(currentIndex);
        // The finished index becomes the anchor for the next search.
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
		// A single-file request has no list, so this returns null.
		if (compressedItems == null) return null;
		ArrayList<MGContentsManager.MGDLFileItem> fileItems = null;
		byte[] unziped = CompressUtils.decompress(compressedItems);
		// A failed inflate yields an empty list rather than null, as do the read failures below.
		if (unziped == null) return new ArrayList<MGContentsManager.MGDLFileItem>();
		ByteArrayInputStream byteArrayInputStream =  new ByteArrayInputStream(unziped);
		ObjectInputStream objectInputStream = null;
		try {
			objectInputStream = new ObjectInputStream(byteArrayInputStream);
			fileItems = (ArrayList<MGContentsManager.MGDLFileItem>) objectInputStream.readObject();
			// Without caching, each call decodes the bytes again and returns a new list.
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
	/**
	 * Also true for single-file requests, whose itemCount is 0.
	 */
	public boolean hasNoItems() { return itemCount == 0; }

    /**
     * 逆順でダウンロードするかどうかを設定
     * @param fileManager ファイルマネージャ
     */
	public synchronized void loadContentsInfo(MGFileManager fileManager) {
		if (false == reverse) { // falseのときだけチェック処理をする
			ArrayList<ContentsInfo> infoList = MGContentsManager.readContentsInfo(productId, fileManager);
			if (null == infoList) {
				Log.e("PUBLIS", "JarRequetsRaram:requestSetReverceDownload infoList == null");
				return;
			}
			if (false == infoList.isEmpty()) {
				ContentsInfo info = infoList.get(0);
				// Reverse order applies only when the first info entry has contentFormat 1 and
				// bindingType 1; an empty list or other values keep forward order.
				if (info.contentFormat != 1) { return; }
				if (info.bindingType == 1) {
					reverse = true;
					// The next calcAndSetDownloadFile then starts from itemCount - 1, the last
					// item.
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
		// Turning caching off drops the cached list; turning it on takes effect at the next
		// decode.
		if (this.cacheItems == false) this.fileItems = null;
	}

}
