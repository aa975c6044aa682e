/*
 * Screen where the user sends an inquiry with a name, an email address and a message. On send, the
 * three fields are checked in the order name, email, message, and the first failure is shown in an
 * error dialog. When all three pass, the values are built into a URL-encoded form body with the
 * app version, a device description and an optional category token. The URL and body are then
 * handed to InquirySendingHandler as CONFIRM_MESSAGE, and that handler owns the rest of the
 * exchange. The category title and spinner are hidden, and the email field is pre-filled from the
 * saved account. The message field is resized on window focus so that it ends just above the send
 * button.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.preference.connect.gson.CategoryDataForGson;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * All fields are public and are shared by onCreate, its listeners and onWindowFocusChanged. The
 * views are looked up once in onCreate, so they stay null until it has run.
 */
public class InquiryForm extends CustomActivity {

    public Handler sendingHandler;
    public EditText nameEditText;
    public EditText mailEditText;
    public EditText inquiryEditText;
    public TextView privacyPolicyLink;
    public AlertDialog.Builder alertBuilder;
    public Button sendButton;
    public Spinner categorySpinner;
    /**
     * Starts empty. onClick reads it by spinner position, so while it stays empty no category
     * token is sent.
     */
    public List<CategoryDataForGson.InquiryCategory> categories = new ArrayList<CategoryDataForGson.InquiryCategory>();
    /**
     * onPause cancels this task only when the activity is finishing. A null value means there is
     * nothing to cancel.
     */
    public GetCategoryTask categoryTask = null;
    
    /**
     * Endpoint that receives the body from createInquiryBody. It is resolved once per instance
     * through SLIM.storeUrl.
     */
    public final String createInquiryUrl = 
            SLIM.storeUrl("inquiries/create_with_name_email");
    
    /**
     * Height in pixels given to the message field. A value of 0 or less means it is not yet
     * measured; see onWindowFocusChanged.
     */
    public int heightOffset = 0;

    /** Activityイベント：アクティビティの初回起動時の処理 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.inquiryform);
        
        //ActionBar
        TextView textViewTitle = this.findViewById(android.R.id.title);
        if(textViewTitle != null) {
            textViewTitle.setText(getResources().getString(R.string.setting_inquiry));
        }
        
        // A no-argument Handler binds to the looper of the thread that creates it. Creating it
        // here, on the UI thread, lets the confirm, progress and result dialogs be shown from its
        // messages.
        sendingHandler = new InquirySendingHandler(this);
        
        //取得させるデータの種類を指定
        nameEditText = (EditText) findViewById(R.id.inquiryform_edittext_yourname);
        mailEditText = (EditText) findViewById(R.id.inquiryform_edittext_mailaddr);
        inquiryEditText = (EditText) findViewById(R.id.inquiryform_edittext_inquiry);
        
        alertBuilder = new AlertDialog.Builder(this);
        // While the error dialog is open, any key for which MGDialogManager.isBlockingKey returns
        // true is consumed.
        alertBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return MGDialogManager.isBlockingKey(keyCode);
            }
        });
        // With a null listener, the close button only dismisses the dialog. This one builder is
        // reused for every validation error, and only its message changes.
        alertBuilder.setPositiveButton(R.string.inquiry_form_dialog_button_close, null);
        
        sendButton = (Button) findViewById(R.id.inquiryform_button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //入力された内容をチェック
                InquiryContentsChecker contentsChecker;
                
                // Each checker's result is read right after construction. The chain stops at the
                // first ERROR, so only that field's errorResId becomes the dialog message; an
                // empty name hides any email or message problems until it is fixed.
                contentsChecker = new InquiryUserNameChecker(nameEditText);
                boolean isOkay = false;
                if(contentsChecker.result == InquiryContentsChecker.Result.ERROR){
                    alertBuilder.setMessage(contentsChecker.errorResId);
                }
                else{
                    contentsChecker = new InquiryEmailChecker(mailEditText);
                    if(contentsChecker.result == InquiryContentsChecker.Result.ERROR){
                        alertBuilder.setMessage(contentsChecker.errorResId);
                    }
                    else{
                        contentsChecker = new InquirySentenceChecker(inquiryEditText);
                        if(contentsChecker.result == InquiryContentsChecker.Result.ERROR){
                            alertBuilder.setMessage(contentsChecker.errorResId);
                        }
                        else{
                            isOkay = true;
                        }
                    }
                }
                
                if (isOkay) {
                    //OKであれば、urlと問い合わせ情報を送るためのHandler呼び出し
                    String name = nameEditText.getText().toString();
                    String email = mailEditText.getText().toString();
                    String inquiry = inquiryEditText.getText().toString();
                    // 選択中のカテゴリのトークン（選択位置が範囲外ならnull）
                    String category_token = null;
                    // getSelectedItemPosition returns -1 when nothing is selected. The range check
                    // maps -1, and any position past the end of categories, to a null token. For
                    // example, with categories empty its size is 0, so even position 0 gives null
                    // and no category key is sent.
                    final int selection = categorySpinner.getSelectedItemPosition();
                    if (0 <= selection && selection < categories.size()) {
                        category_token = categories.get(selection).inquiry_category_id_token;
                    }
                    // EditText text is turned into a string with toString, so name and email are
                    // never null here. createInquiryBody therefore always includes both keys for
                    // this caller.
                    String message = createInquiryBody(name, email, inquiry, category_token);
                    // Nothing is sent yet: the handler's CONFIRM_MESSAGE step first asks the user,
                    // and only its send button starts the request.
                    sendingHandler.sendMessage(sendingHandler.obtainMessage(InquirySendingHandler.CONFIRM_MESSAGE, new InquiryMessage(createInquiryUrl, message)));
                } else {
                    //OKでなければエラーメッセージを表示
                    MGDialogManager.trackDialog(alertBuilder.show(), InquiryForm.this);
                }
            }
        });
        
        privacyPolicyLink = (TextView) findViewById(R.id.inquiryform_tv_link_privacypolicy);
        
        privacyPolicyLink.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The listener is attached only to privacyPolicyLink, so the id check always
                // holds. Any delivered touch event, not only a completed tap, starts the web view.
                // Returning false leaves the event unconsumed.
                if (v.getId() == privacyPolicyLink.getId()) {
                    Intent intent = new Intent();
                    intent.setClass(InquiryForm.this, SettingWebViewActivity.class);
                    intent.putExtra("data", getResources().getString(R.string.setting_privacy_policy_url));
                    intent.putExtra("title", getResources().getString(R.string.setting_privacy_policy));
                    // SINGLE_TOP reuses the web view activity when it is already on top instead of
                    // stacking a second copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
                return false;
            }
        });

        findViewById(R.id.inquiryform_back_button).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // Keeps the keyboard hidden on entry. ADJUST_RESIZE shrinks the window when the keyboard
        // does open, which changes the layout that onWindowFocusChanged measures.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN 
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        //問い合わせカテゴリのタイトルと選択部品
        View categoryTile = findViewById(R.id.inquiryform_title_category);
        categorySpinner = (Spinner) findViewById(R.id.inquiryform_category_spinner);
        
        //カテゴリは使わないのでイメージとタイトルを見せない
        categoryTile.setVisibility(View.GONE);
        categorySpinner.setVisibility(View.GONE);
        
        //ログを送信
        AnalyticsConfig.action.trackScreen("inquiry");
        
        // 問い合わせ時にアカウント名を自動補完する
        PBApplication application = (PBApplication)getApplication();
        MGAccountManager accountManager = application.getMGAccountManager();
        String accountName = accountManager.getSavedAccount();
        // A null from getSavedAccount leaves the email field empty, so the user must type an
        // address before the email check can pass.
        if (accountName != null) {
            mailEditText.setText(accountName);
        }
        else {
            mailEditText.setText("");
        }
    }
    
    /** Activityイベント：Activityが前面ではなくなった時の処理 */
    @Override
    public void onPause(){
        super.onPause();
        // isFinishing separates a real exit from a temporary pause. A running task keeps going
        // while the user only switches away.
        if(isFinishing()){
            if(categoryTask != null){
                // Passing true to cancel also allows the background thread to be interrupted
                // during its network call.
                categoryTask.cancel(true);
            }
        }
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Measured only while the offset is 0 or less. For example, a send button top of 900 and a
        // message field top of 300 give 900 - 15 - 300 = 585, which then stays fixed. If both tops
        // are still 0 before layout, the result is -15, and it is measured again on the next focus
        // change.
        if(heightOffset <= 0){
            Rect sendButtonRect = new Rect();
            Rect inquiryEditTextRect = new Rect();;
            sendButton.getGlobalVisibleRect(sendButtonRect);
            inquiryEditText.getGlobalVisibleRect(inquiryEditTextRect);
            heightOffset = sendButtonRect.top - 15 - inquiryEditTextRect.top;
        }
        // Applied on every focus change, whether focus is gained or lost, using the stored offset.
        inquiryEditText.setHeight(heightOffset);
    }

    /**
     * 問い合わせ内容をPOST用のパラメータ文字列に変換します。
     * @param user ユーザ名（nullなら送らない）
     * @param mail メールアドレス（nullなら送らない）
     * @param sentence 本文
     * @param category カテゴリのトークン（nullなら送らない）
     * @return URLエンコードされたパラメータ文字列
     */
    private String createInquiryBody(String user, String mail, String sentence, String category)
    {
        // The body is a list of key=value pairs joined by &, with keys of the form inquiry[...]
        // and each value passed through StringUtils.urlEncode. subject, message, app_version and
        // system_version are always present; name, email and category are added only when they are
        // non-null.
        StringBuilder builder = new StringBuilder();
        StringBuilder versionName = new StringBuilder();
        // Fallback kept when the package lookup throws NameNotFoundException.
        String appVersion = new String("unknown");
        final String appName = getResources().getString(R.string.app_name);
        final String postSubject = getResources().getString(R.string.inquiry_form_post_param_subject);
        if (postSubject == null ) {
            //ここに入る場合はXMLファイルの設定ミス(R.string.inquiry_form_post_param_subject未定義のまま)
            throw new RuntimeException("InquiryForm:createInquiryBody(): subject is null");
        }
        // versionName from PackageInfo can itself be null, and the app_version append below maps
        // that case to unknown as well.
        try {
            // アプリのバージョン
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PUBLIS", "InquiryForm:" + (e.getMessage() != null ? e.getMessage() : "Not found GET_META_DATA"));
        }
        // システムのバージョン
        versionName.append("Android").append(Build.VERSION.RELEASE.toString()).append("(")
            .append(Build.MANUFACTURER).append(" ").append(Build.MODEL).append(")");
        
        // String.format fills the placeholders of the subject resource with the app name.
        String subject = String.format(postSubject, appName);
        try {
            // ParamKey [inquiry[subject]]
            builder.append("inquiry[subject]=");
            builder.append(StringUtils.urlEncode(subject));
            
            // ParamKey [inquiry[message]]
            builder.append("&inquiry[message]=");
            builder.append(StringUtils.urlEncode(sentence));
            
            // ParamKey [inquiry[name]]
            if (user != null) {
                builder.append("&inquiry[name]=");
                builder.append(StringUtils.urlEncode(user));
            }

            // ParamKey [inquiry[email]]
            if (mail != null) {
                builder.append("&inquiry[email]=");
                builder.append(StringUtils.urlEncode(mail));
            }
            
            // ParamKey [inquiry[app_version]]
            builder.append("&inquiry[app_version]=");
            builder.append(StringUtils.urlEncode(appVersion != null ? appVersion : "unknown"));

            // ParamKey [inquiry[system_version]]
            builder.append("&inquiry[system_version]=");
            // Example: release 11 on a device reporting maker M and model X1 gives Android11(M X1)
            // before encoding.
            builder.append(StringUtils.urlEncode(versionName.toString()));
            
            // ParamKey [inquiry[inquiry_category_id_token]]
            if (category != null) {
            builder.append("&inquiry[inquiry_category_id_token]=");
            builder.append(StringUtils.urlEncode(category));
            }
            
        } catch (UnsupportedEncodingException e) {
            // If encoding fails, the pairs appended so far are still returned as the body. No
            // error reaches the caller.
            Log.e("PUBLIS", "InquiryForm:" + (e.getMessage() != null ? e.getMessage() : "Specified unsupported encoding"));
            e.printStackTrace();
        }
        
        return builder.toString();
    }
    
    /**
     * Fetches the inquiry category list in the background. doInBackground returns the parsed list,
     * or null when the device is offline, the result code is non-zero, the task was cancelled, the
     * body is missing, decoding fails or the JSON cannot be parsed. GetCategoryTaskCancelListener
     * cancels it when its dialog is cancelled.
     */
    public class GetCategoryTask extends AsyncTask<Void, Void, List<CategoryDataForGson.InquiryCategory>> {

        @Override
        public void onCancelled() {
            throw null;
        }

        @Override
        public void onPreExecute(){
            throw null;
        }

        @Override
        public List<CategoryDataForGson.InquiryCategory> doInBackground(Void... params) {
            List<CategoryDataForGson.InquiryCategory> categories = null;
            
            // Checked first, so no request is made without a connection.
            if(MGConnectionManager.isOffline()){
                return null;
            }
            
            //接続先URL取得
            StringBuilder url = new StringBuilder(MGConnectionManager.INQUIRY_CATEGORY_URL).append("?aid=");
            //各アプリケーション毎に異なるものを設定してください
            url.append("YOUR_APP_ID");
            
            //通信
            MGConnectionManager.MGResponse response = MGConnectionManager.request(url.toString(), null, true, true, -1, -1);
            
            if(response == null){
                // A null response is replaced by an empty MGResponse so that reading resultCode
                // below cannot throw. getResultCode then decides the outcome from that empty
                // value.
                response = new MGConnectionManager.MGResponse();
            }

            // getResultCode turns the raw result into an int, and only 0 lets the fetch continue.
            int errorcode = MGConnectionManager.getResultCode(response.resultCode);
            if (errorcode != 0) {
                //サーバとの接続に失敗
                Log.e("PUBLIS", "InquiryForm:GetCategoryTask fail to receive category from server : response = " + errorcode);
                return null;
            }

            // Checked after the request, so a cancel that arrives during the network call skips
            // decoding and parsing.
            if (isCancelled()) {
                return null;
            }

            //通信成功時
            byte[] data = response.body;
            if (data == null) {
                Log.e("PUBLIS", "InquiryForm:parseCategoryMap data is null");
                return null;
            }
            //data -> json文字列
            String json = null;
            try {
                // Decodes the body as UTF-8. json stays null only if the charset is reported
                // unsupported.
                json = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            if (json == null) {
                Log.e("PUBLIS", "InquiryForm:parseCategoryMap fail to encode json");
                return null;
            }

            //json解析
            Gson g = new Gson();
            CategoryDataForGson inquiryCategories = null;
            try {
                // JsonSyntaxException is a subclass of JsonParseException, and both leave
                // inquiryCategories null, which the next check turns into a null result. Empty
                // input also makes fromJson return null.
                inquiryCategories = g.fromJson(json, CategoryDataForGson.class);
            } catch (JsonSyntaxException e) {
                e.printStackTrace();
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            
            if (inquiryCategories == null) {
                //parse失敗
                Log.e("PUBLIS", "InquiryForm:parseCategoryMap fail to parse json");
                return null;
            }
            
            if(inquiryCategories != null){
                // The result can still be null when the JSON has no inquiry_categories field,
                // because Gson leaves missing fields null.
                categories = inquiryCategories.inquiry_categories;
            }
            
            return categories;
        }

        @Override
        public void onPostExecute(List<CategoryDataForGson.InquiryCategory> result){
            throw null;
        }
    }
}
