/*
 * Minimal page-switcher dialog contract: dismiss it, or register a listener for its dismissal.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.content.DialogInterface;

public interface PageSwitcherDialogInterface {
    void setOnDismissListener(DialogInterface.OnDismissListener listener);

    void dismiss();
}
