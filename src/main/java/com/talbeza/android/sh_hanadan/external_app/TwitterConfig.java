/*
 * Lists the candidate Twitter packages for the share chooser, each tagged TWITTER; the static
 * block fills the list once, and its order sets the dialog's row order.
 */
package com.talbeza.android.sh_hanadan.external_app;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TwitterConfig {
    public static final List<Pair<ExternalAppUtils.AppType, String>> targets =
            new ArrayList<Pair<ExternalAppUtils.AppType, String>>();
    static {
        targets.add(new Pair<>(ExternalAppUtils.AppType.TWITTER, "com.twitter.android"));
        targets.add(new Pair<>(ExternalAppUtils.AppType.TWITTER, "jp.r246.twicca"));
    }
}
