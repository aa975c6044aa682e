/*
 * Shows a store screen that wraps a WebView and loads either a plain URL or, when flag bit 0x20 is
 * set, an HTML bundle kept on disk from a remote zip file. In zip mode, loadContents reads the
 * saved last-modified value and shows the cached page or the fallback page. It then clears the
 * temp directory, and loadUrl starts a download-and-extract task that sends that value.
 * zipListener handles HTTP 200 (the files are extracted into the temp directory) and 304 (the
 * cache is shown). refreshCachedContents and copyReceivedContents then delete the cache directory
 * and copy the temp files into it. copyTask, removeTask and zipTask serve as busy markers, and
 * paused and detached gate every loadUrl call.
 */
package com.talbeza.android.sh_hanadan.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_hanadan.util.OperateRemoteZipFile;
import com.talbeza.android.util.MDUtils;
import com.talbeza.android.widget.ScrollChangeCatchableWebView;

import java.io.File;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.openintents.filemanager.util.FileUtils;

/**
 * 書店の中にWebViewを表示するクラス(リモートZIP圧縮ファイルアップデート対応版)<br>
 * WebViewリモートZIP圧縮ファイルアップデートについて<br>
 * 前回キャッシュしたファイルのlast-modifiedを付けて圧縮ファイルを要求し、更新されていればダウンロードと解凍を行い、<br>
 * キャッシュディレクトリにコピーしてから表示する.更新されていなければキャッシュをそのまま表示する.<br>
 */
@SuppressLint("SdCardPath")
public class StoreWebViewLite extends StoreScreenBaseView {
    // キャッシュしたHTMLやリソースを置くディレクトリパス.キャッシュ済み判定がしやすいようContentsUrlのハッシュを使用する.
    public final String CACHED_CONTENTS_DIR_FORMAT = SLIM.dataDir + "cached_contents/%s/";
    /**
     * Both formats are filled with getContentsHash(), so each contents URL gets its own cache
     * directory and its own temp directory.
     */
    public final String TMP_CONTENTS_DIR_FORMAT = SLIM.dataDir + "cached_contents_tmp/%s/";
    /**
     * Bit 0x02 turns off UriAction registration and custom-scheme handling, and bit 0x20 turns on
     * zip cache mode; toWebViewType produces the values.
     */
    public final int flags;
    public StoreSimpleWebView webView;
    public final StoreWebViewExtendUriAction uriAction;
    public ImplExtendActionInterfaceStoreScreenBaseView extendActionView;
    /**
     * Guards registerUriAction and unregisterUriAction so that uriAction is added to or removed
     * from UriAction's list only once per state change.
     */
    public boolean uriActionRegistered = false;
    public String contentsUrl; // コンテンツURL
    public String contentsDir; // キャッシュしたHTMLやリソースを置くディレクトリパス
    public String tmpContentsDir; // ダウンロードと解凍を行う一時的なディレクトリパス
    public String cachedHtmlUrl; // キャッシュを完了したHTMLのURL
    public String lastModified; // 最後にキャッシュしたファイルのHTTPヘッダのlast-modified
    /**
     * Set from a 200 response and passed through refreshCachedContents into saveLastModified; it
     * is cleared in the copy observer's finally block whatever the result.
     */
    public String receivedLastModified; // 更新時にダウンロードした最新のファイルのHTTPヘッダのlast-modified
    public String contentsHash; // コンテンツURLのハッシュ
    public String fallbackUrl = null; // キャッシュが存在しない場合のフォールバックURL
    public boolean needsLoad = true; // コンテンツをロードする必要がある(pauseWebView()が呼ばれて以降コンテンツがまだ表示されていない)場合trueにする
    public boolean fallbackPending = false; // フォールバックURLの読み込み後にコンテンツURLを読み込む場合はtrueにする
    /**
     * Non-null while a download or extraction runs; onResponse failure paths, onComplete and
     * pauseWebView clear it.
     */
    public OperateRemoteZipFile.TaskInterface zipTask;
    /**
     * Created without a Looper argument, so it posts to the looper of the thread that built this
     * view; every task and listener result is posted here before shared fields are touched.
     */
    public final Handler handler = new Handler();
    /**
     * Starts true, so the loadUrl calls made from createWebViewLite return early; needsLoad stays
     * true, and resumeWebView later loads through reloadIfNeeded.
     */
    public boolean paused = true;
    /**
     * Read from a resource in loadContents; when true, a finished extraction is copied into the
     * cache at once instead of waiting for the reload button.
     */
    public boolean updateAfterReceive = false;
    /**
     * Observers are deleted after each notification, so every addObserver call produces exactly
     * one callback.
     */
    public final FileOperationObservable fileCopyObservable = new FileOperationObservable();
    public final FileOperationObservable fileRemoveObservable = new FileOperationObservable();
    public AsyncTask<Void,Void,Boolean> copyTask;
    public AsyncTask<Void,Void,Void> removeTask;
    /**
     * Filled when removeDirectoriesAsync is called while removeTask is running; the completion
     * handler drains it into a chained removal.
     */
    public final ArrayList<String> pendingRemoveDirs = new ArrayList<String>(); // 実行中の削除タスクの完了後に削除するディレクトリ
    /**
     * True while the cache directory is being deleted before a copy; loadFallbackOrCached then
     * prefers the fallback over a partly deleted cache.
     */
    public boolean removalPending = false;
    public StoreWebView.WebViewExtendReloadButtonListener reloadButtonListener = null;
    public WebViewClient webViewClient = null;
    /**
     * Set just before a freshly copied cache page is loaded, so the next onPageFinished or
     * onReceivedError reports onReloadPageLoaded once.
     */
    public boolean reloadPending = false;

    /**
     * Inflates the layout as the only child, then creates uriAction; managers are not available
     * yet and are supplied later through setManager.
     */
    public StoreWebViewLite(Context context, int webViewFlags) {
        super(context);
        super.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        webView = (StoreSimpleWebView) inflater.inflate(R.layout.store_webview_lite, null);
        this.addView(webView);
        uriAction = new StoreWebViewExtendUriAction(context);
        flags = webViewFlags;
    }

    /**
     * Each of the four builders maps one screen type to a flags value through toWebViewType; the
     * top variants also turn off zoom.
     */
    public static final StoreViewBuilder.ViewBuilder WEBVIEW_LITE_BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo viewInfo) {
            return createWebViewLite(viewInfo, toWebViewType(StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE));
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE;
        }
    };

    public static final StoreViewBuilder.ViewBuilder TOP_WEBVIEW_LITE_BUILDER = new StoreViewBuilder.ViewBuilder() {

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo viewInfo) {
            StoreWebViewLite ret = createWebViewLite(viewInfo, toWebViewType(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE));
            if (ret.webView != null) {
                ret.webView.webSettings.setSupportZoom(false); // トップの場合はズームを禁止
            }
            return ret;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE;
        }
    };

    public static final StoreViewBuilder.ViewBuilder REMOTE_ZIPPED_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo viewInfo) {
            return createWebViewLite(viewInfo,
                    toWebViewType(StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS));
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };

    public static final StoreViewBuilder.ViewBuilder TOP_REMOTE_ZIPPED_BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo viewInfo) {
            StoreWebViewLite ret = createWebViewLite(viewInfo,
                    toWebViewType(StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS));
            if (ret.webView != null) {
                ret.webView.webSettings.setSupportZoom(false); // トップの場合はズームを禁止
            }
            return ret;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS;
        }
    };

    /**
     * setManager must come before loadContents, because zip mode reads databaseManager there;
     * text1 is the contents URL and text3 is the fallback URL.
     */
    public static StoreWebViewLite createWebViewLite(StoreViewBuilder.BuildViewInfo viewInfo, int webViewFlags) {
        StoreWebViewLite ret = new StoreWebViewLite(viewInfo.context, webViewFlags);
        ret.setManager(viewInfo.downloadManager,
                viewInfo.fileManager,
                viewInfo.databaseManager,
                viewInfo.purchaseContentsManager,
                viewInfo.downloadServiceManager,
                viewInfo.taskManager,
                viewInfo.networkConnection,
                viewInfo.accountManager,
                viewInfo.syncManager,
                viewInfo.coinManager);
        ret.fallbackUrl = viewInfo.text3;
        ret.reloadButtonListener = viewInfo.webViewReloadListener;
        ret.webViewClient = viewInfo.webViewClient;
        // Runs while paused is still true, so any loadUrl in here returns at once; the
        // temp-directory removal it may start still runs in the background.
        ret.loadContents(viewInfo.text1, false);
        ret.containerView = viewInfo.viewGroup;
        return ret;
    }

    /**
     * The returned values are bit sets: 1 = 0x01, 2 = 0x02 (no UriAction), 33 = 0x21 (zip), 34 =
     * 0x22 (zip, no UriAction); unknown types give 0, which behaves like plain mode with
     * UriAction.
     */
    public static int toWebViewType(StoreConfig.StoreScreenType screenType) {
        // 0x02はUriActionを利用しない, 0x20はリモートZIP圧縮ファイルアップデートを利用する
        switch (screenType) {
            case STORE_WEBVIEW_LITE:
                return 1;
            case STORE_TOP_WEBVIEW_LITE:
                return 2;
            case STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return 33;
            case STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS:
                return 34;
            default:
                Log.e("PUBLIS", "StoreWebViewLite:convertStoreScreenTypeToWebViewType() unkwon screen type");
                return 0;
        }
    }

    /**
     * Only pauses an active child; the WebView and UriAction state are left as they are.
     */
    @Override
    public void onResume() {
        if (this.hasActiveChild()) {
            this.pauseTopChild();
        }
    }

    /**
     * Resumes the WebView, then registers UriAction only when no child screen is on top, because a
     * child handles actions itself.
     */
    @Override
    public void onPause() {
        this.resumeWebView();

        if (!this.hasActiveChild()) {
            registerUriAction();
        } else {
            this.pauseTopChild();
        }
    }

    /**
     * Stops the child first, then drops UriAction and pauses the WebView, which also cancels any
     * running zipTask.
     */
    @Override
    public void onStop() {
        this.stopTopChild();
        this.unregisterUriAction();
        this.pauseWebView();
    }

    // UriActionを登録
    public final void registerUriAction() {
        if (this.uriActionRegistered) {
            return;
        }
        if ((this.flags & 0x02) == 0) {
            if (this.extendActionView == null) {
                this.extendActionView = new ImplExtendActionInterfaceStoreScreenBaseView(this, fileManager, purchaseContentsManager,
                        databaseManager, downloadManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
                this.extendActionView.listener = extendActionListener;
                uriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
                uriAction.actionListener = this.extendActionView; // UriActionと連携して動作するActionViewを設定
            }
            UriAction.addExtendInterface(uriAction);
            this.uriActionRegistered = true;
        }
    }

    // UriActionを解除
    public final void unregisterUriAction() {
        // Removes uriAction directly from UriAction.extendInterfaces and drops extendActionView so
        // the next registration starts fresh.
        if (!this.uriActionRegistered) {
            return;
        }
        UriAction.extendInterfaces.remove(uriAction);
        this.extendActionView = null;
        this.uriActionRegistered = false;
    }

    /**
     * ExtendUriActionをオーバーライドし、openWebView()でこのWebViewにURLを読み込ませるようにしたもの.
     */
    public class StoreWebViewExtendUriAction extends ExtendUriAction {
        public StoreWebViewExtendUriAction(Context context) {
            super(context);
        }

        @Override
        public boolean openWebView(String url) {
            if (webView != null) {
                loadUrl(url);
            }
            return true;
        }
    }

    // 指定ファイルリストの削除を非同期で実行する関数.存在しないファイルは削除しない.
    // ファイルが存在しない場合は第2引数の処理はコールされずfalseを返す.
    public final boolean removeDirectoriesAsync(final ArrayList<String> input, final Observer resultObserver) {
        final ArrayList<String> dirs = new ArrayList<String>();
        for (String dir : input) {
            if (MGFileManager.exists(dir)) {
                dirs.add(dir);
            }
        }
        if (dirs.isEmpty()) {
            Log.w("PUBLIS", "StoreWebViewLite:executeAsyncRemoveDirectory skip. no need to remove directories because they are not exist.");
            return false;
        }
        if (resultObserver != null)
        {
            fileRemoveObservable.addObserver(resultObserver);
        }
        // 既に削除中の場合はObserverを追加し、既存の非同期タスクの完了後に削除する.
        if(removeTask != null) {
            pendingRemoveDirs.addAll(dirs);
            return true;
        }
        removeTask = new AsyncTask<Void,Void,Void>() {
            // スレッドの優先度を下げて削除する
            private Void removeInBackground() {
                Thread currentThread = Thread.currentThread();
                // Lowers the worker thread's priority so bulk deletion competes less with UI work.
                currentThread.setPriority(Thread.MIN_PRIORITY);
                for (String dir : dirs) {
                    MGFileManager.delete(dir);
                }
                return null;
            }

            private void postCompletion() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the recursive call so that call starts a new task instead
                        // of queuing onto the finished one.
                        removeTask = null;
                        if (!pendingRemoveDirs.isEmpty()) {
                            // 削除中に依頼されたディレクトリを続けて削除し、その完了で通知する.
                            ArrayList<String> nextDirs = new ArrayList<String>(pendingRemoveDirs);
                            pendingRemoveDirs.clear();
                            // When the chained call starts a task, notification is deferred to it,
                            // and the earlier observers stay registered; when the queued
                            // directories no longer exist, it falls through and notifies now.
                            if (removeDirectoriesAsync(nextDirs, null)) {
                                return;
                            }
                        }
                        // Observable only notifies after setChanged, and deleteObservers then
                        // makes every registration one-shot.
                        fileRemoveObservable.setChanged();
                        fileRemoveObservable.notifyObservers(Boolean.TRUE);
                        fileRemoveObservable.deleteObservers();
                    }
                });
            }

            @Override
            protected Void doInBackground(Void... params) {
                return removeInBackground();
            }

            @Override
            protected void onCancelled() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeTask = null;
                        fileRemoveObservable.setChanged();
                        fileRemoveObservable.notifyObservers(Boolean.FALSE);
                        fileRemoveObservable.deleteObservers();
                    }
                });
            }

            @Override
            protected void onPostExecute(Void v) {
                postCompletion();
            }
        };
        removeTask.execute();
        return true;
    }

    /**
     * Deletes the current cache directory and copies the temp files in only after that deletion
     * finishes; if the cache directory does not exist, it copies at once.
     */
    public static void refreshCachedContents(final StoreWebViewLite view, final String lastModified) {
        ArrayList<String> dirs = new ArrayList<String>();
        dirs.add(view.getContentsDir());
        if (!view.removeDirectoriesAsync(dirs, new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                view.removalPending = false;
                view.copyReceivedContents(lastModified);
            }
        })) {
            view.copyReceivedContents(lastModified);
        } else {
            // 削除待ち
            view.removalPending = true;
        }
    }

    /**
     * Persists the value under a key built from the URL hash; passing null clears it, so the next
     * download is requested without a previous last-modified value.
     */
    public static void saveLastModified(StoreWebViewLite view, String lastModified) {
        view.receivedLastModified = null;
        view.lastModified = lastModified;
        String key = "ZIPPED_CONTENTS_LAST_MODIFIED_" + view.getContentsHash();
        view.databaseManager.savePreferenceString(key, view.lastModified);
    }

    /**
     * 一時ディレクトリにあるファイルを、キャッシュディレクトリにコピーする<br>
     * コピーに失敗した場合は一時ディレクトリとキャッシュディレクトリのファイルを全て削除する.
     */
    public final void copyReceivedContents(final String lastModified) {
        final String from = getTmpContentsDir();
        final String to   = getContentsDir();
        Observer copyResultObserver = new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                boolean fileCopyResult = ((Boolean)data).booleanValue();
                boolean loadResult = false; // 正常にロードされた場合はtrue
                try {
                    if (!fileCopyResult) {
                        Log.e("PUBLIS", "StoreWebViewLite:doUpdateCachedContents failed to copy received files!!");
                        // 次回再ダウンロードさせるためlast-modifiedはnullで保存する.
                        saveLastModified(StoreWebViewLite.this, null);
                        ArrayList<String> dirs = new ArrayList<String>();
                        dirs.add(from);
                        dirs.add(to);
                        if (!removeDirectoriesAsync(dirs, new Observer() {
                            @Override
                            public void update(Observable observable, Object data) {
                                if (!paused && !detached) {
                                    loadUrl(contentsUrl);
                                }
                            }
                        })) {
                            if (!paused && !detached) {
                                loadUrl(contentsUrl);
                            }
                        }
                    } else {
                        cachedHtmlUrl = null;
                        // データのコピーに成功した場合のみ、ロードを試みる
                        String htmlUrl = getCachedHtmlUrl();
                        if (htmlUrl != null) {
                            // Set before loadUrl so the page callbacks report the reload result
                            // for this load.
                            reloadPending = true;
                            loadUrl(htmlUrl);
                            // Records only that an HTML file was found; loadUrl itself returns
                            // without loading when paused or detached.
                            loadResult = true;
                        }
                        if (loadResult) {
                            saveLastModified(StoreWebViewLite.this, lastModified);
                        } else {
                            // No HTML file was found in the copied files, so the fallback is shown
                            // and the new last-modified value is not saved, which keeps the next
                            // request unconditional.
                            loadFallbackOrCached();
                        }
                        ArrayList<String> dirs = new ArrayList<String>();
                        dirs.add(from);
                        removeDirectoriesAsync(dirs, null);
                    }
                } finally {
                    // Runs even if the branch throws, so a stale received value is never passed to
                    // a later reload click.
                    receivedLastModified = null;
                }
            }
        };
        fileCopyObservable.addObserver(copyResultObserver);

        if (copyTask == null) {
            copyTask = new AsyncTask<Void,Void,Boolean>() {
                private Boolean copyContents() {
                    Thread currentThread = Thread.currentThread();
                    currentThread.setPriority(Thread.MIN_PRIORITY);
                    // copyDirectory polls isCancelled through this callback, so cancelling
                    // copyTask stops the copy partway.
                    return fileManager.copyDirectory(from, to, new MGTaskManager.Cancellable() {
                        @Override
                        public boolean isTaskCancelled() {
                            return isCancelled();
                        }
                    });
                }

                @Override
                protected Boolean doInBackground(Void... params) {
                    return copyContents();
                }

                @Override
                protected void onCancelled() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            copyTask = null;
                            fileCopyObservable.setChanged();
                            fileCopyObservable.notifyObservers(Boolean.FALSE);
                            fileCopyObservable.deleteObservers();
                        }
                    });
                }

                @Override
                protected void onPostExecute(final Boolean result) {
                    // A null result counts as a failed copy.
                    final boolean resultValue = (result == null ? Boolean.FALSE : result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            copyTask = null;
                            fileCopyObservable.setChanged();
                            fileCopyObservable.notifyObservers(resultValue);
                            fileCopyObservable.deleteObservers();
                        }
                    });
                }
            };

            copyTask.execute();
        }
    }

    /**
     * Returns false only for the news list screen so the caller handles it; other screens become a
     * child view, and UriAction is dropped only when the child was actually added.
     */
    public final ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener extendActionListener = new ImplExtendActionInterfaceStoreScreenBaseView.ExtendActionStoreScreenBaseViewListener()
    {
        @Override
        public boolean onScreenAction(StoreConfig.StoreScreenType screenType, StoreViewBuilder.BuildViewInfo viewInfo)
        {
            boolean result = true;
            // 新聞一覧画面の場合は処理しない.
            if (screenType == StoreConfig.StoreScreenType.NEWS_PV_LIST_VIEW)
            {
                result = false;
            }
            else
            {
                StoreScreenBaseView childView = StoreViewBuilder.instance.createView(screenType, viewInfo);
                if (addChildView(childView)) {
                    unregisterUriAction();
                }
            }
            return result;
        }
    };

    /**
     * Looks for a .html or .htm file first directly in the directory, then only inside the first
     * entry that is a directory, returning that search's result even when it is null. Example:
     * entries [img, site] with no HTML file at the top level search only img if it is listed
     * first.
     */
    public final String findHtmlFile(String sourcePath) {
        if (!MGFileManager.exists(sourcePath)) {
            Log.e("PUBLIS", "StoreWebViewLite:findHtmlContentsFile input path is not exist!! " + sourcePath);
            return null;
        }
        // Appends a trailing slash so the child names can be joined by plain concatenation.
        if (!sourcePath.endsWith("/")) {
            sourcePath += "/";
        }
        File sourceFile = new File(sourcePath);
        String[] fileNames = sourceFile.list();
        if (fileNames == null || fileNames.length == 0) {
            Log.e("PUBLIS", "StoreWebViewLite:findHtmlContentsFile file is not exist!!");
            return null;
        }

        // 最初にそのまま.htmlか.htmが含まれているか探す
        for (String childName: fileNames) {
            boolean isHtml = false;
            // The suffix match is case-sensitive, so a name such as "INDEX.HTML" is not picked.
            if (childName.endsWith(".html") || childName.endsWith(".htm")) {
                isHtml = true;
            }
            if (isHtml) {
                return sourcePath + childName;
            }
        }

        // 見つからなかった場合は最初に見つかったサブディレクトリを再帰的に探す
        for (String childName : fileNames) {
            String childPath = sourcePath + childName;
            File childFile = new File(childPath);
            if (childFile.isDirectory()) {
                return findHtmlFile(childPath);
            }
        }

        return null;
    }

    /**
     * WebViewのURLを設定する.
     * 第2引数がtrueの場合は、WebViewClientを登録し直さずに読み込み直す.
     */
    public final void loadContents(final String url, boolean reload) {
        if (webView == null) {
            return;
        }

        contentsUrl = url;

        webView.setShowErrorDlg(false);

        // リロードの場合はリスナーが登録済のはずなので、登録し直さない.
        if (!reload) {
            // Each callback calls the external webViewClient first and then this class's own
            // handling in ExtendWebViewClint.
            webView.setWebViewClient(new ExtendWebViewClint() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    if (webViewClient != null) {
                        webViewClient.onPageFinished(view, url);
                    }
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    if (webViewClient != null) {
                        webViewClient.onPageStarted(view, url, favicon);
                    }
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    if (webViewClient != null) {
                        webViewClient.onReceivedError(view, errorCode, description, failingUrl);
                    }
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The external client can claim a URL first; otherwise the custom-scheme check
                    // decides.
                    if (webViewClient != null) {
                        if (webViewClient.shouldOverrideUrlLoading(view, url)) {
                            return true;
                        }
                    }
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });
        }

        webView.setEnableErrorAction(false); // ローカルのエラーを使用する代わりにView部品が送出するエラーダイアログを無効化する

        // The order matters: the saved value is read first, then the cache or fallback is shown at
        // once, then the stale temp directory is deleted before loadUrl(contentsUrl) starts a
        // download, so extraction goes into an empty directory.
        if ((this.flags & 0x20) != 0) {
            // リモートZIP圧縮ファイルアップデートによるキャッシュを利用する.
            lastModified = databaseManager.getPreferenceString("ZIPPED_CONTENTS_LAST_MODIFIED_" + getContentsHash());
            updateAfterReceive = getContext().getResources().getBoolean(R.bool.webview_update_trigger_after_received_contents);
            loadFallbackOrCached();
            ArrayList<String> dirs = new ArrayList<String>();
            dirs.add(getTmpContentsDir());
            if (!removeDirectoriesAsync(dirs, new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    // 一時ディレクトリの削除後にコンテンツを読み込む.
                    loadUrl(contentsUrl);
                }
            })) {
                // 削除が不要な場合はすぐにコンテンツを読み込む.
                loadUrl(contentsUrl);
            }
        } else {
            // リモートZIP圧縮ファイルアップデートを利用しない場合は、フォールバックURLがあればそれを、なければ指定されたURLを読み出す
            if (fallbackUrl != null) {
                loadUrl(fallbackUrl);
                fallbackPending = true;
            } else {
                loadUrl(contentsUrl);
            }
        }
    }

    /**
     * Returns null when no contents URL is set; otherwise it returns the formatted path, memoized
     * after the first call.
     */
    public final String getContentsDir() {
        if (contentsUrl == null) {
            return null;
        }
        if (contentsDir == null) {
            contentsDir = String.format(CACHED_CONTENTS_DIR_FORMAT, getContentsHash());
        }
        return contentsDir;
    }

    /**
     * Scans the cache directory only while the memo is null, so callers that change the cache must
     * reset cachedHtmlUrl first.
     */
    public final String getCachedHtmlUrl() {
        if (cachedHtmlUrl == null) {
            String htmlPath = findHtmlFile(getContentsDir());
            if (htmlPath != null) {
                cachedHtmlUrl = "file://" + htmlPath;
            }
        }
        return cachedHtmlUrl;
    }

    public final String getTmpContentsDir() {
        if (contentsUrl == null) {
            return null;
        }
        if (tmpContentsDir == null) {
            tmpContentsDir = String.format(TMP_CONTENTS_DIR_FORMAT, getContentsHash());
        }
        return tmpContentsDir;
    }

    /**
     * MD5 of the URL's bytes in the platform default charset, turned into hex by MDUtils.toHex and
     * memoized; it returns null when there is no URL or MD5 is unavailable.
     */
    public final String getContentsHash() {
        if (contentsHash == null) {
            if (contentsUrl != null) {
                MessageDigest digest = null;
                try {
                    digest = MessageDigest.getInstance("MD5");
                    byte[] urlBytes = contentsUrl.getBytes();
                    byte[] hashBytes = digest.digest(urlBytes);
                    contentsHash = MDUtils.toHex(hashBytes);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return contentsHash;
    }

    /**
     * Allows at most one background operation at a time: offline mode or a running copy, removal
     * or zip task blocks a new download.
     */
    public final boolean canExecuteRemoteZipTask() {
        if (MGConnectionManager.isOffline()) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() offline");
            return false;
        }
        if (copyTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() file copying");
            return false;
        }
        if (removeTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() file removing");
            return false;
        }
        if (zipTask != null) {
            Log.w("PUBLIS", "StoreWebViewLite:isCanExecuteRemoteZipTask() operating zip task");
            return false;
        }
        return true;
    }

    public final boolean isLocalErrorUrl(String url) {
        return (url != null ? url.equals(getContext().getString(R.string.webview_local_error_url)) : false);
    }

    public final boolean isFallbackUrl(String url) {
        return (url != null ? url.equals(fallbackUrl) : false);
    }

    /**
     * Prefers the cached HTML, but switches to the fallback when there is no cache, a copy is
     * running or a removal is pending. With no fallback, the cache is used even during a copy. It
     * returns false only when neither exists, and in that case nothing is loaded.
     */
    public final boolean loadFallbackOrCached() {
        String url = getCachedHtmlUrl();
        if (url == null ||  copyTask != null || removalPending) {
            String fallback = fallbackUrl;
            if (fallback != null) {
                url = fallback;
            }
        }
        if (url == null) {
            return false;
        }
        loadUrl(url);
        return true;
    }

    /**
     * Central loader that every path goes through; it does nothing while paused or detached.
     */
    public final void loadUrl(String url) {
        if (paused || detached) {
            return;
        }
        if (webView == null) {
            return;
        }
        String currentUrl = webView.getCurrentUrl();
        // && binds tighter than ||, so history is cleared when the current page is the error or
        // fallback page, or when the target is one of them.
        if (currentUrl != null && (isLocalErrorUrl(currentUrl) || isFallbackUrl(currentUrl))
                || isLocalErrorUrl(url) || isFallbackUrl(url)) {
            // エラーページやフォールバック画面からの遷移や、エラーページへ遷移する場合は履歴をクリアする
            webView.webView.clearHistory();
            webView.localErrorShown = false;
        }
        // In zip mode, a non-file URL means "check for an update" rather than "display".
        if ((flags & 0x20) != 0 && !url.startsWith("file://")) {
                // On the first load after a resume, the cache or fallback is shown and
                // fallbackPending is set; onPageFinished then calls loadUrl(contentsUrl) again,
                // which skips here because needsLoad is now false and starts the download.
                if (needsLoad) {
                    needsLoad = false;
                    if (loadFallbackOrCached()) {
                        fallbackPending = true;
                        return;
                    }
                }
                if (!canExecuteRemoteZipTask()) {
                    return;
                }
                OperateRemoteZipFile task = new OperateRemoteZipFile();
                String zipFileName = FileUtils.getFileName(contentsUrl);
                // The archive is saved in the temp directory under the file name taken from
                // contentsUrl, and the saved lastModified value, possibly null, is sent with the
                // request.
                zipTask = task.receiveAndExtractZipFile(fileManager, url, getTmpContentsDir() + zipFileName, lastModified, true, zipListener);
        } else {
            webView.loadPage(url);
            // ロード済みとする
            needsLoad = false;
        }
    }

    /**
     * Every callback is posted to the handler, and each one deletes the temp directory when the
     * view has been paused or detached meanwhile.
     */
    public final OperateRemoteZipFile.ReceiveAndExtractZipListener zipListener = new OperateRemoteZipFile.ReceiveAndExtractZipListener() {
        @Override
        public void onStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 最小化や画面遷移に伴い、画面の実体が無くなっている場合は一時ディレクトリを削除する.
                    if (paused || detached) {
                        zipTask = null;
                        removeTmpDirectory();
                        return;
                    }
                    if (reloadButtonListener != null) {
                        reloadButtonListener.onReloadHidden(getContext(), StoreWebViewLite.this, null);
                    }
                }
            });
        }

        @Override
        public void onResponse(final MGConnectionManager.MGResponse response) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 最小化や画面遷移に伴い、画面の実体が無くなっている場合は一時ディレクトリを削除する.
                    if (paused || detached || webView == null) {
                        zipTask = null;
                        removeTmpDirectory();
                        return;
                    }

                    // Stays true except on HTTP 200, where extraction continues and onComplete
                    // takes over; otherwise the finally block clears zipTask and the temp
                    // directory.
                    boolean cleanBroken = true;
                    try {
                        // A result code that maps to 0 is treated as a successful transfer; the
                        // reload button is told of success only for a 200 status.
                        boolean success = (MGConnectionManager.getResultCode(response.resultCode) == 0);

                        if (reloadButtonListener != null) {
                            reloadButtonListener.onZipReceiveNotified(getContext(), StoreWebViewLite.this, null, success && response.statusCode == HttpURLConnection.HTTP_OK);
                        }
                        if (!success) {
                            Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished skipped, code =" + response.resultCode);
                            return;
                        }
                        switch (response.statusCode) {
                            case HttpURLConnection.HTTP_OK:
                                // 解凍処理に移る
                                receivedLastModified = response.lastModified;
                                cleanBroken = false;
                                break;
                            case HttpURLConnection.HTTP_NOT_MODIFIED:
                                // last-modifiedが一致しているため更新処理無しでキャッシュを表示する.
                                cachedHtmlUrl = null;
                                String htmlUrl = getCachedHtmlUrl();
                                if (htmlUrl == null) {
                                    Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished can not find received html contents.");
                                    // 次回再ダウンロードさせるためlast-modifiedはnullで保存する.
                                    saveLastModified(StoreWebViewLite.this, null);
                                    if (fallbackUrl != null) {
                                        loadUrl(fallbackUrl);
                                    } else {
                                        loadUrl(contentsUrl);
                                    }
                                    return;
                                }
                                // 既に表示している場合は何もしない
                                String currentUrl = webView.getCurrentUrl();
                                // Avoids reloading and losing scroll state when the cached page is
                                // already displayed.
                                if (currentUrl != null && currentUrl.equals(htmlUrl)) {
                                    return;
                                }
                                loadUrl(htmlUrl);
                                return;
                            default:
                                Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished response failed, http response =" + response.statusCode);
                                break;
                        }
                    } catch (Throwable e) {
                        Log.e("PUBLIS", "StoreWebViewLite:onZipContentsReceiveFinished", e);
                    } finally {
                        if (cleanBroken) {
                            zipTask = null;
                            removeTmpDirectory();
                        }
                    }
                }
            });
        }

        @Override
        public void onUnzipStart() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 最小化や画面遷移に伴い、画面の実体が無くなっている場合は一時ディレクトリを削除する.
                    if (paused || detached) {
                        zipTask = null;
                        removeTmpDirectory();
                        return;
                    }

                    if (reloadButtonListener != null) {
                        reloadButtonListener.onReloadShown(getContext(), StoreWebViewLite.this, null);
                    }
                }
            });
        }

        @Override
        public void onComplete(final boolean succeed) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Cleared before the paused check, so a later update is not blocked even when
                    // the view has gone away.
                    zipTask = null;
                    boolean cleanBroken = true;
                    try {
                        // 最小化や画面遷移に伴い、画面の実体が無くなっている場合は何もしない.
                        if (paused || detached || webView == null) {
                            return;
                        }

                        if (reloadButtonListener != null) {
                            // Passes reloadClickListener, so the reload button can copy the
                            // received files into the cache later when updateAfterReceive is
                            // false.
                            reloadButtonListener.onZipExtractNotified(getContext(), StoreWebViewLite.this, reloadClickListener, succeed);
                        }
                        if (!succeed) {
                            return;
                        }
                        // On success the temp files are kept, because the copy into the cache
                        // reads them, either now or on a reload click.
                        cleanBroken = false;
                        // 受信後すぐに更新する設定の場合はキャッシュを更新する.
                        if (updateAfterReceive) {
                            refreshCachedContents(StoreWebViewLite.this, receivedLastModified);
                            return;
                        }
                        // Without an immediate update, the cache or fallback is shown only if the
                        // cache page is not already displayed.
                        String htmlUrl = webView.getCurrentUrl();
                        if (htmlUrl == null || !htmlUrl.equals(getCachedHtmlUrl())) {
                            // キャッシュを表示していない場合はキャッシュ読み出しを試みる
                            loadFallbackOrCached();
                        }
                        return;
                    } finally {
                        if (cleanBroken) {
                            removeTmpDirectory();
                        }
                    }
                }
            });
        }

        // Deletes the temp directory in the background, without an observer.
        private void removeTmpDirectory() {
            ArrayList<String> dirs = new ArrayList<String>();
            dirs.add(getTmpContentsDir());
            removeDirectoriesAsync(dirs, null);
        }
    };

    // ファイル操作の完了を通知するためのObservable
    public class FileOperationObservable extends Observable {
        @Override
        public void setChanged() {
            super.setChanged();
        }
    }

    /**
     * Tells the listener a reload was requested, then replaces the cache with the last received
     * files, which are then shown.
     */
    public final View.OnClickListener reloadClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {
            if (reloadButtonListener != null) {
                reloadButtonListener.onReloadRequested(getContext(), StoreWebViewLite.this, null);
            }
            refreshCachedContents(StoreWebViewLite.this, receivedLastModified);
        }
    };

    /**
     * In zip mode with a remote URL, it refuses and returns false while offline or busy; every
     * other case re-runs loadContents with the same URL, keeping the current WebViewClient.
     */
    public boolean reloadFull() {
        if ((this.flags & 0x20) != 0) {
            // リモートZIP圧縮ファイルアップデート機能ONの場合はアップデートを実行させる
            if (contentsUrl == null || !contentsUrl.startsWith("file://")) {
                if (!canExecuteRemoteZipTask()) {
                    Log.w("PUBLIS", "StoreWebViewLite:reloadFull() failed");
                    return false;
                }
                loadContents(contentsUrl, true);
                return true;
            }
        }
        // その他の場合は普通に再読込み
        loadContents(contentsUrl, true);
        return true;
    }

    /**
     * Does nothing when already resumed. paused is cleared before reloadIfNeeded, because loadUrl
     * would otherwise return at once.
     */
    public final void resumeWebView() {
        if (!paused) {
            return;
        }
        if (webView != null) {
            webView.webView.onResume();
        }
        paused = false;
        if (!needsLoad) {
            return;
        }
        reloadIfNeeded();
    }

    /**
     * Cancels only the zip task, so copy and removal tasks keep running. needsLoad is set so the
     * next resume reloads content.
     */
    public final void pauseWebView() {
        if (paused) {
            return;
        }
        if (webView != null) {
            webView.webView.onPause();
            webView.webView.stopLoading();
            webView.webView.clearCache(false);
            webView.clearDisappearingChildren();
            webView.destroyDrawingCache();
            WebView innerWebView = webView.webView;
            if (innerWebView != null) {
                innerWebView.freeMemory();
            }
        }
        needsLoad = true;
        paused = true;
        if (zipTask != null) {
            zipTask.cancel(true);
            zipTask = null;
        }
        // アニメーション表示中に中断された場合キャンセル
        Animation lastAnimation = getAnimation();
        if (lastAnimation != null) {
            lastAnimation.reset();
            clearAnimation();
        }
    }

    /**
     * When a normal remote page other than the error, fallback or cache page is shown, it reloads
     * in place; otherwise it goes through loadUrl(contentsUrl), which in zip mode may show the
     * cache and check for an update.
     */
    public final void reloadIfNeeded() {
        if (webView == null) {
            return;
        }
        String currentUrl = webView.getCurrentUrl();
        String htmlUrl = getCachedHtmlUrl();
        if (currentUrl != null && !isLocalErrorUrl(currentUrl) && !isFallbackUrl(currentUrl)
                && (htmlUrl == null || !htmlUrl.equals(currentUrl))) {
            if (webView.webView != null) {
                webView.updateCacheMode();
                webView.webView.reload();
            }
            needsLoad = false;
            return;
        }
        // それ以外の場合はURLから再読込
        loadUrl(contentsUrl);
    }

    /**
     * Registers the network observer and resumes the WebView; UriAction is registered only when no
     * child screen is active.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (networkConnection != null) {
            networkConnection.addObserver(networkObserver);
        }
        resumeWebView();

        if (!this.hasActiveChild()) {
            this.registerUriAction();
        } else {
            this.pauseTopChild();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (networkConnection != null) {
            networkConnection.deleteObserver(networkObserver);
        }
        this.stopTopChild();
        this.unregisterUriAction();
        pauseWebView();
        super.onDetachedFromWindow();
    }

    public final Observer networkObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Assumes every notification carries an ObserverNotificationInfo; only a
            // network-connected event triggers reloadIfNeeded.
            ObserverNotificationInfo info = (ObserverNotificationInfo) data;
            if (info.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER
                    && info.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                reloadIfNeeded();
            }
        }
    };

    public void setOnScrollChangedListener(ScrollChangeCatchableWebView.OnScrollChangedListener listener) {
        if (this.webView != null) {
            this.webView.setOnScrollChangedListener(listener);
        }
    }

    /**
     * Ties UriAction registration and the WebView's pause state to visibility, so a hidden view
     * neither loads nor handles actions.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            registerUriAction();
            resumeWebView();
        } else {
            unregisterUriAction();
            pauseWebView();
        }
    }

    public void setWebViewLayoutToMatchParent() {
        if (webView == null) {
            return;
        }
        webView.setWebViewLayoutToMatchParent();
    }

    /**
     * Handles this class's own page-event logic; the anonymous subclass in loadContents calls the
     * external client before it.
     */
    public class ExtendWebViewClint extends WebViewClient {
        @Override
        public void onPageFinished(WebView webView, String url) {
            // The reload result is reported before the detached check, so the listener learns the
            // outcome even after the view is detached.
            if (reloadPending) {
                reloadPending = false;
                if (reloadButtonListener != null) {
                    reloadButtonListener.onReloadPageLoaded(getContext(), StoreWebViewLite.this, null, true);
                }
            }
            if (detached) {
                return;
            }
            // After a fallback page loads, the real contents URL is requested once.
            if (fallbackPending) {
                fallbackPending = false;
                loadUrl(contentsUrl);
            }
        }

        @Override
        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
            if (reloadPending) {
                reloadPending = false;
                if (reloadButtonListener != null) {
                    reloadButtonListener.onReloadPageLoaded(getContext(), StoreWebViewLite.this, null, false);
                }
            }
            if (detached) {
                return;
            }
            // A failed load of the cache page clears the saved value so the next download is
            // unconditional.
            String htmlUrl = getCachedHtmlUrl();
            if (htmlUrl != null && htmlUrl.equals(failingUrl)) {
                // キャッシュの読み込みに失敗した場合は、次回再ダウンロードさせるためlast-modifiedを無効化する.
                saveLastModified(StoreWebViewLite.this, null);
            }
            // When the contents URL itself failed, fallbackPending stays false to avoid an endless
            // retry; other failures retry contents after the fallback loads. If the fallback
            // failed or none is set, the local error page is shown.
            if (fallbackUrl != null && !failingUrl.equals(fallbackUrl)) {
                // フォールバックが存在する場合は、フォールバックの読み出しを試みる
                if (failingUrl.equals(contentsUrl)) {
                    fallbackPending = false;
                } else {
                    fallbackPending = true;
                }
                loadUrl(fallbackUrl);
            } else {
                // それ以外の場合はローカルのエラーページへ遷移させる.
                loadUrl(getContext().getString(R.string.webview_local_error_url));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // UriActionを利用する場合、独自スキームのURLはurlパラメータのURLをこのWebViewで読み込む
            Uri contentUri = Uri.parse(url);
            // Only with UriAction enabled: a "com-access-webview" URL is consumed, and its decoded
            // "url" query value, if present, is loaded through loadUrl.
            if ((flags & 0x02) == 0) {
                if (contentUri.getScheme() != null && contentUri.getScheme().equals("com-access-webview")) {
                    String realUrl = contentUri.getQueryParameter("url");
                    if (realUrl != null) {
                        loadUrl(realUrl);
                    }
                    return true;
                }
            }
            return false;
        }
    }
}
