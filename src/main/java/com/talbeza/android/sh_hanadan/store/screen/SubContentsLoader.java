/*
 * Loads a list of sub contents belonging to a contents ID. The constructors fix the sort order and
 * an optional filter. queryContents fills a GetSubContentsExecutor with the contents ID, filter,
 * order, offset and limit, and runs it through the purchase contents manager's executor thread
 * manager.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.connect.GetSubContentsExecutor;

import java.util.Objects;

public class SubContentsLoader extends ServerContentListLoader {

    /**
     * 表示ソート順(Ascending)
     */
    public static SortOrder[] ASC_SORT_ORDERS = { new SortOrder(SortOrder.SortKey.SERIAL_VOLUME, SortOrder.Direction.ASC),
                                                         new SortOrder(SortOrder.SortKey.NAME2, SortOrder.Direction.ASC) };
    public static SortOrder[] DESC_SORT_ORDERS = { new SortOrder(SortOrder.SortKey.SERIAL_VOLUME, SortOrder.Direction.DESC),
                                                         new SortOrder(SortOrder.SortKey.NAME2, SortOrder.Direction.ASC) };

    public String contentsId;
    public String filter;

    /**
     * コンストラクタ。
     */
    public SubContentsLoader(Context context, MGPurchaseContentsManager contentsManager,
                             BaseContentListLoader.OnLoadContentListListener listener, String contentsId, int offset, int limit) {
        // Without a filter, the ascending order is used and filter is left null.
        super(context, contentsManager, listener, buildOrderBy(ASC_SORT_ORDERS), offset, limit);
        this.contentsId = contentsId;
        this.filter = null;
    }

    /**
     * コンストラクタ。
     */
    public SubContentsLoader(Context context, MGPurchaseContentsManager contentsManager,
                             BaseContentListLoader.OnLoadContentListListener listener, String contentsId, int offset, int limit, String filter) {
        // With a filter, the descending volume order is used, so the filter and the sort direction
        // always go together.
        super(context, contentsManager, listener, buildOrderBy(DESC_SORT_ORDERS), offset, limit);
        this.contentsId = contentsId;
        this.filter = filter;
    }

    @Override
    public MGContentsManager.LightContentsList queryContents() {
        MGPurchaseContentsManager manager = this.purchaseContentsManager;
        // Throws NullPointerException when the loader has no purchase contents manager, before any
        // executor is built.
        Objects.requireNonNull(manager);
        // Executor fields are filled from this loader's query state; the result is whatever
        // acquiringExecutorThreadManager.getResultLightContentsList returns.
        GetSubContentsExecutor executor = new GetSubContentsExecutor(null);
        MGAccountManager accountManager = manager.accountManager;
        executor.contentsManager = manager;
        executor.accountManager = accountManager;
        executor.metaContentId = contentsId;
        executor.serialName = filter;
        executor.order = orderBy;
        executor.offset = offset;
        executor.limit = limit;
        return manager.acquiringExecutorThreadManager.getResultLightContentsList(executor);
    }
}
