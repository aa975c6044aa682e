package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * SeriesListFragmentで表示される連載リストのViewです。
 */
public class SeriesListView extends ListView {

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public SeriesListView(Context context) {
        super(context);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs AttributeSet
     */
    public SeriesListView(Context context, AttributeSet attrs) {
        // Used when the list is inflated from XML. SeriesListFragment finds it as series_list_view
        // and casts it to this type.
        super(context, attrs);
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs AttributeSet
     * @param defStyle defStyle
     */
    public SeriesListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
