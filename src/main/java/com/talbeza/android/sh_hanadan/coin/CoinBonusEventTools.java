/*
 * Runs the client side of bonus coin events. showProgress shows a full-screen progress dialog and
 * asks CoinManager to record a custom event. Its callback then opens a result, network error or
 * HTTP error dialog according to the response. fetchReadingBonus records a reading event on a
 * thread pool and reports the outcome as a toast at the top of the screen, adding a dialog when no
 * coins were paid. The shared instance keeps one result dialog, one progress dialog and one toast
 * in fields that later calls check. Observers are notified when the user confirms a successful or
 * already-received result, or cancels a dialog.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.CoinHistory;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.util.List;
import java.util.Objects;
import java.util.Observable;

public class CoinBonusEventTools extends Observable {

	/**
	 * Eager instance returned by getInstance; callers that use it share one result-dialog slot,
	 * one progress dialog and one toast.
	 */
	public static final CoinBonusEventTools instance = new CoinBonusEventTools();

	public static CoinBonusEventTools getInstance() {
		return instance;
	}

	public volatile long lastRequestTime = -1;


	/**
	 * Set by showProgress when a request starts on a live activity, and dismissed and cleared when
	 * the CoinManager callback arrives.
	 */
	public BonusEventProgressDialog progressDialog = null;

	/**
	 * The single result-dialog slot: showResultDialog builds nothing while this is non-null, and
	 * the dismiss listener attached there empties it through dismissDialog.
	 */
	public Dialog dialog = null;


	public static class LoginEventGetBonusDialog extends Dialog {
		protected LoginEventGetBonusDialog(){
			super(null);
		}
	}

	public static class InstallEventGetBonusDialog extends Dialog {
		protected InstallEventGetBonusDialog(){
			super(null);
		}
	}

	/**
	 * Bound to the main looper, so the "already running" reply reaches the listener on the main
	 * thread after showProgress has returned, not inside the call.
	 */
	public final Handler handler = new Handler(Looper.getMainLooper());


	/**
	 * Last reading-bonus toast, kept so that the next one can cancel it.
	 */
	public Toast toast = null;

	/**
	 * Observable calls no observer unless the changed flag is set first, so setChanged must come
	 * before notifyObservers; observers run on the calling thread.
	 */
	public static void broadcastChange(final CoinBonusEventTools b) {
		b.setChanged();
		b.notifyObservers();
		b.clearChanged();
	}

	public void reset() {
	}


	/**
	 * Reports false in every case.
	 */
	public boolean isCoinBonusEnabled() {
		return false;
	}

	/**
	 * Dismisses only a dialog still on screen but always empties the slot. This lets it run from
	 * the dialog's own dismiss listener without dismissing twice.
	 */
	public static void dismissDialog(final CoinBonusEventTools tools) {
		if (tools.dialog != null) {
			if (tools.dialog.isShowing()) {
				tools.dialog.dismiss();
			}
			tools.dialog = null;
		}
	}

	/**
	 * Starts a request only when no progress or result dialog is showing and no maintenance or
	 * other alert dialog is open. Otherwise the listener, if any, receives
	 * RESULT_FAILED_ALREADY_RUNNING_PROCESS with code -7 on the main thread. When a reply arrives,
	 * the listener is wrapped in a runnable and handed to the dialog that is shown.
	 */
	public void showProgress(
			final Activity                                         activity,
			CoinManager                                            manager,
			final MGDatabaseManager                                databaseManager,
			final String                                           eventId,
			final String                                           eventName,
			final CoinManager.NotificationForBonusCoinListener     listener) {

		if ((progressDialog == null ? true : !progressDialog.isShowing()) &&
				(dialog == null ? true : !dialog.isShowing()) &&
				!MGDialogManager.isMaintenanceDialogShowing() &&
				MGDialogManager.isAlertDialogClosed()) {

			// A finishing activity gets no progress dialog, but the request is still sent below.
			if (activity.isFinishing()) {
				Log.w("PUBLIS", "CoinBonusEventTools::showProgress() Activity is finishing");
			} else if (progressDialog == null) {
				progressDialog = new BonusEventProgressDialog(activity);
				// Full-screen and neither cancelable nor closable by an outside touch, so the user
				// cannot remove it; only the callback below dismisses it.
				progressDialog.getWindow().setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setCancelable(false);
				progressDialog.show();
			}

			manager.notifyTheCompletionOfCustomEvent(eventId,
					eventName, new CoinManager.NotificationForBonusCoinListener() {

				@Override
				public void onBonusCoin(final CoinManager.CoinManagerResponse response,
				                        final CoinInfo info,
				                        final List<CoinHistory> histories) {
					// Removed first, so a later showProgress call passes its showing check and the
					// result dialog does not open over the progress overlay.
					if (progressDialog != null) {
						progressDialog.dismiss();
						progressDialog = null;
					}

					// Lets each dialog path call the caller's listener later; it does nothing when
					// the caller passed null.
					Runnable notifyListener = new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.onBonusCoin(response, info, histories);
							}

						}
					};

					switch (response.result) {
						case RESULT_OK: {

							// A success for this fixed event id stores
							// ALREADY_GET_INSTALL_BONUS_COIN and gets the install message below,
							// not the generic one.
							if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
								if (databaseManager != null) {
									databaseManager.savePreferenceString("ALREADY_GET_INSTALL_BONUS_COIN", "TRUE");
								}

							}

							DebugCoinUtils.describeCoinHistory(response, info, histories);

							CharSequence message;
							if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
								int freeCoin = 0;
								// Only histories whose event token matches the event id are
								// counted. Example: histories paying 100 for this event and 50 for
								// another give freeCoin 100.
								for (CoinHistory r : histories) {
									if (eventId.equals(r.getEvent().getEventIdToken())) {
										freeCoin += r.toCoinInfo().payBonusCoin;
									}
								}
								// The install message is shown as the other events' messages are; its OK runs the listener.
								message = activity.getString(R.string.events_get_coin_completion_initial_install_message,
										StringUtils.formatInt(freeCoin));
								showResultDialog(activity, message.toString(), false, notifyListener, response);
							} else {
								// Here every history counts. Example: histories of 30 and 20 give
								// 50 and the get-coin message; a total of 0 selects the no-coin
								// message.
								int payCoin = sumCoins(histories);
								if (payCoin > 0) {
									message = activity.getString(R.string.events_get_coin_completion_get_coin_message,
											StringUtils.formatInt(payCoin));
								} else {
									message = activity.getString(R.string.events_get_coin_completion_non_get_coin_message);
								}
								showResultDialog(activity, message.toString(), false, notifyListener, response);
								// Only events other than the fixed install id are reported to
								// analytics and the in-app event tracker, with the summed coins as
								// the value.
								AnalyticsConfig.action.trackEventDetailed("news",
										"campaign_bonus_coin",
										"get_coin", eventId,
										eventName, String.valueOf(payCoin),
										null);

								MGAFInAppEventManager.getInstance(activity).trackAppsFlyerEvent(
										"flower_get",
										"event_id",
										eventId);
							}

							// Runs for every successful event, the install event included, and
							// copies the free and paid totals from info into analytics custom
							// dimensions. It therefore needs a non-null info on RESULT_OK.
							String bonusCoinValue = String.valueOf(info.getFreeTotal());
							String purchaseCoinValue = String.valueOf(info.getPayTotal());
							AnalyticsConfig.AnalyticsActionInterface action = AnalyticsConfig.action;
							action.setCustomDimension(
									AnalyticsConfig.CustomDimensionIndex.BONUS_FLOWER.index, bonusCoinValue);
							action.setCustomDimension(
									AnalyticsConfig.CustomDimensionIndex.PURCHASE_FLOWER.index, purchaseCoinValue);
							break;
						}

						case RESULT_FAILED_OFFLINE: {
							showNetworkErrorDialog(CoinBonusEventTools.this, activity, eventId, notifyListener, response);
							break;
						}

						// Every result other than OK and offline is handled as an HTTP error and
						// dispatched on response.code.
						default: {
							showHttpErrorDialog(CoinBonusEventTools.this, activity, databaseManager,
									eventId, notifyListener, response);
							break;
						}
					}
				}
			});

		} else {
			// When no listener was given, a refused call leaves no trace.
			if (listener != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						listener.onBonusCoin(new CoinManager.CoinManagerResponse(CoinManager.CoinManagerResult.RESULT_FAILED_ALREADY_RUNNING_PROCESS, -7), null, null);
					}
				});
			}
		}
	}

	/**
	 * Adds the payBonusCoin of each history's CoinInfo. An empty list gives 0, and a null list
	 * throws NullPointerException from the for-each loop.
	 */
	public final int sumCoins(final List<CoinHistory> result) {
		int payCoin = 0;
		for (CoinHistory r : result) {
			CoinInfo c = r.toCoinInfo();
			payCoin += c.payBonusCoin;
		}	
		return payCoin;
	}

	/**
	 * For the fixed install event id, the error dialog can only be closed with OK. Other events
	 * also get Cancel and back-key cancel, which notify observers but skip notifyListener.
	 */
	public static void showNetworkErrorDialog(final CoinBonusEventTools tools,
	                                           final Activity              activity,
	                                           final String                eventId,
	                                           final Runnable              notifyListener,
											   final CoinManager.CoinManagerResponse response) {
		final String message = activity.getString(R.string.events_get_coin_network_error_message);

		if (eventId != null && eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
			tools.showResultDialog(activity, message, false, notifyListener,
					response);
		} else {
			tools.showResultDialog(activity, message, true, notifyListener, response);
		}
	}

	/**
	 * Chooses the reaction from response.code, so response must be non-null; db, eventId and
	 * notifyListener may each be null.
	 */
	public static void showHttpErrorDialog(final CoinBonusEventTools tools,
											 final Activity            activity,
	                                         final MGDatabaseManager   db,
	                                         final String              eventId,
	                                         final Runnable            notifyListener,
											 final CoinManager.CoinManagerResponse response) {

		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::showHttpErrorDialog() Activity is finishing.");
			return;
		}

		String message = null;

		switch(response.code) {
			// already received
			case -29:
				// For the fixed install id, an already-received reply is recorded like a success
				// and the listener runs at once, with no dialog; any other event gets the
				// already-received message.
				if (eventId != null &&
						eventId.equals("KtXh8LMjn9oEY2nFeU3")) {
					if (db != null) {
						db.savePreferenceString(
								"ALREADY_GET_INSTALL_BONUS_COIN", "TRUE");
					}
					if (notifyListener != null) {
						notifyListener.run();
					}
				} else {
					message = activity.getString(R.string.events_get_coin_already_received_message);
					tools.showResultDialog(activity, message, false, notifyListener, response);
				}
				break;

			case -24:
				// The listener runs only when the maintenance dialog is confirmed.
				MGDialogManager.showMaintenanceDialog(activity, new MGDialogManager.SingleBtnAlertDlgListener() {

					@Override
					public void onConfirm() {
						if (notifyListener != null) {
							notifyListener.run();
						}
					}
				});
				break;

			case -17:
				// The version-up dialog is given no callback, so notifyListener does not run on
				// this path.
				MGDialogManager.showVersionUpDialog(activity, null);
				break;

			default:
				// Codes not listed fall through to MGConnectionManager.errorCodeToString.
				int code = response.code;
				// Maps the error code to the code shown to the user.
				String errorCodeString = code == -26 ? "418"
						: code == -27 ? "419"
						: code == -28 ? "421"
						: code == -29 ? "422"
						: code == -30 ? "012"
						: code == -44 ? "013"
						: code == -31 ? "403"
						: code == -32 ? "405"
						: code == -33 ? "423"
						: code == -34 ? "424"
						: code == -35 ? "425"
						: code == -36 ? "426"
						: code == -37 ? "502"
						: MGConnectionManager.errorCodeToString(code);
				// Example: code -31 becomes "403" and is formatted into the connection error text,
				// which is shown in an OK-only dialog.
				message = activity.getString(R.string.events_get_coin_connection_error_message, errorCodeString);
				tools.showResultDialog(activity, message, false, notifyListener, response);
				break;
		}
	}
	/**
	 * Does nothing while a maintenance or other alert dialog is open. Success and code -29 lead to
	 * the reading toast, and offline failures are ignored. Codes -24 and -17 go to
	 * showHttpErrorDialog, and other errors show nothing.
	 */
	public void fetchReadingBonus(
			final Activity activity, CoinManager manager, final String eventId) {

		if (MGDialogManager.isMaintenanceDialogShowing() ||
				!MGDialogManager.isAlertDialogClosed()) {
			return;
		}

		CoinManager.NotificationForBonusCoinListener listener = new CoinManager.NotificationForBonusCoinListener() {

			@Override
			public void onBonusCoin(final CoinManager.CoinManagerResponse response,
									final CoinInfo info,
									final List<CoinHistory> histories) {

				switch (response.result) {
					case RESULT_OK: {
						showReadingBonusMessage(CoinBonusEventTools.this, activity, response,
								histories);

						break;
					}
					case RESULT_FAILED_OFFLINE: {
						break;
					}
					default: {
						switch (response.code) {
							case -29: {
								showReadingBonusMessage(CoinBonusEventTools.this, activity, response,
										histories);
								break;
							}
							case -24:
							case -17: {
								// No database, event id or listener is passed, so these paths only
								// show the maintenance or version-up dialog.
								showHttpErrorDialog(CoinBonusEventTools.this, activity, null, null, null,
										response);
								break;
							}
						}
						break;
					}
				}
			}
		};

		// The task is an inner class of manager, hence manager.new. The thread-pool executor lets
		// it run alongside other AsyncTasks instead of waiting on the default serial executor.
		manager.new NotifyTheCompletionOfReadingContentTask(eventId, listener).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Fills the reading_bonus_toast layout. A success shows the coin count in the getting row, and
	 * an HTTP error with code -29 shows the received row instead. Any other outcome returns before
	 * a toast is made.
	 */
	public static void showReadingBonusMessage(final CoinBonusEventTools tools,
			final Activity activity,
			final CoinManager.CoinManagerResponse response, List<CoinHistory> histories) {
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::showReadingBonusMessageForBonusCoin() Activity is finishing");
			return;
		}

		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context
				.LAYOUT_INFLATER_SERVICE);

		View layout = li.inflate(R.layout.reading_bonus_toast,
				null);

		LinearLayout getting = (LinearLayout) layout
				.findViewById(R.id.reader_text_reading_bonus_getting);
		TextView recieved = layout.findViewById(R.id.reader_text_reading_bonus_recieved);
		TextView toastText = layout.findViewById(R.id.reader_text_reading_bonus);

		boolean nonGet = false;
		switch (response.result) {
			case RESULT_FAILED_HTTP_ERROR: {
				// only "already received" is shown
				if (response.code != -29) {
					return;
				} else {
					getting.setVisibility(View.GONE);
					recieved.setVisibility(View.VISIBLE);
				}
				break;
			}

			case RESULT_OK: {
				int payCoin = tools.sumCoins(histories);
				// A success that paid less than 1 coin still shows the toast. Example: histories
				// paying 0 give payCoin 0, so the toast reads 0 and nonGet later opens the no-coin
				// dialog.
				if (payCoin < 1) {
					nonGet = true;
				}

				getting.setVisibility(View.VISIBLE);
				recieved.setVisibility(View.GONE);

				toastText.setText(StringUtils.formatInt(payCoin));
				break;
			}
			default:
				return;
		}

		// Cancels the previous toast so that a new reading replaces it rather than queuing behind
		// it.
		if (tools.toast != null) {
			tools.toast.cancel();
		}

		tools.toast = new Toast(activity);
		tools.toast.setView(layout);
		tools.toast.setGravity(Gravity.TOP, 0, 0);
		tools.toast.setDuration(Toast.LENGTH_LONG);
		tools.toast.show();

		if (nonGet) {
			// Passes no listener; because the response is RESULT_OK, confirming still notifies
			// observers.
			tools.showResultDialog(activity, activity.getString(R.string.events_get_coin_completion_non_get_coin_message), false, null, response);
		}
	}

	/**
	 * Shows nothing, and so never runs notifyListener, when the activity is finishing or the slot
	 * already holds a dialog. OK notifies observers only for a success or for an HTTP error with
	 * code -29, then runs the listener. Cancel and back-key cancel, offered only when cancelable
	 * is true, notify observers without running the listener.
	 */
	public final void showResultDialog(Activity activity, final String message, final boolean cancelable,
								  final Runnable notifyListener, final CoinManager.CoinManagerResponse response) {
		if (activity.isFinishing()) {
			Log.w("PUBLIS", "CoinBonusEventTools::buildAndShowCustomEventResultDialog() Activity is " +
					"finishing");
			return;
		}

		if (dialog != null) {
			return;
		}

		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(null);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.MGV_DLG_LABEL_OK, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Dismissing fires the dismiss listener attached below, which empties the shared
				// slot.
				CoinBonusEventTools.this.dialog.dismiss();
				if (response.result == CoinManager.CoinManagerResult.RESULT_OK ||
						(response.result == CoinManager.CoinManagerResult.RESULT_FAILED_HTTP_ERROR &&
						response.code == -29)) {
					CoinBonusEventTools.broadcastChange(CoinBonusEventTools.this);
				}
				if (notifyListener != null) {
					notifyListener.run();
				}
			}
		});

		builder.setCancelable(cancelable);
		if (cancelable) {
			builder.setNegativeButton(R.string.MGV_DLG_LABEL_CANCEL, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					CoinBonusEventTools.this.dialog.dismiss();
					CoinBonusEventTools.broadcastChange(CoinBonusEventTools.this);
				}
			});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					CoinBonusEventTools.broadcastChange(CoinBonusEventTools.this);
				}
			});
		}

		// Stored before show, so a call made while this dialog is up returns early at the slot
		// check.
		dialog = builder.create();

		// OK, Cancel and the back key all close the dialog through here, so the slot is emptied
		// whichever way it ends.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				CoinBonusEventTools.dismissDialog(CoinBonusEventTools.this);
			}
		});

		dialog.show();
	}

	/**
	 * Uses a transparent-background theme and the progress layout as its content; showProgress
	 * stretches it to the full screen.
	 */
	public static class BonusEventProgressDialog extends Dialog {

		public BonusEventProgressDialog(Context context) {
			super(context, R.style.Theme_TransparentBackgroundDialog);
			setContentView(R.layout.custom_event_get_coin_dialog_progress);
		}
	}

	public static class BonusCoinListener implements CoinManager.NotificationForBonusCoinListener {

		@Override
		public void onBonusCoin(final CoinManager.CoinManagerResponse response,
								final CoinInfo info,
								final List<CoinHistory> histories) {
			throw null;
		}
	}

	/**
	 * run throws NullPointerException when parent is unset and otherwise does nothing.
	 */
	public static class BonusCoinListenerCheck implements Runnable {
		public BonusCoinListener parent;

		@Override
		public void run() {
			Objects.requireNonNull(parent);
		}
	}

	/**
	 * tools and its dialog must be set before a click: the shared result dialog is dismissed first
	 * and runnable, if present, runs afterwards.
	 */
	public static class DismissThenRunClickListener implements View.OnClickListener {
		public Runnable runnable;
		public CoinBonusEventTools tools;

		@Override
		public void onClick(View v) {
			tools.dialog.dismiss();
			if (runnable != null) {
				runnable.run();
			}

		}
	}

	/**
	 * Empties the result-dialog slot of the given tools, as the dismiss listener in
	 * showResultDialog does for the shared instance.
	 */
	public static class ClearDialogDismissListener implements DialogInterface.OnDismissListener {
		public CoinBonusEventTools tools;

		@Override
		public void onDismiss(DialogInterface dialog) {
			CoinBonusEventTools.dismissDialog(tools);
		}
	}

	public static class FailingClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			throw null;
		}
	}

	public static class FailingDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			CoinBonusEventTools.dismissDialog(null);
			throw null;
		}
	}
}
