/*
 * Binds bookshelf entries to recycled list rows, drawing title, series, genre, date, category
 * icon, selection marks and a cover for each. getView inflates or reuses a row, attaches one
 * BookItemObserver per row view and tags the row with its position. It then fills the row through
 * getDefaultView or, for an empty search result, getSearchModeView. Missing covers are fetched by
 * runnables from createCoverLoadRequest, which store bitmaps in coverCache and bind them later on
 * the handler, but only if the shelf, the row's tag and its visibility still match. BookListView
 * sets statusListener, whose visible range sizes the cache and drives its evictions.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.widget.TextViewMultilineEllipse;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * adapter for 本棚の本一覧
 */
public class BookListAdapter extends BookBaseAdapter{
	public int selectionMode = 0;	// 0: normal, 1/2: check selection, 3: move selection
	public OnButtonClickListener buttonClickListener = null;
	/**
	 * Holds loaded cover bitmaps keyed by contents id; the put and the clear shown here both lock
	 * on this object.
	 */
	public final ListCoverCache coverCache;
    /**
     * Set by BookListView.setAdapter; while it is null every position counts as not visible and
     * the cache center is 0.
     */
    public BookListStatusListener statusListener;	// Listとの連絡用
    /**
     * Bound to the thread that builds the adapter; delayed cover binds and cover retries are
     * posted here so they run on that thread.
     */
    public final Handler handler = new Handler();
	public boolean searchMode = false;
    /**
     * Passed as the third argument of each CoverLoadRequest and used as the message code cleared
     * from handler.
     */
    public static final int DEFAULT_POSITION = 0;
	public final Context context;
	public final LayoutInflater layoutInflaterCopy;
	/**
	 * Not final, so the delayed bind compares this shelf's uuid with the one captured when the
	 * load was created.
	 */
	public Bookshelf bookshelf;
	public final SimpleDateFormat dateFormat;
	public final MGFileManager fileManager;
	public final MGPurchaseContentsManager purchaseManager;
	public final MGDownloadServiceManager downloadManager;

	/**
	 * データセットアダプタコンストラクタ
	 * @param context					内容を表示するViewGroupのもっている管理者
	 * @param list						本棚に表示するBookInfoのリスト
	 * @param fileManager				ライブラリに登録しているコンテンツのファイル一覧情報を取得するための MGFileManager オブジェクト
	 * @param purchaseManager			ライブラリに未ダウンロードのコンテンツの一覧を取得するための MGPurchaseContentsManager オブジェクト
	 * @param downloadManager			ライブラリに登録しているコンテンツの一覧を取得するための MGDownloadServiceManager オブジェクト
	 */
	public BookListAdapter(Context context, Bookshelf list, MGFileManager fileManager, MGPurchaseContentsManager purchaseManager, MGDownloadServiceManager downloadManager) {
		this.context = context;
		layoutInflaterCopy = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.bookshelf = list;
		// The date pattern comes from the string resources, so it follows the app's locale
		// resources.
		this.dateFormat = new SimpleDateFormat(context.getString(R.string.date_format));
		this.fileManager = fileManager;
		this.purchaseManager = purchaseManager;
		this.downloadManager = downloadManager;

		coverCache = new ListCoverCache();
	}

	@Override
    public void clearCache() {
    	// Same lock as putBitmap in the cover load runnable, so a clear cannot interleave with a
    	// put.
    	synchronized (coverCache) {
    		coverCache.bitmaps.clear();
    	}
    }

    @Override
    public boolean isPositionVisible(int position) {
    	return statusListener == null ? false : statusListener.isPositionVisible(position);
    }

	// リスナ登録解除
	@Override
	public void recycle() {
		// Drops pending handler messages with code DEFAULT_POSITION before the base class releases
		// its state.
		handler.removeMessages(DEFAULT_POSITION);
		super.recycle();
	}

	// データセットの総数を返す
	@Override
    public int getCount() {
    	// With search on and no matches, one placeholder row is reported so the no-result message
    	// can be drawn; 0 books gives 1, 5 books gives 5.
    	if (searchMode && bookshelf.getBookCount() == 0) {
    		return 1;	//検索結果ページは処理結果のみの表示
    	} else {
    		return bookshelf.getBookCount();
    	}
	}

    // getItemはgetCountの数だけループで呼ばれるので適切に実装すること
	@Override
	public Object getItem(int position) {
		// This can return null. getDefaultView() hides the row in that case.
		return bookshelf.getBookInfo(position, searchMode);
	}

    // Return the BookItemObserver bound to the view
    public final BookItemObserver getObserver(View view) {
    	// Null until getView has created an observer for this view.
    	return itemObservers.get(view);
    }

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = layoutInflaterCopy.inflate(R.layout.shelf_book_listitem, parent, false);
			viewRefs.add(new WeakReference<View>(convertView));
		} else if (statusListener != null && statusListener.getVisibleItemCount() != 0) {
			coverCache.maxSize = ListCoverCache.MULTI_COEFFICIENT * statusListener.getVisibleItemCount();
			coverLoadManager.maxRequests = ListCoverCache.MULTI_COEFFICIENT * statusListener.getVisibleItemCount();
		}

		// Each row view gets one observer, kept in itemObservers for as long as the view is
		// reused.
		if (getObserver(convertView) == null) {
			Button readButton = (Button) convertView.findViewById(R.id.shelf_read_button);
			BookItemObserver observer = new BookItemObserver(convertView.findViewById(R.id.shelf_cover),
					readButton, purchaseManager, downloadManager);
			itemObservers.put(convertView, observer);
		}
		// The tag lets delayed cover binds check that the row still shows this position before
		// drawing.
		convertView.setTag(position);   // set current position in the list

		if (searchMode && bookshelf.getBookCount() == 0) {
			return getSearchModeView(convertView);
		} else {
			return getDefaultView(position, convertView);
		}
	}
	@Override
	public boolean isEnabled(int position) {
		// Only the single search placeholder row is disabled; every real row stays clickable.
		if (searchMode && position == 0 && bookshelf.getBookCount() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public final View getDefaultView(final int position, final View view) {
		final ImageView moveImage = (ImageView) view.findViewById(R.id.shelf_move_image);
		final ImageView checkIcon = (ImageView) view.findViewById(R.id.shelf_check_icon);
		ImageView categoryImage = (ImageView) view.findViewById(R.id.shelf_category);
		TextViewMultilineEllipse title = (TextViewMultilineEllipse) view.findViewById(R.id.shelf_title);	// タイトル
		TextView series = (TextView) view.findViewById(R.id.shelf_series);	// ノンブル
		TextView author = (TextView) view.findViewById(R.id.shelf_author);		// 作者名
		TextViewMultilineEllipse description = (TextViewMultilineEllipse) view.findViewById(R.id.shelf_description);		// ジャンル
		TextView price = (TextView) view.findViewById(R.id.shelf_price_purchasedate);		// 価格・日付
		Button readButton = (Button) view.findViewById(R.id.shelf_read_button);	// 読むボタン

		ImageView tagIcon = (ImageView) view.findViewById(R.id.tag_icon);	// タグ
		// View visibility etc.
		title.setVisibility(View.VISIBLE);
    	view.findViewById(R.id.shelf_cover).setVisibility(View.VISIBLE);
    	view.findViewById(R.id.shelf_info_search_mode).setVisibility(View.GONE);
    	view.findViewById(R.id.shelf_info_category_author).setVisibility(View.VISIBLE);
    	view.findViewById(R.id.shelf_info_middle).setVisibility(View.VISIBLE);
    	view.findViewById(R.id.shelf_info_bottom).setVisibility(View.VISIBLE);
    	view.findViewById(R.id.shelf_search_result_none).setVisibility(View.GONE);
    	View listItem = view.findViewById(R.id.shelf_list_item);
    	listItem.setVisibility(View.VISIBLE);
    	ViewGroup.LayoutParams params = listItem.getLayoutParams();
    	params.height = context.getResources().getDimensionPixelSize(R.dimen.shelf_list_item_height);
    	listItem.setLayoutParams(params);
    	listItem.setBackgroundResource(R.drawable.transparent_background);

        title.setMinLines(2);
        title.setMaxLines(2);
        description.setMaxLines(3);

    	ShelfBookInfo info = bookshelf.getBookInfo(position, searchMode);
    	// A null record still clears the cover and hides the whole row, so a recycled view shows
    	// nothing left over.
    	if (info == null) {
    		Log.w("PUBLIS", "BookListAdapter:getDefaultView() info == null");
    		renderCover(null, view, null, 0);
    		listItem.setVisibility(View.GONE);
    		return view;
    	}

		String contentsId = info.shelfTitle;
		// In check modes 1 and 2 the box is filled when the id is in newBookIds; mode 3 shows the
		// move handle; other values leave both views as they were.
		switch(selectionMode) {
		case 0:
			moveImage.setVisibility(View.GONE);
			checkIcon.setVisibility(View.GONE);
			break;
		case 1:
		case 2:
			moveImage.setVisibility(View.GONE);
			checkIcon.setVisibility(View.VISIBLE);
			if (bookshelf.shelfBookInfoArray.newBookIds.contains(contentsId)) {
				checkIcon.setImageResource(R.drawable.option_shelf_chk_filled);
			} else  {
				checkIcon.setImageResource(R.drawable.option_shelf_chk);
			}
			break;
		case 3:
			moveImage.setVisibility(View.VISIBLE);
			checkIcon.setVisibility(View.GONE);
			break;
		}

    	MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentsId);
    	int readStatusFlags = ShelfUtils.getReadStatusFlags(contentsId, bookshelf);
    	// Without an online item the row shows the cover with placeholders and no tag, category or
    	// read button, and returns before the click listeners below are set.
    	if (item == null) {
    		renderCover(contentsId, view, null, readStatusFlags);

    		tagIcon.setVisibility(View.INVISIBLE);
    		categoryImage.setVisibility(View.INVISIBLE);
    		readButton.setVisibility(View.INVISIBLE);
    		title.setText("---");
    		author.setText("---");
    		description.setText("");
    		price.setText(context.getResources().getString(R.string.shelf_purchased_date) + ": " + "---");
    		return view;
    	}

    	// item is not null
    	Bitmap bitmap = null;	
    	bitmap = coverCache.getBitmap(contentsId);
    	// A miss or a recycled bitmap queues an async load and renders with a null bitmap for now;
    	// the load binds the real cover later.
    	if (bitmap == null || bitmap.isRecycled()) {
    		ShelfUtils.CoverLoadRequest request = createCoverLoadRequest(view, itemObservers.get(view), position, item, readStatusFlags);
    		requestCover(request);
    		bitmap = null;
    	}

		// render it and render local books anyway
		renderCover(contentsId, view, bitmap, readStatusFlags);

		//基本属性のセット
		BookInfoUtils.Category category = BookshelfDB.getCategory(contentsId);
		// An unknown category falls back to the novel icon; COMMIC items whose contents type is
		// magazine get the magazine icon.
		if(category == null)
			categoryImage.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
		else{
			switch(category){
			case COMMIC:
		        if(item.getContentsType() == MGOnlineContentsListItem.ContentsType.magazine)
		        	categoryImage.setBackgroundResource(R.drawable.opt_productslist_magazine_icon);
		        else
					categoryImage.setBackgroundResource(R.drawable.opt_productslist_comic_icon);
				break;
			case NOVEL:
			default:
				categoryImage.setBackgroundResource(R.drawable.opt_productslist_novel_icon);
				break;
			case WALLPAPER:
				categoryImage.setBackgroundResource(R.drawable.opt_productslist_wall_icon);
				break;
			}
		}

		//作者名をTestViewに入れる
	    ShelfBookInfo titleInfo = BookshelfDB.getShelfBookInfo(contentsId);
		// The title line is taken from the record's author field; when that is null the online
		// title is used and written back to the record so later binds skip the lookup.
		String titleText = titleInfo.author;
		if (titleText == null) {
			item = MGContentsManager.getOnlineItem(contentsId);
			if (item != null) {
				titleText = item.getTitle();
				titleInfo.author = titleText;
			}
		}
		title.setText(titleText);
		
		//ノンブルをTextViewに入れる
		series.setText(BookshelfDB.getContentsTitle(contentsId));
		
		//シリーズ名を取得
		ShelfBookInfo seriesInfo = BookshelfDB.getShelfBookInfo(contentsId);
		// Same fallback: the online sort subtitle fills the author line when seriesName is null
		// and is cached in seriesName.
		String seriesText = seriesInfo.seriesName;
		if (seriesText == null) {
			item = MGContentsManager.getOnlineItem(contentsId);
			if (item != null) {
				seriesText = item.getSortSubtitle();
				seriesInfo.seriesName = seriesText;
			}
		}
		author.setText(seriesText);

		//ジャンルを取得
		ShelfBookInfo genreInfo = BookshelfDB.getShelfBookInfo(contentsId);
		// The online leading title fills the description when genre is null and is cached in
		// genre.
		String genreText = genreInfo.genre;
		if (genreText == null) {
			item = MGContentsManager.getOnlineItem(contentsId);
			if (item != null) {
				genreText = item.getLeadingTitle();
				genreInfo.genre = genreText;
			}
		}
		description.setText(genreText);

		// set purchase date, or download date if not found
		String dateStr;
		// The publish date wins; otherwise the download date is formatted.
		if (BookshelfDB.getPublishDate(contentsId) != null) {
			dateStr = dateFormat.format(BookshelfDB.getPublishDate(contentsId));
		} else {
			BookshelfDB.getDownloadDate(contentsId);
			dateStr = dateFormat.format(BookshelfDB.getDownloadDate(contentsId));
		}
		// An empty formatted date is shown as "---".
		dateStr = (dateStr.length() == 0) ? "---" : dateStr;
		price.setText(context.getResources().getString(R.string.shelf_purchased_date) + ": " + dateStr);
		// The listeners below capture this id, so each one acts on the book the row held when it
		// was bound.
		final String contentsIdCopy = contentsId;
		checkIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap toggles the selection only in a selection mode and when ShelfUtils allows
				// it for the current mode; the redraw refreshes the check icon.
				if (isSelectionMode() && ShelfUtils.canDownloadOnShelf(contentsIdCopy, selectionMode)) {
					bookshelf.toggleSelection(contentsIdCopy);
					notifyDataSetChanged();
				}
			}
		});

		readButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// In a selection mode the read button does nothing.
				if (isSelectionMode()) return;
				if (buttonClickListener != null) {
					buttonClickListener.onReadButtonClick(contentsIdCopy);
				}
			}
		});
	    //shelf is series_shelf or list_shelf
		if(ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF){
			title.setVisibility(View.GONE);
			series.setVisibility(View.VISIBLE);
			categoryImage.setVisibility(View.GONE);
			description.setVisibility(View.GONE);
			price.setVisibility(View.GONE);
			readButton.setVisibility(View.GONE);
		}else{
			title.setVisibility(View.VISIBLE);
			series.setVisibility(View.GONE);
			categoryImage.setVisibility(View.VISIBLE);
			description.setVisibility(View.VISIBLE);
			price.setVisibility(View.VISIBLE);
			if(isSelectionMode())
				readButton.setVisibility(View.GONE);
			else
				readButton.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Used only for the lone empty-result row: hides cover, title, info blocks and buttons, and
	 * shows the no-result message at the normal row height.
	 */
	public final View getSearchModeView(View view) {
		//get search mode view
		view.findViewById(R.id.shelf_check_icon).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_title_search_mode).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_category_search_mode).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_read_button).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_move_image).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_cover).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_title).setVisibility(View.GONE);		// タイトル
		view.findViewById(R.id.shelf_info_search_mode).setVisibility(View.VISIBLE);
		view.findViewById(R.id.shelf_info_category_author).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_info_middle).setVisibility(View.GONE);
		view.findViewById(R.id.shelf_info_bottom).setVisibility(View.GONE);

		View listItem = view.findViewById(R.id.shelf_list_item);
		ViewGroup.LayoutParams params = listItem.getLayoutParams();
		listItem.setVisibility(View.VISIBLE);
		params.height = context.getResources().getDimensionPixelSize(R.dimen.shelf_list_item_height);
		listItem.setLayoutParams(params);
		listItem.setBackgroundResource(R.drawable.transparent_background);

		view.findViewById(R.id.shelf_search_result_none).setVisibility(View.VISIBLE);
		return view;
	}

	/**
	 * データセットへ変更を通知する
	 */
	@Override
	public void notifyDataSetChanged() {
		// Pending handler messages with code DEFAULT_POSITION are dropped before the list redraws.
		handler.removeMessages(DEFAULT_POSITION);
		super.notifyDataSetChanged();
	}

	// 選択モードかどうか
	public boolean isSelectionMode() {
		return selectionMode != 0;
	}

	// Binds the cover of the contents to the observer of the view as a list item
	public final void renderCover(String contentsId, View view, Bitmap bitmap, int readStatusFlags) {
		// Requires the observer that getView attached to this view.
		itemObservers.get(view).bindContents(contentsId, bitmap, BookshelfCoverViewRenderer.ViewType.LIST, readStatusFlags);
	}

	// 読むボタン用
	public static interface OnButtonClickListener {
		void onReadButtonClick(String contentsId);
	}

    public final ShelfUtils.CoverLoadRequest createCoverLoadRequest(final View view, final BookItemObserver observer,
    		final int position, final MGOnlineContentsListItem item, final int readStatusFlags) {
    	// Runs later through the request; it captures the shelf current at creation so that a
    	// shelf swap can be detected.
    	Runnable runnable = new Runnable() {
			private final Bookshelf shelf = bookshelf;
			@Override
    		public void run() {
    			// Any observer left from an earlier load of the same content is detached and
    			// unregistered, so only one watches the renderer.
    			Observer oldObserver = findObserver(item.contentsId);
    			if (oldObserver != null && item.coverRenderer != null) {
					item.coverRenderer.deleteObserver(oldObserver);
				}
				// register observer to detect if real cover image is available or not
				unregisterObserver(item.contentsId);
				// When the renderer reports this content id, the observer removes itself and posts
				// a fresh load request for the same view and position.
				Observer coverObserver = new Observer() {
					@Override
					public void update(Observable observable, Object data) {
						String calledId = (String) data;
						if (calledId.equals(item.getContentsId())) {
							// delete observer first to prevent infinite loop below
							if (item.coverRenderer != null)
								item.coverRenderer.deleteObserver(this);
							handler.post(new Runnable() {
								@Override
								public void run() {
									requestCover(createCoverLoadRequest(view, observer, position, item, readStatusFlags));
								}
							});
						}
					}
				};
				// The cover is read from the temp file now only if the file exists and the
				// observer could not be added; otherwise the observer stays registered and waits.
				boolean observerAdded = item.addCoverObserver(coverObserver);
				boolean coverExists = CoverUtils.isTmpCoverExists(item.contentsId, fileManager);

				if (coverExists && observerAdded == false) {
					Bitmap bitmap = null;
					if (item.coverRenderer != null) {
						item.coverRenderer.deleteObserver(coverObserver);
					}
					bitmap = CoverUtils.loadTmpCoverBitmap(item.getContentsId(), fileManager);
					// An unreadable file ends the load without caching anything.
					if (bitmap == null) return;
					String contentsId = item.getContentsId();
					// The position is stored with the bitmap so trimToSize can evict by distance
					// from the visible center.
					synchronized (coverCache) {
						coverCache.putBitmap(contentsId, bitmap);
						coverCache.positions.put(contentsId, position);
					}
					final Bitmap bitmap2 = bitmap;
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							// The bind is skipped if the shelf was replaced, the row was reused
							// for another position, or the position has scrolled out of view.
							if (!shelf.getUuid().equals(bookshelf.getUuid())) return;	// shelf changed while waiting to invoke 
							int tag = Integer.valueOf(view.getTag().toString());
							if (tag != position) {
								return;
							}
							boolean isVisible = statusListener == null ? false : statusListener.isPositionVisible(position);
							if (isVisible) {
								observer.bindContents(item.contentsId, bitmap2, BookshelfCoverViewRenderer.ViewType.LIST, readStatusFlags);
							}
						}
					};
					// Binding runs 100 ms later on the handler thread.
					handler.postDelayed(runnable, 100);
				} else {
					// load later
					registerObserver(item.contentsId, coverObserver);
					if (coverExists == false) {
						// With no temp file the item is asked for its cover; the registered
						// observer re-queues the load when the renderer reports this id.
						item.getCoverBitmapOrDefault(true);
					}
				}
    		}
    	};
    	return new ShelfUtils.CoverLoadRequest(item.contentsId, position, DEFAULT_POSITION, runnable);
    }

    // Fixed-size cache excluding cached items who are far from the center of visible part of list
    public class ListCoverCache extends ShelfUtils.CoverCache {
    	private static final int MULTI_COEFFICIENT = 3;		// maximum size <-> number of items visible on the screen

		/**
		 * Last list position recorded for each cached id; only ids present here can be chosen for
		 * eviction.
		 */
		public final HashMap<String, Integer> positions;
		public ListCoverCache() {
			positions = new HashMap<String, Integer>();
		}
	
		/**
		 * Removes one entry per call, the one farthest from the center row first + count / 2;
		 * first 10 and count 6 give center 13, and positions 5, 14, 20 give distances 8, 1, 7, so
		 * the id at 5 goes. Ties keep the first found, and if every entry sits at the center
		 * nothing is removed.
		 */
		@Override
		public void trimToSize() {
			// find member whose position is most distant to the center view
			String target = null;
			int maxDistance = 0;
			int centerVisible = statusListener == null ? 0
					: statusListener.getFirstVisiblePosition() + statusListener.getVisibleItemCount() / 2;
			Set<String> keySet = positions.keySet();
			for (String key : keySet) {
				int distance = positions.get(key) - centerVisible;
				if (Math.abs(distance) > maxDistance) {
					maxDistance = Math.abs(distance);
					target = key;
				}
			}
			if (target != null) {
				removeBitmap(target);
				positions.remove(target);
			}
		}
    }
}
