package com.talbeza.android.sh_hanadan.inapp_billing;

import android.view.View;

import java.util.Objects;

public class BillingDebugSelectionDialog$1 implements View.OnClickListener {
    public BillingDebugSelectionDialog selectionDialog;

    @Override
    public void onClick(View v) {
        BillingDebugSelectionDialog dialog = selectionDialog;
        int defaultSelection = BillingDebugSelectionDialog.defaultSelection;
        // Throws NullPointerException when no dialog has been assigned, before radioGroup is read.
        Objects.requireNonNull(dialog);
        selectionDialog.radioGroup.getCheckedRadioButtonId();
        throw null;
    }
}
