/*
 * Screen for sending a free-form opinion. On send, the text is checked by OpinionSentenceChecker.
 * If it passes, it becomes an inquiry-style form body with fixed subject, name, email and category
 * values plus the app and device versions. The URL and body go to OpinionSendingHandler as message
 * code 0, and a failed check shows the reused error dialog instead. As in InquiryForm, the text
 * field's height is fitted above the send button when window focus changes.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.io.UnsupportedEncodingException;

public class OpinionBox extends CustomActivity {

    public Handler sendingHandler;
    public EditText opinionEditText;
    public AlertDialog.Builder alertBuilder;
    public Button sendButton;

    /**
     * Same endpoint path as InquiryForm.createInquiryUrl, resolved once per instance.
     */
    public final String inquiryCreateUrl = 
            SLIM.storeUrl("inquiries/create_with_name_email");
    
    public int heightOffset = 0;
    
    /** Activityイベント：アクティビティの初回起動時の処理 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.opinionbox);
        
        //ActionBar
        TextView textViewTitle = this.findViewById(android.R.id.title);
        if(textViewTitle != null) {
            textViewTitle.setText(getResources().getString(R.string.setting_opinion));
        }

        // Created on the UI thread, so the dialogs driven by its messages run there.
        sendingHandler = new OpinionSendingHandler(this);
        
        //取得させるデータの種類を指定
        opinionEditText = (EditText) findViewById(R.id.opinionbox_edittext_opinion);
        
        
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.isBlockingKey(keyCode);
            }
        });
        // With a null listener, close only dismisses the dialog. The builder is reused, and only
        // its message changes per failure.
        alertBuilder.setPositiveButton(R.string.opinion_box_dialog_button_close, null);
        
        sendButton = (Button) findViewById(R.id.opinionbox_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //入力された内容をチェック
                OpinionContentsChecker contentsChecker = new OpinionSentenceChecker(opinionEditText);
                // Starts true and is cleared only by this one checker, unlike the three-step chain
                // in InquiryForm.
                boolean isOkay = true;
                if(contentsChecker.result == OpinionContentsChecker.Result.ERROR){
                    alertBuilder.setMessage(contentsChecker.errorMessageId);
                    isOkay = false;
                }
                
                if (!isOkay) {
                    //OKでなければエラーメッセージを表示
                    MGDialogManager.trackDialog(alertBuilder.show(), OpinionBox.this);
                }
                else {
                    //OKであれば、urlと問い合わせ情報を送るためのHandler呼び出し
                    String opinion = opinionEditText.getText().toString();
                    StringBuilder builder = new StringBuilder();
                    StringBuilder versionName = new StringBuilder();
                    // Kept if the package lookup throws NameNotFoundException.
                    String appVersion = new String("unknown");
                    try {
                        // アプリのバージョン
                        appVersion = OpinionBox.this.getPackageManager().getPackageInfo(OpinionBox.this.getPackageName(), PackageManager.GET_META_DATA).versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e("PUBLIS", "OpinionBox:" + (e.getMessage() != null ? e.getMessage() : "Not found GET_META_DATA"));
                    }
                    // システムのバージョン
                    versionName.append("Android").append(Build.VERSION.RELEASE.toString()).append("(")
                        .append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(")");
                    
                    try {
                        // ParamKey [inquiry[subject]]
                        builder.append("inquiry[subject]=");
                        builder.append(StringUtils.urlEncode("\u3054\u610f\u898b\u306f\u3053\u3061\u3089"));
                        
                        // ParamKey [inquiry[message]]
                        builder.append("&inquiry[message]=");
                        builder.append(StringUtils.urlEncode(opinion));
                        
                        // ParamKey [inquiry[name]]
                        builder.append("&inquiry[name]=");
                        builder.append(StringUtils.urlEncode("\uff08\u306a\u3057\uff09"));
    
                        // ParamKey [inquiry[email]]
                        builder.append("&inquiry[email]=");
                        builder.append(StringUtils.urlEncode("dummy@opinion.example"));
                        
                        // ParamKey [inquiry[app_version]]
                        builder.append("&inquiry[app_version]=");
                        // String.valueOf turns a null versionName into the text null, where
                        // InquiryForm sends unknown.
                        builder.append(StringUtils.urlEncode(String.valueOf(appVersion)));
    
                        // ParamKey [inquiry[system_version]]
                        builder.append("&inquiry[system_version]=");
                        // Device string of the form Android, release, then maker and model in
                        // parentheses; for example, release 11, maker M and model X1 give
                        // Android11(M X1).
                        builder.append(StringUtils.urlEncode(versionName.toString()));
                        
                        // ParamKey [inquiry[inquiry_category_id_token]]
                        builder.append("&inquiry[inquiry_category_id_token]=");
                        // The category key is always sent here with a fixed token, unlike
                        // InquiryForm, where it is optional.
                        builder.append(StringUtils.urlEncode("OPINION"));
                        
                    } catch (UnsupportedEncodingException e) {
                        // After an encoding failure, the pairs built so far are still posted as
                        // the body below.
                        Log.e("PUBLIS", "OpinionBox:" + (e.getMessage() != null ? e.getMessage() : "Specified unsupported encoding"));
                        e.printStackTrace();
                    }
                    String message = builder.toString();
                                        
                    // 送信確認ダイアログの表示を依頼
                    sendingHandler.sendMessage(sendingHandler.obtainMessage(0, new OpinionMessage(inquiryCreateUrl, message)));
                }
            }
        });
        
        // Keeps the keyboard hidden on entry, and ADJUST_RESIZE shrinks the window when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN 
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Measured only while the offset is 0 or less. For example, a button top of 900 and a
        // field top of 300 give 585, which then stays fixed. A value of -15 before layout, when
        // both tops are 0, is measured again on the next focus change.
        if(heightOffset <= 0){
            Rect sendButtonRect = new Rect();
            Rect opinionEditTextRect = new Rect();;
            sendButton.getGlobalVisibleRect(sendButtonRect);
            opinionEditText.getGlobalVisibleRect(opinionEditTextRect);
            heightOffset = sendButtonRect.top - 15 - opinionEditTextRect.top;
        }
        // Applied on every focus change, gained or lost, using the stored offset.
        opinionEditText.setHeight(heightOffset);
    }

}
