/*
 * Adapts a sub-contents list whose rows carry a purchase checkbox and a price. displayInfos runs
 * parallel to items and stores each row's price text and checkbox state. A NOT_SET_CHECKED row
 * follows the adapter-wide allChecked flag, while IMPOSSIBLE_PURCHASE marks rows that cannot be
 * bought; none of the methods here turn that state back. getView refreshes a row's DisplayInfo
 * from the item and its cached purchase flag before drawing it. A row click or setAllChecked
 * changes the states, tells allTextListener and makes updateBuyingButton send totals to
 * buyingButtonListener; these listeners are called without null checks, so they must be set first.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;
import com.talbeza.android.sh_hanadan.store.view.StoreProductListItemView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class SelectedSubContentsListAdapter extends ContentsListAdapter {
    /**
     * Defaults to true, so rows that have never been toggled count as checked.
     */
    public boolean allChecked = true;
    /**
     * When false, row clicks are ignored and checkbox states stay as they are.
     */
    public boolean clickable = true;
    /**
     * When true, appendItems adds items without DisplayInfos, and getView then returns the bare
     * row for positions past displayInfos.
     */
    public boolean skipDisplayInfo = false;

    /**
     * NOT_SET_CHECKED follows allChecked, CHECKED and NOT_CHECKED are explicit user choices, and
     * IMPOSSIBLE_PURCHASE hides the checkbox and leaves the row out of all totals.
     */
    public enum CheckBoxStatus {
        NOT_SET_CHECKED,
        IMPOSSIBLE_PURCHASE,
        CHECKED,
        NOT_CHECKED
    }

    public List<DisplayInfo> displayInfos = new ArrayList<DisplayInfo>();

    public SelectedSubContentsListAdapter(Context context, SyncManager syncManager, MGPurchaseContentsManager purchaseContentsManager) {
        super(context, purchaseContentsManager);
    }

    /**
     * An inner class, so each DisplayInfo reaches its adapter's context and allChecked through
     * getOuter.
     */
    public class DisplayInfo {
        public String priceText;
        public MGLightContentsListItem contentsItem;
        public CheckBoxStatus checkBoxStatus = CheckBoxStatus.NOT_SET_CHECKED;

        private SelectedSubContentsListAdapter getOuter(){
            //外側のオブジェクトを参照する
            return SelectedSubContentsListAdapter.this;
        }

        public DisplayInfo(MGLightContentsListItem item) {
            setContents(item);
        }

        /**
         * For example, with allChecked false, an untouched NOT_SET_CHECKED row reads as unchecked
         * until setChecked gives it an explicit state.
         */
        public static boolean isChecked(DisplayInfo displayInfo) {
            if (displayInfo.checkBoxStatus == CheckBoxStatus.IMPOSSIBLE_PURCHASE || displayInfo.checkBoxStatus == CheckBoxStatus.NOT_CHECKED){
                return false;
            } else if (displayInfo.checkBoxStatus == CheckBoxStatus.NOT_SET_CHECKED){
                return displayInfo.getOuter().allChecked;
            } else {
                //displayInfo.checkBoxStatus == CheckBoxStatus.CHECKED
                return true;
            }
        }

        /**
         * IMPOSSIBLE_PURCHASE is kept; any other state becomes CHECKED or NOT_CHECKED, so after
         * this call the row no longer follows allChecked.
         */
        public static void setChecked(DisplayInfo displayInfo, boolean checked) {
            if (displayInfo.checkBoxStatus != CheckBoxStatus.IMPOSSIBLE_PURCHASE){
                if (checked){
                    displayInfo.checkBoxStatus = CheckBoxStatus.CHECKED;
                } else {
                    displayInfo.checkBoxStatus = CheckBoxStatus.NOT_CHECKED;
                }
            } else {
                displayInfo.checkBoxStatus = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
            }
        }

        public static String getContentsId(DisplayInfo displayInfo) {
            if (displayInfo.contentsItem == null){
                return null;
            } else {
                return displayInfo.contentsItem.contentsId;
            }
        }

        /**
         * The not-owned branch re-runs setContents. If priceText already holds the already-bought
         * text, setContents keeps IMPOSSIBLE_PURCHASE, so a row once shown as owned stays that
         * way.
         */
        public static void applyBoughtState(DisplayInfo displayInfo, boolean isOwned){
            if (isOwned){
                displayInfo.checkBoxStatus = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
                displayInfo.priceText = displayInfo.getOuter().context.getString(R.string.MGV_ALREADY_BOUGHT);
                return;
            }else{
                displayInfo.setContents(displayInfo.contentsItem);
            }
        }

        /**
         * priceText starts as the cannot-purchase text. A free item gets the free text and keeps
         * its state. An item that needs no coin, or has no number, becomes IMPOSSIBLE_PURCHASE.
         * Any other item shows its number string, for example "120".
         */
        public final void setContents(MGLightContentsListItem item) {
            this.contentsItem = item;
            if (priceText != null && priceText.equals(context.getString(R.string.MGV_ALREADY_BOUGHT))){
                checkBoxStatus = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
            }else{
                priceText = context.getString(R.string.coin_price_impossible_purchase);
                if (item.isFree()) {
                    priceText = context.getString(R.string.free_price);
                } else if (!item.isCoinRequired() || item.getNumberThreadSafe() == null) {
                    checkBoxStatus = CheckBoxStatus.IMPOSSIBLE_PURCHASE;
                } else {
                    priceText = item.getNumberThreadSafe();
                }
            }
        }

    }

    public interface AddItemListListener {
        void onItemCountChanged(int num);
    }


    public interface BuyingButtonListener {
        /**
         * updateBuyingButton passes the total price of checked rows, the number of checked rows
         * with a price, and the number of purchasable rows.
         */
        void onBuyingCountChanged(int countPrice, int countChecked, int countContents);
    }

    public interface SelectedAllTextListener {
        void onAllChecked();
        void onNotAllChecked();
    }
    public SelectedAllTextListener allTextListener = null;
    public BuyingButtonListener buyingButtonListener = null;
    public AddItemListListener addItemListener =  null;
    public CoverImageView.ListViewScrollListener scrollListener = null;

    /**
     * addItemListener is called without a null check and receives the size of displayInfos, which
     * can differ from the item count when skipDisplayInfo is set.
     */
    @Override
    public void appendItems(List<MGLightContentsListItem> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();

        if (!skipDisplayInfo) {
            for (MGLightContentsListItem newItem : newItems) {
                displayInfos.add(new DisplayInfo(newItem));
            }
        }
        addItemListener.onItemCountChanged(displayInfos.size());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.selected_store_product_list_item, null);
        }

        MGOnlineContentsListItem itemData = getContentsItem(position);
        if (itemData == null || !(itemData instanceof MGLightContentsListItem)) {
            // 表示すべき項目の情報がないので、これ以上の処理はできない
            return convertView;
        }
        final MGLightContentsListItem contentsListItem = (MGLightContentsListItem)itemData;

        // This guards rows that have no DisplayInfo, which happens when skipDisplayInfo was set
        // during appendItems.
        if (position < 0 || position >= displayInfos.size()) {
            return convertView;
        }
        
        final DisplayInfo info = displayInfos.get(position);
        // The DisplayInfo is refreshed from the current item and then from the cached purchase
        // flag on every bind, so a newly bought row turns into IMPOSSIBLE_PURCHASE.
        info.setContents(contentsListItem);
        MGOnlineContentsListItem mgoci = MGContentsManager.getOnlineItem(contentsListItem.contentsId);
        DisplayInfo.applyBoughtState(info, mgoci != null && mgoci.isPurchasedFlag());
        
        final StoreProductListItemView productListViewItem = (StoreProductListItemView) convertView;
        
        productListViewItem.coverImage.setListViewScrollListener(scrollListener);
        productListViewItem.coverImage.contentsItem = itemData;
        productListViewItem.coverImage.loadCover();
        productListViewItem.downloadProgressBar.setVisibility(View.GONE);

        // カテゴリアイコン
        StoreUtils.setDetailIcon(productListViewItem.categoryIcon, itemData);

        productListViewItem.title.setText(itemData.getTitle());
        productListViewItem.author.setText(itemData.getSortSubtitle());

        // チェックボックスの処理
        productListViewItem.checkBox.setEnabled(false);

        if (info.checkBoxStatus != CheckBoxStatus.IMPOSSIBLE_PURCHASE){
            productListViewItem.checkBox.setVisibility(View.VISIBLE);
            // In this branch setContents has left priceText as either the free text or the item's
            // number string, so parseInt needs that number to be a decimal integer.
            if (info.priceText.equals(info.getOuter().context.getString(R.string.free_price))) {
                productListViewItem.coinPrice.setText(info.getOuter().context.getString(R.string.free_price));
            } else {
                productListViewItem.coinPrice.setText(StringUtils.formatInt(Integer.parseInt(info.priceText)));
            }
            productListViewItem.setBackgroundColor(info.getOuter().context.getResources().getColor(R.color.white));
            productListViewItem.coinImage.setVisibility(View.VISIBLE);
            if (info.checkBoxStatus == CheckBoxStatus.NOT_SET_CHECKED){
                // 常にViewと配下のDisplayInfoの状態が同じになるようにする
                productListViewItem.checkBox.setChecked(info.getOuter().allChecked);
            } else if (info.checkBoxStatus == CheckBoxStatus.CHECKED) {
                productListViewItem.checkBox.setChecked(true);
            } else {
                productListViewItem.checkBox.setChecked(false);
            }
            productListViewItem.productListArea.bringToFront();
            productListViewItem.productListArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!info.getOuter().clickable){
                        return;
                    }
                    // The new state is the inverse of what the checkbox shows, and it is read back
                    // through isChecked so the view matches the model.
                    DisplayInfo.setChecked(info, !productListViewItem.checkBox.isChecked());
                    productListViewItem.checkBox.setChecked(DisplayInfo.isChecked(info));
                    // onAllChecked is sent whenever at least one row is still checked, not only
                    // when every row is checked.
                    if (info.getOuter().hasCheckedItem()) {
                        info.getOuter().allTextListener.onAllChecked();
                    } else {
                        info.getOuter().allTextListener.onNotAllChecked();
                    }
                    info.getOuter().updateBuyingButton();
                }
            });
        } else {
            // Recycled rows can still carry an earlier click listener, so it is removed for rows
            // that cannot be bought.
            productListViewItem.productListArea.setOnClickListener(null);
            productListViewItem.coinPrice.setText(info.priceText);
            productListViewItem.setBackgroundColor(info.getOuter().context.getResources().getColor(R.color.disable_button_color));
            productListViewItem.coinImage.setVisibility(View.GONE);
            productListViewItem.checkBox.setChecked(false);
            productListViewItem.checkBox.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Returns false for an empty list.
     */
    public boolean hasCheckedItem() {
        for (DisplayInfo displayInfo : displayInfos) {
            if (DisplayInfo.isChecked(displayInfo)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns true for an empty list, so setAllChecked then skips the listener calls.
     */
    public boolean isAllImpossible(){
        for (DisplayInfo displayInfo : displayInfos) {
            if (displayInfo.checkBoxStatus != CheckBoxStatus.IMPOSSIBLE_PURCHASE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Every purchasable row gets an explicit state, and IMPOSSIBLE_PURCHASE rows stay unchanged.
     * When no row can be bought, only the list is redrawn.
     */
    public final void setAllChecked(boolean checked){
        allChecked = checked;
        for (DisplayInfo displayInfo : displayInfos) {
            DisplayInfo.setChecked(displayInfo, allChecked);
        }
        if (isAllImpossible()) {
            notifyDataSetChanged();
            return;
        }
        if (checked) {
            allTextListener.onAllChecked();
        } else {
            allTextListener.onNotAllChecked();
        }
        notifyDataSetChanged();
    }

    /**
     * Example: A is CHECKED at "100", B is NOT_SET_CHECKED and free with allChecked true, C is
     * NOT_CHECKED at "50", and D is IMPOSSIBLE_PURCHASE. This gives countAll 3, countChecked 2 and
     * countPrice 100. A checked row with no item or no number counts in countAll only.
     */
    public final void updateBuyingButton(){
        int countAll = 0;
        int countChecked = 0;
        int countPrice = 0;
        for (DisplayInfo displayInfo : displayInfos) {
            if (displayInfo.checkBoxStatus == CheckBoxStatus.IMPOSSIBLE_PURCHASE){
                continue;
            }
            countAll++;
            if (DisplayInfo.isChecked(displayInfo)) {
                String priceString = null;
                if (displayInfo.contentsItem == null) {
                    continue;
                }
                if (displayInfo.contentsItem.isFree()) {
                    priceString = "0";
                } else {
                    priceString = displayInfo.contentsItem.getNumberThreadSafe();
                }
                if (priceString == null) {
                    continue;
                }
                countChecked++;
                countPrice += Integer.parseInt(priceString);
            }
        }
        buyingButtonListener.onBuyingCountChanged(countPrice, countChecked, countAll);
    }

	/**
	 * Returns null and leaves the list unchanged.
	 */
	@Override
	public MGOnlineContentsListItem replaceItem(int i,
			MGOnlineContentsListItem latestItem) {
		return null;
	}
}
