/*
 * Holds one history record: page index, scroll offset and move type.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

public class MGLinkHistory {

	public int pageIndex;
	public int scrollOffset;
	/**
	 * 0: ページ遷移, 1: リンクによるジャンプ
	 */
	public int type;

}
