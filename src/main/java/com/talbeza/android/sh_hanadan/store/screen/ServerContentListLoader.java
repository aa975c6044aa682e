/*
 * Runs a content list query off the main thread and hands the result to the listener.
 * startLoadTask creates and executes a LightContentsListLoadTask, which calls the subclass's
 * queryContents in the background and reports start and end to an optional ServerRequestListener.
 * The task then drops items marked unavailable and, on the main thread, wraps the list with the
 * loader's offset in an ItemBaseContentList. Only one task is tracked in loadTask at a time.
 * SortOrder and buildOrderBy turn sort keys and directions into the comma-separated orderBy text
 * that subclasses pass to their query.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.os.AsyncTask;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

import java.util.Iterator;
import java.util.List;

/**
 * サーバーからコンテンツ一覧の取得するローダのベースとなるクラスです。
 * {@link #queryContents()}を実装したサブクラスを作り、
 * {@link #startLoadTask(boolean)}を呼び出すことでコンテンツ一覧の取得を非同期に実行します。
 * コンテンツ一覧の取得が完了すると、コンストラクタで設定した{@link OnLoadContentListListener}に通知されます。
 */
public abstract class ServerContentListLoader extends BaseContentListLoader {
    /**
     * orderBy falls back to deliver_start_date DESC when null; offset and limit are kept for
     * subclass queries, and offset also becomes the position of the delivered list.
     */
    public final String orderBy;   // コンテンツ一覧のソート順
    public final int    offset;    // コンテンツ一覧の取得開始位置
    public final int    limit;     // コンテンツ一覧の最大取得数

    /**
     * コンテンツ一覧の取得状態変化イベントを通知する
     */
    public static interface ServerRequestListener {
        void onLoadFinished();  ///< コンテンツ一覧の取得通信終了イベントを通知する
        void onLoadStarted();   ///< コンテンツ一覧の取得通信開始イベントを通知する
    }

    /**
     * Optional; when set, both callbacks run on the load task's background thread, not the main
     * thread.
     */
    public ServerRequestListener requestListener = null;

    /**
     * @param context コンテキスト
     * @param purchaseContentsManager コンテンツ一覧の取得に使うマネージャー
     * @param listener コンテンツ一覧の取得完了イベントを受け取るハンドラーインターフェース
     * @param orderBy 取得するコンテンツの並び順指定文字列。null の場合は "deliver_start_date DESC"
     * @param offset コンテンツ一覧の取得開始位置
     * @param limit コンテンツ一覧の最大取得数
     */
    public ServerContentListLoader(Context context, MGPurchaseContentsManager purchaseContentsManager,
                                   OnLoadContentListListener listener, String orderBy, int offset, int limit) {
        super(context, purchaseContentsManager, listener);

        this.orderBy = (null == orderBy)? "deliver_start_date DESC" : orderBy;
        this.offset = offset;
        this.limit = limit;
    }

    // コンテンツ一覧取得処理のためのAsyncTask
    public LightContentsListLoadTask loadTask;

    // コンテンツ一覧取得処理専用のAsyncTask
    public class LightContentsListLoadTask extends AsyncTask<Void, Void, MGContentsManager.LightContentsList> {

        public MGContentsManager.LightContentsList fetchContents() {
            // Lowers the worker thread's priority before the query starts.
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // コンテンツ一覧取得のサーバーリクエスト開始
            if (requestListener != null) {
                requestListener.onLoadStarted();
            }

            // Runs on the background thread; a null result skips the filter below and reaches
            // onPostExecute as null.
            MGContentsManager.LightContentsList list = queryContents();

            // onLoadFinished is sent even when queryContents returns null, but not when it throws.
            if (requestListener != null) {
                requestListener.onLoadFinished();
            }

            // 利用できない項目を取得結果から除外する
            if (list != null) {
                // Removes items in place through the iterator, so the list returned by
                // queryContents is changed; for example, items with available true, false, true
                // leave two items.
                Iterator<MGLightContentsListItem> iterator = list.items.iterator();
                while (iterator.hasNext()) {
                    if (!iterator.next().available) {
                        iterator.remove();
                    }
                }
            }
            return list;
        }

        @Override
        public MGContentsManager.LightContentsList doInBackground(Void... params) {
            return fetchContents();
        }

        @Override
        public void onPostExecute(MGContentsManager.LightContentsList list) {
            // A cancelled task delivers nothing, so a load replaced through startLoadTask(true)
            // never reaches the listener.
            if (isCancelled()) {
                return;
            }
            loadTask = null;
            if (list != null) {
                // The listener gets the filtered list with this loader's offset as its position,
                // or null when the query returned nothing.
                listener.onContentListLoaded(new ItemBaseContentList(list, offset));
            } else {
                listener.onContentListLoaded(null);
            }
        }

        @Override
        public void onCancelled() {
        }
    }

    /**
     * コンテンツ一覧の取得通信を非同期で実行し、取得完了時に{@link OnLoadContentListListener}に通知する。
     * resetAfterPause をtrue にした場合、その時点でloadTaskが非nullの場合は実行中の前回処理を破棄して新しくロード要求を発行する。
     * falseにして既にloadTaskが非nullの場合は何もせずにfalseを返す。
     * @param resetAfterPause true なら実行中の前回処理を中止してリロードする
     * @return falseにした場合はloadTaskが非nullならfalseをreturn
     *         上記以外はtrueをreturn。
     */
    public boolean startLoadTask(final boolean resetAfterPause) {
        // There are three cases: a reset while a task runs cancels it, interrupting the worker,
        // and starts a new one; no reset while a task runs returns false; with no task running, a
        // new one starts and true is returned.
        if (resetAfterPause && loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        } else if (loadTask != null) {
            // 既にコンテンツ一覧取得処理を実行中なので何もしない
            return false;
        }

        // loadTaskがnullなのでAsyncTaskを生成してexecuteでコンテンツ一覧の取得を開始する
        if (loadTask == null) {
            // An AsyncTask instance can execute only once, so every load creates a new task;
            // execute must be called from the main thread.
            loadTask = new LightContentsListLoadTask();
            loadTask.execute();
            return true;
        }
        return false;
    }

    // コンテンツ一覧の取得を実装する。
    // ソート順やページング情報は、サブクラスが保持する情報を反映させて一覧取得処理を呼び出す。
    public abstract MGContentsManager.LightContentsList queryContents();

    /**
     * Wraps a LightContentsList for the listener: items is the same list object as source.items,
     * position starts at the loader offset and can be changed later, and totalCount is taken from
     * source.totalPages.
     */
    public static class ItemBaseContentList
            implements ContentList {
        public final MGContentsManager.LightContentsList source;
        public final List<MGLightContentsListItem> items;
        public int           position;
        public final  int            totalCount;

        public ItemBaseContentList(MGContentsManager.LightContentsList source, int position) {
            this.source = source;
            this.items = source.items;
            this.position = position;
            this.totalCount = source.totalPages;
        }
    }

    /**
     * コンテンツ一覧のソート順を指定するクラス
     */
    public static class SortOrder {
        /**
         * Each key carries the column text written into orderBy, and toString returns that text
         * too.
         */
        public enum SortKey {
            NAME2("name2"),
            DELIVER_START_DATE("deliver_start_date"),
            DELIVER_STOP_DATE("deliver_stop_date"),
            SORT_CODE("sort_code"),
            TAG_SORT_CODE("tag_sort_code"),
            SERIAL_VOLUME("serial_volume"),
            DOWNLOAD_COUNT("download_count"),
            RECENT_DOWNLOAD_COUNT("recent_download_count"),
            RECENT_DOWNLOAD_COUNT_FOR_NEW_CATEGORY("recent_download_count_for_new_category");

            public final String value;

            SortKey(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value;
            }
        }
        /**
         * Lowercase direction text that follows the key after a space.
         */
        public enum Direction {
            ASC("asc"),
            DESC("desc");

            public final String value;

            Direction(String value) {
                this.value = value;
            }

            @Override
            public String toString() {
                return value;
            }
        }
        public final SortKey sortKey;
        public final Direction direction;

        public SortOrder(SortKey sortKey, Direction direction) {
            this.sortKey = sortKey;
            this.direction = direction;
        }
    }

    /**
     * SortOrderの配列から、並び替え順を構築する。
     *
     * @param sortOrders SortOrderの配列
     * @return ", " 区切りの並び替え文字列。sortOrders が null の場合は null
     */
    public static String buildOrderBy(SortOrder[] sortOrders) {
        // A null array returns null, which the constructor replaces with deliver_start_date DESC;
        // an empty array returns an empty string, which is kept as is.
        if (sortOrders == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        // Entries are joined with ", ". Each entry is the key value, plus a space and the
        // direction when one is set; a null key gives an empty entry. For example, {NAME2 ASC,
        // SORT_CODE without a direction} gives "name2 asc, sort_code".
        for (SortOrder order: sortOrders) {
            if (isFirst) {
                isFirst = false;
            } else {
                builder.append(", ");
            }
            String sortText;
            if (order.sortKey == null) {
                sortText = "";
            } else {
                StringBuilder sortOrderBuilder = new StringBuilder(order.sortKey.value);
                if (order.direction != null) {
                    sortOrderBuilder.append(" ");
                    sortOrderBuilder.append(order.direction.value);
                }
                sortText = sortOrderBuilder.toString();
            }
            builder.append(sortText);
        }
        return builder.toString();
    }
}
