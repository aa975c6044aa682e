/*
 * Callbacks reporting whether a page finished drawing or missed its drawing in time.
 */
package com.talbeza.bookreader;

/**
 * ページの描画の完了を受け取る。
 */
public interface DrawListener {
    void onPageDrawFinished();

    /** 描画が間に合わなかった */
    void onPageDrawMiss();
}
