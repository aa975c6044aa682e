/*
 * Dialog listener that resets all preferences through the shared preference manager only when the
 * user confirms; declining or cancelling leaves preferences untouched.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;

public class MainActivityResetPreferencesDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    @Override
    public void onResult(boolean confirmed) {
        if (confirmed) {
            PublisPreferenceManager.getInstance().resetAll();
        }
    }

    @Override
    public void onCancel() {
    }
}
