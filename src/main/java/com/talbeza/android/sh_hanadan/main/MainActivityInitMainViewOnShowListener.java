/*
 * Calls the activity's initMainView when the dialog is shown; the activity field must be set
 * before that happens.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.DialogInterface;

public class MainActivityInitMainViewOnShowListener implements DialogInterface.OnShowListener {
    public MainActivity activity;

    @Override
    public void onShow(DialogInterface dialog) {
        activity.initMainView();
    }
}
