/*
 * Reacts to each scroll of the series screen in two ways. Once the scroll position has moved at
 * least 30 pixels from fragment.scrollY, it refreshes cover visibility in whichever list is
 * showing and stores the new position there; toggleTabs resets that value to 0. Every event also
 * moves the footer by half the scroll distance and restarts a 50 ms FooterSlideRunnable, so the
 * footer settles only after scrolling pauses.
 */
package com.talbeza.android.sh_hanadan.series;

import android.os.Handler;
import android.view.View;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.view.CoverImageView;

/**
 * スクロールに合わせてカバー画像の表示とフッターの位置を更新するリスナー。
 */
public class FooterScrollListener implements CustomScrollView.ScrollListener {
    public final SeriesScreenFragment fragment;
    public final View footer;
    /**
     * Offset last applied in slideFooter, clamped to 0..footer height; FooterSlideRunnable reads
     * it to pick the rest position.
     */
    public int footerOffset;
    public Handler handler;
    public Runnable slideRunnable;

    public FooterScrollListener(SeriesScreenFragment fragment) {
        this.fragment = fragment;
        footer = fragment.rootView.findViewById(R.id.footer);
        footerOffset = 0;
        handler = new Handler();
        slideRunnable = new FooterSlideRunnable(this);
    }

    /**
     * @param x
     * @param y
     * @param oldX
     * @param oldY
     * @see CustomScrollView.ScrollListener
     */
    @Override
    public void onScrolled(int x, int y, int oldX, int oldY) {
        int dy = y - oldY;
        // Example: with scrollY 100, y 125 skips the refresh, while y 130 runs it and stores 130.
        if (Math.abs(y - fragment.scrollY) >= 30) {
            // A true value here means the volume list is showing, because the episode button is
            // enabled only while volumes are shown.
            boolean isPushedEpisodeTab = fragment.episodeListButton.isEnabled();
            if (isPushedEpisodeTab) {
                SeriesVolumeAdapter adapter = fragment.volumeFragment.adapter;
                // A child fragment that has no adapter yet is skipped.
                if (adapter != null) {
                    for (CoverImageView coverImageView : adapter.coverViews) {
                        SeriesVolumeAdapter.updateCoverVisibility(coverImageView, adapter.visibleRect, adapter.coverWidth);
                    }
                }
            } else {
                SeriesEpisodeAdapter adapter = fragment.episodeFragment.adapter;
                if (adapter != null) {
                    for (CoverImageView coverImageView : adapter.coverImageViews) {
                        SeriesEpisodeAdapter.updateImageVisibility(coverImageView, adapter.screenRect,
                                adapter.thumbnailHeight);
                    }
                }
            }
            fragment.scrollY = y;
        }
        slideFooter(dy);
    }

    /**
     * スクロール量の半分だけフッターをずらし、スクロール停止後の位置調整を予約する。
     * @param dy
     */
    public final void slideFooter(int dy) {
        if (this.footer.getVisibility() != View.VISIBLE) {
            return;
        }
        int headerHeight = this.footer.getMeasuredHeight();
        // Integer division halves dy toward zero: translation 40 with dy 25 gives 52, and with dy
        // -7 gives 37.
        this.footerOffset = (int) (this.footer.getTranslationY() + dy / 2);
        // Clamping to 0..measured height keeps the footer between its rest position and fully
        // pushed down.
        if (this.footerOffset > headerHeight) {
            this.footerOffset = headerHeight;
        } else if (this.footerOffset < 0) {
            this.footerOffset = 0;
        }
        this.footer.setTranslationY(this.footerOffset);
        // Dropping the pending runnable before reposting means it runs only 50 ms after the last
        // scroll event.
        this.handler.removeCallbacks(this.slideRunnable);
        this.handler.postDelayed(this.slideRunnable, 50);
    }
}
