package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;

/**
 * Click handler that shares the enquete text.
 */
public class EndFunctionEnqueteTweetClickListener implements DialogInterface.OnClickListener {
    public final EndFunction.Enquete enquete;

    public EndFunctionEnqueteTweetClickListener(EndFunction.Enquete enquete) {
        this.enquete = enquete;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EndFunction.RequestInterface requestInterface = enquete.requestInterface;
        // The gate here is startTweet, not startEnquete. The app chooser opens only when that
        // check fails or there is no requestInterface.
        if (requestInterface == null || !requestInterface.startTweet(enquete.info.twitterUrl)) {
            ExternalAppUtils.startSelectExternalApp(enquete.context, enquete.info.twitterUrl, "twitter");
        }
    }
}
