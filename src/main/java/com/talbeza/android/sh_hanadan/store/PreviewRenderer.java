/*
 * Loads preview images for content items on background threads and hands each finished ImageView
 * to a listener. requestPreviews either queues one image URL directly or, for a URL ending in
 * "json", downloads or reuses a name list, stores the names on the item and queues each image not
 * already in the tmp cache. enqueueImage records every image in requests, grouped by contents id,
 * and adds a download request to one shared PreviewImageLoader thread. That thread is started on
 * demand, works through pendingRequests in order, and clears imageLoader when the queue empties.
 * As each file arrives it is decoded into its view; notifyImageLoaded then reports it, drops
 * emptied groups and reports each finished item through allLoadedListener.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.util.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * コンテンツのプレビュー画像をキューにためて一枚づつロードし、画像が読み込まれる度にImageViewを設定していく
 */
public class PreviewRenderer implements ContentsDetailView.PreviewImageRenderer {
    /**
     * Status is 0 after the item's last queued image is notified. It is -4 for a null item, a missing
     * URL, a load already running, a failed JSON download, or when nothing had to be queued.
     */
    public interface PreviewAllLoadedListener {
        /**
         * すべてのプレビュー画像のロード完了
         * 
         * @param status
         *            プレビュー画像ロード完了ステータス
         * @param item
         *            プレビュー画像を読み込んだコンテンツ
         */
        void onAllLoaded(int status, MGOnlineContentsListItem item);
    }

    /**
     * The fileName passed is the image key: the listed name without its last extension for JSON
     * lists, or contentsId plus "_preview" for a single image.
     */
    public interface PreviewLoadedListener {
        /**
         * コンテンツのプレビュー画像1枚のロード完了
         */
        void onImageLoaded(String fileName, ImageView view);
    }

    /**
     * Status is 0 on success, -4 when no response came back, otherwise whatever
     * MGConnectionManager.getResultCode maps the response code to.
     */
    public interface DownloadPreviewListener {
        void onDownloaded(int status);
    }

    /**
     * One-shot, minimum-priority thread that downloads the JSON name list to tmp/fileName, the
     * same path requestPreviews checks and loadPreviewUrls reads.
     */
    public class DownloadPreviewTask extends Thread {
        public final DownloadPreviewListener listener;
        public final String url;
        public final String fileName;

        public DownloadPreviewTask(DownloadPreviewListener listener, String url, String fileName) {
            this.listener = listener;
            this.url = url;
            this.fileName = fileName;
            this.setPriority(Thread.MIN_PRIORITY);
        }

        @Override
        public void run() {
            int status;
            MGConnectionManager.MGResponse response = MGConnectionManager.downloadToFile(url, "tmp" + File.separatorChar + fileName, true, true, null, null, fileManager);
            if (response == null) {
                status = -4;
            } else {
                status = MGConnectionManager.getResultCode(response.resultCode);
            }
            if (listener != null) {
                listener.onDownloaded(status);
            }
        }
    }

    /**
     * All queued images of one contents id; the group is removed from requests once its images
     * list is empty.
     */
    public static class RequestPrev {
        public final String key;
        public final ArrayList<PrevImg> images;

        public RequestPrev(String key, ArrayList<PrevImg> images) {
            this.key = key;
            this.images = images;
        }
    }

    /**
     * The key is the file name under tmp that the image is cached as; loaded is set once its
     * download has finished, whether or not it succeeded.
     */
    public static class PrevImg {
        public final String key;
        public final ImageView view;
        public boolean loaded;

        public PrevImg(String key, ImageView view, boolean loaded) {
            this.key = key;
            this.view = view;
            this.loaded = loaded;
        }
    }

    public interface GetPreviewImageListener {
        /**
         * The third argument receives the response's resultCode, or null when there was no
         * response, rather than a URL.
         */
        void onImageFetched(String key, String fileName, String imgUrl);
    }

    /**
     * Single worker thread for image downloads; at most one is referenced by imageLoader at a
     * time.
     */
    public class PreviewImageLoader extends Thread {
        public class RequestParam {
            public final String key; // key -> contentsId
            public final String directory;
            public final String fileName;
            public final GetPreviewImageListener listener;

            public RequestParam(String key, String directory, String fileName, GetPreviewImageListener listener) {
                this.key = key;
                this.directory = directory;
                this.fileName = fileName;
                this.listener = listener;
            }
        }

        /**
         * FIFO queue whose head stays in the list while it downloads, so addRequest still sees it
         * and drops a duplicate that arrives meanwhile.
         */
        public final ArrayList<RequestParam> pendingRequests = new ArrayList<RequestParam>();

        /**
         * Requests are deduplicated by fileName and key. A later request for the same file and key
         * is dropped even if its listener differs, so only the first listener hears about it.
         */
        public static void addRequest(PreviewImageLoader loader, String key, String directory, String fileName,
                                      GetPreviewImageListener listener) {
            // Locks the outer renderer's requestLock, the same lock run uses to read and remove
            // the head.
            synchronized (loader.outerRenderer().requestLock) {
                for (int i = 0; i < loader.pendingRequests.size(); i++) {
                    if (fileName.equals(loader.pendingRequests.get(i).fileName)
                        && key.equals(loader.pendingRequests.get(i).key)) {
                        // すでに同一のリクエストがリストに入っているならすぐに抜ける
                        return;
                    }
                }
                // リストに入っていないとき
                RequestParam param = loader.new RequestParam(key, directory, fileName, listener);
                loader.pendingRequests.add(param);
            }
        }

        private PreviewRenderer outerRenderer() {
            return PreviewRenderer.this;
        }

        @Override
        public void run() {
            // Each pass peeks at the head under the lock and downloads outside it, so addRequest
            // can append while a download runs, then removes the head.
            for (;;) {
                MGConnectionManager.MGResponse response;
                RequestParam request = null;
                synchronized (requestLock) {
                    if (pendingRequests.size() >= 1) {
                        request = pendingRequests.get(0);
                    }
                }
                // The directory field holds the image URL, because enqueueImage passes its url in
                // that position.
                response = MGConnectionManager.downloadToFile(request.directory, "tmp" + File.separatorChar + request.fileName, true, true, null, null, fileManager);
                if (request.listener != null) {
                    if (response != null) {
                        request.listener.onImageFetched(request.key, request.fileName, response.resultCode);
                    } else {
                        request.listener.onImageFetched(request.key, request.fileName, null);
                    }
                }

                // キューの次リクエストへ
                synchronized (requestLock) {
                    if (pendingRequests.size() >= 1) {
                        // The head is removed only after its listener has run, so the image is
                        // already marked loaded by then.
                        pendingRequests.remove(0);
                    }
                }
                // キューが0になったら終了
                synchronized (PreviewRenderer.this) {
                    synchronized (requestLock) {
                        if (pendingRequests.size() == 0) {
                            // ローダーを破棄してスレッドループを終了させる
                            imageLoader = null;
                            return;
                        }
                    }
                }
            }
        }
    }

    public PreviewLoadedListener loadedListener = null;
    /**
     * Null whenever no groups are pending; enqueueImage recreates it and notifyImageLoaded sets it
     * back to null.
     */
    public ArrayList<RequestPrev> requests = null;
    public PreviewAllLoadedListener allLoadedListener = null;
    /**
     * The item most recently requested. Completion callbacks report the item they were started
     * with.
     */
    public volatile MGOnlineContentsListItem currentItem = null;
    /**
     * Guards pendingRequests, requests and loadingItems.
     */
    public final Object requestLock = new Object();
    /**
     * The loading item for each contents id.
     */
    private final HashMap<String, MGOnlineContentsListItem> loadingItems = new HashMap<String, MGOnlineContentsListItem>();
    public final Context context;
    public final MGFileManager fileManager;
    /**
     * Held around every read and write of loadedListener.
     */
    public final Object listenerLock = new Object();
    /**
     * Held around every call to allLoadedListener.
     */
    public final Object allLoadedLock = new Object();
    /**
     * Guarded by the renderer's own monitor; null when no worker thread is running.
     */
    public PreviewImageLoader imageLoader = null;

    public PreviewRenderer(Context context, MGFileManager fileManager) {
        this.context = context;
        this.fileManager = fileManager;
    }

    /**
     * キャッシュ済みのプレビュー画像をImageViewに設定する
     * 
     * @param fileName
     *            キャッシュの画像ファイル名
     * @param view
     *            ロード時に画像を設定するImageViewインスタンス
     * @return 画像がキャッシュから読めたらtrueを返す
     */
    @Override
    public boolean loadPreviewFromCache(String fileName, ImageView view) {
        boolean ret = false;
        // The same relative cache path used by both download paths.
        String filepath = "tmp" + File.separatorChar + fileName;
        if (fileManager.exists(filepath)) {
            Bitmap bmp = BitmapUtils.decodeFileWithMaxSize(MGFileManager.toFullPath(filepath, false), -1);
            if (bmp != null) {
                view.setImageBitmap(bmp);
                ret = true;
            }
            // 読めなかったキャッシュ画像は削除
            if (!ret) {
                // An undecodable cached file is deleted, so the next request downloads it again
                // instead of failing the same way.
                MGFileManager.delete(filepath);
            }
        }
        return ret;
    }

    /**
     * 読み込み完了した画像に対してImageViewを関連付けリスナーを通じて通知。完了した場合キューの内容を削除する
     */
    public static void notifyImageLoaded(PreviewRenderer instance) {
        if (instance.requests != null) {
            for (int i = 0; i < instance.requests.size(); i++) {
                RequestPrev req = instance.requests.get(i);
                for (int j = 0; j < req.images.size(); j++) {
                    PrevImg img = req.images.get(j);
                    // Unloaded images stay in their group for a later call.
                    if (img.loaded) {
                        synchronized (instance.listenerLock) {
                            // A view without a drawable, for example after a failed decode, is
                            // cleared instead of being reported.
                            if (instance.loadedListener != null && img.view.getDrawable() != null) {
                                instance.loadedListener.onImageLoaded(img.key, img.view);
                            } else {
                                // リスナーがいない場合は設定された画像を外す
                                img.view.setImageDrawable(null);
                            }
                        }
                        // Removing at j shifts the list, so j-- rechecks that index; for a group
                        // [a(loaded), b] a is removed and b, now at index 0, is still examined.
                        req.images.remove(j);
                        if (req.images.size() == 0) {
                            instance.requests.remove(i);
                            // Once a group is gone, its item's loading flag is cleared and 0 is
                            // reported for that item.
                            MGOnlineContentsListItem doneItem = instance.loadingItems.remove(req.key);
                            if (doneItem != null) {
                                doneItem.setPreviewLoading(false);
                                synchronized (instance.allLoadedLock) {
                                    if (instance.allLoadedListener != null) {
                                        instance.allLoadedListener.onAllLoaded(
                                            0, doneItem);
                                    }
                                }
                            }
                            // request数が0になったら
                            if (instance.requests.size() == 0) {
                                // Once the last group is gone, requests becomes null. The method
                                // returns because requests can no longer be iterated.
                                instance.requests = null;
                                return;
                            }
                            // The emptied group was removed at i, so i-- keeps the next group from
                            // being skipped.
                            i--;
                        } else {
                            j--;
                        }
                    }
                }
            }
        }
    }

    /**
     * 画像読み込み完了時に呼ばれるリスナーを設定
     * 
     * @param listener
     *            画像読み込み完了時に呼ばれるリスナー
     */
    public void setLoadedListener(PreviewLoadedListener listener) {
        synchronized (listenerLock) {
            this.loadedListener = listener;
        }
    }

    /**
     * コンテンツにプレビュー表示用画像Urlが設定されていれば画像を読み込む
     * 
     * @param item
     *            画像読み込みリクエストを行う対象のコンテンツ
     */
    @Override
    public void requestPreviews(final MGOnlineContentsListItem item) {
        // A null item is reported as -4 with a null item.
        if (item == null) {
            synchronized (allLoadedLock) {
                if (allLoadedListener != null) {
                    allLoadedListener.onAllLoaded(-4, item);
                }
            }
            return;
        }
        final String url = item.getPreviewUrl();
        // A missing URL, or an item already loading, is reported as -4 without changing the item's
        // loading flag.
        if (url == null || item.isPreviewLoading()) {
            synchronized (allLoadedLock) {
                if (allLoadedListener != null) {
                    allLoadedListener.onAllLoaded(-4, item);
                }
                return;
            }
        } else {
            // The item is registered by contentsId before anything is queued, so notifyImageLoaded
            // can find it when its group empties.
            currentItem = item;
            item.setPreviewLoading(true);
            synchronized (requestLock) {
                loadingItems.put(item.contentsId, item);
            }
            // The base name is contentsId plus "_preview", for example "123_preview".
            StringBuilder builder = new StringBuilder(item.contentsId);
            builder.append("_preview");
            // A JSON list is downloaded once to tmp/123_preview and reused from there on later
            // requests.
            if (url.endsWith("json")) {
                final String fileName = builder.toString();
                String path = "tmp" + File.separatorChar + fileName;
                // プレビュー存在確認
                if (fileManager.exists(path)) {
                    loadPreviewUrls(item, url, fileName);
                } else {
                    DownloadPreviewTask downloadTask = new DownloadPreviewTask(new DownloadPreviewListener() {

                        @Override
                        public void onDownloaded(int status) {
                            // On success the list is parsed and its images queued, still on the
                            // download thread.
                            if (status == 0) {
                                loadPreviewUrls(item, url, fileName);
                            } else {
                                item.setPreviewLoading(false);
                                synchronized (allLoadedLock) {
                                    if (allLoadedListener != null) {
                                        allLoadedListener
                                            .onAllLoaded(-4, item);
                                    }
                                }
                            }
                        }

                    }, url, fileName);
                    downloadTask.start();
                }
            } else {
                // A non-JSON URL is the image itself, cached under the key "123_preview".
                ImageView view = new ImageView(context);
                enqueueImage(item.contentsId, url, builder.toString(), view);
            }
        }
    }

    /**
     * GetPreviewURLの結果のURLから画像をキューに入れる
     * 
     * @param item
     *            プレビュー画像を読み込むコンテンツ
     */
    public final void loadPreviewUrls(final MGOnlineContentsListItem item, final String url, final String fileName) {
        boolean hasRequest = false;
        // Tag names already on the item are used as the name list, and the JSON file is not read.
        String[] tag = item.getTagNames();
        if (tag == null) {
            // ダウンロード済みのjsonからプレビュー画像ファイル名の一覧を読み込む
            String filepath = "tmp" + File.separatorChar + fileName;
            byte[] bytes = null;
            try {
                bytes = MGFileManager.readFile(filepath);
            } catch (IOException e) {
                // NOOP
            }
            if (bytes != null) {
                String result = new String(bytes);
                // Splits on commas and strips every [ ] and " character, so ["a.jpg","b.jpg"]
                // becomes a.jpg and b.jpg; empty pieces are dropped.
                String[] s = result.split(",");
                ArrayList<String> l = new ArrayList<String>();
                for (int i = 0; i < s.length; i++) {
                    StringBuilder sb = new StringBuilder(s[i]);
                    for (int j = 0; j < sb.length(); j++) {
                        char c = sb.charAt(j);
                        if (c == '[' || c == ']' || c == '"') {
                            // j-- makes the character shifted into position j get checked too.
                            sb.deleteCharAt(j);
                            j--;
                        }
                    }
                    String n = sb.toString();
                    if (n.length() != 0) {
                        l.add(n);
                    }
                }
                if (!l.isEmpty()) {
                    tag = l.toArray(new String[0]);
                } else {
                    tag = null;
                }
            } else {
                tag = null;
            }
            // arrayからbytesにする
            synchronized (item) {
                if (tag == null || tag.length == 0) {
                    item.tagNamesData = null;
                    item.tagNameOffsets = null;
                } else {
                    // With n names there are n-1 offsets, and offset i-1 is measureLength of the
                    // names before name i; for ["ab","cde"] offsets[0] is measureLength("ab"), and
                    // the names are joined without a separator.
                    item.tagNameOffsets = new int[tag.length - 1];
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < tag.length; ++i) {
                        String tagName = tag[i];
                        if (i > 0) {
                            item.tagNameOffsets[i - 1] = item.measureLength(stringBuilder.toString());
                        }
                        stringBuilder.append(tagName);
                    }
                    byte[] compressedTagNames = MGOnlineContentsListItem.compress(stringBuilder.toString());
                    item.tagNamesData = compressedTagNames;
                }
            }
        }
        if (tag != null) {
            String[] tagNames = tag;
            for (String name : tagNames) {
                ImageView view = new ImageView(context);
                StringBuilder builder = new StringBuilder(name);
                String imgkey = null;
                // 拡張子を除いた名前をキーにする
                for (int i = builder.length() - 1; i >= 0; i--) {
                    if (builder.charAt(i) == '.') {
                        imgkey = builder.substring(0, i);
                        break;
                    }
                }
                if (imgkey == null) {
                    imgkey = name;
                }
                // Cached images are reported at once and never queued.
                if (loadPreviewFromCache(imgkey, view)) {
                    synchronized (listenerLock) {
                        if (loadedListener != null) {
                            loadedListener.onImageLoaded(imgkey, view);
                        } else {
                            // listenerが設定されていないとき
                            view.setImageDrawable(null);
                        }
                    }
                } else {
                    // The image URL replaces "123_preview.json" in the list URL with the listed
                    // name; if the list URL lacks that text, it is used unchanged.
                    String imgUrl = url.replace(fileName + ".json", name);
                    enqueueImage(item.contentsId, imgUrl, imgkey, view);
                    hasRequest = true;
                }
            }
        }
        // When nothing was queued (all images cached, or an empty or unreadable list), loading is
        // cleared and -4 reported; 0 only ever comes from notifyImageLoaded.
        if (!hasRequest) {
            item.setPreviewLoading(false);
            synchronized (allLoadedLock) {
                if (allLoadedListener != null) {
                    allLoadedListener.onAllLoaded(-4, item);
                }
            }
        }
    }

    /**
     * 画像ロードリクエストをキューに追加
     * 
     * @param contentsId
     *            ロード対象contentsId
     * @param url
     *            画像ファイルのURL
     */
    public final void enqueueImage(String contentsId, String url, String fileName, ImageView view) {
        PrevImg reqimg = new PrevImg(fileName, view, false);
        synchronized (requestLock) {
            if (requests != null) {
                boolean append = true;
                // The image joins the existing group for its contents id, otherwise a new group is
                // added, creating the list if it is null.
                for (RequestPrev r : requests) {
                    if (r.key.equals(contentsId)) {
                        r.images.add(reqimg);
                        append = false;
                        break;
                    }
                }
                if (append) {
                    // 新しく入れ物を作る
                    ArrayList<PrevImg> images = new ArrayList<PrevImg>();
                    RequestPrev rp = new RequestPrev(contentsId, images);
                    images.add(reqimg);
                    requests.add(rp);
                }
            } else {
                // 新しく入れ物を作る
                requests = new ArrayList<RequestPrev>();
                ArrayList<PrevImg> images = new ArrayList<PrevImg>();
                RequestPrev rp = new RequestPrev(contentsId, images);
                images.add(reqimg);
                requests.add(rp);
            }
        }

        // 画像取得完了時にリクエストの状態を更新するリスナー
        final GetPreviewImageListener listenr = new GetPreviewImageListener() {
            @Override
            public void onImageFetched(String key, String fileName, String imgUrl) {
                // requestからローディングステータス更新
                synchronized (requestLock) {
                    for (RequestPrev r : requests) {
                        if (r.key.equals(key)) {
                            for (PrevImg img : r.images) {
                                if (img.key.equals(fileName)) {
                                    // Runs even when the download failed; a view left without a
                                    // drawable is then cleared by notifyImageLoaded rather than
                                    // reported.
                                    loadPreviewFromCache(fileName, img.view);
                                    img.loaded = true;
                                    notifyImageLoaded(PreviewRenderer.this);
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        };

        {
            // The request is added before start, all under the renderer's monitor, so a newly
            // started thread finds it on its first peek.
            boolean startThread = false;
            synchronized (PreviewRenderer.this) {
                if (imageLoader == null) {
                    imageLoader = new PreviewImageLoader();
                    imageLoader.setPriority(Thread.MIN_PRIORITY);
                    startThread = true;
                }
                // A request with the same file name and contents id as one already pending is
                // dropped here.
                PreviewImageLoader.addRequest(imageLoader, contentsId, url, fileName, listenr);
                if (startThread) {
                    imageLoader.start();
                }
            }
        }
    }
}
