/*
 * Runnable that pops a short toast with the initial-settings-completed message, using the context
 * held by the preference manager singleton.
 */
package com.talbeza.android.sh_hanadan.main;

import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;

import java.util.Objects;

/**
 * Shows the initial-settings-completed toast. Throws NullPointerException first if dialogListener
 * was never set.
 */
public class MainActivityInitSettingCompletedToast implements Runnable {
    /**
     * Must be set before run executes. run only checks it for null and never otherwise uses it.
     */
    public MainActivityResetPreferencesDialogListener dialogListener;

    @Override
    public void run() {
        Objects.requireNonNull(dialogListener);
        Toast.makeText(PublisPreferenceManager.getInstance().context, R.string.setting_initsetting_completed, Toast.LENGTH_SHORT).show();
    }
}
