package com.talbeza.netad;

/**
 * 広告リスナー
 */
public interface AdListener {

	/**
	 * 広告のロードが可能であればロードを開始する
	 * @return ロードを開始した場合に true
	 */
	public boolean canLoad();

	/**
	 *  広告のロードが完了した場合に呼び出される
	 *	@param adData 広告データ
	 */
	public void onAdFinished(final Ad adData);
	
	/**
	 * リフレッシュ間隔を取得
	 * @return リフレッシュ間隔（秒）
	 */
	public int getRefreshInterval();
	
	/**
	 * 広告の表示
	 * @param adData 広告データ
	 */
	public void showAd(final Ad adData);
}
