/*
 * Builds a new Enquete from the EndFunction's context, request interface and enquete info, stores
 * it in endFunction.enquete in place of any earlier one, attaches showCancelListener to its dialog
 * and shows it.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

public class EndFunctionShowEnqueteClickListener implements DialogInterface.OnClickListener {
    public final EndFunction endFunction;

    @Override
    public void onClick(DialogInterface dialog, int id) {
        endFunction.enquete = new EndFunction.Enquete(endFunction.context, endFunction.requestInterface, endFunction.enqueteInfo, false);
        endFunction.enquete.dialog.setOnCancelListener(endFunction.showCancelListener);
        endFunction.enquete.show();
    }

    public EndFunctionShowEnqueteClickListener(final EndFunction endFunction) {
        this.endFunction = endFunction;
    }
}
