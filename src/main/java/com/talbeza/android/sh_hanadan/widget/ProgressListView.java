/*
 * Extends ListView with a hidden footer holding a progress indicator, and asks an
 * AddListItemListener for more items when the list is scrolled to its last row. The internal
 * scrollListener is the listener registered with ListView. It forwards scroll events to the two
 * listeners the app sets. Then, if no load is running and more items exist, it sets loading, shows
 * the footer and calls requestAddItem. The loader answers through addItemResultListener, which
 * clears loading on the main thread, hides the footer and shows errorMessage as a toast on
 * failure. Every footer change is posted to the main-looper handler as a FooterProgressUpdater.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

/***
 *  プログレスコントロールをフッターに表示できるListView
 *  addListItemListener と NotifyAddListItemResultListener により、動的にアイテムを追加できます。
 *  最後までスクロールされたときにアイテムの追加を要求し、追加中はプログレスコントロールをフッターに表示します。
 */
public class ProgressListView extends ListView{
    public interface NotifyAddListItemResultListener{
        /**
         * アイテム追加の結果を受け取る
         * 正常にアイテムが追加されたら true, false ならエラーのトーストを表示
         */
        public void onAddItemResult(boolean addedNewItemSuccessfully);
    }

    /**
     *  次のアイテムの項目追加を要求してほしいリスナ
     *  前もって追加するアイテムがあるかどうかを返してください
     */
    public interface AddListItemListener{
        /**
         * 追加するものがあるかどうか
         */
        public boolean hasMoreItems();

        /**
         * アイテムの追加を要求します。
         * @param resultListener 追加の結果を受け取るリスナ (アイテム追加の是非に関わらずコールしてください)
         */
        public void requestAddItem(NotifyAddListItemResultListener resultListener);
    }

    /**
     * Bound to the main looper, so footer updates and result handling run on the UI thread
     * whichever thread posts them.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public View footerView = null;
    public View progressBar = null;
    public Toast toast = null;
    public boolean loading = false; // 現在アイテムの追加を行っているかどうか
    public boolean useFooterProgressBar = true; // プログレスコントロールをフッターに表示するかどうか
    public String errorMessage = null; // アイテム追加に失敗した場合に表示するメッセージ
    /**
     * Kept in its own field because FooterProgressUpdater and showErrorToast read it directly.
     */
    public ListAdapter adapter = null;
    public AddListItemListener addListItemListener = null;
    public OnScrollListener onScrollListener = null;
    public OnScrollListener onScrollListenerForTitlebar = null;
    /**
     * Set once the offline toast has been shown, so repeated scroll events while offline do not
     * show it again; cleared when a request is actually sent.
     */
    public boolean footerPending = false;

    public ProgressListView(Context context) {
        super(context);
        init(context);
    }

    public ProgressListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ProgressListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Stored before super.setAdapter, so the field always matches what the list displays.
        this.adapter = adapter;
        super.setAdapter(adapter);
    }

    /** アイテム読み込み時に動的に追加(変更)するアイテムを用意してほしいというリクエストを受け取るリスナをセット */
    public void setAddListItemListener(AddListItemListener addListItemListener) {
        this.addListItemListener = addListItemListener;
    }

    /**
     * アイテムの追加に失敗した時に表示するメッセージを格納します。
     */
    public void setErrorMessageForFailToAddItem(String message) {
        errorMessage = message;
    }

    /**
     * Passed to requestAddItem; it may be called from any thread, because all of its work is
     * posted to handler.
     */
    public final NotifyAddListItemResultListener addItemResultListener = new NotifyAddListItemResultListener() {
        public void onAddItemResult(final boolean addedNewItemSuccessfully) {
            handler.post(new Runnable() {
                public void run() {
                    // loading is cleared first so the next scroll to the end can request again;
                    // the footer is hidden and the adapter notified whether or not the add
                    // succeeded.
                    loading = false;
                    updateFooter(ProgressListView.this, false, addedNewItemSuccessfully);
                    if(!addedNewItemSuccessfully) {
                        // 表示するアイテムを追加できなかったら、エラートーストを出す
                        showErrorToast(ProgressListView.this);
                    }
                }
            });
        }
    };

    /**
     *  フッタのエリアを変更
     */
    public static void updateFooter(ProgressListView view, final boolean visible, final boolean tryNotifyAdapter) {
        // Posted rather than run at once, so calls from scroll callbacks or other threads are
        // queued on the main thread in call order.
        view.handler.post(new FooterProgressUpdater(view, visible, tryNotifyAdapter));
    }

    public static void showErrorToast(ProgressListView view) {
        // No toast when no message is set or the adapter has no items; adapter must already be set
        // here. Any earlier toast is cancelled first, so only one is on screen.
        if(view.errorMessage != null && !view.adapter.isEmpty()) {
            if(view.toast != null) {
                view.toast.cancel();
                view.toast = null;
            }
            view.toast = Toast.makeText(view.getContext(), view.errorMessage, Toast.LENGTH_LONG);
            view.toast.show();
        }
    }

    /**
     * フッタの表示/非表示を変更
     * @param visible true にすると表示
     */
    public final void setProgressBarVisible(final boolean visible, final boolean tryNotifyAdapter) {
        handler.post(new FooterProgressUpdater(this, visible, tryNotifyAdapter));
    }

    public final void init(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, then added as a non-selectable footer with null data, but
        // kept GONE until a load starts.
        footerView = inflater.inflate(R.layout.center_progress_bar, null);
        progressBar = footerView.findViewById(android.R.id.progress);
        // 初期状態では隠す
        progressBar.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        this.addFooterView(footerView, null, false);
        // Registered through super because the overridden setOnScrollListener only stores the
        // caller's listener for forwarding.
        super.setOnScrollListener(scrollListener); // スクロール時に追加アイテムの要求が必要か調べるスクロールリスナ
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Does not replace scrollListener; the stored listener is called from scrollListener
        // before any end-of-list checks.
        onScrollListener = l;
    }

    /**
     * タイトルバー用のスクロールリスナを設定します。
     * @param l
     */
    public void setOnScrollListenerForTitlebar(OnScrollListener l) {
        onScrollListenerForTitlebar = l;
    }

    /**
     * プログレスコントロールをフッタに表示するかどうかを設定します。
     */
    public void setUseFooterProgressBar(boolean useFooterProgressBar) {
        // Turning the footer off hides it now; turning it back on during a load shows it, since a
        // show request is ignored while the footer is off.
        this.useFooterProgressBar = useFooterProgressBar;
        if(!this.useFooterProgressBar) {
            // フッタを使わなくなるとき
            setProgressBarVisible(false, true);
        } else if(loading) {
            // フッタを使うように戻り、かつアイテムを追加中
            setProgressBarVisible(true, true);
        }
    }

    /**
     * 最後までスクロールされたら(firstVisibleItem+visibleItemCount>=totalItemCount)、
     * ・hasMoreItems が true を返せば requestAddItem でアイテムの追加を要求します。
     * ・false ならフッタを隠します(すでに全てのアイテムが読み込まれているなど)
     */
    public final OnScrollListener scrollListener = new OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(onScrollListener != null) {
                onScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if(onScrollListenerForTitlebar != null) {
                onScrollListenerForTitlebar.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            if(totalItemCount == 0)  {
                // アイテムが 0 なら何もしない
                return;
            }
            // Example: firstVisibleItem 10, visibleItemCount 5 and totalItemCount 15 give 15, not
            // below 15, so the end is reached. The count includes the footer row.
            if(firstVisibleItem+visibleItemCount < totalItemCount) {
                // 最後まで表示されていなければ調べない
                return;
            }
            if(addListItemListener == null) {
                // 追加のリクエストを受け付けてくれるリスナがない
                return;
            }
            if(loading) {
                // すでに追加を要求済み、結果が通知されるのを待つ
                return;
            }
            // hasMoreItems is asked only when no load is running.
            if(!addListItemListener.hasMoreItems()) {
                // もうアイテムがないのでフッタを隠す
                updateFooter(ProgressListView.this, false, false);
                return;
            }
            // While offline no request is sent and loading stays false, so every later scroll
            // checks again, but the toast appears only on the first such scroll.
            if(MGConnectionManager.isOffline()) {
                // 要求せずにエラーを一度だけ表示
                if(!footerPending) {
                    showErrorToast(ProgressListView.this);
                    footerPending = true;
                }
            } else {
                loading = true;
                // Both this show and the result listener's hide are posted, so the show runs first
                // even if requestAddItem reports its result synchronously.
                updateFooter(ProgressListView.this, true, true); // アイテムの読み込み要求を出す前にフッタを出す
                addListItemListener.requestAddItem(addItemResultListener);
                footerPending = false;
            }
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if(onScrollListener != null) {
                onScrollListener.onScrollStateChanged(view, scrollState);
            }
            if(onScrollListenerForTitlebar != null) {
                onScrollListenerForTitlebar.onScrollStateChanged(view, scrollState);
            }
        }
    };
}
