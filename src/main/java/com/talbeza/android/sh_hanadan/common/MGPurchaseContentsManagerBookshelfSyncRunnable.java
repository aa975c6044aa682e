/*
 * The bookshelf phase pushes local shelf data when any non-series shelf has changed, or when no
 * last sync date is stored. Otherwise it pulls and applies shelf data. Its listener then starts
 * the contents-info phase, which uploads first if SHELF_CONTENT_INFO has rows with CHANGED=1, and
 * syncs directly otherwise. Each path ends in postResult, which posts a boolean to the executor's
 * handler. Cancellation is checked before the bookshelf phase and again when it completes.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.Cursor;

import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_hanadan.sync.contents.bookshelf.BookShelfSync;
import com.talbeza.android.sh_hanadan.sync.contents.bookshelf.BookShelfSync.ResetRetryCountSyncListener;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoJsonTools;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoSync;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoSync.ResetAuthRetrySyncListener;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoSync.ResetAuthRetryUploadListener;
import com.talbeza.android.sh_hanadan.sync.contents.contentsinfo.ContentsInfoSync.PushThenSyncListener;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Syncs the bookshelves first and then the contents info, posting the overall result.
 */
public class MGPurchaseContentsManagerBookshelfSyncRunnable implements Runnable {
	public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

	public MGPurchaseContentsManagerBookshelfSyncRunnable(final MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
		this.executor = executor;
	}

	@Override
	public void run() {
		// A cancelled executor reports false without touching the network or databases.
		if (this.executor.isCancelled()) {
			postResult(this, false);
			return;
		}
		SyncTargetContents.SyncListener bookshelfListener = new SyncTargetContents.SyncListener() {
			@Override
			public void onResult(
				final SyncTargetContents.SyncListener target,
				final SyncTargetContents.SyncListener.Result result,
				final MGConnectionManager.MGResponse response) {
				// Cancellation is checked again after the bookshelf phase. The contents-info
				// listener below does not check it, so a started second phase always reports its
				// own outcome.
				if (executor.isCancelled()) {
					postResult(MGPurchaseContentsManagerBookshelfSyncRunnable.this, false);
					return;
				}
				int ordinal = result.ordinal();
				// Only the first two Result constants count as success; any other result ends the
				// sync with false and skips the contents-info phase.
				if (ordinal != 0 && ordinal != 1) {
					postResult(MGPurchaseContentsManagerBookshelfSyncRunnable.this, false);
					return;
				}
				final SyncTargetContents.SyncListener contentsInfoListener = new SyncTargetContents.SyncListener() {
					@Override
					public void onResult(
						SyncTargetContents.SyncListener target,
						SyncTargetContents.SyncListener.Result result,
						MGConnectionManager.MGResponse response) {
						int ordinal = result.ordinal();
						if (ordinal != 0 && ordinal != 1) {
							postResult(MGPurchaseContentsManagerBookshelfSyncRunnable.this, false);
						} else {
							postResult(MGPurchaseContentsManagerBookshelfSyncRunnable.this, true);
						}
					}
				};
				ContentsInfoSync contentsInfoSync = new ContentsInfoSync();
				MGPurchaseContentsManager manager = executor.contentsManager;
				contentsInfoSync.initialize(manager, executor.databaseManager, executor.accountManager, manager.deviceId, "SHXM07A", "1.2.23");
				MGDatabaseManager database = contentsInfoSync.databaseManager;
				// The database is acquired only around the query, and the finally block releases
				// it even if the query throws.
				database.acquireDatabase();
				boolean hasChanged;
				try {
					Cursor cursor = database.getWritableDatabase()
						.rawQuery("SELECT CHANGED FROM SHELF_CONTENT_INFO WHERE CHANGED=1", null);
					// Any single row flagged CHANGED=1 is enough to choose the upload path.
					hasChanged = cursor.getCount() > 0;
					cursor.close();
				} finally {
					database.releaseDatabase();
				}
				if (hasChanged) {
					// Local changes are uploaded before anything else
					ResetAuthRetryUploadListener uploadListener = new ResetAuthRetryUploadListener(contentsInfoSync, contentsInfoListener);
					ContentsInfoJsonTools.ContentsInfoJsonData data = contentsInfoSync.buildContentsInfoData();
					String json = ContentsInfoJsonTools.toJson(data);
					// allData is true when the built data carries the emptyDate timestamp, and it
					// is passed to pushContentsInfo with the JSON.
					boolean allData = data.timestamp == ContentsInfoJsonTools.ContentsInfoJsonData.emptyDate;
					System.gc();
					// The listeners form a chain: PushThenSyncListener wraps uploadListener, which
					// wraps contentsInfoListener, so the final result still reaches postResult.
					contentsInfoSync.pushContentsInfo(json, allData, new PushThenSyncListener(contentsInfoSync, uploadListener));
				} else {
					contentsInfoSync.sync(new ResetAuthRetrySyncListener(contentsInfoSync, contentsInfoListener));
				}
			}
		};
		BookShelfSync bookShelfSync = new BookShelfSync();
		MGPurchaseContentsManager manager = this.executor.contentsManager;
		bookShelfSync.accountManager = this.executor.accountManager;
		bookShelfSync.appId = "SHXM07A";
		bookShelfSync.appVersion = "1.2.23";
		bookShelfSync.databaseManager = this.executor.databaseManager;
		bookShelfSync.purchaseContentsManager = manager;
		bookShelfSync.deviceId = manager.deviceId;
		BookshelfDB bookshelfDB = BookshelfDB.getInstance();
		// The static read lock covers both the shelf list and the changed-uuid query, so the
		// series filter uses one consistent view.
		BookshelfDB.readLock.lock();
		ArrayList<String> changedIds;
		try {
			ArrayList<Bookshelf> bookshelves = bookshelfDB.getShelves();
			ArrayList<String> seriesShelfIds = new ArrayList<>();
			for (Bookshelf bookshelf : bookshelves) {
				Bookshelf.ShelfType shelfType = bookshelf.shelfType;
				// Only SERIES_SHELF and EACH_SERIES_SHELF uuids are collected; they are the ones
				// removed from changedIds below.
				if (shelfType != Bookshelf.ShelfType.SERIES_SHELF && shelfType != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
					continue;
				}
				seriesShelfIds.add(bookshelf.getUuid());
			}
			// Changes on series shelves are not uploaded
			changedIds = this.executor.databaseManager.getBookshelfInfoChangedUuids();
			Iterator<String> iterator = changedIds.iterator();
			while (iterator.hasNext()) {
				if (seriesShelfIds.contains(iterator.next())) {
					iterator.remove();
				}
			}
		} finally {
			BookshelfDB.readLock.unlock();
		}
		// For example, with every changed uuid on a series shelf but no BOOK_SHELF_LAST_SYNC_DATE
		// stored, the data is still pushed. The push gets bookshelfListener directly, while the
		// pull is wrapped in ResetRetryCountSyncListener.
		if (changedIds.size() > 0 || bookShelfSync.databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null) == null) {
			bookShelfSync.pushBookshelfData(bookshelfListener);
		} else {
			bookShelfSync.pullAndApply(new ResetRetryCountSyncListener(bookShelfSync, bookshelfListener));
		}
	}

	/**
	 * The result is posted to the executor's handler, so
	 * MGPurchaseContentsManagerBookshelfSyncResultRunnable runs on that handler's thread whichever
	 * listener thread calls this.
	 */
	public static void postResult(final MGPurchaseContentsManagerBookshelfSyncRunnable runner, final boolean result) {
		runner.executor.executorHandler.post(new MGPurchaseContentsManagerBookshelfSyncResultRunnable(runner, result));
	}
}
