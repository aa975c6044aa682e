/*
 * Represents an EPUB position as a spine item only: the CFI step /6/n names spine item n/2−1, so
 * index 0 is written epubcfi(/6/2). matches parses a CFI string into that index and remembers the
 * result per string in a static map shared by all instances.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.welvimex.android.chogazo.core.Cfi;

/**
 * EPUBに対するCFIを表現するクラス.
 *
 * 本実装では、CFIのうちspineのアイテム位置だけを扱う。
 */
public class EpubCfi implements Cfi {

    // CFIパターン
    public static final Pattern cfiPattern = Pattern.compile("^epubcfi\\(/6/([1-9]\\d*)");

    // CFI文字列ごとのspineインデックス
    public static final HashMap<String, Integer> indexCache = new HashMap<>();

    public final String cfi;

    public final int index;

    public EpubCfi(int index) {
        this.index = index;
        cfi = "epubcfi(/6/" + (index + 1) * 2 + ")";
    }

    /**
     * CFIにマッチするかを判定する。
     *
     * @param path 対象のCFI評価位置
     * @return マッチしたか
     */
    @Override
    public boolean matches(@NonNull String path) {
        Integer specIndex = indexCache.get(path);
        if (specIndex == null) {
            Matcher matcher = cfiPattern.matcher(path);
            if (matcher.find()) {
                try {
                    int matchIndex = Integer.parseInt(matcher.group(1));
                    // Only even steps of 2 or more are spine items; for example, epubcfi(/6/4!/4)
                    // gives index 1. Odd steps, and numbers too long for an int, are stored as -1,
                    // which never equals an index of 0 or more.
                    if (matchIndex >= 2 && matchIndex % 2 != 1) {
                        specIndex = matchIndex / 2 - 1;
                    } else {
                        specIndex = -1;
                    }
                } catch (NumberFormatException e) {
                    specIndex = -1;
                }
            } else {
                specIndex = -1;
            }
            indexCache.put(path, specIndex);
        }
        return index == specIndex;
    }

    /**
     * CFI文字列を返す。
     *
     * @return CFI文字列
     */
    @NonNull
    @Override
    public String get() {
        return cfi;
    }
}
