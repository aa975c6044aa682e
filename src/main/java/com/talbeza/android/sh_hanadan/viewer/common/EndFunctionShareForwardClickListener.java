/*
 * Bridges a dialog button click to the stored EndFunction's one-argument shareClickListener. The
 * dialog and index are dropped, so every button acts alike.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

/**
 * Forwards the click to shareClickListener with a null view.
 */
public class EndFunctionShareForwardClickListener implements DialogInterface.OnClickListener {
    public final EndFunction endFunction;

    public EndFunctionShareForwardClickListener(final EndFunction endFunction) {
        this.endFunction = endFunction;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.endFunction.shareClickListener.onClick(null);
    }
}
