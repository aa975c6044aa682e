/*
 * Declares the pages of the main screen's pager as an ordered static list that is built once, when
 * the class loads. The static block adds a single page, the store top screen. That page pairs its
 * toolbar title resource with fragment build info of type STORE_FRAGMENT, and PagerInfo holds the
 * two values in final fields.
 */
package com.talbeza.android.sh_hanadan.main;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreTopFragmentInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * メインアクティビティの画面構成を定義する
 */
public class MainConfig {

    /** ページャで表示するフラグメントの定義 */
    public static final List<PagerInfo> pagerInfos = new ArrayList<PagerInfo>();

    static {
        // ストアトップ
        StoreTopFragmentInfo info = new StoreTopFragmentInfo(StoreConfig.StoreScreenType.STORE_TOP_VIEW);
        MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo = new MainPagerFragmentBuilder.BuildFragmentInfo(
                MainPagerFragmentConfig.FragmentType.STORE_FRAGMENT, info);
        pagerInfos.add(new PagerInfo(R.string.store_toolbar_top, fragmentInfo));
    }

    /** PagerFragmentの表示ルールと表示タイトルを管理するクラス */
    public static class PagerInfo {
        /**
         * String resource ID for the page title, for example R.string.store_toolbar_top for the
         * store page.
         */
        public final int titleResId;
        public final MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo;

        public PagerInfo(int titleResId, MainPagerFragmentBuilder.BuildFragmentInfo fragmentInfo) {
            this.titleResId = titleResId;
            this.fragmentInfo = fragmentInfo;
        }
    }

}
