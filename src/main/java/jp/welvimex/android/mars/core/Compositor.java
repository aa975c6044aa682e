package jp.welvimex.android.mars.core;

/**
 * 合成処理を行うクラスのインターフェース。
 */
public interface Compositor
{
  /**
   * 合成処理を行う。
   */
  void composite();

  /**
   * レイヤーを設定する。
   *
   * @param layer レイヤー
   */
  void setLayer(int layer);

  /**
   * 生成したリソースの解放を行う。
   */
  void destroy();
}
