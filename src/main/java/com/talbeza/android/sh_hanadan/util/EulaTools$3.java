package com.talbeza.android.sh_hanadan.util;

import android.view.View;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;

public class EulaTools$3 implements View.OnClickListener
{
    public final EulaTools tools;
    public final EulaTools.EulaDialog dialog;
    public final MGDatabaseManager databaseManager;
    public EulaTools$3(EulaTools eulaTools, EulaTools.EulaDialog eulaDialog, MGDatabaseManager databaseMgr) {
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
        // Both eulaDialog and the static instance must be non-null here, or this throws before
        // agreement is saved.
        EulaTools.EulaDialog ed = tools.eulaDialog.get();
        tools.eulaDialog = null;

        // static な参照を破棄する
        EulaTools tools2 = EulaTools.instance.get();
        // Clearing the static reference makes the next getInstance create a fresh object.
        EulaTools.instance = null;

        // 同意したことを、DB に保存
        databaseManager.savePreferenceString("ALREADY_AGREED_EULA", "TRUE");

        // 同意したことを、通知
        EulaTools.notifyAgreementChanged(tools, true);
    }
}
