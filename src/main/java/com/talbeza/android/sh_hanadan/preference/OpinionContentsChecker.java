package com.talbeza.android.sh_hanadan.preference;

/**
 * 意見内容をチェックするためのクラスです。
 * 入力された件名や本文など内容のチェックをするためのクラスです。
 * 本クラスを継承して、処理するものとします。
 */
public abstract class OpinionContentsChecker {
  public int errorMessageId;
  public OpinionContentsChecker.Result result;

  /**
   * 内容をチェックし、その結果をインスタンス変数に保持します
   * @param str チェックする内容
   */
  public OpinionContentsChecker(String str) {
    // check() runs inside this constructor, before any subclass field initializers, so check()
    // must rely only on its argument and on fields of this base class.
    this.result = this.check(str);
  }

  /**
   * 意見箱の内容を正しいか判定します
   * @param str 判定する内容
   * @return OKAY:正しい ERROR:正しくない
   */
  public abstract OpinionContentsChecker.Result check(String str);

  public enum Result {
    OKAY,
    ERROR;

    private Result() {
    }
  }
}
