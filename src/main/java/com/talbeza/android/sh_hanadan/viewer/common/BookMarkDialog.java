/*
 * Shows one content's bookmarks as a list Activity where the user can jump to, add, edit or delete
 * bookmarks. The caller fills the static fields through initData before launching it, and onCreate
 * builds the list adapter over that shared static bookmark list. Adds and edits go through
 * BookMarkEditMemo, whose save listener writes back into that list. Deletions move copies into
 * deletedBookmarks, and onPause writes both lists and the id counter through databaseManager.
 * Content sync blocks adding and resets the working lists when it ends, broadcasts from
 * ReaderActivity drive a loading dialog and closing, and tapping a row returns its position in the
 * result intent and closes.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * ブックマーク一覧表示画面です。
 */
public class BookMarkDialog extends CustomActivity implements AdapterView.OnItemClickListener {
	/**
	 * 親Activity ↔ BookMarkDialog間のデータ受け渡しのためのinterfaceです。
	 */
	public interface BookMarkDialogInterface {
		/**
		 * 現在位置から新規ブックマークを生成します。
		 * @return 新規ブックマーク
		 */
		BookMarkListItem getNewBookmark();
		/**
		 * ダイアログを閉じる事が出来るかを返します。
		 * @return 可能状態ならtrueを返します。
		 */
		boolean canClose();
	}
	/**
	 * Static state shared with the caller. initData must fill it before the Activity starts, and
	 * onCreate finishes at once if dataSource, purchaseContentsManager, databaseManager or
	 * syncManager is null.
	 */
	public static String contentId;
	public static BookInfoUtils.FileMode fileMode;
	public static BookInfoUtils.Category category;
	/**
	 * The adapter, add, edit and delete all change this list object directly, and onPause writes
	 * it back as the current bookmarks.
	 */
	public static ArrayList<BookMarkListItem> bookmarks;
	public static BookMarkDialogInterface dataSource;
	public static MGPurchaseContentsManager purchaseContentsManager;
	public static MGDatabaseManager databaseManager;
	public static SyncManager syncManager;

	/**
	 * このActivityを呼び出す前に設定しておくべき情報群を保持する静的フィールドをセットします。
	 * @param contentId コンテンツ識別用ID
	 * @param fileMode コンテンツファイルモード
	 * @param category カテゴリー
	 * @param bookmarks ブックマークリスト
	 * @param dataSource BookMarkDialogInterfaceインスタンス
	 * @param purchaseContentsManager MGPurchaseContentsManagerインスタンス
	 * @param databaseManager MGDatabaseManagerインスタンス
	 * @param syncManager SyncManager
	 */
	public static void initData(String contentId, BookInfoUtils.FileMode fileMode, BookInfoUtils.Category category,
			ArrayList<BookMarkListItem> bookmarks, BookMarkDialogInterface dataSource,
			MGPurchaseContentsManager purchaseContentsManager, MGDatabaseManager databaseManager,
			SyncManager syncManager) {
		// Only references are stored here, so after this call the caller and this Activity work on
		// the same bookmark list.
		BookMarkDialog.contentId = contentId;
		BookMarkDialog.fileMode = fileMode;
		BookMarkDialog.category = category;
		BookMarkDialog.bookmarks = bookmarks;
		BookMarkDialog.dataSource = dataSource;
		BookMarkDialog.purchaseContentsManager = purchaseContentsManager;
		BookMarkDialog.databaseManager = databaseManager;
		BookMarkDialog.syncManager = syncManager;
	}

	public ListView bookmarkListView;
	/** ブックマークリストデータ一覧(リストの表示項目はブックマークデータと1対1対応) */
	public ArrayList<BookMarkListItem> displayedBookmarks;
	/** 削除されたブックマークデータ一覧 */
	public ArrayList<BookMarkListItem> deletedBookmarks;
	/** ブックマークの表示リストアダプタ */
	public BookMarkListAdapter listAdapter;
	/** 他のアプリへ遷移したか */
	public boolean changedToOtherApp = false;
	/**
	 * Non-null only while the loading dialog requested by a ReaderActivity broadcast is up. Every
	 * dismiss path sets it back to null, so the next show request creates a fresh one.
	 */
	public MGDialogManager dialogManager = null;
	public View progressView;
	public BookMarkEditMemo editMemoDialog = null;
	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	public BroadcastReceiver readerEventReceiver = null;
	public String callingActivityName = null;//当該BookMarkDialogActivityを呼び出した元のActivityのフルパスのクラス名
	public RelativeLayout.LayoutParams listLayoutParams = null;
	public RelativeLayout.LayoutParams listLayoutParamsCopy = null;
	/** ActionDown時に押されたキーコード */
	public int lastKeyCode;
	/** 処理中に入力を抑制するか */
	public static boolean suppressInput = false;
	/**
	 * Clears suppressInput. onConfigurationChanged posts it 500 ms after a configuration change,
	 * and because it is static, every instance shares the same flag.
	 */
	public static final Runnable resetSuppressRunnable = new Runnable() {
		@Override
		public void run() {
			suppressInput = false;
		}
	};
	/**
	 * Static, so removeCallbacks from any instance cancels a reset that is still pending.
	 */
	public static final Handler handler = new Handler();
	/** ブックマークIDの付与のためのカウンタ */
	public static int memoIdCounter = 0;

	// ブックマーク削除メニュー関連
	public LinearLayout deleteMenuBar;
	public final View.OnClickListener deleteMenuClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View clickedView) {
			// Delete moves the adapter's selected items from bookmarks into deletedBookmarks,
			// clears the selection and may close. Any other button here (cancel) only clears the
			// selection. In both cases the bar is hidden afterwards.
			if (clickedView.getId() == R.id.bookmark_deletemenu_button_delete) {
				moveToDeleted(listAdapter.getSelectedItems(), bookmarks);
				listAdapter.setSelectedItems(null);

				// Closes only when the adapter has no rows left. For example, deleting both
				// bookmarks of a two-item list ends the Activity.
				finishIfEmpty(false);
			} else {
				// キャンセル
				listAdapter.clearSelection();
			}
			// メニューバーを非表示にする
			deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this,
					R.anim.option_panel_exit));
			deleteMenuBar.setVisibility(View.GONE);
		}
	};

	// ブックマーク追加ボタン関連
	public LinearLayout addBookmarkButton;
	public final View.OnClickListener addBookmarkClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 同期中はブックマーク追加不可
			if(syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
				Toast.makeText(BookMarkDialog.this, R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
				return;
			}
			// The sync check above runs first, so during content sync no editor opens even for
			// this button.
			if (v == addBookmarkButton) {
				addNewBookmark();
			}
		}
	};
	
	// 同期関連
	public final Observer syncObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The observer is added only in onResume and removed in onPause, so updates arrive
			// only while this screen is in the foreground.
			SyncNotifyData syncData = (SyncNotifyData)data;
			switch (syncData.state) {
				case SYNC_START:
					// 同期開始時はプログレスを表示
					if (syncData.result == SyncNotifyData.Result.RESULT_OK) {
						progressView.setVisibility(View.VISIBLE);
					}
					break;
				case SYNC_END:
					// A successful sync end rebuilds displayedBookmarks from bookmarks and empties
					// deletedBookmarks, so deletions made before the sync are not written by
					// onPause. The progress view is hidden for any result, while SYNC_START shows
					// it only on RESULT_OK.
					if (syncData.result == SyncNotifyData.Result.RESULT_OK) {
						// 最新のデータに入れ替えて更新
						displayedBookmarks = new ArrayList<BookMarkListItem>(bookmarks);
						deletedBookmarks = new ArrayList<BookMarkListItem>();
						listAdapter.notifyDataSetChanged();
					}
					progressView.setVisibility(View.GONE);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * While suppressInput is set, touches are consumed (true) and no view receives them.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// 入力抑制中はタッチを無視する
		if(suppressInput)
			return true;
		// 通常処理へ
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 現在ページを元に新規ブックマークを追加します。
	 * @note dataSource#getNewBookmark()の実装に依存して作成に失敗した場合でもnullで返す場合あり。
	 *       リストに追加するオブジェクトがnullか否かで可否を判断する。
	 */
	public void addNewBookmark() {
		// A null result means no bookmark could be built, so the editor is not opened. For a new
		// bookmark the counter is passed as the position argument.
		BookMarkListItem bookmark = dataSource.getNewBookmark();
		if (bookmark == null) {
			Log.e("PUBLIS", "BookMarkDialog#addBookMarkMemo bookmark is null");
			return;
		}
		showEditMemo(bookmark, memoIdCounter, true);
	}

	/**
	 * 引数のブックマーク一覧から指定のブックマークを取り除き、削除リストにコピーして追加します。
	 * @param deletingBookmarks 取り除きたいブックマーク[複数指定]
	 * @param baseBookmarks 取り除き対象のブックマーク一覧
	 */
	public final void moveToDeleted(ArrayList<BookMarkListItem> deletingBookmarks, ArrayList<BookMarkListItem> baseBookmarks) {
		// Iterates over an array copy, so removing from baseBookmarks cannot disturb the loop even
		// when both arguments are the same list. Items not found in baseBookmarks are skipped, and
		// each removed item goes into deletedBookmarks as a new BookMarkListItem built from it.
		BookMarkListItem[] obj = deletingBookmarks.toArray(new BookMarkListItem[0]);
		for ( BookMarkListItem bookmark : obj ) {
			// 対象リストから削除
			if ( baseBookmarks.contains(bookmark) ){
				// 削除リストにコピーして追加
				deletedBookmarks.add(new BookMarkListItem(bookmark));
				baseBookmarks.remove(bookmark);
			}
		}
	}

	/**
	 * ブックマーク編集画面を表示します。
	 *
	 * @param bookmarkListItem ブックマーク
	 * @param n　位置
	 * @param isAdd　追加orEdit
	 */
	public void showEditMemo(BookMarkListItem bookmarkListItem, int n, boolean isAdd) {
		// ブックマークIDは1000未満で循環させる
		if(memoIdCounter % 1000 == 0){
			// Keeps the counter in 1..999 when it is handed to the editor. The save step wraps 999
			// to 0 (999+1=1000, 1000%1000=0), and this step turns that 0 into 1 before its next
			// use.
			++memoIdCounter;
		}

		// メニューアイテムから呼び出された場合と、各固定ブックマークの場合、新規追加の場合とあるので、
		// modeが正しく渡るようにする
		editMemoDialog = new BookMarkEditMemo(
				BookMarkDialog.this,
				bookmarkListItem,
				n,
				memoIdCounter,
				isAdd
		);
		// This listener is how the editor hands back results. New bookmarks are appended via
		// onBookmarkSave, and edits replace the entry at their index via onBookmarkSaveAtPosition.
		// Both return false and change nothing while suppressInput is set.
		editMemoDialog.saveListener = new OnBookmarkSaveListener() {
			@Override
			public boolean onBookmarkSave(BookMarkListItem item) {
				if(BookMarkDialog.suppressInput)
					// 処理中は保存不可
					return false;
				// The bookmark's id (its BID) is its date, to the second, with the counter in place of the
				// milliseconds, so two bookmarks added in one second are kept apart.
				item.bookmarkDate += memoIdCounter;
				// 追加後にリストを更新
				bookmarks.add(item);
				listAdapter.notifyDataSetChanged();

				// The counter advances only after an added bookmark is saved, wrapping below 1000.
				// Edits leave it unchanged.
				++memoIdCounter;
				memoIdCounter = memoIdCounter % 1000;

				return true;
			}

			@Override
			public boolean onBookmarkSaveAtPosition(BookMarkListItem item, int position) {
				if(BookMarkDialog.suppressInput)
					// 処理中は保存不可
					return false;
				// position is the list index passed in as n from onContextItemSelected or
				// onItemClick, so it follows the current order of bookmarks.
				bookmarks.set(position, item);
				listAdapter.notifyDataSetChanged();
				return true;
			}
		};
		WindowUtil.setupWindow(editMemoDialog.getWindow(), true);
		// If showing fails with out-of-memory, a null pointer, a missing resource or an inflate
		// error, the Activity closes through closeOnError and no dismiss listener is attached.
		try {
			editMemoDialog.show();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			closeOnError();
			return;
		} catch (NullPointerException e) {
			e.printStackTrace();
			closeOnError();
			return;
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
			closeOnError();
			return;
		} catch (InflateException e) {
			e.printStackTrace();
			closeOnError();
			return;
		}
		// Clearing the field on dismiss means onDestroy only dismisses an editor that is still
		// open.
		editMemoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				editMemoDialog = null;
			}
		});
	}

	/**
	 * OutOfMemory・例外発生時のエラー処理です。アプリケーション側の処理を呼び出した後に自身を終了(finish())します。
	 */
	public final void closeOnError(){
		// Casts the application object to PBApplication and calls its startProcessing before
		// finishing.
		PBApplication pbApp = (PBApplication)getApplication();
		pbApp.startProcessing();
		finish();
	}

	/**
	 * リストが空、または強制指定の場合に自身を終了します。
	 * @param forceClose 強制的に閉じる場合はtrue
	 */
	public final void finishIfEmpty(boolean forceClose){
		//表示している要素が存在するなら破棄しない
		if ( listAdapter.getCount() > 0 && !forceClose ) {
			// With forceClose true the Activity closes whatever the row count; onItemClick uses
			// this after setting its result.
			return;
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * getCallingActivity is non-null only when the Activity was started for a result, so
	 * suppression applies only when ReaderActivity started it that way. Removing the pending reset
	 * first restarts the 500 ms window. For example, a second change 300 ms after the first keeps
	 * input blocked until 500 ms after the second.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		// 呼び出し元がReaderActivityの場合のみ、処理抑制を行う
		if((callingActivityName != null) && (callingActivityName.equals(ReaderActivity.class.getName()))){
			BookMarkDialog.suppressInput = true;	
			handler.removeCallbacks(resetSuppressRunnable);
			handler.postDelayed(resetSuppressRunnable, 500);
		}
		super.onConfigurationChanged(newConfig);
	}

	@Override
	/************************************************************************/
	/*	概要	:ブックマークのコンテキストメニュー選択時処理				*/
	/*	入力	:MenuItem item：選択項目									*/
	/************************************************************************/
	public boolean onContextItemSelected(MenuItem item) {
		// info.position is the long-pressed row, and the bookmark is read through the adapter at
		// that index.
		ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		BookMarkListItem bookMarkItem = (BookMarkListItem)listAdapter.getItem(info.position);
		// The delete item deletes just that bookmark through a one-item selection. Any other item
		// opens the editor for that row at its index.
		if (item.getItemId() == R.id.bookmark_contextmenu_delete) {
			// 選択したブックマークを削除
			ArrayList<BookMarkListItem> bookmarksToDelete = new ArrayList<BookMarkListItem>();
			bookmarksToDelete.add(bookMarkItem);
			listAdapter.setSelectedItems(bookmarksToDelete);
			// 選択したブックマークを表示リストから削除リストへ移す
			moveToDeleted(bookmarksToDelete, bookmarks);
			listAdapter.notifyDataSetChanged();
			// Removing the last bookmark this way closes the Activity.
			finishIfEmpty(false);
		} else {
			showEditMemo(bookMarkItem, info.position, false);
		}
		return true;
	}

	/**
	 * Activityの起動時に一度実行されます。
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns before any layout is set, so the later lifecycle methods find no adapter or
		// views when the static state is missing.
		if((dataSource == null) || (purchaseContentsManager == null) || (databaseManager == null) || (syncManager == null)){
			finish();
			return;
		}

		if (savedInstanceState != null) {
			// Restores the flag so onResume can still send the restart broadcast after the
			// instance is recreated.
			changedToOtherApp = savedInstanceState.getBoolean("changed_to_other_app", false);
		}

		// タイトルバーの表示設定
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WindowUtil.setupWindow(getWindow(), true);

		// コンテンツ同期中なら終了する
		if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
			// A running content sync closes the screen before its layout is built.
			Toast.makeText(this, R.string.reader_syncing_contents, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		setContentView(R.layout.bookmark_dialog);

		this.bookmarkListView = ((ListView) this.findViewById(R.id.bookmark_bookmark_list));

		// 表示用のリストと削除用のリストを作成
		this.displayedBookmarks = new ArrayList<BookMarkListItem>(bookmarks);
		this.deletedBookmarks = new ArrayList<BookMarkListItem>();
		// The adapter is given the static bookmarks list, so row positions index that list, which
		// is why onItemClick and the editor callbacks use bookmarks directly.
		this.listAdapter = new BookMarkListAdapter(
						BookMarkDialog.this,
						1,
						category,
						R.layout.bookmark_listitem,
						bookmarks,
						BookMarkDialog.syncManager);
		// アイテム選択時
		this.bookmarkListView.setAdapter(this.listAdapter);
		this.bookmarkListView.setOnItemClickListener(this);
		// コンテキストメニューを登録
		registerForContextMenu(this.bookmarkListView);
		// リストを削除メニューの上に配置する
		listLayoutParams = (RelativeLayout.LayoutParams) bookmarkListView.getLayoutParams();
		listLayoutParamsCopy = listLayoutParams;
		// Laying the list above the delete bar means that showing the bar shrinks the list instead
		// of covering its last rows.
		listLayoutParams.addRule(RelativeLayout.ABOVE, R.id.bookmark_menubar_delete);

		// ReaderActivityから送信されるイベントを捕捉する
		readerEventReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts arriving after finish() are ignored.
				if ( isFinishing() ) {
					return;
				}
				if (intent.getAction().equals(ReaderActivity.SHOW_LOADING_DIALOG_ACTION) ){
					// A second show request while a dialog is up creates nothing, so loading
					// dialogs never stack. A failure to show closes the screen.
					if ( dialogManager == null ) {
						dialogManager = new MGDialogManager(BookMarkDialog.this);
						try {
							dialogManager.showProgressDialog(null, getResources().getString(R.string.MSG_LOADING), false);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							closeOnError();
							return;
						} catch (NullPointerException e) {
							e.printStackTrace();
							closeOnError();
							return;
						} catch (Resources.NotFoundException e) {
							e.printStackTrace();
							closeOnError();
							return;
						} catch (InflateException e) {
							e.printStackTrace();
							closeOnError();
							return;
						}
					}
				}
				else if (intent.getAction().equals(ReaderActivity.DISMISS_LOADING_DIALOG_ACTION)) {
					if (dialogManager != null) {
						dialogManager.dismissProgressDialog();
						dialogManager = null;
					}
				}
				else if (intent.getAction().equals(ReaderActivity.CLOSE_ACTIVITY_ACTION) || ReaderActivity.isErrorAction(intent)) {
					// A close action or an error action from ReaderActivity dismisses any loading
					// dialog and ends this screen.
					if (dialogManager != null) {
						dialogManager.dismissProgressDialog();
						dialogManager = null;
					}
					finish();
				}
			}
		};
		registerReceiver(readerEventReceiver, ReaderActivity.createIntentFilter());
		
		// The adapter calls onShow and onClose as a selection starts or ends. Each checks the
		// bar's current visibility, so the animation runs only on an actual change.
		listAdapter.optionPanelListener = new BookMarkListAdapter.OnOptionPanelListener() {
			@Override
			public void onClose() {
				if (deleteMenuBar.getVisibility() == View.VISIBLE){
					if ( isFinishing() )
						return;
					// アニメーションを実行後、非表示にする
					deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this,
							   R.anim.option_panel_exit));
					deleteMenuBar.setVisibility(View.GONE);
				}
			}

			@Override
			public void onShow() {
				if (deleteMenuBar.getVisibility() != View.VISIBLE){
					// 見えるようにする
					deleteMenuBar.setVisibility(View.VISIBLE);
					// アニメーションを実行
					deleteMenuBar.startAnimation(AnimationUtils.loadAnimation(BookMarkDialog.this,
							R.anim.option_panel_enter));
				}
			}
		};

		// ブックマーク追加ボタン
		addBookmarkButton = this.findViewById(R.id.bookmark_add_bookmark);
		// This button's clickability also gates row taps in onItemClick.
		addBookmarkButton.setOnClickListener(addBookmarkClickListener);

		// ブックマーク削除メニュー
		deleteMenuBar = this.findViewById(R.id.bookmark_menubar_delete);
		// The bar starts hidden, and onStart shows it again if a selection survived.
		deleteMenuBar.setVisibility(View.GONE);
		// deleteMenuBar内のButtonにリスナーを設定
		((Button)deleteMenuBar.findViewById(R.id.bookmark_deletemenu_button_delete)).setOnClickListener(deleteMenuClickListener);
		((Button)deleteMenuBar.findViewById(R.id.bookmark_deletemenu_button_cancel)).setOnClickListener(deleteMenuClickListener);

		// 選択モードを無効にした状態でリストを更新
		listAdapter.selectionMode = false;
		// With selectionMode off, a row tap returns that bookmark's page instead of opening the
		// editor.
		listAdapter.notifyDataSetChanged();

		// ブックマーク番号を復元
		memoIdCounter = databaseManager.getBookMarkNumber(contentId);

		// The counter restored just above is written back in onPause, so ids keep advancing across
		// openings of the same content.
		this.progressView = this.findViewById(R.id.bookmark_add_progress);

		ComponentName component = this.getCallingActivity();
		// Null when the Activity was not started for a result; onConfigurationChanged reads it.
		this.callingActivityName = (component == null ? null : component.getClassName());
	}

	/************************************************************************/
	/**
	 * 概要	:長押し時のポップアップ表示
	 * @param menu
	 * @param view
	 * @param menuInfo
	 */
	/************************************************************************/
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		MenuInflater inflater = getMenuInflater();
		//対象のItem番号
		AdapterView.AdapterContextMenuInfo info =(AdapterView.AdapterContextMenuInfo)menuInfo;
		ListView listView = (ListView)view;
		BookMarkListAdapter listAdapter = (BookMarkListAdapter)listView.getAdapter();
		// The menu header shows the long-pressed bookmark's description, looked up through the
		// adapter attached to the view.
		BookMarkListItem listItem = (BookMarkListItem)listAdapter.getItem(info.position);
		inflater.inflate(R.menu.bookmark_context_menu, menu);
		menu.setHeaderTitle( listItem.description );
	}

	@Override
	public void onDestroy() {
		// Releases the receiver and closes any editor or loading dialog still open, so none
		// outlives the Activity.
		super.onDestroy();
		if (this.readerEventReceiver != null) {
			unregisterReceiver(this.readerEventReceiver);
			this.readerEventReceiver = null;
		}
		if (editMemoDialog != null) {
			editMemoDialog.dismiss();
			editMemoDialog = null;
		}
		if ( dialogManager != null ) {
			dialogManager.dismissProgressDialog();
			dialogManager = null;
		}
	}

	@Override
	/************************************************************************/
	/*	概要	:ブックマーク一覧のアイテム選択時						*/
	/*	入力	:AdapterView<?> parent：リスト							*/
	/*			:int position：選択位置								*/
	/*			:long id：									*/
	/************************************************************************/
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(isFinishing())
			return;

		if(BookMarkDialog.suppressInput)
			// 処理中は入力不可
			return;

		// While the add button is not clickable, row taps are ignored too.
		if( !this.addBookmarkButton.isClickable() )
			// 追加ボタン無効時は許可しない
			return;
		//選択モードなら、ブックマーク編集画面を表示
		if ( this.listAdapter.selectionMode ) {
			// In selection mode a tap edits the bookmark at that index instead of returning it.
			showEditMemo(bookmarks.get(position), position, false);
			return;
		}

		BookMarkListItem bookMarkItem = bookmarks.get(position);
		// MOJIMONO・AOZORAの場合
		if(BookMarkDialog.fileMode == BookInfoUtils.FileMode.FILEMODE_MOJIMONO || BookMarkDialog.fileMode == BookInfoUtils.FileMode.FILEMODE_AOZORA) {
	        // MOJIMONO and AOZORA results carry the page plus extra1, extra2 and extra3 as
	        // StartLine, StartWord and NextImagePageCount. Every result set in this method uses
	        // RESULT_CANCELED with the data in the extras.
	        Intent intent = new Intent();
			intent.putExtra("PagePos", bookMarkItem.page);
			intent.putExtra("StartLine", bookMarkItem.extra1);
			intent.putExtra("StartWord", bookMarkItem.extra2);
	        intent.putExtra("NextImagePageCount", bookMarkItem.extra3);
			setResult(RESULT_CANCELED, intent);
		} else {
			boolean usePageRef;
			// The branch depends on the enum's declaration order: ordinals 3 through 10 send
			// PagePos and PageReference, and all others send only PageNo. Reordering FileMode
			// changes which modes take which branch.
			switch(BookMarkDialog.fileMode.ordinal()) {
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			    usePageRef = true;
			    break;
			default:
			    usePageRef = false;
			}
			
			if(usePageRef) {
		        Intent intent = new Intent();
		        intent.putExtra("PagePos", bookMarkItem.page);
		        intent.putExtra("PageReference", bookMarkItem.pageRef);
				setResult(RESULT_CANCELED, intent);
			} else {   
		        Intent intent = new Intent();
		        intent.putExtra("PageNo", bookMarkItem.page);
		        setResult(RESULT_CANCELED, intent);
			}
		}

		// Activityを終了
		finishIfEmpty(true);
	}

	/************************************************************************/
	/*	概要	:物理キーの処理											*/
	/*	入力	:int keyCode：											*/
	/*			:KeyEvent event：										*/
	/*	戻り値	:boolean 処理した->True									*/
	/************************************************************************/
	public boolean onKeyDown (int keyCode, KeyEvent event){

		// Back goes to the superclass, but true is returned either way.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			//	バックキーは上に移譲
			super.onKeyDown(keyCode, event);
			return true;
		}
		//リピートして呼ばれるが、初回のActionDown時にだけ処理する。
		if( null != event && 0 == event.getRepeatCount() && KeyEvent.ACTION_DOWN == event.getAction()){
			// Repeats arrive as further onKeyDown calls, so the key is recorded only on the first
			// ACTION_DOWN.
			this.lastKeyCode = keyCode;
		}

		//	音量キー
		if (KeyEvent.KEYCODE_VOLUME_DOWN == keyCode || KeyEvent.KEYCODE_VOLUME_UP == keyCode){
			//	キーイベントを上の階層に移譲して音量調整を行う
			return super.onKeyDown(keyCode, event);
		}

		// Every key except back and volume is consumed without effect; volume goes to the
		// superclass so system volume still changes.
		return true;
	}

	/************************************************************************/
	/*	概要	:物理キー押し上げ時処理									*/
	/*	入力	:int keyCode：											*/
	/*			:KeyEvent event：										*/
	/*	戻り値	:boolean 常にTrue										*/
	/************************************************************************/
	public boolean onKeyUp (int keyCode, KeyEvent event){

		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// When dataSource.canClose() is false, back is swallowed on release and the screen
			// stays open.
			if (dataSource.canClose() == false) {
				return true;
			}
			//	バックキーは上に移譲
			super.onKeyUp(keyCode, event);
			return true;
		}

		boolean keyReleased = false;
		// lastKeyCode goes back to -1 only when the same key that was recorded on down is
		// released.
		if(-1 != this.lastKeyCode && keyCode == this.lastKeyCode && KeyEvent.ACTION_UP == event.getAction()){
			// 押下中のキーをリセットする
			this.lastKeyCode = -1;
			keyReleased = true;
		}
		// Returns true for every non-back key, so none reach the superclass on release.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onPause() {
		super.onPause();
		if ( dialogManager != null ) {
			dialogManager.dismissProgressDialog();
			dialogManager = null;
		}
		// 同期通知を無効化
		if(syncManager != null) {
			// Stops sync updates while paused; onResume adds the observer again.
			syncManager.removeObserver(syncObserver, SyncConfig.SyncType.CONTENT);
		}
		
		// The current list is written with mode 1 and the deleted list with mode 2, each under the
		// contentId of its first item. An empty list is not written at all.
		if(bookmarks != null && deletedBookmarks != null && databaseManager != null){
			ArrayList<BookMarkListItem> changedBookmarks = bookmarks;
			if(changedBookmarks.size() > 0) {
				//最新ブックマークを保存	
				MGContentsManager.updateShelfContent(1,
						databaseManager,
						changedBookmarks.get(0).contentId,
						changedBookmarks);
			}
			if(deletedBookmarks.size() > 0) {
				//削除履歴を保存	
				MGContentsManager.updateShelfContent(2,
						databaseManager,
						deletedBookmarks.get(0).contentId,
						deletedBookmarks);
			}
			// ブックマーク番号を更新
			databaseManager.acquireDatabase();
			// The counter is saved in its own transaction. On SQLException the transaction ends
			// without being marked successful, and releaseDatabase in the outer finally always
			// pairs with acquireDatabase.
			try {
				SQLiteDatabase database = databaseManager.getWritableDatabase();
				database.beginTransaction();
				try {
					databaseManager.saveBookMarkNumber(database, contentId, memoIdCounter);
					database.setTransactionSuccessful();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					database.endTransaction();
				}
			} finally {
				databaseManager.releaseDatabase();
			}
		}
		
		// When finishing, the selection is cleared, the adapter dropped and the item listener
		// removed from the list view.
		if(this.isFinishing()){
			if(null != listAdapter){
				this.listAdapter.clearSelection();
				this.listAdapter = null;
			}
			if(null != this.bookmarkListView){
				//リスナを解除する
				this.bookmarkListView.setOnItemClickListener(null);
			}
		}
		// A pause that is not a finish is treated as leaving for another app: a broadcast is sent
		// and the flag makes onResume send the restart notice.
		if(!this.isFinishing()){
			// 閉じない場合はアプリ遷移を通知
			ViewerUtil.sendOtherAppChangeBroadcast(this);
			this.changedToOtherApp = true;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume() {
		super.onResume();
		// 他のアプリへの遷移からの復帰通知
		if(changedToOtherApp){
			// Sent once per return, since the flag is cleared right after.
			ViewerUtil.sendRestartRenderingBroadcast(this);
			changedToOtherApp = false;
		}
		
		//同期通知を受け取る
		if(syncManager == null) {
			return;
		}
		syncManager.addObserver(syncObserver, SyncConfig.SyncType.CONTENT);
		if(progressView == null)
			return;
		// Sync may have started or ended while paused, so the progress view is set from the
		// current state instead of from missed notifications.
		if(syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
			progressView.setVisibility(View.VISIBLE);
		} else {
			progressView.setVisibility(View.GONE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// 画面回転時でなければアプリ遷移による一時停止とみなす
		if ( (getChangingConfigurations() & ActivityInfo.CONFIG_ORIENTATION) <= 0 ){
			changedToOtherApp = true;
		}
		outState.putBoolean("changed_to_other_app", changedToOtherApp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		//選択されているアイテムを確認
		if(listAdapter.getSelectedItems().size() > 0) {
			// A selection still present when the screen restarts brings the delete bar back,
			// without the enter animation.
			deleteMenuBar.setVisibility(View.VISIBLE);
		}
	}

};
