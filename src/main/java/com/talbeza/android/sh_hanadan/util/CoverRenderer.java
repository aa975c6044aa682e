/*
 * Supplies cover, preview and thumbnail bitmaps for list items, first from local files under tmp
 * and otherwise by queueing a download on the task manager's shared cover loader. Each load method
 * returns true only when it loaded a bitmap; otherwise info.bitmap holds the loading placeholder
 * and the method returns false. Each method sets a per-item flag before queueing. The loader's
 * listener clears that flag, marks the image unavailable on failure and notifies observers with
 * the content id. A single delayed recovery message clears the cover and thumbnail loading flags
 * after 60 seconds unless a listener cancels it first.
 */
package com.talbeza.android.sh_hanadan.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;

public class CoverRenderer extends
        MGOnlineContentsListItem.CoverBitmapRendere {
	public MGFileManager fileManager = null;
	public MGTaskManager taskManager = null;
	public MGDatabaseManager databaseManager = null;
	public Context context = null;
	
	public CoverRenderer(Context context, MGFileManager fileManager, MGTaskManager taskManager, MGDatabaseManager databaseManager) {
		super();
		this.context = context;
		this.fileManager = fileManager;
		this.taskManager = taskManager;
		this.databaseManager = databaseManager;
	}

	/**
	 * While a download for this item is pending, the method arms the 60-second recovery timer (at
	 * most one is kept) and returns the placeholder.
	 */
	@Override
	public boolean loadCover(MGOnlineContentsListItem.BitmapInfo info,
			boolean forceReload) {
		final MGOnlineContentsListItem item = info.item;
		if (item.isCoverFlag() == true) {
			CoverRecoveryHandler.schedule(recoveryHandler, 60 * 1000, item);
			info.bitmap = CoverUtils.getLoadingCover(context);
			return false;
		}
		
		// Without customImage, caching defaults to on and url is null, so the method ends on the
		// placeholder.
		boolean cacheEnabled = item.customImage != null ? item.customImage.cacheEnabled : true;
		String url;
		if (item.customImage == null) {
			url = null;
		} else {
			url = item.customImage.coverUrl;
		}
		if (url == null) {
			info.bitmap = null;
		} else if (-1 != url.indexOf("http://")
				|| -1 != url.indexOf("https://")) {
			// Stays zero when there is no update date, so any stored stamp lets the local copy be
			// used.
			long newTime = 0;
			if (item.customImage != null && item.customImage.updateDate != null) {
				newTime = item.customImage.updateDate.getTime(); 
			}
			long existingTime = 0;
			MGDatabaseManager.TimeStamps timeStamps = (MGDatabaseManager.TimeStamps) CoverUtils
					.getTimeStamps(databaseManager).get(item.contentsId);
			if (timeStamps != null) {
				existingTime = timeStamps.customImageTimestamp;
			}
			// The local file is reused only when the server date is not newer. With a stored stamp
			// of 5000, an update of 5000 reads the file, while 6000 skips it and downloads.
			if (!forceReload && newTime <= existingTime) {
				info.bitmap = CoverUtils.loadCoverBitmap(item.contentsId,
						fileManager, "tmp/custom_image1", cacheEnabled, CoverUtils.ScaleType.NORMAL);
			}
			// Reached on forceReload, on a newer server image, or when the local file is missing
			// or unreadable.
			if (info.bitmap == null) {
				info.bitmap = CoverUtils.getLoadingCover(context);

				// Returns before any flag is set, so a later call will try again.
				if (MGConnectionManager.isOffline()) {
					return false; // オフラインの場合は何もしない
				}
				
				// Set before queueing, so calls made while the download runs take the early exit
				// instead of queueing duplicates.
				item.setCoverFlag(true);
				MGTaskManager.GetCoverImageListener listener = new MGTaskManager.GetCoverImageListener() {
					@Override
					public void onCoverImageLoaded(String contentsId, String resultCode) {
						// Only result code "000" counts as success. Null or any other code marks
						// the custom cover unavailable under coverLock.
						if (resultCode != null && "000".equals(resultCode)) {
						} else {
							synchronized (item.coverLock) {
								if (item.customImage != null) {
									item.customImage.coverUnavailable = true;
								}
							}
						}
						// Runs on success and failure alike. It then cancels the pending recovery
						// timer, which may belong to another item because only one is kept.
						item.setCoverFlag(false);
						notifyChanged(contentsId);
						recoveryHandler.cancelMessages(1);
					}
				};
				// ローダースレッドが無ければ作成し、要求を追加してから開始する
				synchronized (taskManager.lock) {
					// Checking, creating, enqueuing and starting all happen under one lock.
					// Concurrent callers therefore share one loader, and a new loader already
					// holds this request when it starts.
					boolean newLoader = false;
					if (taskManager.coverImageLoader == null) {
						taskManager.coverImageLoader = taskManager.new CoverImageLoader();
						taskManager.coverImageLoader.setPriority(1);
						newLoader = true;
					}
					taskManager.coverImageLoader.enqueueRequest(url, item.contentsId,
							CoverUtils.CoverType.CUSTOM_IMAGE1, newTime, listener);
					if (newLoader) {
						taskManager.coverImageLoader.start();
					}
				}
				// False even though a placeholder is set; the real bitmap is announced later
				// through notifyChanged.
				return false;
			}
		} else {
			// With forceReload on a non-http url nothing is loaded, so the method ends on the
			// placeholder.
			if (!forceReload) {
				info.bitmap = CoverUtils.loadCoverBitmap(item.contentsId,
						fileManager, "tmp/custom_image1", cacheEnabled, CoverUtils.ScaleType.NORMAL);
			}
		}
		
		// Shared exit for a null url, a missing local file, and forceReload on a local url.
		if (info.bitmap == null) {
			info.bitmap = CoverUtils.getLoadingCover(context);
			return false;
		}
		return true;
	}
	
	/**
	 * Follows the same flow as loadCover, but uses previewUrl and tmp/custom_image2.
	 */
	@Override
	public boolean loadPreview(MGOnlineContentsListItem.BitmapInfo info, boolean forceReload) {
		final MGOnlineContentsListItem item = info.item;
		if (item.isCoverFlag() == true) {
			CoverRecoveryHandler.schedule(recoveryHandler, 60 * 1000, item);
			info.bitmap = CoverUtils.getLoadingCover(context);
			return false;
		}
		
		boolean cacheEnabled = item.customImage != null ? item.customImage.cacheEnabled : true;	
		String url;
		if (item.customImage == null) {
			url = null;
		} else {
			url = item.customImage.previewUrl;
		}
		if (url == null) {
			info.bitmap = null;
		} else if (-1 != url.indexOf("http://")
				|| -1 != url.indexOf("https://")) {
			long newTime = 0;
			if (item.customImage != null && item.customImage.updateDate != null) {
				newTime = item.customImage.updateDate.getTime(); 
			}
			long existingTime = 0;
			MGDatabaseManager.TimeStamps timeStamps = (MGDatabaseManager.TimeStamps) CoverUtils
					.getTimeStamps(databaseManager).get(item.contentsId);
			if (timeStamps != null) {
				// The stored stamp compared here is accessTime.
				existingTime = timeStamps.accessTime;
			}
			if (!forceReload && newTime <= existingTime) {
				info.bitmap = CoverUtils.loadCoverBitmap(item.contentsId,
						fileManager, "tmp/custom_image2", cacheEnabled, CoverUtils.ScaleType.NORMAL);
			}
			if (info.bitmap == null) {
				info.bitmap = CoverUtils.getLoadingCover(context);

				if (MGConnectionManager.isOffline()) {
					return false; // オフラインの場合は何もしない
				}
				
				// The listener below clears this again once the loader reports back.
				item.requireCoverInfo(true);
				MGTaskManager.GetCoverImageListener listener = new MGTaskManager.GetCoverImageListener() {
					@Override
					public void onCoverImageLoaded(String contentsId, String resultCode) {
						if (resultCode != null && "000".equals(resultCode)) {
						} else {
							synchronized (item.coverLock) {
								if (item.customImage != null) {
									// Failure marks only the preview unavailable.
									item.customImage.previewUnavailable = true;
								}
							}
						}
						item.requireCoverInfo(false);
						notifyChanged(contentsId);
						recoveryHandler.cancelMessages(1);
					}
				};
				// ローダースレッドが無ければ作成し、要求を追加してから開始する
				synchronized (taskManager.lock) {
					boolean newLoader = false;
					if (taskManager.coverImageLoader == null) {
						taskManager.coverImageLoader = taskManager.new CoverImageLoader();
						taskManager.coverImageLoader.setPriority(1);
						newLoader = true;
					}
					taskManager.coverImageLoader.enqueueRequest(url, item.contentsId,
							CoverUtils.CoverType.CUSTOM_IMAGE2, newTime, listener);
					if (newLoader) {
						taskManager.coverImageLoader.start();
					}
				}
				return false;
			}
		} else {
			if (!forceReload) {
				info.bitmap = CoverUtils.loadCoverBitmap(item.contentsId,
						fileManager, "tmp/custom_image2", cacheEnabled, CoverUtils.ScaleType.NORMAL);
			}
		}
		
		if (info.bitmap == null) {
			info.bitmap = CoverUtils.getLoadingCover(context);
			return false;
		}
		return true;		
	}
	
	
	/**
	 * Follows the same flow for the main cover url, gated by coverLoading and with no timestamp
	 * check: any tmp copy is used unless forceReload is set.
	 */
	@Override
	public boolean loadThumbnail(MGOnlineContentsListItem.BitmapInfo info,
			boolean forceReload) {
		final MGOnlineContentsListItem item = info.item;
		if (item.isCoverLoading() == true) {
			CoverRecoveryHandler.schedule(recoveryHandler, 60 * 1000, item);
			info.bitmap = CoverUtils.getLoadingCover(context);
			return false;
		}

		if (item.getCoverUrl() == null) {
			info.bitmap = null;
		} else if (-1 != item.getCoverUrl().indexOf("http://")
				|| -1 != item.getCoverUrl().indexOf("https://")) {
			
			if (!forceReload) {
				info.bitmap = CoverUtils.loadTmpCoverBitmap(
						item.contentsId, fileManager);
			}
			if (info.bitmap == null) {
				info.bitmap = CoverUtils.getLoadingCover(context);

				if (MGConnectionManager.isOffline()) {
					return false; // オフラインの場合は何もしない
				}
				
				item.setCoverLoading(true);
				// Read once, so the request carries a single snapshot of the url, id and size.
				String coverUrl = item.getCoverUrl();
				String contentsId = item.contentsId;
				long fileSize = item.size;
				MGTaskManager.GetCoverImageListener listener = new MGTaskManager.GetCoverImageListener() {
					@Override
					public void onCoverImageLoaded(String contentsId, String resultCode) {
						if (resultCode != null && "000".equals(resultCode)) {
						} else {
							synchronized (item.coverLock) {
								item.thumbnailUnavailable = true;
							}
						}
						item.setCoverLoading(false);
						notifyChanged(contentsId);
						recoveryHandler.cancelMessages(1);
					}
				};
				// ローダースレッドが無ければ作成し、要求を追加してから開始する
				synchronized (taskManager.lock) {
					boolean newLoader = false;
					if (taskManager.coverImageLoader == null) {
						taskManager.coverImageLoader = taskManager.new CoverImageLoader();
						taskManager.coverImageLoader.setPriority(1);
						newLoader = true;
					}
					// Passes the item's size where the other two methods pass an update time.
					taskManager.coverImageLoader.enqueueRequest(coverUrl, contentsId,
							CoverUtils.CoverType.COVER, fileSize, listener);
					if (newLoader) {
						taskManager.coverImageLoader.start();
					}
				}
				return false;
			}
		} else {
			// Non-http urls read the plain tmp file with caching always on.
			if (!forceReload) {
				info.bitmap = CoverUtils.loadCoverBitmap(item.contentsId,
						fileManager, "tmp", true, CoverUtils.ScaleType.NORMAL);
			}
		}
		
		if (info.bitmap == null) {
			info.bitmap = CoverUtils.getLoadingCover(context);
			return false;
		}
		return true;
	}
	
	/**
	 * Marks the renderer changed and hands cid to observers; each download listener calls this
	 * with the id the loader reports.
	 */
	@Override
	public void notifyChanged(String cid) {
		setChanged();
		notifyObservers(cid);
	}
	
	/**
	 * One handler is shared by all three load methods and their listeners. Created without a
	 * Looper argument, it posts to the Looper of the constructing thread.
	 */
	public final CoverRecoveryHandler recoveryHandler = new CoverRecoveryHandler();
	
	public class CoverRecoveryHandler extends Handler {
		/**
		 * Keeps at most one message of what 1 pending. Later calls are ignored while it waits, so
		 * the pending timer belongs to the first item that armed it.
		 */
		public static void schedule(CoverRecoveryHandler handler, int delay, MGOnlineContentsListItem item) {
			if (!handler.hasMessages(1)) {
				handler.sendMessageDelayed(Message.obtain(handler, 1, item), delay);
			}
		}
		
		/**
		 * Removes every pending message with this what, whichever item it carries.
		 */
		public void cancelMessages(int what) {
			if (hasMessages(what)) {
				removeMessages(what);
			}
		}
			
		@Override
		public void handleMessage(Message msg) {
			// After 60 seconds without cancellation, clears the item's flags so the next load call
			// can queue a new request instead of returning the placeholder.
			switch (msg.what) {
			case 1: {
					MGOnlineContentsListItem item = (MGOnlineContentsListItem) msg.obj;
					Log.e("PUBLIS", "CoverRecoveryHandler::cover downloading timer is expired!! cid="
							+ item.contentsId);
                    // 読み込み中フラグをリセット
					if (item.isCoverLoading()) {
						item.setCoverLoading(false);
					}
                    if (item.isCoverFlag()) {
                        item.setCoverFlag(false);
                    }
				}
				break;
			}
		}
	}
}
