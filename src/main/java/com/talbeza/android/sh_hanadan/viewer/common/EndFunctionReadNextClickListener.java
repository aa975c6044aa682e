/*
 * Handles the read-next choice by first running the EndFunction's read click listener, then, for a
 * matching series, tracking next_read_1 with the content id and writing the is_can_continue
 * preference only if it is still unset.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;

public class EndFunctionReadNextClickListener implements DialogInterface.OnClickListener {
    public final EndFunction endFunction;

    public EndFunctionReadNextClickListener(final EndFunction endFunction) {
        this.endFunction = endFunction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.endFunction.readClickListener.onClick(null);
        String currentSeries = this.endFunction.databaseManager.getWorkIdToken();
        String contentId = this.endFunction.databaseManager.getPreferences().getString("opening_series", null);
        // The series match is a substring test of the work id token against the stored
        // opening_series value; a null from either skips both the tracking and the preference
        // write.
        if (currentSeries != null && contentId != null && currentSeries.contains(contentId)) {
            MGAFInAppEventManager.getInstance(this.endFunction.context).trackContentEvent("next_read_1", this.endFunction.contentId);
            String isContinueRead = this.endFunction.databaseManager.getPreferences().getString("is_can_continue", null);
            if (isContinueRead == null) {
                this.endFunction.databaseManager.savePreferenceString("is_can_continue", "is_can_continue");
            }
        }
    }
}
