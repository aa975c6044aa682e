/*
 * Handles the outcome of one batch's database update during a contents-list refresh and decides
 * whether the executor continues, finishes or fails. If the executor has already finished,
 * onDbUpdated only decrements the update count and reports no update. Result ordinal 0 requests a
 * restart and stores the response ETag, and ordinal 1 continues. Ordinals 2 and 3 end the executor
 * with -1 or -7. Continuing batches collect changed ids in the executor's shared addedIds or
 * removedIds lists and refresh the online list and caches. They end in finishSync, which posts the
 * notification, the reply and the count decrement to the executor's handler.
 */
package com.talbeza.android.sh_hanadan.common;

import android.database.sqlite.SQLiteDatabase;

import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;

import java.util.ArrayList;
import java.util.List;

public class MGPurchaseContentsManagerDbUpdatedBatchListener
		implements MGPurchaseContentsManager.DbUpdatedListener {
	public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

	public final int count;
	/**
	 * Used only for the every-fifth-batch cadence of the non-keepMetadata path.
	 */
	public final int batchIndex;

	/**
	 * True selects the final path, which finishes the whole update; false handles an intermediate
	 * batch.
	 */
	public final boolean keepMetadata;

	public final MGContentsManager.ContentsItemType type;
	public final MGConnectionManager.MGResponse response;

	/**
	 * Run only on the keepMetadata path, after finishUpdate and before finishSync.
	 */
	public final Runnable callback;

	public MGPurchaseContentsManagerDbUpdatedBatchListener(
		final MGPurchaseContentsManager.UpdateContentsListExecutor executor,
		final MGConnectionManager.MGResponse response,
		final MGContentsManager.ContentsItemType type,
		final boolean keepMetadata,
		final Runnable callback,
		final int batchIndex,
		final int count) {
		this.executor = executor;
		this.response = response;
		this.type = type;
		this.keepMetadata = keepMetadata;
		this.callback = callback;
		this.batchIndex = batchIndex;
		this.count = count;
	}

	@Override
	public void onDbUpdated(final MGContentsManager.UpdateDbResult result, final ArrayList<String> ids) {
		if (this.executor.finished) {
			this.executor.decrementUpdateDbCount();
			MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
				MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
			return;
		}
		switch (result.ordinal()) {
			case 0:
				this.executor.restartRequested = true;
				// The ETag is remembered per request URL only for ordinal 0, the result that also
				// sets restartRequested.
				this.executor.etagMap.put(this.response.requestUrl, this.response.eTag);
				// fall through
			case 1:
				break;
			case 2:
				// Each terminal branch that finishes the executor decrements the update count
				// once, matching the decrement finishSync performs on the normal path.
				this.executor.decrementUpdateDbCount();
				this.executor.finishWithResult(-1, this.executor.reply, null);
				MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
					MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG_WITH_DATABASE, null);
				updateDebugWindow();
				return;
			case 3:
				this.executor.decrementUpdateDbCount();
				this.executor.finishWithResult(-7, this.executor.reply, null);
				MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
					MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
				updateDebugWindow();
				return;
			default:
				MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
					MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
				updateDebugWindow();
				return;
		}
		// Ids missing from itemCache are skipped, so pendingItems only receives items that are
		// already cached.
		if (this.type == MGContentsManager.ContentsItemType.TYPE_KEEP_METADATA) {
			this.executor.contentsManager.runWithReadLock(new MGContentsManager.ContentsListOperationRunner() {
				@Override
				public int run(final List<MGOnlineContentsListItem> itemList) {
					synchronized (executor.pendingItemsLock) {
						for (final String s : ids) {
							final MGOnlineContentsListItem entry = MGContentsManager.itemCache.findItem(s);
							if (entry == null) {
								continue;
							}
							executor.pendingItems.put(s, entry);
						}
						return 0;
					}
				}
			});
		}
		if (this.keepMetadata) {
			final boolean needForceAdjustment = MGPurchaseContentsManager.UpdateContentsListExecutor.adjustConsistency(this.executor, this.type);
			// Ids are appended only for RESULT_OK. The transaction is committed only when
			// hasContentListEntries returns true, but the shared list is cleared either way.
			if (!this.executor.contentsManager.hasLastListUpdate()) {
				final List<String> contentIds = getTypeList(this.type);
				if (contentIds != null && result == MGContentsManager.UpdateDbResult.RESULT_OK && ids != null) {
					contentIds.addAll(ids);
				}
				if (contentIds != null && !contentIds.isEmpty()) {
					this.executor.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
						@Override
						public int execute(final SQLiteDatabase database) {
							if (executor.databaseManager.hasContentListEntries(database, contentIds)) {
								database.setTransactionSuccessful();
							}
							return 0;
						}
					});
					contentIds.clear();
				}
			}
			final boolean post;
			// The online list is refreshed only when a restart was requested or adjustConsistency
			// reports a forced adjustment. post becomes true when refreshOnlineContentsList
			// returns non-zero, and only then does cover retrieval start below.
			if (!this.executor.restartRequested && !needForceAdjustment) {
				post = false;
			} else {
				post = this.executor.contentsManager.refreshOnlineContentsList(false, true) != 0;
				this.executor.contentsManager.rebuildOnlineItemCache();
				final MGContentsManager manager = this.executor.contentsManager;
				final String lastUpdate;
				// lastUpdate is read under executor.lock before it is stored as LIST_LASTUP.
				synchronized (this.executor.lock) {
					lastUpdate = this.executor.lastUpdate;
				}
				manager.databaseManager.savePreferenceString("LIST_LASTUP", lastUpdate);
			}
			this.executor.finishUpdate();
			if (this.callback != null) {
				this.callback.run();
			}
			finishSync(true, true, 0, this.response);
			if (post) {
				this.executor.contentsManager.startCoverRetrieval(true);
			}
			updateDebugWindow();
			return;
		}
		final boolean _finishedByLastPage;
		if (!this.executor.contentsManager.hasLastListUpdate()) {
			final List<String> contentIds2 = getTypeList(this.type);
			if (contentIds2 != null && result == MGContentsManager.UpdateDbResult.RESULT_OK && ids != null) {
				contentIds2.addAll(ids);
			}
			// Collected ids are written out every fifth batch
			_finishedByLastPage = this.batchIndex % 5 == 1;
			if (_finishedByLastPage) {
				MGPurchaseContentsManager.UpdateContentsListExecutor.adjustConsistency(this.executor, this.type);
				if (contentIds2 != null && !contentIds2.isEmpty()) {
					this.executor.databaseManager.runInContentListTransaction(new MGDatabaseManager.WriteTransactinableRunner() {
						@Override
						public int execute(final SQLiteDatabase database) {
							if (executor.databaseManager.hasContentListEntries(database, contentIds2)) {
								database.setTransactionSuccessful();
							}
							return 0;
						}
					});
					contentIds2.clear();
				}
			}
			// The list is refreshed under the read lock and then the item cache is rebuilt and
			// cleared under the write lock, each step inside executor.lock.
			this.executor.contentsManager.runWithReadLock(new MGContentsManager.ContentsListOperationRunner() {
				@Override
				public int run(final List<MGOnlineContentsListItem> itemList) {
					synchronized (executor.lock) {
						executor.contentsManager.refreshOnlineContentsList(false, false);
						return 0;
					}
				}
			});
			this.executor.contentsManager.runWithWriteLock(new MGContentsManager.ContentsListOperationRunner() {
				@Override
				public int run(final List<MGOnlineContentsListItem> itemList) {
					synchronized (executor.lock) {
						executor.contentsManager.rebuildOnlineItemCache();
						executor.contentsManager.clearCache();
						return 0;
					}
				}
			});
		} else {
			// Once a last list update exists, no ids are collected and force stays false.
			_finishedByLastPage = false;
		}
		finishSync(false, _finishedByLastPage, 0, this.response);
	}

	/**
	 * Ordinal 1 returns addedIds, ordinal 2 returns removedIds, and any other type returns null.
	 * Callers modify the returned executor list in place.
	 */
	public final List<String> getTypeList(final MGContentsManager.ContentsItemType type) {
		switch (type.ordinal()) {
			case 1:
				return this.executor.addedIds;
			case 2:
				return this.executor.removedIds;
			default:
				return null;
		}
	}

	/**
	 * restartRequested is read and reset under the lock before posting, so a requested restart is
	 * passed to exactly one notification.
	 */
	public final void finishSync(final boolean keepMetadata, final boolean force, final int code, final MGConnectionManager.MGResponse response) {
		final boolean restart;
		synchronized (this.executor.lock) {
			if (this.executor.restartRequested) {
				this.executor.setRestartRequested(false);
				restart = true;
			} else {
				restart = false;
			}
		}
		this.executor.executorHandler.post(new Runnable() {
			@Override
			public void run() {
				// A cancelled executor skips the notification only for intermediate batches;
				// keepMetadata completions are still delivered.
				if (executor.isCancelled() && !keepMetadata) {
					executor.decrementUpdateDbCount();
					executor.finishWithResult(-7, executor.reply, null);
					MGPurchaseContentsManager.postSyncResult(executor.contentsManager,
						MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
					return;
				}
				executor.contentsManager.notifyContentsListReceived(false, restart, keepMetadata, force, code);
				final MGPurchaseContentsManager.GetConnectionReply connectionReply = executor.reply;
				if (connectionReply != null) {
					connectionReply.onReply(response, keepMetadata);
				}
				executor.decrementUpdateDbCount();
			}
		});
	}

	/**
	 * TYPE_USER_DEPENDED clears the user-depended flag, and every other type clears the
	 * keep-metadata flag.
	 */
	public final void updateDebugWindow() {
		switch (this.type) {
			case TYPE_USER_DEPENDED:
				DebugWindow.setUserDependedFetching(false);
				break;
			default:
				DebugWindow.setKeepMetaFetching(false);
				break;
		}
	}
}
