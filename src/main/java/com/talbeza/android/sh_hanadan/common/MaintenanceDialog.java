/*
 * Shows a full-screen maintenance dialog with a transparent background, whose title and message
 * come either from built-in string resources or from maintenance info fetched from infoUrl.
 * onCreate builds the view and wires the finish button to the caller's listener. When a URL is
 * given, onCreate also starts a MaintenanceInfoFetchTask whose listener callbacks fill in the two
 * text views later. Every fallback path (no URL, null payload, empty fields, fetch error) writes
 * the same default title and message. The back key does not close the dialog but calls
 * MGDialogManager.exitApp.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.connect.gson.MaintenanceInfoForGson;
import com.talbeza.android.sh_hanadan.util.MaintenanceInfoFetchTask;
import com.talbeza.android.sh_hanadan.util.MaintenanceInfoLoader;
import com.talbeza.android.util.WindowUtil;

public class MaintenanceDialog extends AlertDialog {

    public interface BtnAlertDlgListener {
        void onFinish();
    }

    public Context context;
    public int backgroundResId;
    public BtnAlertDlgListener listener;
    public String infoUrl;

    /**
     * A bgImgResId of 0 or less keeps the layout's own background image. A null or empty infoUrl
     * skips the fetch. The listener is called on every finish tap and must be non-null, or the
     * click throws NullPointerException.
     */
    public MaintenanceDialog(@NonNull Context context, int bgImgResId, String infoUrl,  BtnAlertDlgListener listener) {
        super(context);
        this.context = context;
        this.backgroundResId = bgImgResId;
        this.listener = listener;
        this.infoUrl = infoUrl;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setupWindow(getWindow(), true);
        //AlertDialogの背景を透明にする
        getWindow().setBackgroundDrawable(new ColorDrawable(0x00000000));
        setContentView(R.layout.unable_dismiss_dialog);
        setCanceledOnTouchOutside(true);
        final TextView titleView = findViewById(R.id.txt_dialog_title);
        final TextView messageView = findViewById(R.id.txt_dialog_message);

        ImageView backGroundImg = findViewById(R.id.img_backgroud);
        if (backgroundResId > 0) {
            backGroundImg.setImageResource(backgroundResId);
        }

        TextView buttonFinish = findViewById(R.id.btn_finish);
        buttonFinish.setText(context.getResources().getString(R.string.maintenance_dialog_button_text_finish));
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFinish();
            }
        });

        // With no URL, the defaults are set at once and no background task starts.
        if (null == infoUrl || infoUrl.isEmpty()) {
            titleView.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
            messageView.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
        } else {
        	//メンテナンス情報を取得
            MaintenanceInfoLoader loader = new MaintenanceInfoLoader();
            // The callbacks capture the two final text views, so the text changes after onCreate
            // has returned, once the fetch reports back.
            MaintenanceInfoLoader.RequestMaintenanceInfoListener maintenanceInfoListener = new MaintenanceInfoLoader.RequestMaintenanceInfoListener() {
            	//正常に取得できたらメンテナンス情報を表示します
                @Override
                public void onInfoLoaded(MaintenanceInfoForGson maintenanceInfoForGson) {
                    String alertTitle;
                    String alertMsg;
                    // A null payload, or one without a maintenance object, is handled like an
                    // error and shows the defaults.
                    if (null == maintenanceInfoForGson || null == maintenanceInfoForGson.maintenance) {
                        titleView.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
                        messageView.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
                        return;
                    }
                    // Title and message fall back independently: a fetched title with an empty
                    // message shows that title together with the default message.
                    if (null != maintenanceInfoForGson.maintenance.title && !maintenanceInfoForGson.maintenance.title.isEmpty()) {
                        alertTitle = maintenanceInfoForGson.maintenance.title;
                    } else {
                        alertTitle = context.getResources().getString(R.string.maintenance_dialog_default_title);
                    }
                    if (null != maintenanceInfoForGson.maintenance.message && !maintenanceInfoForGson.maintenance.message.isEmpty()) {
                        // The literal two-character sequence backslash-n in the fetched text
                        // becomes a real line break, so "Line1\nLine2" as sent displays on two
                        // lines.
                        alertMsg = maintenanceInfoForGson.maintenance.message.replace("\\n", "\n");
                    } else {
                        alertMsg = context.getResources().getString(R.string.maintenance_dialog_default_meg);
                    }

                    titleView.setText(alertTitle);
                    messageView.setText(alertMsg);
                }
                //取得できなかったらデフォルトメンテナンス情報を表示します
                @Override
                public void onError(int resultCode) {
                    titleView.setText(context.getResources().getString(R.string.maintenance_dialog_default_title));
                    messageView.setText(context.getResources().getString(R.string.maintenance_dialog_default_meg));
                }
            };
            // Running on THREAD_POOL_EXECUTOR lets the fetch run in parallel with other AsyncTasks
            // instead of queuing behind them on the default serial executor.
            new MaintenanceInfoFetchTask(loader, infoUrl, maintenanceInfoListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // Back is consumed by returning true and ends the app rather than closing the dialog;
        // every other key keeps the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                //アラード表示中は、戻るボタンを無視してアプリを終了させる
                MGDialogManager.exitApp(context);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resizing in onStart, once the dialog window exists, makes it fill the screen instead of
        // keeping AlertDialog's default width.
        getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
