/*
 * Reports which rows of the list are on screen, so the adapter can size and trim its cover cache.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

/**
 * for BookListView
 */
public interface BookListStatusListener {

	/**
	 * @return 開始リスト番号（スクロールしたことによって対象となる番号は異なる）
	 */
	public int getFirstVisiblePosition();
	
	/**
	 * @return 表示対象となるアイテムの数（常に一定ではない）
	 */
	public int getVisibleItemCount();

	public boolean isPositionVisible(int position);
}
