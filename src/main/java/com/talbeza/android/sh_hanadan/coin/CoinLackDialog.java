/*
 * Shows a title-less, full-width dialog when coins run short and reports the user's choice to a
 * listener that the caller sets before showing it. The purchase button reports onPurchaseClicked.
 * The cancel button, a touch outside and a back press report onCancelled. Both buttons dismiss the
 * dialog after reporting. The layout's free-coin button is hidden, show commits the fragment even
 * after state is saved, and onResume closes the dialog at once if no listener was set.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.talbeza.android.sh_hanadan.R;

// コイン不足時に表示するダイアログ
public class CoinLackDialog extends DialogFragment {

    // 使い方: ユーザーのアクションが行われた場合に連絡を受ける
    public interface CoinLackDialogClickListener {

        // 何もせず閉じられた時に通知を受け取る
        void onCancelled();

        // コインの購入が要求された時に通知を受け取る
        void onPurchaseClicked();
    }

    /**
     * Must be assigned before the dialog resumes, or onResume dismisses it. The field is not put
     * in any Bundle, so an instance the framework recreates starts with null here and closes
     * itself.
     */
    public CoinLackDialogClickListener clickListener = null;

    @Override
    public void onCancel(DialogInterface dialog) {
        // Copies the field to a local so the null check and the call use the same reference.
        CoinLackDialogClickListener clickListener = this.clickListener;
        if (clickListener != null) {
            clickListener.onCancelled();
        }
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());
        // requestFeature has to run before setContentView, because the window rejects feature
        // requests once content is added.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.coin_lack_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A touch outside cancels the dialog, which goes through onCancel and reports onCancelled.
        dialog.setCanceledOnTouchOutside(true);
        dialog.findViewById(R.id.purchase_coin_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoinLackDialogClickListener clickListener = CoinLackDialog.this.clickListener;
                if (clickListener != null) {
                    clickListener.onPurchaseClicked();
                }
                dismiss();
            }
        });

        // The free-coin choice is hidden, so this dialog offers only purchase or cancel.
        dialog.findViewById(R.id.free_coin_button).setVisibility(View.GONE);

        dialog.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CoinLackDialogClickListener clickListener = CoinLackDialog.this.clickListener;
                if (clickListener != null) {
                    clickListener.onCancelled();
                }
                dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clickListener == null) {
            // リスナーが呼び出し側より設定されていない場合はダイアログを表示する意味がない
            dismiss();
        }
    }

    @Override
    public void show(FragmentManager fragmentManager, String tag) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(this, tag);
        // commitAllowingStateLoss lets show be called after the host has saved its state without
        // throwing, but such a dialog may be lost when the host is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }
}
