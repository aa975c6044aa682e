/*
 * Sends one inquiry as a chain of handler messages. CONFIRM_MESSAGE asks the user, and its send
 * button posts SENDING_MESSAGE. That step shows a progress dialog, makes the request on a new
 * thread, then posts COMPLETE_MESSAGE, ERROR_MESSAGE or AUTH_MESSAGE back to this handler, so the
 * outcome is handled on the handler's own thread. AUTH_MESSAGE requests authentication; on success
 * it reposts SENDING_MESSAGE with the same InquiryMessage, otherwise it posts ERROR_MESSAGE. The
 * progress dialog and message strings are created once in the constructor and shared by every
 * step.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class InquirySendingHandler extends Handler{
    public CustomActivity activity;
    /**
     * One dialog is reused across resends. It stays visible through an AUTH round trip and is
     * dismissed only in the COMPLETE/ERROR step.
     */
    public ProgressDialog progressDialog;
    public final String completeMessage;
    public final String errorMessage;
    public final String accountLockMessage;
    /**
     * Fixed text rather than a resource. The COMPLETE/ERROR step compares msg.obj with it using
     * equals to decide whether to show the upgrade dialog.
     */
    public final String upgradeMessage;
    public final String maintenanceMessage;
    public String sessionToken;
    
    /**
     * Values of Message.what. COMPLETE_MESSAGE and ERROR_MESSAGE expect obj to be a String;
     * CONFIRM_MESSAGE, SENDING_MESSAGE and AUTH_MESSAGE expect an InquiryMessage.
     */
    static final int CONFIRM_MESSAGE = 0;
    static final int SENDING_MESSAGE = 1;
    static final int COMPLETE_MESSAGE = 2;
    static final int ERROR_MESSAGE = 3;
    static final int AUTH_MESSAGE = 4;
    
    public InquirySendingHandler(CustomActivity activity) {
        // A no-argument super() binds to the current thread's looper, so construction must happen
        // on a thread that has one, here the activity's UI thread.
        super();
        this.activity = activity;
        this.sessionToken = ((PBApplication) activity.getApplication()).getDid();
        String progressMessage = this.activity.getResources().getString(R.string.inquiry_form_dialog_sending_message);
        progressDialog = MGDialogManager.createProgressDialogWithMessage(this.activity, progressMessage, false, null);
        completeMessage = this.activity.getResources().getString(R.string.inquiry_form_dialog_send_complete);
        errorMessage = this.activity.getResources().getString(R.string.inquiry_form_dialog_send_error);
        accountLockMessage = this.activity.getResources().getString(R.string.network_error_account_lock);
        upgradeMessage = "need upgrade";
        maintenanceMessage = this.activity.getResources().getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
    }
    
    @Override
    public void handleMessage(Message msg) {
        // A fresh builder is made for each message, so buttons set for one dialog do not carry
        // over to the next.
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.isBlockingKey(keyCode);
            }
        });
        switch(msg.what){
        case CONFIRM_MESSAGE:
            final InquiryMessage inquiryMessage = (InquiryMessage)msg.obj;
            
            alertBuilder.setMessage(R.string.inquiry_form_dialog_confirm_sending);
            alertBuilder.setNegativeButton(R.string.inquiry_form_dialog_button_cancel,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_send,
                    new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //送信開始を通知するHandlerを呼び出す。
                            sendMessage(obtainMessage(SENDING_MESSAGE, inquiryMessage));
                            dialog.dismiss();
                        }
                    });
            
            MGDialogManager.trackDialog(alertBuilder.show(), activity);
            break;
        case SENDING_MESSAGE:
            final InquiryMessage sendingInquiryMessage = (InquiryMessage)msg.obj;
            
            // After an AUTH round trip the progress dialog is still showing, and this check avoids
            // calling show on it twice.
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            
            //サーバに問い合わせ情報を投げる
            Thread sendingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // These defaults cover the exception path. Every normal or exception outcome
                    // ends in the single sendMessage after the try block.
                    int errorCode = ERROR_MESSAGE;
                    // 認証エラー時は問い合わせ内容をそのまま渡して再送に使う
                    Object msg = sendingInquiryMessage;
                    try {
                        MGConnectionManager.MGResponse response = MGConnectionManager.request(
                                sendingInquiryMessage.url, sendingInquiryMessage.message, true, false, 3, 1000L);
                        if (response == null){
                            response = new MGConnectionManager.MGResponse();
                        }
                        // Example: a raw result that maps to -24 posts ERROR_MESSAGE with
                        // maintenanceMessage, which the result step sends to the maintenance
                        // dialog instead of the plain error box. Only -5 keeps the InquiryMessage
                        // as obj so it can be sent again.
                        int res = MGConnectionManager.getResultCode(response.resultCode);
                        switch (res) {
                            case 0:
                                // 送信成功
                                errorCode = COMPLETE_MESSAGE;
                                msg = completeMessage;
                                break;
                            case -5:
                                // AUTH_ERROR送信失敗 -> 認証情報の更新をリクエスト
                                errorCode = AUTH_MESSAGE;
                                break;
                            case -24:
                                // 送信失敗（メンテナンス中）
                                errorCode = ERROR_MESSAGE;
                                msg = maintenanceMessage;
                                break;
                            case -104:
                                // 送信失敗（パスワード誤り回数エラー）
                                errorCode = ERROR_MESSAGE;
                                msg = accountLockMessage;
                                break;
                            default:
                                // 送信失敗
                                errorCode = ERROR_MESSAGE;
                                msg = errorMessage;
                                break;
                        }
                    } catch (Exception e) {
                        String exceptionMessage = e.getMessage() == null ?
                                new String("Caused err in send()") : e.getMessage();
                        Log.e("PUBLIS", "InquirySendingHandler:" + e.getClass().toString() + " : " + exceptionMessage);
                        errorCode = ERROR_MESSAGE;
                        msg = errorMessage;
                    }
                    
                    // Posting from the worker thread hands the result back to the handler's
                    // thread, where the dialogs are shown.
                    sendMessage(obtainMessage(errorCode, msg));
                }
            });
            sendingThread.start();

            break;
        case COMPLETE_MESSAGE:
        case ERROR_MESSAGE:
            // Dismissed first, so the result dialog replaces the progress dialog.
            progressDialog.dismiss();
            
            final String additionalString = (String)msg.obj;
            DialogInterface.OnClickListener listener;
            
            // Only the completion dialog finishes the activity when closed. An error only
            // dismisses the dialog, so the form and its text stay open for another try.
            if (msg.what == COMPLETE_MESSAGE) {
                // 問い合わせ完了したら、前の画面に戻る
                alertBuilder.setMessage(additionalString);
                listener = new DialogInterface.OnClickListener() {
                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.finish();
                    }
                };
            } else {
                alertBuilder.setMessage(additionalString);
                listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }
            
            // Matching is by string content. upgradeMessage comes only from the AUTH path (-17),
            // while maintenanceMessage can come from either path (-24). Both hand off to
            // MGDialogManager and skip the close-button dialog, so an upgrade or maintenance
            // result never finishes the activity here.
            if (msg.obj.equals(upgradeMessage)) {
                MGDialogManager.showVersionUpDialog(activity, null);
            }else if(msg.obj.equals(maintenanceMessage)){
                MGDialogManager.showMaintenanceDialog(activity, null);
            }else{
                alertBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_close,
                        listener);
                MGDialogManager.trackDialog(alertBuilder.show(), activity);
            }
            
            break;
        case AUTH_MESSAGE:
            final InquiryMessage authMessage = (InquiryMessage)msg.obj;
            
            // onError always returns false; the outcome is decided in onResult from the code
            // parsed out of message.
            MGAccountManager.AccountManagerAuthListener authListener = new MGAccountManager.AccountManagerAuthListener() {
                
                @Override
                public boolean onError(int errorCode, String message) {
                    return false;
                }
                
                @Override
                public void onResult(boolean success, int code, String message) {
                    // The outcome is parsed from message; the success and code arguments are not
                    // consulted.
                    int res = MGConnectionManager.getResultCode(message);
                    if (res == 0) {
                        // Auth成功したら、Auth前の状態に戻す（メッセージを入れて処理を流す）
                        sendMessage(obtainMessage(SENDING_MESSAGE, authMessage));
                    } else {
                        // -17 and -24 get the dedicated texts that the ERROR step recognises, and
                        // any other non-zero code shows the generic error.
                        String errorMsg = errorMessage;
                        if (res == -17) {
                            errorMsg = upgradeMessage;
                        } else if (res == -24) {
                            errorMsg = maintenanceMessage;
                        }
                        sendMessage(obtainMessage(ERROR_MESSAGE, errorMsg));
                    }
                }
            };
            
            PBApplication application = (PBApplication)activity.getApplication();
            MGAccountManager accountManager = application.getMGAccountManager();
            // Nulls are passed for the first two arguments. The listener's sendMessage calls route
            // the outcome back through this handler whatever thread calls it.
            accountManager.requestAuth(null, null, authListener);
            
            break;
        }
    }
}
