/*
 * Keeps the downloaded news feed in static state shared by every view: the item list, its split
 * into article and other items, the read and bonus-notified GUIDs, and the Last-Modified value.
 * startParse launches an RssParserTask over the shared items list, after EULA acceptance when that
 * is needed. Its listener splits the items, arms a ten-minute refresh flag on status 200 or 304,
 * and passes the status code to every registered Observer. Most methods synchronize on the class,
 * which is the same lock the listener takes. Persistence goes through databaseManager, which must
 * be set before any database-backed method is called.
 */
package com.talbeza.android.sh_hanadan.news;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.sh_hanadan.util.EulaTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

//ダウンロードしたニュース情報のキャッシュ
public class RSSItemCache {
    /**
     * Shared by every view. clear sets it to null and addObserver creates a new one, so callers
     * must check for null before using it.
     */
    static public ExtObservable observable = new ExtObservable();
    /**
     * Only clear() uses this, to detach networkObserver, so it must be non-null whenever
     * networkObserver is.
     */
    static public NetworkConnection networkConnection;

    static public MGDatabaseManager databaseManager;                           //DB管理
    static public Observer networkObserver = null;                             //ネットワークObserver
    static public RssParserTask parserTask = null;                             //パースタスク
    /**
     * Guards startParse against overlapping runs. startParse sets it, and the parser listener and
     * clear() reset it.
     */
    static public boolean loading;                                             //読み込み中か否かを示すフラグ
    /**
     * In-memory copy of the stored value; see getLastModifiedDate and setLastModifiedDate.
     */
    static public String lastModifiedDate;                                     //Last-Modifiedの値

    /* 取得結果(RSSの全データ) */
    public static ArrayList<RSSTextView.RssItem> items;

    /* 記事 */
    public static ArrayList<RSSTextView.RssItem> articleItems;

    /* その他 */
    public static ArrayList<RSSTextView.RssItem> otherItems;

    /* 既読の配信ニュースのGUID */
    public static ArrayList<String> readGuids;

    /**
     * 10分間隔のタイマー用ハンドラ
     */
    public static boolean refreshScheduled = false;
    /**
     * Created when the class is initialised, so it delivers messages on the looper of the thread
     * that first loads the class. Message 1 only calls scheduleRefresh(false), which clears
     * refreshScheduled; nothing in this class starts a new parse when it fires.
     */
    public static Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    scheduleRefresh(false);
                    break;
                }
            }
        }
    };
    /**
     * With true, replaces any pending message 1 with a new one due in 600000 ms (10 * 60 * 1000)
     * and sets refreshScheduled. With false, drops the pending message and clears the flag, so
     * refreshScheduled is true exactly while the ten-minute wait is pending.
     */
    public static void scheduleRefresh(boolean interval) {
        refreshScheduled = interval;

        if (refreshHandler.hasMessages(1)) {
            refreshHandler.removeMessages(1);
        }
        if (interval) {
            refreshHandler.sendMessageDelayed(refreshHandler.obtainMessage(1), 10 * 60 * 1000);
        }
    }

    // RSSのパースタスク完了時に呼ばれるリスナー
    public final static RssParserTask.AsyncTaskListener<Integer> parserListener = new RssParserTask.AsyncTaskListener<Integer>() {
        @Override
        public void onStart() {
        }
        @Override
        public void onFinish(Integer statusCode) {
            // Holding the class lock keeps splitting, scheduling and notification from
            // interleaving with startParse, clear or the other static synchronized methods.
            synchronized(RSSItemCache.class) {

                loading = false;

                // Rebuilds articleItems and otherItems from the shared items list before observers
                // read them.
                splitItems();

                // Only HTTP 200 and 304 arm the timer; any other code leaves refreshScheduled as
                // it was.
                if (304 == statusCode || 200 == statusCode) {
                    // 10分後のタイマーを設定
                    scheduleRefresh(true);
                }

                synchronized(RSSItemCache.class) {
                    // 観測者に結果を通知
                    if (null != observable) {
                        // java.util.Observable skips notifyObservers unless setChanged was called
                        // first. The status code reaches each observer as the data argument.
                        observable.setChanged();
                        observable.notifyObservers(statusCode);
                    }
                }
            }
        }
    };

    /**
     * RSSリソースからParserを開始します。<br>
     *
     * @param url 情報の取得元URL
     * @param activityContext 呼び出し元のコンテキスト
     */
    public static synchronized void startParse(String url, Context activityContext) {
        // A call made while a task is running or waiting on the EULA is ignored, so only one task
        // is started until loading is reset.
        if (loading) {
            //読み込み中の場合には何もせず返す
            return;
        }

        // The task always executes against SLIM.FEED_RSS_URL; the url argument only goes to the
        // task constructor as its second argument.
        final String feedUrl = SLIM.FEED_RSS_URL;

        if (items == null) {
            items = new ArrayList<RSSTextView.RssItem>();
        }

        loading = true;
        // The task gets a reference to the shared items list and the completion listener before it
        // can run.
        parserTask = new RssParserTask(feedUrl, url, items);
        parserTask.listener.set(parserListener);
        // Captured so the EULA callback can tell whether this task is still the current one.
        final RssParserTask task = parserTask;

        // When the EULA must be shown, execution waits for EulaTools to notify, and the observer
        // removes itself on the first notification. The task never runs if the answer is not
        // acceptance, or if parserTask has since been cleared or replaced. On a refusal, loading
        // stays true until clear() resets it.
        if (EulaTools.shouldShowEula(activityContext, databaseManager)) {
            EulaTools.getInstance().addObserver(new Observer() {
                @Override
                public void update(Observable observable, Object accepted) {
                    EulaTools.getInstance().deleteObserver(this);
                    if ((Boolean)accepted == true && task == parserTask) {
                        task.execute(feedUrl);
                    }
                }
            });
        } else {
            parserTask.execute(feedUrl);
        }
    }

    /**
     * RSSTextViewで指定された監視者を登録します。<br>
     *
     * @param cacheObserver 追加する監視者
     */
    public synchronized static void addObserver(Observer cacheObserver) {
        // Recreates the observable after clear() has nulled it, so a view that registers later is
        // still notified.
        if (null == observable) {
            observable = new ExtObservable();
        }
        observable.addObserver(cacheObserver);
    }

    /**
     * 指定された監視者を削除します。<br>
     *
     * @param cacheObserver 削除する監視者
     */
    public synchronized static void removeObserver(Observer cacheObserver) {
        if (null != observable) {
            observable.deleteObserver(cacheObserver);
        }
    }

    /**
     * データをクリアします<br>
     */
    public synchronized static void clear() {
        // Resets all loading state: the items, the network observer, the registered observers, the
        // parser task and the refresh timer.
        loading = false;

        items = null;

        // ネットワーク監視を解除
        if (networkObserver != null) {
            networkConnection.deleteObserver(networkObserver);
            networkObserver = null;
        }

        // 観測者を全削除
        if (null != observable) {
            // This drops the observers of every registered view, not only those of the caller.
            observable.deleteObservers();
            observable = null;
        }

        // パースタスクをキャンセル＆削除
        if (null != parserTask) {
            // The task's own stopped flag is set before AsyncTask.cancel(true), so work that
            // checks the flag sees it as soon as cancellation starts.
            parserTask.stopped.set(true);
            parserTask.cancel(true);
            parserTask = null;
        }

        loading = false;

        // タイマーを中断
        if (refreshHandler.hasMessages(1)) {
            refreshHandler.removeMessages(1);
        }
        refreshScheduled = false;
    }

    public static synchronized String getLastModifiedDate() {
        if (lastModifiedDate == null) {
            // Loaded lazily from the database on first use. If the database returns null, the
            // lookup repeats on the next call.
            lastModifiedDate = databaseManager.getLastModifiedValue(SLIM.FEED_RSS_URL, "RSSLMD");
        }
        return lastModifiedDate;
    }

    public static synchronized void setLastModifiedDate(String s) {
        lastModifiedDate = s;
        // Both the in-memory value and the database are updated, so a later getLastModifiedDate
        // returns the new value without a query.
        databaseManager.saveLastModified(SLIM.FEED_RSS_URL, lastModifiedDate);
    }

    /**
     * 配信したボーナスコイン付き配信ニュースのGUIDリストを取得します。<br>
     *
     * @return ボーナスコイン付き配信ニュースのGUIDリスト
     */
    public static synchronized ArrayList<String> getNotifiedGuids() {
        SharedPreferences prefs = databaseManager.getPreferences();
        // The list is stored as a JSON array string, and a missing key yields an empty list.
        String jsonGuids = prefs.getString("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", null);

        ArrayList<String> guids = new ArrayList<String>();
        if (jsonGuids != null) {
            try {
                JSONArray jsonArray = new JSONArray(jsonGuids);
                int sz = jsonArray.length();
                for (int i = 0; i < sz; i++) {
                    guids.add(jsonArray.optString(i));
                }
            } catch (JSONException e) {
                // On malformed JSON the exception is printed and the list comes back empty,
                // because the JSONArray constructor fails before any element is added.
                e.printStackTrace();
            }
        }

        return guids;
    }

    /**
     * 保存済みのボーナスコイン付き配信ニュースのGUIDリストのうち、<br>
     * 指定された配信ニュースに含まれるものだけを保存し直します<br>
     *
     * @param items 配信ニュースのリスト
     */
    public static synchronized void saveNotifiedGuids(List<RSSTextView.RssItem> items) {
        // This only prunes: stored GUIDs absent from items are dropped, and none are added.
        // Example: stored [a, b, c] with items holding b and d saves [b], in stored order.
        ArrayList<String> loadedGuids = getNotifiedGuids();

        /* guidとRssItemのマップを作成 */
        HashMap<String, RSSTextView.RssItem> cachedItemsForGuid = new HashMap<String, RSSTextView.RssItem>();
        for (RSSTextView.RssItem item : items) {
            cachedItemsForGuid.put(item.guid, item);
        }

        /* 保存済みのguidのうち存在するものをJSONに変換 */
        JSONArray jsonArray = new JSONArray();
        for (String loadedGuid : loadedGuids) {
            if (cachedItemsForGuid.containsKey(loadedGuid)) {
                jsonArray.put(loadedGuid);
            }
        }

        /* 保存 */
        databaseManager.savePreferenceString("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", jsonArray.toString());
    }

    public static synchronized void splitItems(){
        // A null items list clears both split lists. An empty one returns early and leaves the
        // previous articleItems and otherItems in place.
        if (null == items) {
            articleItems = null;
            otherItems = null;
            return;
        }

        if (items.isEmpty()) {
            return;
        }

        articleItems = new ArrayList<RSSTextView.RssItem>();
        otherItems = new ArrayList<RSSTextView.RssItem>();
        for (RSSTextView.RssItem item : items) {
            // Items of type article or get_coin go to articleItems and all others to otherItems.
            // Every item must have a non-null type.
            if (item.type.equals("article") || item.type.equals("get_coin")) {
                articleItems.add(item);
            } else {
                otherItems.add(item);
            }
        }
    }

    public static synchronized ArrayList<RSSTextView.RssItem> getArticleItems() {
        return articleItems;
    }

    public static synchronized ArrayList<String> getReadGuids() {
        if (readGuids == null) {
            // Loaded once. After the first call the in-memory list is returned even if it is
            // empty, until saveReadGuids replaces it.
            readGuids = new ArrayList<String>();
            // DBから既読GUIDを読み込む
            databaseManager.acquireDatabase();
            try {
                Cursor cursor = databaseManager.getWritableDatabase().rawQuery("SELECT * FROM READ_RSS_GUID_LIST;", null);
                if (cursor.moveToFirst()) {
                    do {
                        if (!cursor.isNull(1)) {
                            // Reads the second column of each row and skips null values.
                            readGuids.add(cursor.getString(1));
                        }
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } finally {
                // Releasing in finally keeps acquire and release paired even if the query throws.
                databaseManager.releaseDatabase();
            }
        }
        return readGuids;
    }

    public static synchronized void saveReadGuids(ArrayList<String> guids) {
        readGuids = guids;
        // The given list object itself becomes the in-memory list, so later changes the caller
        // makes to it show through getReadGuids.
        databaseManager.saveReadRssGuids(guids);
    }

    public static synchronized int getUnreadCount() {
        // Counts the articles whose GUID is not in the read list. As a side effect it drops read
        // GUIDs that match no current article and saves the pruned list. Example: 5 articles and
        // read GUIDs [a, b, x], where a and b match articles, give 5 - 2 = 3 unread, and the
        // stored list becomes [a, b]. It returns 0 without touching the read list when items are
        // empty or not yet split.
        if (isItemsEmpty()) {return 0;}

        ArrayList<RSSTextView.RssItem> resultItems = null;
        resultItems = getArticleItems();
        if (null == resultItems) { return 0; }

        ArrayList<String> guids = getReadGuids();

        int unreadCount = resultItems.size();
        Iterator<String> iter = guids.iterator();
        while (iter.hasNext()) {
            String guid = iter.next();
            boolean isRemove = true;
            for (RSSTextView.RssItem item : resultItems) {
                if (guid.equals(item.guid)) {
                    unreadCount--;
                    isRemove = false;
                    break;
                }
            }
            if (isRemove) {iter.remove();}
        }

        saveReadGuids(guids);

        return unreadCount;
    }

    public static synchronized boolean isItemsEmpty() {
        // True for both a null list and an empty list.
        return (items == null || (items != null && items.isEmpty()));
    }

    public static synchronized ArrayList<RSSTextView.RssItem> getItems() {
        if (null == items) {
            // Never returns null: a missing list is created and stored, so later callers get the
            // same list.
            items = new ArrayList<RSSTextView.RssItem>();
            items.clear();
        }
        return items;
    }

    public static synchronized ArrayList<RSSTextView.RssItem> clearItems() {
        // Empties the existing list in place instead of replacing it, then loadRssList fills it
        // from the database.
        if (items != null) {
            items.clear();
        }
        else {
            items = new ArrayList<RSSTextView.RssItem>();
        }

        databaseManager.loadRssList(items);
        return items;
    }

    public static synchronized void saveNotifiedItems(ArrayList<RSSTextView.RssItem> items) {
        // Saves the items first, then prunes the stored notified GUIDs down to those still present
        // in items.
        databaseManager.saveRssItems(items);
        saveNotifiedGuids(items);
    }

    public interface NewsPvLoadedListener {}

}
