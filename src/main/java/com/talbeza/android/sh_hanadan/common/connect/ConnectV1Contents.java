/*
 * Builds the query string for a contents-list request, sends it with
 * MGConnectionManager.requestWithCache and returns the response unchanged. fetchContents appends
 * the AID, format tags, screen size, tag group and tags, content ids, sequel id and optional
 * flags. fetchContentsWithoutSequel is the same call with the sequel id null.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.util.ScreenUtils;

import java.util.List;

/**
 * Holds only static methods and no instance state.
 */
public class ConnectV1Contents  {

    /**
     * コンテンツリスト取得を実施します
     *
     * @param context         アプリケーションコンテキスト
     * @param sequelId        続編ID
     * @param targetFormatTags フォーマット指定用タグリスト
     * @param requiredTags    フィルタリング用タグリスト
     * @param cids            CIDリスト
     * @param isIncludeHidden 非表示コンテンツを含めるか
     * @param isIncludeMeta   メタデータを含めるか
     * @param cacheDir        キャッシュディレクトリ
     * @param tag             リクエストタグ
     * @return 作成したレスポンスそのまま
     */
    public static MGConnectionManager.MGResponse fetchContents(Context context,
                                                               String appId, String aid, String sequelId,
                                                               String targetUrl,
                                                               String[] targetFormatTags,
                                                               SLIM_CONFIG.TagGroupType tagGroupType,
                                                               String[] requiredTags,
                                                               List<String> cids,
                                                               boolean isIncludeHidden, boolean isIncludeMeta,
                                                               MGFileManager cacheDir, String tag, boolean isIgnoreDeliverFlag) {
        // The current screen width and height are sent as W and H on every request.
        int screenW = ScreenUtils.getScreenWidth(context);
        int screenH = ScreenUtils.getScreenHeight(context);

        if (appId != null) {
            // appIdは送信しない。
            String[] appIds = SLIM_CONFIG.APP_IDS;
        }

        // targetUrl must be non-null, and an existing query decides the separator: "/list" becomes
        // "/list?AID=x" and "/list?a=1" becomes "/list?a=1&AID=x".
        StringBuilder strParam = new StringBuilder(targetUrl);
        if (targetUrl.contains("?")) {
            strParam.append("&");
        } else {
            strParam.append("?");
        }
        strParam.append("AID=").append(aid);

        // Formats are joined with a trailing comma and any "ibunko" entry is dropped, so {"epub",
        // "ibunko", "pdf"} gives &FORMATS=epub,pdf, and an empty array gives &FORMATS= with no
        // value.
        if (targetFormatTags != null) {
            strParam.append("&FORMATS=");
            for (String formatTag : targetFormatTags) {
                if (formatTag.compareTo("ibunko") != 0) {
                    strParam.append(formatTag).append(',');
                }
            }
        }

        strParam.append("&W=").append(screenW)
                .append("&H=").append(screenH);

        // Tags are sent only with a tag group: requiredTags are ignored when tagGroupType is null,
        // and an empty tags array adds no tags parameter.
        if (tagGroupType != null) {
            strParam.append("&").append("tag_group=").append(tagGroupType.getGroupName());
            if (requiredTags != null && requiredTags.length != 0) {
                strParam.append("&tags=");
                for (String tag_ : requiredTags) {
                    strParam.append(tag_).append(',');
                }
            }
        }

        // Each content id is followed by a comma; an empty list still adds &CID= with no value.
        if (cids != null) {
            strParam.append("&CID=");
            for (String lightContentsId : cids) {
                strParam.append(lightContentsId).append(',');
            }
        }


        // The sequel id also gets a trailing comma, so sequelId "s1" adds &sequel_id=s1,.
        if (sequelId != null) {
            strParam.append("&sequel_id=");
            strParam.append(sequelId).append(',');
        }

        // Each boolean flag is added as =1 only when true; false omits the parameter.
        if (isIncludeHidden) {
            strParam.append("&include_hidden=1");
        }

        if (isIncludeMeta) {
            strParam.append("&include_meta=1");
        }

        if (isIgnoreDeliverFlag) {
            strParam.append("&ignore_deliver_flag=1");
        }

        // The tag and cacheDir arguments go to the request unchanged, and its response is returned
        // without checking.
        MGConnectionManager.MGResponse response = MGConnectionManager.requestWithCache(strParam.toString(), tag, null, true, true, cacheDir,
                -1, -1);
        return response;
    }

    /**
     * 続編を伴わないコンテンツリスト取得を実施します
     *
     * @param context         アプリケーションコンテキスト
     * @param targetFormatTags フォーマット指定用タグリスト
     * @param requiredTags    フィルタリング用タグリスト
     * @param cids            CIDリスト
     * @param isIncludeHidden 非表示コンテンツも含むか
     * @param isIncludeMeta   メタデータを含むか
     * @param cacheDir        キャッシュディレクトリ
     * @return 作成したレスポンスそのまま
     */
    public static MGConnectionManager.MGResponse fetchContentsWithoutSequel(Context context,
                                                                            String appId, String aid,
                                                                            String targetUrl,
                                                                            String[] targetFormatTags,
                                                                            SLIM_CONFIG.TagGroupType tagGroupType,
                                                                            String[] requiredTags,
                                                                            List<String> cids,
                                                                            boolean isIncludeHidden, boolean isIncludeMeta, MGFileManager cacheDir, String tag, boolean isIgnoreDeliverFlag) {
        // Passing null for sequelId means no sequel_id parameter is added.
        return fetchContents(context, appId, aid, null, targetUrl, targetFormatTags, tagGroupType, requiredTags, cids, isIncludeHidden, isIncludeMeta, cacheDir, tag, isIgnoreDeliverFlag);
    }

}
