/*
 * Backs a list of bookmark items, draws each one in one of two layouts and tracks which items the
 * user has checked. Check state lives in each item's checked field. getSelectedItems reads it,
 * while clearSelection, setSelectedItems and removeItems change it and then redraw.
 * optionPanelListener is told to show when a box is checked and to close when no item is left
 * checked, both from the checkbox listener and from every notifyDataSetChanged call. While a
 * content sync runs, editing and checking are refused with a toast.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class BookMarkListAdapter extends BaseAdapter {
    public LayoutInflater inflater;

    public boolean selectionMode = false; // 選択モードかどうか
    /**
     * A value of 1 draws the full row with title, page, date, checkbox and edit button, and 2
     * draws only the memo text. Any other value returns the inflated view without filling it.
     */
    public int displayMode;
    public int layoutResId;

    // リストのカテゴリ
    public BookInfoUtils.Category category;
    /**
     * The caller's list is kept, not copied, so removals made here also change the caller's list.
     */
    public ArrayList<BookMarkListItem> items;

    public interface OnOptionPanelListener {
        public void onShow();

        public void onClose();
    }

    public OnOptionPanelListener optionPanelListener = null;
    public final Handler uiHandler = new Handler();

    /**
     * Held weakly so the adapter does not keep the context alive. The edit button also casts this
     * context to BookMarkDialog, so the adapter must be created with one.
     */
    public final WeakReference<Context> contextRef;
    public final SyncManager syncManager;

    public BookMarkListAdapter(Context context, int displayMode, BookInfoUtils.Category category, int layoutItem, ArrayList<BookMarkListItem> items, SyncManager syncManager) {
        this.contextRef = new WeakReference<Context>(context);
        // レイアウト設定
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        // リストアイテムレイアウト設定
        this.layoutResId = layoutItem;
        // 表示用リストモード設定
        this.displayMode = displayMode;
        this.syncManager = syncManager;
        // 本のカテゴリ設定
        this.category = category;
    }

    /**
     * 選択アイテムをクリアする
     */
    public void clearSelection() {
        final int nsz = this.items.size();
        for (int idx = 0; idx < nsz; idx++) {
            final BookMarkListItem obj = this.items.get(idx);
            obj.checked = false;
        }
        notifyDataSetChanged();
    }

    /**
     * 選択されているアイテムのリストを取得
     *
     * @return チェックされているアイテムの配列
     */
    public ArrayList<BookMarkListItem> getSelectedItems() {
        final ArrayList<BookMarkListItem> ret = new ArrayList<BookMarkListItem>();
        // Iterates over an array snapshot of the list rather than over the list itself.
        for (final BookMarkListItem obj : this.items.toArray(new BookMarkListItem[0])) {
            if (obj.checked) {
                ret.add(obj);
            }
        }
        return ret;
    }

    /**
     * 指定のアイテムだけを選択状態にする (nullなら選択なし)
     *
     * @param selectedItems 選択するアイテム
     */
    public void setSelectedItems(ArrayList<BookMarkListItem> selectedItems) {
        for (final BookMarkListItem obj : this.items) {
            // Membership is decided by contains, so it follows BookMarkListItem equality. A null
            // argument unchecks every item.
            obj.checked = selectedItems != null && selectedItems.contains(obj);
        }
        notifyDataSetChanged();
    }

    /**
     * 現在トップレイヤに表示されているリストからアイテムを削除
     *
     * @param items アイテムリスト
     */
    public void removeItems(ArrayList<BookMarkListItem> items) {

        if (items == null) {
            // A null argument means: remove whatever is currently checked.
            items = this.getSelectedItems();
        }

        final int nsz = items.size();
        for (int idx = 0; idx < nsz; idx++) {
            // Each entry is found with indexOf, so only its first matching element is removed.
            final int index = this.items.indexOf(items.get(idx));
            this.items.remove(index);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(final int position) {
        return this.items.get(position);

    }

    @Override
    public long getItemId(final int position) {
        // The id is just the position, so an item's id changes when an earlier item is removed.
        return position;
    }

    /**
     * リストアイテムとして表示するビューの生成
     */
    @SuppressLint("CutPasteId")
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final BookMarkListItem item = this.items.get(position);
        View v = convertView;

        if (v == null) {
            v = this.inflater.inflate(this.layoutResId, parent, false);
        }

        switch (this.displayMode) {
        case 1: // しおり一覧表示
            TextView txtTitle = v.findViewById(R.id.dataItem01);
            TextView txtAuthor = v.findViewById(R.id.dataItem02);
            View editButton = v.findViewById(R.id.bookmark_item_edit);

            //リストアイテムのチェックボックスを取得
            final CheckBox checkBox = v.findViewById(R.id.bookmark_listitem_checkbox);

            // The item goes in the view's tag so the click handler on a recycled row reads the
            // item that row shows now.
            editButton.setTag(item);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
                        //sync中に編集しようとした場合は、編集ダイアログを出さない
                        Toast.makeText(contextRef.get(), R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    BookMarkListItem item = (BookMarkListItem) view.getTag();
                    // The position is looked up again at click time because removals can shift it
                    // after the row was bound.
                    final int index = items.indexOf(item);
                    ((BookMarkDialog) contextRef.get()).showEditMemo(item, index, false);
                }
            });

            // 初期化、初めて生成されたTagをitemとする
            checkBox.setTag(item);
            //チェックリスナーの解除
            checkBox.setOnCheckedChangeListener(null);
            // The previous listener was detached just before this line. Setting a recycled box's
            // state therefore does not write into the item it showed before, and does not fire the
            // panel callbacks.
            checkBox.setChecked(item.checked);
            //チェックリスナーを再設定
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (syncManager.isSyncing(SyncConfig.SyncType.CONTENT)) {
                        //sync中にチェックを入れようとした場合は、チェックを外す
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Posted rather than called inline, so the box is unchecked after
                                // the current change has been delivered. On this path the item's
                                // checked field is not touched.
                                checkBox.setChecked(false);
                            }
                        });
                        Toast.makeText(contextRef.get(), R.string.shelf_sync_msg_wait, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    ((BookMarkListItem) buttonView.getTag()).checked = isChecked;
                    if (optionPanelListener == null) {
                        return;
                    } else if (isChecked) {
                        // Called on every new check, even when the panel is already open.
                        optionPanelListener.onShow();
                    } else if (!isChecked) {
                        // The panel closes only when the last checked item is cleared.
                        if (getSelectedItems().isEmpty()) {
                            optionPanelListener.onClose();
                        }
                    }
                }
            });

            ViewGroup.LayoutParams params = v.getLayoutParams();
            // Each bind forces the row to wrap its content, whatever height a recycled view
            // carried.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(params);

            txtTitle.setText(item.description);
            Context cntx = contextRef.get();
            String combineText;
            if (category == BookInfoUtils.Category.NOVEL) {
                // For novels the page is shown as a percentage. Page 45 gives the reader_page
                // string, a space, "45%", a space and then the date, which starts with its own
                // space.
                combineText = String.format("%s %d%% %s",
                        cntx.getString(R.string.reader_page),
                        item.page,
                        DateFormat.format(" yyyy/MM/dd kk:mm", item.bookmarkDate)
                                .toString());

            } else {
                // COMICS
                combineText = String.format("%d %s %s",
                        item.page,
                        cntx.getString(R.string.reader_page),
                        DateFormat.format(" yyyy/MM/dd kk:mm", item.bookmarkDate)
                                .toString());

            }
            txtAuthor.setText(combineText);
            break;
        case 2: // メモのみ表示
            final TextView message = v.findViewById(R.id.dataItem01);
            // A layout used with this mode may lack this view; the row is then returned unfilled.
            if (message != null) {
                message.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
                message.setText(this.items.get(position).description);
                message.setSingleLine(true);
            }
            break;
        default:
            break;
        }

        return v;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Runs after every data change, including those made by clearSelection and removeItems, so
        // the option panel closes whenever nothing is checked.
        final ArrayList<BookMarkListItem> selectedItems = this.getSelectedItems();
        if (optionPanelListener != null && selectedItems.isEmpty()) {
            optionPanelListener.onClose();
        }
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

}
