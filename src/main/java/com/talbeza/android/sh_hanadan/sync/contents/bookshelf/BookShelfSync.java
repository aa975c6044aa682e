/*
 * Synchronizes bookshelf layout with a server: local shelf data is pushed as JSON, then the
 * server's copy is pulled and written into the local shelf database. pushBookshelfData builds the
 * local data and posts it through connectPushBookshelfData. On success, pullAndApply fetches with
 * connectPullBookshelfData and passes the parsed data to applyBookshelfJsonData, and each step
 * reports through a listener. initialize must run first, because every step reads the managers and
 * the device, app and version fields it sets. A result code of -5 from either request starts
 * reauthentication and a resend on a new low-priority thread, and retryCount, shared by push and
 * pull, limits these resends.
 */
package com.talbeza.android.sh_hanadan.sync.contents.bookshelf;

import android.util.Log;

import com.talbeza.android.sh_hanadan.bookshelf.Bookshelf;
import com.talbeza.android.sh_hanadan.bookshelf.BookshelfDB;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfUtils;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.sync.contents.SyncTargetContents;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.util.DateUtils;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONException;

/** 書棚情報同期を行うクラス */
public class BookShelfSync implements SyncTargetContents.SyncTargetContentsChild {
	/**
	 * Receives the outcome of connectPullBookshelfData; succeeded is true only for result codes 0
	 * and 3, and after a -5 reauthentication the call arrives on a separate retry thread instead
	 * of the caller's.
	 */
	public interface ConnectPullResultListener {
		void onPullResult(boolean succeeded, MGConnectionManager.MGResponse response);
	}

	/**
	 * Receives the outcome of connectPushBookshelfData, with the same success rule (result code 0
	 * or 3) and the same possible delivery on a reauthentication retry thread.
	 */
	public interface ConnectPushResultListener {
		/**
		 * @param succeeded リクエストが成功したか否か
		 * @param response リクエストのレスポンスデータ
		 */
		void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response);
	}

	public interface SyncFunctionTestListener {
		/**
		 * テスト終了のコールバックメソッド。
		 * @param complete テスト成功したらtrue
		 */
		void onTestResult(boolean complete);
	}

	// 再試行回数
	public volatile int retryCount = 0;

	// 同期処理用
	public volatile MGPurchaseContentsManager purchaseContentsManager;
	/**
	 * Set by initialize and read by both request methods, including from reauthentication threads,
	 * so these references are volatile.
	 */
	public volatile MGDatabaseManager databaseManager;
	public volatile MGAccountManager accountManager;
	/**
	 * Must be non-null before any request; an empty value makes both push and pull skip the
	 * network and feed result code "100" into their code switch.
	 */
	public volatile String deviceId;
	public volatile String appId;
	public volatile String appVersion;
	public final BookShelfSyncConnect connect = new BookShelfSyncConnect();

	/**
	 * Only stores the references; nothing is checked, so a null manager or device id surfaces
	 * later as an exception inside a sync step.
	 */
	public void initialize(MGPurchaseContentsManager purchaseContentsManager,
			MGDatabaseManager databaseManager, MGAccountManager accountManager, String deviceId,
			String appId, String appVersion) {
		this.purchaseContentsManager = purchaseContentsManager;
		this.databaseManager = databaseManager;
		this.accountManager = accountManager;
		this.deviceId = deviceId;
		this.appId = appId;
		this.appVersion = appVersion;
	}

	/**
	 * Results reach the caller as follows: a local read or JSON conversion failure gives
	 * RESULT_NG_WITH_READ_DATABASE, a failed push gives RESULT_NG_WITH_NETWORK, and otherwise the
	 * caller gets the result of pullAndApply. Every result passes through the wrapper below, which
	 * first resets retryCount to 0.
	 */
	public void pushBookshelfData(final SyncTargetContents.SyncListener listener) {
		final SyncTargetContents.SyncListener syncListener = new SyncTargetContents.SyncListener() {
			@Override
			public void onResult(SyncTargetContents.SyncListener thisInstance, Result result,
					MGConnectionManager.MGResponse response) {
				// 再試行回数を0クリアしておく
				retryCount = 0;
				// The caller's own listener is passed as thisInstance, not the wrapper, so the
				// caller sees itself as the source.
				listener.onResult(listener, result, response);
			}
		};
		// Null here means the stored last sync date could not be parsed.
		BookShelfJsonTools.BookShelfJsonData myShelfJsonData = buildLocalBookshelfJsonData();
		if (myShelfJsonData == null) {
			// ローカルの書棚情報の読み取りエラー
			syncListener.onResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_READ_DATABASE, null);
			return;
		}
		String json;
		try {
			BookshelfDB.getInstance();
			// An IOException from the conversion is reported the same way as a database read
			// failure, and no request is sent.
			json = BookShelfJsonTools.toJson(myShelfJsonData);	// DBからのデータを JSON 形式テキストに変換
		} catch (IOException e) {
			e.printStackTrace();
			syncListener.onResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_READ_DATABASE, null);
			return;
		}
		// push & pull & update database
		boolean firstSync = myShelfJsonData.timestamp == BookShelfJsonTools.BookShelfJsonData.emptyDate;
		System.gc();
		// push
		connectPushBookshelfData(json, firstSync, new ConnectPushResultListener() {
			@Override
			public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
				// A failed push ends the sync here, and no pull is attempted.
				if (!succeeded) {
					syncListener.onResult(syncListener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, response);
					return;
				}
				// pull
				pullAndApply(syncListener);
			}
		});
	}

	/**
	 * Has no body, so requests and reauthentication threads already started still run and still
	 * call their listeners.
	 */
	public void cancel() {
	}

	/**
	 * 書棚情報をpullして、そのデータを元にDBを更新します。
	 * @param listener 同期処理の完了結果を受け取るためのリスナ
	 */
	public final void pullAndApply(final SyncTargetContents.SyncListener listener) {
		// The catch blocks below cover only the checked exceptions thrown by
		// connectPullBookshelfData itself, and each one is reported as a plain RESULT_NG.
		try {
			// 本のpull後に呼び出されるリスナ
			final ConnectPullResultListener resultListener = new ConnectPullResultListener() {
				@Override
				public void onPullResult(boolean succeeded, MGConnectionManager.MGResponse response) {
					// Failure includes a pull whose reauthentication retries ran out. A success
					// with result code 3 skips parsing and applying the response body and only
					// adds purchased books to the shelves.
					if (!succeeded) {
						listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, response);
						return;
					}
					// 本の同期結果で処理を分ける
					if (MGConnectionManager.getResultCode(response.resultCode) == 3) {
						// JSONからDBへの書棚情報の更新は行わず、購入済み書籍を書棚に追加する
						ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager,
								databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {
									@Override
									public void onResult(ShelfUtils.Result rv) {
										// Example: when ShelfUtils returns RESULT_OK the sync
										// reports RESULT_OK; any other ShelfUtils result becomes
										// RESULT_OK_NOUPDATE, so a failed add is still reported as
										// a success.
										SyncTargetContents.SyncListener.Result resultCode =
												rv == ShelfUtils.Result.RESULT_OK ?
												SyncTargetContents.SyncListener.Result.RESULT_OK :
												SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE;
										listener.onResult(listener, resultCode, null);
									}
								}
						);
						return;
					}

					// Reached only for result code 0; a missing body is reported as a network
					// error, together with the response.
					byte[] resBody = response.body;
					if (resBody == null) {
						listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK, response);
						return;
					}

					BookShelfJsonTools.BookShelfJsonData jsonData = null;
					try {
						// Each parse exception is only printed and leaves jsonData null, which is
						// reported below as RESULT_NG rather than as a network error.
						jsonData = BookShelfJsonTools.parseShelfJson(
								resBody, null, BookshelfDB.getInstance());
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JsonIOException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (ParseException e) {
						e.printStackTrace();
					}

					if (jsonData == null) {
						// JSONデータのparseに失敗
						listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
						return;
					}

					// JSONデータを元にDBを更新
					applyBookshelfJsonData(jsonData, new ApplyShelfJsonDataResultListener() {
						@Override
						public void onApplyResult(ApplyResult applyResult) {
							// Maps each ApplyResult to one sync result; the switch has no default,
							// so an added ApplyResult constant would leave the listener uncalled.
							switch (applyResult) {
								case RESULT_NG:
									listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_APPLY_DATABASE, null);
									break;
								case RESULT_OK:
									listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_OK, null);
									break;
								case RESULT_NOUPDATE:
									listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_OK_NOUPDATE, null);
									break;
							}
						}
					});
				}
			};
			// For result codes 0 and 3 and for plain failures, the listener runs before this call
			// returns; after a -5, it runs later on a reauthentication thread.
			connectPullBookshelfData(resultListener);	// 本をpull
		} catch (JSONException e) {
			e.printStackTrace();
			listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
			return;
		} catch (IOException e) {
			e.printStackTrace();
			listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
			return;
		} catch (ParseException e) {
			e.printStackTrace();
			listener.onResult(listener, SyncTargetContents.SyncListener.Result.RESULT_NG, null);
			return;
		}
	}

	/** {@link #applyBookshelfJsonData}のコールバック用リスナ */
	public interface ApplyShelfJsonDataResultListener {
		void onApplyResult(ApplyResult applyResult);
	}

	/**
	 * NOUPDATE and OK both arise from the paths that end in adding purchased books, chosen by
	 * whether ShelfUtils reported RESULT_OK.
	 */
	public enum ApplyResult {
		/** 本棚差分なし */
		RESULT_NOUPDATE,
		/** 本棚に差分があったが問題なく本棚を保存できた */
		RESULT_OK,
		/** 差分あり、書棚保存失敗 */
		RESULT_NG;
	}

	// DBを読み取り同期送信するためのbookshelfInfoChanged部分の情報を含むJSONデータを生成して返します。
	public final BookShelfJsonTools.BookShelfJsonData buildLocalBookshelfJsonData() {
		SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
		BookShelfJsonTools.BookShelfJsonData localShelfJsonData = null;
		try {
			// The same preference key and DateUtils.DATE_FORMAT are used by apply to save the
			// date, so a stored value that fails to parse makes this method return null.
			String lastSyncDateString = databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null);
			Date timestamp;
			if (lastSyncDateString == null) {
				// The shared emptyDate instance is stored as is, so callers can detect a first
				// sync by reference comparison.
				timestamp = BookShelfJsonTools.BookShelfJsonData.emptyDate;
			} else {
				timestamp = dateFormat.parse(lastSyncDateString);
			}
			int syncInterval = getSyncInterval();
			ArrayList<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> infoList
					= new ArrayList<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo>();
			BookshelfDB bookshelfDb = BookshelfDB.getInstance();
			ArrayList<Bookshelf> bookshelfs = bookshelfDb.getShelves();
			// 初回同期リクエストではすべての書棚に変更ありフラグを立てる
			boolean isFirstSync = timestamp == BookShelfJsonTools.BookShelfJsonData.emptyDate;
			// Only ALL_SHELF and MY_SHELF shelves are sent, in the order getShelves returns them;
			// series shelves and other types stay local.
			for (Bookshelf bookshelf : bookshelfs) {
				// オール書棚とマイ書棚のみjson化
				if (bookshelf.shelfType == Bookshelf.ShelfType.ALL_SHELF
						|| bookshelf.shelfType == Bookshelf.ShelfType.MY_SHELF) {
					boolean infoChanged;
					// The changed flag is read under BookshelfDB's read lock, and the finally
					// block releases it even if the query throws.
					ReentrantReadWriteLock.ReadLock readLock = BookshelfDB.readLock;
					readLock.lock();
					try {
						infoChanged = BookshelfDB.databaseManager.isBookshelfInfoChanged(bookshelf.getUuid());
					} finally {
						readLock.unlock();
					}
					// On a first sync every sent shelf is marked changed, whatever flag is stored.
					boolean isBookshelfInfoChanged = infoChanged || isFirstSync;
					BookShelfJsonTools.BookShelfJsonData.BookshelfInfo bookshelfInfo = convertShelfTypeBookshelfToBookshelfInfo(bookshelf, isBookshelfInfoChanged);
					infoList.add(bookshelfInfo);
				}
			}
			localShelfJsonData = new BookShelfJsonTools.BookShelfJsonData(timestamp, syncInterval, infoList);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
		return localShelfJsonData;
	}

	// BookshelfからBookshelfInfoを生成する。Bookshelf.shelfTypeは BookshelfInfo.ShelfType に変換する
	private BookShelfJsonTools.BookShelfJsonData.BookshelfInfo convertShelfTypeBookshelfToBookshelfInfo(
			Bookshelf bookshelf, boolean isBookshelfInfoChanged) {
		String id = bookshelf.getUuid();	// shelfId には UUID を用いる
		String title = bookshelf.title;
		String category = bookshelf.category;
		BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType shelfTypeEnum;
		// Any other shelf type throws IllegalArgumentException; buildLocalBookshelfJsonData
		// filters to the two handled types, so it never reaches this throw.
		switch (bookshelf.shelfType) {
			case ALL_SHELF:
				shelfTypeEnum = BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType.MAIN;
				break;
			case MY_SHELF:
				shelfTypeEnum = BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType.MY;
				break;
			default:
				throw new IllegalArgumentException("BookShelfSync: convertShelfTypeBookshelfToBookshelfInfo shelfType is invalid");
		}
		Bookshelf.SortType sortType = bookshelf.sortType;
		// 本のIDリストを取得する。
		ArrayList<String> bookIds = bookshelf.loadAllBookIds();
		// The book ids keep the order loadAllBookIds returns, which matters because apply compares
		// shelf infos with equals.
		return new BookShelfJsonTools.BookShelfJsonData.BookshelfInfo(isBookshelfInfoChanged, id, title, category, shelfTypeEnum, sortType, bookIds);
	}

	// 書棚情報をpushする
	public final void connectPushBookshelfData(final String json, final boolean firstSync,
			final ConnectPushResultListener listener) {
		// The fields are read once into locals, so the body and any resend use one consistent set
		// even if initialize runs again meanwhile.
		String curDeviceId = deviceId;
		String curAppId = appId;
		String curAppVersion = appVersion;
		MGConnectionManager.MGResponse response = null;
		if (curDeviceId.length() == 0) {
			response = new MGConnectionManager.MGResponse();
			response.resultCode = "100";
		} else {
			String body = null;
			try {
				// Example: deviceId "d1", appId "a", version "1.0" and firstSync true give
				// "DID=d1&AID=a&AVER=1.0&PVER=1&first_sync=true&json=" followed by the URL-encoded
				// JSON; only the json value is encoded.
				StringBuilder builder = new StringBuilder("DID=");
				builder.append(curDeviceId);
				builder.append("&AID=");
				builder.append(curAppId);
				builder.append("&AVER=");
				builder.append(curAppVersion);
				builder.append("&PVER=");
				builder.append("1");
				if (firstSync) {
					builder.append("&first_sync=");
					builder.append("true");
				}
				builder.append("&json=").append(StringUtils.urlEncode(json));
				body = builder.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				response = new MGConnectionManager.MGResponse();
				response.resultCode = "L08";
			}
			if (body != null) {
				response = MGConnectionManager.requestPost(BookShelfSyncConnect.pushPath, body, true, false, 0, 5000L);
			}
		}
		// A null response is replaced by one whose code comes from errorCodeToString(-1), so the
		// switch below always has a code to map.
		if (response == null) {
			response = new MGConnectionManager.MGResponse() ;
			response.resultCode = "L08";
			response.resultCode = MGConnectionManager.errorCodeToString(-1);
		}
		int code = MGConnectionManager.getResultCode(response.resultCode) ;
		// Codes 0 and 3 count as success, -5 starts reauthentication, and every other code is
		// reported as failure together with the response.
		switch(code) {
			case 0:
			case 3:
				listener.onPushResult(true, response);
				return ;
			case -5:
				final String curJson = json;
				final boolean curFirst = firstSync;
				final ConnectPushResultListener curListener = listener;
				accountManager.requestAuth(null,null, new MGAccountManager.AccountManagerAuthListener() {
					@Override
					public boolean onError(int requestType, String errorCode) {
						return false;
					}

					@Override
					public void onResult(final boolean requestSuccess,
							int requestType, final String resultCode) {
						// The resend runs on a new MIN_PRIORITY thread, so both the retried
						// request and the final listener call happen off the thread that delivered
						// the auth result.
						Thread reauthThread = new Thread(new Runnable() {
							public void run() {
								retryCount++;
								// Example with retryCount starting at 0: the first -5 raises it to
								// 1 and resends, the second raises it to 2 and resends, and the
								// third reaches 3 and fails. A successful resend does not reset
								// the count here; the pushBookshelfData wrapper does that.
								if (requestSuccess && retryCount < 3) {
									connectPushBookshelfData(curJson, curFirst, curListener);
								}
								else
								{
									Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() auth error") ;
									int errorCodeInt = -5;
									// An auth result code of "010" maps to -17 and any other code
									// to -5; the string from errorCodeToString then replaces the
									// auth code in the response.
									if (resultCode.equals("010")) {
										errorCodeInt = -17;
									}
									MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
									response.resultCode = resultCode;
									response.resultCode = MGConnectionManager.errorCodeToString(errorCodeInt);
									// Resetting here gives the next sync a full retry budget after
									// a failed chain.
									retryCount = 0;
									curListener.onPushResult(false, response);
								}
							}
						});
						reauthThread.setPriority(Thread.MIN_PRIORITY);
						reauthThread.start() ;
					}
				}) ;
				// Returns right after requesting auth; the listener is called later, from the
				// retry thread.
				Log.e( "PUBLIS", "BookShelfSync#connectPushBookshelfData() session timeout" );
				return ;
			default:
				Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() error code=" + code + " res=" + response.resultCode);
				listener.onPushResult(false, response);
				return ;
		}
	}

	// 書棚情報をpullする
	public final void connectPullBookshelfData(final ConnectPullResultListener listener)
			throws JSONException, IOException, ParseException {
		// A missing last sync date is replaced by the epoch in DATE_FORMAT, so LAST_SYNC is sent
		// on every pull.
		String lastSyncDateString = databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null);
		MGConnectionManager.MGResponse response = null;
		if (lastSyncDateString == null) {
			// 1970年1月1日0時0分0秒より以降の時刻
			lastSyncDateString = DateUtils.DATE_FORMAT.format(new Date(0));
		}

		String curDeviceId = deviceId;
		String curAppId = appId;
		String curAppVersion = appVersion;
		// Same empty-device rule as push: no request is made, and code "100" goes to the switch.
		if (curDeviceId.length() == 0) {
			response = new MGConnectionManager.MGResponse();
			response.resultCode = "100";
		} else {
			String url = null;
			try {
				// Example: pullPath + "?DID=d1&AID=a&AVER=1.0&LAST_SYNC=" followed by the
				// URL-encoded date; all parameters go in the query string.
				StringBuilder builder = new StringBuilder(BookShelfSyncConnect.pullPath);
				builder.append("?DID=");
				builder.append(curDeviceId);
				builder.append("&AID=");
				builder.append(curAppId);
				builder.append("&AVER=");
				builder.append(curAppVersion);
				if (lastSyncDateString != null) {
					builder.append("&LAST_SYNC=");
					builder.append(StringUtils.urlEncode(lastSyncDateString));
				}
				url = builder.toString();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				response = new MGConnectionManager.MGResponse();
				response.resultCode = "L08";
			}
			if (url != null) {
				response = MGConnectionManager.request(url, null, true, false, -1, -1);
			}
		}
		if (response == null) {
			response = new MGConnectionManager.MGResponse() ;
			response.resultCode = "L08";
			response.resultCode = MGConnectionManager.errorCodeToString(-1);
		}

		int code = MGConnectionManager.getResultCode(response.resultCode) ;
		// Uses the same code rules as push: 0 and 3 succeed, -5 reauthenticates, and any other
		// code fails.
		switch(code) {
			case 0:
			case 3:
				listener.onPullResult(true, response);
				return ;
			case -5:
				final ConnectPullResultListener curListener = listener;
				accountManager.requestAuth(null,null, new MGAccountManager.AccountManagerAuthListener() {
					@Override
					public boolean onError(int requestType, String errorCode) {
						return false;
					}

					@Override
					public void onResult(final boolean requestSuccess,
							int requestType, final String resultCode) {
						Thread reauthThread = new Thread(new Runnable() {
							public void run() {
									// This is the same retryCount that push uses, so
									// reauthentications during push and pull in one sync share the
									// limit of three.
									retryCount++;
									if (requestSuccess && retryCount < 3) {
										// A resent pull that throws is reported through
										// notifyPullFailure, so the exception does not escape the
										// retry thread and the listener is still called.
										try {
										connectPullBookshelfData(curListener);
									} catch (JSONException e) {
										notifyPullFailure(BookShelfSync.this, curListener);
										e.printStackTrace();
									} catch (IOException e) {
										notifyPullFailure(BookShelfSync.this, curListener);
										e.printStackTrace();
									} catch (ParseException e) {
										notifyPullFailure(BookShelfSync.this, curListener);
										e.printStackTrace();
									}
								}
								else
								{
									int errorCodeInt = -5;
									if (resultCode.equals("010")) {
										errorCodeInt = -17;
									}
									MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
									response.resultCode = resultCode;
									response.resultCode = MGConnectionManager.errorCodeToString(errorCodeInt);
									retryCount = 0;
									Log.e( "PUBLIS", "BookShelfSync#connectPullBookshelfData() auth error" ) ;
									curListener.onPullResult(false, response);
								}
							}
						});
						reauthThread.setPriority(Thread.MIN_PRIORITY);
						reauthThread.start() ;
					}
				}) ;
				Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData() session timeout");
				return ;
			default:
				Log.e("PUBLIS", "BookShelfSync#connectPullBookshelfData code=" + code + " res=" + response.resultCode);
				listener.onPullResult(false, response);
				return ;
		}
	}

	/**
	 * pullがエラーになったことを通知する。
	 * @param sync 同期処理のインスタンス
	 * @param listener 通知するためのリスナ
	 */
	public static void notifyPullFailure(BookShelfSync sync, ConnectPullResultListener listener) {
		// Builds the same generic failure response that a null network response gets, with the
		// code from errorCodeToString(-1).
		MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
		response.resultCode = "L08";
		response.resultCode = MGConnectionManager.errorCodeToString(-1);
		listener.onPullResult(false, response);
	}

	// DBに保存されている同期間隔を取得する。
	public int getSyncInterval() {
		// Example: with no stored value the result is 600; a stored "300" gives 300. A non-numeric
		// value throws NumberFormatException out of Integer.valueOf, and that exception is not
		// caught on the path through buildLocalBookshelfJsonData.
		String syncIntervalString = databaseManager.getPreferences().getString("BOOK_SHELF_SYNC_INTERVAL", null);
		int syncInterval = 0;
		if (syncIntervalString != null) {
			syncInterval = Integer.valueOf(syncIntervalString);
		} else {
			syncInterval = 600;
		}
		return syncInterval;
	}

	/**
	 * JSONデータを元に端末内タイムスタンプDB、各書棚DB、本棚とマッピングする本のIDを保存する。
	 * @param jsonData 同期で取得したJSONデータ
	 */
	public final void applyBookshelfJsonData(final BookShelfJsonTools.BookShelfJsonData jsonData,
                                        final ApplyShelfJsonDataResultListener resultListener) {
		final SimpleDateFormat dateFormat = DateUtils.DATE_FORMAT;
		BookshelfDB bookshelfDb = BookshelfDB.getInstance();
		// 最終同期時刻とpullしたデータの時刻を比較する
		String lastSyncDateString = databaseManager.getPreferences().getString("BOOK_SHELF_LAST_SYNC_DATE", null);
		// Dates are compared as DATE_FORMAT strings, so two timestamps count as equal when they
		// match to that format's precision.
		String jsonDataString = dateFormat.format(jsonData.timestamp);
		// First shortcut: if the pulled data has shelves and its timestamp equals the saved sync
		// date, nothing is written and only purchased books are added. An empty pulled list never
		// takes this shortcut.
		if (!jsonData.shelves.isEmpty()
				&& lastSyncDateString != null
				&& lastSyncDateString.equals(jsonDataString)) {
			// 最終同期時刻とpullしたデータの時刻が同じなら同期済み

			// 購入済み書籍を書棚に追加する
			ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager,
					new ShelfUtils.AddToBookshelvesResultListener() {
						@Override
						public void onResult(ShelfUtils.Result rv) {
							ApplyResult applyResult = rv == ShelfUtils.Result.RESULT_OK
									? ApplyResult.RESULT_OK : ApplyResult.RESULT_NOUPDATE;
							if (resultListener != null) {
								resultListener.onApplyResult(applyResult);
							}
						}
					}
			);
			return;
		}
		if (!jsonData.shelves.isEmpty()) {
			// ローカルの書棚情報と比較し、すべて一致すれば同期時刻のみ保存する
			BookShelfJsonTools.BookShelfJsonData localShelfJsonData = buildLocalBookshelfJsonData();
			boolean shelfChanged = true;
			// The shelves count as unchanged only if every pair at the same position is equal by
			// BookshelfInfo.equals, so a reordered list counts as changed.
			if (localShelfJsonData != null && !localShelfJsonData.shelves.isEmpty() &&
					localShelfJsonData.shelves.size() == jsonData.shelves.size()) {
				List<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> pre = localShelfJsonData.shelves;
				List<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> next = jsonData.shelves;
				shelfChanged = false;
				for (int i = 0; i < next.size(); i++) {
					if (!pre.get(i).equals(next.get(i))) {
						shelfChanged = true;
						break;
					}
				}
			}
			if (!shelfChanged) {
				// Second shortcut: the shelves are not rewritten; the changed flags are cleared,
				// and the pulled timestamp and interval are saved before purchased books are
				// added.
				databaseManager.deleteBookshelfInfoChanged();
				databaseManager.savePreferenceString("BOOK_SHELF_LAST_SYNC_DATE",
						dateFormat.format(jsonData.timestamp));
				databaseManager.savePreferenceString("BOOK_SHELF_SYNC_INTERVAL",
						Integer.toString(jsonData.syncInterval));

				// 購入済み書籍を書棚に追加する
				ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager,
						new ShelfUtils.AddToBookshelvesResultListener() {
							@Override
							public void onResult(ShelfUtils.Result rv) {
								ApplyResult applyResult = rv == ShelfUtils.Result.RESULT_OK
										? ApplyResult.RESULT_OK : ApplyResult.RESULT_NOUPDATE;
								if (resultListener != null) {
									resultListener.onApplyResult(applyResult);
								}
							}
						}
				);
				return;
			}
		}

		// 購入済み書籍の追加が終わったら同期時刻を保存するリスナ
		final ShelfUtils.AddToBookshelvesResultListener listener = new ShelfUtils.AddToBookshelvesResultListener() {
			@Override
			public void onResult(ShelfUtils.Result rv) {
				// 最終同期時刻の保存を行う
				databaseManager.savePreferenceString("BOOK_SHELF_LAST_SYNC_DATE", dateFormat.format(jsonData.timestamp));
				// 同期間隔の保存を行う
				databaseManager.savePreferenceString("BOOK_SHELF_SYNC_INTERVAL", Integer.toString(jsonData.syncInterval));
				if (resultListener != null) {
					resultListener.onApplyResult(ApplyResult.RESULT_OK);
				}
			}
		};

		// 本棚のデータを整理
		if (!jsonData.shelves.isEmpty()) {
			List<BookShelfJsonTools.BookShelfJsonData.BookshelfInfo> infoList = jsonData.shelves;
			ArrayList<Bookshelf> bookshelfs = new ArrayList<Bookshelf>();
			for (BookShelfJsonTools.BookShelfJsonData.BookshelfInfo bookshelfInfo : infoList) {
				// The first pulled shelf is found by reference and becomes the all-books shelf,
				// keeping the local all-shelf's title, category and UUID. Its book ids are not set
				// here; they are added after the replace, from the first shelf's contents.
				if (infoList.get(0) == bookshelfInfo) {
					// 先頭の書棚は保存済みの「すべての本」の情報を引き継ぐ
					Bookshelf.ShelfType shelfType = convertShelfType(bookshelfInfo.type);
					Bookshelf bookshelf = new Bookshelf(bookshelfInfo.id, bookshelfInfo.name, bookshelfInfo.description, bookshelfInfo.sortMode, shelfType, bookshelfDb);
					Bookshelf saveShelf = BookshelfDB.getInstance().getAllShelf();
					bookshelf.title = saveShelf.title;
					bookshelf.category = saveShelf.category;
					bookshelf.uuid = UUID.fromString(saveShelf.getUuid()); // 文字列表現のUUID情報
					bookshelfs.add(bookshelf);
				} else  {
					Bookshelf.ShelfType shelfType = convertShelfType(bookshelfInfo.type);
					Bookshelf bookshelf = new Bookshelf(bookshelfInfo.id, bookshelfInfo.name, bookshelfInfo.description, bookshelfInfo.sortMode, shelfType, bookshelfDb);
					// Every other shelf gets its pulled contents copied into a new list and
					// written through setShelfBookIds before the shelf list is replaced.
					ArrayList<String> ids = new ArrayList<String>(bookshelfInfo.contents);
					bookshelf.db.setShelfBookIds(bookshelf, ids);
					bookshelfs.add(bookshelf);
				}
			}
			//既存のシリーズ書棚をそのまま引き継ぐ
			ArrayList<Bookshelf> localBookShelfs = bookshelfDb.getShelves();
			// Local series and each-series shelves are added after the pulled shelves so that the
			// replace keeps them.
			for(Bookshelf b : localBookShelfs){
				if(b.shelfType == Bookshelf.ShelfType.SERIES_SHELF||b.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF)
					bookshelfs.add(b);
			}
			// 本棚を置き換える
			boolean ret = bookshelfDb.replaceShelves(bookshelfs);
			// If the replace fails, RESULT_NG is reported and neither the timestamp nor the
			// interval is saved.
			if (!ret) {
				// 本棚更新エラー
				if (resultListener != null) {
					resultListener.onApplyResult(ApplyResult.RESULT_NG);
				}
				return;
			}
            // Completion chain: add the first shelf's contents in the background, then clear the
            // changed flags, then add purchased books, and finally the listener above saves the
            // timestamp and interval.
            ShelfUtils.addToBookshelvesInBackground(jsonData.shelves.get(0).contents,
                    databaseManager, new ShelfUtils.AddToBookshelvesResultListener() {
                        @Override
                        public void onResult(ShelfUtils.Result rv) {
							// TODO rvがResult.RESULT_NGの場合を処理する
                            databaseManager.deleteBookshelfInfoChanged();
                            ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager,
                                    databaseManager, listener);
                        }
                    });

		} else {
			// pullしたデータに書棚がない場合は「すべての本」とシリーズ書棚のみ残す
			ArrayList<Bookshelf> bookshelfs = new ArrayList<Bookshelf>();
			// With no pulled shelves, the local all-books shelf is kept as stored, and every shelf
			// from the server side is dropped.
			bookshelfs.add(bookshelfDb.getAllShelf());
			//既存のシリーズ書棚をそのまま引き継ぐ
			ArrayList<Bookshelf> localBookShelfs = bookshelfDb.getShelves();
			for(Bookshelf b : localBookShelfs){
				if(b.shelfType == Bookshelf.ShelfType.SERIES_SHELF||b.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF)
					bookshelfs.add(b);
			}
			if (!bookshelfDb.replaceShelves(bookshelfs)) {
				// 本棚更新エラー
				if (resultListener != null) {
					resultListener.onApplyResult(ApplyResult.RESULT_NG);
				}
				return;
			}
			databaseManager.deleteBookshelfInfoChanged();
			bookshelfDb.saveShelves(bookshelfs);

			// 購入済み書籍を書棚に追加する
			ShelfUtils.addPurchasedToBookshelves(purchaseContentsManager, databaseManager, listener);
		}
	}

	// BookShelfJsonData.BookshelfInfo.ShelfTypeをBookshelf.ShelfTypeへ変換する
	public final Bookshelf.ShelfType convertShelfType(BookShelfJsonTools.BookShelfJsonData.BookshelfInfo.ShelfType type) {
		// Any type other than MAIN or MY maps to NONE rather than throwing, unlike the reverse
		// conversion.
		switch (type) {
			case MAIN:
				return Bookshelf.ShelfType.ALL_SHELF;
			case MY:
				return Bookshelf.ShelfType.MY_SHELF;
		}
		return Bookshelf.ShelfType.NONE;
	}

	// テスト用
	public interface DoTestApplyBookshelfDBResultListener {
	    /**
	     * Receives a pass or fail flag from a test apply; BookShelfSyncFunctionTestRunner wraps
	     * one in BookShelfSyncTestApplyResultListener.
	     */
	    void onTestApplied( boolean result );
	}

	/**
	 * Works like the anonymous wrapper in pushBookshelfData: it resets the sync's retryCount, then
	 * forwards with the wrapped listener as thisInstance.
	 */
	public static class ResetRetryCountSyncListener implements SyncTargetContents.SyncListener{
		public final BookShelfSync sync;
		public final SyncTargetContents.SyncListener listener;
		public ResetRetryCountSyncListener(BookShelfSync sync, SyncTargetContents.SyncListener aListener) {
			this.sync = sync;
			this.listener = aListener;
		}

		@Override
		public void onResult(SyncTargetContents.SyncListener listener,
				SyncTargetContents.SyncListener.Result result, MGConnectionManager.MGResponse response) {
			this.sync.retryCount = 0;
			this.listener.onResult(this.listener, result, response);
		}
	}

	/**
	 * Works like the push callback in pushBookshelfData: a failure becomes RESULT_NG_WITH_NETWORK,
	 * and a success continues with pullAndApply.
	 */
	public static class PushThenPullAndApplyListener implements BookShelfSync.ConnectPushResultListener {
		public final BookShelfSync sync;
		public final SyncTargetContents.SyncListener listener;
		public PushThenPullAndApplyListener(BookShelfSync sync, SyncTargetContents.SyncListener aListener) {
			this.sync = sync;
			this.listener = aListener;
		}

		@Override
		public void onPushResult(boolean succeeded, MGConnectionManager.MGResponse response) {
			if (!succeeded) {
				this.listener.onResult(this.listener
						, SyncTargetContents.SyncListener.Result.RESULT_NG_WITH_NETWORK
						, response);
				return;
			}

			this.sync.pullAndApply(this.listener);
		}
	}

	/**
	 * Holds the push arguments, so that after reauthentication the same json and first-sync flag
	 * can be sent again.
	 */
	public static class PushAuthListener implements MGAccountManager.AccountManagerAuthListener {
		public final BookShelfSync sync;
		public final String json;
		public final boolean first;
		public final BookShelfSync.ConnectPushResultListener listener;
		public PushAuthListener(BookShelfSync sync, String aJson, boolean aFirst, BookShelfSync.ConnectPushResultListener aListener) {
			this.sync = sync;
			this.json = aJson;
			this.first = aFirst;
			this.listener = aListener;
		}

		@Override
		public boolean onError(int requestType, String errorCode) {
			return false;
		}

		@Override
		public void onResult(boolean requestSuccess, int requestType, String resultCode) {
			Thread thread = new Thread(new PushAuthRetryRunner(this, requestSuccess, resultCode));
			thread.setPriority(Thread.MIN_PRIORITY);
			thread.start();
		}
	}

	/**
	 * Applies the same retry rule as the anonymous runner in connectPushBookshelfData, including
	 * the "010" to -17 mapping and the reset on failure.
	 */
	public static class PushAuthRetryRunner implements Runnable {
		   public final PushAuthListener authListener;
		   public final boolean requestSuccess;
		   public final String resultCode;
		public PushAuthRetryRunner(PushAuthListener anAuthListener, boolean aRequestSuccess
		           , String aResultCode) {
		       this.authListener = anAuthListener;
		       this.requestSuccess = aRequestSuccess;
		       this.resultCode = aResultCode;
		}

		@Override
		public void run() {
			// Shares the sync's retryCount, so resends started here and from the anonymous runners
			// count toward the same limit of three.
			this.authListener.sync.retryCount++;
			if (this.requestSuccess && this.authListener.sync.retryCount < 3) {
				this.authListener.sync.connectPushBookshelfData(this.authListener.json, this.authListener.first, this.authListener.listener);
			}
			else
			{
				Log.e("PUBLIS", "BookShelfSync#connectPushBookshelfData() auth error") ;
				int errorCodeInt = -5;
				if (this.resultCode.equals("010")) {
					errorCodeInt = -17;
				}
				MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
				response.resultCode = this.resultCode;
				response.resultCode = MGConnectionManager.errorCodeToString(errorCodeInt);
				this.authListener.sync.retryCount = 0;
				this.authListener.listener.onPushResult(false, response);
			}

		}

	}

	/**
	 * Pull counterpart of PushAuthListener; it needs only the listener, because a pull resend
	 * rebuilds its URL from the fields and preferences.
	 */
	public static class PullAuthListener implements MGAccountManager.AccountManagerAuthListener {
		public final BookShelfSync sync;
		public final BookShelfSync.ConnectPullResultListener listener;
		public PullAuthListener(BookShelfSync sync, BookShelfSync.ConnectPullResultListener aListener) {
			   this.sync = sync;
			   this.listener = aListener;

			}

			@Override
			public boolean onError(int requestType, String errorCode) {
			   return false;
			}

			@Override
			public void onResult(boolean requestSuccess, int requestType, String resultCode) {
			   Thread reauthThread = new Thread(new PullAuthRetryRunner(this, requestSuccess, resultCode));
			   reauthThread.setPriority(Thread.MIN_PRIORITY);
			   reauthThread.start() ;
			}
	}

	/**
	 * Retries the pull until retryCount reaches 3; an exception from the resend goes to
	 * notifyPullFailure instead of escaping the thread.
	 */
	public static class PullAuthRetryRunner implements Runnable {
		   public final PullAuthListener authListener;
		   public final boolean requestSuccess;
		   public final String resultCode;
		public PullAuthRetryRunner(PullAuthListener anAuthListener, boolean aRequestSuccess
		           , String aResultCode) {
		                this.authListener = anAuthListener;
		                this.requestSuccess = aRequestSuccess;
		                this.resultCode = aResultCode;
		}

		@Override
		public void run() {
		   this.authListener.sync.retryCount++;
		   if (this.requestSuccess && this.authListener.sync.retryCount < 3) {
		       try {
		           this.authListener.sync.connectPullBookshelfData(this.authListener.listener);
		       } catch (JSONException e) {
		           BookShelfSync.notifyPullFailure(this.authListener.sync, this.authListener.listener);
		           e.printStackTrace();
		       } catch (IOException e) {
		           BookShelfSync.notifyPullFailure(this.authListener.sync, this.authListener.listener);
		           e.printStackTrace();
		       } catch (ParseException e) {
		           BookShelfSync.notifyPullFailure(this.authListener.sync, this.authListener.listener);
		           e.printStackTrace();
		       }
		   }
		   else
		   {
		       int errorCodeInt = -5;
		       if (this.resultCode.equals("010")) {
		           errorCodeInt = -17;
		       }
		       MGConnectionManager.MGResponse response = new MGConnectionManager.MGResponse();
		       response.resultCode = this.resultCode;
		       response.resultCode = MGConnectionManager.errorCodeToString(errorCodeInt);
		       this.authListener.sync.retryCount = 0;
		       Log.e( "PUBLIS", "BookShelfSync#connectPullBookshelfData() auth error" ) ;
		       this.authListener.listener.onPullResult(false, response);
		   }
		}
	}
}
