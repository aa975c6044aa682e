package com.talbeza.android.sh_hanadan.inapp_billing;

import android.view.View;

import java.util.Objects;

public class BillingDebugSelectionDialog$2 implements View.OnClickListener {
    public BillingDebugSelectionDialog selectionDialog;

    @Override
    public void onClick(View v) {
        BillingDebugSelectionDialog dialog = selectionDialog;
        int defaultSelection = BillingDebugSelectionDialog.defaultSelection;
        // Throws NullPointerException at once if selectionDialog was never assigned.
        Objects.requireNonNull(dialog);
        throw null;
    }
}
