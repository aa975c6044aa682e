/*
 * Turns account result notifications into a screen or alert to launch, and routes the forced
 * sign-in screen through the main dialog manager so it appears only when that manager allows it.
 * Each ResultNotify passed to update first clears dialogIntent, then maps the result code to an
 * intent. Some codes open the auth activity with a start scene. Others open a DialogActivity
 * alert, and only when a listener exists and its onError returns true. With no intent, the forced
 * sign-in slot is skipped. Any other intent skips that slot and starts at once. A force_signin
 * intent is handed to the manager, which later calls show() to start it and to watch for its
 * finish broadcast.
 */
package com.talbeza.android.sh_hanadan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.main.MainDialogConfig;
import com.talbeza.android.sh_hanadan.main.MainDialogManager;
import com.talbeza.android.sh_hanadan.preference.AccountAuthActivity;

import java.util.Observable;
import java.util.Observer;

public class DialogDisplayInterpreter implements Observer{
    /**
     * Used to build intents, start activities and register the finish receiver; the receiver
     * callback reaches it through the outer instance because its own parameter shadows the name.
     */
    public final Context context;
    /**
     * Intent chosen by the latest update call. It is reset to null at the start of each
     * ResultNotify, so a null here after the switch means "nothing to show".
     */
    public Intent dialogIntent = null;

    public DialogDisplayInterpreter(Context context, MGDatabaseManager databaseManager) {
        this.context = context;
    }

    /**
     * Only type 0 carries a message and an OK label. For example, createAlertIntent(2, -1) yields
     * an intent holding just alert_type 2, because the -1 message id is never written.
     */
    public final Intent createAlertIntent(int alertType, int messageId) {
        Intent intent = createActivityIntent(DialogActivity.class);
        intent.putExtra("alert_type", alertType);
        if (alertType == 0) {
            intent.putExtra("messageid", messageId);
            intent.putExtra("btn_label_positive", context.getResources().getString(R.string.MGV_DLG_LABEL_OK));
        }
        return intent;
    }
    /**
     * NEW_TASK is needed when the context is not an Activity. SINGLE_TOP reuses an instance
     * already on top instead of stacking a second one.
     */
    public final Intent createActivityIntent(Class<?> clazz) {
        Intent intent = new Intent();
        intent.setClass(context, clazz);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Any other payload is ignored, and no skip or show request is made for it.
        if (data instanceof MGAccountManager.ResultNotify) {
            MGAccountManager.ResultNotify resultNotify = (MGAccountManager.ResultNotify) data;
            // Clears the previous result so an earlier intent is never relaunched for a code that
            // maps to nothing.
            this.dialogIntent = null;
            // Pick the screen or alert to show for the account result code
            switch (resultNotify.code) {
                case -119:
                    this.dialogIntent = createActivityIntent(AccountAuthActivity.class);
                    this.dialogIntent.putExtra("intentextra_start_scene", "com-access-force_signin");
                    break;
                case -106:
                    this.dialogIntent = createActivityIntent(AccountAuthActivity.class);
                    this.dialogIntent.putExtra("intentextra_start_scene", "com-access-force_signin");
                    break;
                case -104:
                    // Without a listener, or when onError returns false, dialogIntent stays null
                    // and the code falls through to the skip path below.
                    if (resultNotify.listener != null && resultNotify.listener.onError(resultNotify.code, resultNotify.message)) {
                        this.dialogIntent = createAlertIntent(0, R.string.network_error_account_lock);
                    }
                    break;
                case -103:
                    this.dialogIntent = createActivityIntent(AccountAuthActivity.class);
                    this.dialogIntent.putExtra("intentextra_start_scene", "com-access-password_mismatch");
                    break;
                case -101:
                    if (resultNotify.listener != null && resultNotify.listener.onError(resultNotify.code, resultNotify.message)) {
                        this.dialogIntent = createAlertIntent(0, R.string.accountauth_error_not_complete_registration);
                    }
                    break;
                case -24:
                    if (resultNotify.listener != null && resultNotify.listener.onError(resultNotify.code, resultNotify.message)) {
                        this.dialogIntent = createAlertIntent(2, -1);
                    }
                    break;
                case -17:
                    if (resultNotify.listener != null && resultNotify.listener.onError(resultNotify.code, resultNotify.message)) {
                        this.dialogIntent = createAlertIntent(1, -1);
                    }
                    break;
                case -108:
                    this.dialogIntent = createActivityIntent(AccountAuthActivity.class);
                    this.dialogIntent.putExtra("intentextra_start_scene", "com-access-force_signout");
                    break;
                default:
                    break;
            }

            final MainDialogManager manager = MainDialogManager.INSTANCE;
            // Unhandled codes such as the default branch end here, which releases the forced
            // sign-in slot.
            if (this.dialogIntent == null) {
                manager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
            } else if (this.dialogIntent.getExtras() == null || this.dialogIntent.getExtras().getString("intentextra_start_scene") == null || !this.dialogIntent.getExtras().getString("intentextra_start_scene").equals("com-access-force_signin")) {
                manager.requestSkipDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN);
                context.startActivity(this.dialogIntent);
            } else {
                // The intent is copied into a final local so show() launches this result even if a
                // later notification replaces dialogIntent first.
                final Intent intent = this.dialogIntent;
                manager.requestShowDialog(MainDialogConfig.MainDialogType.FORCE_SIGNIN, new MainDialogManager.ShowDialogInterface() {
                    @Override
                    public void show() {
                        // The receiver is created inside show(), so it exists only once the
                        // manager actually displays the dialog.
                        IntentFilter intentFilter = new IntentFilter("AccountAuthActivity.ACTION_ACTIVITY_FINISH");
                        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                            @Override
                            public void onReceive(Context context, Intent intent) {
                            // Guards against any other action reaching the receiver.
                            if (!intent.getAction().equals("AccountAuthActivity.ACTION_ACTIVITY_FINISH")) {
                                return;
                            }
                            // The receiver unregisters itself, so each shown screen reports its
                            // finish exactly once.
                            DialogDisplayInterpreter.this.context.unregisterReceiver(this);
                            // Reports the FORCE_SIGNIN dialog status as false to the manager once
                            // the auth screen announces it has finished.
                            manager.updateDialogStatus(MainDialogConfig.MainDialogType.FORCE_SIGNIN, false);
                            }
                        };
                        // The receiver is registered before the activity starts so its finish
                        // broadcast cannot arrive unheard.
                        context.registerReceiver(broadcastReceiver, intentFilter);
                        context.startActivity(intent);
                    }
                });
            }
        }
    }
}
