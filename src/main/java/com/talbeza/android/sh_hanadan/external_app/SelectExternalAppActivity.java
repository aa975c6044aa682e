/*
 * Reads the TARGET extra and, only for "twitter", builds a chooser of installed apps from
 * TwitterConfig.targets and shows it in an AlertDialog; any other value finishes the activity at
 * once. Each target pair is resolved through PackageManager into AppData entries collected in
 * appList, which AppListAdapter renders as icon-and-label rows. Tapping a row hands its AppData to
 * an AppListDialogListener that shares the hashtag comment string through
 * ExternalAppUtils.shareToApp, and then dismisses the dialog. Every dismissal finishes the
 * activity, so the activity lives only as long as its dialog.
 */
package com.talbeza.android.sh_hanadan.external_app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils.AppData;
import com.talbeza.android.sh_hanadan.external_app.ExternalAppUtils.AppType;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 端末にインストールされた他のアプリ(Facebook/Twitter/LINE/メーラーなど)から共有先を選択するダイアログを表示するアクティビティ。
 */
public class SelectExternalAppActivity extends CustomActivity {

    //  他アプリへの共有先を選択するダイアログ
    public Dialog appListDialog = null;
    //  選択肢となるアプリリスト
    public ArrayList<AppData> appList = new ArrayList<>();

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * All of the chooser work happens here; the other lifecycle overrides only call super, except
     * onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // Only the exact value "twitter" opens the chooser; every other value reaches the finish()
        // in the else branch.
        String openTarget = intent.getStringExtra("TARGET");
        if (openTarget.equals("twitter")) {
            boolean withFinish = true;
            List<Pair<AppType, String>> targets = TwitterConfig.targets;
            // withFinish is passed straight to WindowUtil.applyWindowSetting before any dialog is
            // built.
            WindowUtil.applyWindowSetting(this.getWindow(), withFinish);
            //  ダイアログ表示
            final AppListDialogListener dialogListener = new AppListDialogListener() {
                @Override
                public void onAppSelected(AppData appData) {
                    // Shares the detail_twitter_hash_comment string resource with the chosen app,
                    // passing null as the last argument.
                    ExternalAppUtils.shareToApp(SelectExternalAppActivity.this, appData, getResources().getString(R.string.detail_twitter_hash_comment), null);
                }
            };
            if (appListDialog == null || !appListDialog.isShowing()) {
                //  選択肢となるアプリをリストアップする
                if (targets.isEmpty() == false) {
                    PackageManager pm = getPackageManager();
                    // Each pair holds an AppType in first and a package name in second; entries
                    // are added in list order, which becomes the row order in the dialog.
                    for (Pair pair : targets) {
                        switch ((AppType) pair.first) {
                            case TWITTER:
                                String twitterPackageName = (String) pair.second;
                                Intent twitterIntent = new Intent();
                                twitterIntent.setPackage(twitterPackageName);
                                twitterIntent.setAction(Intent.ACTION_SEND);
                                twitterIntent.setType("text/plain");
                                // Restricting the intent to one package means the query only
                                // returns that package's plain-text share activities; an app that
                                // is not installed yields an empty list and is skipped.
                                List<ResolveInfo> twitterResolveInfos = pm.queryIntentActivities(twitterIntent, 0);
                                if (twitterResolveInfos != null && twitterResolveInfos.isEmpty() == false) {
                                    // Only the first matching activity is used, so each Twitter
                                    // package adds at most one row. For example, if only one of
                                    // the two packages in TwitterConfig is installed, appList gets
                                    // exactly one entry.
                                    ResolveInfo info = twitterResolveInfos.get(0);
                                    appList.add(ExternalAppUtils.createAppData(this, info, AppType.TWITTER));
                                }
                                break;
                            case FACEBOOK:
                                String facebookPackageName = (String) pair.second;
                                Intent facebookIntent = new Intent();
                                facebookIntent.setPackage(facebookPackageName);
                                // Unlike the other cases, the query uses ACTION_MAIN with no MIME
                                // type, and again only the first match is kept.
                                facebookIntent.setAction(Intent.ACTION_MAIN);
                                List<ResolveInfo> facebookResolveInfos = pm.queryIntentActivities(facebookIntent, 0);
                                if (facebookResolveInfos != null && facebookResolveInfos.isEmpty() == false) {
                                    ResolveInfo info = facebookResolveInfos.get(0);
                                    appList.add(ExternalAppUtils.createAppData(this, info, AppType.FACEBOOK));
                                }
                                break;
                            case LINE:
                                String linePackageName = (String) pair.second;
                                Intent lineIntent = new Intent();
                                lineIntent.setPackage(linePackageName);
                                lineIntent.setAction(Intent.ACTION_SEND);
                                lineIntent.setType("text/plain");
                                List<ResolveInfo> lineResolveInfos = pm.queryIntentActivities(lineIntent, 0);
                                if (lineResolveInfos != null && lineResolveInfos.isEmpty() == false) {
                                    ResolveInfo info = lineResolveInfos.get(0);
                                    appList.add(ExternalAppUtils.createAppData(this, info, AppType.LINE));
                                }
                                break;
                            case MAILER:
                                // The package name in the pair is not used here; every app that
                                // handles mailto: is added as its own row.
                                Intent mailerIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                                List<ResolveInfo> mailerResolveInfos = pm.queryIntentActivities(mailerIntent, 0);
                                if (mailerResolveInfos != null) {
                                    for (ResolveInfo resolveInfo : mailerResolveInfos) {
                                        appList.add(ExternalAppUtils.createAppData(this, resolveInfo, AppType.MAILER));
                                    }
                                }
                                break;
                            default:
                                // Any other AppType is logged and skipped, so it adds no row.
                                Log.e("PUBLIS", "SelectExternalAppActivity:" + "illegal app type");
                                break;
                        }
                    }

                    String dialogTitle;
                    // The dialog is still built when appList is empty; its title then switches to
                    // the no-client message, so the user sees why the list is blank.
                    if (appList.size() > 0) {
                        dialogTitle = getResources().getString(R.string.detail_select_app_dlg_title);
                    } else {
                        dialogTitle = getResources().getString(R.string.detail_no_client);
                    }
                    final ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.app_list_dialog, (ViewGroup) findViewById(R.id.app_list_dialog_root));
                    final ListView listView = (ListView) viewGroup.findViewById(R.id.app_list_view);
                    // The adapter keeps the same appList instance, so the rows are exactly the
                    // entries collected above.
                    final AppListAdapter adapter = new AppListAdapter(this, R.layout.app_list_item, appList);
                    listView.setAdapter(adapter);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(dialogTitle);
                    builder.setView(viewGroup);
                    // The dialog is created before the click listener is attached so that the
                    // listener can capture it and dismiss it.
                    final AlertDialog dialog = builder.create();
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
                            // The row's AppData is read back through the adapter, so position maps
                            // directly to appList.
                            AppData appData = (AppData) ((ListView) listView).getItemAtPosition(position);
                            dialogListener.onAppSelected(appData);
                            // Dismissing fires the listener below, which finishes the activity
                            // after the share has been started.
                            dialog.dismiss();
                        }
                    });
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Runs on every dismissal, so backing out of the dialog also closes
                            // the activity.
                            finish();
                        }
                    });
                    dialog.show();
                    // The dialog is also registered with MGDialogManager after it is shown.
                    MGDialogManager.trackDialog(dialog, this);
                    appListDialog = dialog;
                }
            }
        } else {
            // Any value other than "twitter" ends the activity without showing anything.
            this.finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends ViewerUtil's restart-rendering broadcast on every resume, including the first one
        // after onCreate.
        ViewerUtil.sendRestartRenderingBroadcast(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * アプリリストのアダプター
     *
     */
    public static class AppListAdapter extends ArrayAdapter<AppData> {

        public final LayoutInflater inflater;
        public final int layoutResId;
        public final ArrayList<AppData> items;

        /**
         * The list passed in must actually be an ArrayList, because the cast below would fail at
         * construction for any other List type.
         */
        public AppListAdapter(Context context, int textViewResourceId, List<AppData> objects) {
            super(context, textViewResourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.layoutResId = textViewResourceId;
            // items refers to the same list given to super, so getView reads the same entries that
            // getItem returns.
            this.items = (ArrayList<AppData>) objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ImageView icon;
            TextView label;
            // Recycles convertView when the ListView offers one; only a fresh row is inflated,
            // with no parent.
            if (convertView == null) {
                view = inflater.inflate(layoutResId, null);
            } else {
                view = convertView;
            }
            // The row layout must contain app_list_icon and app_list_name, because both are used
            // without null checks.
            icon = (ImageView) view.findViewById(R.id.app_list_icon);
            label = (TextView) view.findViewById(R.id.app_list_name);

            AppData appData = items.get(position);
            // Visibility is set in both branches because a recycled row may still have GONE from
            // an earlier entry that had no icon.
            if (appData.icon != null) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(appData.icon);
            } else {
                icon.setVisibility(View.GONE);
            }
            label.setText(appData.label);

            return view;
        }
    }

    /**
     * アプリ選択ダイアログのインターフェイス
     */
    public interface AppListDialogListener {

        /**
         * アプリが選択された
         *
         * @param appData 選択されたアプリのデータ
         */
        void onAppSelected(AppData appData);
    }

}
