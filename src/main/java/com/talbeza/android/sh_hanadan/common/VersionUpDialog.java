/*
 * Shows a full-screen dialog built from unable_dismiss_dialog. It fills the title, message and
 * button text from version_up_dialog string resources and optionally shows an image. Tapping the
 * button calls the listener's onConfirm. The Back key calls MGDialogManager.exitApp and is
 * consumed instead of closing the dialog, while a touch outside the dialog still cancels it.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.util.WindowUtil;

public class VersionUpDialog extends AlertDialog {
    public int imageResId;
    public BtnAlertDlgListener listener;
    public Context context;

    public interface BtnAlertDlgListener {
        public void onConfirm();
    }

    public VersionUpDialog(@NonNull Context context, int imageResId, BtnAlertDlgListener listener) {
        super(context);
        // Kept for the resource lookups in onCreate and for exitApp when Back is pressed.
        this.context = context;
        this.imageResId = imageResId;
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowUtil.setupWindow(getWindow(), true);
        // A transparent window background means only the inflated layout is drawn, with no default
        // dialog frame around it.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView(R.layout.unable_dismiss_dialog);
        setCanceledOnTouchOutside(true);

        TextView txtTitle = (TextView) findViewById(R.id.txt_dialog_title);
        txtTitle.setText(context.getResources().getString(R.string.version_up_dialog_title));

        TextView txtMsg = (TextView) findViewById(R.id.txt_dialog_message);
        txtMsg.setText(context.getResources().getString(R.string.version_up_dialog_meg));

        ImageView dialogImage= (ImageView) findViewById(R.id.img_backgroud);
        // Only positive ids are applied; 0 or a negative value leaves whatever image the layout
        // defines.
        if(imageResId >0) {
            dialogImage.setImageResource(imageResId);
        }

        TextView btnFinish = (TextView)findViewById(R.id.btn_finish);
        btnFinish.setText(context.getResources().getString(R.string.version_up_dialog_button_ok_text));
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is not dismissed here, so closing it is left to onConfirm.
                listener.onConfirm();
            }
        });
    }

    /**
     * BACKキーが押されたとき以外は処理を既定のものに任せる
     * @return BACKキーのとき true、それ以外は既定の処理の結果
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                MGDialogManager.exitApp(context);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Applied in onStart, which runs each time the dialog is shown, so the window fills the
        // screen on every show instead of wrapping its content.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
}
