/*
 * Shows alert dialogs requested by intents and finishes itself once none are left open. Each
 * dialog is recorded in pendingDialogs before it is shown. Its close callbacks call
 * onDialogClosed, which removes the entry and finishes the activity when the map is empty.
 * onNewIntent adds more dialogs to the running instance unless a matching one is already pending.
 */
package com.talbeza.android.sh_hanadan;

import android.content.Intent;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.util.HashMap;

/**
 * 外部からの起動で、そのAlertを唯一表示するクラスです。
 */
public class DialogActivity extends CustomActivity {
    /**
     * Special dialogs 1 and 2 are keyed by their type, with the value -1. Common dialogs are keyed
     * by their listener's hashCode, with the message resource id as the value.
     */
    public final HashMap<Integer, Integer> pendingDialogs = new HashMap<Integer, Integer>();
	public static void onDialogClosed(DialogActivity _this, int key, Object listener) {
		// Key 0 means a common dialog, whose entry is found through the listener's hashCode. For
		// example, with two common dialogs pending, closing one leaves a size of 1 and the
		// activity stays open. Closing the other empties the map and calls finish.
		if(key == 0){
			_this.pendingDialogs.remove(Integer.valueOf(listener.hashCode()));
		}else{
			_this.pendingDialogs.remove(Integer.valueOf(key));
		}
		if (_this.pendingDialogs.size() <= 0){
			_this.finish();
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // alert_type defaults to 0, the common dialog. onCreate shows the dialog without the
        // duplicate check that onNewIntent applies.
        int alertType = getIntent().getExtras().getInt("alert_type",0);
        int messageID = getIntent().getExtras().getInt("messageid");
        // ボタンラベルは指定された場合のみ更新する。
        String btnLabelPositive = getIntent().getExtras().getString("btn_label_positive");
        String btnLabelNegative = getIntent().getExtras().getString("btn_label_negative");

        showAlert(alertType, messageID, btnLabelPositive, btnLabelNegative);
	}

	@Override
	public void onNewIntent(Intent intent) {
		int alertType = intent.getExtras().getInt("alert_type",0);
	    int messageID = intent.getExtras().getInt("messageid");
	    //ダイアログは多重には開かない
	    if ((alertType != 0 &&  pendingDialogs.containsKey(Integer.valueOf(alertType)))
	    		|| pendingDialogs.containsValue(Integer.valueOf(messageID))) {
	    	return;
	    }

	    showAlert(intent.getExtras().getInt("alert_type",0),
				intent.getExtras().getInt("messageid"),
				intent.getExtras().getString("btn_label_positive"),
				intent.getExtras().getString("btn_label_negative")
		);
	}
    /**
     * ダイアログを表示する
     *
     * @param type アラートダイアログタイプ
     *  1, 2	: 専用のダイアログ
	 *  それ以外	: 共通ダイアログ
     * @param messageid アラートダイアログメッセージID
     * @param btnLabelPositive 肯定系ボタンの表記
     * @param btnLabelNegative 否定系ボタンの表記
     */
    public final void showAlert(int type, int messageid, String btnLabelPositive, String btnLabelNegative){
			switch(type){
				default:// 共通ダイアログ
					// messageid must name a string resource, otherwise getString throws.
					final String message = getResources().getString(messageid);
					// A negative label selects the two-button dialog. Without one, a single-button
					// dialog shows only the positive label.
					if (btnLabelNegative != null) {
						MGDialogManager.TwinBtnAlertDlgListenerWithCancel listener = new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
							@Override
							public void onResult(boolean isSelectedRight) {
								onDialogClosed(DialogActivity.this, 0,this);
							}

							@Override
							public void onCancel() {
								onDialogClosed(DialogActivity.this, 0,this);
							}
						};
						// The entry is stored before the dialog is shown, so a close callback
						// always finds it.
						pendingDialogs.put(Integer.valueOf(listener.hashCode()), messageid);
						MGDialogManager.showTwinBtnAlertDialogWithCancel(this, message, btnLabelPositive, btnLabelNegative, true, listener);
					}else {
						MGDialogManager.SingleBtnAlertDlgListenerWithCancel listener = new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
							@Override
							public void onConfirm() {
								onDialogClosed(DialogActivity.this, 0,this);
							}

							@Override
							public void onCancel() {
								onDialogClosed(DialogActivity.this, 0,this);
							}
						};
						pendingDialogs.put(Integer.valueOf(listener.hashCode()), messageid);
						MGDialogManager.showSimpleAlertDialog(this, message, btnLabelPositive, true, listener);
					}
					break;
				case 1:// バージョンアップのお知らせ (-17)
				{
					// Keying by type lets onNewIntent block a second dialog of the same kind while
					// this one is open.
					pendingDialogs.put(Integer.valueOf(1), -1);
					MGDialogManager.showVersionUpDialog(this, new MGDialogManager.SingleBtnAlertDlgListener() {
						@Override
						public void onConfirm() {
							onDialogClosed(DialogActivity.this,1,this);
						}
					});
					break;
				}
				case 2:// メンテナンス中 (-24)
				{
					pendingDialogs.put(Integer.valueOf(2), -1);
					MGDialogManager.showMaintenanceDialog(this, new MGDialogManager.SingleBtnAlertDlgListener() {
						@Override
						public void onConfirm() {
							onDialogClosed(DialogActivity.this, 2, this);
						}
					});
					break;
				}
			}
    }
}
