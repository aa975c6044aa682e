/*
 * Shows a content's index entries in a single-choice list and reports the tapped entry through
 * adoptionListener before dismissing. The constructor builds the adapter around bookmarkItems.
 * onCreate lets listCreater fill that same list and then refreshes the adapter, so entries appear
 * only once the dialog is created. Key handling passes back and volume keys on to Dialog and
 * swallows all others.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.util.WindowUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the index entries of a content.
 */
public class IndexDialog extends Dialog {
    public interface OnDoneIndexAdoptionListener {
        public void onIndexAdopted(BookMarkListItem indexItem);
    }

    public interface IndexListCreater {
        public void populateBookmarks(IndexDialog dialog, List<BookMarkListItem> items);
    }

    public final MGOnlineContentsListItem contentsItem;
    public final BookInfoUtils.Category   category;
    public final ArrayList<BookMarkListItem> bookmarkItems;
    public ListView                       indexList;
    public OnDoneIndexAdoptionListener    adoptionListener = null;
    public final BookMarkListAdapter      adapter;
    public final IndexListCreater         listCreater;
    /**
     * Key code of the last first-press ACTION_DOWN, reset to -1 when the matching key is released;
     * it starts at 0.
     */
    public int                            lastKeyCode;

    public final SyncManager syncManager;

    /**
     * Uses a full-screen Holo Light theme without an action bar and registers the dialog with
     * MGDialogManager. The adapter holds the live bookmarkItems list, so later additions appear
     * after notifyDataSetChanged.
     */
    public IndexDialog(Context context,  MGOnlineContentsListItem contentsItem,
                       final IndexListCreater listCreater, final SyncManager syncManager) {
        super(context, android.R.style.Theme_Holo_Light_NoActionBar);
        this.contentsItem = contentsItem;
        this.category = BookInfoUtils.getCategory(contentsItem);
        this.listCreater = listCreater;
        bookmarkItems = new ArrayList<BookMarkListItem>();
        this.syncManager     = syncManager;
        adapter = new BookMarkListAdapter(
                context, 2, category,
            R.layout.index_listitem, bookmarkItems, syncManager);
        MGDialogManager.trackDialog(this, context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.index_dialog);
        // For the CONTENTS reader menu type the title becomes reader_contents; otherwise the
        // layout's title stays.
        if (ViewerUtil.getReaderMenuType(contentsItem) == ViewerUtil.ReaderMenuType.CONTENTS) {
            ((TextView)findViewById(R.id.index_title)).setText(R.string.reader_contents);
        }
        indexList = this.findViewById(R.id.index_list);
        indexList.setAdapter(adapter);
        indexList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        indexList.setOnItemClickListener(itemClickListener);
        indexList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        adapter.clearSelection();

        // Must follow setAdapter, because the creator fills the list the adapter already holds and
        // notifyDataSetChanged makes the ListView show it.
        listCreater.populateBookmarks(this, bookmarkItems);
        adapter.notifyDataSetChanged();
        adapter.selectionMode = false;
        WindowUtil.applyWindowSettings(this.getWindow(), true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handed to Dialog on both down and up so its default back handling still runs,
        // while the event is always reported as consumed.
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyDown(keyCode, event);
            return true;
        }
        // キーイベントの保持
        if (event != null) {
            int retCount = event.getRepeatCount();
            // Repeats and non-down actions are ignored, so only the first press of a key is
            // recorded.
            if ((retCount == 0) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
                lastKeyCode = keyCode;
            }
        }

        // Volume keys go to Dialog so they can still change the volume; every other key is
        // consumed here.
        if ((KeyEvent.KEYCODE_VOLUME_DOWN == keyCode) || (KeyEvent.KEYCODE_VOLUME_UP == keyCode)) {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    // press and release
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            super.onKeyUp(keyCode, event);
            return true;
        }
        if ((-1 != lastKeyCode) && (keyCode == lastKeyCode) && (event.getAction() == KeyEvent.ACTION_UP)) {
            lastKeyCode = -1;
        }
        return true;
    }

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The listener is optional and the dialog closes on every tap either way; position
            // indexes bookmarkItems directly.
            if (adoptionListener != null) {
                adoptionListener.onIndexAdopted(bookmarkItems.get(position));
            }
            dismiss();
        }
    };

}
