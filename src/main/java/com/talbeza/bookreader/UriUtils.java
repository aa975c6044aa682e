/*
 * Converts book location references between the forms the reader receives and the strings it uses
 * internally, and parses several location notations into MarsView containers. A reference of the
 * form "#epubcfi(...)" is returned by both converters with only its leading "#" removed. Otherwise
 * convertCgvUri percent-decodes the string, while convertMarsReference normalizes it through
 * java.net.URI and keeps either the whole URI or only its path. The char-index, spine-index and
 * page-rate parsers return null (or -1) on a malformed string instead of throwing. The spine-index
 * container parser is built on the page-number parser, and the class holds only string constants.
 */
package com.talbeza.bookreader;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;

import jp.welvimex.android.mars.core.MarsView;

/**
 * URIに関するユーティリティクラス
 */
public class UriUtils {

    /**
     * 非公開コンストラクタ
     */
    private UriUtils() {
    }

    /**
     * CG-Viewer用URI（EPUB CFI）を内部的に利用するURIへ変換する。
     *
     * @param reference CG-Viewer用URI
     * @return 内部的に利用するURI
     */
    @NonNull
    public static String convertCgvUri(@NonNull Uri reference) {
        // Example: "#epubcfi(/6/4)" gives "epubcfi(/6/4)". Any other reference is percent-decoded
        // as a whole, so "%20" becomes a space.
        String referenceString = reference.toString();
        if (referenceString.startsWith(FRAGMENT_MARK + EPUB_CFI_PREFIX)) {
            return referenceString.substring(FRAGMENT_MARK.length());
        } else {
            return Uri.decode(referenceString);
        }
    }

    /**
     * MARSに提供用URIのリファレンスを内部的に利用するURIへ変換する。
     *
     * @param reference MARSへ渡すreference
     * @return 以下のいずれか。
     *         - 引数がEPUB CFIの場合、EPUB CFI
     *         - ACS位置・ページレート以外のフラグメントを持つ場合、正規化したURIのパス
     *         - 上記以外の場合、正規化したURI文字列
     *         - 引数がnullまたは正規化に失敗した場合、null
     */
    @Nullable
    public static String convertMarsReference(@Nullable Uri reference) {
        if (reference == null) {
            return null;
        }

        String referenceString = reference.toString();
        // The CFI check runs before normalization, so a CFI string is never parsed by
        // java.net.URI.
        if (referenceString.startsWith(FRAGMENT_MARK + EPUB_CFI_PREFIX)) {
            return referenceString.substring(FRAGMENT_MARK.length());
        }

        // If the syntax is rejected, normalizeUri returns null and that null is passed straight to
        // the caller.
        Uri uri = normalizeUri(reference);
        if (uri == null) {
            return null;
        }
        // The fragment is read from the original reference, not the normalized one. A null
        // fragment, or one that starts with the ACS position or page rate mark (without "#"),
        // keeps the full normalized URI including its fragment. Any other fragment reduces the
        // result to the path, which drops the scheme, authority, query and fragment.
        String fragment = reference.getFragment();
        if (fragment == null || fragment.startsWith(UriUtils.ACS_POSITION_MARK)
                || fragment.startsWith(UriUtils.PAGE_RATE_MARK)) {
            return uri.toString();
        } else {
            return uri.getPath();
        }
    }

    /**
     * 文字数インデックス文字列を{@link MarsView.CharIndexContainer}に変換する。
     *
     * @param str 文字数オフセット文字列。"char-index(xx)"のように、"char-index("から始まり、")"で終わっていなければならない。
     * @return 文字数オフセット文字列から生成された{@code CharIndexContainer}
     *         （文字数インデックス文字列のフォーマットが誤っている場合{@code null}）
     */
    @Nullable
    public static MarsView.CharIndexContainer convertToCharIndexContainer(@NonNull String str) {
        if (!UriUtils.isCharIndex(str)) {
            return null;
        }
        // The body is the text between "char-index(" and the final ")". Example:
        // "char-index(4294967301)" gives "4294967301", and "char-index()" gives "", which
        // parseLong rejects, so the result is null.
        String body = str.substring(CHAR_INDEX_PREFIX.length(), str.length() - FRAGMENT_SUFFIX.length());
        try {
            // 上位32ビットがスパインインデックス、下位32ビットがスパイン内の文字インデックス
            long combinedIndex = Long.parseLong(body);
            // Worked example: 4294967301 = (1 << 32) + 5, so the spine index is 1 and the char
            // index is 5. A negative long makes the spine index negative. A low word with bit 31
            // set casts to a negative int. Both cases are rejected below, which limits each part
            // to 0..Integer.MAX_VALUE.
            int spineIndex = (int)(combinedIndex >> 32);
            int charIndexInSpine = (int)combinedIndex;
            if (spineIndex < 0 || charIndexInSpine < 0) {
                return null;
            }
            return new MarsView.CharIndexContainer(spineIndex, charIndexInSpine);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * スパインインデックス文字列を{@link  MarsView.CharIndexContainer}に変換する。
     *
     * @param str スパインインデックス文字列。"spine-index:xx"のように、"spine-index:"から始まっていなければならない。
     * @return スパインインデックス文字列から生成された{@code CharIndexContainer}
     *          （文字数インデックス文字列のフォーマットが誤っている場合{@code null}）
     */
    @Nullable
    public static MarsView.CharIndexContainer convertToCharIndexContainerFromSpineIndex(@NonNull String str) {
        int pageNumber = UriUtils.convertToPageNumberFromSpineIndex(str);
        if (pageNumber < 1) {
            return null;
        }

        // Page numbers start at 1 and spine indexes at 0, so "spine-index:3" gives spine 2 at
        // character 0.
        int spineIndex = pageNumber - 1;
        return new MarsView.CharIndexContainer(spineIndex, 0);
    }

    /**
     * (1~)スパインインデックスの文字列表現を、ページ番号（1～）に変換する。
     *
     * @param str スパインインデックス文字列。"spine-index:xx"のように、"spine-index:"から始まっていなければならない。
     * @return スパインインデックス文字列から生成されたページ番号
     *          （文字数インデックス文字列のフォーマットが誤っている場合-1）
     */
    public static int convertToPageNumberFromSpineIndex(@NonNull String str) {
        if (!UriUtils.isSpineIndex(str)) {
            return -1;
        }

        try {
            // The text after the prefix must be a positive int. "spine-index:0", negative values,
            // an empty suffix, non-numeric text and values beyond int range all give -1.
            int pageNumber = Integer.parseInt(str.substring(SPINE_INDEX_PREFIX.length()));
            return pageNumber > 0 ? pageNumber : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * ページレート文字列を{@link MarsView.RateInItemContainer}に変換する。
     *
     * @param str ページレート文字列。"xxxxxxxx.xml#-page-rate-0.5"のように、"#-page-rate-"を含んでいなければならない。
     * @return ページレート文字列から生成された{@code RateInItemContainer}
     * （ページレートが[0.0, 1.0)の範囲に含まれない場合や"#-page-rate-" より前にない場合{@code null}）
     */
    @Nullable
    public static MarsView.RateInItemContainer convertToRateInItemContainer(@NonNull String str) {
        // Only the first occurrence of "#-page-rate-" is used. An index below 1 covers both a
        // missing mark (-1) and a mark at position 0, so at least one character must come before
        // it.
        int pageRateMarkIndex = str.indexOf(PAGE_RATE_MARK_WITH_FRAGMENT_MARK);
        // "#-page-rate-"より前にfragment以外の文字列があるかチェック
        if (pageRateMarkIndex < 1) {
            return null;
        }

        // Example: "chap1.xml#-page-rate-0.5" gives fragment "chap1.xml" and rateString "0.5".
        String fragment = str.substring(0, pageRateMarkIndex);
        String rateString = str.substring(pageRateMarkIndex + PAGE_RATE_MARK_WITH_FRAGMENT_MARK.length());
        try {
            float rate = Float.parseFloat(rateString);
            // The rate must lie in [0.0, 1.0), so exactly 1.0 is rejected.
            if (rate < 0.0f || rate >= 1.0f) {
                return null;
            }
            return new MarsView.RateInItemContainer(fragment, rate);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * fragmentがACS位置マークを含むかどうか
     *
     * @param fragment fragment
     * @return fragmentがACS位置マークを含むかどうか
     */
    public static boolean isAcsPosition(@NonNull String fragment) {
        // The match needs the leading "#" and may occur anywhere in the string.
        // convertMarsReference, by contrast, tests the mark without "#" at the start of the
        // fragment.
        return fragment.contains(ACS_POSITION_MARK_WITH_FRAGMENT_MARK);
    }

    /**
     * 文字数オフセットのフォーマットかどうかを判定する。
     * "char-index("から始まり、")"で終わっていれば文字数オフセットとみなす。
     *
     * @param str 判定対象の文字列
     * @return 文字数オフセットのフォーマットであるなら{@code true}
     */
    public static boolean isCharIndex(@NonNull String str) {
        // Only the outer shape is checked here. convertToCharIndexContainer validates the
        // contents.
        return str.startsWith(UriUtils.CHAR_INDEX_PREFIX) && str.endsWith(UriUtils.FRAGMENT_SUFFIX);
    }

    /**
     * fragmentがページレートを含むかどうか
     *
     * @param fragment fragment
     * @return fragmentがページレートを含むかどうか
     */
    public static boolean isPageRate(@NonNull String fragment) {
        return fragment.contains(PAGE_RATE_MARK_WITH_FRAGMENT_MARK);
    }

    /**
     * スパインインデックスのフォーマットかどうかを判定する。
     * "spine-index:"から始まっていればスパインインデックスとみなす。
     * ページ番号（1～）とは別物なので注意。
     *
     * @param str 判定対象の文字列
     * @return スパインインデックスのフォーマットであるなら{@code true}
     */
    public static boolean isSpineIndex(@NonNull String str) {
        // Only the prefix is checked, so "spine-index:abc" passes here and fails later in parsing.
        return str.startsWith(SPINE_INDEX_PREFIX);
    }

    /**
     * 引数に与えられたURIを正規化したものを返す
     *
     * @param uri 正規化対象のURI
     * @return 正規化を行ったURIあるいはnull(引数にnullが与えられた場合や解析に失敗した場合)
     */
    @Nullable
    public static Uri normalizeUri(@Nullable Uri uri) {
        if (uri == null)
            return null;
        URI u;
        try {
            // java.net.URI is stricter than android.net.Uri, so a string Uri accepted, such as one
            // with an unescaped space, can fail here and yield null.
            u = new URI(uri.toString());
        } catch (URISyntaxException e) {
            return null;
        }
        // normalize removes "." and ".." segments, for example "a/./b/../c" becomes "a/c".
        // toASCIIString then percent-encodes any non-ASCII characters before the result is parsed
        // back into a Uri.
        URI normalizedUri = u.normalize();
        return Uri.parse(normalizedUri.toASCIIString());
    }

    /**
     * スパインインデックス表記の接頭辞
     */
    private static final String SPINE_INDEX_PREFIX = "spine-index:";

    /**
     * 文字数オフセットの接頭辞
     */
    private static final String CHAR_INDEX_PREFIX = "char-index(";

    /**
     * EPUB CFIの接頭辞
     */
    private static final String EPUB_CFI_PREFIX = "epubcfi(";

    /**
     * 文字数オフセットの接尾辞
     */
    private static final String FRAGMENT_SUFFIX = ")";

    /**
     * ACS位置を示すフラグメントに含まれるマーク
     */
    private static final String ACS_POSITION_MARK = "-acs-position-";

    /**
     * ページレートを表すフラグメントに含まれるマーク
     */
    private static final String PAGE_RATE_MARK = "-page-rate-";

    /**
     * フラグメントであることを表すマーク。
     */
    private static final String FRAGMENT_MARK = "#";

    /**
     * ACS位置指定を表すフラグメント文字列
     * "#-acs-position-"と同じ値。
     */
    private static final String ACS_POSITION_MARK_WITH_FRAGMENT_MARK = FRAGMENT_MARK + ACS_POSITION_MARK;

    /**
     * ページレート指定を表すフラグメント文字列。
     * "#-page-rate-"と同じ値。
     */
    private static final String PAGE_RATE_MARK_WITH_FRAGMENT_MARK = FRAGMENT_MARK + PAGE_RATE_MARK;
}
