/*
 * Presents a product list tab inside a pull-to-refresh container, built and started by the static
 * viewBuilder. The builder inflates the layout, applies the build info and starts loading with the
 * default listener. Pulling stays DISABLED from layout build until a load is skipped or succeeds;
 * at that point postRefreshMode switches it to PULL_FROM_START on the UI thread. A pull runs
 * refreshListener, which reloads page 1 only when the device is online and no loader is running,
 * and ends the refresh indicator on every load outcome. onPause and onRestoreInstanceState adjust
 * the mode again, and scrollInfoListener reports the first row's position to the container.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.util.CoverImageCache;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;

/**
 * PullToRefresh が使用できる商品一覧のView
 */
public class StorePullToRefreshableProductListTabView extends StoreProductListTabView {
    /** このViewの画面種別用のViewBuilderを取得するための参照先 */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        // Returns null for create types that isStoreProductListView.isAcceptableType rejects, so
        // callers must handle a null screen.
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // Unacceptable create types are logged and give null, so callers of build must handle
            // a null screen.
            if (!StoreProductListView.isAcceptableType(buildViewInfo.listCreateType)) {
                Log.e("PUBLIS", "StorePullToRefreshableProductListTabView::buildStoreScreen() unacceptable create type");
                return null;
            }

            StorePullToRefreshableProductListTabView screen = new StorePullToRefreshableProductListTabView(buildViewInfo);
            // buildLayout must run before startLoading, because the loading listeners call
            // postRefreshMode, which uses pullToRefreshView. onPause and onRestoreInstanceState
            // also use that view without a null check.
            screen.buildLayout();
            screen.applyViewInfo(buildViewInfo);
            // The default listener enables pulling once the first load is skipped or succeeds. On
            // failure or cancel the container stays DISABLED, as buildLayout left it.
            ContentsLoadingListener listener = screen.defaultLoadingListener;
            screen.startLoading(listener);
            return screen;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW;
        }
    };

    /**
     * Null until buildLayout inflates the layout. The posted runnables check for null, but the
     * lifecycle overrides do not.
     */
    public PullToRefreshCustomView pullToRefreshView = null;   //引っ張って更新のView

    /**
     * コンストラクタ
     * @param buildInfo ViewBuilder.build()に渡された情報
     */
    public StorePullToRefreshableProductListTabView(StoreViewBuilder.BuildViewInfo buildInfo) {
        super(buildInfo);

        /* デフォルトのロードリスナ */
        defaultLoadingListener = new ContentsLoadingListener() {
            @Override
            public void onLoadSkipped() {
                postRefreshMode(StorePullToRefreshableProductListTabView.this, PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadSucceeded() {
                postRefreshMode(StorePullToRefreshableProductListTabView.this, PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadDataReady() {
            }
            @Override
            public void onLoadFailed() {
            }
            @Override
            public void onLoadCancelled() {
            }
        };

        /* ロードの各イベントに応じてリストと引っ張って更新の状態を更新するリスナ */
        loadingListener2 = new ContentsLoadingListener() {
            @Override
            public void onLoadSkipped() {
                postRefreshMode(StorePullToRefreshableProductListTabView.this, PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadSucceeded() {
                //先頭にスクロール復旧
                listView.setSelectionFromTop(0, 0);
            }
            @Override
            public void onLoadDataReady() {
                // Empties the list once new data is ready, so the reloaded results start from an
                // empty list.
                clearList();
            }
            @Override
            public void onLoadFailed() {
                // A failed load still enables pulling, so the user can retry by pulling again.
                postRefreshMode(StorePullToRefreshableProductListTabView.this, PullToRefreshBase.Mode.PULL_FROM_START);
            }
            @Override
            public void onLoadCancelled() {
                // A cancelled load clears the static shared cover cache instance, not a cache
                // owned by this tab.
                CoverImageCache.instance.clear();
            }
        };
    }

    @Override
    public void onPause() {
        // Pulling is disabled around super.onPause(). Afterwards it goes back to PULL_FROM_START
        // only when the tab is not selected, so a selected tab leaves onPause with pulling still
        // DISABLED.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);

        super.onPause();

        if (!mSelected) {
            //PULL_FROM_STARTに復旧
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        }
    }

    @Override
    public void buildLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
                R.layout.store_pull_to_refreshable_product_list_tab_view, null);

        pullToRefreshView = (PullToRefreshCustomView)layout.findViewById(R.id.pullToRefreshView);
        listView = (ProgressListView)layout.findViewById(R.id.productList);
        progressLayout = (CustomProgressBarLayout)layout.findViewById(R.id.progressBar);
        // Pulling starts DISABLED, so no refresh can begin before the first load reports skipped
        // or succeeded.
        pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullToRefreshView.setOnScrollInfoListener(scrollInfoListener);
        pullToRefreshView.setOnRefreshListener(refreshListener);
        listView.setOnScrollListenerForTitlebar(scrollListener7);
        errorView = layout.findViewById(R.id.error_view);

        // 下タブの高さを取得
        Resources resources = context.getResources();
        // Bottom padding grows by the tab height plus twice its bottom margin, so the last rows
        // can scroll clear of the bottom tab. For example, existing padding 0 px, height 48 px and
        // margin 8 px give 0 + 48 + 2 × 8 = 64 px.
        int bottomTabHeight = resources.getDimensionPixelSize(R.dimen.bookshelf_button_height);
        // 下タブの下マージンを取得
        int margin_bottom = resources.getDimensionPixelSize(R.dimen.bookshelf_button_margin_bottom);
        // 下タブの高さとマージン分の余白をリストの下部に空ける
        listView.setPadding(listView.getPaddingLeft()    , listView.getPaddingTop(),
                            listView.getPaddingRight()   ,
                            listView.getPaddingBottom()  + bottomTabHeight + 2 * margin_bottom);
        addView(layout);

    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);

        // After state restore, pulling is allowed only if the loader has already FINISHED. A load
        // still running keeps it DISABLED until its listener posts PULL_FROM_START.
        if (getLoaderStatus() == AsyncTask.Status.FINISHED) {
            // 状態復元発動までにロード完了済（スレッドが全て完了している）場合のみ
            //PULL_FROM_STARTに変更
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
            //DISABLEDに調整
            pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
    }

    /**
     * 引っ張って更新のViewに対するScrollInfoListenerのイベント実装
     */
    public final PullToRefreshCustomView.OnScrollInfoListener scrollInfoListener =
            new PullToRefreshCustomView.OnScrollInfoListener() {
                @Override
                public int b() {
                    // Returns the top offset of the list's first attached child, or 0 when there
                    // is none. The first guard counts the children of this tab view, and the null
                    // check covers an empty list.
                    if (getChildCount() <= 0) {
                        return 0;
                    }

                    View childView = listView.getChildAt(0);
                    if (childView == null) {
                        return 0;
                    }

                    return childView.getTop();
                }

                @Override
                public int a(View parentView) {
                    // Returns how far the first list child is taller than the parent's inner
                    // height, clamped at 0. For example, a parent 1000 px high with 50 px top and
                    // 50 px bottom padding leaves 900 px, so a 1200 px child gives 300 and a 600
                    // px child gives 0.
                    if (listView.getChildCount() <= 0) {
                        return 0;
                    }

                    View childView = listView.getChildAt(0);
                    if (childView == null) {
                        return 0;
                    }

                    int remainHeight = parentView.getHeight() - parentView.getPaddingTop() - parentView.getPaddingBottom();
                    return Math.max(0, childView.getHeight() - remainHeight);
                }
            };

    /**
     * 引っ張って更新のViewに対するListenerのイベント実装
     */
    public final PullToRefreshBase.OnRefreshListener<LinearLayout> refreshListener =
            new PullToRefreshBase.OnRefreshListener<LinearLayout>() {
                @Override
                public void onRefresh(PullToRefreshBase<LinearLayout> refreshView) {
                    //通信状態を取得
                    boolean isOffLine = MGConnectionManager.isOffline();
                    // An offline pull shows a short toast and ends the indicator at once without
                    // loading, so the spinner does not stay up.
                    if(isOffLine){
                        //通信状態がオフラインなら処理なし
                        String text = context.getString(R.string.refresh_offline_message);
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                        //更新状態を終了
                        pullToRefreshView.onRefreshComplete();
                        return;
                    }

                    // A pull while the loader has not FINISHED only ends the indicator, so a
                    // refresh never starts a second load over a running one.
                    if (getLoaderStatus() != AsyncTask.Status.FINISHED) {
                        //読み込み中なら処理なし
                        //更新状態を終了
                        pullToRefreshView.onRefreshComplete();
                        return;
                    }

                    // 1ページ目読み込み
                    loadPage(1, new ContentsLoadingListener() {
                        @Override
                        public void onLoadDataReady() {
                            clearList();
                        }

                        @Override
                        public void onLoadSucceeded() {
                            //更新状態を終了
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.onRefreshComplete();
                                    }
                                }
                            });

                        }

                        @Override
                        public void onLoadSkipped() {
                            //更新状態を終了
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.onRefreshComplete();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadFailed() {
                            //更新状態を終了
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.onRefreshComplete();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onLoadCancelled() {
                            // Cancellation also clears the shared cover image cache before it ends
                            // the indicator.
                            CoverImageCache.instance.clear();
                            //更新状態を終了
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (pullToRefreshView != null) {
                                        pullToRefreshView.onRefreshComplete();
                                    }
                                }
                            });
                        }
                    });

                    // 次回更新時刻を設定
                    nextUpdateTime = System.currentTimeMillis() + 10 * 60 * 1000;
                }
            };

    /**
     * Refresh設定を変更する（別スレッドから）
     * @param view 対象のView
     * @param mode 設定するモード
     */
    public static void postRefreshMode(final StorePullToRefreshableProductListTabView view,
            final PullToRefreshBase.Mode mode){
        // Posting through uiHandler lets loader callbacks on other threads change the mode on the
        // UI thread. The null check covers a runnable that runs while no container exists.
        view.uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (view.pullToRefreshView != null) {
                    view.pullToRefreshView.setMode(mode);
                }
            }
        });
    }
}
