package com.talbeza.android.sh_hanadan.util;

import android.content.DialogInterface;

public class EulaTools$1 implements DialogInterface.OnCancelListener {
    public final EulaTools tools;
    public EulaTools$1(EulaTools owner) {
        tools = owner;
    }
    @Override
    public void onCancel(DialogInterface dialog) {
        EulaTools.notifyAgreementChanged(tools, false);
        // Cancelling counts as declining: observers get false. eulaDialog must be set when this
        // runs.
        EulaTools.EulaDialog ed = tools.eulaDialog.get();
        tools.eulaDialog = null;
    }
}
