/*
 * Opens magazine content in a full-screen web view and lets pages inside it open further content
 * through links that use the com-access-webview scheme. launch marks an item as read, then starts
 * this activity with the URL as intent data and the content ID in an "extra" bundle. onCreate sets
 * up the web view client and JavaScript bridge, then records a last-read entry for that ID. When
 * such a link is tapped, GetContentsListItemTask fetches and checks the item off the main thread,
 * and on success its listener calls launch again for the linked URL.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.DefaultWebActivity;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.LastReadContentInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreUtils;

public class MGWebViewer extends DefaultWebActivity implements MGBrowser {
    /** GetContentsListItemTask のレスポンスとして呼び出されるリスナーインタフェース定義 */
    public interface GetContentsListItemListener {
        /** タスク完了を通知する */
        void onLoaded(MGOnlineContentsListItem item);
        /** タスクがキャンセルされたことを通知する */
        void onCanceled();
        /** タスクが何らかの理由によりエラーとなったことを通知する */
        void onError();
    }

    /** コンテンツ情報を非同期で取得するタスク */
    public static class GetContentsListItemTask extends AsyncTask<Void, Void, Long> {
        public final Activity activity;
        public final String contentId;
        public final MGPurchaseContentsManager purchaseManager;
        public final GetContentsListItemListener listener;
        /**
         * Created in onPreExecute and dismissed in onPostExecute; cancelling the dialog cancels
         * the task with interruption allowed.
         */
        public ProgressDialog progressDialog;
        /**
         * Stays null unless doInBackground reaches its final step and returns 0.
         */
        public MGOnlineContentsListItem loadedItem = null;

        public GetContentsListItemTask(Activity activity, String contentId, MGPurchaseContentsManager manager, GetContentsListItemListener listener) {
            this.activity        = activity;
            this.contentId       = contentId;
            this.purchaseManager = manager;
            this.listener        = listener;
        }

        @Override
        public void onPreExecute() {
            progressDialog = MGDialogManager.createProgressDialogWithMessage(activity, activity.getString(R.string.now_loading), true, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // After this cancel, AsyncTask calls onCancelled instead of onPostExecute, so
                    // the listener gets onCanceled rather than a result.
                    GetContentsListItemTask.this.cancel(true);
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        public Long doInBackground(Void... voids) {
            if (isCancelled()) { return 1L; } // 既にキャンセル済み
            // The caller passes a one-element array holding null, so this check fails only when
            // the task is executed with no arguments.
            if (voids.length == 0) { return -1L; } // 引数エラー

            // コンテンツ情報を取得する
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            if (item == null || isCancelled()) { return -1L; }
            // Rejects a lookup that answers with a different item than the one asked for: a
            // request for ID "A" that returns item "B" gives -1.
            if (!contentId.equals(item.contentsId)) { return -1L; } // リクエストしたコンテンツのレスポンスがない場合

            // ロックされているコンテンツは読めないのでエラーにする
            Handler handler = StoreUtils.mainHandler;
            // An item passes only if it is available, not locked by StoreConfig, either not tagged
            // hidden or purchased, and also marked hiddenContent. Failing any of these gives -1,
            // so an available, unlocked item whose hiddenContent is false is still rejected.
            if (!(item.available && !StoreConfig.isLocked(item) && (!item.hasHiddenTag || item.isPurchasedFlag()))
                    || !item.hiddenContent) {
                return -1L;
            }
            loadedItem = item;
            return 0L;
        }

        @Override
        public void onPostExecute(Long result) {
            // The dialog is closed even when the activity is finishing and no result will be
            // reported.
            progressDialog.dismiss();
            if (activity.isFinishing()) { return; } // ライフサイクルが終了後は通知しない

            // Only -1 is treated as an error and shows a toast; 0 hands loadedItem to the
            // listener.
            if (result == -1L) {
                Toast.makeText(activity, activity.getString(R.string.end_function_error_fail_content_load), Toast.LENGTH_LONG).show();
                if (listener != null) { listener.onError(); }
            } else {
                if (listener != null) { listener.onLoaded(loadedItem); }
            }
        }

        @Override
        public void onCancelled() {
            // In the viewer, every listener callback resets contentsTask, so a cancelled fetch
            // does not block later links.
            if (listener != null) { listener.onCanceled(); }
        }
    }

    public MGDatabaseManager                        databaseManager;
    public MGPurchaseContentsManager                purchaseContentsManager;
    /**
     * Non-null while a link-triggered fetch runs; each of the listener's three callbacks sets it
     * back to null.
     */
    public GetContentsListItemTask                  contentsTask = null;

    /**
     * Registered with the page's JavaScript under the name AndroidMagazineViewer in onCreate.
     */
    public MGBrowserJSHandler jsHandler;
    
    public static final int CONTENTS_ID             	= 0;    //コンテンツID
    
    /**
     * Weｂ Viewerを起動する
     * @param context Context
     * @param item コンテンツ情報
     * @param databaseManager DBアクセス用
     * @param url URL
     */
    public static void launch(Context context, MGOnlineContentsListItem item, MGDatabaseManager databaseManager, String url) {
        if (item == null) { return; }
        
        // Light items are cached by ID only when the cache has no entry yet, so an existing cached
        // item is not replaced.
        if(item.getTypeName().equals("LightContentsListItem") && MGContentsManager.getCachedOnlineItem(item.contentsId) == null) {
            MGContentsManager.cacheItemById(item);
        }

        // 既読情報が無い場合に既読として登録する
        if (databaseManager.findAlreadyReadContentIds(item.contentsId).size() == 0) {
            databaseManager.markAlreadyRead(item.contentsId, item.getExtraText());
        }

        Intent intent = new Intent();
        intent.setClass(context, MGWebViewer.class);
        intent.setData(Uri.parse(url));
        Bundle args = new Bundle();
        // onCreate reads CONTENT_ID from this "extra" bundle; if it is missing or empty, the new
        // activity finishes at once.
        args.putBoolean("useExtInterface", true);
        args.putBoolean("fullscreen", true);
        args.putString("CONTENT_ID", item.contentsId);
        intent.putExtra("extra", args);

        context.startActivity(intent);
    }

    private class ExtendWebViewClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Every callback except link loading is forwarded unchanged to the activity's
            // extendWebViewClient.
            MGWebViewer.this.extendWebViewClient.onReceivedError(view, errorCode, description, failingUrl);
        }
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            MGWebViewer.this.extendWebViewClient.onPageStarted(view, url, favicon);
        }
        @Override
        public void onPageFinished(WebView view, String url) {
            MGWebViewer.this.extendWebViewClient.onPageFinished(view, url);
        }
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            // Custom-scheme links carry the target URL and content ID as the query parameters url
            // and id. A link missing either one, or with an empty value, falls through to normal
            // handling.
            if (uri.getScheme() != null && uri.getScheme().equals("com-access-webview")) {
                final String contentUrl = uri.getQueryParameter("url");
                final String contentId  = uri.getQueryParameter("id");
                // 取得できない場合は通常のURL処理に任せる
                if (contentUrl == null || contentUrl.isEmpty() || contentId == null || contentId.isEmpty()) { return MGWebViewer.this.extendWebViewClient.shouldOverrideUrlLoading(view, url); }

                // コンテントID から ContentsListItem を取得してから、Webビューアを起動する
                if (MGWebViewer.this.contentsTask == null) {
                    MGWebViewer.this.contentsTask = new GetContentsListItemTask(MGWebViewer.this, contentId, MGWebViewer.this.purchaseContentsManager, new GetContentsListItemListener() {
                        @Override
                        public void onLoaded(MGOnlineContentsListItem item) {
                            MGWebViewer.launch(MGWebViewer.this, item, MGWebViewer.this.databaseManager, contentUrl);
                            MGWebViewer.this.contentsTask = null;
                        }
                        @Override
                        public void onCanceled() {
                            MGWebViewer.this.contentsTask = null;
                        }
                        @Override
                        public void onError() {
                            MGWebViewer.this.contentsTask = null;
                        }
                    });
                    // The thread pool executor lets this fetch run alongside other AsyncTasks; the
                    // one-null array satisfies the argument-length check in doInBackground.
                    contentsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] { null });
                }
                return true;
            }
            return MGWebViewer.this.extendWebViewClient.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication app = (PBApplication)getApplication();

        // The return values of these getters are not kept here; only the database and purchase
        // managers are stored in fields.
        app.getMGFileManager();
        databaseManager = app.getMGDatabaseManager();
        purchaseContentsManager = app.getMGPurchaseContentsManager();
        app.getMGDownloadManager();
        app.getMGDownloadServiceManager();
        app.getMGTaskManager();
        app.getMGAccountManager();
        app.getSyncManager();
        app.getCoinManager();
        app.getNetworkConnection();

        // The client and JavaScript bridge are installed before the intent checks below, which may
        // finish the activity.
        webViewWithFooter.setWebViewClient(new ExtendWebViewClient());
        jsHandler = new MGBrowserJSHandler(this);
        webViewWithFooter.webView.addJavascriptInterface(jsHandler, "AndroidMagazineViewer");
        
        Intent intent = getIntent();
        Bundle param = intent.getBundleExtra("extra");
        // A missing bundle or an empty ID finishes the activity. Missing item data further down
        // only skips the last-read record and leaves the page showing.
        if (param == null) {
            finish();
            return;
        } else {
            String contentId = param.getString("CONTENT_ID");
            if (contentId == null || contentId.isEmpty()) {
                finish();
                return;
            }
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
            if (item == null) { return; }

            String               extraText = item.getExtraText();
            if (extraText == null || extraText.isEmpty()) { return; }
            String[]             authors   = item.getAuthors();
            if (authors == null || authors.length < 1) { return; }
            String               author = item.getAuthors()[0];
            if (author == null || author.isEmpty()) { return; }
            // The entry records position 0 and the first listed author. An item lacking extra text
            // or any non-empty first author is not recorded.
            LastReadContentInfo info = new LastReadContentInfo(extraText, 0, contentId, false, author);
            databaseManager.saveLastReadContentWithTransaction(info);
            return;
        }
    }
}
