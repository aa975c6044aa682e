/*
 * Gives the openintents file manager activity the same event-receiver lifecycle as CustomActivity.
 * A fresh CustomEventReceiver is registered on every onResume and unregistered in onPause, and
 * dialogs owned by this activity are dismissed in onDestroy. Unlike CustomActivity, it does no
 * storage, network or key handling.
 */
package com.talbeza.android.sh_hanadan.app;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.content.CustomEventReceiver;

import org.openintents.filemanager.FileManagerActivity;

/**
 * openintent 由来 Activity 属性拡張クラス
 * CustomActivity の FileManagerActivity 拡張版
 */
public class CustomFileManagerActivity extends FileManagerActivity {

    public CustomEventReceiver eventReceiver = null ;

    @Override
    public void onDestroy() {
        MGDialogManager.dismissDialogsOf(this);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        if ( null != this.eventReceiver ) {
            // The field is cleared whether or not unregistering happened, so the next onResume
            // always builds and registers a new receiver.
            if (CustomEventReceiver.actions.length > 0) {
                this.eventReceiver.activity.unregisterReceiver(this.eventReceiver);
            }
            this.eventReceiver = null ;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PBApplication application = (PBApplication) getApplication();
        application.getMGDatabaseManager();
        application.getMGAccountManager();

        this.eventReceiver = new CustomEventReceiver(this) ;
        this.eventReceiver.registerActions() ;
    }
}
