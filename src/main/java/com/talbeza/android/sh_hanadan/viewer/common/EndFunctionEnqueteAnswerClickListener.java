package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.BrowserStarter;

/**
 * Click handler that opens the enquete URL.
 */
public class EndFunctionEnqueteAnswerClickListener implements DialogInterface.OnClickListener {
    public final EndFunction.Enquete enquete;

    public EndFunctionEnqueteAnswerClickListener(EndFunction.Enquete enquete2) {
        this.enquete = enquete2;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EndFunction.Enquete enquete2 = this.enquete;
        EndFunction.RequestInterface requestInterface = enquete2.requestInterface;
        // The browser opens only when requestInterface is null or startEnquete returns false for
        // enqueteUrl.
        if (requestInterface == null || !requestInterface.startEnquete(enquete2.info.answerUrl)) {
            Bundle bundle = new Bundle();
            // Opened full screen in the browser type without header and footer.
            bundle.putBoolean("fullscreen", true);
            BrowserStarter.start(enquete2.context, enquete2.info.answerUrl, BrowserStarter.BrowserType.WITHOUT_HEADER_FOOTER, bundle);
        }
    }
}
