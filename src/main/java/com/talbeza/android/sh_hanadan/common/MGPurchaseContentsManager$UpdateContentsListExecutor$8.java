/*
 * Fetches the user's content entitlements on a background thread and merges them into the
 * executor's shared userDependedItems map. doInBackground first clears the map under
 * userDependedLock and records the request time. It then requests the list and parses each item,
 * keeping only items tied to the app that own at least one content. Each purchased item's owned
 * contents are added as entries of their own, and the result is published under the lock.
 * onCancelled and onPostExecute run later and turn the returned response into the executor's
 * finish, error or update path.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;

import com.talbeza.android.util.DebugLog;

import com.talbeza.android.sh_hanadan.common.connect.UserContentsListConnect;
import com.talbeza.android.sh_hanadan.common.util.UserContentsJsonTools;
import com.talbeza.android.sh_hanadan.debug_window.DebugWindow;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class MGPurchaseContentsManager$UpdateContentsListExecutor$8 extends AsyncTask {
	public final MGPurchaseContentsManager.UpdateContentsListExecutor executor;

	public MGPurchaseContentsManager$UpdateContentsListExecutor$8(final MGPurchaseContentsManager.UpdateContentsListExecutor executor) {
		this.executor = executor;
	}

	@Override
	public Object doInBackground(final Object[] array) {
		return this.loadUserDependedIds();
	}

	public MGConnectionManager.MGResponse loadUserDependedIds() {
		// Priority 1 is Thread.MIN_PRIORITY, so this fetch yields to other threads of the process.
		Thread.currentThread().setPriority(1);
		synchronized (this.executor.userDependedLock) {
			// Clearing happens before the request, so if any step below returns early, readers see
			// an empty map rather than stale entries.
			this.executor.userDependedItems.clear();
		}
		final MGConnectionManager.MGResponse holder = new MGConnectionManager.MGResponse();
		this.executor.userDependedRequestedAt = System.currentTimeMillis();
		new UserContentsListConnect(this.executor.accountManager, this.executor.databaseManager, this.executor.contentsManager.deviceId)
			.requestUserContentsList(new MGTaskManager.GetUserDependedDataConnectionListener() {
				@Override
				public void onUserDataReceived(final int responseCode, final byte[] body, final String status) {
					holder.body = body;
					holder.resultCode = status;
				}
			});
		// A failing result code returns holder unchanged, so onPostExecute can pass it to
		// handleError.
		if (MGConnectionManager.getResultCode(holder.resultCode) != 0) {
			return holder;
		}
		final LinkedHashMap<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem> map =
			new LinkedHashMap<String, UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem>();
		try {
			if (false) {
				throw (IOException) null;
			}
			final UserContentsJsonTools.UserContentsDependedListParser parser = new UserContentsJsonTools.UserContentsDependedListParser(holder.body);
			while (parser.hasNext()) {
				final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem next = parser.next();
				// A null item stops parsing and returns a new, unfilled response instead of
				// holder, and userDependedItems stays cleared.
				if (next == null) {
					return new MGConnectionManager.MGResponse();
				}
				// put replaces a repeated contentId with the later item, but the key keeps its
				// first position in the LinkedHashMap.
				if (next.associatedWithApp && !next.ownedContents.isEmpty()) {
					map.put(next.contentId, next);
				}
			}
			parser.index = 0;
		} catch (JsonSyntaxException ex) {
			ex.printStackTrace();
			return new MGConnectionManager.MGResponse();
		} catch (JsonIOException ex2) {
			ex2.printStackTrace();
			return new MGConnectionManager.MGResponse();
		} catch (IOException ex3) {
			ex3.printStackTrace();
			return new MGConnectionManager.MGResponse();
		}
		// The keys are copied first because the loop below puts into map, and iterating keySet
		// directly while adding would throw ConcurrentModificationException.
		final ArrayList<String> list = new ArrayList<String>();
		list.addAll(map.keySet());
		// Owned contents of a purchased item get entries of their own
		for (final String key : list) {
			final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem next = map.get(key);
			// Only purchased items, those with a non-null purchase date, are expanded into their
			// owned contents.
			if (next == null || next.contentPurchasedDate == null) {
				continue;
			}
			for (final String key2 : next.ownedContents) {
				// An owned id that is already a key is skipped, so a listed item is never
				// overwritten by a derived one.
				if (map.containsKey(key2)) {
					continue;
				}
				// For example, purchased item A owning B and C, with B already listed, adds only
				// C, which copies A's price, coin and purchase fields, gets an empty owned list
				// and is given A's id. Because the key list is a snapshot, C itself is never
				// expanded.
				final UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem value =
					new UserContentsJsonTools.UserContentsDependedListParser.UserContentsDependedItem(key2, next.shared, next.available,
						next.contentPrice, next.currencyType, next.coinPrice, next.rewardCoinOfReading, next.priceInCoinForPpv,
						next.contentPurchasedDate, next.associatedWithApp, new ArrayList<String>(0), key,
						next.purchasedInExternalStore, null, null, false, false);
				map.put(key2, value);
			}
		}
		// The complete map is added under the lock in one step, so code holding userDependedLock
		// sees either the cleared map or all entries.
		synchronized (this.executor.userDependedLock) {
			this.executor.userDependedItems.putAll(map);
			return holder;
		}
	}

	@Override
	public void onCancelled() {
		// Cancellation ends the executor with code -7 and reports RESULT_OK_NOUPDATE, so a
		// cancelled fetch is not reported as a failure.
		this.executor.requestTask = null;
		this.executor.finishWithResult(-7, this.executor.reply, null);
		MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
			MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
		DebugWindow.setUserDependedFetching(false);
	}

	@Override
	public void onPostExecute(final Object result) {
		final MGConnectionManager.MGResponse receivedHolder = (MGConnectionManager.MGResponse) result;
		this.executor.requestTask = null;
		// Once the executor has finished, a late result only clears requestTask and is otherwise
		// ignored.
		if (!this.executor.finished) {
			if (this.isCancelled()) {
				this.executor.finishWithResult(-7, this.executor.reply, null);
				MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
					MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_OK_NOUPDATE, null);
				DebugWindow.setUserDependedFetching(false);
			} else {
				final int statusCode = MGConnectionManager.getResultCode(receivedHolder.resultCode);
				// A non-zero code goes to handleError and reports RESULT_NG. Success hands over to
				// executorHandler, which continues with the map filled in doInBackground.
				if (statusCode != 0) {
					DebugLog.printWithCode("MGPurchaseContentsManager:startGetUserDependedContentsIdList onPostExecute() Bad response: ",
						statusCode, "PUBLIS");
					this.executor.handleError(statusCode, receivedHolder);
					MGPurchaseContentsManager.postSyncResult(this.executor.contentsManager,
						MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result.RESULT_NG, null);
					DebugWindow.setUserDependedFetching(false);
				} else {
					this.executor.executorHandler.sendUserDependedUpdate(true);
				}
			}
		}
	}
}
