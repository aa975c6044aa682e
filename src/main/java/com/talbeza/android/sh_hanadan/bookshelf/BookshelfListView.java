/*
 * Hosts the bookshelf list and switches it between normal (0), single-select (1) and edit (4)
 * modes, turning row clicks into ShelfChangeListListener callbacks. The adapter, list view,
 * shelves, footer and title fields are never set by the constructor and must be assigned before
 * setEditMode or onItemClick runs. setEditMode stores the mode on the shared adapter and updates
 * headers, footer, dividers and title, then clears selections and redraws. onItemClick reads
 * positions against headerCount in modes 1 and 4, and in mode 0 shifts positions above 2 down by
 * one.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;

public class BookshelfListView extends LinearLayout implements AdapterView.OnItemClickListener {
    /**
     * Views shown in mode 0 and hidden in modes 1 and 4.
     */
    public final ArrayList<View> hideableViews = new ArrayList<>();
    public BookshelfListAdapter adapter;
    public ShelfChangeListListener changeListener;
    public View footerView;
    /**
     * Number of list rows before the first shelf; positions below it are header rows.
     */
    public int headerCount;
    public BookBaseView listView;
    public BackGroundDecoratedFrameLayout backgroundLayout;
    public BookshelfArray shelves;
    public Toast toast;
    public TextView titleView;

    public interface ShelfChangeListListener {
        void onPositionClicked(int position);

        boolean onShelfListSelected(ArrayList<Bookshelf> shelves);

        void onShelfSelected(Bookshelf bookshelf);
    }

    public BookshelfListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onAttachedToWindow() {
        if (this.listView != null) {
            this.listView.requestLayout();
        }
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        ImageViewUtil.releaseImageViews(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View itemView, int position, long id) {
        if (this.adapter.editMode != 0) {
            switch (this.adapter.editMode) {
                case 1:
                    // Only shelf rows count: with headerCount 3 and 4 shelves, position 5 gives 5
                    // - 3 = 2, which is below 4, so it is accepted. The raw position, not the
                    // offset, is what gets passed to getShelfByPosition.
                    if (position >= this.headerCount && position - this.headerCount < this.shelves.getMyShelfCount()) {
                        ArrayList<Bookshelf> selection = new ArrayList<>();
                        // A single-shelf list is sent; the listener's boolean result is ignored.
                        selection.add(this.shelves.getShelfByPosition(position));
                        if (this.changeListener != null) {
                            this.changeListener.onShelfListSelected(selection);
                        }
                    }
                    return;
                case 4:
                    if (position >= this.headerCount) {
                        // Rows past the last shelf, such as the footer, report a null shelf.
                        Bookshelf shelf = null;
                        if (position - this.headerCount < this.shelves.getMyShelfCount()) {
                            shelf = this.shelves.getShelfByPosition(position);
                        }
                        if (this.changeListener != null) {
                            this.changeListener.onShelfSelected(shelf);
                        }
                    } else if (position == 2) {
                        int selectedCount = 0;
                        for (Bookshelf shelf : this.adapter.shelves.shelves) {
                            if (shelf.selected) {
                                selectedCount++;
                            }
                        }
                        if (selectedCount > 0) {
                            if (this.toast != null) {
                                this.toast.cancel();
                            }
                            this.toast = Toast.makeText(getContext(), R.string.shelf_msg_cannot_add_myshelf, 0);
                            this.toast.show();
                        } else if (this.changeListener != null) {
                            // A null shelf here asks the listener for a new shelf rather than an
                            // existing one.
                            this.changeListener.onShelfSelected(null);
                        }
                    }
                    return;
                default:
                    return;
            }
        } else if (2 < position) {
            position--;
            if (this.changeListener != null) {
                this.changeListener.onPositionClicked(position);
            }
        } else if (this.changeListener != null) {
            this.changeListener.onPositionClicked(position);
        }
    }

    public void setEditMode(int mode) {
        // The mode is stored before the visibility changes so the final notifyDataSetChanged
        // redraws rows with it; an unknown mode only stores and redraws.
        this.adapter.editMode = mode;
        switch (mode) {
            case 0:
                for (View view : this.hideableViews) {
                    view.setVisibility(0);
                }
                this.footerView.setVisibility(8);
                // Each known mode clears selections so check marks never carry over between modes.
                this.shelves.clearSelections();
                this.listView.setHeaderDividersEnabled(false);
                this.listView.setFooterDividersEnabled(false);
                this.titleView.setText(R.string.shelf_menu_change);
                break;
            case 1:
                for (View view : this.hideableViews) {
                    view.setVisibility(8);
                }
                this.footerView.setVisibility(8);
                this.shelves.clearSelections();
                this.listView.setHeaderDividersEnabled(false);
                this.listView.setFooterDividersEnabled(false);
                this.titleView.setText(R.string.shelf_select_shelf);
                break;
            case 4:
                for (View view : this.hideableViews) {
                    view.setVisibility(8);
                }
                // The footer and list dividers appear only in edit mode.
                this.footerView.setVisibility(0);
                this.shelves.clearSelections();
                this.listView.setHeaderDividersEnabled(true);
                this.listView.setFooterDividersEnabled(true);
                this.titleView.setText(R.string.shelf_menu_edit);
                break;
        }
        this.adapter.notifyDataSetChanged();
    }

    /**
     * Before the adapter exists the listener is dropped, not kept for later.
     */
    public void setOnRemovedShelfListener(BookshelfListAdapter.OnRemoveListener listener) {
        if (this.adapter != null) {
            this.adapter.removeListener = listener;
        }
    }

    public void setShelfChangeListListener(ShelfChangeListListener listener) {
        this.changeListener = listener;
    }
}
