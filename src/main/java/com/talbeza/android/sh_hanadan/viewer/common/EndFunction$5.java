package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.DialogInterface;

/**
 * Click listener that ignores every click.
 */
public class EndFunction$5 implements DialogInterface.OnClickListener {

    public EndFunction$5(final EndFunction endFunction) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
    }
}
