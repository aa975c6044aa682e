/*
 * Routes a list click to the EnquateDlgItem whose index equals the clicked position, and calls
 * that item's own listener with a null dialog.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

import java.util.ArrayList;

public class EndFunctionEnqueteItemClickListener implements DialogInterface.OnClickListener {
    public final ArrayList dlgItemList;

    public EndFunctionEnqueteItemClickListener(EndFunction.Enquete enquete, ArrayList dlgItemList) {
        this.dlgItemList = dlgItemList;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        for (EndFunction.Enquete.EnquateDlgItem enquateDlgItem : (ArrayList<EndFunction.Enquete.EnquateDlgItem>) this.dlgItemList) {
            boolean handled;
            // Matching uses the index field, not list order. With items indexed 0 and 2, a click
            // on 2 reaches the second item; an unmatched position does nothing.
            if (which != enquateDlgItem.index) {
                handled = false;
            } else {
                enquateDlgItem.listener.onClick(null, which);
                handled = true;
            }
            if (handled) {
                break;
            }
        }
    }
}
