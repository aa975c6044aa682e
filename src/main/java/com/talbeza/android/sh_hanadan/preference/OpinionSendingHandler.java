/*
 * Runs the opinion-sending flow as a small state machine on this handler's thread, keyed by
 * Message.what. Message 0 carries an OpinionMessage and shows a send/cancel confirmation. Its Send
 * button posts message 1, which shows the progress dialog and sends the opinion from a background
 * thread. That worker reports back only by posting message 2 (success) or 3 (failure), with the
 * text to display as obj. Cases 2 and 3 close the progress dialog and show the result. The shared
 * state is the one progress dialog and the result strings loaded in the constructor.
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
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

public class OpinionSendingHandler extends Handler {
  /**
   * The three result texts are final and loaded once in the constructor, because cases 2 and 3
   * compare msg.obj against them with equals to pick the dialog to show.
   */
  public final String completeMessage;
  public final String errorMessage;
  public final String maintenanceMessage;
  /**
   * When this text arrives as the obj of message 2 or 3, it routes to the version-up dialog
   * instead of the plain result dialog.
   */
  public final String upgradeMarker = "need upgrade";
  public CustomActivity activity;
  public String session;
  public ProgressDialog progressDialog;

  public OpinionSendingHandler(CustomActivity activity) {
    this.activity = activity;
    // Session id taken once from the application and sent with every opinion request.
    this.session = ((PBApplication) activity.getApplication()).getDid();
    // プログレスダイアログの初期化
    String message = this.activity.getResources().getString(R.string.opinion_box_dialog_sending_message);
    // One progress dialog serves every send: case 1 shows it only if it is not already showing,
    // and cases 2 and 3 dismiss it.
    this.progressDialog = MGDialogManager.createProgressDialogWithMessage(this.activity, message, false, null);
    this.completeMessage = this.activity.getResources().getString(R.string.opinion_box_dialog_send_complete);
    this.errorMessage = this.activity.getResources().getString(R.string.opinion_box_dialog_send_error);
    this.maintenanceMessage = this.activity.getResources().getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
  }

  @Override
  public void handleMessage(Message msg) {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
    // Returning true from onKey consumes the key, so every dialog built here swallows any key that
    // MGDialogManager.isBlockingKey accepts.
    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
      public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return MGDialogManager.isBlockingKey(keyCode);
      }
    });
    switch(msg.what) {
    case 0:
      // Captured as final so the Send button's listener can forward the same OpinionMessage as
      // message 1.
      final OpinionMessage pendingOpinion = (OpinionMessage)msg.obj;
      builder.setMessage(R.string.opinion_box_dialog_confirm_sending);
      builder.setNegativeButton(R.string.opinion_box_dialog_button_cancel, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
        }
      });
      builder.setPositiveButton(R.string.opinion_box_dialog_button_send, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // The send is started by posting message 1 rather than by a direct call, so it runs on
          // this handler's thread after the click returns.
          OpinionSendingHandler.this.sendMessage(OpinionSendingHandler.this.obtainMessage(1, pendingOpinion));
          dialog.dismiss();
        }
      });
      MGDialogManager.trackDialog(builder.show(), this.activity);
      break;
    case 1:
      final OpinionMessage opinion = (OpinionMessage)msg.obj;
      if(!this.progressDialog.isShowing()) {
        this.progressDialog.show();
      }

      (new Thread(new Runnable() {
        // The network call runs off the handler's thread, so the progress dialog stays responsive
        // while the request is in flight.
        public void run() {
          // The default is failure (3). Only result code 0 switches to success (2). Result code
          // -24 stays at 3 but carries the maintenance text, which case 3 turns into the
          // maintenance dialog.
          int errorCode = 3;
          String message = "";

          try {
            MGConnectionManager.MGResponse ex = MGConnectionManager.sendOpinion(opinion.title, opinion.body, OpinionSendingHandler.this.session);
            // A null response is replaced by an empty MGResponse, so getResultCode is still
            // reached rather than failing with a NullPointerException.
            if(ex == null) {
              ex = new MGConnectionManager.MGResponse();
            }

            int res = MGConnectionManager.getResultCode(ex.resultCode);
            switch(res) {
            case -24:
              message = OpinionSendingHandler.this.maintenanceMessage;
              break;
            case 0:
              errorCode = 2;
              message = OpinionSendingHandler.this.completeMessage;
              break;
            default:
              message = OpinionSendingHandler.this.errorMessage;
            }
          } catch(Exception exception) {
            // Any exception ends as failure with the generic error text. The log line names the
            // exception class and its message, or a fixed text when the message is null.
            String errMsg = exception.getMessage();
            if(errMsg == null) {
              errMsg = new String("Caused err in send()");
            }

            Log.e("PUBLIS", "OpinionSendingHandler:" + exception.getClass().toString() + " : " + errMsg);
            message = OpinionSendingHandler.this.errorMessage;
          }

          // The display text rides in obj, and case 2 or 3 reads it back on the handler's thread.
          OpinionSendingHandler.this.sendMessage(OpinionSendingHandler.this.obtainMessage(errorCode, message));
        }
      })).start();
      break;
    case 2:
    case 3:
      // The progress dialog is dismissed first, so it never sits under the result dialog.
      this.progressDialog.dismiss();
      String resultMessage = (String)msg.obj;
      DialogInterface.OnClickListener listener;
      if(msg.what == 2) {
        builder.setMessage(resultMessage);
        listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // After a successful send, the close button finishes the whole activity.
            OpinionSendingHandler.this.activity.finish();
          }
        };
      } else {
        builder.setMessage(resultMessage);
        listener = new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
          }
        };
      }

      // These text checks run after the listener is built, and the upgrade and maintenance texts
      // bypass the builder for MGDialogManager's own dialogs. For example, result -24 gives what 3
      // with maintenanceMessage, so the maintenance dialog shows and the close listener is never
      // used.
      if(msg.obj.equals(this.upgradeMarker)) {
        MGDialogManager.showVersionUpDialog(this.activity, null);
        break;
      } else if(msg.obj.equals(this.maintenanceMessage)) {
        MGDialogManager.showMaintenanceDialog(this.activity, null);
        break;
      } else {
        builder.setPositiveButton(R.string.opinion_box_dialog_button_close, listener);
        MGDialogManager.trackDialog(builder.show(), this.activity);
        break;
      }
    }

  }
}
