package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;

/**
 * Click handler that shares the enquete text.
 */
public class EndFunctionEnqueteTweetClickListener implements DialogInterface.OnClickListener {
    public final EndFunction.Enquete enquete;

    public EndFunctionEnqueteTweetClickListener(EndFunction.Enquete enquete2) {
        this.enquete = enquete2;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        EndFunction.Enquete enquete2 = this.enquete;
        EndFunction.RequestInterface requestInterface = enquete2.requestInterface;
        // The gate here is startTweet, not startEnquete. The app chooser opens only when that
        // check fails or there is no requestInterface.
        if (requestInterface == null || !requestInterface.startTweet(enquete2.info.twitterUrl)) {
            ExternalAppUtils.startSelectExternalApp(enquete2.context, enquete2.info.twitterUrl, "twitter");
        }
    }
}
