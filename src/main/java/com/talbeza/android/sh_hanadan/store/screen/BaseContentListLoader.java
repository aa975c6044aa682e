/*
 * Base type for loaders that deliver a content list to a listener. It holds the purchase contents
 * manager used for queries and the listener that subclasses call once a list is ready. Results
 * implement the ContentList marker interface, and NilContentList and OffsetContentList are empty
 * implementations of it.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.os.Handler;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

public abstract class BaseContentListLoader {

    public interface ContentList {
    }

    public static class NilContentList implements ContentList {
    }

    public static class OffsetContentList implements ContentList {
    }

    /**
     * コンテンツ一覧の取得完了通知を扱うハンドラーインターフェース。
     */
    public static interface OnLoadContentListListener {
        /**
         * コンテンツ一覧の取得完了を通知する
         * @param result 取得完了時のコンテンツ一覧リスト（取得できなかった場合は null）
         */
        void onContentListLoaded(ContentList result);
    }

    public MGPurchaseContentsManager      purchaseContentsManager;

    public OnLoadContentListListener listener;

    /**
     * context must be non-null, because its main looper is read here.
     */
    public BaseContentListLoader(Context context, MGPurchaseContentsManager purchaseContentsManager, OnLoadContentListListener listener) {
        this.purchaseContentsManager = purchaseContentsManager;

        // メインスレッドのHandlerを生成するが、保持はしない
        new Handler(context.getMainLooper());

        this.listener = listener;
    }

    public static class NullThrowingRunnable implements Runnable {
        @Override
        public void run() {
            throw null;
        }
    }
}
