package com.talbeza.android.sh_hanadan.bookshelf;

import android.widget.Checkable;

/**
 * One menu row: title, description, action and a checked state, which starts false.
 */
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
        setChecked(!this.checked);
    }
}
