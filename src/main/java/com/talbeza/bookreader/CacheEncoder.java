/*
 * Serializes PageCountCache objects into the JSON string CacheDecoder reads, using its key and
 * value constants. encode writes the current CACHE_VERSION plus a pagecache array built by calling
 * toJsonObject on each cache in order. Enum fields become their fixed strings, and the user style
 * is recovered by stripping the basic CSS from basicStyleSheet. Page counts are written as an
 * index-ordered array. Any JSONException becomes an AssertionError, so encode either returns a
 * string or throws.
 */
package com.talbeza.bookreader;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import jp.welvimex.android.mars.core.PageCountCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * キャッシュエンコーダー。
 */
public class CacheEncoder {

    private CacheEncoder() {
        // インスタンス化を防ぐ
    }

    /**
     * PageCountCacheの配列をエンコードする。
     *
     * @param pageCountCaches PageCountCacheの配列
     * @return エンコードしたJSON文字列
     */
    @Nullable
    public static String encode(@NonNull PageCountCache[] pageCountCaches) {
        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray pageCachesListArray = new JSONArray();
            // hasApplicableCacheVersion later compares against the version written here, so caches
            // written before a CACHE_VERSION change stop being applied.
            jsonObject.put(CacheDecoder.KEY_NAME_CACHE_VERSION, CacheDecoder.CACHE_VERSION);
            for (PageCountCache pageCountCache : pageCountCaches) {
                JSONObject jsonPageCountCache = toJsonObject(pageCountCache);
                if (jsonPageCountCache != null) {
                    pageCachesListArray.put(jsonPageCountCache);
                }
            }

            jsonObject.put(CacheDecoder.KEY_NAME_PAGE_CACHE, pageCachesListArray);
            return jsonObject.toString();
        } catch (JSONException e) {
            // The keys are constants, so a JSONException here comes from the data, such as a
            // non-finite scaleFactor.
            throw new AssertionError(e);
        }
    }

    /**
     * {@link PageCountCache}をJSONObjectに変換する。
     *
     * @param pageCountCache PageCountCache
     * @return PageCountCacheを変換したJSONObject
     */
    @Nullable
    private static JSONObject toJsonObject(@NonNull final PageCountCache pageCountCache) {
        JSONObject pageCountCacheObject = new JSONObject();
        JSONArray  pageCountPerRootFile = new JSONArray();
        try {
            String nonLinearMode;
            // Each enum maps to the string CacheDecoder accepts. A constant with no case reaches
            // AssertionError, and a null field throws NullPointerException from the switch.
            switch (pageCountCache.auxiliaryPresentationType) {
                case HIDDEN: {
                    nonLinearMode = CacheDecoder.VALUE_NON_LINEAR_MODE_HIDDEN;
                    break;
                }
                case SHOWN_AS_NORMAL_PAGES: {
                    nonLinearMode = CacheDecoder.VALUE_NON_LINEAR_MODE_NORMAL;
                    break;
                }
                default: {
                    throw new AssertionError();
                }
            }
            String deviceOrientation;
            switch (pageCountCache.screenOrientation) {
                case PORTRAIT: {
                    deviceOrientation = CacheDecoder.VALUE_SCREEN_ORIENTATION_PORTRAIT;
                    break;
                }
                case LANDSCAPE: {
                    deviceOrientation = CacheDecoder.VALUE_SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                }
                default: {
                    throw new AssertionError();
                }
            }
            String synthesisType;
            switch (pageCountCache.synthesisType) {
                case FILL_EACH_HALF: {
                    synthesisType = CacheDecoder.VALUE_SYNTHESIS_TYPE_FILL_HALF;
                    break;
                }
                case EQUAL_SCALE: {
                    synthesisType = CacheDecoder.VALUE_SYNTHESIS_TYPE_EQUAL_SCALE;
                    break;
                }
                case JOIN_CENTER: {
                    synthesisType = CacheDecoder.VALUE_SYNTHESIS_TYPE_JOIN_CENTER;
                    break;
                }
                default: {
                    throw new AssertionError();
                }
            }
            String fontFamily;
            switch (pageCountCache.fontFamily) {
                case DEFAULT: {
                    fontFamily = CacheDecoder.VALUE_NAME_AUTHOR;
                    break;
                }
                case SERIF: {
                    fontFamily = CacheDecoder.VALUE_NAME_SERIF;
                    break;
                }
                case SANS_SERIF: {
                    fontFamily = CacheDecoder.VALUE_NAME_SANS_SERIF;
                    break;
                }
                default: {
                    throw new AssertionError();
                }
            }

            // 基本スタイルシートを取り除き、ユーザースタイルだけを残す
            String userStyle = pageCountCache.basicStyleSheet.replace(
                    "body { margin: 0; }html { word-wrap: break-word; line-break: strict; line-height: 1.6; orphans: 1; widows: 1; }* { border-width: initial; outline-width: initial; }", "");

            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_ROOT_FILE_INDEX, pageCountCache.rootFileIndex);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_NON_LINEAR_MODE, nonLinearMode);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_WIDTH, pageCountCache.width);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_HEIGHT, pageCountCache.height);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_INTERPAGE_SPACE, pageCountCache.interpageSpace);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_DEVICE_ORIENTATION, deviceOrientation);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_TWO_PAGE_SPREAD, pageCountCache.twoPageSpread);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_SYNTHESIS_TYPE, synthesisType);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_FONT_SIZE, pageCountCache.fontSize);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_FONT_FAMILY, fontFamily);
            // scaleFactor goes under the line-height key, mirroring the decoder, which reads that
            // key into scaleFactor. A NaN or infinite value makes put throw JSONException.
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_LINE_HEIGHT, pageCountCache.scaleFactor);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_USING_RUBY, pageCountCache.usingRuby);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_TOP, pageCountCache.marginTop);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_BOTTOM, pageCountCache.marginBottom);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_LEFT, pageCountCache.marginLeft);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_MARGIN_RIGHT, pageCountCache.marginRight);
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_USER_STYLE, userStyle);

            // Values are put by index in order, so the JSON array has the same length and order as
            // pageCounts.
            for (int i = 0, count = pageCountCache.pageCounts.length; i < count; i++) {
                pageCountPerRootFile.put(i, pageCountCache.pageCounts[i]);
            }
            pageCountCacheObject.put(CacheDecoder.KEY_NAME_CACHE_PAGE_NUMBER, pageCountPerRootFile);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return pageCountCacheObject;
    }
}
