/*
 * Shows a dialog for writing a bookmark memo. When adding, the memo is pre-filled with a page
 * label; when editing, it holds the existing memo. The constructor stores the mode, position and
 * page, and onCreate fills the views from them. onClick copies the typed text into the held item
 * and passes it to saveListener, whose result decides whether the dialog closes. saveListener must
 * be set before the save button is pressed.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * しおりメモ編集ダイアログ
 */
public class BookMarkEditMemo extends Dialog implements View.OnClickListener {

    public EditText memoEditText; // メモ
    public Button saveButton;    // 保存ボタン

    /**
     * Built in the constructor as a new BookMarkListItem from the passed one, so the typed memo is
     * written to this object, and the listener receives this object rather than the caller's.
     */
    public final BookMarkListItem item;              // しおりリストアイテムクラス
    /**
     * Used only in edit mode, where it is passed to onBookmarkSaveAtPosition to say which entry is
     * replaced.
     */
    public int position = -1;                        // リスト位置情報
    public boolean addMode = false;                  // 追加モード
    public OnBookmarkSaveListener saveListener = null;
    /**
     * Stays -1 unless the dialog is opened in add mode.
     */
    public int pageNumber = -1;                      // ページ番号

    public BookMarkEditMemo(final Context context, final BookMarkListItem item, final int position, final int pageNumber,
            final boolean addMode) {
        super(context, android.R.style.Theme_Holo_Light_NoActionBar);
        this.addMode = addMode;
        if (addMode) {
            // Only the last three digits are kept; for example, 1234 becomes 234.
            this.pageNumber = pageNumber % 1000;
        }
        // コピーを内部で保持
        this.item = new BookMarkListItem(item);
        MGDialogManager.trackDialog(this, context);
        this.position = position;
        MGDialogManager.trackDialog(this, context);
    }

    /**
     * ボタンのクリック挙動
     */
    @Override
    public void onClick(final View v) {
        if (v == null) {
            this.dismiss();
        } else if (v == this.saveButton) {
            // 保存ボタンの処理
            this.item.description = this.memoEditText.getText().toString();
            // In add mode the item is saved as a new bookmark; otherwise it replaces the entry at
            // position. A false result leaves the dialog open with the typed text intact.
            boolean isOk = addMode ? saveListener.onBookmarkSave(this.item) :  saveListener.onBookmarkSaveAtPosition(
                    this.item, position);
            if (isOk) {
                this.dismiss();  // 保存成功時はダイアログを閉じる
            }
        } else if (v == null) {
            this.memoEditText.setText(null);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bookmark_memo_edit);

        // 保存ボタンがある場合
        this.saveButton = findViewById(R.id.bookmarkmemo_button_save);
        this.saveButton.setOnClickListener(this);

        // メモ編集が存在する場合
        this.memoEditText = findViewById(R.id.bookmarkmemo_edittext_memo);

        final TextView title = findViewById(android.R.id.title);
        if (this.addMode) {
            // そのページの通常しおりの追加なので、メモにはページ情報を入れておく
            final String pageText = Integer.toString(this.pageNumber);
            final StringBuilder fullWidthPage = new StringBuilder(pageText);
            // 半角数字を全角数字に変換する
            for (int idx = 0; idx < pageText.length(); idx++) {
                final char ch = pageText.charAt(idx);
                if (ch >= '0' && ch <= '9') {
                    // Moves an ASCII digit to its full-width form by its offset from U+FF10, so
                    // page 234 is shown as ２３４; any other character stays as it is.
                    fullWidthPage.setCharAt(idx, (char) (ch - '0' + '\uFF10'));
                }
            }
            // The memo starts as the reader_bookmark string followed directly by the full-width
            // page number.
            this.memoEditText.setText(getContext().getString(R.string.reader_bookmark) +
                    fullWidthPage.toString());
            // 保存ボタン
            this.saveButton.setText(getContext().getResources().getString(R.string.bookmark_save));
            // タイトル
            title.setText(getContext().getResources().getString(R.string.bookmark_add_bookmark));

        } else {
            // メモにしおりメモを入れておく
            this.memoEditText.setText(this.item.description);
            // 編集ボタン
            this.saveButton.setText(getContext().getResources().getString(R.string.bookmark_done));
            // タイトル
            title.setText(getContext().getResources().getString(R.string.bookmark_edit_bookmark));

        }
        // ソフトキーボード表示時に
        // 消えてはいけない部分を含むように表示の位置を決定する
        Window win = this.getWindow();
        // Resizes the window when the keyboard appears so the save button stays reachable, and
        // keeps the keyboard hidden when the dialog first opens.
        win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // ダイアログの外側をタッチするとダイアログが閉じるようにする
        this.setCanceledOnTouchOutside(true);
    }
}
