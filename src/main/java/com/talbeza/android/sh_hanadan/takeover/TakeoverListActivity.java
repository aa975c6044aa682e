/*
 * Shows the takeover codes loaded through the application's TakeoverManager and returns the one
 * the user taps to the caller as the activity result. onCreate shows a progress view, then starts
 * the load at once, or, while NetworkConnection reports that authentication is in progress, waits
 * for that object's network-connection notification first. Both load callbacks handle results the
 * same way. Failures open a single error dialog through showErrorDialog, and a success drops a
 * blank entry, sorts newest first and hands the list to TakeoverListAdapter. Tapping a row sets
 * RESULT_OK with the code and finishes. Closing an error dialog also finishes, except in the
 * permission case, which opens app settings and finishes in onResume once the user comes back.
 */
package com.talbeza.android.sh_hanadan.takeover;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.TakeoverManager;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TakeoverListActivity extends CustomActivity {

    /**
     * Both are taken from PBApplication in onCreate rather than created here.
     */
    public TakeoverManager takeoverManager;
    public NetworkConnection networkConnection18;
    public CustomProgressBarLayout progressLayout;

    public ListView codeListView;
    public TakeoverListAdapter adapter = null;
    /**
     * Set only after a successful load, and it is the same list object given to the adapter, so a
     * clicked row position indexes straight into it.
     */
    public List<TakeoverInfoData> takeoverList; //データ取得済みのリスト

    /**
     * Non-null while an error dialog is open. showErrorDialog checks it so that at most one dialog
     * exists at a time, and dismissErrorDialog clears it.
     */
    public AlertDialog errorDialog = null;

    /**
     * Set when the user is sent to the app settings screen. onResume reads and clears it so the
     * activity closes when the user returns.
     */
    public boolean finishOnResume = false;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Paired with unregisterActivity in onPause, which runs only once the activity is
        // finishing.
        ActivitySettingUtils.registerActivity(this);

        PBApplication pbapp = (PBApplication)this.getApplication();
        takeoverManager = pbapp.getTakeoverManager();
        networkConnection18 = pbapp.getNetworkConnection();

        setContentView(R.layout.takeover_code_view);
        codeListView = findViewById(R.id.takeover_code_list);
        // The adapter starts with no items, so getCount returns 0; it is attached to the list only
        // after a successful load fills it.
        adapter = new TakeoverListAdapter(this, R.layout.takeover_code_listitem);

        progressLayout = findViewById(R.id.takeover_progress);

        //タイトル・メッセージクリック時の動作
        codeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launching intent is reused as the result intent, so the caller gets back its
                // own extras plus takeoverCode.
                Intent intent = TakeoverListActivity.this.getIntent();
                // position maps into takeoverList because that list is also the adapter's items.
                // The returned code is the entry's message field, not its displayed title.
                intent.putExtra("takeoverCode", takeoverList.get(position).message);
                TakeoverListActivity.this.setResult(RESULT_OK, intent);
                TakeoverListActivity.this.finish();
            }
        });

        // Progress stays visible and the list stays hidden until a load callback arrives. Only a
        // successful, non-empty result reveals the list.
        progressLayout.setVisibility(View.VISIBLE);
        codeListView.setVisibility(View.GONE);

        // While authentication is still running the load is deferred. Otherwise it starts
        // immediately in the else branch, which handles results the same way.
        if (networkConnection18.authInProgress) {
            // 認証中のため終わるまで待ち
            networkConnection18.addObserver(new Observer() {

                @Override
                public void update(Observable observable, Object data) {
                    // ObserverNotificationInfo がセットされてたらその処理を実行
                    if (data != null && data instanceof ObserverNotificationInfo) {
                        ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                        // A notification of any other type leaves this observer registered, so it
                        // keeps waiting.
                        if (info.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                            return;
                        }
                        // オブザーバーから削除
                        networkConnection18.deleteObserver(this);

                        takeoverManager.loadTakeoverInfo(new TakeoverManager.GetTakeoverListListener() {
                            @Override
                            public void onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult result, List<TakeoverInfoData> takeoverInfoDataList) {
                                //activityが閉じられている場合は無視
                                if (isFinishing()) {
                                    return;
                                }
                                progressLayout.setVisibility(View.GONE);
                                switch (result) {
                                    case FAIL_TO_GET_ACCOUNT:
                                        showErrorDialog(getString(R.string.setting_takeover_error_no_google_account), null);
                                        break;
                                    case NOT_HAS_SELF_PERMISSION:
                                        // Only this case passes the result as the cause, which
                                        // makes the dialog's OK button open app settings instead
                                        // of just closing.
                                        showErrorDialog(getString(R.string.setting_takeover_error_not_has_permission), result);
                                        break;
                                    case NETWORK_OFFLINE:
                                        showErrorDialog(getString(R.string.setting_takeover_error_network_offline), null);
                                        break;
                                    case SUCCESS:
                                        // 取得できたコードを表示
                                        List<TakeoverInfoData> checkedData = takeoverInfoDataList;
                                        if (checkedData == null || checkedData.isEmpty()) {
                                            showErrorDialog(getString(R.string.takeover_list_no_code), null);
                                        } else {
                                            // 空のデータと一致する項目を除く
                                            TakeoverInfoData dataHandle = new TakeoverInfoData(null, null, null, null);
                                            Iterator<TakeoverInfoData> iterator = checkedData.iterator();
                                            while (iterator.hasNext()) {
                                                if (iterator.next().isSameTakeover(dataHandle)) {
                                                    iterator.remove();
                                                    // The break stops at the first match, so at most one
                                                    // blank entry is removed per load.
                                                    break;
                                                }
                                            }
                                            // まだコードが残っているなら表示
                                            if (!checkedData.isEmpty()) {
                                                // 日付の降順でソートする
                                                Collections.sort(checkedData, new Comparator<Object>() {
                                                    @Override
                                                    public int compare(Object o1, Object o2) {
                                                        TakeoverInfoData data1 = (TakeoverInfoData) o1;
                                                        TakeoverInfoData data2 = (TakeoverInfoData) o2;
                                                        Date date1 = data1.getDate();
                                                        Date date2 = data2.getDate();
                                                        if (date1 == null && date2 == null) {
                                                            return 0;
                                                        }
                                                        if (date1 == null) {
                                                            return 1;
                                                        }
                                                        if (date2 == null) {
                                                            return -1;
                                                        }
                                                        return date1.compareTo(date2) * -1;
                                                    }
                                                });
                                                takeoverList = checkedData;
                                                codeListView.setVisibility(View.VISIBLE);
                                                // The adapter and takeoverList share one list, so
                                                // row positions and click positions match.
                                                adapter.items = checkedData;
                                                codeListView.setAdapter(adapter);
                                            } else {
                                                // Reached when every entry received was removed as
                                                // blank, for example a list holding only the blank
                                                // entry.
                                                showErrorDialog(getString(R.string.takeover_list_no_code), null);
                                            }
                                        }
                                        break;
                                    default:
                                        // 原因不明の他エラーを通知する
                                        showErrorDialog(getString(R.string.takeover_list_fail_get_get_code), null);
                                        break;
                                }
                            }
                        });
                    }
                }
            });
        } else {
            // Result handling here matches the callback inside the observer above, so a change to
            // one has to be made in the other to keep both paths alike.
            takeoverManager.loadTakeoverInfo(new TakeoverManager.GetTakeoverListListener() {
                @Override
                public void onGetTakeoverList(TakeoverManager.LoadTakeoverInfoResult result, List<TakeoverInfoData> takeoverInfoDataList) {
                    //activityが閉じられている場合は無視
                    if (isFinishing()) {
                        return;
                    }
                    // Progress is hidden for every result, so the screen shows either the list or
                    // an error dialog.
                    progressLayout.setVisibility(View.GONE);
                    switch (result) {
                        case FAIL_TO_GET_ACCOUNT:
                            showErrorDialog(getString(R.string.setting_takeover_error_no_google_account), null);
                            break;
                        case NOT_HAS_SELF_PERMISSION:
                            // As in the deferred path, passing result here routes the OK button to
                            // the app settings screen.
                            showErrorDialog(getString(R.string.setting_takeover_error_not_has_permission), result);
                            break;
                        case NETWORK_OFFLINE:
                            showErrorDialog(getString(R.string.setting_takeover_error_network_offline), null);
                            break;
                        case SUCCESS:
                            // 取得できたコードを表示
                            List<TakeoverInfoData> checkedData = takeoverInfoDataList;
                            if (checkedData == null || checkedData.isEmpty()) {
                                showErrorDialog(getString(R.string.takeover_list_no_code), null);
                            } else {
                                // 空のデータと一致する項目を除く
                                TakeoverInfoData dataHandle = new TakeoverInfoData(null, null, null, null);
                                Iterator<TakeoverInfoData> iterator = checkedData.iterator();
                                while (iterator.hasNext()) {
                                    if (iterator.next().isSameTakeover(dataHandle)) {
                                        iterator.remove();
                                        break;
                                    }
                                }
                                // まだコードが残っているなら表示
                                if (!checkedData.isEmpty()) {
                                    // 日付の降順でソートする
                                    Collections.sort(checkedData, new Comparator<Object>() {
                                        @Override
                                        public int compare(Object o1, Object o2) {
                                            TakeoverInfoData data1 = (TakeoverInfoData)o1;
                                            TakeoverInfoData data2 = (TakeoverInfoData)o2;
                                            Date date1 = data1.getDate();
                                            Date date2 = data2.getDate();
                                            if (date1 == null && date2 == null) {
                                                return 0;
                                            }
                                            if (date1 == null) {
                                                return 1;
                                            }
                                            if (date2 == null) {
                                                return -1;
                                            }
                                            return date1.compareTo(date2) * -1;
                                        }
                                    });
                                    // takeoverList must be assigned before the list becomes
                                    // clickable, because onItemClick reads it.
                                    takeoverList = checkedData;
                                    codeListView.setVisibility(View.VISIBLE);
                                    adapter.items = checkedData;
                                    codeListView.setAdapter(adapter);
                                } else {
                                    // Every entry was blank, so the screen reports that there is
                                    // no code.
                                    showErrorDialog(getString(R.string.takeover_list_no_code), null);
                                }
                            }
                            break;
                        default:
                            // 原因不明の他エラーを通知する
                            showErrorDialog(getString(R.string.takeover_list_fail_get_get_code), null);
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Because it unregisters only when finishing, the activity stays registered across pauses
        // such as the trip to app settings.
        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume() {
        super.onResume();
        // アプリ設定画面から戻った時は閉じる
        if (finishOnResume) {
            finishOnResume = false;
            finish();
        }
    }

    /**
     * Opens a single-button dialog showing errorMessage, and cause decides what OK does. A call
     * made while a dialog is already open is ignored, so the first error shown wins.
     */
    public final void showErrorDialog(String errorMessage, final TakeoverManager.LoadTakeoverInfoResult cause) {
        if (errorDialog != null) {
            return;
        }
        errorDialog = MGDialogManager.showSimpleAlertDialog(
                TakeoverListActivity.this,
                errorMessage,
                getString(R.string.dialog_ok),
                true,
                new MGDialogManager.SingleBtnAlertDlgListenerWithCancel() {
                    @Override
                    public void onConfirm() {
                        // Only the permission cause keeps the activity alive here. It opens
                        // settings and defers finish to onResume through finishOnResume.
                        if (cause == TakeoverManager.LoadTakeoverInfoResult.NOT_HAS_SELF_PERMISSION) {
                            // 自動処理では不可なのでアプリ設定画面へ遷移
                            ExternalAppUtils.openAppSettings(TakeoverListActivity.this);
                            dismissErrorDialog();
                            finishOnResume = true;
                        } else {
                            //取得できなかったユーザーが押した場合は閉じる
                            dismissErrorDialog();
                            finish();
                        }
                    }

                    @Override
                    public void onCancel() {
                        // Cancelling closes the activity whatever the cause, the permission case
                        // included.
                        dismissErrorDialog();
                        finish();
                    }
                }
        );
    }

    /**
     * Does nothing when no dialog is open. Clearing the field lets showErrorDialog open a new
     * dialog afterwards.
     */
    public void dismissErrorDialog() {
        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
    }

    @Override
    public void closeActivity() {
    }

}
