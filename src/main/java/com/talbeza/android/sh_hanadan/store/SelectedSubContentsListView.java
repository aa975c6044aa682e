/*
 * Builds and drives the store screen that lists a content's sub-items with checkboxes, a
 * select-all label and a bulk-buy bar showing the total price. buildView inflates the layout,
 * copies the build info and starts loading. setupAdapter creates the adapter, wires its callbacks
 * and the buy button, and stores it in the static adapter3 that the tasks and Runnables of this
 * package read. Loading and purchasing share one pattern: startLoading disables the button and row
 * clicks and shows progress, and onLoadFinished undoes it. The purchasing flag blocks a second
 * bulk purchase until a helper clears it.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.SubContentsLoader;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;

import java.util.ArrayList;
import java.util.List;

/**
 * ストア画面の中の下位ラインナップコンテンツのリスト一覧
 */
public class SelectedSubContentsListView extends ContentsListBaseView {
    public String contentsId;
    public int listType;

    /**
     * These statics are shared by every instance and by the helper classes; a later setupAdapter
     * or createLoader call replaces adapter3 or subContentsLoader for all of them, and refreshList
     * and setupAdapter need purchaseContentsManager2 set.
     */
    public static MGPurchaseContentsManager purchaseContentsManager2 = null;
    public static SelectedSubContentsListAdapter adapter3 = null;
    public static SubContentsLoader subContentsLoader = null;

    public TextView selectAllText;
    public TextView totalInfo = null;
    public Button bulkBuyingButton = null;
    public ImageView coinImage;

    /**
     * Item count at which the adapter asks for another page; it grows by 200 each time the count
     * reaches it.
     */
    public int addItemThreshold = 200;
    /**
     * Set when a page request reports failure; once set, the next count that is not the threshold
     * clears the rows instead of showing the list.
     */
    public boolean addItemFailed = false;
    /**
     * Total price from the last buying-count callback, sent with the purchase analytics event;
     * null until that callback runs.
     */
    public Long purchaseValue = null;
    /**
     * True from the bulk-buy tap until PurchaseTask's null branch, SetPurchasingRunnable or the
     * error dialog clears it; while it is true, taps on the buy button are ignored.
     */
    public boolean purchasing = false;

    /**
     * Static title read by inflateLayout and passed to the loader, so it must be set before
     * buildView runs for the header to show it.
     */
    public static String subContentsTitle;

    /**
     * Build info that carries the parent contentsId and list type; buildView casts to it, so any
     * other BuildViewInfo type fails there with a ClassCastException.
     */
    public static class SubContentsListViewBuildInfo extends StoreViewBuilder.BuildViewInfo {
        public final String contentsId;
        public final int listType2;

        public SubContentsListViewBuildInfo(Context context, MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager, MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager, MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager, String contentsId, int listType2) {
            super(context, downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager, taskManager, networkConnection, accountManager, syncManager, coinManager);
            this.contentsId = contentsId;
            this.listType2 = listType2;
        }
    }

    public SelectedSubContentsListView(Context context) {
        super(context);
    }

    //画面更新リスナー
    public UpdateListListener updateListener = new UpdateListListener() {
        // Gives other code a way to trigger the same read-locked refresh as refreshList for this
        // view.
        @Override
        public void onListUpdate() {
          refreshList(SelectedSubContentsListView.this);
        }
    };

    public interface UpdateListListener {
        void onListUpdate();
    }

    //リスト再描画
    public static void refreshList(final SelectedSubContentsListView selectedSubContentsListView) {
      // Static so that Runnables and tasks holding only a view can call it; the update itself
      // works on adapter3, not on fields of the passed view.
      purchaseContentsManager2.runWithReadLock(new ContentsListUpdater(selectedSubContentsListView));
    }

    //リスト追加終了
    public static void onLoadFinished(SelectedSubContentsListView selectedSubContentsListView) {
        // Undoes startLoading: hides progress, re-enables row clicks, and enables the buy button
        // unless the adapter reports every row impossible to buy.
        selectedSubContentsListView.progressLayout.setVisibility(View.INVISIBLE);
        if (adapter3.isAllImpossible() ) {
            selectedSubContentsListView.bulkBuyingButton.setEnabled(false);
        } else {
            selectedSubContentsListView.bulkBuyingButton.setEnabled(true);
        }
        adapter3.clickable = true;

        ListView listView = selectedSubContentsListView.listView;
        // Bottom padding equals the buy button's measured height so the list keeps that much room
        // at its end; before the button is measured this height is 0.
        listView.setPadding(
                listView.getPaddingLeft(),
                selectedSubContentsListView.listView.getPaddingTop(),
                selectedSubContentsListView.listView.getPaddingRight(),
                selectedSubContentsListView.bulkBuyingButton.getMeasuredHeight()
        );

    }

    /**
     * ViewBuilderクラス.
     */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        // Builds the screen for the SELECTED_SUBCONTENTS_LIST_VIEW type by delegating to
        // buildView.
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            StoreScreenBaseView fview = buildView(buildViewInfo);
            return fview;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.SELECTED_SUBCONTENTS_LIST_VIEW;
        }
    };


    /**
     * Order matters: the layout is inflated first so the views exist, then the build info is
     * copied and listCreateType, contentsId and listType are set before the listener overload of
     * startLoading is called, because createLoader logs and returns null while listCreateType or
     * contentsId is unset.
     */
    public static StoreScreenBaseView buildView(StoreViewBuilder.BuildViewInfo buildViewInfo) {
        SelectedSubContentsListView selectedSubContentsListView = new SelectedSubContentsListView(buildViewInfo.context);

        selectedSubContentsListView.inflateLayout();


        //基本情報の引き継ぎ
        selectedSubContentsListView.applyViewInfo(buildViewInfo);

        // タイプ設定。
        selectedSubContentsListView.listCreateType = buildViewInfo.listCreateType;

        SubContentsListViewBuildInfo subContentsBuildInfo = (SubContentsListViewBuildInfo) buildViewInfo;
        selectedSubContentsListView.contentsId = subContentsBuildInfo.contentsId;
        selectedSubContentsListView.listType = subContentsBuildInfo.listType2;

        //初回のプレースホルダ追加処理
        selectedSubContentsListView.startLoading(selectedSubContentsListView.defaultLoadingListener);

        return selectedSubContentsListView;
    }

    /**
     * アダプタクラスのセットアップを行う。
     */
    @Override
    public void setupAdapter() {
        // The list starts hidden and locked, and it becomes visible only when the item-count
        // callback reports a count other than addItemThreshold with no failed page.
        adapter3 = new SelectedSubContentsListAdapter(context, syncManager, purchaseContentsManager2);

        adapter3.allTextListener = new SelectedSubContentsListAdapter.SelectedAllTextListener() {
            @Override
            public void onAllChecked() {
                selectAllText.setText(context.getString(R.string.not_selected_all));
            }

            @Override
            public void onNotAllChecked() {
                selectAllText.setText(context.getString(R.string.selected_all));
            }
        };

        adapter3.buyingButtonListener = new SelectedSubContentsListAdapter.BuyingButtonListener() {
            @Override
            public void onBuyingCountChanged(int allPrice, int buyableContentsCount, int buyContentsCount) {
                // purchaseValue is updated on every call, including when nothing is left to buy.
                SelectedSubContentsListView.this.purchaseValue = Long.valueOf(allPrice);
                // With no items to buy, the coin icon is hidden, the all-purchased text is shown
                // and the button is disabled.
                if (buyContentsCount == 0){
                    coinImage.setVisibility(View.GONE);
                    totalInfo.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                    bulkBuyingButton.setEnabled(false);
                } else{
                    coinImage.setVisibility(View.VISIBLE);
                    totalInfo.setText(String.format(context.getString(R.string.selected_bulk_buying_button_text),StringUtils.formatInt(allPrice),buyableContentsCount,buyContentsCount));
                    // The button is enabled only when the progress layout is not visible, so a
                    // load or purchase in progress keeps it disabled until onLoadFinished.
                    if (progressLayout.getVisibility() != ListView.VISIBLE) {
                        bulkBuyingButton.setEnabled(true);
                    }
                }
            }
        };
        // startLoading here depends on adapter3 being assigned above, since it sets
        // adapter3.clickable.
        listView.setVisibility(View.GONE);
        startLoading();
        adapter3.addItemListener = new SelectedSubContentsListAdapter.AddItemListListener() {
            @Override
            public void onItemCountChanged(int count) {
                // Example: with a threshold of 200, a count of 200 raises it to 400 and requests
                // more rows; a later count of 350 ends paging and either shows the list or, after
                // a failed request, clears the rows.
                if (count == addItemThreshold) {
                    addItemThreshold += 200;
                    requestAddItem(new ProgressListView.NotifyAddListItemResultListener() {
                        @Override
                        public void onAddItemResult(boolean success) {
                            if (!success) {
                                addItemFailed = true;
                            }
                        }
                    });
                } else {
                    if (addItemFailed) {
                        // After a failed page the rows are dropped and the all-purchased text is
                        // shown, while the list stays hidden.
                        adapter3.displayInfos.clear();
                        coinImage.setVisibility(View.GONE);
                        totalInfo.setText(context.getString(R.string.selected_bulk_buying_button_text_when_all_purchased));
                    } else {
                        // The list is refreshed before it is shown and the screen is unlocked.
                        refreshList(SelectedSubContentsListView.this);
                        listView.setVisibility(View.VISIBLE);
                        onLoadFinished(SelectedSubContentsListView.this);
                    }
                }
            }
        };
        adapter3.scrollListener = coverScrollListener;

        // The same adapter is also assigned to the inherited adapter field.
        adapter = adapter3;

        bulkBuyingButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A purchase already under way ignores further taps.
                if (purchasing) {
                    return;
                }
                // With no checked row a dialog is shown and no purchase starts.
                if (!adapter3.hasCheckedItem()) {
                    MGDialogManager.showSingleBtnAlertDialog(
                            context,
                            context.getString(R.string.selected_bulk_buying_dialog_text_when_not_checked),
                            context.getString(R.string.MGV_DLG_LABEL_OK),
                            null
                    );
                    return;
                }
                // Only rows whose DisplayInfo is checked are bought; if none yields an item, the
                // same not-checked dialog is shown.
                List<MGLightContentsListItem> items = new ArrayList<>();
                for (SelectedSubContentsListAdapter.DisplayInfo info : adapter3.displayInfos) {
                    if (SelectedSubContentsListAdapter.DisplayInfo.isChecked(info)) {
                        items.add(info.contentsItem);
                    }
                }
                if (items.isEmpty()) {
                    MGDialogManager.showSingleBtnAlertDialog(
                            context,
                            context.getString(R.string.selected_bulk_buying_dialog_text_when_not_checked),
                            context.getString(R.string.MGV_DLG_LABEL_OK),
                            null
                    );
                    return;
                }

                // purchasing is set and the screen locked before the task starts, so a second tap
                // during the background fetch returns early.
                purchasing = true;
                startLoading();
                new PurchaseTask(SelectedSubContentsListView.this, items).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        listView.setErrorMessageForFailToAddItem(context.getString(R.string.connect_error_msg));
        listView.setAdapter(adapter3);
    }

    @Override
    public ServerContentListLoader createLoader(int licenseCheckErrorType) {
        // Logs an error and returns null when listCreateType or contentsId is unset; otherwise the
        // new loader is also stored in the static subContentsLoader that LoadSubContentsTask and
        // ReloadSubContentsRunnable read.
        if (listCreateType == null) {
            Log.e("PUBLIS", "SelectedSubContentsListView:createServerContentListLoader() ListCreateType is not set");
            return null;
        }
        if (contentsId == null) {
            Log.e("PUBLIS", "SelectedSubContentsListView:createServerContentListLoader() Contents ID is not set");
            return null;
        }

        // The loader receives the static subContentsTitle, so it must be set by the time the
        // loader is created.
        subContentsLoader = new SubContentsLoader(context, purchaseContentsManager2, this, contentsId, licenseCheckErrorType, listType, subContentsTitle);
        return subContentsLoader;
    }

    /**
     * Adds two children, first the list layout with its title, progress bar and select-all label,
     * then the bulk-buy bar; buildView calls it before applyViewInfo, and it reads only context
     * and the static title.
     */
    public void inflateLayout() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.subcontents_list_view, null);


        listView = (ProgressListView) view.findViewById(R.id.productList);

        progressLayout = (CustomProgressBarLayout) view.findViewById(R.id.progressBar);

        TextView subcontentsTitle = (TextView)view.findViewById(R.id.subcontents_title);
        subcontentsTitle.setText(subContentsTitle);

        selectAllText = (TextView) view.findViewById(R.id.selected_all);
        selectAllText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // If any row is checked the tap unchecks every row, otherwise it checks every row;
                // updateBuyingButton then recomputes the price bar.
                if (adapter3.hasCheckedItem()) {
                    adapter3.setAllChecked(false);
                } else {
                    adapter3.setAllChecked(true);
                }
                adapter3.updateBuyingButton();
            }
        });
        selectAllText.setVisibility(View.VISIBLE);
        this.addView(view);

        RelativeLayout bulkBuyingRelative = (RelativeLayout) inflater.inflate(R.layout.selected_bulk_buying_button, null);


        View bulkBuyingContainer = bulkBuyingRelative.findViewById(R.id.selected_bulk_buing_button_container);
        bulkBuyingContainer.setVisibility(View.VISIBLE);
        bulkBuyingButton = (Button) bulkBuyingRelative.findViewById(R.id.selected_bulk_buying_btn);
        bulkBuyingButton.setBackgroundResource(R.drawable.ibbutton_purchase);
        coinImage = (ImageView) bulkBuyingRelative.findViewById(R.id.coin_image);
        totalInfo = (TextView) bulkBuyingRelative.findViewById(R.id.total_info);
        this.addView(bulkBuyingRelative);
    }


    /**
     * Locks the screen during a load or purchase; adapter3 and bulkBuyingButton must already
     * exist, and onLoadFinished reverses each step.
     */
    public final void startLoading() {
        adapter3.clickable = false;
        bulkBuyingButton.setEnabled(false);
        progressLayout.setVisibility(View.VISIBLE);
    }
}
