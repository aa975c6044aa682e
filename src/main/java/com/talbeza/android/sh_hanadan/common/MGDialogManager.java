/*
 * Builds, shows and keeps track of the app's dialogs: alerts with one, two or three buttons,
 * progress and loading dialogs, version-up and maintenance notices, coin fragments and download
 * error alerts. Most builders route button presses and cancel to a caller listener that may be
 * null. They install isBlockingKey as the key filter and record the dialog with trackDialog, so
 * dismissDialogsOf can later close every dialog tied to one Context. Some alerts are also put in
 * trackedAlertDialogs so that a separate runnable can cancel them all at once. The version-up and
 * maintenance dialogs are single instances held through static weak references. Callers that
 * arrive while one is showing are queued in a listener list and all notified when its button is
 * pressed.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.WeakHashMap;

/**
 *
 * ダイアログ系のクラス
 *
 */
public class MGDialogManager {

	/* サーバ側からバージョンアップが必要との通知を受け取ったとき用 */
	public static WeakReference<AlertDialog> alertDialogRef = new WeakReference<>(null);
	/* サーバーメンテナンス中のときに表示するダイアログ */
	public static WeakReference<AlertDialog> maintenanceDialogRef = new WeakReference<>(null);

	/**
	 *  シングルボタンアラートダイアログのリスナー
	 */
	public interface SingleBtnAlertDlgListener {
		/**
		 * Called when the dialog's button is pressed; several wrappers below also route a cancel
		 * here.
		 */
		void onConfirm();
	}
	/**
	 * Callers waiting on the current version-up dialog; showVersionUpDialog fills it and
	 * clearAndNotifyListeners drains it, in insertion order, when the dialog is confirmed.
	 */
	public static final ArrayList<SingleBtnAlertDlgListener> alertListeners = new ArrayList<>();
	/**
	 * Plays the same role for the maintenance dialog, but showMaintenanceDialog empties it
	 * whenever it opens a new dialog.
	 */
	public static final ArrayList<SingleBtnAlertDlgListener> maintenanceListeners = new ArrayList<>();
	/* 一括キャンセルの対象として登録された AlertDialog */
	public static final Map<AlertDialog, Void> trackedAlertDialogs = new WeakHashMap<>();
	/* ダイアログと、生成元 Context のハッシュ値 */
	public static final Map<Dialog, Integer> dialogContextHashes = new WeakHashMap<>();
	/**
	 * Passed to each new VersionUpDialog and MaintenanceDialog; stays -1 until other code assigns
	 * it.
	 */
	public static int latestVersion = -1;
	/**
	 * Progress dialog owned by this instance; non-null means showProgressDialog created one that
	 * dismissProgressDialog has not yet cleared.
	 */
	public ProgressDialog progressDialog = null;
	/**
	 * Used to build this instance's progress dialog and as the key it is tracked under.
	 */
	public final Context context;

	public MGDialogManager(Context _context) {
		this.context = _context;
	}

	/**
	 *  シングルボタンアラートダイアログ(キャンセル可能)のリスナー
	 */
	public interface SingleBtnAlertDlgListenerWithCancel extends SingleBtnAlertDlgListener {
		void onCancel();
	}

	/**
	 *  ツインボタンアラートダイアログのリスナー
	 */
	public interface TwinBtnAlertDlgListener {
		/**
		 * true for the positive button, false for the negative one; showTwinBtnAlertDialog also
		 * reports a cancel as false.
		 */
		void onResult(boolean result);
	}

	/**
	 *  ツインボタンアラートダイアログ(キャンセル可能)のリスナー
	 */
	public interface TwinBtnAlertDlgListenerWithCancel {
		void onResult(boolean result);
		void onCancel();
	}

	/**
	 *  トリプルボタンアラートダイアログ(キャンセル可能)のリスナー
	 */
	public interface TripleBtnAlertDlgListenerWithCancel {
		void onPositive();
		void onNeutral();
		void onNegative();
		void onCancel();
	}

	public interface SelectBookEditDlgListener {
	}

	public interface SelectLanguageDlgListener {
	}


	/**
	 * シングルボタン(確定ボタン)だけを持つダイアログの生成と表示をします。
	 *
	 * @param _context 生成したダイアログに設定するContext
	 * @param _body アラートメッセージ本文
	 * @param _okBtnLabel OKボタンのテキスト
	 * @param _listener ダイアログが閉じられたときに実行されるリスナー
	 * @return 生成したAlertDialog
	 */
	public static AlertDialog showSingleBtnAlertDialog(Context _context, String _body, String _okBtnLabel, final SingleBtnAlertDlgListener _listener) {
		// Passing null as the title leaves the dialog without one.
		return showAlertDialogWithTitle(_context, null, _body, _okBtnLabel, _listener);
	}

	/**
	 * シングルボタン(確定ボタン)だけを持つダイアログの生成と表示をします。
	 * @param _context 生成したダイアログに設定するContext
	 * @param _title アラートタイトル本文
	 * @param _body アラートメッセージ本文
	 * @param _okBtnLabel OKボタンのテキスト
	 * @param _listener ダイアログが閉じられたときに実行されるリスナー
	 * @return 生成したAlertDialog
	 */
	public static AlertDialog showAlertDialogWithTitle(Context _context, String _title, String _body, String _okBtnLabel, final SingleBtnAlertDlgListener _listener) {
		// The dialog is always cancelable here. The adapter turns a cancel into onConfirm, so a
		// caller that has only a confirm callback is notified whichever way the dialog closes.
		return showAlertDialogFull(_context, _title, _body, _okBtnLabel, true, new SingleBtnAlertDlgListenerWithCancel() {

			@Override
			public void onConfirm() {
				// A null listener is allowed; both paths then do nothing.
				if (_listener == null) {
					return;
				}
				_listener.onConfirm();
			}

			@Override
			public void onCancel() {
				onConfirm();
			}
		});
	}

	/**
	 * シングルボタン(確定ボタン)だけを持つダイアログの生成と表示をします。
	 *
	 * @param _context 生成したダイアログに設定するContext
	 * @param _body アラートの本文
	 * @param _okBtnLabel OKボタンのテキスト
	 * @param _cancelable ユーザーによる操作でダイアログがキャンセル可能であることの指定
	 * @param _listener リスナー
	 * @return 生成したAlertDialog
	 */
	public static AlertDialog showSimpleAlertDialog(Context _context, String _body, String _okBtnLabel, boolean _cancelable, final SingleBtnAlertDlgListenerWithCancel _listener) {
		// Unlike showSingleBtnAlertDialog, a cancel reaches the caller's own onCancel here instead
		// of being folded into onConfirm.
		return showAlertDialogFull(_context, null, _body, _okBtnLabel, _cancelable, _listener);
	}

	/**
	 * シングルボタン(確定ボタン)だけを持つダイアログの生成と表示をします。
	 *
	 * @param _context 生成したダイアログに設定するContext
	 * @param _title アラートタイトル本文
	 * @param _body アラートメッセージ本文
	 * @param _okBtnLabel OKボタンのテキスト
	 * @param _cancelable ユーザーによる操作でダイアログがキャンセル可能であることの指定
	 * @param _listener リスナー
	 * @return 生成したAlertDialog
	 */
	public static AlertDialog showAlertDialogFull(Context _context, String _title, String _body, String _okBtnLabel, boolean _cancelable, final SingleBtnAlertDlgListenerWithCancel _listener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_context);
		alertBuilder.setTitle(_title);
		alertBuilder.setMessage(_body);
		alertBuilder.setPositiveButton(_okBtnLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (_listener == null) {
					return;
				}
				_listener.onConfirm();
			}
		});
		// setCancelable governs the back key and touches outside the dialog. The cancel listener
		// below fires only when the dialog is canceled, not when the OK button dismisses it.
		alertBuilder.setCancelable(_cancelable);
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface _dialog) {
				if (_listener == null) {
					return;
				}
				_listener.onCancel();
			}
		});
		// Lets back, enter and the D-pad keys through and consumes every other key; see
		// isBlockingKey.
		alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		// show() throws BadTokenException when the window of _context is gone, e.g. an Activity
		// that is already finishing. The method then returns null and registers nothing, so
		// callers must handle a null result.
		try {
			AlertDialog alertDialog = alertBuilder.show();
			// Here only cancelable dialogs join the bulk-cancel registry; the twin and triple
			// variants decide this with _showDelayed instead.
			if (_cancelable) {
				trackedAlertDialogs.put(alertDialog, null);
			}
			trackDialog(alertDialog, _context);
			return alertDialog;
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * ツインボタン(OK・Cancelの選択ボタン)アラートダイアログを作成します
	 *
	 * @param _context	生成したダイアログに設定するContext
	 * @param _message	本文
	 * @param _okButtonText	ボタンの文言
	 * @param _cancelButtonText	Cancelボタンの文言
	 * @param _listener	メニュー選択時に動作させたいメソッドの入った CallBack 型
	 *
	 */
	public static AlertDialog showTwinBtnAlertDialog(Context _context, String _message,
			String _okButtonText, String _cancelButtonText, final TwinBtnAlertDlgListener _listener) {
		// Always cancelable and registered for bulk cancel. A cancel is reported as
		// onResult(false), so the caller cannot tell it apart from the negative button.
		return showTwinBtnAlertDialogWithCancel(_context,
				_message, _okButtonText, _cancelButtonText, true, new TwinBtnAlertDlgListenerWithCancel() {

			@Override
			public void onResult(boolean _result) {
				if (_listener == null) {
					return;
				}
				_listener.onResult(_result);
			}

			@Override
			public void onCancel() {
				onResult(false);
			}
		});
	}

	/* ボタンのある Alert ダイアログを表示する */
	/**
	 * ツインボタン(OK・Cancelの選択ボタン)アラートダイアログを作成します
	 * @param _context	生成したダイアログに設定するContext
	 * @param _message	本文
	 * @param _okButtonText	ボタンの文言
	 * @param _cancelButtonText	Cancelボタンの文言
	 * @param _cancelable ユーザーによる操作でダイアログがキャンセル可能であることの指定
	 * @param _listener	メニュー選択時に動作させたいメソッドの入った CallBack 型
	 */
	public static AlertDialog showTwinBtnAlertDialogWithCancel(Context _context, String _message, String _okButtonText, String _cancelButtonText,
			boolean _cancelable, final TwinBtnAlertDlgListenerWithCancel _listener) {
		// _cancelable is passed for both flags, so a dialog enters trackedAlertDialogs exactly
		// when it is cancelable.
		return showTwinBtnAlertDialogFull(
				_context, _message, _okButtonText, _cancelButtonText, _cancelable, _cancelable,
				_listener);
	}

	/**
	 * Follows the same flow as showAlertDialogFull with two buttons: positive gives
	 * onResult(true), negative gives onResult(false) and a cancel gives onCancel(). _showDelayed
	 * alone decides bulk-cancel registration, independent of _cancelable.
	 */
	public static AlertDialog showTwinBtnAlertDialogFull(Context _context, String _message, String _okButtonText, String _cancelButtonText,
			boolean _cancelable, boolean _showDelayed, final TwinBtnAlertDlgListenerWithCancel _listener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_context);
		alertBuilder.setMessage(_message);
		alertBuilder.setPositiveButton(_okButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (_listener == null) {
					return;
				}
				_listener.onResult(true);
			}
		});
		alertBuilder.setNegativeButton(_cancelButtonText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (_listener == null) {
					return;
				}
				_listener.onResult(false);
			}
		});
		/* Back キーでキャンセル可能かを設定する */
		alertBuilder.setCancelable(_cancelable);
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface _dialog) {
				if (_listener == null) {
					return;
				}
				_listener.onCancel();
			}
		});
		alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		// If show() throws BadTokenException, the dialog is neither shown nor tracked, and null is
		// returned.
		try {
			AlertDialog alertDialog = alertBuilder.show();
			if (_showDelayed) {
				trackedAlertDialogs.put(alertDialog, null);
			}
			trackDialog(alertDialog, _context);
			return alertDialog;
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * トリプルボタンアラートダイアログを作成します。
	 * @param _context 生成したダイアログに設定するContext
	 * @param _message メッセージ本文
	 * @param _positiveBtnLabel 肯定ボタンのラベル
	 * @param _neutralBtnLabel 中立ボタンのラベル
	 * @param _negativeBtnLabel 否定ボタンのラベル
	 * @param _cancelable ユーザーによるダイアログのキャンセルを可能にするかどうかの指定
	 * @param _showDelayed true のとき、一括キャンセルの対象として登録する
	 * @param _listener ダイアログ結果を通知するリスナー
	 * @return 生成したダイアログ
	 */
	public static AlertDialog showTripleBtnAlertDialog(Context _context,
			String _message, String _positiveBtnLabel, String _neutralBtnLabel, String _negativeBtnLabel,
			boolean _cancelable, boolean _showDelayed, final TripleBtnAlertDlgListenerWithCancel _listener) {
		// Each button reaches exactly one listener method; a cancel goes to onCancel and never to
		// onNegative. Registration for bulk cancel depends on _showDelayed, as in the twin
		// version.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(_context);
		alertBuilder.setMessage(_message);
		alertBuilder.setPositiveButton(_positiveBtnLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (_listener == null) {
					return;
				}
				_listener.onPositive();
			}
		});
		alertBuilder.setNeutralButton(_neutralBtnLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (_listener == null) {
					return;
				}
				_listener.onNeutral();
			}
		});
		alertBuilder.setNegativeButton(_negativeBtnLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface _dialog, int _which) {
				if (_listener == null) {
					return;
				}
				_listener.onNegative();
			}
		});

		/* Back キーでキャンセル可能かを設定する */
		alertBuilder.setCancelable(_cancelable);
		alertBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (_listener == null) {
					return;
				}
				_listener.onCancel();
			}
		});
		alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});


		try {
			AlertDialog alertDialog = alertBuilder.show();
			if (_showDelayed) {
				trackedAlertDialogs.put(alertDialog, null);
			}
			trackDialog(alertDialog, _context);
			return alertDialog;
		} catch (WindowManager.BadTokenException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * バージョンアップを促すダイアログを表示します。
	 * 既に表示中の場合は listener を alertListeners に加え、表示中のダイアログを返します。
	 *
	 * @param _context ダイアログのContext
	 * @param _listener alertListenersに加えるlistener
	 * @return 表示しようとしたアラートダイアログ
	 */
	public static AlertDialog showVersionUpDialog( final Context _context, final SingleBtnAlertDlgListener _listener) {

		/* ダイアログが連続で出ないように既に表示されているならそのまま、閉じていたなら新たに
		 * 表示する */
		if (isAlertDialogClosed() == false) {

			// A caller that arrives while the dialog is up is only queued; it is notified when
			// that existing dialog is confirmed.
			if (_listener != null) {
				alertListeners.add(_listener);
			}

			// Returns the dialog already showing rather than a new one.
			return alertDialogRef.get();
		}

		// On confirm, every queued listener is notified and the queue is emptied first; only then
		// does the store search for this package open.
		final VersionUpDialog.BtnAlertDlgListener listener = new VersionUpDialog.BtnAlertDlgListener() {

			@Override
			public void onConfirm() {
				/* 保持しているリスナに通知し、参照を消す */
				clearAndNotifyListeners(alertDialogRef, alertListeners);

				/* 自身のパッケージ名を取得、変数に保持 */
				String packageName = _context.getPackageName();

				/* PlayStoreのこのソフトのページを呼び出す URIを作成する */
				Uri uri = Uri.parse( "market://search?q=pname:" + packageName);

				/* ACTION_VIEWと上記のURIでこれを開くIntentを作成し、実行 */
				Intent search = new Intent(Intent.ACTION_VIEW, uri);
				// Needed because _context need not be an Activity, and starting an activity from a
				// non-Activity context requires a new task.
				search.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				_context.startActivity(search);
			}
		};

		/* バージョンアップが必要であることを示すダイアログを生成、表示する */
		final VersionUpDialog alertDialog = new VersionUpDialog(_context, latestVersion, listener);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		// Tracked before show() so dismissDialogsOf can close it by context. The weak reference is
		// set only after show() returns, and a BadTokenException from show() is not caught in this
		// method.
		trackDialog(alertDialog, _context);
		alertDialog.show();
		alertDialogRef = new WeakReference<>(alertDialog);

		/* リスナを加える */
		if (_listener != null) {
			// alertListeners is not emptied when a new dialog opens. Entries left from an earlier
			// dialog that closed without a confirm are therefore still queued and are notified
			// together with this caller.
			alertListeners.add(_listener);
		}
		return alertDialog;
	}

	/**
	 * 参照を消し、listeners の各リスナに通知した後、listeners を空にします。
	 * @param wr AlertDialog の WeakReference
	 * @param listeners SingleBtnAlertDlgListeners
	 */
	public static void clearAndNotifyListeners(WeakReference<AlertDialog> wr, ArrayList<SingleBtnAlertDlgListener> listeners) {
		// Clearing the reference first makes isAlertDialogClosed and isMaintenanceDialogShowing
		// report no dialog while the listeners run.
		wr.clear();
		// Listeners run in the order they were added. The list is emptied only after all of them
		// return, so if one throws, the rest are skipped and stay queued.
		for (SingleBtnAlertDlgListener listener : listeners) {
			listener.onConfirm();
		}
		listeners.clear();
	}

	/**
	 * alertDialogRef のダイアログが今、閉じているかを返します。
	 * @return 今、alertDialogRefが閉じている場合true、そうでない場合false
	 */
	public static boolean isAlertDialogClosed() {
		// Counts the dialog as closed when the reference was never set, has been cleared or
		// collected, or the dialog is no longer showing. A dialog dismissed without a confirm
		// therefore lets the next call build a new one.
		if (alertDialogRef.get() == null || alertDialogRef.isEnqueued() || !alertDialogRef.get().isShowing()) {
			return true;
		}
		return false;
	}

	/**
	 * Adds the shared key filter to a dialog built elsewhere and returns that same dialog so the
	 * call can be chained.
	 */
	public static Dialog applyKeyListener(Dialog _dialog) {
		_dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		return _dialog;
	}

	/**
	 * ダイアログの幅を画面の短辺の90%にします。
	 * @param _context Context オブジェクト
	 * @param _window ダイアログのWindow
	 */
	public static void resizeWindowToScreen(Context _context, Window _window) {
		WindowManager wm = (WindowManager)_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		/* 現在の端末の画面サイズを取得 */
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		// The width comes from the shorter side of the display: a 1920x1080 landscape screen gives
		// (int)(1080 * 0.9) = 972. Passing MATCH_PARENT as the height leaves the current height
		// unchanged, because setWindowSize reads -1 as keep.
		int dWidth = display.getWidth();
		int dHeight = display.getHeight();
		/* 画面の90%のサイズにダイアログのサイズを制限 */
		if (dWidth > dHeight) {
			setWindowSize(_window, (int)(dHeight * 0.9f), WindowManager.LayoutParams.MATCH_PARENT);
		}
		else {
			setWindowSize(_window, (int)(dWidth * 0.9f), WindowManager.LayoutParams.MATCH_PARENT);
		}
	}

	/* -1 を指定した辺は変更しない */
	public static void setWindowSize(Window _window, int _width, int _height) {
		// WindowManager.LayoutParams.MATCH_PARENT equals -1, which is why it serves as the keep
		// value; as a result this method can never set a side to MATCH_PARENT.
		WindowManager.LayoutParams params = _window.getAttributes();
		if (_height != WindowManager.LayoutParams.MATCH_PARENT) {
			params.height = _height;
		}
		if (_width != WindowManager.LayoutParams.MATCH_PARENT) {
			params.width = _width;
		}
		// Writing the params back is what applies the new size to the window.
		_window.setAttributes(params);
	}

	/**
	 * インジケーター(プログレス)ダイアログです。
	 *
	 * @param _context
	 * @return
	 */
	@Deprecated
	public static ProgressDialog createProgressDialog(Context _context) {
		// Returned unshown and with no message; the caller sets it up and shows it.
		ProgressDialog progDialog = new ProgressDialog(_context);
		progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		trackDialog(progDialog, _context);
		return progDialog;
	}

	/**
	 * インジケーター(プログレス)ダイアログです。
	 *
	 * @param _context
	 * @param _message
	 * @param _cancelable		 {@link ProgressDialog#setCancelable(boolean)} のパラメーターです。trueの場合はキャンセルボタンも表示します。
	 * @return
	 */
	public static ProgressDialog createProgressDialogWithMessage(Context _context, String _message, boolean _cancelable, DialogInterface.OnCancelListener _callback) {
		ProgressDialog progDialog = new ProgressDialog(_context);
		progDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		progDialog.setMessage(_message);
		progDialog.setCancelable(_cancelable);
		progDialog.setOnCancelListener(_callback);
		// The extra button calls cancel(), so pressing it runs _callback just as the back key does
		// on a cancelable dialog.
		if (_cancelable) {
			progDialog.setButton2(_context.getString(R.string.MGV_DLG_LABEL_CANCEL), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface _dialog, int _which) {
					_dialog.cancel();
				}
			});
		}
		// Returned without being shown.
		trackDialog(progDialog, _context);
		return progDialog;
	}

	public static boolean isMaintenanceDialogShowing() {
		// The inverse of isAlertDialogClosed, applied to the maintenance dialog reference.
		return maintenanceDialogRef.get() != null && !maintenanceDialogRef.isEnqueued() && maintenanceDialogRef.get().isShowing();
	}

	/**
	 * ローディングダイアログを生成します。
	 * @param _context 作成されたダイアログに関連づけるContext（例: {@link android.app.Activity}）
	 * @return 生成したダイアログ
	 */
	public static Dialog createLoadingDialog(Context _context) {
		// Not cancelable, not tracked and without the key filter, so dismissDialogsOf does not
		// close it; the caller shows and dismisses it.
		Dialog dialog = new Dialog(_context);
		// requestWindowFeature must come before setContentView, otherwise Android throws.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		dialog.setContentView(R.layout.series_screen_progress);
		dialog.setCancelable(false);
		return dialog;
	}

	/**
	 * ダイアログを生成元 Context のハッシュ値と共に管理します
	 *
	 * @param _dialog TrackするDialog
	 */
	public static void trackDialog(Dialog _dialog, Context _context) {
		// Only the hash of the Context is stored, so the map never holds the Context itself. The
		// WeakHashMap drops a dialog's entry once the dialog is garbage collected.
		Integer dialogHash = new Integer(_context.hashCode());
		dialogContextHashes.put(_dialog, dialogHash);
	}

	/**
	 * 指定したContextに関連づいたダイアログをすべて閉じます。
	 *
	 * @param _context 閉じるダイアログに関連づいたContext
	 */
	public static void dismissDialogsOf(Context _context) {
		int contextHash = _context.hashCode();
		// The loop runs over a copy of the keys. The copy holds each dialog strongly, so its entry
		// cannot vanish before the get() below, and dismiss callbacks that track new dialogs do
		// not disturb the iteration.
		for (Dialog dialog : new HashSet<Dialog>(dialogContextHashes.keySet())) {
			if (!dialog.isShowing()) continue;
			// Dialogs of another context and dialogs already hidden are left alone; the match is
			// made by hash value only.
			if (contextHash != dialogContextHashes.get(dialog)) continue;
			dialog.dismiss();
		}
	}

	/**
	 * アプリを終了させます。
	 *
	 * @param _context 終了させたいプロセスのActivity
	 */
	public static void exitApp(Context _context) {
		// _context must be an Activity, or the cast throws ClassCastException. Nothing after
		// killProcess runs, because the current process ends there.
		Activity sendActivity = (Activity)_context;
		/* 同じタスク内の Activity をすべて終了する */
		sendActivity.finishAffinity();
		/* アプリを完全に終了させる */
		Process.killProcess(Process.myPid());
	}

	public static CoinConsumptionDialog showCoinConsumptionDialog(CoinConsumptionDialog.Builder _builder) {
		// Copies the builder's fields into the fragment arguments, with priceCoinText always put
		// as null. The listener is set on the fragment field directly rather than through the
		// bundle.
		Bundle bundle = new Bundle();
		bundle.putString("episodeNumber", _builder.episodeNumber);
		bundle.putString("subtitle", _builder.subtitle);
		bundle.putString("dialogTitle", _builder.dialogTitle);
		bundle.putString("priceCoinText", null);
		bundle.putString("ownCoinText", _builder.ownCoinText);
		bundle.putString("ownCoinValue", _builder.ownCoinValue);
		bundle.putString("positiveButtonText", _builder.positiveButtonText);
		bundle.putString("negativeButtonText", _builder.negativeButtonText);
		bundle.putInt("dialogAnimationResourcesId", _builder.animationResourcesId);
		bundle.putBoolean("isEpisode", _builder.isEpisode);
		CoinConsumptionDialog dialog = new CoinConsumptionDialog();
		dialog.setArguments(bundle);
		dialog.listener = _builder.listener;
		// commitAllowingStateLoss lets the add go through even after the activity has saved its
		// state. The commit runs later, so the returned fragment may not be attached yet.
		FragmentTransaction transaction = _builder.activity.getFragmentManager().beginTransaction();
		transaction.add(dialog, null);
		transaction.commitAllowingStateLoss();
		return dialog;
	}

	/**
	 * Shows the fragment with no tag; each call adds a separate instance.
	 */
	public static CoinLackDialog showCoinLackDialog(Activity _activity, CoinLackDialog.CoinLackDialogClickListener _listener) {
		CoinLackDialog dialog = new CoinLackDialog();
		dialog.clickListener = _listener;
		dialog.show(_activity.getFragmentManager(), null);
		return dialog;
	}

	/**
	 * メンテナンス中であることを示すダイアログを表示します。
	 * 既に表示済みの場合は listener を maintenanceListeners に加え、そのダイアログを返します。
	 * ボタンが押されるとアプリを終了します。
	 *
	 * @param _context ダイアログのContext
	 * @param _listener maintenanceListenersに加えるlistener
	 * @return AlertDialog 表示されようとしたダイアログ
	 */
	public static AlertDialog showMaintenanceDialog(final Context _context, final SingleBtnAlertDlgListener _listener) {

		/* 既にメンテナンスダイアログを表示済みかを調べる */
		if (isMaintenanceDialogShowing()) {
			// Only a dialog that is still showing counts as displayed; a dismissed one is
			// replaced by a new dialog.
			Log.e("PUBLIS", ">>>> MGDialogManager#showMaintenanceModeDialog::skip showing because dialog has already been displayed.");
			// The caller is queued and notified when the showing dialog's button is pressed.
			if (_listener != null) {
				maintenanceListeners.add(_listener);
			}

			return maintenanceDialogRef.get();
		}

		/* 新たに表示するので既に残っているリスナーを消す */
		maintenanceListeners.clear();
		// Listeners left from a dialog that closed without its button were dropped just above, so
		// only this caller is queued for the new dialog.
		if (_listener != null) {
			maintenanceListeners.add(_listener);
		}

		// The button notifies the queued listeners before exitApp, because exitApp finishes the
		// task's activities and kills the process; _context must therefore be an Activity.
		final MaintenanceDialog.BtnAlertDlgListener listener = new MaintenanceDialog.BtnAlertDlgListener() {

			@Override
			public void onFinish() {
				/* ボタンを押されたら、保持しているリスナに通知し、参照を消す */
				clearAndNotifyListeners(maintenanceDialogRef, maintenanceListeners);
				exitApp(_context);
			}
		};

		/* メンテナンス中であることを示すダイアログを生成、表示する */
		final MaintenanceDialog alertDialog = new MaintenanceDialog(_context, latestVersion, "https://notice.example/notice/app.json", listener);
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		trackDialog(alertDialog, _context);
		alertDialog.show();
		// Set after show(), so isMaintenanceDialogShowing sees the new dialog from here on.
		maintenanceDialogRef = new WeakReference<>(alertDialog);
		return alertDialog;
	}

	/**
	 * Maps _errorCode to a one-button alert. 0 shows nothing and returns null, while the
	 * version-up and maintenance codes reuse those single-instance dialogs. Every other code shows
	 * a cancelable alert whose cancel is reported as onConfirm.
	 */
	public static AlertDialog showDownloadErrorDialog(final Context _context, final int _errorCode, final SingleBtnAlertDlgListener _listener) {

		String alertMessage;
		String okButtonText = _context.getString(R.string.reader_ok);

		/* エラーでない場合は表示するダイアログがない */
		if (_errorCode == 0) {
			return null;
		}
		/* バージョンアップが必要な場合 */
		if (_errorCode == -17) {
			return showVersionUpDialog(_context, _listener);
		}
		/* メンテナンス中の場合 */
		if (_errorCode == -24) {
			return showMaintenanceDialog(_context, _listener);
		}

		// Example: -1000 picks the disk-full string, while a code with no branch, such as -2,
		// falls through to the generic download error.
		if (_errorCode == -7) {
			/* キャンセルのダイアログのメッセージを表示する */
			alertMessage = _context.getString(R.string.contents_downloading_cancel);
		}
		else if (_errorCode == -1000) {
			/* ストレージの空き容量不足 */
			alertMessage = _context.getString(R.string.contents_downloading_error_when_diskfull);
		}
		else if (_errorCode == -1001) {
			/* 書き込み失敗 */
			alertMessage = _context.getString(R.string.contents_downloading_error_when_writefailed);
		}
		else if (_errorCode == -14) {
			/* コンテンツIDの不一致 */
			alertMessage = _context.getString(R.string.contents_downloading_error_when_contentsId_unmatch);
		}
		else if (_errorCode == -15) {
			/* サーバーエラー */
			alertMessage = _context.getString(R.string.MGV_DLG_MSG_SERVERERROR);
		}
		else if (_errorCode == -25) {
			/* 未ログイン */
			alertMessage = _context.getString(R.string.contents_downloading_error_not_signin);
		}
		else {
			/* その他のエラー */
			alertMessage = _context.getString(R.string.contents_downloading_error);
		}

		MGConnectionManager.getErrorDetail(_errorCode);
		SingleBtnAlertDlgListenerWithCancel listener = new SingleBtnAlertDlgListenerWithCancel() {

			@Override
			public void onConfirm() {
				if (_listener == null) {
					return;
				}
				_listener.onConfirm();
			}

			@Override
			public void onCancel() {
				onConfirm();
			}
		};

		// The message carries no error detail, unlike showDownloadConnectionErrorDialog; null
		// comes back if the alert could not be shown.
		return showAlertDialogFull(_context, null, alertMessage, okButtonText, true, listener);
	}

	/**
	 * ダウンロード時の接続エラーダイアログを表示します。
	 * ダイアログを表示できなかった場合は {@link SingleBtnAlertDlgListenerForDLConnectionErrorDlg#onError()} を呼び出します。
	 *
	 * @param _context 作成されたダイアログに関連づけるActivity
	 * @param _errorCode 接続エラーコード
	 * @param _listener リスナー
	 * @return ダイアログの表示処理を行った場合 true
	 */
	public static boolean showDownloadConnectionErrorDialog(final Context _context, final int _errorCode, final SingleBtnAlertDlgListenerForDLConnectionErrorDlg _listener) {

		/* エラーでない場合は表示するダイアログがない */
		if (_errorCode == 0) {
			return false;
		}
		/* バージョンアップが必要な場合 */
		if (_errorCode == -17) {
			// Returns true whenever a dialog comes back, whether new or already showing.
			return showVersionUpDialog(_context, _listener) != null;
		}
		/* メンテナンス中の場合 */
		if (_errorCode == -24) {
			return showMaintenanceDialog(_context, _listener) != null;
		}

		int errorStringId;
		/* エラーコード 5 とキャンセル(-7)ではダイアログを表示しない */
		boolean returner = (_errorCode == 5 || _errorCode == -7);

		// Returning false tells the caller that no dialog was started for these codes.
		if (returner) {
			return false;
		}

		// Unlike showDownloadErrorDialog, -14 has no branch here and gets the generic message.
		if (_errorCode == -1000) {
			/* ストレージの空き容量不足 */
			errorStringId = R.string.contents_downloading_error_when_diskfull;
		}
		else if (_errorCode == -1001) {
			/* 書き込み失敗 */
			errorStringId = R.string.contents_downloading_error_when_writefailed;
		}
		else if (_errorCode == -15) {
			/* サーバーエラー */
			errorStringId = R.string.MGV_DLG_MSG_SERVERERROR;
		}
		else if (_errorCode == -25) {
			/* 未ログイン */
			errorStringId = R.string.contents_downloading_error_not_signin;
		}
		else {
			/* その他のエラー */
			errorStringId = R.string.contents_downloading_error;
		}

		// Appends the detail for the code in parentheses: a message "Server error" with detail "X"
		// becomes "Server error(X)".
		String alertMessage = formatErrorMessage(_context.getString(errorStringId), _errorCode);
		SingleBtnAlertDlgListenerWithCancel callback = new SingleBtnAlertDlgListenerWithCancel() {
			@Override
			public void onConfirm() {
				if (_listener == null) {
					return;
				}
				_listener.onConfirm();
			}

			@Override
			public void onCancel() {
				onConfirm();
			}
		};
		// onError tells the caller that no alert appeared; the return value stays true in either
		// case.
		AlertDialog resultDialog = showAlertDialogFull(_context, null, alertMessage, _context.getString(R.string.MGV_DLG_LABEL_OK), true, callback);
		if (resultDialog == null && _listener != null) {
			_listener.onError();
		}
		return true;
	}


	/**
	 * 第1引数で渡されたメッセージに、第2引数で渡された詳細を括弧付きで連結して返す。
	 *
	 * @param _message 表示したいエラーメッセージ
	 * @param _detail 連結する詳細
	 * @return エラーメッセージ
	 */
	public static String formatMessageWithDetail(String _message, String _detail) {
		// No space goes before the parenthesis, and a null _detail is appended as the text null,
		// as StringBuilder.append does.
		StringBuilder builder = new StringBuilder(_message);
		builder.append("(").append(_detail).append(")");
		return builder.toString();
	}

	/**
	 * エラーメッセージにエラーコードの詳細を連結して返す。
	 *
	 * @param _message 表示したいエラーメッセージ
	 * @return 「表示したいエラーメッセージ(詳細)」形式のエラーメッセージ
	 */
	public static String formatErrorMessage(String _message, int errorCode) {
		// The detail text comes from MGConnectionManager.getErrorDetail for the given code.
		return formatMessageWithDetail(_message, MGConnectionManager.getErrorDetail(errorCode));
	}

	/* Back・Enter・十字キー以外のキー入力を消費する */
	public static boolean isBlockingKey(int _keyCode) {
		// Returning true from an OnKeyListener marks the event as handled, so a key such as search
		// is swallowed. Back, enter and the D-pad still reach the dialog, which lets back cancel a
		// cancelable one.
		switch (_keyCode) {
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BACK:
				return false;
			default:
				return true;
		}
	}

	/**
	 * シングルボタンアラートダイアログのリスナに、ダイアログ表示失敗の通知を加えたリスナです。
	 */
	public interface SingleBtnAlertDlgListenerForDLConnectionErrorDlg extends SingleBtnAlertDlgListener {

		/**
		 * Called when the connection error alert could not be shown.
		 */
		void onError();
	}

	/**
	 * インジケーター(プログレス)ダイアログを表示します。
	 *
	 * @param _title 未使用
	 * @param _message ダイアログに表示するメッセージ
	 * @param _update すでにダイアログ表示中の場合にメッセージを更新するか否かの指定。
	 */
	public void showProgressDialog(String _title, String _message, boolean _update) {
		// Only the field decides whether a dialog exists. One dismissed elsewhere, for example by
		// dismissDialogsOf, keeps the field set, so later calls just update its message or return.
		if (progressDialog != null) {
			if (_update) {
				// The title is cleared as well; _title is never used.
				progressDialog.setTitle(null);
				progressDialog.setMessage(_message);
			}
			return;
		}

		// Built with this instance's context, not cancelable, and tracked under that context.
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle(null);
		progressDialog.setMessage(_message);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMax(100);
		progressDialog.incrementProgressBy(30);
		progressDialog.incrementSecondaryProgressBy(70);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(false);
		progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface _dialog, int _keyCode, KeyEvent _event) {
				return isBlockingKey(_keyCode);
			}
		});
		trackDialog(progressDialog, context);
		progressDialog.show();
	}

	/**
	 * プログレスダイアログを破棄します。
	 */
	public void dismissProgressDialog() {
		// Clearing the field lets the next showProgressDialog build a fresh dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}
}
