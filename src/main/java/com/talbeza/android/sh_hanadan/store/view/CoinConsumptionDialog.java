/*
 * A DialogFragment asks the user to confirm spending coins. Its texts come from string keys in the
 * arguments Bundle, and a view is hidden when its text is null. The owned-coin count may arrive
 * after the dialog is built: setOwnCoinValue writes it to the arguments and to the live views, and
 * a spinner shows until then. setPositiveEnabled works the same way for the positive button's
 * enabled state. Button taps and cancel go to the listener and then close the dialog, and onResume
 * closes a dialog that has no listener.
 */
package com.talbeza.android.sh_hanadan.store.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class CoinConsumptionDialog extends DialogFragment {

    /**
     * Episode whose cover is loaded when isEpisode is true. It is read only in onCreateDialog, so
     * it must be set before the dialog is built.
     */
    public MGOnlineContentsListItem item;
    /**
     * Receives button and cancel events. It is kept only in this field and not in the arguments,
     * so a fragment re-created by the system starts without one and onResume closes it.
     */
    public DialogOnClickListener listener;
    /**
     * Applied to the positive button when the dialog is built, and updated live by
     * setPositiveEnabled.
     */
    public boolean positiveEnabled = true;

    public CoinConsumptionDialog() {}

    /**
     * Safe to call before or after the dialog exists. The value is stored in the arguments so a
     * later onCreateDialog shows it, and if a dialog is already built its text is replaced and the
     * spinner hidden. With no arguments Bundle, the stored copy is skipped.
     */
    public void setOwnCoinValue(String ownCoinValue) {
        //バンドルに追加
        Bundle arguments = getArguments();
        if(arguments != null){
            arguments.putString("ownCoinValue", ownCoinValue);
        }
        //現在表示されているダイアログに反映
        Dialog dialog = getDialog();
        if(dialog == null){
            return;
        }
        TextView ownCoinValueView = dialog.findViewById(R.id.dialog_own_coin_value);
        ownCoinValueView.setText(ownCoinValue);
        ProgressBar ownCoinProgress = dialog.findViewById(R.id.dialog_own_coin_progress);
        ownCoinProgress.setVisibility(View.GONE);

        try{
            int checkInt = Integer.parseInt(ownCoinValue);
        } catch (NumberFormatException e){}
    }

    /**
     * Stores the flag for later builds. If a dialog is showing, the flag is applied at once, and a
     * disabled button is dimmed to half alpha.
     */
    public void setPositiveEnabled(boolean enabled){
        positiveEnabled = enabled;
        //現在表示されているダイアログに反映
        Dialog dialog = getDialog();
        if(dialog == null){
            return;
        }
        Button positiveBtn = dialog.findViewById(R.id.dialog_positive_button);
        positiveBtn.setEnabled(enabled);
        if(enabled){
            positiveBtn.setAlpha(1.0f);
        } else {
            positiveBtn.setAlpha(0.5f);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        //ダイアログ表示アニメーション
        int dialogAnimationResourcesId = getArguments().getInt("dialogAnimationResourcesId");
        if (dialogAnimationResourcesId > 0) {
            // デフォルトのダイアログアニメーションを適用しない
            getDialog().getWindow().getAttributes().windowAnimations = dialogAnimationResourcesId;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog){
        // A back press or an outside touch is reported as a negative answer.
        if(listener != null){
            listener.onNegativeClick();
        }
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        //タイトルバーを非表示
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        //ビューを指定
        dialog.setContentView(R.layout.coin_consumption_dialog);
        //ダイアログ自体を横方向にユーザー環境幅いっぱいにする
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //表示コンテンツを取得
        String episodeNumber = getArguments().getString("episodeNumber");
        String subtitle = getArguments().getString("subtitle");
        String dialogTitle = getArguments().getString("dialogTitle");
        String priceCoinText = getArguments().getString("priceCoinText");
        String ownCoinText = getArguments().getString("ownCoinText");
        String ownCoinValue = getArguments().getString("ownCoinValue");
        String positiveButtonText = getArguments().getString("positiveButtonText");
        String negativeButtonText = getArguments().getString("negativeButtonText");
        boolean isEpisode = getArguments().getBoolean("isEpisode");
        //コンテンツの表紙
        CoverImageView coverView = dialog.findViewById(R.id.dialog_cover_image);
        // With isEpisode false, the cover, episode number and subtitle are hidden even if their
        // strings are present. The cover loads from item with no scroll listener, so it is never
        // cached.
        if(isEpisode){
            coverView.contentsItem = item;
            coverView.loadCover();
        } else {
            coverView.setVisibility(View.GONE);
        }
        //第〇話
        TextView episodeNumberView = dialog.findViewById(R.id.dialog_episode_number);
        if(isEpisode && episodeNumber != null){
            episodeNumberView.setText(episodeNumber);
        } else {
            episodeNumberView.setVisibility(View.GONE);
        }
        //サブタイトル
        TextView subtitleView = dialog.findViewById(R.id.dialog_subtitle);
        if(isEpisode && subtitle != null){
            subtitleView.setText(subtitle);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        //コインを使って読むダイアログタイトル
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        if(dialogTitle != null){
            titleView.setText(dialogTitle);
        } else {
            titleView.setVisibility(View.GONE);
        }
        //読むのに必要な値段
        TextView priceCoinView = dialog.findViewById(R.id.dialog_price_coin);
        if(priceCoinText != null){
            priceCoinView.setText(priceCoinText);
        } else {
            priceCoinView.setVisibility(View.GONE);
        }
        //所持コイン
        TextView ownCoinView = dialog.findViewById(R.id.dialog_own_coin);
        //所持コインの数値
        TextView ownCoinValueView = dialog.findViewById(R.id.dialog_own_coin_value);
        //所持コインのローディング表示
        ProgressBar ownCoinProgress = dialog.findViewById(R.id.dialog_own_coin_progress);
        // With ownCoinText null, the whole own-coin row is hidden. Otherwise a null ownCoinValue
        // shows the default_coin_value placeholder and a spinner, which stay until setOwnCoinValue
        // supplies the count.
        if(ownCoinText != null){
            ownCoinView.setText(ownCoinText);
            //所持コイン数
            if(ownCoinValue != null){
                ownCoinValueView.setText(ownCoinValue);
                int ownCoinInt = -1;
                try{
                    ownCoinInt = Integer.parseInt(ownCoinValue);
                } catch (NumberFormatException e){}
                ownCoinProgress.setVisibility(View.GONE);
            } else {
                ownCoinValueView.setText(getString(R.string.default_coin_value));
                ownCoinProgress.setVisibility(View.VISIBLE);
            }
        } else {
            ownCoinView.setVisibility(View.GONE);
            ownCoinValueView.setVisibility(View.GONE);
            ownCoinProgress.setVisibility(View.GONE);
        }
        //positiveButton
        Button positiveButton = dialog.findViewById(R.id.dialog_positive_button);
        //positiveButtonをいったん無効にする
        positiveButton.setEnabled(false);
        // Without positiveButtonText, the button keeps its layout text, gets no click handler and
        // stays disabled whatever positiveEnabled says.
        if(positiveButtonText != null){
            positiveButton.setText(positiveButtonText);
            // The listener is told before dismiss(). With no listener, the click only closes the
            // dialog.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //シングルタップ成功時処理
                    //リスナにタッチを通知
                    if(listener != null){
                        listener.onPositiveClick();
                    }

                    //ダイアログを閉じる
                    dismiss();
                }
            });
            positiveButton.setEnabled(positiveEnabled);
            if(positiveEnabled){
                positiveButton.setAlpha(1.0f);
            } else {
                positiveButton.setAlpha(0.5f);
            }
        }
        //negativeButton
        Button negativeButton = dialog.findViewById(R.id.dialog_negative_button);
        // Mirrors the positive button but is never disabled. With negativeButtonText null, it
        // keeps its layout text and has no click handler.
        if(negativeButtonText != null){
            negativeButton.setText(negativeButtonText);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //シングルタップ成功時処理
                    //リスナにタッチを通知
                    if(listener != null){
                        listener.onNegativeClick();
                    }
                    //ダイアログを閉じる
                    dismiss();
                }
            });
        }

        return dialog;
    }

    @Override
    public void onResume(){
        // This check runs on every resume, so a dialog left without a listener is closed instead
        // of showing buttons that nothing handles.
        super.onResume();
        //リスナが未設定の場合はダイアログを閉じる
        if(listener == null){
            dismiss();
        }
    }

    // 外部クラスからビルダー経由で設定
    public static class Builder {

        /**
         * Values a caller fills in. The null string defaults match the hide-when-null handling in
         * onCreateDialog, and positiveEnabledByDefault starts true like positiveEnabled.
         */
        public Activity activity;
        public String episodeNumber = null;
        public String subtitle = null;
        public String dialogTitle = null;
        public String priceCoinText = null;
        public String ownCoinText = null;
        public String ownCoinValue = null;
        public String positiveButtonText = null;
        public String negativeButtonText = null;
        public boolean isEpisode = false;
        public DialogOnClickListener listener = null;
        public int animationResourcesId = 0;
        public boolean positiveEnabledByDefault = true;

        // コンストラクタ
        public <A extends Activity> Builder(A activity) {
            this.activity = activity;
        }
    }

    /**
     * onNegativeClick fires both for the negative button and when the dialog is cancelled.
     */
    public interface DialogOnClickListener {
        void onPositiveClick();
        void onNegativeClick();
    }
}
