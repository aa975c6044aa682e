/*
 * Defines the one message object that these Observable senders pass to Observer.update. The type
 * field names the kind of event, and the matching payload field carries its details.
 * NetworkConnection, for example, sets type to NETWORK_CONNECTION_OBSERVER together with
 * networkConnectionInfo. Its one-shot list observer reads contentsListReceivedInfo only after
 * checking for CONTENTS_LIST_RECEIVED_OBSERVER. The nested classes are plain holders with public
 * fields; DownloadingInfo alone defines value equality.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知情報の種類と内容 <br>
 * enum型のObserverTypeにより、通知の種類を識別出来る。
 * それに準じたプロパティフィールドを保持する。
 */
public class ObserverNotificationInfo {
	/**
	 * オブザーバを識別する種類を表す
	 */
	public static enum ObserverType {
		NETWORK_CONNECTION_OBSERVER, // ネットワーク状態の更新通知を示すプロパティフィールドとしてNetworkConnectionInfoを設定する
		DOWNLOADING_OBSERVER, // 書籍のダウンロード状態を示すプロパティフィールドとしてDownloadingInfoを設定する
		CONTENTS_STATUS_CHANGED_OBSERVER, // 書籍のステータス更新を示すプロパティフィールドとしてContentsStatusInfoを設定する
		GET_IMAGE_TASK_OBSERVER, // 画像取得Taskの実行状態を示すプロパティフィールドとして、GetImageTaskInfoを設定する
		CONTENTS_LIST_RECEIVED_OBSERVER, // 書籍一覧の受信を示すプロパティフィールドとしてContentsListReceivedInfoを設定する
		BOOKSHELF_UPDATE_OBSERVER,
		OFFLINE_BOOKSHELF_UPDATE_OBSERVER,
		UPDATE_SUBSCRIPTION_INFO_OBSERVER,
		MOVE_CONTENT_LIST_DATA_TO_NEW_DB_OBSERVER
	}

	/**
	 * get meta images task 通知情報の種別
	 */
	public static class GetImageTaskInfo {
		public static enum GetImageTaskNotificationType {
			// task実行状態開始
			TASK_BEGIN,
			// task実行状態終了
			TASK_END,
			;
		}
		// 通知種別
		public GetImageTaskInfo.GetImageTaskNotificationType notificationType;

		/**
		 * 通知種別を設定したGetImageTaskInfoを生成します。
		 * @param notificationType get meta images task 通知種別
		 */
		public GetImageTaskInfo(GetImageTaskInfo.GetImageTaskNotificationType notificationType) {
			this.notificationType = notificationType;
		}
	}

	/**
	 * subscriptionUrls starts null and must be assigned by the sender.
	 */
	public static class UpdateSubscriptionInfo {
		public List<String> subscriptionUrls;
	}

	/**
	 * ダウンロード処理の種類
	 */
	public static class DownloadingInfo {
		public static enum NotifyType {
			DOWNLOADINGINFO_DOWNLOADING,
			DOWNLOADINGINFO_DOWNLOADED,
			DOWNLOADINGINFO_DOWNLOAD_START_FILE,
			DOWNLOADINGINFO_DOWNLOAD_FINISH_FILE
		}

		/**
		 * The defaults describe an empty record: no notify type, no contents or file, fileIndex -1
		 * and result 0.
		 */
		public NotifyType notifyType = null;
		public int progress = 0;
		public String contentsId = null;
		public String fileName = null;
		public boolean finished = false;
		public int fileIndex = -1;
		/** 0 when the download ended without error */
		public int result = 0;


		/**
		 * Compares notifyType, progress, finished, fileIndex, contentsId and fileName, using
		 * null-safe string checks. The result field is not compared, so two records that differ
		 * only in result are equal.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			if (o instanceof DownloadingInfo) {
				DownloadingInfo another = (DownloadingInfo) o;
				return ((another != null) &&
						(this.notifyType == another.notifyType) &&
						(this.progress == another.progress) &&
						(this.finished == another.finished) &&
						(this.fileIndex == another.fileIndex) &&
						(this.contentsId == null ? another.contentsId == null : this.contentsId.equals(another.contentsId)) &&
						(this.fileName == null ? another.fileName == null : this.fileName.equals(another.fileName))
				);
			}
			return false;
		}

		@Override
		public int hashCode() {
			// Mixes the same fields as equals with multiplier 31, and finished false adds 1. For a
			// default record the running value goes 31, 961, 29792, 923551, 28630081, 887532511.
			int hashCode = 31 + (notifyType == null ? 0 : notifyType.hashCode());
			hashCode = 31 * hashCode + progress;
			hashCode = 31 * hashCode + (!finished ? 1 : 0);
			hashCode = 31 * hashCode + fileIndex;
			hashCode = 31 * hashCode + (contentsId == null ? 0 : contentsId.hashCode());
			hashCode = 31 * hashCode + (fileName == null ? 0 : fileName.hashCode());
			return hashCode;
		}
	}

	/**
	 * ダウンロードサービスの情報
	 */
	public static class DownloadServiceInfo {
		public ArrayList<String> downloadQueue;

		/**
		 * The queue is created empty here, so it is non-null for every instance.
		 */
		public DownloadServiceInfo() {
			downloadQueue = new ArrayList<String>();
		}
	}

	/**
	 * At BookShelfUpdate Obserber Notify Info
	 */
	public static class BookShelfUpdateInfo {
		/**
		 * Final and set only by the constructor.
		 */
		public final MGContentsManager.UpdateBookShelfNotificationType notificationType;

		public BookShelfUpdateInfo(MGContentsManager.UpdateBookShelfNotificationType notificationType,
				MGPurchaseContentsManager.ContentsManagerContentsSyncResultListener.Result result) {
			this.notificationType = notificationType;
		}
	}

	public static class OfflineBookShelfUpdateInfo {
		// 空実装
	}

	public static class ContentsStatusInfo {
		public ContentsListStatus.ContentsStatus status;
		public String contentsId;
	}

	/**
	 * Immutable once built; the booksChanged argument is stored as updated, which the one-shot
	 * observer in NetworkConnection requires to be false.
	 */
	public static class ContentsListReceivedInfo {
		public final boolean hasError;
		public final boolean updated;
		public final boolean fromNetwork;
		public final boolean fromCache;
		public final int requestType;

		public ContentsListReceivedInfo(boolean hasError, boolean booksChanged,
										boolean fromNetwork, boolean fromCache,
										int requestType) {
			this.hasError = hasError;
			this.updated = booksChanged;
			this.fromNetwork = fromNetwork;
			this.fromCache = fromCache;
			this.requestType = requestType;
		}
	}

	/**
	 * resultCode defaults to -1 and succeeded to false. NETWORK_CONNECTED and NETWORK_DISCONNECTED
	 * notifications set only notifyType, so they carry these defaults.
	 */
	public static class NetworkConnectionInfo {
		public static enum NotifyType {
			AUTH_RESULT, // 認証結果。resultCode が入る
			UPDATE_CONTENTS_RESULT, // 書籍一覧更新結果が入る。resultCode, succeeded が入る
			UPDATE_NEWS_RESULT, // ニュース一覧更新結果
			NETWORK_CONNECTED, // ネットワーク接続時
			NETWORK_DISCONNECTED, // ネットワーク切断時
			;
		}

		public NotifyType notifyType = null; // 通知種別
		// 成功したかどうか
		public boolean succeeded = false;
		public int resultCode = -1;
	}

	// プロパティフィールド
	// 上述のObserverTypeの各々に対応する。
	public ObserverType type = null; // 該当するObserverTypeが設定される
	/**
	 * A reader should check type before dereferencing one of these, as NetworkConnection's list
	 * observer does, because the senders shown fill only the field that matches the type.
	 */
	public NetworkConnectionInfo networkConnectionInfo;
	public DownloadingInfo downloadingInfo;
	public ContentsStatusInfo contentsStatusInfo;
	public ContentsListReceivedInfo contentsListReceivedInfo;
	public BookShelfUpdateInfo bookShelfUpdateInfo;
	public GetImageTaskInfo getImageTaskInfo;
	public UpdateSubscriptionInfo updateSubscriptionInfo;
}
