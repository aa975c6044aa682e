/*
 * Builds the rows of a sectioned search index and tests single items against a keyword.
 * searchAuthorItems, searchListItems and searchSerialItems each turn their source records into
 * SearchIndexContentsItem rows. The last two do this through addMatchedItems; each then sorts the
 * list and inserts a separator row at every change of key through insertSectionHeaders. Keys come
 * from the first character of a reading, reduced by this package's StringUtils.normalizeKana to a
 * kana row head, an uppercase letter or "#". matchesSearch stands apart from the builders: it
 * checks bit flags against fields of one item, using two normalized forms of the keyword. All
 * methods are static and share no state; each builder creates the list it returns.
 */
package com.talbeza.android.sh_hanadan.util;

import com.talbeza.android.sh_hanadan.common.AuthorsConnectTools;
import com.talbeza.android.sh_hanadan.common.MGLightContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.SerialsConnectTools;
import com.talbeza.android.sh_hanadan.store.SearchConfig;
import com.talbeza.android.sh_hanadan.store.SearchIndexContentsItem;
import com.talbeza.android.sh_hanadan.store.TagSearchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class SearchUtils {

    /**
     * Holds a raw string together with its normalized form in two public mutable fields.
     */
    public static class MatchedString {
        public String original;
        public String normalized;
        public MatchedString(String original, String normalized){
            this.original = original;
            this.normalized = normalized;
        }
    }

    /**
     * 単体のコンテンツ、またはシリーズのコンテンツが与えられた検索方法＆検索文字列にマッチするかどうかを返します。
     * @param searchMethod 検索方法のフラグ（1, 2, 4, 8）を「|」で連結したもの
     * @param keyword 検索文字列
     * @param item マッチするかどうかを判定したいコンテンツ１件
     * @return マッチする場合はtrue、マッチしない場合はfalse
     */
    public static boolean matchesSearch(int searchMethod, String keyword, MGOnlineContentsListItem item){
        // ひらがなをカタカナに変換した検索文字列
        StringBuilder katakanaKeyword = new StringBuilder(keyword);
        // Shifts each hiragana in the range ぁ..ん to the katakana at the same offset, so か becomes
        // カ; every other character, including ASCII, is left as it is.
        for (int i = 0; i < katakanaKeyword.length(); i++) {
            char ch = katakanaKeyword.charAt(i);
            if (ch >= 'ぁ' && ch <= 'ん') {
                katakanaKeyword.setCharAt(i, (char) (ch - 'ぁ' + 'ァ'));
            }
        }
        // カタカナに変換したものと、normalizeKanaで変換したものの両方で比較する
        String[] matchedStringArray = {
                katakanaKeyword.toString().toLowerCase(),
                com.talbeza.android.util.StringUtils.normalizeKana(keyword).toLowerCase()
        };

        // Each keyword form is tried against every selected flag in turn, katakana form first, and
        // the first hit returns true. For example, searchMethod 5 (1|4) checks containsTitle and
        // then the sort key. With searchMethod 0, or when nothing matches, the result is false.
        for(String matchedString : matchedStringArray){
            // 題名検索
            if ((searchMethod & 1) != 0){
                // Flag 1 goes through containsTitle, which reads the item's sort subtitle.
                if (containsTitle(item, matchedString)) {
                    return true;
                }
            }
            // 著者検索
            if ((searchMethod & 2) != 0) {
                if (containsAuthor(item, matchedString)) {
                    return true;
                }
            }
            // 題名読み検索
            if ((searchMethod & 4) != 0) {
                // The sort key is compared as stored, without lowercasing, and a null key never
                // matches.
                String sortKey = item.getSortKey();
                if ((sortKey != null) && sortKey.contains(matchedString)) {
                    return true;
                }
            }
            // 副題検索
            if ((searchMethod & 8) != 0){
                if (containsSubtitle(item, matchedString)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * コンテンツがタイトル検索にマッチするかどうかを返します。
     * @param item 検索対象のコンテンツ
     * @param matchedString マッチする文字列
     * @return マッチする場合はtrue、マッチしない場合はfalse
     */
    public static boolean containsTitle(MGOnlineContentsListItem item, String matchedString) {
        // Only the item side is lowercased here, so matchedString must already be lowercase to
        // match. A null sort subtitle never matches.
        String sortSubtitle = item.getSortSubtitle() == null ? null : item.getSortSubtitle().toLowerCase();
        if (sortSubtitle == null) {
            return false;
        } else {
            return sortSubtitle.contains(matchedString);
        }
    }

    /**
     * コンテンツが著者検索にマッチするかどうかを返します。
     * @param item 検索対象のコンテンツ
     * @param matchedString マッチする文字列
     * @return マッチする場合はtrue、マッチしない場合はfalse
     */
    public static boolean containsAuthor(MGOnlineContentsListItem item, String matchedString) {
        // Lowercased before comparing. A null title never matches.
        String tmp = item.getTitle() == null ? null : item.getTitle().toLowerCase();
        if (tmp == null) {
            return false;
        } else {
            // String.contains is a substring test, so an empty matchedString matches any non-null
            // title.
            return tmp.contains(matchedString);
        }
    }

    /**
     * コンテンツが副題検索にマッチするかどうかを返します。
     * @param item 検索対象のコンテンツ
     * @param matchedString マッチする文字列
     * @return マッチする場合はtrue、マッチしない場合はfalse
     */
    public static boolean containsSubtitle(MGOnlineContentsListItem item, String matchedString) {
        // The title reading is compared as stored, with no lowercasing, and a null reading never
        // matches.
        String tmp = item.getTitleReading();
        if (tmp == null) {
            return false;
        } else {
            return tmp.contains(matchedString);
        }
    }

    /**
     * 著者のリストから検索インデックス用アイテムのリストを作成します。
     * @param currentSearchType 検索種別
     * @param tagSearchItem タグ検索の条件
     * @param authorsItems 対象の著者リスト
     * @param itemComparator 並び替え用のComparator
     * @param alreadyAscSorted trueの場合は並び替えとセクション行の挿入を行わない
     * @return 著者リスト。要素の型はSearchIndexContentsItem。
     */
    public static LinkedList<SearchIndexContentsItem> searchAuthorItems(SearchConfig.SearchType currentSearchType, TagSearchItem tagSearchItem, List<AuthorsConnectTools.AuthorsGetItemInfo> authorsItems,
                                                                        Comparator<SearchIndexContentsItem> itemComparator, boolean alreadyAscSorted) {

        // One row is added per slash-separated part of each author's name, so an author with two
        // names appears twice, each under the key of its own reading. tagSearchItem is not read
        // here.
        LinkedList<SearchIndexContentsItem> searchIndexItems = new LinkedList<>();
        for(AuthorsConnectTools.AuthorsGetItemInfo info : authorsItems) {
            // 出力用の読み
            String outReading = info.nameKana;
            // 出力用の名前
            String outName = info.name;
            // キーを取得
            if (outName == null || outReading == null) { continue; }
            // Name and reading are split in parallel. The loop walks the reading parts but stops
            // after the last name part, so extra parts on either side are dropped; name "A/B/C"
            // with reading "あ/い" gives two rows.
            String[] nameBreakdown = outName.split("/");
            String[] readingBreakdown = outReading.split("/");
            // initialKey persists across parts, so a part whose reading is empty reuses the
            // initial of the previous part.
            String initialKey = "";
            // 全ての名前を検索対象として実行
            for (int j = 0; j < readingBreakdown.length; j++) {
                if (j >= nameBreakdown.length) break;
                if (readingBreakdown[j].length() > 0) {
                    initialKey = String.valueOf(readingBreakdown[j].charAt(0));
                }
                // Reduces the initial to a section key: a kana row head, an uppercase letter or
                // "#".
                String key = StringUtils.normalizeKana(initialKey);

                // The contents argument is a blank placeholder. The author id goes in as the id,
                // and the author record itself rides along as the last argument.
                SearchIndexContentsItem item = new SearchIndexContentsItem(
                        false,  // セパレータアイテムではない
                        key,  // ふりがなの最初の一文字から求めたキー
                        info.id,
                        new MGLightContentsListItem("","","","","",0, null, null, "", 0L, null, "", 0, "","","",false,false,0,
                                new ArrayList<MGOnlineContentsListItem.TagGroup>(), null, null, null, null, 0, false, null, null, null,
                                null, "", "", false),  // あくまでも比較用ダミーオブジェクト
                        null,
                        nameBreakdown[j],
                        readingBreakdown[j],
                        null,
                        info
                );
                searchIndexItems.add(item);
            }
        }
        // With alreadyAscSorted true, the list keeps the input order and gets no separator rows.
        // Otherwise it is sorted, and because the tag item passed is null, separators are always
        // inserted.
        if (!alreadyAscSorted) {
            // 並び替えてセクションごとにサインを挿入
            insertSectionHeaders(currentSearchType, null, searchIndexItems, itemComparator);
        }
        return searchIndexItems;
    }

    /**
     * リストにアイテムを追加します。
     * @param currentSearchType 検索種別
     * @param tagSearchItem タグ検索の条件
     * @param listItem 処理対象アイテム
     * @param serialId シリーズのID（単体のコンテンツの場合は 0 ）
     * @param searchIndexItems 処理結果付加先リスト
     * @param serialItem シリーズ情報（単体のコンテンツの場合は null）
     */
    public static void addMatchedItems(SearchConfig.SearchType currentSearchType, TagSearchItem tagSearchItem,
                                        MGOnlineContentsListItem listItem, int serialId, LinkedList<SearchIndexContentsItem> searchIndexItems,
                                        Object serialItem) {

        // 読みを取得
        String reading = null;
        // Fields are chosen by the ordinal of the search type. Ordinals 0, 3 and 4 use the title
        // reading and title, and ordinal 1 uses the sort key and sort subtitle. Any other ordinal
        // leaves both null, so nothing is added. Reordering the SearchType constants changes this
        // mapping.
        switch (currentSearchType.ordinal()) {
            case 0:
            case 3:
            case 4:
                reading = listItem.getTitleReading();
                break;
            case 1:
                reading = listItem.getSortKey();
                break;
        }

        // 出力する題名を取得
        String outTitle = null;
        switch (currentSearchType.ordinal()) {
            case 0:
            case 3:
            case 4:
                outTitle = listItem.getTitle();
                break;
            case 1:
                outTitle = listItem.getSortSubtitle();
                break;
        }

        // 題名と読みが両方取得できた場合のみ追加
        if (outTitle != null && reading != null) {
            String[] outTitleBreakdown;
            String[] readingBreakdown;
            // Only ordinal 1 reaches the default branch and is split on "/". Ordinals 0, 3 and 4
            // keep the whole title and reading as a single part.
            switch (currentSearchType.ordinal()) {
                case 0:
                    outTitleBreakdown = new String[]{outTitle};
                    readingBreakdown = new String[]{reading};
                    break;
                case 3:
                case 4:
                    // tagSearchItem must be non-null for ordinals 3 and 4. Items without a
                    // SEARCH_LIST_ITEMS tag group for its tagGroup are skipped entirely.
                    if (!listItem.hasTagGroupInfo(SLIM_CONFIG.TagGroupType.SEARCH_LIST_ITEMS, tagSearchItem.tagGroup)) {
                        return;
                    }
                    outTitleBreakdown = new String[]{outTitle};
                    readingBreakdown = new String[]{reading};
                    break;
                default:
                    outTitleBreakdown = outTitle.split("/");
                    readingBreakdown = reading.split("/");
                    break;
            }
            // As in searchAuthorItems, a part with an empty reading inherits the previous part's
            // initial, and parts beyond the shorter array are dropped.
            String initialKey = "";
            // 全ての名前を検索対象として実行
            for (int j = 0; j < readingBreakdown.length; j++) {
                if (j >= outTitleBreakdown.length) break;
                if (readingBreakdown[j].length() > 0) {
                    initialKey = String.valueOf(readingBreakdown[j].charAt(0));
                }
                String key = StringUtils.normalizeKana(initialKey);

                // Each row keeps the source item and the caller's serialId (0 for single contents)
                // and serialItem. It also keeps the search type and tag item, which
                // insertSectionHeaders copies into separator rows.
                SearchIndexContentsItem item = new SearchIndexContentsItem(
                        false,  // セパレータアイテムではない
                        key,
                        serialId,
                        listItem,
                        currentSearchType,
                        outTitleBreakdown[j],
                        readingBreakdown[j],
                        tagSearchItem,
                        serialItem
                );
                searchIndexItems.add(item);
            }
        }
    }

    /**
     * 単体のコンテンツのリストから検索インデックス用アイテムのリストを作成し、並び替えてセクション行を挿入します。
     * @param currentSearchType 検索種別
     * @param tagSearchItem タグ検索の条件
     * @param listItems 対象のコンテンツリスト
     * @param itemComparator 並び替え用のComparator
     * @return コンテンツリスト。要素の型はSearchIndexContentsItem。
     */
    public static LinkedList<SearchIndexContentsItem> searchListItems(SearchConfig.SearchType currentSearchType, TagSearchItem tagSearchItem, List<MGLightContentsListItem> listItems,
                                                                     Comparator<SearchIndexContentsItem> itemComparator) {

        // Single contents always get serialId 0 and no series info. This builder always sorts and
        // passes the real tag item, so the tag rules in insertSectionHeaders decide whether
        // separators appear.
        LinkedList<SearchIndexContentsItem> searchIndexItems = new LinkedList<>();
        for(MGOnlineContentsListItem listItem : listItems) {
            addMatchedItems(currentSearchType, tagSearchItem, listItem, 0, searchIndexItems, null);
        }
        insertSectionHeaders(currentSearchType, tagSearchItem, searchIndexItems, itemComparator);

        return searchIndexItems;
    }

    /**
     * シリーズのリストから各シリーズの最新刊の検索インデックス用アイテムのリストを作成します。
     * @param currentSearchType 検索種別
     * @param tagSearchItem タグ検索の条件（使用しない）
     * @param serialsItems 対象のシリーズのリスト
     * @param itemComparator 並び替え用のComparator
     * @param alreadyAscSorted trueの場合は並び替えとセクション行の挿入を行わない
     * @return コンテンツリスト。要素の型はSearchIndexContentsItem。
     */
    public static LinkedList<SearchIndexContentsItem> searchSerialItems(SearchConfig.SearchType currentSearchType, TagSearchItem tagSearchItem, List<SerialsConnectTools.SerialsGetItemInfo> serialsItems,
                                                                        Comparator<SearchIndexContentsItem> itemComparator, boolean alreadyAscSorted) {

        LinkedList<SearchIndexContentsItem> searchIndexItems = new LinkedList<>();
        for(SerialsConnectTools.SerialsGetItemInfo serialItem : serialsItems) {
            // Each series contributes only its latest content, indexed under the series id with
            // the series info attached. The tag item is replaced with null for both the rows and
            // the headers.
            addMatchedItems(currentSearchType, null, serialItem.latestContent, serialItem.seriesId, searchIndexItems, serialItem);
        }
        if (!alreadyAscSorted) {
            // 並び替えてセクションごとにサインを挿入
            insertSectionHeaders(currentSearchType, null, searchIndexItems, itemComparator);
        }
        return searchIndexItems;
    }

    /**
     * Applies the same normalization as the second keyword form in matchesSearch, so keys built
     * here are comparable with that form.
     */
    public static String toSearchKey(String s){
        return com.talbeza.android.util.StringUtils.normalizeKana(s).toLowerCase();
    }

    /**
     * リストを並び替え、セクション行を挿入します。
     * タグ検索の場合は、カテゴリが"01"以外かつサブカテゴリが"1"のときに限りセクション行を挿入します。
     * @param currentSearchType 検索種別
     * @param tagSearchItem タグ検索の条件
     * @param searchIndexItems 処理対象リスト。要素の型はSearchIndexContentsItem。
     * @param itemComparator 並び替え用のComparator
     */
    public static void insertSectionHeaders(SearchConfig.SearchType currentSearchType, TagSearchItem tagSearchItem, LinkedList<SearchIndexContentsItem> searchIndexItems,
                                             Comparator<SearchIndexContentsItem> itemComparator) {

        // 処理対象リストを並び替え
        Collections.sort(searchIndexItems, itemComparator);
        // タグ検索でセクション行が不要な場合は終了
        if (tagSearchItem != null) {
            // With a tag search, headers appear only when sortOrder is not "01" and filter is
            // "1". sortOrder and filter must be non-null. Without a tag search, headers always
            // appear.
            if (tagSearchItem.sortOrder.equals("01")
                    || !tagSearchItem.filter.equals("1")) {
                return;
            }
        }
        // Each item's contentsId2 is compared with that of the last header, so the comparator must
        // place equal values next to each other; equal values that are not adjacent each get their
        // own header. Example: sorted values あ, あ, か become header あ, あ, あ, header か, か.
        String prevReading = null;
        // セクションごとにサインを挿入
        for (int i = 0; i < searchIndexItems.size(); i++) {
            SearchIndexContentsItem item = searchIndexItems.get(i);

            // リスト内の最初の要素か、ひとつ前の要素とキーが一致しなければサインを挿入
            if (prevReading == null || (!item.contentsId2.equals(prevReading))) {
                // Inserting at i shifts the current item to i+1. The i++ below plus the loop's own
                // increment then step past it, so it is not checked again. The separator copies
                // the item's contentsId2, search type, search word and sort title, and carries the
                // item itself.
                searchIndexItems.add(i, new SearchIndexContentsItem(
                        true,  // セパレータアイテム
                        item.contentsId2,
                        0, // serialId
                        item,
                        item.searchType,
                        item.searchWord,
                        item.sortTitle,
                        tagSearchItem,
                        null // serialItem
                ));
                // セパレータアイテムを挿入したので、i++しておく
                i++;
                prevReading = item.contentsId2;
            }
        }
    }
}
