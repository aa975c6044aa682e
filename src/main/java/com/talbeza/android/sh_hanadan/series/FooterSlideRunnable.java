/*
 * Runs once scrolling has paused and snaps a partly moved footer to its nearest rest position,
 * using the offset kept by FooterScrollListener.
 */
package com.talbeza.android.sh_hanadan.series;

/**
 * スクロール停止後にフッターを表示位置か非表示位置へアニメーションさせるRunnable。
 */
public class FooterSlideRunnable implements Runnable {
    // 参照用のFooterScrollListener。
    public final FooterScrollListener listener;

    public FooterSlideRunnable(FooterScrollListener listener) {
        this.listener = listener;
    }

    /**
     * フッターのずれが高さの半分未満なら表示位置へ、半分以上なら非表示位置へ移動する。
     */
    @Override
    public void run() {
        int headerHeight = this.listener.footer.getMeasuredHeight();
        // With height 120, offset 59 animates back to 0 and offset 60 slides down to 120; offsets
        // of exactly 0 or 120 are already at rest and are left alone.
        if (this.listener.footerOffset > 0 && this.listener.footerOffset < headerHeight / 2) {
            // Cancelling first stops an earlier snap animation from running against the new one.
            this.listener.footer.animate().cancel();
            this.listener.footer.animate().translationY(0.0f).setDuration(200);
        } else if (headerHeight / 2 <= this.listener.footerOffset
                && this.listener.footerOffset < headerHeight) {
            this.listener.footer.animate().cancel();
            this.listener.footer.animate().translationY(headerHeight).setDuration(200);
        }
    }
}
