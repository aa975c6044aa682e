/*
 * Holds the store's static configuration tables and the content-filtering rules built on them.
 * Sort-order arrays, view builders, comparator lists and the view-to-resource list are filled
 * once, at class initialisation, partly in static blocks; the lists are ArrayLists of Pair, so a
 * lookup has to scan them. Six ContentsArrayListCreateInterface instances filter a collection of
 * online items into a caller-supplied list, each through addMatchingContents,
 * addMultiValueContents or a scan of its own, and LIST_CREATE_ITEM_TAG_GROUP_TYPES tells
 * addMatchingContents which tag group each ListCreateItem reads. hasRequiredContents feeds both
 * the filters and isLocked, which also asks MGContentsManager whether the unlocking items were
 * purchased.
 */
package com.talbeza.android.sh_hanadan.store;

import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.news.NewsPvListView;
import com.talbeza.android.sh_hanadan.news.RSSTextView;
import com.talbeza.android.sh_hanadan.store.screen.ServerContentListLoader;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListTabView;
import com.talbeza.android.sh_hanadan.store.screen.StoreProductListView;
import com.talbeza.android.sh_hanadan.store.screen.StorePullToRefreshableProductListTabView;
import com.talbeza.android.sh_hanadan.store.screen.StoreTopView;
import com.talbeza.android.sh_hanadan.store.screen.StoreWebTabView;
import com.talbeza.android.sh_hanadan.store.screen.SubContentsListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

public class StoreConfig {
	public static class CoverGalleryConfig {

	}
	/**
	 * Three keys in array order: tag sort code descending, delivery start date descending, then
	 * NAME2 ascending; TAG_SORT_ORDERS drops the date key and SERIAL_SORT_ORDERS leads with serial
	 * volume instead.
	 */
	public static final ServerContentListLoader.SortOrder[] DEFAULT_SORT_ORDERS = {
			new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.TAG_SORT_CODE, ServerContentListLoader.SortOrder.Direction.DESC)
			, new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.DELIVER_START_DATE, ServerContentListLoader.SortOrder.Direction.DESC)
			, new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)
	};

	public static final ServerContentListLoader.SortOrder[] TAG_SORT_ORDERS = {
			new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.TAG_SORT_CODE, ServerContentListLoader.SortOrder.Direction.DESC)
			, new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)
	};

	public static final ServerContentListLoader.SortOrder[] SERIAL_SORT_ORDERS = {
			new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.SERIAL_VOLUME, ServerContentListLoader.SortOrder.Direction.DESC)
			, new ServerContentListLoader.SortOrder(ServerContentListLoader.SortOrder.SortKey.NAME2, ServerContentListLoader.SortOrder.Direction.ASC)
	};

	/**
	 * 登録するViewBuilderの一覧
	 */
	public static final StoreViewBuilder.ViewBuilder[] VIEW_BUILDERS = {
			StoreContentsListView.contentsListBuilder,
			StoreContentsListView.contentsListWithTitleBuilder,
			ContentsDetailView.builder,
			SelectedBulkBuyingView.viewBuilder,
			SearchView.viewBuilder,
			StoreSearchView.VIEW_BUILDER,
			StoreSearchSeriesListView.VIEW_BUILDER,
			StoreSearchAuthorsListView.VIEW_BUILDER,
			StoreExtendedSearchResultView.VIEW_BUILDER,
			SeriesAuthorListView.authorListViewBuilder,
			NewsPvListView.viewBuilder,
			StoreWebView.webViewBuilder, StoreWebView.webViewWithTitleBuilder,
			StoreWebView.topWebViewBuilder, StoreWebView.zippedWebViewBuilder, StoreWebView.zippedWebViewWithTitleBuilder, StoreWebView.zippedTopWebViewBuilder,
			StoreWebViewLite.WEBVIEW_LITE_BUILDER, StoreWebViewLite.TOP_WEBVIEW_LITE_BUILDER, StoreWebViewLite.REMOTE_ZIPPED_BUILDER, StoreWebViewLite.TOP_REMOTE_ZIPPED_BUILDER,
			StoreContentsListView.titleListBuilder,
			StoreContentsListView.authorListBuilder,
            StoreProductListView.viewBuilder,
            StoreProductListTabView.tabViewBuilder,
						StorePullToRefreshableProductListTabView.viewBuilder,
            StoreWebTabView.VIEW_BUILDER,
            StoreTopView.BUILDER,
            SubContentsListView.SUBCONTENTS_VIEW_BUILDER,
						SelectedSubContentsListView.viewBuilder,
						StoreSearchSeriesListViewWithTabs.VIEW_BUILDER,
						StoreSearchIndexSeriesListView.BUILDER,
						StoreSearchAuthorsListViewWithTabs.VIEW_BUILDER,
						StoreSearchIndexAuthorListView.BUILDER
	};

	/**
	 * Search type to item comparator, kept as a list of pairs; TITLE uses TITLE_ORDER and AUTHOR
	 * uses SORT_KEY_AND_SUBTITLE_ORDER, while INCREMENTAL has no entry here, unlike
	 * INDEX_CONTENTS_COMPARATORS.
	 */
	public static final ArrayList<Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>> SEARCH_TYPE_COMPARATORS = new ArrayList<Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>>>();
	static {
		SEARCH_TYPE_COMPARATORS.add(new Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>> (SearchView.SearchType.TITLE, MGOnlineContentsListItem.TITLE_ORDER));
		SEARCH_TYPE_COMPARATORS.add(new Pair<SearchView.SearchType, Comparator<MGOnlineContentsListItem>> (SearchView.SearchType.AUTHOR, MGOnlineContentsListItem.SORT_KEY_AND_SUBTITLE_ORDER));
	}

	/**
	 * Keyed by store-front tag name; each comparator is built for the STORE_FRONT tag group and
	 * the same name it is paired with. Only NEW uses the date-aware comparator; FEATURED, FREE and
	 * POPULAR use SortCodeAndTitleComparator.
	 */
	public static final ArrayList<Pair<String, Comparator<MGOnlineContentsListItem>>> STORE_FRONT_SORT_COMPARATORS = new ArrayList<Pair<String, Comparator<MGOnlineContentsListItem>>>();
	static {
		MGOnlineContentsListItem.SortCodeAndDateAndTitleComparator cNew = new MGOnlineContentsListItem.SortCodeAndDateAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "NEW");
		STORE_FRONT_SORT_COMPARATORS.add(new Pair<String, Comparator<MGOnlineContentsListItem>> ("NEW", cNew));

		MGOnlineContentsListItem.SortCodeAndTitleComparator cFEATURED = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "FEATURED");
		STORE_FRONT_SORT_COMPARATORS.add(new Pair<String, Comparator<MGOnlineContentsListItem>> ("FEATURED", cFEATURED));

		MGOnlineContentsListItem.SortCodeAndTitleComparator cFREE = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "FREE");
		STORE_FRONT_SORT_COMPARATORS.add(new Pair<String, Comparator<MGOnlineContentsListItem>> ("FREE", cFREE));

		MGOnlineContentsListItem.SortCodeAndTitleComparator cPOPULAR = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.STORE_FRONT, "POPULAR");
		STORE_FRONT_SORT_COMPARATORS.add(new Pair<String, Comparator<MGOnlineContentsListItem>> ("POPULAR", cPOPULAR));
	}

	/**
	 * Comparators per tag group, only for CONTENT_TYPE and SERIAL; both are built with the same
	 * string argument, and other tag group types have no entry.
	 */
	public static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>> TAG_GROUP_SORT_COMPARATORS = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>>();
	static {
		MGOnlineContentsListItem.SortCodeAndTitleComparator cContentType = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, "TagNameAtFirst");
		TAG_GROUP_SORT_COMPARATORS.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.CONTENT_TYPE, cContentType));

		MGOnlineContentsListItem.SortCodeAndTitleComparator cSerial = new MGOnlineContentsListItem.SortCodeAndTitleComparator(SLIM_CONFIG.TagGroupType.SERIAL, "TagNameAtFirst");
		TAG_GROUP_SORT_COMPARATORS.add(new Pair<SLIM_CONFIG.TagGroupType, Comparator<MGOnlineContentsListItem>>(SLIM_CONFIG.TagGroupType.SERIAL, cSerial));

	}

	public static final Comparator<MGOnlineContentsListItem> DEFAULT_CONTENTS_COMPARATOR = MGOnlineContentsListItem.DATE_AND_TITLE_ORDER;
	/**
	 * All three search types share HEADER_ORDER for index entries, so the pairing records which
	 * types have an index order rather than choosing between orders.
	 */
	public static final ArrayList<Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>> INDEX_CONTENTS_COMPARATORS = new ArrayList<Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>>>();
	static {
		INDEX_CONTENTS_COMPARATORS.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>> (SearchView.SearchType.TITLE, SearchView.IndexContentsItem.HEADER_ORDER));
		INDEX_CONTENTS_COMPARATORS.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>> (SearchView.SearchType.AUTHOR, SearchView.IndexContentsItem.HEADER_ORDER));
		INDEX_CONTENTS_COMPARATORS.add(new Pair<SearchView.SearchType, Comparator<SearchView.IndexContentsItem>> (SearchView.SearchType.INCREMENTAL, SearchView.IndexContentsItem.HEADER_ORDER));
	}

	/**
	 * Store-front lists take the subject as one value: a subject containing "/" is not split,
	 * unlike SERIES_CREATOR, and addMatchingContents compares it whole.
	 */
	public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface STORE_FRONT_CREATOR = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public void createList(String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list, SeriesAuthorListView.SearchWay searchWay) {
			addMatchingContents(ListCreateItem.TAGS_STORE_FRONT, currentSubject, collection, list);
		}
		@Override
		public ListCreateItem getListCreateItem(){
			return ListCreateItem.TAGS_STORE_FRONT;
		}
	};

	/**
	 * Content-type lists also take the subject whole; addMatchingContents compares these through
	 * parseContentsType rather than by tag name.
	 */
	public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface CONTENTS_TYPE_CREATOR = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public void createList(String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list, SeriesAuthorListView.SearchWay searchWay) {
			addMatchingContents(ListCreateItem.TAGS_CONTENTS_TYPE, currentSubject, collection, list);
		}
		@Override
		public ListCreateItem getListCreateItem(){
			return ListCreateItem.TAGS_CONTENTS_TYPE;
		}
	};

	/**
	 * シリーズリスト表示を行う staticなContentsArrayListCreateInterface実装
	 */
	public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface SERIES_CREATOR = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public void createList(String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list, SeriesAuthorListView.SearchWay searchWay) {
			// Splits the subject on "/", so "A/B" lists the items whose SERIAL tag matches A or B,
			// each item once.
			addMultiValueContents(ListCreateItem.SERIES, currentSubject, collection, list);
		}
		@Override
		public ListCreateItem getListCreateItem(){
			return ListCreateItem.SERIES;
		}
	};

	/**
	 * Runs its own scan because addMatchingContents skips every item that has required contents,
	 * and those are exactly the items wanted here.
	 */
	public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface REQUIRED_CONTENTS_CREATOR = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public void createList(String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list, SeriesAuthorListView.SearchWay searchWay) {
			for (MGOnlineContentsListItem item : collection) {
				// Items whose hiddenContent is false are left out, the same as in
				// addMatchingContents.
				if(!item.hiddenContent) {
					continue;
				}
				if(hasRequiredContents(item)) {
					for (MGOnlineContentsListItem.TagGroup group : item.tagGroups) {
						if(group.type == SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
							// Only the first REQUIRED_CONTENTS group with infos is checked: the
							// break after its loop ends the group scan whether or not a name
							// matched. Names are compared ignoring case, and the inner break keeps
							// the item from being added twice.
							if(group.infos != null && group.infos.length != 0) {
								for(MGOnlineContentsListItem.TagGroupInfo info : group.infos) {
									if(info.name.equalsIgnoreCase(currentSubject)) {
										list.add(item);
										break;
									}
								}
								break;
							}
						}
					}
				}
			}
		}
		@Override
		public ListCreateItem getListCreateItem(){
			return ListCreateItem.TAGS_REQUIRED_CONTENTS;
		}
	};

	public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface HIDDEN_CONTENT_CREATOR = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public void createList(String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list, SeriesAuthorListView.SearchWay searchWay) {
			// Same multi-value split as SERIES_CREATOR, applied to the HIDDEN_CONTENT tag group.
			addMultiValueContents(ListCreateItem.TAGS_HIDDEN_CONTENT, currentSubject, collection, list);
		}
		@Override
		public ListCreateItem getListCreateItem(){
			return ListCreateItem.TAGS_HIDDEN_CONTENT;
		}
	};
	public static final StoreContentsArrayListCreater.ContentsArrayListCreateInterface SEARCH_LIST_ITEMS_CREATOR = new StoreContentsArrayListCreater.ContentsArrayListCreateInterface() {
		@Override
		public void createList(String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list, SeriesAuthorListView.SearchWay searchWay) {
			// Same multi-value split as SERIES_CREATOR, applied to the SEARCH_LIST_ITEMS tag
			// group.
			addMultiValueContents(ListCreateItem.TAGS_SEARCH_LIST_ITEMS, currentSubject, collection, list);
		}
		@Override
		public ListCreateItem getListCreateItem(){
			return ListCreateItem.TAGS_SEARCH_LIST_ITEMS;
		}
	};

	/**
	 * All six creators, each reporting a different ListCreateItem from getListCreateItem; NONE and
	 * AUTHOR have no creator.
	 */
	public static final ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface> CONTENTS_ARRAY_LIST_CREATORS = new ArrayList<StoreContentsArrayListCreater.ContentsArrayListCreateInterface>();
	static {
		CONTENTS_ARRAY_LIST_CREATORS.add(STORE_FRONT_CREATOR);
		CONTENTS_ARRAY_LIST_CREATORS.add(CONTENTS_TYPE_CREATOR);
		CONTENTS_ARRAY_LIST_CREATORS.add(SERIES_CREATOR);
		CONTENTS_ARRAY_LIST_CREATORS.add(REQUIRED_CONTENTS_CREATOR);
		CONTENTS_ARRAY_LIST_CREATORS.add(HIDDEN_CONTENT_CREATOR);
		CONTENTS_ARRAY_LIST_CREATORS.add(SEARCH_LIST_ITEMS_CREATOR);
	}

	/**
	 * ListCreateItemの種類
	 */
	public enum ListCreateItem {
		NONE,
		TAGS_STORE_FRONT,
		TAGS_CONTENTS_TYPE,
		/**
		 * Mapped to the SERIAL tag group in LIST_CREATE_ITEM_TAG_GROUP_TYPES.
		 */
		SERIES,
		/**
		 * Has no tag group in LIST_CREATE_ITEM_TAG_GROUP_TYPES, so addMatchingContents logs an
		 * error and adds nothing for it, as for NONE.
		 */
		AUTHOR,
		TAGS_REQUIRED_CONTENTS,
		TAGS_HIDDEN_CONTENT,
		TAGS_SEARCH_LIST_ITEMS,
	}

	/**
	 * Scanned in order by addMatchingContents, which takes the first pair whose second matches; a
	 * ListCreateItem absent here resolves to TagGroupType.NONE.
	 */
	public static final ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>> LIST_CREATE_ITEM_TAG_GROUP_TYPES = new ArrayList<Pair<SLIM_CONFIG.TagGroupType, ListCreateItem>>();
	static {
		LIST_CREATE_ITEM_TAG_GROUP_TYPES.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> (SLIM_CONFIG.TagGroupType.STORE_FRONT, ListCreateItem.TAGS_STORE_FRONT));
		LIST_CREATE_ITEM_TAG_GROUP_TYPES.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> (SLIM_CONFIG.TagGroupType.CONTENT_TYPE, ListCreateItem.TAGS_CONTENTS_TYPE));
		LIST_CREATE_ITEM_TAG_GROUP_TYPES.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> (SLIM_CONFIG.TagGroupType.SERIAL, ListCreateItem.SERIES));
		LIST_CREATE_ITEM_TAG_GROUP_TYPES.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> (SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS, ListCreateItem.TAGS_REQUIRED_CONTENTS));
		LIST_CREATE_ITEM_TAG_GROUP_TYPES.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> (SLIM_CONFIG.TagGroupType.HIDDEN_CONTENT, ListCreateItem.TAGS_HIDDEN_CONTENT));
		LIST_CREATE_ITEM_TAG_GROUP_TYPES.add(new Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> (SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, ListCreateItem.TAGS_SEARCH_LIST_ITEMS));
	}

	/**
	 * listCreateItemに対応するタググループのタグがcurrentSubjectと一致するコンテンツをlistに加える
	 *
	 * @param list  条件にマッチした値が格納される
	 */
	public static void addMatchingContents(ListCreateItem listCreateItem, String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list) {
		// currentSubject must not be null, since it is uppercased before any other check;
		// uppercasing once here serves every tag compared below.
		String currentSubjectAsUpperCase = currentSubject.toUpperCase();

		SLIM_CONFIG.TagGroupType tagGroupType = SLIM_CONFIG.TagGroupType.NONE;
		for (Pair<SLIM_CONFIG.TagGroupType, ListCreateItem> pair : LIST_CREATE_ITEM_TAG_GROUP_TYPES) {
			if (pair.second == listCreateItem) {
				tagGroupType = pair.first;
				break;
			}
		}
		// Unmapped kinds such as NONE and AUTHOR end here with a log line and leave list
		// unchanged.
		if (tagGroupType == SLIM_CONFIG.TagGroupType.NONE) {
			Log.e("PUBLIS", "StoreConfigcreateContentsArrayList request parameter error ListCreateItem=" + listCreateItem);
			return;
		}

		for (MGOnlineContentsListItem item : collection) {
			// Only items with hiddenContent true are candidates; isExcludedItem treats the false
			// case as excluded from the store.
			if(!item.hiddenContent) {
				continue;
			}
			// Items gated by a non-empty REQUIRED_CONTENTS group never appear in these lists;
			// REQUIRED_CONTENTS_CREATOR lists them instead.
			if (item.tagGroups == null || hasRequiredContents(item)) {
				continue;
			}
			for (MGOnlineContentsListItem.TagGroup group : item.tagGroups) {
				if (group.type != tagGroupType) {
					continue;
				}
				// A group of the right type with null or empty infos is passed over and the scan
				// moves to the next group; the first such group with infos decides, because of the
				// break after its loop.
				if (group.infos != null &&  group.infos.length != 0) {
					for (MGOnlineContentsListItem.TagGroupInfo info : group.infos) {
						String tagName = info.name;
						boolean isMatched;
						// A tag holding several values separated by "/" matches when it contains
						// the subject ignoring case: tag "Comic/Manga" with subject "manga" gives
						// "COMIC/MANGA".contains("MANGA"), true. Being a substring test, subject
						// "MAN" matches that tag as well.
						if (tagName.contains("/")) {
							isMatched = tagName.toUpperCase().contains(currentSubjectAsUpperCase);
						}
						else {
							// Tags without "/" must equal the subject ignoring case, except
							// content types, which match when parseContentsType returns the same
							// value for both strings.
							if (listCreateItem == ListCreateItem.TAGS_CONTENTS_TYPE){
								// コンテンツタイプだけ特別扱い。
								isMatched = MGOnlineContentsListItem.parseContentsType(currentSubjectAsUpperCase) == MGOnlineContentsListItem.parseContentsType(tagName);
							} else {
								isMatched = tagName.toUpperCase().equals(currentSubjectAsUpperCase);
							}
						}
						if (isMatched) {
							// Stops at the first matching info so each item is added at most once
							// per call.
							list.add(item);
							break;
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Splits currentSubject on "/" and runs addMatchingContents for each part, merging by
	 * contentsId. Example: subject "A/B", item 1 tagged A, items 1 and 2 tagged B; the first pass
	 * fills list with [1], the second adds only item 2, giving [1, 2]. Order follows the parts,
	 * and each candidate is checked by a linear scan of list.
	 */
	public static void addMultiValueContents(ListCreateItem listCreateItem, String currentSubject, Collection<MGOnlineContentsListItem> collection, ArrayList<MGOnlineContentsListItem> list) {
		final String MULTI_VALUE_SEPARATOR = "/";
		String[] splitCategories = currentSubject.split(MULTI_VALUE_SEPARATOR);
		ArrayList<MGOnlineContentsListItem> tempList = new ArrayList<MGOnlineContentsListItem>();

		for(String category : splitCategories) {
			// tempList is reused across parts, so it is cleared before each one.
			tempList.clear();
			addMatchingContents(listCreateItem, category, collection, tempList);
			// When list is empty the batch is copied without checks, since one addMatchingContents
			// call adds each item at most once; a non-empty list, including one the caller passed
			// in, is deduplicated against.
			if(list.isEmpty()) {
				list.addAll(tempList);
			} else {
				for(MGOnlineContentsListItem c : tempList) {
					boolean isExists = false;
					for(MGOnlineContentsListItem a : list) {
						// Items already in list must have a non-null contentsId, since equals is
						// called on it.
						if(a.contentsId.equals(c.contentsId)) {
							isExists = true;
							break;
						}
					}
					if(!isExists) {
						list.add(c);
					}
				}
			}
		}
	}

	/**
	 * True only when some REQUIRED_CONTENTS group has at least one info; a null or empty group
	 * counts as no requirement.
	 */
	public static boolean hasRequiredContents(MGOnlineContentsListItem c) {
		if(c.tagGroups == null || c.tagGroups.length == 0) {
			return false;
		}
		for(MGOnlineContentsListItem.TagGroup g : c.tagGroups) {
			if(g.type != SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
				continue;
			}
			if(g.infos == null || g.infos.length == 0) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * 無料で入手できるコンテンツの場合にtrueを返す
	 */
	public static boolean isFreeAcquire(MGOnlineContentsListItem contentsListItem) {
		return contentsListItem.isFree();
	}

	/**
	 * 購入できないコンテンツ(解除条件を満たさない必須コンテンツ付き)の場合にtrueを返す
	 */
	public static boolean isPurchaseDisabled(MGOnlineContentsListItem contentsListItem) {
		// Purchase is disabled exactly when isLocked returns true.
		return isLocked(contentsListItem);
	}

	/**
	 * ストアに表示しないコンテンツの場合にtrueを返す
	 */
	public static boolean isExcludedItem(MGOnlineContentsListItem contentsListItem) {
		// hiddenContent holds the contents JSON's "available" flag (stored as enabledFlag)
		return !contentsListItem.hiddenContent;
	}

	/**
	 * 必須コンテンツが設定されており、いずれの解除条件も満たさない場合にtrueを返す
	 */
	public static boolean isLocked(MGOnlineContentsListItem contentsListItem) {
		// Items without required contents are never locked; otherwise the item starts locked and
		// any one satisfied condition unlocks it.
		boolean isLocked = hasRequiredContents(contentsListItem);

		if(isLocked) {
			boolean isUnlocked = false;
			if(hasRequiredContents(contentsListItem)) {
				for(MGOnlineContentsListItem.TagGroup g : contentsListItem.tagGroups) {
					if(g.type != SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS) {
						continue;
					}
					if(g.infos == null || g.infos.length == 0) {
						continue;
					}
					for(MGOnlineContentsListItem.TagGroupInfo i : g.infos) {
						// ALWAYS_UNLOCKED unlocks at once, whatever the other names are.
						if(i.name.equals("ALWAYS_UNLOCKED")) {
							isUnlocked = true;
							break;
						}
						// UNLOCKED_BY_EXTERNAL_SERVICE is a marker rather than a contents id, so
						// it is not looked up; it only relaxes the trial rule below.
						if(i.name.equals("UNLOCKED_BY_EXTERNAL_SERVICE")) {
							continue;
						}
						// Any other name is taken as the contents id of an unlocking item and
						// looked up among online items; a null result means that name cannot
						// unlock.
						MGOnlineContentsListItem targetUnlockContentsItem = MGContentsManager.getOnlineItem(i.name);
						// The unlocking item must be purchased, and must not be a trial unless
						// this item carries the external-service marker. Example: names ["X"] with
						// X purchased as a trial stays locked; names
						// ["UNLOCKED_BY_EXTERNAL_SERVICE", "X"] with the same X unlocks.
						if(targetUnlockContentsItem != null && targetUnlockContentsItem.isPurchasedFlag()
								&& (contentsListItem.hasTagGroupInfo(SLIM_CONFIG.TagGroupType.REQUIRED_CONTENTS, "UNLOCKED_BY_EXTERNAL_SERVICE")
								|| !targetUnlockContentsItem.isTrial())) {
							isUnlocked = true;
							break;
						}
					}
					// Leaves the group scan once unlocked; otherwise later REQUIRED_CONTENTS
					// groups are tried too.
					if(isUnlocked) {
						break;
					}
				}
			}
			isLocked = !isUnlocked;
		}

		return isLocked;
	}

	/**
	 * Viewクラスと対応するリソースIDの登録
	 */
	public static final ArrayList<Pair<Class<?>, Integer>> VIEW_CLASS_RESOURCE_IDS = new ArrayList<Pair<Class<?>, Integer>>();
	static {
		// Pairs a view class with its view id from R: the RSS text view with the store news id and
		// the cover gallery view with the cover gallery id.
		VIEW_CLASS_RESOURCE_IDS.add(new Pair <Class<?>, Integer> (RSSTextView.class, R.id.store_news));
		VIEW_CLASS_RESOURCE_IDS.add(new Pair <Class<?>, Integer> (CoverGalleryView.class, R.id.store_cover_gallery));
	}

	/**
	 * Kinds of store screen; several match VIEW_BUILDERS entries by name, such as STORE_TOP_VIEW
	 * and StoreTopView.BUILDER, but this class does not link the two.
	 */
	public enum StoreScreenType {
		NONE,
		PROMOTION_VIEW,
		CONTENTS_LIST_VIEW,
		CONTENTS_LIST_VIEW_WITH_TITLE,
		CONTENTS_DETAIL_VIEW,
		SELECTED_BULK_BUYING,
		NEWS_PV_LIST_VIEW,
		CONTENTS_SEARCH_VIEW,
		STORE_SERVER_SEARCH_VIEW,
		STORE_SERVER_SEARCH_SERIES_LIST_VIEW,
		STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW,
		STORE_SERVER_EXNTENDED_SEARCH_RESULT_VIEW,
		SERIES_AUTHOR_CONTENTS_LIST_VIEW,
		STORE_WEBVIEW,
		STORE_WEBVIEW_WITH_TITLE,
		STORE_TOP_WEBVIEW,
		STORE_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,
		STORE_WEBVIEW_WITH_TITLE_OPERATE_REMOTE_ZIPPED_CONTENTS,
		STORE_TOP_WEBVIEW_OPERATE_REMOTE_ZIPPED_CONTENTS,
		TITLE_LIST_VIEW,
		AUTHOR_LIST_VIEW,
		PROGRESSIVE_PRODUCT_LIST_VIEW,
		PRODUCT_LIST_TAB_VIEW,
		PULL_TO_REFRESHABLE_PRODUCT_LIST_TAB_VIEW,
		STORE_WEB_TAB_VIEW,
		STORE_WEBVIEW_LITE,
		STORE_TOP_WEBVIEW_LITE,
		STORE_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
		STORE_TOP_WEBVIEW_LITE_OPERATE_REMOTE_ZIPPED_CONTENTS,
		STORE_TOP_VIEW,
		SUBCONTENTS_LIST_VIEW,
		SELECTED_SUBCONTENTS_LIST_VIEW,
		STORE_SERVER_SEARCH_AUTHORS_LIST_VIEW_WITH_TABS,
		STORE_SERVER_SEARCH_SERIES_LIST_VIEW_WITH_TABS,
		STORE_SERVER_INDEX_SEARCH_AUTHORS_LIST_VIEW,
		STORE_SERVER_INDEX_SEARCH_SERIES_LIST_VIEW,
	}
}
