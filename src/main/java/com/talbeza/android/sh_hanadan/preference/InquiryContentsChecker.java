package com.talbeza.android.sh_hanadan.preference;

/**
 * ある文字列の種類や文字数などの内容から、プログラムとして正しいかどうかをチェックするクラス。
 *
 */
public abstract class InquiryContentsChecker {
    /** エラーの結果に対応する文字列リソースID */
    public int errorResId;
    
    /** データチェック結果。外部から取得できるようにpublicにしておく */
    public Result result;

    /* Resultの定義 */
    public static enum Result {
        OKAY,
        ERROR
    }
    
    /**
     * 文字列の内容のチェック処理。
     * ERRORでチェック結果を返す場合、errorResIdに適切なエラーメッセージのリソースIDを格納する。
     *
     * @param contents 入力欄などで取得された文字列
     * @return データチェック結果
     */
    public abstract Result check(String contents);

    /**
     * コンストラクタ。
     * インスタンスの作成と同時にチェックも行う。
     * @param contents 入力欄から取得したままの文字列
     */
    public InquiryContentsChecker(String contents) {
        // check runs inside the superclass constructor, before subclass field initializers run.
        // errorResId only has meaning when result is ERROR.
        result = check(contents);
    }
    
}
