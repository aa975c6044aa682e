/*
 * A dialog-like layout for naming a bookshelf, with a title, name and description fields, and
 * create and done buttons, all of which click into onClick. A click trims trailing spaces, tabs
 * and newlines from the name and requires it to be non-empty and at most 64 bytes, and requires
 * the description to be at most 128 bytes. The first failing check shows a toast and focuses that
 * field. Otherwise both values are written into the bookshelf field, which the caller must set
 * first, and handed to the edit listener.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookshelfEditView extends LinearLayout implements View.OnClickListener {

    public interface OnEditListener {
        /**
         * The boolean result is ignored by onClick, and isNew is true only for the create button.
         */
        boolean onEdit(Bookshelf bookshelf, boolean isNew);
    }
    public final TextView titleView;
    public final EditText nameEdit;
    public final EditText descriptionEdit;
    public final Button createButton;
    public final Button doneButton;
    public Bookshelf bookshelf;
    public OnEditListener editListener;
    public Toast toast;

    /**
     * Cancelling the previous toast first keeps rapid repeated errors from queuing up; duration 0
     * is Toast.LENGTH_SHORT.
     */
    public final void showToast(int resId) {
        if (this.toast != null) {
            this.toast.cancel();
        }
        this.toast = Toast.makeText(getContext(), resId, 0);
        this.toast.show();
    }

    public BookshelfEditView(Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService("layout_inflater")).inflate(R.layout.shelf_edit_view, this);
        this.titleView = (TextView) findViewById(R.id.shelf_edit_view_title);
        this.nameEdit = (EditText) findViewById(R.id.shelf_edit_name);
        this.descriptionEdit = (EditText) findViewById(R.id.shelf_edit_description);
        this.createButton = (Button) findViewById(R.id.shelf_edit_create);
        this.createButton.setOnClickListener(this);
        this.doneButton = (Button) findViewById(R.id.shelf_edit_done);
        this.doneButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String name = this.nameEdit.getText().toString();
        // Strip trailing whitespace from the name
        Matcher m = Pattern.compile("^(.*?)[ \t\n]*$").matcher(name);
        // An empty or all-whitespace field matches with an empty group. A name with an embedded
        // newline does not match, because . stops at newlines. In that case name stays exactly as
        // typed.
        if (m.find()) {
            name = m.group(1);
        }
        if (name.length() == 0) {
            showToast(R.string.shelf_msg_no_name);
            this.nameEdit.requestFocus();
        } else if (name.getBytes().length > 64) {
            showToast(R.string.shelf_msg_name_too_long);
            this.nameEdit.requestFocus();
        } else {
            // The description is neither trimmed nor required, so an empty description passes.
            String description = this.descriptionEdit.getText().toString();
            if (description.getBytes().length > 128) {
                showToast(R.string.shelf_msg_desc_too_long);
                this.descriptionEdit.requestFocus();
                return;
            }
            // Validation runs before the button is identified, so both buttons share the same
            // checks and messages.
            switch (v.getId()) {
                case R.id.shelf_edit_create:
                    // The shelf is mutated in place before the listener runs, so the values stick
                    // even when no listener is set.
                    this.bookshelf.title = name;
                    this.bookshelf.category = description;
                    if (this.editListener != null) {
                        this.editListener.onEdit(this.bookshelf, true);
                        return;
                    }
                    return;
                case R.id.shelf_edit_done:
                    this.bookshelf.title = name;
                    this.bookshelf.category = description;
                    if (this.editListener != null) {
                        this.editListener.onEdit(this.bookshelf, false);
                        return;
                    }
                    return;
                // A click from any other view passes validation but writes nothing.
                default:
                    return;
            }
        }
    }

    public void setOnEditListener(OnEditListener listener) {
        this.editListener = listener;
    }
}
