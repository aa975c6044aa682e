/*
 * Shows the series index as a looping pager of ten list pages, one per index title, with a row of
 * index tabs above it and an optional search bar. Arguments from the hosting activity decide
 * whether the search bar shows and which title's page opens first. Tab clicks move the pager, and
 * page changes call highlightIndex to enlarge and select the matching tab. A search submitted from
 * the keyboard goes to the listener field, which the host must set; it is dropped while that field
 * is null.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.talbeza.android.sh_hanadan.R;
import com.uphyca.android.loopviewpager.FragmentPagerAdapter;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SeriesBrowseFragment extends Fragment{

    /**
     * Set by the host activity and not restored with the fragment, so searches are ignored while
     * it is null.
     */
    public OnSearchBrowseListener listener;
    public EditText searchEdit;
    public View clearButton;

    /**
     * Defines page order: position i in this array, in the pager and in indexViews all refer to
     * the same row.
     */
    public String[] indexTitles;
    public String startIndex;
    public boolean showSearchBar = true;
    public LoopViewPager viewPager;
    public List<View> indexViews = new ArrayList<View>();

    public class PagerAdapter extends FragmentPagerAdapter{

        /**
         * Caches one list fragment per index title, so each page is built once per adapter
         * instance and the same object is returned on later requests.
         */
        public Map<String,Fragment> fragments = new HashMap<String,Fragment>();

        public PagerAdapter(FragmentManager fragmentManager){
            super(fragmentManager);
        }

        // ページ数
        @Override
        public int getCount() {
            return indexTitles.length;
        }

        @Override
        public Fragment getItem(int position) {

            String category = indexTitles[position];
            Fragment fragment = fragments.get(category);
            if(null != fragment){
                return fragment;
            }
            if(null == category){
                return null;
            }

            // Each page learns its position and title through arguments; for example, position 1
            // gets the second title in indexTitles.
            SeriesBrowseListFragment f = new SeriesBrowseListFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("index",position);
            bundle.putString("index_title",category);
            f.setArguments(bundle);

            fragments.put(category,f);
            return f;
        }
    }

    public interface OnSearchBrowseListener{
        void onBrowseSearch(String query);
    }

    /**
     * Assumes each index view is a ViewGroup whose first child is the TextView. The chosen tab
     * gets the selected state at 16dip and every other tab is reset to 14dip, so only one tab
     * looks active.
     */
    public final void highlightIndex(int position){
        for(int i = 0; i < indexViews.size(); i++){
            TextView titleView = (TextView) ((ViewGroup)indexViews.get(i)).getChildAt(0);
            if(i == position){
                titleView.setSelected(true);
                //selectedのときは大きなフォントにする
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            }else{
                titleView.setSelected(false);
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
            }
        }
    }

    /**
     * @see androidx.fragment.app.Fragment#onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        /*
            インデックスの項目のタイトルは配列で定義しておく
         */
        indexTitles = new String[]{
                getString(R.string.search_index_a_gyou),
                getString(R.string.search_index_ka_gyou),
                getString(R.string.search_index_sa_gyou),
                getString(R.string.search_index_ta_gyou),
                getString(R.string.search_index_na_gyou),
                getString(R.string.search_index_ha_gyou),
                getString(R.string.search_index_ma_gyou),
                getString(R.string.search_index_ya_gyou),
                getString(R.string.search_index_ra_gyou),
                getString(R.string.search_index_wa_gyou) };

        if (getArguments()!=null) {
            showSearchBar = getArguments().getBoolean("show_search_bar",true);
            startIndex = getArguments().getString("browse_start_index");
        }

        // Keeps the soft keyboard hidden when the screen opens, even though the search field can
        // take focus. getActivity is expected to be non-null at this point.
        Activity activity = this.getActivity();
        Window window = activity.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * @see androidx.fragment.app.Fragment#onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState){
        View view = layoutInflater.inflate(R.layout.fragment_series_browse, container, false);
        if (showSearchBar) {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.browse_search_series_title);
        } else {
            TextView title = (TextView) view.findViewById(R.id.title);
            title.setText(R.string.browse_series_title);
        }

        // Without the search bar, searchEdit and clearButton stay null and none of the listeners
        // below are attached.
        if (!showSearchBar) {
            View searchBar = (View) view.findViewById(R.id.search_bar);
            searchBar.setVisibility(View.GONE);
        } else {
            searchEdit = (EditText) view.findViewById(R.id.edit_text);
            clearButton = view.findViewById(R.id.clear_button);
            searchEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    //NOP
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear button is visible only while the field has text.
                    if (s.length() > 0) {
                        clearButton.setVisibility(View.VISIBLE);
                    } else {
                        clearButton.setVisibility(View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                    //NOP
                }
            });
            // エンターキーで検索を開始
            searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A key event is let through only when its action equals one of the two
                    // compared values. A null event, as passed for soft-keyboard actions, goes
                    // straight to the action check.
                    if (event != null && event.getAction() != KeyEvent.ACTION_DOWN &&
                            event.getAction() != KeyEvent.KEYCODE_ENTER) {
                        return false;
                    }
                    // Only the search action with non-empty text is consumed: the keyboard is
                    // hidden, the query goes to the listener, and then the field is emptied and
                    // unfocused so the keyboard does not come back. Other actions return false so
                    // default handling applies.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        if (v.getText() == null || v.getText().length() == 0) {
                            return false;
                        }
                        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        if (listener != null) {
                            String query = v.getText().toString();
                            listener.onBrowseSearch(query);
                            //NOTE 検索を実行した後は入力内容をクリア
                            searchEdit.setText("");
                            //NOTE キーボードを非表示にする都合，フォーカスもクリア
                            searchEdit.clearFocus();
                        }
                        return true;
                    }
                    return false;
                }
            });
            //クリアボタン
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchEdit.setText("");
                }
            });
        }

        //インデックスタイトル
        indexViews.clear();
        indexViews.add((View)view.findViewById(R.id.browse_index_title_a));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_ka));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_sa));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_ta));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_na));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_ha));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_ma));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_ya));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_ra));
        indexViews.add((View)view.findViewById(R.id.browse_index_title_wa));

        //インデックスタイトルのクリックでページを切り替え
        for(final View indexView : indexViews){
            // viewPager is read when a tab is clicked, after it has been assigned below, and the
            // tab's index in indexViews becomes the page number.
            indexView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(indexViews.indexOf(indexView));
                }
            });
        }

        // とりあえずあ行へ
        highlightIndex(0);

        viewPager = (LoopViewPager) view.findViewById(R.id.view_pager);
        viewPager.setOnPageChangeListener(new LoopViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                //NOP
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                //NOP
            }

            @Override
            public void onPageSelected(int position) {
                // Ignores positions outside the ten tabs before highlighting.
                if(0 <= position && indexViews.size() > position){
                    highlightIndex(position);
                }
            }
        });

        PagerAdapter adapter = new PagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // The off-screen limit equals the page count, so all ten list pages stay alive instead of
        // being rebuilt while swiping.
        viewPager.setOffscreenPageLimit(viewPager.getAdapter().getCount());

        //表示ページの調整
        if (startIndex!=null) {
            // startIndex is an index title string. For example, the activity's resource text for
            // initial "s" matches the third array entry and opens page 2 without animation.
            int index = Arrays.asList(indexTitles).indexOf(startIndex);
            viewPager.setCurrentItem(index,false);
        }

        return view;
    }
}
