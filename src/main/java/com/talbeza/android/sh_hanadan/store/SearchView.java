/*
 * Builds the store's search tab: a text field with incremental search, a category list of the
 * built-in title and author searches plus saved tags read from the database, and result lists that
 * slide in over it. User actions call searchByTitle, searchByAuthor, searchByTag or
 * searchIncremental, which post a DoSearchRequestInfo to SearchSubHandler on a background
 * HandlerThread. That handler walks the contents list from purchaseContentsManager, builds sorted
 * IndexContentsItem rows with header rows, and reports through searchListener, which posts them to
 * SearchMainHandler on the thread that created the view. The main handler binds the rows to a
 * SearchCategoryListAdapter and swaps panels, recording currentFrame, currentPanel, currentView
 * and currentList so popChildView can restore the previous state. setManager must run before any
 * search: it supplies the managers, registers dataObserver to rerun the shown search when the
 * contents list is updated, and loads the saved tags.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.TextViewMultilineEllipse;
import com.talbeza.android.util.ImageViewUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;

/**
 * 検索タブのViewクラスです．
 */
public class SearchView extends StoreScreenBaseView {
    /** このViewの生成に必要な情報や手段をまとめ，適切なViewのインスタンスを生成します． */
    public static final StoreViewBuilder.ViewBuilder viewBuilder = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // setManager is called right after construction, so the returned view already has its
            // managers, its data observer registered and its saved tags loaded.
            SearchView searchView = new SearchView(buildViewInfo.context);
            searchView.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager,
                    buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager,
                    buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager,
                    buildViewInfo.coinManager);
            return searchView;
        }

        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.CONTENTS_SEARCH_VIEW;
        }
    };

    /**
     * These are the built-in rows of the category list, in display order. SearchByListAdapter
     * gives each of them DIGIT -1, and categoryItemClickListener recognises them by comparing the
     * row text with these strings.
     */
    public static final int[] searchCategoryIds = new int[] {
        R.string.search_category_title, // タイトル検索
        R.string.search_category_author // 作者検索
    };

    /**
     * mainHandler applies results to the UI on the thread that built the view, while subHandler
     * runs the searches on the background HandlerThread started in initView.
     */
    public SearchMainHandler mainHandler;
    public SearchSubHandler  subHandler;
    public LayoutInflater inflater;
    public LinearLayout rootLayout;
    public LinearLayout defaultLayout;
    public FrameLayout searchFrame;
    public EditText searchEditText;
    public Button cancelButton;
    public FrameLayout categoryFrame;
    public LinearLayout searchListLayout;
    public ListView searchByListView;
    public SearchByListAdapter searchByAdapter;
    /**
     * These containers are created in code rather than inflated; titleResultLayout is shared by
     * the title result list and the tag result list.
     */
    public LinearLayout titleResultLayout,
                        authorResultLayout,
                        incrementalLayout;
    /**
     * Each ListView is inflated once in initView and reused for every search, which is why
     * showResultPanel and popChildView detach it from its parent before it is added again.
     */
    public ListView titleResultList,
                    authorResultList,
                    tagSearchResultList,
                    incrementalList;

    /**
     * These are overlay labels that show the index letter of the first visible row while
     * scrolling; defaultIndexText is used for the title and author lists, and categoryIndexText
     * for the incremental list.
     */
    public TextView defaultIndexText,
                    categoryIndexText;

    /**
     * This is the adapter of the most recently bound result list; resultItemClickListener reads
     * clicked rows from it, and scrollListener4 acts only on the list that uses it.
     */
    public      SearchCategoryListAdapter categoryAdapter;
    public      View                      resultPanel;
    public      TextView                  titleView;
    /**
     * This is true while a result panel or an incremental result is shown; hasBackTarget and
     * scrollListener4 depend on it, and popChildView and cancelClickListener reset it.
     */
    public      boolean                   searchActive = false;
    public      ContentsDetailView        contentsDetailView;
    public      SeriesAuthorListView      seriesAuthorView;
    /**
     * This keeps the keyword of the last incremental search so that dataObserver can rerun it
     * after the contents list changes.
     */
    public      String                    lastKeyword = null;
    public      CustomProgressBarLayout   progressBar;
    /**
     * This is set when a tag row is tapped; the sub thread reads it to filter contents, to decide
     * on header rows and to stamp each row's tagInfo, and dataObserver uses its sortType to rerun
     * the tag search.
     */
    public      TagSearchItem             currentTag = null;
    // EditTextをプログラムからクリアする際にTextWatcherが動作しないようフラグで制御
    public volatile boolean suppressTextWatch = false;
    
    // 表示の切替に使うView
    public View         currentPanel;
    /**
     * currentFrame and currentPanel are the frame and the panel added by the last result display,
     * currentView is the view hidden behind that panel, and currentList is the list on show;
     * popChildView uses them to undo the display, and a null currentList means the default view is
     * showing.
     */
    public FrameLayout  currentFrame;
    public View         currentView;
    public ListView     currentList;

    
    /**
     * Both constructors build the UI only; the managers stay null until setManager, so no search
     * may be posted before then.
     */
    public SearchView(Context context) {
        super(context);
        initView();
    }
    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    /**
     * 画面を構成するオブジェクトを生成します。
     */
    public final void initView() {
        // 【主なUIオブジェクトの生成】
        mainHandler = new SearchMainHandler();
        // SearchMainHandler uses Handler's no-argument constructor, which binds to the looper of
        // the calling thread, so the view must be built on the UI thread. Searches run on this
        // low-priority thread instead, and its looper is quit in onDetachedFromWindow.
        HandlerThread mSubThread = new HandlerThread("SearchSubThread", Process.THREAD_PRIORITY_BACKGROUND);
        mSubThread.setPriority(Thread.MIN_PRIORITY);
        mSubThread.start();
        subHandler = new SearchSubHandler(mSubThread.getLooper());

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        setBackgroundColor(context.getResources().getColor(R.color.screenbackground));

        // 親ビュー
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The root layout is inflated without a parent and added by hand as this FrameLayout's
        // only direct child.
        rootLayout = (LinearLayout)inflater.inflate(R.layout.search_view_layout,  null);
        addView(rootLayout);

        // 【デフォルトViewのオブジェクトを取得】
        defaultLayout = (LinearLayout)inflater.inflate(R.layout.search_default_layout, null);
        // currentPanel starts as the default layout, so the panel bookkeeping always has a
        // starting value.
        currentPanel = defaultLayout;
        searchEditText = (EditText)defaultLayout.findViewById(R.id.search_edit_text);
        cancelButton = (Button)defaultLayout.findViewById(R.id.search_cancel_button);
        categoryFrame = (FrameLayout)defaultLayout.findViewById(R.id.search_category_frame);
        searchListLayout = (LinearLayout)defaultLayout.findViewById(R.id.search_list_search_linear);
        // 【カテゴリ選択エリアを作成】
        searchByListView = (ListView)inflater.inflate(R.layout.search_list,  null);
        // 【カスタムスタイルViewのオブジェクトを取得】
        titleView = (TextView)rootLayout.findViewById(R.id.search_list_title);
        searchFrame = (FrameLayout)rootLayout.findViewById(R.id.search_frame);
        // styleLinearLayout gives each result container full size, vertical orientation and the
        // screen background colour, so a panel added to a frame paints over what lies beneath it.
        titleResultLayout = new LinearLayout(context);
        styleLinearLayout(titleResultLayout);
        authorResultLayout = new LinearLayout(context);
        styleLinearLayout(authorResultLayout);
        
        incrementalLayout = new LinearLayout(context);
        styleLinearLayout(incrementalLayout);
        // 【リストViewを取得】
        titleResultList = (ListView)inflater.inflate(R.layout.search_list,  null);
        // The title and author lists are separate instances so that the MATCHED_RESULTS handler
        // can tell, through currentList, which kind of result is on show.
        authorResultList = (ListView)inflater.inflate(R.layout.search_list,  null);
        // タグ検索結果のListView
        tagSearchResultList = (ListView)inflater.inflate(R.layout.search_list,  null);
        incrementalList = (ListView)inflater.inflate(R.layout.search_list,  null);

        // 【インデックステキストViewのオブジェクトを取得】
        defaultIndexText = (TextView)rootLayout.findViewById(R.id.search_default_list_index);
        categoryIndexText = (TextView)defaultLayout.findViewById(R.id.search_category_index_text);
        // 【プログレスバー（進捗表示）オブジェクトを取得】
        progressBar = (CustomProgressBarLayout)rootLayout.findViewById(R.id.search_progress_bar);

        // 【アダプタを作成】
        searchByAdapter = new SearchByListAdapter(searchCategoryIds);

        // 【デフォルトViewのUIオブジェクトを接続】
        searchByListView.setAdapter(searchByAdapter);
        // Tapping a category or tag row starts the matching search through
        // categoryItemClickListener.
        searchByListView.setOnItemClickListener(categoryItemClickListener);
        searchListLayout.addView(searchByListView);
        searchFrame.addView(defaultLayout);

        // The text watcher drives incremental search, the touch listener reveals the cancel
        // button, and the focus listener hides the keyboard when the field loses focus.
        searchEditText.addTextChangedListener(textWatcher);
        searchEditText.setOnTouchListener(touchListener);
        searchEditText.setOnFocusChangeListener(focusListener);
        searchEditText.clearFocus();
    }

    /** 
     * 指定されたViewの共通属性を設定します． 
     */
    public final void styleLinearLayout(LinearLayout layout) {
        // The layouts styled here are added to FrameLayouts, and their width and height are
        // MATCH_PARENT in both directions.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(context.getResources().getColor(R.color.screenbackground));
    }

    @Override
    public boolean hasBackTarget() {
        // showResultPanel relies on this check to decide whether an earlier result must be closed
        // before a new one is shown.
        if (hasActiveChild() || searchActive) {
            // 子画面が存在する、または表示中の検索結果が存在する場合は遷移先が存在する
            return true;
        }
        return false;
    }

    @Override
    public boolean popChildView() {
        // The base class is asked first, so any child screen it holds, such as a detail or author
        // screen opened from a result, is closed before the result panel itself.
        if (super.popChildView()) {
            return true;
        }

        // Once the view is detached, nothing is undone and false is returned.
        if (!detached) {
            if (currentFrame != null && currentPanel != null) {
                // After the panel is removed from its frame, its children are removed too. This
                // detaches the reused ListView, which can then be given a new parent by
                // showResultPanel or INCREMENTAL_RESULTS, because a view may have only one parent.
                currentFrame.removeView(currentPanel);
                ((ViewGroup)currentPanel).removeAllViews();
                currentList = null; // デフォルトViewに戻ったことを示す

                // The view that was hidden behind the panel becomes the current panel again, and
                // the branch below restores either the toolbar title or the empty search field.
                currentPanel = currentView;
                if (currentPanel.equals(defaultLayout)) {
                    titleView.setText(context.getText(R.string.store_toolbar_search));
                } else if (currentView.equals(searchListLayout)) {
                    // インクリメンタルサーチの状態をクリアする
                    suppressTextWatch = true;
                    // The flag set just before this must come first: setText fires onTextChanged,
                    // and without the flag clearing the field would start a new incremental search
                    // for an empty keyword.
                    searchEditText.setText("");
                    cancelButton.setVisibility(View.GONE);
                    // The incremental panel is taken out of categoryFrame and emptied so that
                    // incrementalList is free for the next incremental result.
                    categoryFrame.removeView(incrementalLayout);
                    incrementalLayout.removeAllViews();
                    categoryIndexText.setVisibility(View.GONE);
                }
                currentView.setVisibility(View.VISIBLE);

                // インデックステキストを非表示に戻す
                if (defaultIndexText != null) {
                    defaultIndexText.setVisibility(View.GONE);
                }
                if (categoryIndexText != null) {
                    // 実行中のインクリメンタルサーチを中断させる
                    if (subHandler.searching) {
                        // This only asks for a stop. The sub thread checks the flag every 50
                        // counted contents and then returns without posting any results.
                        subHandler.cancelRequested = true;
                    }
                    categoryIndexText.setVisibility(View.GONE);
                }

                searchActive = false;
                // The progress bar goes back to INVISIBLE even if a search is still pending,
                // because closing the panel ends the display of results.
                progressBar.setVisibility(View.INVISIBLE);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void onResume() {
        // Lifecycle events are passed on only to the topmost child screen, through the base class.
        resumeTopChild();
    }
    
    @Override
    public void onPause() {
        pauseTopChild();
    }

    @Override
    public void onStop() {
        stopTopChild();
    }

    

    /**
     * DBに保存された検索一覧用のタグを読み込み、カテゴリ一覧に追加します。
     */
    public final void loadSearchHistory() {
        // DBから検索一覧用のタグを取得
        ArrayList<String> searchListItems = new ArrayList<String>();
        // The database is acquired before the query and released in the outer finally, so the
        // release happens even when the query throws SQLException. The cursor is closed in the
        // inner finally.
        databaseManager.acquireDatabase();
        try {
            // Each row's single column holds one saved tag string in the format that
            // TagSearchItem(String) parses.
            Cursor cursor = databaseManager.getWritableDatabase().rawQuery("SELECT SEARCH_LIST_ITEMS FROM TAG_GROUP_SEARCH_LIST_ITEMS", null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        searchListItems.add(cursor.getString(0));
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        } catch (SQLException e) {
            // Rows read before an SQLException stay in searchListItems and are still merged below.
            e.printStackTrace();
        } finally {
            databaseManager.releaseDatabase();
        }

        // loaded records whether any tag was inserted, so that the list is redrawn at most once,
        // after all rows have been handled.
        boolean loaded = false;
        for (String saved : searchListItems) {
            TagSearchItem tmpTag = new TagSearchItem(saved);
            List<HashMap<String, Object>> searchTagData = searchByAdapter.searchTagData;
            int size = searchTagData.size();
            // タグ順位の昇順になるよう、後ろから挿入位置を探す。一致するものがあれば挿入しない
            for (int i = size - 1; i >= 0; --i) {
                HashMap<String, Object> entry = searchTagData.get(i);
                // A tag already in the list with the same title, digit and section stops the scan
                // without an insert. This keeps the repeated calls from dataObserver from adding
                // the same tags again; sortType and source are not compared.
                if (entry.get("TITLE").equals(tmpTag.tagName)
                    && entry.get("DIGIT").equals(tmpTag.digit)
                    && entry.get("SECTION").equals(tmpTag.section)) {
                    break;
                }

                Integer tagDigit = (Integer)entry.get("DIGIT"); // 現在参照しているタグ順位
                // The scan moves past entries whose digit is at or above the new one. For example,
                // with digits [-1, -1, 3] and a new digit of 2, index 2 (3) is skipped and index 1
                // (-1) is lower, so the tag goes in at 2, giving [-1, -1, 2, 3]. A tag whose digit
                // is -1 or lower never finds a lower entry and is not added.
                if (tagDigit.compareTo(tmpTag.digit) >= 0) {
                    continue;
                }
                HashMap<String, Object> tmp = new HashMap<String, Object>();
                tmp.put("TITLE", tmpTag.tagName);
                tmp.put("DIGIT", tmpTag.digit);
                tmp.put("SORT_TYPE", tmpTag.sortType);
                tmp.put("SECTION", tmpTag.section);
                tmp.put("ORG", tmpTag.source);
                // On the LinkedList, the tag is inserted at i + 1, just after the last entry whose
                // digit is lower than its own.
                searchTagData.add((i + 1), tmp);
                break;
            }
            // A change in size is the only sign that this row was inserted.
            if (searchTagData.size() != size) {
                loaded = true;
            }
        }
        if (loaded) {
            searchByAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 指定された情報に基づいて検索結果を表示します。
     */
    public static void showResult(SearchView view, SearchType type, String title, ArrayList<IndexContentsItem> items,
                                  ListView list, LinearLayout layout, boolean animation) {
        // SearchMainHandler calls this with the list, the layout and the title it chose for the
        // result type.
        view.showResultPanel(title, items, list, layout, animation);
    }

    /**
     * 画面の内容を引数の検索結果と入れ替えるアニメーションを実行します。
     */
    public final void showResultPanel(String searchTag, ArrayList<IndexContentsItem> items, 
                                      ListView list, LinearLayout layout, boolean animation) {
                
        // A null list occurs when DO_SEARCH received no contents list; it is shown with the same
        // message as an empty result.
        if (items == null || items.isEmpty()) { // 見つからなかったことを表すメッセージを表示する
            StoreUtils.showMessageList(context, list, context.getString(R.string.search_result_none));
        } else {
            bindResultList(items, list);
        }

        // 再利用する場合もあるので、一度これらを外す
        ViewParent parent;
        // The list and the layout are reused between searches, so they are detached from any
        // previous parent before being added again below.
        parent = list.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(list);
        }
        parent = layout.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(layout);
        }

        // 表示中の検索結果があれば先に閉じる
        if (hasBackTarget()) {
            // An earlier result is closed through popChildView, which makes the default view
            // visible again, so that the new panel slides in over it rather than stacking on the
            // old one.
            popChildView();
        }

        // The current width is the slide distance. For example, with a width of 720 the result
        // panel moves from x = 720 to 0 while the default view moves from 0 to -720, each over 300
        // ms.
        int left = getWidth();
        // リストをレイアウトに追加してフレームに配置する
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                                   LinearLayout.LayoutParams.MATCH_PARENT,
                                                   LinearLayout.LayoutParams.MATCH_PARENT);
        // Weight 1 lets the list take all the height of the vertical layout.
        params.weight = 1;
        layout.addView(list, params);
        // resultPanel lets animationListener check, when the slide ends, whether the panel is
        // still attached.
        resultPanel = layout;

        currentFrame = searchFrame;
        currentFrame.addView(layout);

        // 結果表示後に隠すView
        currentView = defaultLayout;
        // Without animation the default view keeps its visibility, and the full-size result panel
        // added after it lies on top of it in the frame.
        if (animation) { // 右からスライドイン
            Animation anim = new TranslateAnimation(left, 0, 0, 0);
            anim.setAnimationListener(null);
            anim.setDuration(300);

            layout.startAnimation(anim);

            // デフォルトViewを左にスライドアウトさせる
            anim = new TranslateAnimation(0, left * -1, 0, 0);
            // Only the outgoing slide has a listener. When it ends, the default view is set to
            // GONE, and only if the result panel is still attached.
            anim.setAnimationListener(animationListener);
            anim.setDuration(300);

            currentView.startAnimation(anim);
        }
        
        // These assignments let popChildView, scrollListener4 and dataObserver know which list and
        // panel are now showing.
        currentList = list;
        currentPanel = layout;

        list.bringToFront();
        searchActive = true;
        titleView.setText(searchTag);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * 引数の値をアダプタと入れ替えます。
     */
    public final void bindResultList(ArrayList<IndexContentsItem> items, ListView list) {
        // A new adapter is made for every bind and replaces categoryAdapter. Because
        // resultItemClickListener reads rows from categoryAdapter rather than from the clicked
        // list, clicks resolve against the list that was bound last.
        if (categoryAdapter != null) {
            categoryAdapter = null;
        }
        categoryAdapter = new SearchCategoryListAdapter(items);

        list.setAdapter(categoryAdapter);
        list.setOnItemClickListener(resultItemClickListener);
        list.setDividerHeight(1);
        list.setEnabled(true);
        // スクロール時のインデックス表示
        list.setOnScrollListener(scrollListener4);
    }

    /**
     * 作者一覧の検索を要求します。
     */
    public final void searchByAuthor() {
        SearchType type = SearchType.AUTHOR;
        DoSearchRequestInfo info = new DoSearchRequestInfo(null, type, StoreUtils.getIndexComparator(type), searchListener);
        // postRequest drops any queued DO_SEARCH before adding this one, so when categories are
        // tapped quickly only the last request still waiting in the queue runs.
        SearchSubHandler.postRequest(subHandler, SearchSubHandler.DO_SEARCH, info, 0);
    }

    /**
     * タグ絞り込み一覧の検索を要求します。
     * ソート種別が"01"の場合はタグ値順、それ以外はタイトル順に並べます。
     */
    public final void searchByTag(String sortType) {
        SearchType type;
        // A sortType of "01" uses SEARCH_LIST_ITEMS_BY_SORTCODE with TAG_ORDER, which sorts by tag
        // value from high to low. Any other value uses SEARCH_LIST_ITEMS_BY_TITLE, whose
        // comparator is assigned to type inside the conditional expression.
        DoSearchRequestInfo info = sortType.equals("01")
                ? new DoSearchRequestInfo(null, SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE, IndexContentsItem.TAG_ORDER, searchListener)
                : new DoSearchRequestInfo(null, type = SearchType.SEARCH_LIST_ITEMS_BY_TITLE,
                                          StoreUtils.getIndexComparator(type), searchListener);
        SearchSubHandler.postRequest(subHandler, SearchSubHandler.DO_SEARCH, info, 0);
    }

    /**
     * 入力された文字列でインクリメンタルサーチを要求します。
     */
    public final void searchIncremental(String keyword) {
        // The bar is hidden again by INCREMENTAL_RESULTS unless a newer request has already
        // cancelled this search.
        progressBar.setVisibility(View.VISIBLE);
        lastKeyword = keyword;
        DoSearchRequestInfo info = new DoSearchRequestInfo(keyword, null, null, searchListener);
        // When posting an INCREMENTAL request, postRequest also asks any search still running to
        // stop, so a newer keyword replaces an older one.
        SearchSubHandler.postRequest(subHandler, SearchSubHandler.INCREMENTAL, info, 0);
    }

    /**
     * タイトル一覧の検索を要求します。
     */
    public final void searchByTitle() {
        SearchType type = SearchType.TITLE;
        DoSearchRequestInfo info = new DoSearchRequestInfo(null, type, StoreUtils.getIndexComparator(type), searchListener);
        SearchSubHandler.postRequest(subHandler, SearchSubHandler.DO_SEARCH, info, 0);
    }

    @Override
    public void onDetachedFromWindow() {
        // Queued work in both directions is dropped before the looper is quit; Looper.quit
        // discards pending messages and lets the thread end after the message it is handling.
        // Removing the observer stops refreshes for a view that is gone.
        mainHandler.cancelMessages(SearchMainHandler.INCREMENTAL_RESULTS);
        mainHandler.cancelMessages(SearchMainHandler.MATCHED_RESULTS);
        subHandler.cancelMessages(SearchSubHandler.INCREMENTAL);
        subHandler.cancelMessages(SearchSubHandler.DO_SEARCH);

        subHandler.getLooper().quit();
        purchaseContentsManager.deleteObserver(dataObserver);

        ImageViewUtil.releaseImageViews(this);

        super.onDetachedFromWindow();
    }

    /**
     * 各種コンポーネントの参照をセットします。
     */
    @Override
    public void setManager(MGDownloadManager downloadManager, MGFileManager fileManager, MGDatabaseManager databaseManager,
            MGPurchaseContentsManager purchaseContentsManager, MGDownloadServiceManager downloadServiceManager,
            MGTaskManager taskManager, NetworkConnection networkConnection, MGAccountManager accountManager,
            SyncManager syncManager, CoinManager coinManager) {
        // The base class stores the managers first, because the observer registration and
        // loadSearchHistory both use them.
        super.setManager(downloadManager, fileManager, databaseManager, purchaseContentsManager, downloadServiceManager,
                         taskManager, networkConnection, accountManager, syncManager, coinManager);
        this.purchaseContentsManager.addObserver(dataObserver);

        loadSearchHistory();
    }
    
    // 各種リスナ
    public final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationEnd(Animation animation) {
            // 検索結果が表示されていれば、スライドアウトしたViewを非表示にする
            if (resultPanel != null && resultPanel.getParent() != null) {
                // The default view is hidden only if the panel that slid in is still on screen; if
                // the panel was closed during the slide, the default view stays visible.
                currentView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) { }
    };
    public final OnTouchListener touchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning false lets the EditText handle the touch as usual, so it still takes focus
            // and opens the keyboard; the cancel button is shown on every touch.
            cancelButton.setVisibility(View.VISIBLE);
            cancelButton.setOnClickListener(cancelClickListener);
            return false;
        }
    };
    public final OnClickListener cancelClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // EditTextのリセットが行われた時にもTextWatchが動作するので、インクリメンタル機能が
            // 発動してしまう。回避するため、EditTextのリセット処理前にフラグを立てる。
            suppressTextWatch = true;
            searchEditText.setText("");
            // The cancel button is hidden again until the next touch on the field.
            cancelButton.setVisibility(View.GONE);
            categoryFrame.removeView(incrementalLayout);
            incrementalLayout.removeAllViews();
            categoryIndexText.setVisibility(View.GONE);
            // searchListLayout was set to GONE when incremental results appeared, so the category
            // list is shown again here.
            searchListLayout.setVisibility(View.VISIBLE);
            categoryIndexText.setVisibility(View.GONE);

            // フォーカスを外す
            searchEditText.clearFocus();
            // Clearing searchActive makes hasBackTarget false, unless a child screen is open.
            searchActive = false;
        }
    };
    public final OnFocusChangeListener focusListener = new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) { // フォーカスが外れたらキーボードを消す
                InputMethodManager manager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The window token of the view that lost focus identifies the keyboard to hide; a
                // flag of 0 requests no special behaviour.
                manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    };
    public final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // The flag is cleared after every change, so it suppresses only the one programmatic
            // change made right after it was set.
            suppressTextWatch = false;
        }
        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            // 何も入力されていない場合も含む
        	if (suppressTextWatch) { // プログラムからの変更時は動作させない
        		return;
        	}
            
        	// Every change the user makes posts a request, including deleting the text down to an
        	// empty keyword.
        	searchIncremental(s.toString());
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start,
                int count, int after) {
        }
    };
    public final AdapterView.OnItemClickListener categoryItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The bar stays visible until showResultPanel hides it when the results arrive.
            progressBar.setVisibility(View.VISIBLE);

            String categoryName = (String)searchByAdapter.getItem(position);
            // The built-in rows are told apart by comparing their text with the resource strings;
            // any other row is a saved tag.
            if (categoryName.equals(context.getText(R.string.search_category_title))) {
                // タイトル検索結果表示
                searchByTitle();
            } else if (categoryName.equals(context.getText(R.string.search_category_author))) {
                // 作者検索結果表示
                searchByAuthor();
            } else { // タグ検索結果表示
                // The tag's fields are read from searchTagData at the same position, because
                // getItem returns only the TITLE value.
                Integer tagDigit = (Integer)searchByAdapter.searchTagData.get(position).get("DIGIT");
                if (tagDigit.equals("-1")) {
                    return;
                }
                // currentTag is replaced before the request is posted, because the sub thread
                // reads it while building the rows.
                currentTag = new TagSearchItem();
                currentTag.digit = tagDigit;
                currentTag.tagName = categoryName;
                currentTag.sortType = (String)searchByAdapter.searchTagData.get(position).get("SORT_TYPE");
                currentTag.section = (String)searchByAdapter.searchTagData.get(position).get("SECTION");
                currentTag.source = (String)searchByAdapter.searchTagData.get(position).get("ORG");
                
                // タグ絞り込み表示
                searchByTag(currentTag.sortType);
            }
        }
    };
    
    public final AdapterView.OnItemClickListener resultItemClickListener = new AdapterView.OnItemClickListener() {
        public final StoreScreenBaseView createScreen(StoreConfig.StoreScreenType storeScreenType, Object data) {
            StoreViewBuilder.BuildViewInfo buildViewInfo = 
                new StoreViewBuilder.BuildViewInfo(context, downloadManager, fileManager, databaseManager,
                                                   purchaseContentsManager, downloadServiceManager, taskManager,
                                                   networkConnection, accountManager, syncManager, coinManager);
            // A detail screen receives the contents id in text2. Any other type is built as an
            // author list, so data must then be the author name as a String.
            if (storeScreenType == StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW) {
                buildViewInfo.text2 = ((MGOnlineContentsListItem)data).contentsId;
            } else { // == SERIES_AUTHOR_CONTENTS_LIST_VIEW
                buildViewInfo.keyword2 = (String)data;
                buildViewInfo.listType = SeriesAuthorListView.ListType.AUTHOR_LIST;
                buildViewInfo.searchWay = SeriesAuthorListView.SearchWay.CONTAINED_SEARCH;
            }
            return StoreViewBuilder.instance.createView(storeScreenType, buildViewInfo);
        }
        public final void showDetail(MGOnlineContentsListItem contents) {
            // 遷移先の画面を構築し、表示
            contentsDetailView = (ContentsDetailView)createScreen(StoreConfig.StoreScreenType.CONTENTS_DETAIL_VIEW, contents);
            if (!addChildView(contentsDetailView)) {
                // 画面が既に削除されていた場合
                return;
            }
            contentsDetailView.setVisibility(View.VISIBLE);
        }
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            IndexContentsItem item = (IndexContentsItem)categoryAdapter.getItem(position);
            // The adapter does not override isEnabled, so header rows still reach this listener
            // and are ignored here.
            if (item.isHeader) {
                return;
            }
            
            if (item.type == SearchType.TITLE) {
                showDetail(item.contents);
            } else if (item.type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE
                       || item.type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE) {
                showDetail(item.contents);
            } else { /* AUTHOR だけ */
                // 作者名を含むコンテンツの一覧を表示
                String authorName = item.subtitle;
                seriesAuthorView = (SeriesAuthorListView)createScreen(StoreConfig.StoreScreenType.SERIES_AUTHOR_CONTENTS_LIST_VIEW, authorName);
                if (!addChildView(seriesAuthorView)) {
                    // 画面が既に削除されていた場合
                    return;
                }
                seriesAuthorView.setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * スクロールインデックス制御をScrollListenerを実装して行う
     */
    public final AbsListView.OnScrollListener scrollListener4 = new AbsListView.OnScrollListener() {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // 各リストのトップに表示されている文字を取得し、表示します。
            final Adapter adapter = view.getAdapter();
            if (adapter != categoryAdapter || !searchActive) {
                // 目的のListView以外を触らない
                return;
            }

            // The label of the first visible row is shown. In DO_SEARCH results it is the first
            // character of the row's key after normalizeKana, and header rows carry the same label
            // as the rows under them; in incremental results it is the category name.
            IndexContentsItem item = (IndexContentsItem)categoryAdapter.getItem(firstVisibleItem);
            // The tag result list is not handled by either branch, so it shows no index overlay.
            if (view.equals(titleResultList) || view.equals(authorResultList)) {
                TextView tv = defaultIndexText;
                String label = item.label;
                
                tv.setVisibility(View.VISIBLE);
                tv.bringToFront();
                tv.setText(label);
                // An alpha of 150 out of 255 makes the label background partly transparent.
                tv.getBackground().setAlpha(150);
            } else if (view.equals(incrementalList)) {
                TextView tv = categoryIndexText;
                String label = item.label;
                
                tv.setVisibility(View.VISIBLE);
                tv.bringToFront();
                tv.setText(label);
                tv.getBackground().setAlpha(150);
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    /**
     * 検索結果をメインスレッドへ渡すリスナ
     */
    public final DoSearchListener searchListener = new DoSearchListener() {
        @Override
        public void onTitleResults(ArrayList<IndexContentsItem> items) {
            // This runs on the sub thread. Any older incremental result still waiting is dropped
            // first, so the main thread applies only the newest one.
            mainHandler.cancelMessages(SearchMainHandler.INCREMENTAL_RESULTS);
            SearchResultInfo info = new SearchResultInfo(SearchType.TITLE, items);
            mainHandler.sendMessageDelayed(Message.obtain(mainHandler, SearchMainHandler.INCREMENTAL_RESULTS, info), 0);
        }

        @Override
        public void onResults(SearchType type, ArrayList<IndexContentsItem> items) {
            // Category results are handed over in the same way, with the same dropping of the
            // older pending message, under the MATCHED_RESULTS code.
            mainHandler.cancelMessages(SearchMainHandler.MATCHED_RESULTS);
            SearchResultInfo info = new SearchResultInfo(type, items);
            mainHandler.sendMessageDelayed(Message.obtain(mainHandler, SearchMainHandler.MATCHED_RESULTS, info), 0);
        }
    };

    /**
     * コンテンツ一覧の受信完了時に、表示中の検索結果と検索一覧を更新する
     */
    public final Observer dataObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Only contents-list notifications are handled, and nothing is refreshed unless the
            // list was updated without error.
            ObserverNotificationInfo info = (ObserverNotificationInfo)data;
            if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }
            ObserverNotificationInfo.ContentsListReceivedInfo received = info.contentsListReceivedInfo;
            if (received.updated && !received.hasError) {
                // The search that produced the list on show is run again. Its MATCHED_RESULTS
                // arrives while currentList is already a result list, so the panel is replaced
                // without the slide.
                if (currentList != null) {
                    if (currentList.equals(titleResultList)) {
                        searchByTitle();
                    } else if (currentList.equals(tagSearchResultList)) {
                        searchByTag(currentTag.sortType);
                    } else if (currentList.equals(authorResultList)) {
                        searchByAuthor();
                    } else if (currentList.equals(incrementalList)) {
                        searchIncremental(lastKeyword);
                    }
                }
                // The saved tags are reloaded as well; tags already present are skipped by
                // loadSearchHistory's duplicate check.
                loadSearchHistory();
            }
        }
    };
    
    public class SearchMainHandler extends Handler {
        public static final int DEFAULT_WHAT = 0;
        
        /**
         * These what codes are used only with this handler; the sub thread's codes are 1 and 2.
         */
        public static final int INCREMENTAL_RESULTS = DEFAULT_WHAT + 3;
        public static final int MATCHED_RESULTS = DEFAULT_WHAT + 4;

        @Override
        public void handleMessage(Message msg) {
            // After detachment, results are dropped so that no views are changed on a view that is
            // gone.
            if (detached) { // 退避
                return;
            }

            switch (msg.what) {
            case MATCHED_RESULTS :
                SearchResultInfo rst = (SearchResultInfo)msg.obj;
                SearchType type = rst.type;
                ArrayList<IndexContentsItem> items = rst.items;

                ListView list;
                LinearLayout parent;
                String title;
                // The slide runs only when moving away from the default view (currentList null) or
                // from the incremental list. For example, while the title result is showing, a
                // refresh by dataObserver replaces it in place.
                boolean showAnimation = (currentList != null) ? !(currentList.equals(authorResultList)
                                                                || currentList.equals(titleResultList)
                                                                || currentList.equals(tagSearchResultList))
                                                              : true;
        		if (type == SearchType.TITLE) {
                    // The title list and the tag list both use titleResultLayout, and the author
                    // list uses its own layout; the title comes from a resource string, or for
                    // tags from the tapped tag's name.
                    list = titleResultList;
                    parent = titleResultLayout;
                    title = context.getString(R.string.search_category_title);
        		} else if (type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE
                           || type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE) {
                    list = tagSearchResultList;
                    parent = titleResultLayout;
                    title = currentTag.tagName;
        		} else { /* AUTHOR だけ */
                    list = authorResultList;
                    parent = authorResultLayout;
                    title = context.getString(R.string.search_category_author);
        		}
                showResult(SearchView.this, type, title, items, list, parent, showAnimation);
                break;
            case INCREMENTAL_RESULTS :
                SearchResultInfo result = (SearchResultInfo)msg.obj;
                items = result.items;
                // The incremental panel is rebuilt on every result: the old one is removed from
                // categoryFrame and emptied so that incrementalList can be added again.
                categoryFrame.removeView(incrementalLayout);
                incrementalLayout.removeAllViews();
                categoryIndexText.setVisibility(View.GONE);

                // items is never null here, because the incremental search always builds a list,
                // which is empty when nothing matches.
                if (items.isEmpty()) {
                    StoreUtils.showMessageList(context, incrementalList, context.getString(R.string.search_result_none));
                } else {
                    bindResultList(items, incrementalList);
                }

                incrementalLayout.addView(incrementalList);
                currentList = incrementalList;
                // The category list becomes the hidden view, so popChildView will show it again
                // and clear the search text.
                currentView = searchListLayout;
                
                currentView.setVisibility(View.GONE);
                currentFrame = categoryFrame;
                currentFrame.addView(incrementalLayout);
                incrementalLayout.setVisibility(View.VISIBLE);
                currentPanel = incrementalLayout;
                currentPanel.bringToFront();
                
                searchActive = true;
                // cancelRequested is true when a newer incremental request has stopped this
                // search, so the bar is left visible for that request.
                if (!subHandler.cancelRequested) {
                    // 次の検索が要求されていなければプログレスバーを消す
                    progressBar.setVisibility(View.INVISIBLE);
                }
                break;
            default :
                break;
            }
        }
        
        /**
         * hasMessages is checked first, so removal runs only when a message with this code is
         * queued.
         */
        public void cancelMessages(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }
    }
    
    public class SearchSubHandler extends Handler {
        public static final int DEFAULT_WHAT = 0;
        
        /**
         * These codes select the handling in handleMessage and serve as the key for which
         * postRequest keeps only one queued message.
         */
        public static final int INCREMENTAL = DEFAULT_WHAT + 1;
        public static final int DO_SEARCH = DEFAULT_WHAT + 2;
        /**
         * Both flags are volatile because the UI thread writes them (postRequest, popChildView)
         * while the sub thread reads them during a scan.
         */
        public volatile boolean cancelRequested = false;
        public volatile boolean searching = false;

        public SearchSubHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (detached) { // 退避
                return;
            }

            switch (msg.what) {
            case INCREMENTAL : {
                DoSearchRequestInfo info = (DoSearchRequestInfo)msg.obj;
                String keyword = info.query;
                final DoSearchListener listener = info.listener;

                // The keyword is lower-cased once here. Readings are compared against its
                // normalizeKana form, and display strings against the lower-cased form.
                final String lcKeyword = keyword.toLowerCase();
                // The flag is reset at the start, so a cancel aimed at the previous search does
                // not stop this one.
                cancelRequested = false;
                searching = true;
                try {
                    final ArrayList<IndexContentsItem> indexItemList = new ArrayList<IndexContentsItem>();
                    final ArrayList<IndexContentsItem> titleResultList = new ArrayList<IndexContentsItem>();
                    final ArrayList<IndexContentsItem> authorResultList = new ArrayList<IndexContentsItem>();
                    // The scan runs inside the runner passed to
                    // purchaseContentsManager.runWithReadLock, which supplies the contents list.
                    purchaseContentsManager.runWithReadLock(new MGContentsManager.ContentsListOperationRunner() {
                        @Override
                        public int run(List<MGOnlineContentsListItem> contentsList) {
                            ArrayList<SearchUtils.MatchedString> cachedItems = new ArrayList<SearchUtils.MatchedString>();

                            int count = 0;
                            for (MGOnlineContentsListItem contents : contentsList) {
                                // Only contents whose hiddenContent is true and whose hasHiddenTag
                                // is false are searched.
                                if (!contents.hiddenContent || contents.hasHiddenTag) {
                                    // 検索対象外のコンテンツは処理しない
                                    continue;
                                }
                                // 50件ごとに処理のキャンセル確認を行い、
                                // 要求があれば処理を打ち切る
                                count++;
                                // Only contents that pass the filter are counted, so the flag is
                                // read at the 50th, 100th and so on; up to 49 more contents can be
                                // handled after a cancel request. The early return does not call
                                // the listener, so nothing is posted.
                                if (count % 50 == 0 && cancelRequested) {
                                    return 0;
                                }
                                // ＜＜＜タイトルに条件マッチした場合
                                boolean condition1 = false;
                                SearchUtils.MatchedString matchedItem = null;
                                String title = null;
                                // A title row is made when SearchUtils.containsAuthor matches the
                                // lower-cased keyword or containsSubtitle matches its normalized
                                // form. The row shows the title and uses the title in lower case
                                // as its key.
                                condition1 = SearchUtils.containsAuthor(contents, lcKeyword);
                                if (condition1 || SearchUtils.containsSubtitle(contents,
                                        com.talbeza.android.util.StringUtils.normalizeKana(lcKeyword).toLowerCase())) {
                                    title = contents.getTitle();
                                    matchedItem = new SearchUtils.MatchedString(title, title.toLowerCase());
                                }
                                if (matchedItem != null) {
                                    // cachedItems never holds more than this one match; it is
                                    // cleared after its row is built.
                                    cachedItems.add(matchedItem);
                                    final List<IndexContentsItem> matchedItemList =
                                        buildIndexItems(SearchType.TITLE, cachedItems, contents);
                                    if (matchedItemList.size() > 0) {
                                        titleResultList.addAll(matchedItemList);
                                    }
                                    cachedItems.clear();
                                }
                                // ＜＜＜作者に条件マッチした場合
                                final String lcKeywordFriend = lcKeyword.toLowerCase();
                                final String lcSmallKeywordKatakana =
                                        com.talbeza.android.util.StringUtils.normalizeKana(lcKeyword).toLowerCase();
                                final ArrayList<SearchUtils.MatchedString> cachedSubItems = new ArrayList<SearchUtils.MatchedString>();
                                String csLowerSubTitle = null;
                                if (contents.getSortSubtitle() != null) {
                                    csLowerSubTitle = contents.getSortSubtitle().toLowerCase();
                                }
                                if (contents.getSortSubtitle() != null && csLowerSubTitle != null) {
                                    // The display subtitle, its lower-case form and the sort key
                                    // are split on "/" and paired by index, up to the shortest
                                    // array. For example, "A/B" with the key "x/y" gives the pairs
                                    // (A, x) and (B, y). With an empty keyword, every segment
                                    // matches, because contains("") is true.
                                    String[] aulist = contents.getSortSubtitle().split("/");
                                    String[] directList = csLowerSubTitle.split("/");
                                    String[] filteredList = null;
                                    if (contents.getSortKey() != null) {
                                        filteredList = contents.getSortKey().split("/");
                                    }
                                    int size = Math.min(aulist.length, directList.length); 
                                    if (filteredList != null) {
                                        size = Math.min(size, filteredList.length);
                                    }
                                    for (int j = 0; j < size; ++j) { // 表記と読みの何れかが検索語を含むかどうかを判定
                                        if (directList[j].contains(lcKeywordFriend)
                                            || filteredList != null && filteredList[j].contains(lcSmallKeywordKatakana)) {
                                            SearchUtils.MatchedString item;
                                            // When there is no sort key, the lower-case display
                                            // segment becomes the row's key.
                                            if (filteredList == null) {
                                                item = new SearchUtils.MatchedString(aulist[j], directList[j]);
                                            } else {
                                                item = new SearchUtils.MatchedString(aulist[j], filteredList[j]);
                                            }
                                            cachedSubItems.add(item);
                                        }
                                    }
                                }
                                if (cachedSubItems.size() > 0) {
                                    // 同一コンテンツが既に作者の結果に含まれている場合は追加しない
                                    boolean found2 = false;
                                    // A content is checked against the author rows found so far by
                                    // SORT_KEY_AND_SUBTITLE_ORDER, so each content adds its author
                                    // rows at most once; the check is a linear scan of the growing
                                    // list.
                                    for (IndexContentsItem added : authorResultList) {
                                    	if (MGOnlineContentsListItem.SORT_KEY_AND_SUBTITLE_ORDER.compare(contents, added.contents) == 0) {
                                            found2 = true;
                                            break;
                                        }
                                    }
                                    if (!found2) {
                                        final List<IndexContentsItem> matchedSubItemList =
                                                buildIndexItems(SearchType.AUTHOR, cachedSubItems, contents);
                                        if (matchedSubItemList.size() > 0) {
                                            authorResultList.addAll(matchedSubItemList);
                                        }
                                    }
                                }
                            }
                            // The header row is added after sorting so that it stays first. Its
                            // label and subtitle are the category name, and its sectionKey is the
                            // keyword.
                            if (!titleResultList.isEmpty()) {
                                String header = context.getString(R.string.search_category_title);
                                IndexContentsItem item =
                                    new IndexContentsItem(true, header, null, SearchType.TITLE,
                                                          header, lcKeyword, currentTag);
                                Comparator<IndexContentsItem> comparator = StoreUtils.getIndexComparator(SearchType.INCREMENTAL);
                                Collections.sort(titleResultList, comparator);
                                titleResultList.add(0, item);

                                indexItemList.addAll(titleResultList);
                            }
                            if (!authorResultList.isEmpty()) {
                                String header = context.getString(R.string.search_category_author);
                                IndexContentsItem item =
                                    new IndexContentsItem(true, header, null, SearchType.AUTHOR,
                                                          header, lcKeyword, currentTag);
                                Comparator<IndexContentsItem> comparator = StoreUtils.getIndexComparator(SearchType.INCREMENTAL);
                                Collections.sort(authorResultList, comparator);
                                authorResultList.add(0, item);
                                
                                // Duplicates are removed after the header is prepended;
                                // removeDuplicateSections skips header rows.
                                removeDuplicateSections(authorResultList);
                                indexItemList.addAll(authorResultList);
                            }
                            // A single callback carries the title section and then the author
                            // section, each with its header; when nothing matches, an empty list
                            // is sent.
                            listener.onTitleResults(indexItemList);
                            return 0;
                        }

                        /**
                         * 一致した文字列ごとに結果の行を作成します。
                         */
                        public final List<IndexContentsItem> buildIndexItems(SearchType type,
                                List<SearchUtils.MatchedString> matchedList, MGOnlineContentsListItem contents) {
                            String label = type == SearchType.TITLE
                                    ? context.getString(R.string.search_category_title)
                                    : context.getString(R.string.search_category_author);
                            ArrayList<IndexContentsItem> items = new ArrayList<IndexContentsItem>();
                            for (SearchUtils.MatchedString matched : matchedList) {
                                items.add(new IndexContentsItem(false, label, contents, type,
                                                                matched.original, matched.normalized, currentTag));
                            }
                            return items;
                        }
                    });
                } finally {
                    // The finally block resets both flags even if the scan throws, so later
                    // requests are not treated as running or cancelled.
                    cancelRequested = false;
                    searching = false; // 進行中の処理フラグは無条件で戻す
                }
                break;
            }
            case DO_SEARCH : {
                DoSearchRequestInfo info = (DoSearchRequestInfo)msg.obj;
                final SearchType type = info.type;
                final Comparator<IndexContentsItem> comparator = info.comparator;
                final DoSearchListener listener = info.listener;
                
                // 各検索ページを作成する
                purchaseContentsManager.runWithReadLock(new MGContentsManager.ContentsListOperationRunner() {
                    @Override
                    public int run(List<MGOnlineContentsListItem> contentsList) {
                        // A null contents list is reported as a null result, which showResultPanel
                        // displays as no results.
                        if (contentsList == null) {
                            listener.onResults(type, null);
                            return 0;
                        }
                        // 一覧を行ごとにして表示するので、一度リストにして並び替えておく
                        final ArrayList<IndexContentsItem> items = new ArrayList<IndexContentsItem>();
                        for (MGOnlineContentsListItem contents : contentsList) {
                            if (!contents.hiddenContent || contents.hasHiddenTag) {
                                // 検索対象外のコンテンツは処理しない
                                continue;
                            }
                            // ソートに使う読みを取得
                            final String additionFriend;
                            // The key used for sorting is the title reading for title and tag
                            // searches and the sort key for author searches.
                            switch (type) {
                            case TITLE :
                            case SEARCH_LIST_ITEMS_BY_SORTCODE :
                            case SEARCH_LIST_ITEMS_BY_TITLE :
                                additionFriend = contents.getTitleReading();
                                break;
                            case AUTHOR :
                                additionFriend = contents.getSortKey();
                                break;
                            default :
                                additionFriend = null;
                                break;
                            } // end-switch
                            // 表示する文字列を取得
                            final String displayTitle;
                            switch (type) {
                            case TITLE :
                            case SEARCH_LIST_ITEMS_BY_SORTCODE :
                            case SEARCH_LIST_ITEMS_BY_TITLE :
                                displayTitle = contents.getTitle();
                                break;
                            case AUTHOR :
                                displayTitle = contents.getSortSubtitle();
                                break;
                            default :
                                displayTitle = null;
                                break;
                            } // end-switch

                            // Contents missing either the display string or the key produce no
                            // row.
                            if (displayTitle == null || additionFriend == null) {
                                // 異常時は無視
                                continue;
                            }
                            final String[] data, key;
                            // Title and tag searches make one row per content. Author searches
                            // make one row per "/" segment, paired by index up to the shorter
                            // array; for example, "A/B/C" with the key "a/b" gives two rows.
                            if (type == SearchType.TITLE) { // タイトルはタイトルのみ
                                data = new String[] { displayTitle };
                                key = new String[] { additionFriend };
                            } else if (type != SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE
                                    && type != SearchType.SEARCH_LIST_ITEMS_BY_TITLE) {
                                // 作者の場合は「/」区切りで複数
                                data = displayTitle.split("/");
                                key = additionFriend.split("/");
                            } else {
                                // 選択中のタグを持たないコンテンツは無視する
                                if (!contents.hasTagGroupInfo(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, currentTag.source)) {
                                    continue;
                                }
                                data = new String[] { displayTitle };
                                key = new String[] { additionFriend };
                            }
                            for (int i = 0; i < key.length && i < data.length; ++i) {
                                // The label is the first character of the key after normalizeKana,
                                // and every key is expected to be non-empty here. For example, the
                                // key "abc" gives the label from "a".
                                String firstChar = "" + key[i].charAt(0);
                                firstChar = StringUtils.normalizeKana(firstChar);
                                IndexContentsItem item = new IndexContentsItem(false, firstChar,
                                                                 contents, type, data[i], key[i],
                                                                 currentTag);
                                items.add(item);
                            }
                        }
                        // The request's comparator sets the order, and the header pass below
                        // relies on rows with the same label being next to each other.
                        Collections.sort(items, comparator);
                        if (type == SearchType.AUTHOR) { // 作者は同じ作者を削除
                            // This runs before headers are inserted, so it sees only data rows and
                            // keeps one row per run of equal keys.
                            removeDuplicateSections(items);
                        }
                        // ヘッダ行を挿入していく
                        if (currentTag == null
                            || (type != SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE && type != SearchType.SEARCH_LIST_ITEMS_BY_TITLE)
                            || !currentTag.sortType.equals("01") && currentTag.section.equals("1") // 文字別に分ける一覧の時
                            ) {
                            String lastIndexHeader = null;
                            for (int i = 0; i < items.size(); ++i) {
                                final IndexContentsItem item = items.get(i);
                                if (lastIndexHeader == null
                                    || !(item.label).equals(lastIndexHeader)) {
                                    final IndexContentsItem headerItem =
                                        new IndexContentsItem(true, item.label, null, item.type,
                                                              item.subtitle, item.sectionKey, currentTag);

                                    // A header is inserted before the first row of each label run.
                                    // For example, the labels [a, a, b] become [H a, a, a, H b,
                                    // b]; the extra ++i steps past the row that was shifted.
                                    items.add(i, headerItem);
                                    lastIndexHeader = item.label;

                                    ++i; // ヘッダーを足した分だけ読み込み位置を進める
                                }
                            }
                        }
                        listener.onResults(type, items);
                        return 0;
                    }
                });
                break;
            }
            default :
                break;
            }
        }
        
        /**
         * ヘッダー以外の行で、直前の行とsectionKeyが同じものを削除します。
         */
        public final void removeDuplicateSections(ArrayList<IndexContentsItem> items) {
            // Only neighbouring non-header rows are compared, and headers do not reset the last
            // key. For example, [H, x, x, y] becomes [H, x, y]; equal keys that are not adjacent
            // are both kept.
            String lastAuthor = null;
            for (int i = 0; i < items.size(); ++i) {
                IndexContentsItem item = items.get(i);
                if (!item.isHeader) { // ヘッダー行は無視
                    if (lastAuthor == null) {
                        lastAuthor = item.sectionKey;
                    } else if (item.sectionKey.equals(lastAuthor)) {
                        items.remove(i);
                        // Moving i back keeps the index on the row that slid into the removed
                        // slot.
                        --i;
                    } else {
                        lastAuthor = item.sectionKey;
                    }
                }
            }
        }
        /**
         * For incremental requests, a running search is told to stop, and otherwise a stale cancel
         * flag is cleared. For every code, any queued message with the same code is dropped first,
         * so at most one request of each kind waits in the queue.
         */
        public static void postRequest(SearchSubHandler handler, int what, DoSearchRequestInfo info, int delay) {
            if (what == INCREMENTAL) {
                if (handler.searching) { // 検索中のものがあれば中断させる
                    handler.cancelRequested = true;
                } else {
                    handler.cancelRequested = false;
                }
            }

            if (handler.hasMessages(what)) { 
                handler.removeMessages(what);
            }
            handler.sendMessageDelayed(Message.obtain(handler, what, info), delay);
        }

        public void cancelMessages(int what) {
            if (hasMessages(what)) {
                removeMessages(what);
            }
        }
    }

    /**
     * 検索結果のListViewのアダプタ
     */
    public class SearchCategoryListAdapter extends BaseAdapter {

        /**
         * This handler is bound to the thread that creates the adapter; SearchCategoryObserver
         * uses it to delay a refresh.
         */
        public final Handler handler = new Handler();
        public int coverCacheSize = 30;
        public final ArrayList<IndexContentsItem> items;

        public SearchCategoryListAdapter(
                                         final ArrayList<IndexContentsItem> items) {
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }
        @Override
        public int getViewTypeCount() {
            // Two view types keep header views and row views in separate recycling pools:
            // getItemViewType returns 0 for headers and 1 for rows.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            IndexContentsItem item = items.get(position);
            return (item.isHeader) ? 0 : 1;
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // 今回の行で表示すべきデータの位置
            final IndexContentsItem item = items.get(position);
            View layout = null;
            TextView titleText = null;
            ImageView icon = null;
            ImageView typeIcon = null;
            
            // インデックスとその他の項目同士では再利用しません。
            if (item.isHeader) { // 見出し行の処理
                // A recycled view is reused only when its id matches the layout needed for this
                // row; otherwise a new one is inflated.
                if (convertView != null && convertView.getId() == R.id.search_index_text) {
                    layout = convertView;
                } else {
                    layout = inflater.inflate(R.layout.search_index_text, null);
                }
                
                ((TextView)layout.findViewById(R.id.search_index_text)).setText(item.label);
                // The header is given a disabled look and a fixed background; clicks on it are
                // handled by the isHeader check in onItemClick.
                layout.setEnabled(false);
                layout.setBackgroundColor(context.getResources().getColor(R.color.search_category_area_background));
            } else { // 通常通り子要素の文字データを作成して表示
                if (convertView != null && convertView.getId() == R.id.search_category_list_item) {
                    layout = convertView;
                } else {
                    layout = inflater.inflate(R.layout.search_category_list_item, null);
                }
                // A row shows only the single-line text. The two-line text and the cover icon are
                // hidden, and the bitmap is cleared so a recycled view does not show an old image.
                TextViewMultilineEllipse text = (TextViewMultilineEllipse)layout.findViewById(R.id.category_list_title_two_lines);
                text.setVisibility(View.GONE);
                titleText = (TextView)layout.findViewById(R.id.category_list_title_autor);
                icon = (ImageView)layout.findViewById(R.id.category_list_icon);
                icon.setImageBitmap(null);
                icon.setVisibility(View.GONE);
                typeIcon = (ImageView)layout.findViewById(R.id.category_list_type_icon);
                
                final MGOnlineContentsListItem contents = item.contents;
                titleText.setText(item.subtitle);

                // The type icon appears only on title and tag rows; author rows hide it.
                if (item.type == SearchType.TITLE
                        || item.type == SearchType.SEARCH_LIST_ITEMS_BY_SORTCODE
                            || item.type == SearchType.SEARCH_LIST_ITEMS_BY_TITLE) { 
                    StoreUtils.setDetailIcon(typeIcon, contents);
                    typeIcon.setVisibility(View.VISIBLE);
                } else {
                    typeIcon.setVisibility(View.GONE);
                }
                
                layout.setEnabled(true);
                layout.setBackground(context.getResources().getDrawable(R.drawable.default_list_selector));
            }

            // キーボードではリストアイテムをFocusさせない
            layout.setFocusable(false);
            // Turning off focus for both keyboard and touch mode stops rows from taking focus from
            // the list.
            layout.setFocusableInTouchMode(false);
            return layout;
        }
        

        // ////////////////////////////////////////
        // コンテンツ表紙画像の、非同期読込み機能
        // ////////////////////////////////////////
        public class CoverDecoder extends Thread {
            @Override
            public void run() {
                synchronized (this) {
                    throw null;
                }
            }
        }
        public class CoverDecodeRequest {
        }
        public class CoverCacheItem {
        }

    }

    public class SearchByListAdapter extends BaseAdapter {
        /**
         * Each map holds TITLE, DIGIT, SORT_TYPE, SECTION and ORG. A LinkedList is used because
         * loadSearchHistory inserts tags by index in the middle.
         */
        public List<HashMap<String, Object>> searchTagData = new LinkedList<HashMap<String, Object>>();

        public SearchByListAdapter(int[] planeList) {
            for (int i = 0; i < planeList.length; ++i) {
                HashMap<String, Object> item = new HashMap<String, Object>();
                item.put("TITLE", context.getText(planeList[i]));
                // Built-in rows get DIGIT -1, so saved tags with a higher digit are placed after
                // them.
                item.put("DIGIT", -1);
                item.put("SORT_TYPE", "-1");
                item.put("SECTION", "-1");
                item.put("ORG", "-1");
                searchTagData.add(item);
            }
        }

        @Override
        public int getCount() {
            return searchTagData.size();
        }

        @Override
        public Object getItem(int position) {
            // Only the display text is returned; click handling reads the other fields from
            // searchTagData directly.
            return searchTagData.get(position).get("TITLE");
        }
        
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // All rows share one layout, so any recycled view can be reused as it is.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.search_list_item, null);
            }
            
            String categoryName = (String) searchTagData.get(position).get("TITLE");
            TextView tv = (TextView)convertView.findViewById(R.id.search_category);
            tv.setText(categoryName);
            
            return convertView;
        }
    }

    public static class TagSearchItem {
        /**
         * The "-1" defaults, with digit -1, mark fields that were not read from a saved string.
         */
        public String tagName = "-1";
        /** タグ識別番号　*/
        public Integer digit;
        /** ソート種別（"01"ならタグ値順、それ以外はタイトル順） */
        public String sortType;
        /** 文字別設定（"1"なら文字別に見出しを付ける） */
        public String section;

        /** 
         * タグの元の保存文字列
         */
        public String source;

        public TagSearchItem() {
            digit = -1;
            sortType = "-1";
            section = "-1";
            source = "";
        }
        public TagSearchItem(String str) {
            digit = -1;
            sortType = "-1";
            section = "-1";
            source = str;
            // 「タグ名\u4ea0タグ順位\u4ea0ソート種別_文字別設定」の形式
            StringTokenizer st = new StringTokenizer(str, "\u4ea0");
            // For example, with the separator written as <s>, "Name<s>3<s>02_1" gives tagName
            // "Name", digit 3, sortType "02" and section "1". Missing parts keep their defaults,
            // and StringTokenizer skips empty tokens, so a doubled separator moves later parts
            // forward.
            if (st.hasMoreTokens()) {
                tagName = st.nextToken();
            }
            if (st.hasMoreTokens()) {
                String tagGroupVal = st.nextToken();
                try { // 数値以外が含まれていても無効値として扱う
                    digit = Integer.valueOf(tagGroupVal);
                } catch (NumberFormatException e) {
                    digit = -1;
                }
            }
            if (st.hasMoreTokens()) {
                String params = st.nextToken();
                
                // The third part is split on "_" into sortType and section; with only "02",
                // section stays "-1".
                StringTokenizer param = new StringTokenizer(params, "_");
                if (param.hasMoreTokens()) {
                    sortType = param.nextToken();
                }
                if (param.hasMoreTokens()) {
                    section = param.nextToken();
                }
            }
        }
    }
    

    /**
     * リストアイテムや見出しなどに使う１行情報
     */
    public static class IndexContentsItem {
        /** このアイテムは見出し行を表現している。これがtrueの場合はlabelだけを使う。 */
        public final boolean isHeader;
        /** 見出しの文字列（頭文字またはカテゴリ名） */
        public final String label;
        /** 各行に対応するコンテンツ */
        public final MGOnlineContentsListItem contents;

        // どの種類の検索結果に対するものかを記録しておく
        public final SearchType type;

        /** 表示する文字列（タイトルまたは作者名） */
        public final String subtitle;
        /** ソートや重複判定に使う文字列 */
        public final String sectionKey;
        public final TagSearchItem tagInfo;
        
        // sectionKeyの昇順（nullは末尾）
        public final static Comparator<IndexContentsItem> HEADER_ORDER = new Comparator<IndexContentsItem>() {
            @Override
            public int compare(IndexContentsItem object1, IndexContentsItem object2) {
                String s1 = object1.sectionKey;
                String s2 = object2.sectionKey;
                if (s1 == null && s2 == null) {
                    return 0;
                } else if (s1 == null) {
                    return 1;
                } else if (s2 == null) {
                    return -1;
                } else {
                    return s1.compareTo(s2);
                }
            }
        };

        /**
         * The values come from the tag group of each item's content, and the larger value comes
         * first. For example, values 5 and 2 give 2 - 5 = -3, so the item with 5 sorts first.
         */
        public static final Comparator<IndexContentsItem> TAG_ORDER = new Comparator<IndexContentsItem>() {
            @Override
            public int compare(IndexContentsItem object1, IndexContentsItem object2) {
            	int value1 = object1.contents.getTagGroupValue(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, object1.tagInfo.source);
            	// 降順
                return object2.contents.getTagGroupValue(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, object1.tagInfo.source) - value1;
            }
        };
        
        /**
         * Header rows pass null contents, so their contents must not be read; tag is the current
         * TagSearchItem or null.
         */
        public IndexContentsItem(boolean header, String sectionCharacter,
                           MGOnlineContentsListItem item, SearchType type,
                           String subtitleToDisplay,
                           String sortedFriend, TagSearchItem tag) {
            isHeader = header;
            label = sectionCharacter;
            contents = item;
            
            this.type = type;
            
            subtitle = subtitleToDisplay;
            sectionKey = sortedFriend;
            
            tagInfo = tag;
        }
    }

    /**
     * 検索結果をMainHandlerに引き渡すためのデータ構造
     */
    public static class SearchResultInfo {
        /**
         * This carries one search's results from the sub thread to SearchMainHandler; items may be
         * null for DO_SEARCH.
         */
        public final SearchType type;
        public final ArrayList<IndexContentsItem> items;
        
        public SearchResultInfo(SearchType type, ArrayList<IndexContentsItem> items) {
            this.type = type;
            this.items = items;
        }
    }

    
    /**
     * 検索要求の情報をSubHandlerに引き渡すためのデータ構造
     */
    public static class DoSearchRequestInfo {
        /**
         * query is used only by INCREMENTAL requests, and type and comparator only by DO_SEARCH
         * requests.
         */
        public final String query;
        public final SearchType type;
        public final Comparator<IndexContentsItem> comparator;
        public final DoSearchListener listener;
        
        public DoSearchRequestInfo(String query, SearchType type, Comparator<IndexContentsItem> comparator, DoSearchListener observer) {
            this.query = query;
            this.type = type;
            this.comparator = comparator;
            this.listener = observer;
        }
    }

	/**
	 * Both callbacks are called on the sub thread, so implementations must hand the results to the
	 * UI thread.
	 */
	public interface DoSearchListener {
    	/** onTitleResultsはインクリメンタルサーチの結果を返す。*/
        public abstract void onTitleResults(ArrayList<IndexContentsItem> items);
        /** onResultsはタイトル、作者、タグ一覧の検索結果を返す。*/
        public abstract void onResults(SearchType type, ArrayList<IndexContentsItem> items);
    }
    
    /**
     * TITLE, AUTHOR and the two tag types decide which list and layout show a result; INCREMENTAL
     * only selects a comparator.
     */
    public enum SearchType {
        TITLE,
        AUTHOR,
        INCREMENTAL, // インクリメンタルサーチ結果の並び替え用
        SEARCH_LIST_ITEMS_BY_SORTCODE,
        SEARCH_LIST_ITEMS_BY_TITLE;
        
    }
}
