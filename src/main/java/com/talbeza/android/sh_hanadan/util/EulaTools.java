/*
 * Tracks whether the end-user license agreement still needs accepting and broadcasts the user's
 * answer through java.util.Observable. shouldShowEula reads a product resource flag and a stored
 * preference, and getInstance hands out a weakly held shared instance. The nested listeners wired
 * to an EulaDialog either save the agreement and notify observers with true, or notify with false
 * on cancel; in both cases they drop the dialog reference. Observers receive a Boolean as the
 * notification argument.
 */
package com.talbeza.android.sh_hanadan.util;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.lang.ref.WeakReference;
import java.util.Observable;

/**
 * EULA に関するユーティリティ・クラス.<br>
 */
public class EulaTools extends Observable
{
    /**
     * Held weakly so the shared instance can be collected when no caller keeps it; getInstance
     * then builds a fresh one with no registered observers.
     */
    public static WeakReference<EulaTools> instance;

    public WeakReference<EulaDialog> eulaDialog;

    /**
     * コンストラクタ.<br>
     */
    public EulaTools()
    {
        eulaDialog = null;
    }

    public static void notifyAgreementChanged(EulaTools eulaTools, boolean result)
    {
        // setChanged must come first, because without it notifyObservers does nothing.
        eulaTools.setChanged();
        eulaTools.notifyObservers(result);
    }

    public static boolean shouldShowEula(Context context, MGDatabaseManager databaseManager)
    {
        Resources resources = context.getResources();
        boolean shouldShowEulaForThisProduct = resources.getBoolean(R.bool.show_eula_screen);
        if (shouldShowEulaForThisProduct)
        {
            String alreadAgreedEula = databaseManager.getPreferences().getString("ALREADY_AGREED_EULA", null);
            // Only the exact string "TRUE" counts as agreed; a missing value or any other text,
            // including "true", keeps the EULA showing.
            if (null == alreadAgreedEula || !alreadAgreedEula.equals("TRUE"))
            {
                    // EULA 使用許諾条件が必要なプロダクトで、まだ同意していない場合
                    return true;
            }
        }
        // A product whose resource flag is false never shows the EULA, whatever is stored.
        return false;
    }

    public static EulaTools getInstance()
    {
        EulaTools tmpInstance = null;

        // static key
        if (instance != null)
        {
            tmpInstance = instance.get();
        }
        if (tmpInstance == null)
        {
            tmpInstance = new EulaTools();
            instance = new WeakReference<EulaTools>(tmpInstance);
        }
        return tmpInstance;
    }

    public static class EulaDialog extends Dialog {

        public EulaDialog(Context context) {
            super(context, R.style.Theme_TransparentBackgroundDialog); // ダイアログを透明にするスタイルを適用

            // XML ファイルを読み込んで、ダイアログのレイアウトを設定します
            setContentView(R.layout.eula_dialog);
            MGDialogManager.trackDialog(this, context);
        }
    }

    public static class DeclineOnCancelListener implements DialogInterface.OnCancelListener {
        public final EulaTools tools;
        public DeclineOnCancelListener(EulaTools owner) {
            tools = owner;
        }
        @Override
        public void onCancel(DialogInterface dialog) {
            // Cancelling counts as declining: observers get false and no preference is written, so
            // shouldShowEula stays true.
            EulaTools.notifyAgreementChanged(tools, false);
            EulaTools.EulaDialog ed = tools.eulaDialog.get();
            tools.eulaDialog = null;
        }
    }

    public static class BlockingKeyListener implements DialogInterface.OnKeyListener {
        public BlockingKeyListener(EulaTools eulaTools) {}
        @Override
        public boolean onKey(DialogInterface dialog,
                             int keyCode, KeyEvent event)
        {
            // Returning true consumes the key, so keys that MGDialogManager reports as blocking
            // never reach the dialog.
            return MGDialogManager.isBlockingKey(keyCode);
        }
    }

    public static class AgreeClickListener implements View.OnClickListener
    {
        public final EulaTools tools;
        public final EulaTools.EulaDialog dialog;
        public final MGDatabaseManager databaseManager;
        public AgreeClickListener(EulaTools eulaTools, EulaTools.EulaDialog eulaDialog, MGDatabaseManager databaseMgr) {
            tools = eulaTools;
            dialog = eulaDialog;
            databaseManager = databaseMgr;
        }
        @Override
        public void onClick(View v)
        {
            // [OK] ボタンを押したと判定する

            // ダイアログを破棄する
            dialog.dismiss();
            // The dialog reference, and below it the static instance, are dropped before
            // savePreferenceString is called, and observers are told true only after that call.
            EulaTools.EulaDialog ed = tools.eulaDialog.get();
            tools.eulaDialog = null;

            // static な参照を破棄する
            EulaTools tools2 = EulaTools.instance.get();
            // Clearing the static reference makes the next getInstance call create a new instance,
            // even if this one is still alive.
            EulaTools.instance = null;

            // 同意したことを、DB に保存
            databaseManager.savePreferenceString("ALREADY_AGREED_EULA", "TRUE");

            // 同意したことを、通知
            EulaTools.notifyAgreementChanged(tools, true);
        }
    }
}
