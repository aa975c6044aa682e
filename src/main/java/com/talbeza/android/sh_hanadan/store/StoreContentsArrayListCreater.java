/*
 * Builds the item lists shown in the store on a single background thread and hands each finished
 * list to a listener. enqueueRequest packs its arguments into a CreateContentsReqInfo and queues
 * it on a lazily created CreateContentsArrayThread. That thread takes requests in arrival order
 * and runs each one under the purchase manager's read lock. Each run filters the contents by
 * request type, sorts them with the request's comparator and turns the result into
 * ContentIdWithIndex rows with section headers. The lock field guards the thread reference, and
 * each thread's own monitor guards its queue and stop flag; after stopThread, the next
 * enqueueRequest starts a new thread.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.store.StoreListViewAdapter.ContentIdWithIndex;
import com.talbeza.android.sh_hanadan.util.SearchUtils;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * ストアに表示する作品リストを作成するクラス。
 * 作成処理は専用スレッドで行い、完了時にリスナへ通知する。
 */
public class StoreContentsArrayListCreater {

    /**
     * Selects the filter used in run() and the header layout used in
     * createContentsArrayListWithIndex. TAGGROUP, TAGGROUP_WITH_BULK_BUYING, TITLE and AUTHOR all
     * take the tag-group path in run() (see isGroupType) and differ only in how headers are laid
     * out.
     */
    public enum ListCreateType {
        NONE,
        SEARCH,                       // 検索キーワードによる作品リスト作成
        TAGGROUP,                     // タググループによる作品リスト作成
        TAGGROUP_WITH_BULK_BUYING,    // タググループによる作品リスト作成(まとめ買いを分けて表示)
        SUB_CONTENTS,                 // 指定作品に含まれる作品のリスト作成
        TITLE,                        // タイトル読みでセクション分けした作品リスト作成
        AUTHOR,                       // ソートキーでセクション分けした作品リスト作成
        NOTIFIED_SEQUEL_CONTENTS,     // 指定作品のうち購入済み続編を持つ作品のリスト作成
        ALL_SEQUEL_CONTENTS,          // 全作品のうち購入済み続編を持つ作品のリスト作成
        SERIES,
        TAG_SEARCH_ITEM,
        SERIAL_ID,
    }

    /** 作品リスト作成完了を通知するリスナ */
	public interface ContentsListCreatedListener {
		/**
		 * 作品リスト完成時にコールバックされるメソッド
		 * @param type ListCreateTypeの値。
		 * @param param 作品リスト作成条件として指定した値。
		 * @param contentsList 作品リスト作成結果の、各項目情報のリスト。
		 */
		public void onContentsListCreated(ListCreateType type, Object param, List<ContentIdWithIndex> contentsList);
	};

    /**
     * Strategy for tag-group lists. run() picks the first entry in
     * StoreConfig.CONTENTS_ARRAY_LIST_CREATORS whose getListCreateItem matches the request's tag
     * group. It then calls createList with the key, the non-hidden items and the empty destination
     * list that createList fills.
     */
    public interface ContentsArrayListCreateInterface {
        public void createList(String key, Collection<MGOnlineContentsListItem> original, ArrayList<MGOnlineContentsListItem> storeContentsArrayList, SeriesAuthorListView.SearchWay searchWay);
        public StoreConfig.ListCreateItem getListCreateItem();
    }

	/**
	 * Only used to read the bulk-buying header string from resources.
	 */
	public final Context context;

    /**
     * Its runWithReadLock supplies the contents list to each request and holds a read lock while
     * the list is filtered and the listener runs.
     */
    public final MGPurchaseContentsManager purchaseContentsManager;

    // 作品リスト作成リクエスト情報
    public static class CreateContentsReqInfo {
        public final ListCreateType type;                                    // 作品リスト作成に使う特殊処理を表す値
        /**
         * The shape depends on type: a Pair of fields and keyword for SEARCH, a Pair of
         * TagGroupType and key for the group types, a content ID String for SUB_CONTENTS, an ID
         * list for NOTIFIED_SEQUEL_CONTENTS, and null for the others. enqueue compares it with
         * equals to drop duplicates.
         */
        public final Object data;                                            // 作品リスト作成条件となるデータ
        /**
         * Null leaves the filtered order as it is; enqueueRequest always passes null for
         * SUB_CONTENTS so the category order survives.
         */
        public final Comparator<MGOnlineContentsListItem> comparator;        // 作品リストをソートするComparator
        public final ContentsListCreatedListener listener;
        /**
         * Header text for SEARCH and SUB_CONTENTS lists and for the non-bulk part of
         * TAGGROUP_WITH_BULK_BUYING.
         */
        public final String sectionTitle;

        public CreateContentsReqInfo(
                ListCreateType type, Object data, Comparator<MGOnlineContentsListItem> comparator,
                ContentsListCreatedListener listener, String sectionTitle) {
            this.type = type;
            this.data = data;
            this.comparator = comparator;
            this.listener = listener;
            this.sectionTitle = sectionTitle;
        }
    }

	public final Object lock = new Object(); // contentsThreadに対して同期操作を行うためのロック
	public CreateContentsArrayThread contentsThread; // 作品リスト作成リクエストを順に処理するスレッド

	/**
	 * Worker that processes queued requests one at a time. Its monitor guards requests and
	 * stopped; enqueueRequest and stopThread take the outer lock before this monitor, so the two
	 * are nested in the same order.
	 */
	public final class CreateContentsArrayThread extends Thread {
		/**
		 * The queue head; a request stays in the list while it runs and is removed only
		 * afterwards.
		 */
		public static final int defaultIndex = 0;
		/**
		 * Written under the thread monitor but also read outside it in run(), so volatile lets
		 * that unsynchronized check see a stop request.
		 */
		public volatile boolean stopped; // スレッド停止要求の有無
		public final ArrayList<CreateContentsReqInfo> requests = new ArrayList<>();

        /**
         * Resets the stop flag before the thread begins; enqueue ignores requests while the flag
         * is set.
         */
        @Override
        public void start() {
            this.stopped = false;
            super.start();
        }

		/**
		 * A request is dropped when the thread is stopped, or when a queued request of the same
		 * type has equal non-null data. That includes the request currently running, since it
		 * stays at the head until done. Requests with null data, such as ALL_SEQUEL_CONTENTS, are
		 * never merged. notifyAll wakes run() if it is waiting on an empty queue.
		 */
		public static void enqueue(CreateContentsArrayThread thread, CreateContentsReqInfo reqInfo) {
            synchronized (thread) {
                if (!(thread.stopped)) {
                    if (!thread.requests.isEmpty()) {
                        // 同じ種類・同じ条件のリクエストが既にあれば追加しない
                        for (CreateContentsReqInfo storedReqInfo : thread.requests) {
                            if (storedReqInfo.type == reqInfo.type) {
                                // Example: two SEARCH requests carrying Pair(4, "abc") are equal,
                                // so the second is ignored even if its listener or comparator
                                // differs.
                                if (storedReqInfo.data != null && reqInfo.data != null
                                        && storedReqInfo.data.equals(reqInfo.data)) {
                                    return;
                                }
                            }
                        }
                    }
                    thread.requests.add(reqInfo);
                    thread.notifyAll();
                }
            }
        }

        @Override
		public void run() {
            // Each pass peeks at the head under the monitor and waits while the queue is empty.
            // The work itself runs outside the monitor, so enqueue can keep adding requests
            // meanwhile.
            while (true) {
                CreateContentsReqInfo nextReq = null;
                synchronized (this) {
                    if (!stopped) {
                        while (true) {
                            if (!requests.isEmpty()) {
                                nextReq = requests.get(defaultIndex);
                                break;
                            } else {
                                try {
                                    // Released by notifyAll from enqueue or stopThread; an
                                    // interrupt is only logged, and the loop waits again unless
                                    // stopped was set.
                                    wait();
                                } catch (InterruptedException ex) {
                                    ex.printStackTrace();
                                }
                                if (stopped) {
                                    break;
                                }
                            }
                        }
                    }
                }
                // Reached when stopThread set the flag, either before this pass or while waiting;
                // pending requests are discarded and no listener is called for them.
                if (stopped) {
                    synchronized (this) {
                        requests.clear();
		            }
		            return;
			    }
			    final CreateContentsReqInfo reqInfo = nextReq;

				// Returns -1 only when the tag group has no mapped ListCreateItem, and in that
				// case the listener is skipped; otherwise it returns 0.
				MGContentsManager.ContentsListOperationRunner operation = new MGContentsManager.ContentsListOperationRunner() {

					@Override
					public int run(List<MGOnlineContentsListItem> contentsList) {
						ArrayList<MGOnlineContentsListItem> storeContentsArrayList = new ArrayList<>();
						// TITLE and AUTHOR also take this path, so their data must be a Pair of
						// TagGroupType and key.
						if (isGroupType(reqInfo.type)) {
                            @SuppressWarnings("unchecked")
							Pair<SLIM_CONFIG.TagGroupType, String> param = (Pair<SLIM_CONFIG.TagGroupType, String>) reqInfo.data;
							SLIM_CONFIG.TagGroupType type = param.first;
							String key = param.second;

							StoreConfig.ListCreateItem item = StoreConfig.ListCreateItem.NONE;
							// The first matching TagGroupType in
							// StoreConfig.LIST_CREATE_ITEM_TAG_GROUP_TYPES decides which creator
							// handles the request.
							for (Pair<SLIM_CONFIG.TagGroupType, StoreConfig.ListCreateItem> LIST_CREATE_ITEM_TAG_GROUP_TYPE : StoreConfig.LIST_CREATE_ITEM_TAG_GROUP_TYPES) {
								if (LIST_CREATE_ITEM_TAG_GROUP_TYPE.first == type) {
									item = LIST_CREATE_ITEM_TAG_GROUP_TYPE.second;
									break;
								}
							}

							if (item == StoreConfig.ListCreateItem.NONE) {
								Log.e("PUBLIS", "StoreContentsArrayListCreater::CreateContentsArrayThread run() error end illegal param TagGroupType=" + type);
								return -1;
							}

							storeContentsArrayList.clear();

							// A null key or an empty contents list leaves the result empty, and
							// the listener is still called with an empty list.
							if (key != null && !contentsList.isEmpty()) {
                                SeriesAuthorListView.SearchWay searchWay = SeriesAuthorListView.SearchWay.CONTAINED_SEARCH;
                                for (ContentsArrayListCreateInterface contentsCreator : StoreConfig.CONTENTS_ARRAY_LIST_CREATORS) {
                                    if (contentsCreator.getListCreateItem() == item) {
                                        ArrayList<MGOnlineContentsListItem> contentList = new ArrayList<>();
                                        // Hidden-tag items are removed before the creator sees
                                        // them; if no creator matches the item, nothing is added.
                                        for (MGOnlineContentsListItem comicContentId: contentsList) {
                                            if (!comicContentId.hasHiddenTag) {
                                                contentList.add(comicContentId);
                                            }
                                        }
                                        contentsCreator.createList(
                                                key,
                                                contentList,
                                                storeContentsArrayList,
                                                searchWay
                                        );
                                        break;
                                    }
                                }

							}
						} else if (reqInfo.type == ListCreateType.SEARCH) {
                            @SuppressWarnings("unchecked")
							Pair<Integer, String> param = (Pair<Integer, String>) reqInfo.data;
							int fields = param.first;		// 検査対象フィールド
							String key = param.second;		// 検索キーワード
							storeContentsArrayList.clear();
                            // キーワード文字列を / で区切りキーワードリストに変換
                            String[] keyWordList = key.split("/");
                            // String.split drops trailing empty parts, so "a/b/" searches a and b.
                            // "a//b" stops after a because of the empty middle part, and a key
                            // starting with / yields no results.
                            if (keyWordList != null) {
                                // 1つ目のキーから順に検索作品リストを作成
                                for (String keyWord : keyWordList) {
                                    if (keyWord.isEmpty()) {
                                        break;     // 空のキーワードが現れたら以降の検索を行わない
                                    }
                                    // The upper two bits select item-level matching through
                                    // matchesSearch and the lower two bits select relation fields.
                                    // For fields = 0x05, searchItemField is 0x04 and
                                    // searchRelationField is 0x01.
                                    int searchItemField = fields & 0x0C;
                                    int searchRelationField = fields & 0x03;
                                    // Each keyword adds the available, non-hidden items it matches
                                    // that are not yet listed. The result is therefore the union
                                    // over keywords, ordered by the first keyword that matched and
                                    // then by contents order. The contains check makes this
                                    // quadratic in the result size.
                                    for (MGOnlineContentsListItem contentsId : contentsList) {
                                        if (!contentsId.hasHiddenTag && contentsId.available) {
                                            // When the item-level match fails, the relation fields
                                            // get a chance instead of the item being skipped.
                                            if (searchItemField != 0 && SearchUtils.matchesSearch(searchItemField, keyWord, contentsId)) {
                                                if (!storeContentsArrayList.contains(contentsId)) {
                                                    storeContentsArrayList.add(contentsId);
                                                }
                                            } else if (searchRelationField != 0) {
                                                // 個別項目による検索
                                                boolean found = false;
                                                // Bit 0x01 checks the author and bit 0x02 the
                                                // subtitle; the first check that hits decides.
                                                if (((searchRelationField & 0x01) != 0)
                                                        && SearchUtils.containsAuthor(contentsId, keyWord)) {
                                                    found = true;
                                                } else if (((searchRelationField & 0x02) != 0)
                                                        && SearchUtils.containsSubtitle(contentsId, keyWord)) {
                                                    found = true;
                                                }  else if (((searchRelationField & 0x08) != 0)
                                                        && SearchUtils.containsTitle(contentsId, keyWord)) {
                                                    found = true;
                                                } else if (((searchRelationField & 0x04) != 0)
                                                        && contentsId.getSortKey() != null
                                                        && contentsId.getSortKey().contains(keyWord)) {
                                                    found = true;
                                                }
                                                if (found) {
                                                    if (!storeContentsArrayList.contains(contentsId)) {
                                                        storeContentsArrayList.add(contentsId);
                                                    }
                                                } else {
                                                    // 個別項目で一致しなかった場合はmatchesSearchで判定する
                                                    if (SearchUtils.matchesSearch(searchRelationField, keyWord, contentsId)) {
                                                        if (!storeContentsArrayList.contains(contentsId)) {
                                                            storeContentsArrayList.add(contentsId);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
						}
						else if (reqInfo.type == ListCreateType.SUB_CONTENTS) {
							String contentId = (String)reqInfo.data;

                            // The first item whose contentsId equals the requested ID supplies the
                            // child ID list; if none matches, the result is empty.
                            MGOnlineContentsListItem contentIdItem = null;
                            for (MGOnlineContentsListItem item: contentsList) {
                                if (item.contentsId.equals(contentId)) {
                                    contentIdItem = item;
                                    break;
                                }
                            }

							if (contentIdItem != null) {
								// The values from getCategories() are treated as item IDs, and
								// their order becomes the output order.
								ArrayList<String> sortKeys = new ArrayList<>(Arrays.asList(contentIdItem.getCategories()));
								HashMap<String, MGOnlineContentsListItem> hashMealsMap = new HashMap<>();
                                for (MGOnlineContentsListItem item: contentsList) {
									// Hidden-tag items and IDs not found in contentsList are left
									// out; an ID repeated in the categories yields the same item
									// twice.
									if(!item.hasHiddenTag && sortKeys.contains(item.contentsId)) {
										hashMealsMap.put(item.contentsId, item);
									}
								}

								// sortKeysの順序で作品を並べる
								for (String strContentId:sortKeys) {
									MGOnlineContentsListItem item = hashMealsMap.get(strContentId);
									if( item != null ){
										storeContentsArrayList.add(item);
									}
								}

							}
						}
						else if (reqInfo.type == ListCreateType.NOTIFIED_SEQUEL_CONTENTS)
						{
                            // Items are looked up by ID through MGContentsManager.getOnlineItem
                            // rather than taken from the read-locked contentsList, and unknown IDs
                            // are skipped. A null or empty list gives an empty result.
                            @SuppressWarnings("unchecked")
							ArrayList<String> sortKeys = (ArrayList<String>)reqInfo.data;

							if ( sortKeys != null && !sortKeys.isEmpty()) {
								ArrayList<MGOnlineContentsListItem> sortedContentList = new ArrayList<>();
                                for (String strContentID:sortKeys) {
                                    MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(strContentID);
                                    if(item==null){
                                        continue;
                                    }
                                    sortedContentList.add(item);
                                }
								addItemsWithPurchasedSequel(sortedContentList, storeContentsArrayList);
							}
						}
						else if (reqInfo.type == ListCreateType.ALL_SEQUEL_CONTENTS) {
							// Scans the whole contents list, hidden-tag items included.
							addItemsWithPurchasedSequel(contentsList, storeContentsArrayList);
						}

						// Sorting happens after filtering and before headers are built, because
						// the TITLE and bulk-buying layouts rely on this order when grouping
						// adjacent items.
						if (reqInfo.comparator != null) {
							Collections.sort(storeContentsArrayList, reqInfo.comparator);
						}

						// The listener runs on this worker thread while the read lock is still
						// held. With no listener, the list is built and discarded.
						if (reqInfo.listener != null) {
							ArrayList<ContentIdWithIndex> contentIdsWithIndexList = new ArrayList<>();
							createContentsArrayListWithIndex(reqInfo.type, storeContentsArrayList, reqInfo.sectionTitle, contentIdsWithIndexList);
							reqInfo.listener.onContentsListCreated(reqInfo.type, reqInfo.data, contentIdsWithIndexList);
						}
						return 0;
					}
				};

                // Blocks this thread until the operation returns; its int result is not checked
                // here.
                purchaseContentsManager.runWithReadLock(operation);

                synchronized (this) {
				    // Removed only now, so enqueue treats the running request as still queued when
				    // checking for duplicates. remove matches by identity, since
				    // CreateContentsReqInfo does not override equals.
				    requests.remove(reqInfo);
			    }
		    }
	    }

        /**
         * Appends one non-header row per item, in list order, with no index text or subtitle.
         */
        public final void toContentIdList(ArrayList<MGOnlineContentsListItem> contentsList, ArrayList<ContentIdWithIndex> contentIdsWithIndexList) {
            for (MGOnlineContentsListItem item: contentsList) {
                contentIdsWithIndexList.add(new ContentIdWithIndex(false, null, null, item.getContentsId()));
            }
        }

        /**
         * ソート済みの作品リストから、セクション見出しを含む表示用リストを作成する
         * @param createType 作品リストの作成種別
         * @param contentsList ソート済みの作品リスト
         * @param sectionTitle リストのセクション名
         * @param storeContentsArrayListWithIndex 作成結果の格納先
         */
        private void createContentsArrayListWithIndex(ListCreateType createType, ArrayList<MGOnlineContentsListItem> contentsList, String  sectionTitle, ArrayList<ContentIdWithIndex> storeContentsArrayListWithIndex) {
	        // Rows built with true are headers and rows built with false are items. The second
	        // argument becomes indexText and the third becomes subtitle, as the AUTHOR case reads
	        // them back.
	        switch (createType) {
	        case TAGGROUP:
	        case NOTIFIED_SEQUEL_CONTENTS:
	        case ALL_SEQUEL_CONTENTS:
                toContentIdList(contentsList, storeContentsArrayListWithIndex);
                break;
	        // A single header with sectionTitle is added even when no item matched.
	        case SEARCH:
            case SUB_CONTENTS:
	            storeContentsArrayListWithIndex.add(new ContentIdWithIndex(true, sectionTitle, null, null));
	            toContentIdList(contentsList, storeContentsArrayListWithIndex);
	            break;
	        // Bulk-buying items go first under the bulk_buying string header, then the rest under
	        // sectionTitle. Each header appears only if its group is non-empty, and each group
	        // keeps the sorted order.
	        case TAGGROUP_WITH_BULK_BUYING: {
                ArrayList<ContentIdWithIndex> bulk = new ArrayList<>();
                ArrayList<ContentIdWithIndex> nomal = new ArrayList<>();
                for (MGOnlineContentsListItem item : contentsList) {
                    if (item.getContentsType().equals(MGOnlineContentsListItem.ContentsType.bulk_buying)) {
                        ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(false, null, null, item.getContentsId());
                        bulk.add(contentIdWithIndex);
                    } else {
                        ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(false, null, null, item.getContentsId());
                        nomal.add(contentIdWithIndex);
                    }
                }
                if (!bulk.isEmpty()) {
                    ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(true, context.getResources().getString(R.string.bulk_buying), null, null);
                    bulk.add(0, contentIdWithIndex);
                }
                if (!nomal.isEmpty()) {
                    ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(true, sectionTitle, null, null);
                    nomal.add(0, contentIdWithIndex);
                }
                bulk.addAll(nomal);
                storeContentsArrayListWithIndex.addAll(bulk);
            }
            break;
	        // Headers come from the normalized first character of the title reading. Example:
	        // readings "あい", "あお", "かき" in that order give a header, two items, a header and one
	        // item, provided あ and か normalize to different strings. Items with no reading get no
	        // header and leave section unchanged, so they do not split a group.
	        case TITLE:
	            {
	                final String[] sortKeyword = new String[1];
	                String section = null;
	                for (MGOnlineContentsListItem item : contentsList) {
	                	if(item.getTitleReading() == null || item.getTitleReading().isEmpty()) {
	                		storeContentsArrayListWithIndex.add(new ContentIdWithIndex(false, null, null, item.contentsId));	// セクションなしの項目として追加して次へ
	                	}
	                	else {
	                		sortKeyword[0] = item.getTitleReading();
			                String tmpSection = StringUtils.normalizeKana(new String(String.valueOf(sortKeyword[0].charAt(0))));
			                if (section == null || tmpSection != null && !tmpSection.equals(section)) {
			                    // セクション名が変化していた場合、セクション見出しを先に格納
			                    ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(true, tmpSection, null, item.contentsId);
			                    storeContentsArrayListWithIndex.add(contentIdWithIndex);
			                }
			                ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(false, tmpSection, null, item.contentsId);
			                storeContentsArrayListWithIndex.add(contentIdWithIndex);
			                section = tmpSection;
	                	}
	                }
	            }
	            break;
            case AUTHOR: {
                // Rows are first split per subtitle, then sorted with
                // StoreUtils.contentIdComparator, and only then turned into section and subtitle
                // headers, so the headers follow the sorted order.
                ArrayList<ContentIdWithIndex> splitIndexList = new ArrayList<>();
                for (MGOnlineContentsListItem item : contentsList) {
                    String subtitle = item.getSortSubtitle();
                    String keyword = item.getSortKey();
                    if (subtitle != null && keyword != null) {
                        // Each subtitle part is paired with the key part at the same position. An
                        // item whose subtitle is "x/y" yields two entries and can appear under two
                        // sections. A subtitle part with no key part at its position gets a null key.
                        String[] splitSubTitle = subtitle.split("/");
                        String[] splitKeey = keyword.split("/");
                        for (int i = 0; i < splitSubTitle.length; i++) {
                            ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(false, i < splitKeey.length ? splitKeey[i] : null, splitSubTitle[i], item.contentsId);
                            splitIndexList.add(contentIdWithIndex);
                        }
                    } else {
                        ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(false, null, null, item.contentsId);
                        splitIndexList.add(contentIdWithIndex);
                    }
                }
                Collections.sort(splitIndexList, StoreUtils.contentIdComparator);
                String[] index = new String[1];
                String section = null;
                String subtitle = null;
                String tmpSection;
                for (ContentIdWithIndex ilem : splitIndexList) {
                    index[0] = ilem.indexText;
                    // Null or empty index text becomes a space, so charAt(0) cannot fail and all
                    // such rows share one section.
                    if (index[0] == null || index[0].length() == 0) {
                        index[0] = " ";
                    }
                    tmpSection = StringUtils.normalizeKana(new String(String.valueOf(index[0].charAt(0))));
                    // A section header is emitted on the first row and whenever the normalized
                    // first character changes.
                    if (section == null || !tmpSection.equals(section)) {
                        ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(true, tmpSection, null, ilem.contentId);
                        storeContentsArrayListWithIndex.add(contentIdWithIndex);
                    }

                    // A subtitle header follows on the first row, after any row with a null
                    // subtitle, and whenever a non-null subtitle differs; a change of section
                    // alone adds no subtitle header. Example: rows (か,x), (か,y), (さ,y) give
                    // section か, header x, item, header y, item, section さ, item.
                    if (subtitle == null || ilem.subtitle != null && !ilem.subtitle.equals(subtitle)) {
                        ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(true, ilem.subtitle, null, ilem.contentId);
                        storeContentsArrayListWithIndex.add(contentIdWithIndex);
                    }
                    ContentIdWithIndex contentIdWithIndex = new ContentIdWithIndex(false, ilem.subtitle, null, ilem.contentId);
                    storeContentsArrayListWithIndex.add(contentIdWithIndex);
                    subtitle = ilem.subtitle;
                    section = tmpSection;
                }
            }
            break;
            // NONE and the types without a case here log an error, and the listener receives an
            // empty list.
            default:
                Log.e("PUBLIS", "StoreContentsArrayListCreater:createContentsArrayListWithIndex invalid ListCreateType! create_type = " + createType);
                break;
            }
        }

	};

    /**
     * No thread is started here; the first enqueueRequest creates it.
     */
    public StoreContentsArrayListCreater(MGPurchaseContentsManager purchaseContentsManager, Context context) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.context = context;
	}

    /**
     * These types carry a Pair of TagGroupType and key and are filtered through the StoreConfig
     * creators.
     */
    public final boolean isGroupType(ListCreateType type) {
        return  type == ListCreateType.TAGGROUP || type == ListCreateType.TAGGROUP_WITH_BULK_BUYING || type == ListCreateType.TITLE || type == ListCreateType.AUTHOR;
    }

    /**
     * 未購入の作品のうち、購入済みの続編を持つものをdestModelに追加する
     */
	public final void addItemsWithPurchasedSequel(Collection<MGOnlineContentsListItem> sourceModel, ArrayList<MGOnlineContentsListItem> destModel) {
        String[] sortKeys;
        MGOnlineContentsListItem contentIdItem2;
        for (MGOnlineContentsListItem sendData :sourceModel) {
            boolean addFlag = false;
            if (!sendData.isPurchasedFlag()) {
                if( (sortKeys = sendData.getKeywords()) != null){
                    for (String strContentID : sortKeys) {
                        if ((contentIdItem2 = MGContentsManager.getOnlineItem(strContentID)) != null) {
                            if (contentIdItem2.isPurchasedFlag()) {
                                addFlag = true;
                                break;
                            }
                        }
                    }
                }
            }
            if(addFlag){
                destModel.add(sendData);
            }
        }
    }

	/**
	 * 作品リスト作成リクエストを入れる
	 * @param createType 作成リクエスト
	 * @param fields 検索対象フィールドのフラグ
	 * @param key 検索キーワード
	 * @param group 作品リスト作成条件となるTagGroupType
	 * @param reqInfocksList グループ作成時のキー、またはSUB_CONTENTS作成時の作品ID
	 * @param sortKeys NOTIFIED_SEQUEL_CONTENTS作成時の対象作品IDリスト
	 * @param comparator MGOnlineContentsListItemを比較するComparator
	 * @param listener 作成完了を通知するリスナ
	 * @param sectionTitle リストのセクション名
	 */
    public void enqueueRequest(
            ListCreateType createType, int fields, String key, SLIM_CONFIG.TagGroupType group, String reqInfocksList,
            ArrayList<String> sortKeys, Comparator<MGOnlineContentsListItem> comparator,
            ContentsListCreatedListener listener, String sectionTitle) {
        ListCreateType type = createType;
        synchronized (lock) {
            CreateContentsReqInfo reqinfo = null;
            boolean isAlreadyStart = true;
            // A new thread is made on first use or after stopThread cleared the field; it runs at
            // minimum priority.
            if (contentsThread == null) {
                contentsThread = new CreateContentsArrayThread();
                contentsThread.setPriority(Thread.MIN_PRIORITY);
                isAlreadyStart = false;
            }
            // Each type reads only its own arguments: fields and key for SEARCH, group and
            // reqInfocksList for the group types, reqInfocksList alone for SUB_CONTENTS, and
            // sortKeys for NOTIFIED_SEQUEL_CONTENTS.
            if (type == ListCreateType.SEARCH) {
                Pair<Integer, String> param = Pair.create(fields, key);
                reqinfo = new CreateContentsReqInfo(type, param, comparator, listener, sectionTitle);
            }else if (isGroupType(type)) {
                Pair<SLIM_CONFIG.TagGroupType, String> param = Pair.create(group, reqInfocksList);
                reqinfo = new CreateContentsReqInfo(type, param, comparator, listener, sectionTitle);
            }else if (type == ListCreateType.SUB_CONTENTS) {
                reqinfo = new CreateContentsReqInfo(type, reqInfocksList, null, listener, sectionTitle);
            }else if (type == ListCreateType.NOTIFIED_SEQUEL_CONTENTS){
                reqinfo = new CreateContentsReqInfo(type, sortKeys, comparator, listener, sectionTitle);
            }else if (type == ListCreateType.NONE || type == ListCreateType.ALL_SEQUEL_CONTENTS) {
                reqinfo = new CreateContentsReqInfo(type, null, comparator, listener, sectionTitle);
            }
            // Queued before start, so a new thread finds the request on its first pass without
            // waiting.
            CreateContentsArrayThread.enqueue(contentsThread, reqinfo);
            if (!isAlreadyStart) {
                contentsThread.start();
            }
		}
	}

	/**
	 * 作品リスト作成スレッドを停止する
	 */
	public void stopThread() {
		CreateContentsArrayThread thread;
		// Clearing contentsThread under lock makes the next enqueueRequest build a fresh thread.
		// Setting stopped and calling notifyAll under the thread's monitor wakes a run() that is
		// blocked in wait().
		synchronized (lock) {
			thread = contentsThread;
			if (thread != null) {
			    contentsThread = null;
			    synchronized (thread) {
			        thread.stopped = true;
			        thread.notifyAll();
			    }
			    // Joining from the worker itself would only wait out the timeout. Joining is
			    // pointless before start or after termination. The wait is capped at 200 ms and
			    // happens while holding lock, so enqueueRequest can block that long. An operation
			    // already inside runWithReadLock is not interrupted, so its listener may
			    // still fire after this method returns.
			    if (thread != Thread.currentThread() && thread.getState() != Thread.State.NEW && thread.getState() != Thread.State.TERMINATED) {
			        try {
			            thread.join(200L);
			        } catch (InterruptedException ex) {
			            ex.printStackTrace();
		            }
		        }
            }
		}
	}


}
