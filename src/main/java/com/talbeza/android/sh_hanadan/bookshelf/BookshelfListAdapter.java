/*
 * Presents the "my shelf" entries of a BookshelfArray as list rows, drawing each row's name,
 * description and mode-specific controls. editMode 0 shows only the forward arrow and 1 hides
 * every control. In mode 4 a check icon toggles the shelf's selected flag, and the row then shows
 * a delete button when selected or a drag handle when not. Deleting removes the shelf from the
 * underlying list under the BookshelfDB write lock, deletes its contents and saves the list. It
 * then notifies change observers and the remove listener and redraws.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class BookshelfListAdapter extends BaseAdapter {
    /**
     * Only 0, 1 and 4 are handled in getView; any other value leaves a recycled row's visibilities
     * as they were.
     */
    public int editMode = 0;
    public final int layoutResId;
    public OnRemoveListener removeListener;
    public final BookshelfArray shelves;
    public final LayoutInflater inflater;

    public interface OnRemoveListener {
        void onRemoved(int position);
    }

    public BookshelfListAdapter(Context context, int resId, BookshelfArray shelves) {
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        this.layoutResId = resId;
        this.shelves = shelves;
    }

    @Override
    public int getCount() {
        return this.shelves.getMyShelfCount();
    }

    @Override
    public Object getItem(int position) {
        return this.shelves.getShelf(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they shift after a deletion and are not stable.
        return (long) position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View v = view;
        if (v == null) {
            v = this.inflater.inflate(this.layoutResId, null);
        }
        ImageView checkIcon = (ImageView) v.findViewById(R.id.shelf_check_icon);
        TextView nameView = (TextView) v.findViewById(R.id.shelf_name);
        TextView descriptionView = (TextView) v.findViewById(R.id.shelf_description);
        ImageView nextIcon = (ImageView) v.findViewById(R.id.shelf_right_arrow);
        ImageView dragImage = (ImageView) v.findViewById(R.id.shelf_move_image);
        Button deleteButton = (Button) v.findViewById(R.id.shelf_delete);
        // Listeners are rebuilt on every getView because they capture position; a recycled row
        // would otherwise act on the shelf it showed before.
        checkIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // XOR with true flips the flag, and the redraw swaps the icon and the delete or
                // drag control.
                BookshelfListAdapter.this.shelves.getShelf(position).selected ^= true;
                BookshelfListAdapter.this.notifyDataSetChanged();
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BookshelfArray shelfArray = BookshelfListAdapter.this.shelves;
                // Adapter positions are offset by two in the underlying shelf list
                Bookshelf removed = shelfArray.shelves.get(position + 2);
                BookshelfDB db = BookshelfDB.getInstance();
                ArrayList<Bookshelf> list = shelfArray.shelves;
                ReentrantReadWriteLock.WriteLock writeLock = BookshelfDB.writeLock;
                // List removal, content deletion and saving happen under one write lock, so
                // readers never see the list and the saved state disagree. The lock is released in
                // finally even if deletion throws.
                writeLock.lock();
                try {
                    list.remove(removed);
                    BookshelfDB.databaseManager.deleteBookshelfContents(removed.getUuid());
                    db.saveShelves(list);
                } finally {
                    writeLock.unlock();
                }
                // Observers are notified only after unlocking, so they can take the lock
                // themselves.
                db.changeObservable.notifyChanged();
                if (BookshelfListAdapter.this.removeListener != null) {
                    // The listener receives the index in the underlying list, not the adapter
                    // position: row 0 reports 2.
                    BookshelfListAdapter.this.removeListener.onRemoved(position + 2);
                }
                BookshelfListAdapter.this.notifyDataSetChanged();
            }
        });
        Bookshelf shelf = this.shelves.getShelf(position);
        nameView.setText(shelf.title);
        descriptionView.setText(shelf.category);
        // Visibility 8 is View.GONE and 0 is View.VISIBLE.
        switch (this.editMode) {
            case 0:
                checkIcon.setVisibility(8);
                nextIcon.setVisibility(0);
                dragImage.setVisibility(8);
                deleteButton.setVisibility(8);
                break;
            case 1:
                checkIcon.setVisibility(8);
                nextIcon.setVisibility(8);
                dragImage.setVisibility(8);
                deleteButton.setVisibility(8);
                break;
            case 4:
                checkIcon.setVisibility(0);
                // Unselected rows show the horizontal icon and drag handle; selected rows show the
                // vertical icon and the delete button instead.
                if (!shelf.selected) {
                    checkIcon.setBackgroundResource(R.drawable.option_shelf_del_land);
                    deleteButton.setVisibility(8);
                    dragImage.setVisibility(0);
                } else {
                    checkIcon.setBackgroundResource(R.drawable.option_shelf_del_vert);
                    deleteButton.setVisibility(0);
                    dragImage.setVisibility(8);
                }
                nextIcon.setVisibility(8);
                break;
        }
        return v;
    }
}
