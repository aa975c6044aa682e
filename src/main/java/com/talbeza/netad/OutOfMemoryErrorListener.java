package com.talbeza.netad;

/**
 * 広告の取得・表示中にメモリが不足したことを受け取るリスナ
 */
public interface OutOfMemoryErrorListener {

	/**
	 * OutOfMemoryErrorが発生した
	 */
	void onOutOfMemoryError();
}
