package com.talbeza.android.sh_hanadan.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;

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
     * Weak, so the shared instance can be collected; getInstance then makes a new one with no
     * observers.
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

    /**
     * setChanged() must come first, or notifyObservers does nothing; observers receive the result
     * as a Boolean.
     */
    public static void notifyAgreementChanged(EulaTools eulaTools, boolean result)
    {
        eulaTools.setChanged();
        eulaTools.notifyObservers(result);
    }

    /**
     * True only when the product resource enables the EULA and the stored flag is not exactly
     * "TRUE".
     */
    public static boolean shouldShowEula(Context context, MGDatabaseManager databaseManager)
    {
        Resources resources = context.getResources();
        boolean shouldShowEulaForThisProduct = resources.getBoolean(R.bool.show_eula_screen);
        if (shouldShowEulaForThisProduct)
        {
            String alreadAgreedEula = databaseManager.getPreferences().getString("ALREADY_AGREED_EULA", null);
            if (null == alreadAgreedEula || !alreadAgreedEula.equals("TRUE"))
            {
                    // EULA 使用許諾条件が必要なプロダクトで、まだ同意していない場合
                    return true;
            }
        }
        return false;
    }

    /**
     * A replacement instance does not carry over observers registered on a collected one.
     */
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
}
