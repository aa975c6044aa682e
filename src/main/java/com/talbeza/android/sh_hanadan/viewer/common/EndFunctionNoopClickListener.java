/*
 * Its constructor takes an EndFunction but stores nothing, so an instance holds no state at all.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

/**
 * Click listener that ignores every click.
 */
public class EndFunctionNoopClickListener implements DialogInterface.OnClickListener {

    public EndFunctionNoopClickListener(final EndFunction endFunction) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
