/*
 * A menu entry holding a title, a description, a Checkable checked state that starts false, and an
 * action whose boolean result is passed back by MenuView.performAction.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.widget.Checkable;

public class MenuData implements Checkable {
    public String description;
    public OnActionListener actionListener;
    public boolean checked;
    public String title;

    public interface OnActionListener {
        boolean execute();
    }

    public MenuData(String title, String description, OnActionListener actionListener) {
        this.title = title;
        this.description = description;
        this.actionListener = actionListener;
        this.checked = false;
    }

    /** 本棚画面のメニュー項目: 実行後は常に処理済み(true)とする */
    public MenuData(String title, String description, final Runnable action) {
        // The Runnable is only called when execute runs, so a null action fails then with a
        // NullPointerException, not at construction.
        this(title, description, new OnActionListener() {
            @Override
            public boolean execute() {
                action.run();
                return true;
            }
        });
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public void toggle() {
        // Toggling goes through setChecked so any override of it also applies.
        setChecked(!this.checked);
    }
}
