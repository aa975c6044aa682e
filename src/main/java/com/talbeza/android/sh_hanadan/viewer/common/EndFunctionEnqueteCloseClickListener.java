package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

public class EndFunctionEnqueteCloseClickListener implements DialogInterface.OnClickListener {
    public final EndFunction.Enquete enquete;

    public EndFunctionEnqueteCloseClickListener(EndFunction.Enquete enquete) {
        this.enquete = enquete;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog is dismissed first. The viewer then finishes only for a non-start enquete that
        // has a requestInterface.
        this.enquete.dismiss();
        if (!this.enquete.isStart && this.enquete.requestInterface != null) {
            this.enquete.requestInterface.finishViewer(EndFunction.RequestInterface.FinishViewerFromType.FROM_CLOSE_BUTTON);
        }
    }
}
