package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

import java.util.ArrayList;

/**
 * Routes a click on a list row to the item registered for that index.
 */
public class EndFunctionEnqueteItemClickListener implements DialogInterface.OnClickListener {
    public final ArrayList val$dlgItemList;

    public EndFunctionEnqueteItemClickListener(EndFunction.Enquete enquete, ArrayList arrayList) {
        this.val$dlgItemList = arrayList;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Only the first item whose index matches is called, with a null dialog. No match does
        // nothing, and duplicate indices after the first are ignored.
        for (EndFunction.Enquete.EnquateDlgItem enquateDlgItem : (ArrayList<EndFunction.Enquete.EnquateDlgItem>) this.val$dlgItemList) {
            boolean z;
            if (i != enquateDlgItem.index) {
                z = false;
            } else {
                enquateDlgItem.listener.onClick(null, i);
                z = true;
            }
            if (z) {
                break;
            }
        }
    }
}
