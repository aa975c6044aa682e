/*
 * Click handler for the enquete mail button. info.mailUrl is first offered to the request
 * interface through startEnquete. Only when the interface is absent or refuses it does the
 * built-in browser open the URL, full screen and without header or footer.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.BrowserStarter;

public class EndFunctionEnqueteMailClickListener implements DialogInterface.OnClickListener {
    public final EndFunction.Enquete enquete;

    public EndFunctionEnqueteMailClickListener(EndFunction.Enquete enquete) {
        this.enquete = enquete;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EndFunction.RequestInterface requestInterface = enquete.requestInterface;
        // The browser opens only when requestInterface is null or startEnquete returns false for
        // resultUrl.
        if (requestInterface == null || !requestInterface.startEnquete(enquete.info.mailUrl)) {
            // Uses the same bundle and browser type as the answer button.
            Bundle bundle = new Bundle();
            bundle.putBoolean("fullscreen", true);
            BrowserStarter.start(enquete.context, enquete.info.mailUrl, BrowserStarter.BrowserType.WITHOUT_HEADER_FOOTER, bundle);
        }
    }
}
