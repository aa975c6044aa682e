/*
 * Debug dialog for in-app billing: onCreate builds a vertical layout holding a RadioGroup and
 * exposes that group through a public field. Each click listener reaches the dialog through its
 * own public selectionDialog field, and the radio listener reads the checked button id from the
 * dialog's group. The dialog must therefore be created, and the listener's field assigned, before
 * a click arrives.
 */
package com.talbeza.android.sh_hanadan.inapp_billing;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import java.util.Objects;

/**
 * InApp課金のデバッグ用Dialog
 */
public class BillingDebugSelectionDialog extends Dialog {

    static public interface OnSelectionFinished {
    }

    /**
     * Initial selection index, set to 0 in the static initializer.
     */
    public static final int defaultSelection;   // 現時点での初期値

    static {
        defaultSelection = 0;
    }

    public RadioGroup radioGroup;

    protected BillingDebugSelectionDialog() {
        super(null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        new ScrollView(getContext()).setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT)
        );

        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setLayoutParams(
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT)
        );
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // radioGroup is assigned only here, so it is null until onCreate runs.
        radioGroup = new RadioGroup(getContext());
        linearLayout.addView(radioGroup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        throw null;
    }

    public static class RadioSelectionClickListener implements View.OnClickListener {
        public BillingDebugSelectionDialog selectionDialog;

        @Override
        public void onClick(View v) {
            BillingDebugSelectionDialog dialog = selectionDialog;
            int defaultSelection = BillingDebugSelectionDialog.defaultSelection;
            // requireNonNull throws NullPointerException when selectionDialog was never set.
            Objects.requireNonNull(dialog);
            selectionDialog.radioGroup.getCheckedRadioButtonId();
            throw null;
        }
    }

    /**
     * Unlike the radio listener, this one does not touch the RadioGroup, so it needs only
     * selectionDialog set.
     */
    public static class NoSelectionClickListener implements View.OnClickListener {
        public BillingDebugSelectionDialog selectionDialog;

        @Override
        public void onClick(View v) {
            BillingDebugSelectionDialog dialog = selectionDialog;
            int defaultSelection = BillingDebugSelectionDialog.defaultSelection;
            Objects.requireNonNull(dialog);
            throw null;
        }
    }
}
