package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * ネイティブのエンジンを初期化するときの、総称フォントごとのフォントファミリー名。
 * 空文字列はエンジンの既定のフォントを表す。
 * <p>
 * a: standard、b: serif、c: sans-serif、d: cursive、e: fantasy、f: fixed、
 * g: 縦書き用のフォントも登録するかどうか。
 */
public class MarsInitParams {

    /** 初期化パラメータを組み立てる。d は {@link MarsInitParams#g} にあたる。 */
    public static class Builder {
        @NonNull public String a = "";
        @NonNull public String b = "";
        @NonNull public String c = "";
        public boolean d;
    }

    @NonNull public String a = "";
    @NonNull public String b = "";
    @NonNull public String c = "";
    @NonNull public String d = "";
    @NonNull public String e = "";
    @NonNull public String f = "";
    public boolean g;

    /**
     * builder が null のときは既定値のまま。
     */
    public MarsInitParams(@Nullable Builder builder) {
        if (builder != null) {
            a = builder.a;
            b = builder.b;
            c = builder.c;
            g = builder.d;
        }
    }
}
