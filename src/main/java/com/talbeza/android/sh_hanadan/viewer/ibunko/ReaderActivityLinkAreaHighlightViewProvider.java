/*
 * Gives the book view overlay views for link areas and shows or hides them. Each area gets a new
 * View built on the activity's context, and the start and stop calls only switch the visibility of
 * the views they receive.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.LinkAreaHighlightViewProvider;
import com.talbeza.bookreader.LinkHighlightArea;

public class ReaderActivityLinkAreaHighlightViewProvider implements LinkAreaHighlightViewProvider {
    public final ReaderActivity activity;

    public ReaderActivityLinkAreaHighlightViewProvider(ReaderActivity readerActivity) {
        this.activity = readerActivity;
    }

    /**
     * Each link area gets a plain overlay in the link highlight colour.
     */
    @Nullable
    @Override // com.talbeza.bookreader.LinkAreaHighlightViewProvider
    public View createLinkAreaHighlightView(@NonNull LinkHighlightArea linkHighlightArea) {
        View view = new View(this.activity.context);
        // Android reads this int as ARGB: alpha 0x40 out of 0xFF over pure blue, so the page stays
        // readable under the overlay.
        view.setBackgroundColor(0x400000FF);
        return view;
    }

    @Override // com.talbeza.bookreader.LinkAreaHighlightViewProvider
    public void startAnimation(@NonNull View[] linkHighlightViews) {
        for (View view : linkHighlightViews) {
            // No real animation runs here; starting just makes each given view visible.
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override // com.talbeza.bookreader.LinkAreaHighlightViewProvider
    public void stopAnimation(@NonNull View[] linkHighlightViews) {
        for (View view : linkHighlightViews) {
            // GONE, unlike INVISIBLE, also takes the views out of layout.
            view.setVisibility(View.GONE);
        }
    }
}
