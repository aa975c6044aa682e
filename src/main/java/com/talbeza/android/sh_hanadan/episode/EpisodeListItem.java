package com.talbeza.android.sh_hanadan.episode;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

/**
 * エピソード一覧のリストアイテムの情報をもつクラス。
 */
public class EpisodeListItem {
    /** 巻数。 */
    public String volume;

    /** コンテンツ紹介文。 */
    public String intro;

    /** コンテンツの情報。 */
    public MGOnlineContentsListItem contentsItem;
}
