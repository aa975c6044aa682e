/*
 * Base view for search result screens: a paginated ProgressListView, a full-screen progress bar
 * and an error panel. inflateView must run first, because it assigns listView, progressBar and
 * errorView, and the other methods skip their work or fail while these are null. To page,
 * ProgressListView asks hasMoreItems, then hands a callback to requestAddItem, and
 * completeAddListItem later fires that callback once and records whether more loading is allowed.
 * totalCount and itemCount are never changed in this class; they decide whether more items are
 * requested and whether loading shows as a list footer or as the full progress bar.
 * getMaintenanceMessage consumes a maintenance reply shared through MGConnectionManager.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

/**
 * 検索結果表示のベースとなる画面
 */
public class BaseSearchProgressView extends StoreScreenBaseView implements ProgressListView.AddListItemListener {

    // ProgressBar, ListView, Error画面
    public CustomProgressBarLayout progressBar = null;
    /**
     * Assigned only by inflateView, and null before it; setListAdapter and setItemClickListener do
     * nothing while it is null.
     */
    public ProgressListView listView = null;
    public View errorView = null;

    //一覧のスクロール状態
    public boolean scrolling = false;

    // 検索結果の総数及び現在の一覧項目数（最後のページを表示しているかどうか判断する）
    public int totalCount = 0;
    /**
     * Zero means no results are on screen yet: hasMoreItems then always asks for items, and
     * showProgress uses the full progress bar rather than the footer.
     */
    public int itemCount = 0;

    /**
     * The pending callback from the last requestAddItem; null means no request is outstanding.
     */
    public ProgressListView.NotifyAddListItemResultListener addItemResultListener = null;

    // 項目を追加するかどうかの判定
    public boolean addingEnabled = true;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public BaseSearchProgressView(Context context) {
        super(context);
    }

    /**
     * この画面のViewを作成する
     *
     * @param context Context
     * @param layout  画面で使用するレイアウト
     * @return 単一のView
     */
    public View inflateView(Context context, int layout) {
        // 親となるLayoutView初期化処理
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root returns the layout's own root view unattached, and that
        // root's layout_ attributes are not applied.
        final View view = inflater.inflate(layout, null);

        // ListView関連の取得
        listView = (ProgressListView) view.findViewById(R.id.search_list);

        // フッター表示をdisableにする
        listView.setUseFooterProgressBar(false);

        // Installing this class's scroll listener keeps the scrolling and addingEnabled fields in
        // step with the list.
        listView.setOnScrollListener(scrollListener);
        // AddListItemListenerを登録する
        listView.setAddListItemListener(this);

        // 項目追加失敗時のエラーメッセージを設定する
        String errorForFailToAdd = context.getString(R.string.search_result_get_error);
        listView.setErrorMessageForFailToAddItem(errorForFailToAdd);

        // プログレスバーとエラービューを取得する。
        progressBar = (CustomProgressBarLayout) view.findViewById(R.id.search_progress_bar);
        errorView = view.findViewById(R.id.search_error_view);
        return view;
    }

    /**
     * メンテナンス応答のiframeが示すWeb ページからメンテナンスのメッセージを取得する。
     *
     * @return メンテナンスのメッセージ
     */
    public String getMaintenanceMessage() {
        // Stays null when any step below fails, which selects the fallback resource string at the
        // end.
        String result = null;

        // メンテナンス応答の本文
        String replyBody;
        // The shared static body is read and then set to null, each inside the MGConnectionManager
        // class lock, so a reply is consumed on one call and later calls fall back until a new
        // reply is stored.
        synchronized (MGConnectionManager.class) {
            replyBody = MGConnectionManager.maintenanceReplyBody;
        }

        if (replyBody == null) {
            Log.e("PUBLIS", "MGConnectionManager:getMaintenanceModeErrorString() maintenance reply body is null.");
        } else {
            // 取得されたメンテナンスの応答を破棄
            synchronized (MGConnectionManager.class) {
                MGConnectionManager.maintenanceReplyBody = null;
            }

            // メンテナンスのHTMLソースのiframeから閲覧用URLを取得
            String url = null;
            int start = replyBody.indexOf("<iframe src=\"");
            // 13 is the length of the search text itself, and at least one character must follow
            // it. For example, given <iframe src="m.html"> the rest is m.html"> and the end index
            // is 6, so the url is m.html.
            if (start >= 0 && start + 13 <= replyBody.length() - 1) {
                String rest = replyBody.substring(start + 13);
                int end = rest.indexOf("\">");
                if (end >= 0 && end <= rest.length() - 1) {
                    url = rest.substring(0, end);
                } else {
                    Log.e("PUBLIS", "StringUtils:getUrlFromIframe() no exist iframe end tag");
                }
            } else {
                Log.e("PUBLIS", "StringUtils:getUrlFromIframe() no exist iframe start tag");
            }

            if (url == null) {
                Log.e("PUBLIS", "MGConnectionManager:getMaintenanceModeErrorString() maintenance error url is null.");
            } else {
                // Only a 200 response whose body is non-null and non-empty is used; a null
                // response or any other status leaves result null.
                MGConnectionManager.MGResponse response = MGConnectionManager.request(url, null, false, false, 10000, 60000);
                if (response != null && response.body != null && response.statusCode == 200 && response.body.length != 0) {
                    // brタグを改行に置き換える
                    String src = new String(response.body);

                    // The pattern matches br tags in any letter case, with optional spaces and a
                    // closing slash, so "A<BR />B" becomes "A", newline, "B"; other tags remain in
                    // the text.
                    result = src.replaceAll("<[Bb][Rr]\\s*/?>", "\n");
                }
            }
        }

        if (result == null) {
            // This fallback covers a missing reply body, a missing iframe URL and a failed page
            // request alike.
            result = context.getString(R.string.MGV_DLG_MSG_UNDERMAINTENANCE);
        }

        return result;
    }

    /**
     * These lifecycle hooks do nothing at this level.
     */
    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    /**
     * プログレスバーを非表示にする
     */
    public void hideProgress() {
        // ビューが破棄済みの時は何もしない。
        if (detached) {
            // The detached flag is inherited; after detachment the call returns without touching
            // any view.
            Log.w("PUBLIS", "BaseSearchProgressView::hideProgress() already detached view.");
            return;
        }

        if (progressBar == null) {
            Log.e("PUBLIS", "BaseSearchProgressView::hideProgress() ProgressBar is null.");
            return;
        }

        // 一度も表示がない場合はlistViewを表示に戻す
        final boolean displayListFlag = (itemCount != 0);

        if (displayListFlag == false) {
            listView.setVisibility(View.VISIBLE);
        }

        // ProgressBarを非表示にする
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * {@inheritDoc ProgressListView.AddListItemListener}
     */
    @Override
    public boolean hasMoreItems() {
        // Offline state stops paging before any other check.
        if (MGConnectionManager.isOffline()) {
            Log.w("PUBLIS", "BaseSearchProgressView::isNecessaryToAddListItem() return false for offline.");
            return false;
        }
        if (addingEnabled == false) {
            return false;
        }

        // 現在の一覧数が0、もしくは総数が現在の一覧数より大きいかで判断する。
        boolean isAdd = (itemCount == 0 || totalCount > itemCount);
        return isAdd;
    }

    /**
     * {@inheritDoc ProgressListView.AddListItemListener}
     */
    @Override
    public void requestAddItem(ProgressListView.NotifyAddListItemResultListener listener) {
        // No loading starts here; the stored callback is answered only through
        // completeAddListItem.
        this.addItemResultListener = listener;
    }

    /**
     * 検索結果項目の追加が完了したことを通知する。
     *
     * @param canNext true:項目の追加が可能,false:項目の追加が出来ない。
     */
    public void completeAddListItem(boolean canNext) {
        // Without a pending request the call does nothing, so a repeated completion fires the
        // callback at most once.
        if (addItemResultListener == null) {
            return;
        }
        // Passing false makes hasMoreItems return false until a touch scroll sets addingEnabled
        // back to true.
        this.addingEnabled = canNext;
        addItemResultListener.onAddItemResult(canNext);
        addItemResultListener = null;

    }

    /**
     * 対象のProgressListViewにアダプターをセットする。
     *
     * @param adapter アダプター
     */
    public void setListAdapter(BaseAdapter adapter) {
        if (listView == null) return;
        listView.setAdapter(adapter);
    }

    /**
     * 対象のProgressListViewにClickListenerをセットする。
     *
     * @param onItemClickListener ClickListener
     */
    public void setItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        if (listView == null) return;
        listView.setOnItemClickListener(onItemClickListener);
    }

    /**
     * エラー情報を画面に表示する。
     *
     * @param messageId 通知メッセージのResource Id。
     * @param iconId    アイコンのResource Id
     */
    public void showError(int messageId, int iconId) {
        String message = context.getString(messageId);
        showErrorView(message, iconId);
    }

    /**
     * エラー情報を画面に表示する。アイコンは-1の場合は非表示。
     *
     * @param errorText エラー文字列
     * @param iconId    アイコンのResource Id
     */
    public void showErrorView(String errorText, int iconId) {
        // Does nothing before inflateView, and does not check detached as hideErrorView does.
        if (errorView == null) return;

        errorView.setVisibility(View.VISIBLE);

        // エラーテキストの表示
        TextView errorTextView = (TextView) errorView.findViewById(R.id.error_text);
        errorTextView.setText(errorText);

        // エラーアイコンの表示
        ImageView iconImage = (ImageView) errorView.findViewById(R.id.error_image);
        // With -1 the icon view is hidden.
        if (iconId == -1) {
            iconImage.setVisibility(View.GONE);
            return;
        }
        iconImage.setImageResource(iconId);
        iconImage.setVisibility(View.VISIBLE);
    }

    /**
     * エラー情報を画面からクリアする。
     */
    public void hideErrorView() {
        if (errorView == null) return;

        // After detachment the error panel is left as it is.
        if (detached) return;
        errorView.setVisibility(View.GONE);
    }

    /**
     * プログレスバーを表示する
     */
    public void showProgress() {
        // ビューが破棄済みの時は何もしない。
        if (detached) {
            Log.w("PUBLIS", "BaseSearchProgressView::showProgress() already detached view.");
            return;
        }

        if (progressBar == null) {
            Log.e("PUBLIS", "BaseSearchProgressView::showProgress() ProgressBar is null.");
            return;
        }

        // 一度でも表示があった場合のみフッターを表示
        final boolean displayFooterFlag = (itemCount != 0);

        if (displayFooterFlag) {
            // フッターを表示する
            listView.setUseFooterProgressBar(true);
        } else {
            // ProgressBarを表示
            listView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * スクロール判定リスナー
     */
    public final CoverImageView.ListViewScrollListener scrollCheckListener = new CoverImageView.ListViewScrollListener() {

        // Gives CoverImageView listeners the scrolling flag that scrollListener updates.
        @Override
        public boolean isScrolling() {
            return scrolling;
        }
    };

    /**
     * スクロールの状態を判定するリスナー
     */
    public final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            switch (scrollState) {
                // Once scrolling stops, the adapter is notified so its rows redraw now that the
                // flag is false.
                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    // スクロール停止
                    scrolling = false;

                    // リストの再描画
                    if (listView.adapter != null && listView.adapter instanceof BaseAdapter) {
                        ((BaseAdapter) listView.adapter).notifyDataSetChanged();
                    }

                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    // A touch scroll lifts a stop set by completeAddListItem(false); the fling
                    // state changes neither flag.
                    scrolling = true;
                    // 項目追加をONに戻す。
                    addingEnabled = true;
                    break;
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // no processing
        }
    };

    @Override
    public void setManager(MGDownloadManager mgDownloadManager, MGFileManager mgFileManager, MGDatabaseManager mgDatabaseManager,
                           MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager mgDownloadServiceManager,
                           MGTaskManager mgTaskManager, NetworkConnection networkConnection, MGAccountManager mgAccountManager,
                           SyncManager syncManager, CoinManager coinManager) {
        // Passes every manager straight to the base class unchanged.
        super.setManager(
                mgDownloadManager,
                mgFileManager,
                mgDatabaseManager,
                purchaseContentsManager,
                mgDownloadServiceManager,
                mgTaskManager,
                networkConnection,
                mgAccountManager,
                syncManager,
                coinManager
        );
    }

}
