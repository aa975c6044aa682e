/*
 * Hosts a series browsing screen in one fragment container. onCreate adds the browse pager
 * fragment and configures it from the intent's show_search_bar and series_initial extras. A search
 * from either the browse pane or a search pane goes to startSearch, which stacks a new search
 * fragment on top. Both fragment types call back through listener fields that the activity sets
 * itself, so onCreate and onResume set them again whenever a fragment already exists.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talbeza.android.sh_hanadan.R;

public class SeriesBrowseActivity extends FragmentActivity implements SeriesBrowseFragment.OnSearchBrowseListener, SeriesSearchFragment.OnSearchListener {

    /**
     * Maps each one-letter initial accepted in the series_initial extra to a string resource used
     * as an index title. These are the same resources as the fragment's indexTitles, which is how
     * an initial selects a starting page.
     */
    public static enum SeriesInitialType {
        A_GYOU("a",R.string.search_index_a_gyou),
        KA_GYOU("k",R.string.search_index_ka_gyou),
        SA_GYOU("s",R.string.search_index_sa_gyou),
        TA_GYOU("t",R.string.search_index_ta_gyou),
        NA_GYOU("n",R.string.search_index_na_gyou),
        HA_GYOU("h",R.string.search_index_ha_gyou),
        MA_GYOU("m",R.string.search_index_ma_gyou),
        YA_GYOU("y",R.string.search_index_ya_gyou),
        RA_GYOU("r",R.string.search_index_ra_gyou),
        WA_GYOU("w",R.string.search_index_wa_gyou)
        ;

        public final String initial;
        public final int titleResId;

        SeriesInitialType(String initial, int titleResId) {
            this.initial = initial;
            this.titleResId = titleResId;
        }
    }

    public boolean showSearchBar=true;

    /**
     * 検索ペイン用 検索を実行します。
     * @param query クエリ文字列
     */
    @Override
    public void onSearch(String query){
        startSearch(query);
    }

    /**
     * 閲覧ペイン用 検索ボタンを押したときの処理です。
     * @param query クエリ文字列
     */
    @Override
    public void onBrowseSearch(String query) {
        startSearch(query);
    }

    /**
     * 検索を開始します。
     * @param query クエリ文字列
     */
    public final void startSearch(String query){
        SeriesSearchFragment fragment = new SeriesSearchFragment();
        // The listener is a plain field, not saved in the arguments, so it is set here and again
        // in onResume.
        fragment.searchListener = this;

        Bundle bundle = new Bundle();
        bundle.putString("search_query", query);
        fragment.setArguments(bundle);

        FragmentManager fm = getSupportFragmentManager();
        // Each search is added over the current content rather than replacing it, and is pushed on
        // the back stack. Back then removes the search pane and shows the browse pager unchanged,
        // and repeated searches stack further panes.
        fm.beginTransaction()
                .add(R.id.series_browse_fragment_container,fragment)
                .addToBackStack(null)
                .commit();

    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_series_browse);

        String seriesInitial = null;

        Intent intent = getIntent();
        if (intent!=null) {
            showSearchBar = getIntent().getBooleanExtra("show_search_bar",true);
            seriesInitial = getIntent().getStringExtra("series_initial");
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // After a configuration change the FragmentManager has already restored the tagged
        // fragment, so a new one is created only when the lookup finds none. A restored fragment
        // just needs its listener field set again.
        SeriesBrowseFragment fragment = (SeriesBrowseFragment) fm.findFragmentByTag("series_browse");
        if(null == fragment){
            fragment = new SeriesBrowseFragment();
            fragment.listener = this;
            Bundle bundle = new Bundle();
            bundle.putBoolean("show_search_bar",showSearchBar);
            String initialTitle = null;
            // The initial is matched case-insensitively, so "K" picks KA_GYOU and its resource
            // string becomes browse_start_index. An unknown, empty or missing initial leaves it
            // null, and the pager keeps its first page.
            if (seriesInitial!=null && !seriesInitial.isEmpty()) {
                for (SeriesInitialType item : SeriesInitialType.values()) {
                    if (item.initial.equalsIgnoreCase(seriesInitial)) {
                        initialTitle = this.getString(item.titleResId);
                        break;
                    }
                }
            }
            bundle.putString("browse_start_index",initialTitle);
            fragment.setArguments(bundle);
            ft.add(R.id.series_browse_fragment_container, fragment, "series_browse");
        }else{
            fragment.listener = this;
        }
        ft.commit();
    }

    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume(){
        super.onResume();

        // This lookup returns the container's most recently added fragment. When a search pane is
        // showing, its listener is restored; otherwise the browse fragment's is.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.series_browse_fragment_container);
        if(null == f){
            // ここには来ないけど...
        }else if(f instanceof SeriesBrowseFragment){
            ((SeriesBrowseFragment)f).listener = this;
        }else if(f instanceof SeriesSearchFragment){
            ((SeriesSearchFragment)f).searchListener = this;
        }
    }

}
