/*
 * An activity that closes itself as soon as it is created, plus static listener classes that
 * respond to clicks, a two-button dialog, a permission check, network notifications and three
 * kinds of TakeoverManager results. The listeners share state through public fields on an activity
 * instance they hold: takeoverBusy, awaitingResult and progressDialog. Each result listener first
 * checks isFinishing, then dismisses and clears any progress dialog. It then picks an error string
 * resource by matching the result enum's ordinal. The activity field of each listener must be set
 * before a callback arrives, because the callbacks dereference it at once.
 */
package com.talbeza.android.sh_hanadan.takeover;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverPostStoreServerResult;
import com.talbeza.android.sh_hanadan.util.PermissionUtils;
import com.talbeza.android.util.SimpleDateFormatSafe;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;

public class SettingTakeoverActivity extends CustomActivity {
    /**
     * Constant 0 that several listeners copy into a local before they continue.
     */
    public static final int defaultCode = 0;

    public Toast                    toast            = null;
    /**
     * Each result listener dismisses this dialog and sets the field to null, so a later callback
     * sees null and skips the dismiss.
     */
    public ProgressDialog           progressDialog   = null;
    /**
     * Guard flag. The cancel paths act only when it is false and set it to true first, so a
     * repeated cancel takes that branch once. TakeoverCodeResultListener always clears it.
     * TakeoverListResultListener clears it for every result except FAIL_TO_LOAD_DRIVE.
     */
    public boolean takeoverBusy   = false;
    /**
     * Cleared in onActivityResult whenever request 1 or request 2 returns a result other than
     * RESULT_OK.
     */
    public boolean            awaitingResult   = false;
    // 日時文字列のフォーマット
    public SimpleDateFormat        dateFormat       = new SimpleDateFormatSafe("yyyy/MM/dd HH:mm");

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // finish is called straight after super.onCreate, so the activity closes in the same call
        // that creates it.
        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        throw null;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        throw null;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        throw null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 2 carries the "authAccount" extra and request 1 carries the "takeoverCode"
        // extra. Any other request code is ignored.
        switch(requestCode){
        case 2:
            if(resultCode == RESULT_OK) {
                data.getStringExtra("authAccount");
                throw null;
            } else {
                awaitingResult = false;
                // アカウントが取得できなかった
                if(!takeoverBusy) {
                    takeoverBusy = true;
                    throw null;
                }
            }
            break;
        case 1:
            if(resultCode == RESULT_OK) {
                data.getStringExtra("takeoverCode");
                throw null;
            } else {
                // A cancelled code request resets only awaitingResult and leaves takeoverBusy
                // untouched.
                awaitingResult = false;
            }
            break;
        default:
            break;
        }
    }

    public static class DefaultCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            int code = SettingTakeoverActivity.defaultCode;
            Objects.requireNonNull(null);
            throw null;
        }
    }

    public static class TakeoverListClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            new Intent(null, TakeoverListActivity.class);
            throw null;
        }
    }

    /**
     * Click listener. Its dialog answer is handled in ConfirmDialogAnswerListener.
     */
    public static class ConfirmDialogClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view)
        {
            int code = SettingTakeoverActivity.defaultCode;
            Objects.requireNonNull(null);
            throw null;
        }
    }

    /**
     * Answer listener for a two-button dialog. It keeps a reference back to ConfirmDialogClickListener.
     */
    public static class ConfirmDialogAnswerListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
        /**
         * Checked for null only when the answer is positive; a negative answer never reads it.
         */
        public ConfirmDialogClickListener clickListener;

        @Override
        public void onResult(boolean isPositive)
        {
            if(isPositive) {
                Objects.requireNonNull(clickListener);
                int code = SettingTakeoverActivity.defaultCode;
                throw null;
            }
        }

        @Override
        public void onCancel()
        {
            // Dismissing the dialog counts as a negative answer, so onResult does nothing further
            // because it acts only when isPositive is true.
            onResult(false);
        }
    }

    public static class PostTakeoverCodeResultListener implements TakeoverManager.PostTakeoverCodeListener {
        /**
         * Must be set before the callback, since the first statement of onPostTakeoverCode
         * dereferences it.
         */
        public SettingTakeoverActivity activity;

        @Override
        public void onPostTakeoverCode(TakeoverManager.PostTakeoverCodeResult result,
                TakeoverPostStoreServerResult storeResult)
        {
            // A callback that arrives while the activity is finishing returns here and leaves the
            // dialog and the fields unchanged.
            if(activity.isFinishing()) {
                return;
            }
            ProgressDialog dialog = activity.progressDialog;
            if(dialog != null) {
                dialog.dismiss();
                activity.progressDialog = null;
            }
            // SUCCESS and FAIL_TO_SAVE_DRIVE share the success path; every other result goes on to
            // choose an error message.
            if(result == TakeoverManager.PostTakeoverCodeResult.SUCCESS || result == TakeoverManager.PostTakeoverCodeResult.FAIL_TO_SAVE_DRIVE) {
                Objects.requireNonNull(activity);
                throw null;
            }
            Activity context = activity;
            Objects.requireNonNull(context);
            // 結果の種別に応じたエラーメッセージを選ぶ
            int ordinal = result.ordinal();
            // Ordinal mapping: 1 gives network offline, 3 gives takeover code not found, 4 gives
            // access blocked temporarily. Ordinal 5 gives source sign-in and ordinal 6 gives the
            // monthly limit message, but only when there is no server message. Any other ordinal
            // gives the generic restore error. For example, ordinal 6 with storeResult.message set
            // fetches no resource string.
            if(ordinal != 1) {
                if(ordinal != 3) {
                    if(ordinal != 4) {
                        if(ordinal != 5) {
                            if(ordinal == 6) {
                                // When the server result carries its own message, that message is
                                // used in place of a resource string.
                                if(storeResult == null || storeResult.message == null) {
                                    context.getString(R.string.setting_takeover_dialog_start_restore_over_takeover_monthly_limit);
                                }
                            } else {
                                context.getString(R.string.setting_takeover_dialog_start_restore_error);
                            }
                        } else if(storeResult == null || storeResult.message == null) {
                            context.getString(R.string.setting_takeover_dialog_start_restore_takeover_source_sign_in);
                        }
                    } else {
                        context.getString(R.string.setting_takeover_dialog_start_restore_access_blocked_temporarily);
                    }
                } else {
                    context.getString(R.string.setting_takeover_dialog_start_restore_not_exist_takeover_code);
                }
            } else {
                context.getString(R.string.setting_takeover_error_network_offline);
            }
            throw null;
        }
    }

    public static class PermissionCheckListener implements PermissionUtils.CheckPermissionListener {
        public SettingTakeoverActivity activity;

        @Override
        public void onPermissionGranted()
        {
            SettingTakeoverActivity settingActivity = activity;
            int code = SettingTakeoverActivity.defaultCode;
            Objects.requireNonNull(settingActivity);
            throw null;
        }

        @Override
        public void cancel()
        {
            SettingTakeoverActivity settingActivity = activity;
            // Setting the flag only when it is false makes a repeated cancel take this branch
            // once.
            if(!settingActivity.takeoverBusy) {
                settingActivity.takeoverBusy = true;
                throw null;
            }
        }
    }

    public static class NetworkConnectionObserver implements Observer {
        public SettingTakeoverActivity activity;

        @Override
        public void update(Observable o, Object arg)
        {
            // Null and arguments of any other type are ignored. Only notifications of type
            // NETWORK_CONNECTION_OBSERVER go further.
            if(arg == null || !(arg instanceof ObserverNotificationInfo)) {
                return;
            }
            ObserverNotificationInfo observerinfo = (ObserverNotificationInfo)arg;
            if(observerinfo.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                SettingTakeoverActivity settingActivity = activity;
                int code = SettingTakeoverActivity.defaultCode;
                Objects.requireNonNull(settingActivity);
                throw null;
            }
        }
    }

    public static class TakeoverListResultListener implements TakeoverManager.GetTakeoverListListener {
        public SettingTakeoverActivity activity;

        @Override
        public void onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult result,
                List<TakeoverInfoData> infoList)
        {
            // The flag is cleared before the isFinishing check, so it is reset even when the
            // activity is closing. A FAIL_TO_LOAD_DRIVE result leaves it set.
            if(result != TakeoverManager.LoadTakeoverInfoResult.FAIL_TO_LOAD_DRIVE) {
                activity.takeoverBusy = false;
            }
            if(activity.isFinishing()) {
                return;
            }
            int ordinal = result.ordinal();
            // Ordinal 0 falls through to the success handling below. Ordinal 1 branches off
            // without dismissing the progress dialog. Every other ordinal dismisses the dialog and
            // then maps to a message.
            if(ordinal != 0) {
                if(ordinal == 1) {
                    SettingTakeoverActivity settingActivity = activity;
                    int code = SettingTakeoverActivity.defaultCode;
                    Objects.requireNonNull(settingActivity);
                    throw null;
                }
                if(activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                    activity.progressDialog = null;
                }
                Activity context = activity;
                Objects.requireNonNull(context);
                // 結果の種別に応じたエラーメッセージを選ぶ
                int errorOrdinal = result.ordinal();
                // Within this enum, 3 gives no permission, 4 gives no account, 5 gives network
                // offline, and any other value gives fail to get my takeover code.
                if(errorOrdinal != 3) {
                    if(errorOrdinal != 4) {
                        if(errorOrdinal != 5) {
                            context.getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                        } else {
                            context.getString(R.string.setting_takeover_error_network_offline);
                        }
                    } else {
                        context.getString(R.string.setting_takeover_error_no_google_account);
                    }
                } else {
                    context.getString(R.string.setting_takeover_error_not_has_permission);
                }
                throw null;
            }
            if(activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            // Only the first entry of the list is used. A null or empty list leaves infodata null.
            TakeoverInfoData infodata = null;
            if(infoList != null && !infoList.isEmpty()) {
                infodata = infoList.get(0);
            }
            Objects.requireNonNull(activity);
            Objects.requireNonNull(infodata);
            throw null;
        }
    }

    public static class TakeoverCodeResultListener implements TakeoverManager.GetTakeoverCodeListener {
        public SettingTakeoverActivity activity;

        @Override
        public void onGetTakeoverCode(TakeoverManager.GetTakeoverCodeResult result,
                TakeoverInfoData infoData)
        {
            // Cleared unconditionally and before the isFinishing check, so a closing activity
            // still releases the busy flag.
            activity.takeoverBusy = false;
            if(activity.isFinishing()) {
                return;
            }
            if(activity.progressDialog != null) {
                activity.progressDialog.dismiss();
                activity.progressDialog = null;
            }
            // Ordinal 0 is the success path and needs infoData to be non-null.
            if(result.ordinal() == 0) {
                Objects.requireNonNull(activity);
                Objects.requireNonNull(infoData);
                throw null;
            }
            Activity context = activity;
            Objects.requireNonNull(context);
            // 結果の種別に応じたエラーメッセージを選ぶ
            int ordinal = result.ordinal();
            // This enum maps differently from the list result: 3 gives network offline, 5 gives no
            // permission, 6 gives no account, and any other value gives fail to get my takeover
            // code.
            if(ordinal != 3) {
                if(ordinal != 5) {
                    if(ordinal != 6) {
                        context.getString(R.string.setting_takeover_error_fail_to_get_my_takeover_code);
                    } else {
                        context.getString(R.string.setting_takeover_error_no_google_account);
                    }
                } else {
                    context.getString(R.string.setting_takeover_error_not_has_permission);
                }
            } else {
                context.getString(R.string.setting_takeover_error_network_offline);
            }
            throw null;
        }
    }
}
