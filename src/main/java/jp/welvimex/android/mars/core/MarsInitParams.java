package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;

/**
 * ネイティブのエンジンを初期化するときの、総称フォントごとのフォントファミリー名。
 * 空文字列はエンジンの既定のフォントを表す。
 */
public class MarsInitParams {
    @NonNull public String standardFontFamily = "";
    @NonNull public String serifFontFamily = "";
    @NonNull public String sansSerifFontFamily = "";
    @NonNull public String cursiveFontFamily = "";
    @NonNull public String fantasyFontFamily = "";
    @NonNull public String fixedFontFamily = "";
}
