/*
 * Turns a JSON page-count cache string back into PageCountCache objects, and checks whether a
 * stored string carries the version this code writes. decode(String) parses the text and hands the
 * root object to the private decode. That method walks the "pagecache" array and passes each
 * object to optPageCountCache, silently dropping entries that fail validation. Missing keys take
 * the DEFAULT_ values, while unknown enum strings, non-positive sizes or a missing page-number
 * array reject the entry. decode itself never reads the version key; that check is left to
 * hasApplicableCacheVersion, and CacheEncoder writes the same format using these constants.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.util.PathUtils2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.welvimex.android.mars.core.AuxiliaryPresentationType;
import jp.welvimex.android.mars.core.PageCountCache;
import jp.welvimex.android.mars.core.ScreenOrientation;
import jp.welvimex.android.mars.core.SynthesisType;
import jp.welvimex.android.mars.core.setting.FontFamily;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor blocks instances.
 */
public class CacheDecoder {

    /** キャッシュのバージョン */
    public static final int CACHE_VERSION = 105;

    /**
     * Top-level keys: "version" holds the CACHE_VERSION written by CacheEncoder, and "pagecache"
     * holds the array of per-layout entries.
     */
    public static final String KEY_NAME_CACHE_VERSION = "version";
    public static final String KEY_NAME_PAGE_CACHE = "pagecache";

    /**
     * Short keys inside each entry object, shared with CacheEncoder. Renaming one changes the
     * stored format, so older strings then fall back to the default or are rejected for that
     * field.
     */
    public static final String KEY_NAME_CACHE_ROOT_FILE_INDEX = "rfi";
    public static final String KEY_NAME_CACHE_NON_LINEAR_MODE = "nlm";
    public static final String KEY_NAME_CACHE_WIDTH = "width";
    public static final String KEY_NAME_CACHE_HEIGHT = "height";
    public static final String KEY_NAME_CACHE_INTERPAGE_SPACE = "is";
    public static final String KEY_NAME_CACHE_DEVICE_ORIENTATION = "do";
    public static final String KEY_NAME_CACHE_TWO_PAGE_SPREAD = "tps";
    public static final String KEY_NAME_CACHE_SYNTHESIS_TYPE = "st";
    public static final String KEY_NAME_CACHE_FONT_SIZE = "fs";
    public static final String KEY_NAME_CACHE_FONT_FAMILY = "ff";
    public static final String KEY_NAME_CACHE_LINE_HEIGHT = "lh";
    public static final String KEY_NAME_CACHE_USING_RUBY = "ruby";
    public static final String KEY_NAME_CACHE_MARGIN_TOP = "mt";
    public static final String KEY_NAME_CACHE_MARGIN_BOTTOM = "mb";
    public static final String KEY_NAME_CACHE_MARGIN_LEFT = "ml";
    public static final String KEY_NAME_CACHE_MARGIN_RIGHT = "mr";
    public static final String KEY_NAME_CACHE_USER_STYLE = "uss";
    /**
     * Holds the page-count array. It is the only entry key with no default, and an entry without
     * it is discarded.
     */
    public static final String KEY_NAME_CACHE_PAGE_NUMBER = "pn";

    /**
     * String forms of the enum values. optPageCountCache maps each back to its enum and rejects
     * any other string, while CacheEncoder maps the enums onto the same strings.
     */
    public static final String VALUE_NON_LINEAR_MODE_HIDDEN = "h";
    public static final String VALUE_NON_LINEAR_MODE_NORMAL = "s";
    public static final String VALUE_SCREEN_ORIENTATION_PORTRAIT = "portrait";
    public static final String VALUE_SCREEN_ORIENTATION_LANDSCAPE = "landscape";
    public static final String VALUE_SYNTHESIS_TYPE_FILL_HALF = "fill_each_half";
    public static final String VALUE_SYNTHESIS_TYPE_EQUAL_SCALE = "equal_scale";
    public static final String VALUE_SYNTHESIS_TYPE_JOIN_CENTER = "join_center";
    /**
     * The family string "author" maps to FontFamily.DEFAULT.
     */
    public static final String VALUE_NAME_AUTHOR = "author";
    public static final String VALUE_NAME_SERIF = "serif";
    public static final String VALUE_NAME_SANS_SERIF = "sans";

    // 値規定がない場合は、以下の値を用いる
    private static final int DEFAULT_CACHE_ROOT_FILE_INDEX = 0;
    /**
     * Width and height default to 0, which the positive check in optPageCountCache rejects, so
     * these two keys are in effect required.
     */
    private static final int DEFAULT_CACHE_WIDTH = 0;
    private static final int DEFAULT_CACHE_HEIGHT = 0;
    private static final int DEFAULT_CACHE_SPACE = 10;
    private static final String DEFAULT_CACHE_DEVICE_ORIENTATION = VALUE_SCREEN_ORIENTATION_PORTRAIT;
    private static final boolean DEFAULT_CACHE_TWO_PAGE_SPREAD = false;
    private static final int DEFAULT_FONT_SIZE_PX = 16;
    private static final String DEFAULT_CACHE_FONT_FAMILY = VALUE_NAME_AUTHOR;
    /**
     * When the line-height key is absent, -1 is stored as is into scaleFactor.
     */
    private static final float DEFAULT_CACHE_LINE_HEIGHT = -1f;
    private static final boolean DEFAULT_CACHE_USING_RUBY = false;
    private static final int DEFAULT_CACHE_MARGIN_TOP_BOTTOM = 24;
    private static final int DEFAULT_CACHE_MARGIN_LEFT_RIGHT = 10;
    private static final String DEFAULT_CACHE_USER_STYLE = "";

    private CacheDecoder() {
        // インスタンス化を防ぐ
    }

    /**
     * JSONから復号を行う。
     * 復号できない場合はnullを返す。
     *
     * @param json JSONの文字列
     * @return 復号したPageCountCacheの配列、復号できない可能性があるためnullとなる場合あり
     */
    @Nullable
    public static PageCountCache[] decode(@NonNull String json) {
        // A parse failure is swallowed and leaves null, so null covers both malformed JSON and a
        // missing pagecache array.
        PageCountCache[] cache = null;
        try {
            cache = decode(new JSONObject(json));
        } catch (JSONException e) {
            // do nothing.
        }
        return cache;
    }

    /**
     * 指定した文字列のキャッシュが現時点で適用できるバージョンであるか確認する。
     *
     * @param json JSONの文字列
     * @return 適用できるバージョンである場合は <code>true</code>
     */
    public static boolean hasApplicableCacheVersion(@NonNull String json) {
        // Any JSONException leaves false, whether from malformed text or from getInt when the
        // version key is missing or not numeric.
        boolean result = false;
        try {
            JSONObject jsonObject = new JSONObject(json);
            int version = jsonObject.getInt(KEY_NAME_CACHE_VERSION);
            // Only an exact match counts, so older and newer versions are both rejected.
            if (version == CACHE_VERSION) {
                result = true;
            }
        } catch (JSONException e) {
            // do nothing.
        }
        return result;
    }

    /**
     * 指定したJSONObjectをデコードし、PageCountCacheを作成する。
     * 値が不正な場合はnullを返す。
     *
     * @param jsonObject デコード対象のJSONObject
     * @return デコードしたPageCountCache
     */
    @Nullable
    private static PageCountCache optPageCountCache(@NonNull JSONObject jsonObject) {
        // Each field is read with an opt call and a default, so absent keys never fail; only
        // values that cannot be mapped or are out of range return null. Example:
        // {"width":720,"height":1280,"pn":[3,5]} gives root index 0, normal pages, space 10,
        // portrait, equal_scale, font size 16, DEFAULT family, line height -1, margins
        // 24/24/10/10, an empty user style and pageCounts {3,5}.
        int rootFileIndexInt = jsonObject.optInt(KEY_NAME_CACHE_ROOT_FILE_INDEX, DEFAULT_CACHE_ROOT_FILE_INDEX);
        AuxiliaryPresentationType nonLinearMode;
        // An absent mode means normal pages. Any other string, such as an upper-case "S", rejects
        // the whole entry.
        String nonLinearModeStr = jsonObject.optString(KEY_NAME_CACHE_NON_LINEAR_MODE, VALUE_NON_LINEAR_MODE_NORMAL);
        switch (nonLinearModeStr) {
            case VALUE_NON_LINEAR_MODE_NORMAL: {
                nonLinearMode = AuxiliaryPresentationType.SHOWN_AS_NORMAL_PAGES;
                break;
            }
            case VALUE_NON_LINEAR_MODE_HIDDEN: {
                nonLinearMode = AuxiliaryPresentationType.HIDDEN;
                break;
            }
            default: {
                return null;
            }
        }
        int widthInt = jsonObject.optInt(KEY_NAME_CACHE_WIDTH, DEFAULT_CACHE_WIDTH);
        int heightInt = jsonObject.optInt(KEY_NAME_CACHE_HEIGHT, DEFAULT_CACHE_HEIGHT);
        if (widthInt <= 0 || heightInt <= 0) {
            return null;
        }
        int spaceInt = jsonObject.optInt(KEY_NAME_CACHE_INTERPAGE_SPACE, DEFAULT_CACHE_SPACE);
        ScreenOrientation deviceOrientation;
        switch (jsonObject.optString(KEY_NAME_CACHE_DEVICE_ORIENTATION, DEFAULT_CACHE_DEVICE_ORIENTATION)) {
            case VALUE_SCREEN_ORIENTATION_PORTRAIT: {
                deviceOrientation = ScreenOrientation.PORTRAIT;
                break;
            }
            case VALUE_SCREEN_ORIENTATION_LANDSCAPE: {
                deviceOrientation = ScreenOrientation.LANDSCAPE;
                break;
            }
            default: {
                return null;
            }
        }
        boolean twoPageSpreadBoolean = jsonObject.optBoolean(KEY_NAME_CACHE_TWO_PAGE_SPREAD, DEFAULT_CACHE_TWO_PAGE_SPREAD);
        SynthesisType synthesisType;
        // An absent synthesis type means equal_scale.
        String synthesisTypeValue = jsonObject.optString(KEY_NAME_CACHE_SYNTHESIS_TYPE, VALUE_SYNTHESIS_TYPE_EQUAL_SCALE);
        switch (synthesisTypeValue) {
            case VALUE_SYNTHESIS_TYPE_FILL_HALF: {
                synthesisType = SynthesisType.FILL_EACH_HALF;
                break;
            }
            case VALUE_SYNTHESIS_TYPE_EQUAL_SCALE: {
                synthesisType = SynthesisType.EQUAL_SCALE;
                break;
            }
            case VALUE_SYNTHESIS_TYPE_JOIN_CENTER: {
                synthesisType = SynthesisType.JOIN_CENTER;
                break;
            }
            default: {
                return null;
            }
        }
        // A zero or negative font size rejects the entry, while the spacing, margins and line
        // height read here are taken without any range check.
        int fontSizeInt = jsonObject.optInt(KEY_NAME_CACHE_FONT_SIZE, DEFAULT_FONT_SIZE_PX);
        if (fontSizeInt <= 0) {
            return null;
        }
        FontFamily fontFamily;
        String fontFamilyValue = jsonObject.optString(KEY_NAME_CACHE_FONT_FAMILY, DEFAULT_CACHE_FONT_FAMILY);
        switch (fontFamilyValue) {
            case VALUE_NAME_AUTHOR: {
                fontFamily = FontFamily.DEFAULT;
                break;
            }
            case VALUE_NAME_SERIF: {
                fontFamily = FontFamily.SERIF;
                break;
            }
            case VALUE_NAME_SANS_SERIF: {
                fontFamily = FontFamily.SANS_SERIF;
                break;
            }
            default: {
                return null;
            }
        }
        // optDouble returns the default for absent or non-numeric values. The result is narrowed
        // to float and ends up in scaleFactor.
        float lineHeightFloat = (float) jsonObject.optDouble(KEY_NAME_CACHE_LINE_HEIGHT, DEFAULT_CACHE_LINE_HEIGHT);
        boolean usingRubyBoolean = jsonObject.optBoolean(KEY_NAME_CACHE_USING_RUBY, DEFAULT_CACHE_USING_RUBY);
        int marginTopInt = jsonObject.optInt(KEY_NAME_CACHE_MARGIN_TOP, DEFAULT_CACHE_MARGIN_TOP_BOTTOM);
        int marginBottomInt = jsonObject.optInt(KEY_NAME_CACHE_MARGIN_BOTTOM, DEFAULT_CACHE_MARGIN_TOP_BOTTOM);
        int marginLeftInt = jsonObject.optInt(KEY_NAME_CACHE_MARGIN_LEFT, DEFAULT_CACHE_MARGIN_LEFT_RIGHT);
        int marginRightInt = jsonObject.optInt(KEY_NAME_CACHE_MARGIN_RIGHT, DEFAULT_CACHE_MARGIN_LEFT_RIGHT);
        String userStyle = jsonObject.optString(KEY_NAME_CACHE_USER_STYLE, DEFAULT_CACHE_USER_STYLE);
        JSONArray pageCountsArray = jsonObject.optJSONArray(KEY_NAME_CACHE_PAGE_NUMBER);
        if (pageCountsArray == null) {
            return null;
        }
        // Elements that are not numbers become 0 through optInt, so the array keeps its length and
        // index positions.
        int pageCountPerRootFileInt = pageCountsArray.length();
        int[] pageCountPerRootFile = new int[pageCountPerRootFileInt];
        for (int i = 0; i < pageCountsArray.length(); i++) {
            pageCountPerRootFile[i] = pageCountsArray.optInt(i);
        }
        PageCountCache pageCountCache = new PageCountCache();
        pageCountCache.rootFileIndex = rootFileIndexInt;
        pageCountCache.auxiliaryPresentationType = nonLinearMode;
        pageCountCache.width = widthInt;
        pageCountCache.height = heightInt;
        pageCountCache.interpageSpace = spaceInt;
        pageCountCache.screenOrientation = deviceOrientation;
        pageCountCache.twoPageSpread = twoPageSpreadBoolean;
        pageCountCache.synthesisType = synthesisType;
        pageCountCache.fontSize = fontSizeInt;
        pageCountCache.fontFamily = fontFamily;
        pageCountCache.scaleFactor = lineHeightFloat;
        pageCountCache.usingRuby = usingRubyBoolean;
        pageCountCache.marginTop = marginTopInt;
        pageCountCache.marginBottom = marginBottomInt;
        pageCountCache.marginLeft = marginLeftInt;
        pageCountCache.marginRight = marginRightInt;
        // Both sheets pass fixed CSS and the stored user style to PathUtils2.concat. CacheEncoder
        // recovers the user style by deleting the exact basic-sheet text from basicStyleSheet, so
        // that literal must stay identical in both files.
        pageCountCache.extendedStyleSheet = PathUtils2.concat("div, p, span, img, svg { max-width: 100%; max-height: 100%; }img, svg { max-height: 95% !important; }body { margin: 0; width: auto !important; height: auto !important; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }pre { white-space: pre-wrap; word-break: break-all; }rt { user-select:none; }* { border-width: initial; outline-width: initial; }fieldset, input, iframe { border-width: 2px; }textarea, input[type=\"color\" i], select, hr { border-width: 1px; }input[type=\"range\" i] { border-width: initial; }",
                userStyle);
        pageCountCache.basicStyleSheet = PathUtils2.concat("body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }",
                userStyle);
        pageCountCache.pageCounts = Arrays.copyOf(pageCountPerRootFile, pageCountPerRootFile.length);
        return pageCountCache;
    }

    /**
     * pagecache配列がない場合、nullを返す。
     *
     * @param jsonObject デコード対象のJSONObject
     * @return デコードしたPageCountCacheの配列
     */
    @Nullable
    private static PageCountCache[] decode(@NonNull JSONObject jsonObject) {
        // pagecache配列取得し、その各要素からキャッシュデータを仕込む
        JSONArray pageCachesListArray = jsonObject.optJSONArray(KEY_NAME_PAGE_CACHE);
        // With no pagecache array the result is null. This differs from the empty array returned
        // when the array exists but every entry is rejected.
        if (pageCachesListArray == null) {
            return null;
        }
        List<PageCountCache> pageCacheList = new ArrayList<>(pageCachesListArray.length());
        for (int i = 0, size = pageCachesListArray.length(); i < size; i++) {
            // Non-object elements give null here and are skipped. The list keeps the input order
            // of the accepted entries.
            JSONObject each = pageCachesListArray.optJSONObject(i);
            if (each != null) {
                PageCountCache pageCountCache = optPageCountCache(each);
                if (pageCountCache != null) {
                    pageCacheList.add(pageCountCache);
                }
            }
        }
        return pageCacheList.toArray(new PageCountCache[0]);
    }
}
