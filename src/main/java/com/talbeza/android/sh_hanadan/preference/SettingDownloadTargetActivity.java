/*
 * Lets the user choose which storage directory new downloads are saved to, and can optionally move
 * existing files from the other storages into the chosen one. The adapter builds one row per
 * distinct storage path of the primary storage types, and a tap saves that path as a preference
 * and closes the screen. Whenever the screen resumes, or a list-changed broadcast arrives, a
 * progress dialog is shown and the list is rebuilt 2 seconds later. If downloads or cover tasks
 * are still busy at that point, they are cancelled and an observer waits until they go idle first.
 * The back key is guarded while the saved target is not a valid storage.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.StorageConfig;
import com.talbeza.android.sh_hanadan.common.StorageManager;
import com.talbeza.android.sh_hanadan.common.StorageType;
import com.talbeza.android.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Fields are public and the helpers are static methods that take the activity, so state is shared
 * between the UI thread, the AsyncTask, the observer and the broadcast receiver through this one
 * instance.
 */
public class SettingDownloadTargetActivity extends CustomActivity {

    /**
     * One list row. viewType picks the layout, numbered tells createListItems whether this row
     * counts toward the running number, and enabled feeds the adapter's isEnabled.
     */
    public static class DownloadTargetItem {
        public enum ViewType {
            NamePlate,
            Item
        }
        /**
         * Equals the number of enum constants, currently 2. getItemViewType returns ordinals,
         * which must stay below this count or the ListView's view recycling breaks.
         */
        public static final int viewTypeCount = ViewType.values().length;

        public final Context context;
        public final String title;
        public final String path;
        public final ViewType viewType;
        public final boolean numbered;
        public final boolean enabled;
        
        public DownloadTargetItem(Context context, String title, String path, ViewType viewType, boolean numbered, boolean enabled) {
            this.context = context;
            this.title = title;
            this.path = path;
            this.viewType = viewType;
            this.numbered = numbered;
            this.enabled = enabled;
        }

        /**
         * Reads the stored download target on every call, so a rebound row always reflects the
         * current preference. The check box is shown and checked only on an exact string match
         * with this row's path; otherwise it is hidden.
         */
        public final void updateCheckBox(View view) {
            String downloadTargetPath = StorageManager.getDownloadTargetPath();
            CheckBox checkBox = view.findViewById(R.id.setting_check_box);
            if (path.equals(downloadTargetPath)) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(true);
            } else {
                checkBox.setVisibility(View.GONE);
            }
        }
    }

    /**
     * createListItems unboxes get(type) into an int, so every type in
     * StorageConfig.primaryStorageTypes needs an entry here, or a NullPointerException is thrown.
     */
    public static final Map<StorageType, Integer> downloadTargetPrefixes = new EnumMap<StorageType, Integer>(StorageType.class) {{
        put(StorageType.DEFAULT, R.string.setting_download_target_prefix_default);
        put(StorageType.EXTERNAL, R.string.setting_download_target_prefix_external);
    }};

    /**
     * Decides numbering per type. A DEFAULT row's title is the bare prefix, and an EXTERNAL row's
     * title is the prefix followed by a running number. Like the prefix map, each primary type
     * must have an entry because the value is unboxed.
     */
    public static final Map<StorageType, Boolean> externalFlags = new EnumMap<StorageType, Boolean>(StorageType.class) {{
        put(StorageType.DEFAULT, false);
        put(StorageType.EXTERNAL, true);
    }};

    /**
     * Inner rather than static, so createListItems can call the activity's getString and pass the
     * activity as each row's context. items is cleared by rebuildItemList and refilled by
     * createListItems.
     */
    public class DownloadTargetItemListAdapter extends BaseAdapter {
        public final ArrayList<DownloadTargetItem> items = new ArrayList<DownloadTargetItem>();

        /**
         * The ListView does not deliver clicks for rows reported as disabled here.
         */
        @Override
        public boolean isEnabled(int position) {
            return items.get(position).enabled;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids are not stable across rebuilds.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return DownloadTargetItem.viewTypeCount;
        }

        @Override
        public int getItemViewType(int position) {
            // Separates recycled views by layout, so a convertView passed to getView always came
            // from a row of the same type.
            DownloadTargetItem item = items.get(position);
            return item.viewType.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // convertView is reused when present; it was inflated for the same view type, so only
            // its texts and check box are rebound below.
            View view = convertView;
            DownloadTargetItem item = items.get(position);

            switch(item.viewType) {
                case NamePlate:
                {
                    if (view == null) {
                        LayoutInflater layoutInflater = (LayoutInflater)item.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = layoutInflater.inflate(R.layout.setting_preference_category, null);
                    }
                    setPreferenceCategoryText(view, item.title);
                }
                break;
                case Item:
                {
                    if (view == null) {
                        LayoutInflater layoutInflater = (LayoutInflater)item.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = layoutInflater.inflate(R.layout.setting_checkmark_twolines_item, null);
                    }
                    setViewText(view, android.R.id.title, item.title);
                    setViewEnableStyle(view, android.R.id.title, item.enabled);
                    // The free-size line is optional in the layout. When present it reads "(" +
                    // label + ":" + formatted free bytes + ")", where the size comes from
                    // FileUtils.availableBytes on the row's path.
                    TextView freeSizeView = view.findViewById(R.id.freesize);
                    if (freeSizeView != null) {
                        String freeSize;
                        // Without a path, the size part is left empty, so the text ends with the
                        // colon followed directly by ")".
                        if (item.context != null && item.path != null) {
                            freeSize = Formatter.formatFileSize(item.context, FileUtils.availableBytes(item.path));
                        } else {
                            Log.e("PUBLIS", "MGFileManager#formatFileSize failed. args is null.");
                            freeSize = "";
                        }
                        freeSizeView.setText("(" + item.context.getString(R.string.setting_download_target_freesize) + ":" + freeSize + ")");
                    }
                    // Runs on every bind, because a recycled view may still show the check box
                    // state of the row it last displayed.
                    item.updateCheckBox(view);
                }
                break;
                default:
                    Log.e("PUBLIS","SettingDownloadTargetActivity:DownloadTargetItem#getView mViewType invalid");
                    break;
            }

            return view;
        }

        /**
         * Appends rows type by type in the order of StorageConfig.primaryStorageTypes; it never
         * clears items, so callers clear first. pathSet is shared across all types in one call, so
         * a path already listed under an earlier type is not repeated under a later one.
         */
        private void createListItems() {
            Set<String> pathSet = new HashSet<String>();
            for (StorageType type : StorageConfig.primaryStorageTypes) {
                // Numbering continues after the numbered items already listed
                int count = 0;
                for (DownloadTargetItem oldItem : items) {
                    if (oldItem.numbered) ++count;
                }
                // count is now the next number to use. With no numbered rows yet it is 1; with two
                // already listed, the next external row is titled with the prefix followed by 3.
                count += 1;
                List<DownloadTargetItem> oneSectionItems = new ArrayList<DownloadTargetItem>();
                // Only the null case is treated as an error. It is logged and the type contributes
                // no rows, but the loop moves on to the next type.
                List<String> paths = StorageManager.getPaths(type, true);
                int prefixId = downloadTargetPrefixes.get(type);
                String prefix = getString(prefixId);
                boolean numbered = externalFlags.get(type);
                if (paths == null) {
                    Log.e("PUBLIS","SettingDownloadTargetActivity:error DownloadTargetItemListAdapter#createListItems paths = null");
                } else {
                    // The tmp suffix is stripped before the bak suffix. So a path ending in bak
                    // followed by tmp loses both, while one ending in tmp followed by bak loses
                    // only the trailing bak.
                    String tmp = MGFileManager.tmpSuffix;
                    String suffix = MGFileManager.bakSuffix;
                    for (String path : paths) {
                        // Strip temporary and backup suffixes so each storage is listed once
                        String cropTarget = path;
                        if (cropTarget.endsWith(tmp)) {
                            cropTarget = cropTarget.substring(0, cropTarget.length() - tmp.length());
                        }
                        if (cropTarget.endsWith(suffix)) {
                            cropTarget = cropTarget.substring(0, cropTarget.length() - suffix.length());
                        }
                        // Example: "/a/dl" and "/a/dl" with the tmp suffix both reduce to "/a/dl",
                        // so only the first one met is listed. The row keeps its unstripped path,
                        // so that variant is the one that gets saved when tapped.
                        if (!pathSet.contains(cropTarget)) {
                            pathSet.add(cropTarget);
                        } else {
                            continue;
                        }

                        // Skipped duplicates never reach this point, so they do not use up a
                        // number; count advances only for numbered rows actually listed.
                        StringBuilder sb = new StringBuilder(prefix);
                        if (numbered) {
                            sb.append(count);
                            ++count;
                        }
                        String title = sb.toString();
                        // Every row built here is an enabled Item row; no NamePlate rows are
                        // created by this method.
                        DownloadTargetItem item = new DownloadTargetItem(SettingDownloadTargetActivity.this, title, path, DownloadTargetItem.ViewType.Item, numbered, true);
                        oneSectionItems.add(item);
                    }
                }
                // The section is added only after its loop, so the next type's starting count
                // includes these rows.
                items.addAll(oneSectionItems);
            }
        }
    }

    /**
     * Created while the activity is built, so it is bound to the main thread, and every runnable
     * posted to it (dialogs, list rebuilds, observer checks) runs on the UI thread.
     */
    public final Handler handler = new Handler();
    public PublisPreferenceManager preferenceManager = null;
    public DownloadTargetItemListAdapter listAdapter;
    public ListView listView = null;
    public BroadcastReceiver storageReceiver = null;
    public AlertDialog invalidStorageDialog = null;
    /**
     * Set in onResume and cleared in onPause; showInvalidStorageDialog does nothing while it is
     * false.
     */
    public boolean isResumed = false;
    /**
     * Set by the first back press while the target is invalid, so the second press leaves the
     * screen. Reset after each list rebuild and after an invalid tap, so the warning shows again
     * after those.
     */
    public boolean backKeyGuardShown = false;
    /**
     * Non-null while the move confirmation is open, which blocks a second confirmation; its
     * dismiss listener sets it back to null.
     */
    public AlertDialog allMoveDialog = null;
    public ProgressDialog progressDialog = null;
    /**
     * Volatile because the cancel listener writes it on the UI thread while the background move
     * loop reads it before each file.
     */
    public volatile boolean moveCancelled = false;
    /**
     * Written by the background task and read in onPostExecute. It holds the target row's title
     * when the target is found, null after an IOException, and stays "" if no row matched. These
     * values select which error message is shown.
     */
    public volatile String moveError = "";
    public MGDownloadManager downloadManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGDialogManager dialogManager;
    public MGPurchaseContentsManager purchaseContentsManager;

    /**
     * Only wires up views and managers. The list stays empty until the delayed check started in
     * onResume or a broadcast rebuilds it.
     */
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceManager = PublisPreferenceManager.getInstance();

        PBApplication app = (PBApplication) getApplication();
        downloadManager = app.getMGDownloadManager();
        downloadServiceManager = app.getMGDownloadServiceManager();
        dialogManager = new MGDialogManager(this);
        purchaseContentsManager = app.getMGPurchaseContentsManager();

        setContentView(R.layout.setting_download_target);

        TextView title = findViewById(android.R.id.title);
        title.setText(getString(R.string.setting_download_target));

        listAdapter = new DownloadTargetItemListAdapter();
        listView = (ListView) findViewById(R.id.setting_download_target_item);
        listView.setAdapter(listAdapter);

        // A valid choice is saved only if it differs from the current target, and the screen then
        // finishes in either case. An invalid choice keeps the screen open, warns the user, and
        // rebuilds the rows so vanished storages drop out.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView)parent;
                DownloadTargetItem item = (DownloadTargetItem)listView.getItemAtPosition(position);

                String current = StorageManager.getDownloadTargetPath();
                // Checked against the primary storage types' paths (onExternal true), the same set
                // the list rows come from, and then for directory usability.
                if (isPathValid(item.path, true)) {
                    if (!current.equals(item.path)) {
                        preferenceManager.set(R.string.setting_key_download_target, item.path);
                        preferenceManager.save();
                        Toast.makeText(getApplicationContext(), R.string.setting_download_target_target_changed, Toast.LENGTH_SHORT).show();
                    }

                    finish();
                } else {
                    showInvalidStorageDialog(SettingDownloadTargetActivity.this);
                    rebuildItemList(SettingDownloadTargetActivity.this);
                    backKeyGuardShown = false;
                }
            }
        });

        View button = findViewById(R.id.setting_download_target_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    /**
     * The checking dialog belongs to dialogManager, so it is dismissed here rather than left
     * attached to a destroyed window.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        dialogManager.dismissProgressDialog();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only a back press while the saved target is invalid is intercepted; with a valid target,
        // back behaves normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!isPathValid(StorageManager.getDownloadTargetPath(), true)) {
                // The first back press only warns; the second one gives up on choosing a target
                if (!backKeyGuardShown) {
                    Toast.makeText(getApplicationContext(), R.string.setting_download_target_backkey_guard_message, Toast.LENGTH_SHORT).show();
                    backKeyGuardShown = true;
                    return true;
                }
                Context context = getApplicationContext();
                // setPackage limits delivery of the finish request to receivers inside this app.
                // After finish() the key event still goes on to super.onKeyDown.
                Intent intent = new Intent("com.talbeza.android.sh_hanadanStorageManager.ACTION_STORAGE_UPDATE_RESULT_FINISH_REQUEST");
                intent.setPackage(context.getPackageName());
                context.sendBroadcast(intent);
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Mirrors onResume: the invalid-storage dialog is dismissed and its field cleared, so a later
     * showInvalidStorageDialog can create a fresh one. The receiver registered in onResume is also
     * unregistered here, which is required because each resume registers a new one.
     */
    @Override
    public void onPause() {
        isResumed = false;
        if (invalidStorageDialog != null && invalidStorageDialog.isShowing()) {
            invalidStorageDialog.dismiss();
        }
        invalidStorageDialog = null;
        super.onPause();
        // The null check keeps a pause without a matching registration from calling
        // unregisterReceiver with nothing registered.
        if (storageReceiver != null) {
            unregisterReceiver(storageReceiver);
            storageReceiver = null;
        }
        StorageManager storageManager = ((PBApplication)getApplication()).getMGFileManager().storageManager;
        storageManager.suppressBadRemoval = false;
        if (storageManager.suppressBadRemoval) {
            storageManager.badRemovalPending = false;
        }
    }

    @Override
    public void onResume() {
        // Set before any dialog is scheduled, so showInvalidStorageDialog may act while this
        // screen is in front.
        isResumed = true;

        StorageManager storageManager = ((PBApplication)getApplication()).getMGFileManager().storageManager;
        // Bad-removal handling in StorageManager is suppressed while this screen is visible, and
        // any pending flag is dropped; onPause turns the suppression off again.
        storageManager.suppressBadRemoval = true;
        if (storageManager.suppressBadRemoval) {
            storageManager.badRemovalPending = false;
        }

        super.onResume();

        // Sequence: show the checking dialog, then after 2000 ms either rebuild at once when idle,
        // or register an observer on both managers, cancel their work through refreshManagers, and
        // finally call update by hand. The manual update guarantees at least one scheduled check
        // even if no notification ever arrives.
        handler.post(new Runnable() {
            public void run() {
                dialogManager.showProgressDialog(null, getString(R.string.setting_download_target_checking_target), false);
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (isIdle(SettingDownloadTargetActivity.this)) {
                            dialogManager.dismissProgressDialog();
                            rebuildItemList(SettingDownloadTargetActivity.this);
                            backKeyGuardShown = false;
                        } else {
                            // A new observer is made on every busy pass; it deregisters itself
                            // from both managers once isIdle holds.
                            final DownloadStateObserver observer = new DownloadStateObserver(SettingDownloadTargetActivity.this);
                            downloadServiceManager.addObserver(observer);
                            purchaseContentsManager.addObserver(observer);
                            handler.post(new Runnable() {
                                public void run() {
                                    refreshManagers(SettingDownloadTargetActivity.this);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            // Passing null makes update fall through to
                                            // scheduleCheck, so checkRunnable runs 500 ms later.
                                            observer.update(null, null);
                                        }
                                    });
                                }
                            });
                        }
                    }
                }, 2000);
            }
        });

        // Repeats the onResume check sequence whenever the storage list changes while this screen
        // is resumed. onReceive only posts to the handler, so all the work runs on the UI thread.
        storageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handler.post(new Runnable() {
                    public void run() {
                        dialogManager.showProgressDialog(null, getString(R.string.setting_download_target_checking_target), false);
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                if (isIdle(SettingDownloadTargetActivity.this)) {
                                    dialogManager.dismissProgressDialog();
                                    rebuildItemList(SettingDownloadTargetActivity.this);
                                    backKeyGuardShown = false;
                                } else {
                                    final DownloadStateObserver observer = new DownloadStateObserver(SettingDownloadTargetActivity.this);
                                    downloadServiceManager.addObserver(observer);
                                    purchaseContentsManager.addObserver(observer);
                                    handler.post(new Runnable() {
                                        public void run() {
                                            refreshManagers(SettingDownloadTargetActivity.this);
                                            handler.post(new Runnable() {
                                                public void run() {
                                                    observer.update(null, null);
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        }, 2000);
                    }
                });
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        // This single action is the only broadcast the receiver listens for.
        intentFilter.addAction("com.talbeza.android.sh_hanadanStorageManager.ACTION_DOWNLOAD_TARGET_ITEM_LIST_CHANGED");
        registerReceiver(storageReceiver, intentFilter);
    }

    /**
     * The path must be an exact string member of the path list, so the same directory written with
     * a trailing slash or a suffix does not match. onExternal selects the primary types with flag
     * true, or all storage types with flag false. An existing path is then still rejected if
     * StorageManager reports the directory unusable.
     */
    public final boolean isPathValid(String path, boolean onExternal) {
        String suffix = MGFileManager.bakSuffix;
        List<String> paths;
        if (onExternal) {
            paths = StorageManager.getPathsForTypes(StorageManager.filterTypesWithPaths(StorageConfig.primaryStorageTypes, true), true);
        } else {
            paths = StorageManager.getPathsForTypes(StorageManager.filterTypesWithPaths(StorageConfig.allStorageTypes, false), false);
        }
        if (!paths.contains(path)) {
            return false;
        }
        if (!StorageManager.isUsableDirectory(path, onExternal)) {
            return false;
        }
        return true;
    }

    /**
     * Static and keyed on the activity. It does nothing while paused, while a dialog is already
     * showing, or when the current target is valid.
     */
    public static void showInvalidStorageDialog(final SettingDownloadTargetActivity activity) {
        if (!activity.isResumed) {
            return;
        }
        if (activity.invalidStorageDialog != null && activity.invalidStorageDialog.isShowing()) {
            return;
        }
        String suffix = MGFileManager.bakSuffix;
        if (!activity.isPathValid(StorageManager.getDownloadTargetPath(), true)) {
            activity.invalidStorageDialog = MGDialogManager.showSimpleAlertDialog(activity,
                    activity.getString(R.string.setting_download_target_invalid_storage),
                    activity.getString(R.string.dialog_ok), false, null);
            // Clearing the field on dismiss is what lets the next call show the dialog again.
            activity.invalidStorageDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) { activity.invalidStorageDialog = null; }
            });
        }
    }

    /**
     * Idle means the download manager is not running and neither cover task field is set;
     * refreshManagers cancels that work, and this method only observes its result.
     */
    public static boolean isIdle(final SettingDownloadTargetActivity activity) {
        boolean isIdle = (!activity.downloadManager.isRunning())
                && (activity.purchaseContentsManager.coverRetrieveTask == null)
                && (activity.purchaseContentsManager.coverLoadTask == null);
        return isIdle;
    }

    /**
     * The list is cleared before createListItems because that method only appends. The move-all
     * button is then shown only when the launching intent's extras carry boolean "Setting" true or
     * string "data" equal to "Setting", and the list has at least three rows. With no extras at
     * all, the button is left as the layout defines it.
     */
    public static void rebuildItemList(final SettingDownloadTargetActivity activity) {
        activity.listAdapter.items.clear();
        activity.listAdapter.createListItems();
        activity.listAdapter.notifyDataSetChanged();

        Button bt = activity.findViewById(R.id.setting_download_target_all_move);
        boolean isSetting = false;
        Intent intent = activity.getIntent();
        if (intent.getExtras() != null) {
            isSetting = intent.getExtras().getBoolean("Setting");
            if (!"Setting".equals(intent.getExtras().getString("data")) && !isSetting) {
                bt.setVisibility(View.INVISIBLE);
                bt.setEnabled(false);
            } else {
                // Example: 3 rows give 3 - 1 = 2, which is not below 2, so the button is shown; 2
                // rows give 1, so it stays hidden.
                if (activity.listAdapter.items.size() - 1 < 2) {
                    bt.setVisibility(View.INVISIBLE);
                    bt.setEnabled(false);
                } else {
                    bt.setVisibility(View.VISIBLE);
                    bt.setEnabled(true);
                    bt.setText(R.string.setting_download_target_all_move);
                    // Each rebuild installs a new listener, which replaces the previous one on the
                    // same button.
                    bt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity.allMoveDialog == null) {
                                String dtPath = StorageManager.getDownloadTargetPath();
                                String targetName = "";
                                ListAdapter adapter = activity.listView.getAdapter();
                                // Looks up the title of the row holding the current target, to
                                // name it in the confirmation. targetName stays "" if no row from
                                // position 1 on matches.
                                for (int i = 1; i < adapter.getCount(); i++) {
                                    DownloadTargetItem item = (DownloadTargetItem) activity.listView.getItemAtPosition(i);
                                    if (item.path.equals(dtPath)) {
                                        targetName = item.title;
                                        break;
                                    }
                                }
                                activity.allMoveDialog = MGDialogManager.showTwinBtnAlertDialog(activity,
                                        activity.getString(R.string.setting_download_target_all_move_message, targetName),
                                        activity.getString(R.string.setting_download_target_yes),
                                        activity.getString(R.string.setting_download_target_no),
                                        new MGDialogManager.TwinBtnAlertDlgListener() {
                                            @Override
                                            public void onResult(boolean isLeftButton) {
                                                // Only the left-button result starts the move; any
                                                // other result just closes the confirmation.
                                                if (isLeftButton) {
                                                    // The progress dialog can be cancelled. Cancelling
                                                    // sets moveCancelled and shows the cancelled
                                                    // message, and the background loop stops before its
                                                    // next file.
                                                    activity.progressDialog = MGDialogManager.createProgressDialogWithMessage(
                                                            activity,
                                                            activity.getString(R.string.setting_download_target_moving_message),
                                                            true,
                                                            new DialogInterface.OnCancelListener() {
                                                                public void onCancel(DialogInterface dialog) {
                                                                    activity.moveCancelled = true;
                                                                    MGDialogManager.showSingleBtnAlertDialog(activity,
                                                                            activity.getString(R.string.setting_download_target_move_cancel),
                                                                            activity.getString(R.string.dialog_ok),
                                                                            null);
                                                                }
                                                            });
                                                    activity.progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                                        public void onDismiss(DialogInterface diag) {
                                                            activity.progressDialog = null;
                                                        }
                                                    });
                                                    activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                                    activity.progressDialog.show();

                                                    (new AsyncTask<Void, Integer, Boolean>() {
                                                        @Override
                                                        protected Boolean doInBackground(Void... input) {
                                                            refreshManagers(activity);
                                                            boolean result = true;
                                                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                                                            // moveCancelled is reset at the start of the
                                                            // background work, after the cancellable dialog is
                                                            // already visible.
                                                            activity.moveCancelled = false;

                                                            ArrayList<String> srcPaths = new ArrayList<String>();
                                                            String targetPath = "";
                                                            ListAdapter adapter = activity.listView.getAdapter();
                                                            for (int i = 1; i < adapter.getCount(); i++) {
                                                                DownloadTargetItem item = (DownloadTargetItem) activity.listView.getItemAtPosition(i);
                                                                String dtPath = item.path;
                                                                // moveError is set to the target's title here so
                                                                // that a running-out-of-space failure can name the
                                                                // storage in its message.
                                                                if (dtPath.equals(StorageManager.getDownloadTargetPath())) {
                                                                    activity.moveError = item.title;
                                                                    targetPath = item.path;
                                                                    break;
                                                                }
                                                            }
                                                            String suffix = MGFileManager.bakSuffix;
                                                            // Sources are every path from all storage types,
                                                            // checked with flag false, except the current
                                                            // target.
                                                            List<String> paths = StorageManager.getPathsForTypes(StorageManager.filterTypesWithPaths(StorageConfig.allStorageTypes, false), false);
                                                            for (String path : paths) {
                                                                if (!path.equals(StorageManager.getDownloadTargetPath())) {
                                                                    srcPaths.add(path);
                                                                }
                                                            }

                                                            // Each entry of each source directory is moved only
                                                            // if the target's free bytes are at least the
                                                            // entry's size, and is then deleted from the source.
                                                            // A break leaves only the inner loop, so the next
                                                            // source directory is still visited. After a cancel,
                                                            // that directory's loop stops at its first entry
                                                            // because the flag is still set.
                                                            for (String path : srcPaths) {
                                                                File dir = new File(path);
                                                                File[] files = dir.listFiles();
                                                                for (File file : files) {
                                                                    if (activity.moveCancelled) {
                                                                        break;
                                                                    }
                                                                    try {
                                                                        // Example: 100 MB free and a 150 MB file give result
                                                                        // false and end this directory. The loop keeps
                                                                        // moveError as the target title, so the message
                                                                        // names that storage.
                                                                        if (FileUtils.availableBytes(targetPath) >= MGFileManager.fileSize(file)) {
                                                                            // A failed move is turned into an IOException so
                                                                            // that it takes the same path as other I/O failures.
                                                                            // That path sets moveError to null, which selects
                                                                            // the generic error message.
                                                                            if (!MGFileManager.moveFile(file.getAbsolutePath(), targetPath)) {
                                                                                throw new IOException("move failed: " + file.getAbsolutePath());
                                                                            }
                                                                            MGFileManager.delete(file.getAbsolutePath());
                                                                        } else {
                                                                            // Not enough free space: the error names the target storage
                                                                            result = false;
                                                                            break;
                                                                        }
                                                                    } catch (IOException e) {
                                                                        result = false;
                                                                        activity.moveError = null;
                                                                        break;
                                                                    }
                                                                }
                                                            }

                                                            return result;
                                                        }
                                                        // Runs on the UI thread. Success without
                                                        // cancellation shows the completion message. Success
                                                        // after a cancel shows nothing more, because the
                                                        // cancel listener already told the user. Failure
                                                        // dismisses the dialog and shows either the generic
                                                        // error or the one naming the storage.
                                                        @Override
                                                        protected void onPostExecute(Boolean isSuccess) {
                                                            String num = activity.moveError;
                                                            if (isSuccess) {
                                                                if (!activity.moveCancelled) {
                                                                    if (activity.progressDialog != null) {
                                                                        activity.progressDialog.dismiss();
                                                                    }
                                                                    MGDialogManager.showSingleBtnAlertDialog(activity,
                                                                            activity.getString(R.string.setting_download_target_move_complete),
                                                                            activity.getString(R.string.dialog_ok),
                                                                            null);
                                                                }
                                                            } else {
                                                                if (activity.progressDialog != null) {
                                                                    activity.progressDialog.dismiss();
                                                                }

                                                                // Both null (an I/O failure) and "" (no target row
                                                                // found) fall back to the generic message.
                                                                if (num == null || "".equals(num)) {
                                                                    MGDialogManager.showSingleBtnAlertDialog(activity,
                                                                            activity.getString(R.string.setting_download_target_move_etc_error),
                                                                            activity.getString(R.string.dialog_ok),
                                                                            null);
                                                                } else {
                                                                    MGDialogManager.showSingleBtnAlertDialog(activity,
                                                                            activity.getString(R.string.setting_download_target_move_error, num),
                                                                            activity.getString(R.string.dialog_ok),
                                                                            null);
                                                                }
                                                            }
                                                        }
                                                    }).execute(new Void[0]);
                                                }
                                            }
                                        });
                                // Clears the guard field, so the button can open a new
                                // confirmation.
                                activity.allMoveDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    public void onDismiss(DialogInterface dialog) {
                                        activity.allMoveDialog = null;
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Registered on both managers while work is still running. Each relevant notification pushes
     * back a single check, and once that check finds the activity idle the observer deregisters
     * and runs the finishing steps once.
     */
    private static class DownloadStateObserver implements Observer {
        private final SettingDownloadTargetActivity activity;

        DownloadStateObserver(SettingDownloadTargetActivity activity) {
            this.activity = activity;
        }

        /**
         * Cancels work again on every check, in case a manager started new work since the last
         * cancel, before testing idleness.
         */
        private final Runnable checkRunnable = new Runnable() {
            public void run() {
                refreshManagers(activity);
                if (isIdle(activity)) {
                    activity.downloadServiceManager.deleteObserver(DownloadStateObserver.this);
                    activity.purchaseContentsManager.deleteObserver(DownloadStateObserver.this);
                    // Removing before posting keeps at most one finishRunnable queued, even if two
                    // checks pass close together.
                    activity.handler.removeCallbacks(finishRunnable);
                    activity.handler.post(finishRunnable);
                }
            }
        };

        /**
         * Closes the checking dialog and rebuilds the rows. Unless the activity is finishing, it
         * then warns if the saved target is no longer valid.
         */
        private final Runnable finishRunnable = new Runnable() {
            public void run() {
                activity.dialogManager.dismissProgressDialog();
                rebuildItemList(activity);
                activity.backKeyGuardShown = false;
                if (!activity.isFinishing()) {
                    showInvalidStorageDialog(activity);
                }
            }
        };

        /**
         * Debounce: notifications at 0, 200 and 400 ms lead to a single check at 900 ms, since
         * each call removes the pending one before re-posting.
         */
        private void scheduleCheck() {
            activity.handler.removeCallbacks(checkRunnable);
            activity.handler.postDelayed(checkRunnable, 500);
        }

        /**
         * Managers may call this from their own threads; posting through the activity's handler
         * moves the check onto the UI thread. Only finished downloads, network content lists and
         * ended image tasks pass the filters below. Any other notification type, and any argument
         * that is not an ObserverNotificationInfo, including null, also schedules a check.
         */
        @Override
        public void update(Observable o, Object arg) {
            if (arg instanceof ObserverNotificationInfo) {
                ObserverNotificationInfo info = (ObserverNotificationInfo) arg;
                if (info.type == ObserverNotificationInfo.ObserverType.DOWNLOADING_OBSERVER) {
                    if (info.downloadingInfo.notifyType
                            != ObserverNotificationInfo.DownloadingInfo.NotifyType.DOWNLOADINGINFO_DOWNLOADED) {
                        return;
                    }
                    scheduleCheck();
                    return;
                }
                if (info.type == ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    if (!info.contentsListReceivedInfo.fromNetwork) {
                        return;
                    }
                    scheduleCheck();
                    return;
                }
                if (info.type == ObserverNotificationInfo.ObserverType.GET_IMAGE_TASK_OBSERVER) {
                    if (info.getImageTaskInfo.notificationType
                            != ObserverNotificationInfo.GetImageTaskInfo.GetImageTaskNotificationType.TASK_END) {
                        return;
                    }
                    scheduleCheck();
                    return;
                }
            }
            scheduleCheck();
        }
    }


    /**
     * Called both on the UI thread and from the move task's background thread.
     */
    public static void refreshManagers(SettingDownloadTargetActivity activity) {
        activity.downloadManager.cancelAllDownloads();
        activity.purchaseContentsManager.cancelAllTasks();
    }

    /**
     * A missing title view or null text leaves the view as it is, without error.
     */
    private static void setPreferenceCategoryText(View view, String str) {
        TextView tv = view.findViewById(R.id.pref_title);
        if (tv != null && str != null) {
            tv.setText(str);
        }
    }

    private static void setViewText(View view, int id, String str) {
        TextView tv = view.findViewById(id);
        if (tv != null && str != null) {
            tv.setText(str);
        }
    }

    /**
     * Only the text color changes. Whether the row can actually be clicked is decided separately
     * by the adapter's isEnabled.
     */
    private static void setViewEnableStyle(View view, int id, boolean enabled) {
        TextView tv = view.findViewById(id);
        if (tv != null) {
            if (enabled) {
                tv.setTextColor(view.getContext().getResources().getColor(R.color.setting_enable));
            } else {
                tv.setTextColor(view.getContext().getResources().getColor(R.color.setting_disable));
            }
        }
    }

}
