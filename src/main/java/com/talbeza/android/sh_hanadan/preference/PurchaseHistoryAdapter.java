/*
 * Builds the rows of the purchased-contents list. The constructor keeps only purchased, top-level,
 * dated items that do not renew automatically, adds each bulk purchase's child contents after it,
 * and sorts the result with historyComparator so children group under their parent. getView fills
 * a row from MGContentsManager, stores its subviews as tags on the row, and calls
 * arrangeViewByMode to show either the download button or a selection checkbox, depending on
 * parentView.mode. selectedContentIds holds the delete-mode selection. update clears it when the
 * list returns to normal mode, and DeleteConfirmDialogListener reads it to start deletion.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.store.StoreUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * 購入済みタブの list adapter
 *
 */
public class PurchaseHistoryAdapter extends BaseAdapter {

    /**
     * Called at the end of getView with the fully filled row, after mode-dependent visibility is
     * applied, so a listener sees the final state and can adjust it further.
     */
    public interface OnGetViewListener {
        void onGetView(int position, View convertView);
    }
    public OnGetViewListener onGetViewListener;

    public final Context context;
    public final LayoutInflater layoutInflater;
    public PurchaseHistoryView parentView;

    /**
     * One list entry: parentId is the sentinel "PARENT_ID_NONE" for a top-level purchase,
     * otherwise the contentsId of the bulk purchase it was expanded from.
     */
    public static class HistoryItem {
        public final String contentsId;
        public final String parentId;

        public HistoryItem(String contentsId, String parentId) {
            this.contentsId = contentsId;
            this.parentId = parentId;
        }
    }
    /**
     * Built and sorted once in the constructor and never reassigned, so a list position maps
     * directly to an index here.
     */
    public final ArrayList<HistoryItem> items;

    //TODO:ここで選択中のコンテンツIDを保持しているが妥当な設計か？
    public final List<String> selectedContentIds = new ArrayList<>();
    // チェックボックスをクリックした時のリスナー
    public View.OnClickListener checkBoxButtonListener;

    /**
     * Built from the R.string.date_format pattern and used only in getView to print each row's
     * last date.
     */
    public final SimpleDateFormat dateFormat;

    /**
     * Each entry is grouped under a top ID: its own contentsId when top-level, else its parentId.
     * Within a group the top-level entry comes first, then the children by
     * LAST_DATE_AND_TITLE_ORDER. Different groups are ordered by their top items. For example,
     * bundle B with children c1 and c2 plus a single purchase S sorts as either B, c1, c2, S or S,
     * B, c1, c2, depending on how B and S compare.
     */
    public final Comparator<HistoryItem> historyComparator = new Comparator<HistoryItem>() {
        @Override
        public int compare(HistoryItem historyItem0, HistoryItem historyItem1) {
            String top0;
            if (historyItem0.parentId.equals("PARENT_ID_NONE")) {
                top0 = historyItem0.contentsId;
            } else {
                top0 = historyItem0.parentId;
            }
            String top1;
            if (historyItem1.parentId.equals("PARENT_ID_NONE")) {
                top1 = historyItem1.contentsId;
            } else {
                top1 = historyItem1.parentId;
            }
            //親ID（まとめ買いID）または自分自身が同じ場合
            if (top0.equals(top1)) {
                //兄弟
                if (historyItem0.parentId.equals("PARENT_ID_NONE")) {
                    // The top-level entry of a group sorts ahead of its own children.
                    return -1;
                } else if (historyItem1.parentId.equals("PARENT_ID_NONE")) {
                    return 1;
                } else {
                    // Two children of the same bundle are ordered by their own online items, and a
                    // child whose item cannot be looked up goes after one that can.
                    MGOnlineContentsListItem item0 = MGContentsManager.getOnlineItem(historyItem0.contentsId);
                    MGOnlineContentsListItem item1 = MGContentsManager.getOnlineItem(historyItem1.contentsId);
                    if (item0 == null && item1 == null) {
                        return 0;
                    }
                    if (item0 == null) {
                        return 1;
                    }
                    if (item1 == null) {
                        return -1;
                    }
                    return MGOnlineContentsListItem.LAST_DATE_AND_TITLE_ORDER.compare(item0, item1);
                }
            }
            // Entries from different groups compare by their groups' top items, so a child sorts
            // with its parent. A group whose top item cannot be looked up moves to the end.
            MGOnlineContentsListItem top0Item = MGContentsManager.getOnlineItem(top0);
            MGOnlineContentsListItem top1Item = MGContentsManager.getOnlineItem(top1);
            if (top0Item == null && top1Item == null) {
                return 0;
            }
            if (top0Item == null) {
                return 1;
            }
            if (top1Item == null) {
                return -1;
            }

            return MGOnlineContentsListItem.LAST_DATE_AND_TITLE_ORDER.compare(top0Item, top1Item);
        }
    };


    /**
     * コンストラクタ
     * @param context
     * @param purchaseContentsList
     */
    public PurchaseHistoryAdapter(Context context, Collection<MGOnlineContentsListItem> purchaseContentsList, PurchaseHistoryView parent) {
        this.context = context;
		layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ArrayList<HistoryItem> newItems = new ArrayList<>();
		// Items with a parent ID are skipped here and enter only through their bulk parent in
		// addItemWithChildren, so no child is listed without its parent. An empty collection gives
		// an empty list.
		for (MGOnlineContentsListItem purchasedContents : purchaseContentsList) {
		    //親IDを持つコンテンツは表示しない
		    if (!purchasedContents.hasParentId() && purchasedContents.isPurchasedFlag() && purchasedContents.getLastDate() != null && !purchasedContents.isAutoRenewable()) {
		        //まとめ買いでない場合はそのまま追加、まとめ買いの場合は親と子を追加
                addItemWithChildren(newItems, purchasedContents);
            }
        }
        // Sorting must follow the expansion, because the comparator relies on the parentId values
        // set there.
        Collections.sort(newItems, historyComparator);

        items = newItems;
        // SimpleDateFormat here uses the device's default locale.
        dateFormat = new SimpleDateFormat(this.context.getString(R.string.date_format));
        parentView = parent;
    }

    //まとめ買いの場合は、そのまとめ買いを親に持つ子コンテンツも追加する
    public final void addItemWithChildren(List<HistoryItem> items, MGOnlineContentsListItem purchasedContents) {
        // The purchase itself is always added first. Only bulk_buying purchases go on to expand
        // children.
        items.add(new HistoryItem(purchasedContents.contentsId, "PARENT_ID_NONE"));
        if (purchasedContents.getContentsType() != MGOnlineContentsListItem.ContentsType.bulk_buying) {
            return;
        }
        // getCategories() is read as the list of child IDs. A child is added only if it can be
        // looked up and names this purchase as its parent. For example, categories [c1, c2, x]
        // where x belongs to another bundle add only c1 and c2; unknown IDs are skipped silently.
        for (String childId : purchasedContents.getCategories()) {
            MGOnlineContentsListItem child = MGContentsManager.getOnlineItem(childId);
            if (child == null) {
                continue;
            }
            if (child.hasParentId() && child.getParentIdSafe().equals(purchasedContents.contentsId)){
                items.add(new HistoryItem(childId, purchasedContents.contentsId));
            }
        }
    }

    @Override
    public synchronized int getCount() {
        return items.size();
    }

    @Override
    public synchronized Object getItem(int position) {
        int cnt = getCount();
        // An out-of-range position returns null. For example, with 3 items, positions -1 and 3
        // both give null.
        if (position >= 0 && cnt > position) {
            int index = 0;
            index += position;
            return items.get(index);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the row ID; items never change after construction.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        PurchaseHistoryView parent = this.parentView;
        // Rows respond to taps only in normal mode and only while a parent view is attached. In
        // delete mode, selection goes through checkBoxButtonListener on the checkbox instead.
        return null != parent && parent.mode == PurchaseHistoryView.PurchaseHistoryViewMode.VIEW_MODE_NORMAL;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // 必要ならレイアウトインフレート
        if (convertView == null || convertView.getId() == R.id.purchase_history_subscription_status_item
                || convertView.getId() == R.id.purchase_history_none_history_message_item) {
            // Recycled status-row or empty-message views have a different layout, so they are not
            // reused and a fresh purchase_history_item row is inflated in their place.
            convertView = layoutInflater.inflate(R.layout.purchase_history_item, null);
        }

        HistoryItem historyItem = (HistoryItem) getItem(position);
        if (historyItem == null) {
            // An out-of-range position returns the row without filling it.
            return convertView;
        }
        boolean isChild = historyItem.parentId.equals("PARENT_ID_NONE") ? false : true;
        MGOnlineContentsListItem contents = MGContentsManager.getOnlineItem(historyItem.contentsId);

		ImageView iconView = convertView.findViewById(R.id.purchase_history_item_icon);

		TextView subTitleView = convertView.findViewById(R.id.purchase_history_item_author);
		TextView titleView = convertView.findViewById(R.id.purchase_history_item_title);

		TextView priceAndDateView = convertView.findViewById(R.id.purchase_history_item_price_and_date);
        ImageView coinIconImageView = convertView.findViewById(R.id.purchase_history_item_coin_image);
		if (contents == null) {
		    // When the online item is missing, the row is hidden and left unfilled rather than
		    // shown with stale data.
		    convertView.setVisibility(View.GONE);
		    Log.w("PUBLIS", "PurchaseHistoryAdapter:(MGOnlineContentsListItem) getItem(" + String.valueOf(position) + ") is null");
		    return convertView;
		}

		if (isChild) {
		    // Child entries are indented by a dimension resource. Top-level rows reset padding to
		    // zero, which matters when a recycled child row is reused.
		    int leftPadding = convertView.getContext().getResources().getDimensionPixelSize(R.dimen.purchase_history_sub_content_padding_left);
		    convertView.setPadding(leftPadding, 0, 0 ,0);
        } else {
            convertView.setPadding(0, 0 ,0 ,0);
        }

        if (titleView != null) {
            titleView.setText(contents.getTitle());
        }

        if (subTitleView != null) {
            subTitleView.setText(contents.getSortSubtitle());
        }

        if (iconView != null) {
            StoreUtils.setDetailIcon(iconView, contents);
        }

        // The coin icon is hidden on every row. Its view and the price/date view are tagged on the
        // row below so other code holding the row can reach them.
        coinIconImageView.setVisibility(View.GONE);
        if (priceAndDateView != null) {
            String p_date;
            Date date = contents.getLastDate();
            // The item is looked up again here, so its date may be missing even though the
            // constructor filtered on it. The text is then left empty.
            if (date != null) {
                p_date = dateFormat.format(date);
            } else {
                p_date = "";
            }
            priceAndDateView.setText(p_date);
        }

        convertView.setTag(R.id.purchase_history_tag_contents_textview_price_date, priceAndDateView);
        convertView.setTag(R.id.purchase_history_tag_contents_textview_coin_icon, coinIconImageView);

        // Progressbar
        ProgressBar progressBar = convertView.findViewById(R.id.purchase_history_item_progress);
        // INVISIBLE rather than GONE keeps the bar's space, so row layout does not shift when a
        // download starts or ends.
        if (contents.getDownloadButtonStatus() == ContentsListStatus.ButtonStatus.DOWNLAODING) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.INVISIBLE);
        }

        progressBar.setProgress(contents.getProgress());
        convertView.setTag(R.id.purchase_history_tag_contents_progressbar, progressBar);
        // ダウンロードボタン
        Button downloadButton = convertView.findViewById(R.id.purchase_history_item_btn_download);
        // getContentsIdFromView expects this button's own tag to hold the row's HistoryItem.
        convertView.setTag(R.id.purchase_history_tag_contents_button, downloadButton);

        //選択用チェックボックス
        ImageView checkBox = convertView.findViewById(R.id.purchase_history_item_check_icon);
        // The checkbox carries its row, so a click handler and getContentsIdFromView can walk from
        // the checkbox to the row and then to the tagged download button.
        checkBox.setTag(convertView);
        convertView.setTag(R.id.purchase_history_tag_contents_imageview_check, checkBox);
        View buttonOrCheckIcon = convertView.findViewById(R.id.purchase_history_item_btn_download_and_check_icon);
        convertView.setTag(R.id.purchase_history_tag_contents_button_and_check, buttonOrCheckIcon);

        arrangeViewByMode(contents, buttonOrCheckIcon, downloadButton, checkBox);
        if (onGetViewListener != null) {
            onGetViewListener.onGetView(position, convertView);
        }

        return convertView;
    }

    //表示モードによってチェックボックスまたはダウンロードボタンが表示される
    public void arrangeViewByMode(MGOnlineContentsListItem mgOnlineContentsListItem, View buttonOrCheckIcon,
                           Button downLoadButton, ImageView checkBox) {
        // Without a parent view the mode is unknown, so the recycled views keep whatever
        // visibility they had.
        if (null == parentView) {
            Log.e("PUBLIS", "PurchaseHistoryAdapter:arrangeViewByMode mParent == null");
            return;
        }

        // Delete mode hides the download button. Bulk purchases get no checkbox, so only
        // individual contents can be selected, and the check image follows selectedContentIds.
        if (parentView.mode == PurchaseHistoryView.PurchaseHistoryViewMode.VIEW_MODE_DELETE) {
            downLoadButton.setVisibility(View.GONE);
            // チェックボタン追加
            if (mgOnlineContentsListItem.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
                checkBox.setVisibility(View.GONE);
            } else {
                checkBox.setVisibility(View.VISIBLE);

                //作品選択用のチェックボックスを設定
                String contentsId;
                contentsId = getContentsIdFromView(checkBox);
                if (selectedContentIds.contains(contentsId)) {
                    // 選択済みの場合はチェックを ON
                    checkBox.setImageResource(R.drawable.ic_check);
                } else {
                    // 未選択の場合はチェックを OFF
                    checkBox.setImageResource(R.drawable.option_shelf_chk);
                }
            }
            // The shared container is hidden when neither control is visible, such as for a bulk
            // purchase in delete mode.
            if (isButtonOrCheckVisible(downLoadButton, checkBox)) {
                buttonOrCheckIcon.setVisibility(View.VISIBLE);
            } else {
                buttonOrCheckIcon.setVisibility(View.GONE);
            }
            // The checkbox accepts clicks and gets the enabled alpha only when
            // MGDownloadManager.isContentsUnavailable is true for this row's ID. Otherwise its
            // listener is removed and the disabled alpha from resources is applied.
            if (MGDownloadManager.isContentsUnavailable(getContentsIdFromView(checkBox))) {
                checkBox.setOnClickListener(checkBoxButtonListener);
                checkBox.setAlpha(this.context.getResources().getInteger(R.integer.purchase_history_checkbox_opaque_enabled));
            } else {
                checkBox.setOnClickListener(null);
                checkBox.setAlpha(this.context.getResources().getInteger(R.integer.purchase_history_checkbox_opaque_disabled));
            }
        } else {
            // Normal mode shows the download button on every non-bulk row.
            checkBox.setVisibility(View.GONE);
            if (mgOnlineContentsListItem.getContentsType() == MGOnlineContentsListItem.ContentsType.bulk_buying) {
                    downLoadButton.setVisibility(View.GONE);
            } else {
                downLoadButton.setVisibility(View.VISIBLE);
            }
            if (isButtonOrCheckVisible(downLoadButton, checkBox)) {
                buttonOrCheckIcon.setVisibility(View.VISIBLE);
            } else {
                buttonOrCheckIcon.setVisibility(View.GONE);
            }
        }
    }

    //チェックボックスのタグに設定された行のダウンロードボタンからコンテンツIDを取得する
    public final String getContentsIdFromView(ImageView checkBoxButton) {
        // Requires getView to have set the checkbox and row tags first. Returns null when the
        // download button carries no HistoryItem.
        Button downloadButton = (Button) ((View) checkBoxButton.getTag()).getTag(R.id.purchase_history_tag_contents_button);
        HistoryItem historyItem = (HistoryItem) downloadButton.getTag();
        return historyItem != null ? historyItem.contentsId : null;
    }

    public final boolean isButtonOrCheckVisible(Button downLoadButton, ImageView checkBox) {
        return (downLoadButton.getVisibility() == View.VISIBLE || checkBox.getVisibility() == View.VISIBLE);
    }

    /**
     * 一覧のモード変更を受け付ける。通常モードに戻る時は削除用の選択を解除する。
     * @param newMode 変更先のモード
     * @param fromDeleteButton 削除ボタンからの変更か
     * @return 変更できる場合はtrue
     */
    public synchronized boolean update(PurchaseHistoryView.PurchaseHistoryViewMode newMode, boolean fromDeleteButton) {
        // Leaving for normal mode drops any delete selection so it does not reappear later. The
        // method returns true in every case, so callers never see a refusal.
        if (newMode == PurchaseHistoryView.PurchaseHistoryViewMode.VIEW_MODE_NORMAL) {
            selectedContentIds.clear();
        }
        return true;
    }

    public synchronized HistoryItem findHistoryItem(String contentsId) {
        // Linear search that returns the first entry with this contentsId, or null when none
        // matches.
        for (HistoryItem item : items) {
            if (item.contentsId.equals(contentsId)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Handles the answer to the delete confirmation. On confirm it starts
     * ContentsDeleteTaskOnPurchaseHistory with the selected IDs, clears the selection, and
     * switches the parent view to the mode given at construction.
     */
    public static class DeleteConfirmDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
        public final PurchaseHistoryAdapter adapter;
        public final PurchaseHistoryView.PurchaseHistoryViewMode mode;

        public DeleteConfirmDialogListener(PurchaseHistoryAdapter purchaseHistoryAdapter, PurchaseHistoryView.PurchaseHistoryViewMode purchaseHistoryViewMode) {
            this.adapter = purchaseHistoryAdapter;
            this.mode = purchaseHistoryViewMode;
        }

        @Override
        public void onResult(boolean confirmed) {
            if (confirmed) {
                PurchaseHistoryView purchaseHistoryView = this.adapter.parentView;
                List<String> list = this.adapter.selectedContentIds;
                if (purchaseHistoryView.purchaseContentsManager == null) {
                    Log.e("PUBLIS", "PurchaseHistoryView :deleteContents can't delete mCmgr == null");
                } else {
                    purchaseHistoryView.new ContentsDeleteTaskOnPurchaseHistory(list).execute(new Void[]{null});
                }
                this.adapter.selectedContentIds.clear();
                PurchaseHistoryView purchaseHistoryView2 = this.adapter.parentView;
                PurchaseHistoryView.PurchaseHistoryViewMode purchaseHistoryViewMode = this.mode;
                if (purchaseHistoryView2 == null) {
                    Log.e("PUBLIS", "PurchaseHistoryAdapter:showDeleteDialog mParent == null");
                } else {
                    // The false argument is passed as setMode's second parameter.
                    purchaseHistoryView2.setMode(purchaseHistoryViewMode, false);
                }
            }
        }

        @Override
        public void onCancel() {
            // Cancelling is treated like declining: the selection and the mode stay as they were.
            onResult(false);
        }
    }
}
