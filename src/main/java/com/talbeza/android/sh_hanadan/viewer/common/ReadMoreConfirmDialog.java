/*
 * Dialog fragment that asks the user to confirm reading more, with a message that shows a price
 * when arguments are supplied. Both buttons notify buttonListener and then dismiss the dialog.
 * Canceling with back or an outside touch also reports a negative answer.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.util.StringUtils;

public class ReadMoreConfirmDialog extends DialogFragment {
    public static final int DEFAULT_VALUE = 0;

    public interface OnButtonClickListener {
        public void onPositiveClick();
        public void onNegativeClick();
    }
    /**
     * When null, the buttons and cancel just close the dialog.
     */
    public OnButtonClickListener buttonListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        if (buttonListener != null) {
            buttonListener.onNegativeClick();
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView, because requestFeature fails
        // once content has been added.
        dialog.getWindow().requestFeature(dialog.getWindow().FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_read_more_confirm);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.read_more_confirm_dialog_button_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onPositiveClick();
                }
                ReadMoreConfirmDialog.this.dismiss();
            }
        });
        dialog.findViewById(R.id.read_more_confirm_dialog_button_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonListener != null) {
                    buttonListener.onNegativeClick();
                }
                ReadMoreConfirmDialog.this.dismiss();
            }
        });

        // コインメッセージカスタマイズ
        TextView messageLabel = dialog.findViewById(R.id.read_more_confirm_dialog_message);
        // 金額が渡されていたらコインメッセージを差し替え
        if (getArguments() != null) {
            messageLabel.setText(String.format(getString(R.string.coin_dialog_read_more_confirm),
                     StringUtils.formatInt(getArguments().getInt("price"))));
        } else {
            messageLabel.setText(getString(R.string.coin_dialog_read_more_confirm_simple));
        }
        return dialog;
    }

}
