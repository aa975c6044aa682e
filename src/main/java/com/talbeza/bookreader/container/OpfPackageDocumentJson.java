/*
 * Builds an EPUB-style package view (manifest, spine, per-page layout) from one JSON document read
 * fully from a stream. Each top-level JSON object other than the configuration key is taken as
 * per-file metadata and stored in mMetaDataList. The configuration object's "contents" array is
 * then read in order to make manifest items and spine refs; each ref gets layout settings decoded
 * from the integer codes of its file's FixedLayoutSpec. Readers resolve spine refs through
 * FallbackChainIterator, which walks manifest fallbacks and stops on a repeated id. Parse errors
 * are swallowed at each level, so callers get whatever was read before the failure.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.util.PathUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * JSON形式のOPFパッケージドキュメント
 */
public class OpfPackageDocumentJson implements OpfPackageDocumentBase {
    public static final String ACCESS_IRI_PREFIX = "http://www.access-company.com/2012/layout#";
    public static final String DEFAULT_IRI_PREFIX = "http://idpf.org/epub/vocab/package/#";
    public static final String EBPAJ_IRI_PREFIX = "http://www.ebpaj.jp/";
    public static final String RENDITION_IRI_PREFIX = "http://www.idpf.org/vocab/rendition/#";
    public static final String RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";
    public static final String SONY_LAYOUT_IRI_PREFIX = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
    public static final boolean SUPPORT_SONY_EXTENSION = false;
    /**
     * Media type given to manifest items whose content "type" is "pdf"; isSupportType accepts it,
     * so such items stay in the reading order returned by getSpineDefault.
     */
    public static final String MIME_TYPE_PACKED_JSON_PDF = "x-application/x-packedjson+pdf";

    private final Map<String,String> mPrefixes; // key:prefix, value:href
    /**
     * Keys are the decimal strings of each content entry's "index", so an entry with index 3 is
     * stored under "3" and a repeated index replaces the earlier item.
     */
    private final Map<String,OpfItemJson> mManifest; // key:id
    /**
     * Keyed by the top-level JSON key of each metadata object; parseContents looks entries up by a
     * content's "file" value, so the two must match exactly.
     */
    private final Map<String,Meta> mMetaDataList;
    /**
     * Spine refs in the order of the configuration's "contents" array, including refs that
     * getSpineDefault later drops for an unsupported media type.
     */
    private final List<OpfItemRef> mSpine;
    private final Map<String,List<String>> mAccessMetaProperties;
    private String[] mTitles;
    private String[] mCreators;
    private String[] mLanguages;
    private String mEbpajGuide;
    private String mEbpajGuideVersion;
    private OpfItemRef mToc;
    private OpfItemJson mNav;
    private OpfItemJson mRichNav;
    private Date mDefaultDate;
    private String mCoverImagePath;
    private PageProgressionDirection mPageProgressionDirection;
    private ContentScrollDirection mContentScrollDirection;

    private SpreadLayoutSpec.DeviceOrientation mRenditionOrientation;
    private SpreadLayoutSpec.RenditionLayout mRenditionLayout;
    private SpreadLayoutSpec.RenditionSpread mRenditionSpread;
    private SpreadLayoutSpec.AccessScroll mAccessScroll;
    private SpreadLayoutSpec.AccessOrientation mAccessOrientation;

    private SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation;//default orientation for the whole book

    private SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread;//default spread for the whole book

    private boolean mIsSonyLayoutFixedLayout;
    private boolean mIsSonyLayoutOverflowScroll;

    private String mSonyLayoutViewport;

    /**
     * Uses "configuration" as the top-level key that holds contents and book-wide settings; every
     * other top-level object is read as per-file metadata.
     */
    public OpfPackageDocumentJson(final InputStream in) {
        this(in, "configuration");

    }

    /**
     * The whole stream is read and then closed, even when parsing fails. configuration must not be
     * null, since it is compared against every top-level key.
     */
    public OpfPackageDocumentJson(final InputStream in, final String configuration) {
        mPrefixes = new HashMap<>();
        mManifest = new HashMap<>();
        mMetaDataList = new HashMap<>();
        mSpine = new ArrayList<>();
        mAccessMetaProperties = new HashMap<>();

        // Fields get their defaults before any parsing, so a document that fails early still
        // leaves empty arrays and UNDEFINED layouts rather than nulls where the getters expect
        // values.
        mTitles = new String[0];
        mCreators = new String[0];
        mLanguages = new String[0];
        mEbpajGuide = null;
        mEbpajGuideVersion = null;
        mToc = null;
        mNav = null;
        mRichNav = null;
        mCoverImagePath = null;
        mPageProgressionDirection = null;
        mContentScrollDirection = null;
        mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
        mRenditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
        mRenditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
        mAccessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
        mAccessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;
        mSonyLayoutOrientation = mRenditionOrientation;
        // The page spread stays AUTO for the whole object and is passed into every
        // SpreadLayoutSpec built from json metadata.
        mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread.AUTO;
        mIsSonyLayoutFixedLayout = false;
        mIsSonyLayoutOverflowScroll = false;
        mSonyLayoutViewport = null;

        // A null stream fails here with NullPointerException, before the try block, so the
        // constructor throws instead of yielding an empty document.
        Objects.requireNonNull(in);
        try {
            // The stream is read fully and decoded as UTF-8; a read or decoding error is an
            // IOException and lands in the catch below, leaving the defaults set above.
            final String jsonString = new String(ByteStreams.toByteArray(in), "UTF-8");
            final JSONObject jsonObject = new JSONObject(jsonString);
            final JSONArray nameArray = jsonObject.names();
            for(int i = 0, length = nameArray.length(); i < length; i++) {
                final String fileName = nameArray.getString(i);
                // Skips the configuration key while ignoring case, so "Configuration" is also
                // skipped here; parseContents later looks the key up with its exact spelling.
                if(0 != configuration.compareToIgnoreCase(fileName)) {
                    // A top-level value that is not a JSON object yields null and is skipped, so
                    // only object values become metadata.
                    final JSONObject meta = getBookmarkPositionToPage(jsonObject, fileName);
                    if (meta == null) continue;

                    // Each part parser catches its own JSONException, so a bad part leaves that
                    // part empty or null while the file's other parts are still kept.
                    final BookmarkPositionToPage bookmarkPositionToPage = parseBookmarkPositionToPage(meta);
                    final FileLinkInfo fileLinkInfo = parseFileLinkInfo(meta, fileName);
                    final IdToPage idToPage = parseIdToPage(meta);
                    final PageToBookmark pageToBookmark = parsePageToBookmark(meta);
                    final FixedLayoutSpec fixedLayoutSpec = parseFixedLayoutSpec(meta);
                    final boolean isLinear = parseLinear(meta);

                    final Meta metaData = new Meta(bookmarkPositionToPage, fileLinkInfo, idToPage,
                            pageToBookmark, fixedLayoutSpec, isLinear);

                    // Metadata has to be complete before parseContents runs, because each content
                    // entry takes its FileLinkInfo, FixedLayoutSpec and linear flag from this map
                    // by file name.
                    mMetaDataList.put(fileName, metaData);
                }
            }

            //contentsのparse
            parseContents(jsonObject, configuration);
            //PageProgressionDirectionのparse
            parsePageProgressionDirection(jsonObject, configuration);

            // Like the page progression direction, this reads the configuration object by its
            // exact key; either one is left null when its key is missing.
            parseContentScrollDirection(jsonObject, configuration);

        } catch (IOException | JSONException e) {
            // if a parse exception happens, we just use the result so far
        } finally {
            // Closing happens in finally, so the stream is released after a JSON error as well as
            // after success; a failure to close is ignored.
            try {
                in.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /**
     * Holds the layout of the last content entry that had a FixedLayoutSpec, since each decode of
     * that spec overwrites it; it stays UNDEFINED when no entry had one.
     */
    @Override
    public SpreadLayoutSpec.RenditionLayout getGlobalRenditionLayout() {
        return mRenditionLayout;
    }

    /**
     * Nothing in this class assigns the orientation after construction, so this returns the
     * UNDEFINED default set there.
     */
    @Override
    public SpreadLayoutSpec.DeviceOrientation getGlobalRenditionOrientation() {
        return mRenditionOrientation;
    }

    /**
     * Like the orientation, this field keeps the UNDEFINED value set in the constructor.
     */
    @Override
    public SpreadLayoutSpec.RenditionSpread getGlobalRenditionSpread() {
        return mRenditionSpread;
    }

    /**
     * Scans the filtered reading order and walks each ref's fallback chain, comparing hrefs with
     * exact string equality; the first ref with a match wins, and null means none matched. An
     * item's href is its "original-file-path" when present, else its "file".
     */
    public OpfItemRef findItemRefByHref(String hrefString) {
        for (OpfItemRef itemRef : getSpineDefault()) {
            if (findItemByHref(itemRef, hrefString) != null) return itemRef;
        }
        return null;
    }

    @Override
    public Map<String,String> getSupportedPrefixes() {
        return mPrefixes;
    }

    @Override
    public String[] getTitles() {
        return mTitles;
    }
    @Override
    public String[] getCreators() {
        return mCreators;
    }

    @Override
    public Date getDefaultDate() {
        return mDefaultDate;
    }

    @Override
    public String[] getLanguages() {
        return mLanguages;
    }

    @Override
    public String getEbpajGuide() {
        return mEbpajGuide;
    }

    @Override
    public String getEbpajGuideVersion() {
        return mEbpajGuideVersion;
    }

    /** @return ページ送り方向 */
    @Override
    public PageProgressionDirection getPageProgressionDirection(){
        return mPageProgressionDirection;
    }

    @Override
    public @Nullable ContentScrollDirection getContentScrollDirection(){
        return mContentScrollDirection;
    }

    @Override
    public OpfItemRef getToc() {
        return mToc;
    }

    /**
     * Returns the navigation item if one was set; the JSON parsing in this class never assigns it,
     * so after construction this is null.
     */
    @Override
    public OpfItemJson getNavigationDocumentItem() {
        return mNav;
    }

    /**
     * Non-null only when the configuration object has a "rich-navigation-path" string; that item
     * carries only an href, with empty id, media type and fallback.
     */
    @Override
    public OpfItemJson getRichNavigationDocumentItem() { return mRichNav; }

    /**
     * Builds a new list on each call and keeps spine order. A ref is dropped when no item in its
     * fallback chain has a supported media type; for example, a content entry of type "txt" gets
     * media type "" and never appears here.
     */
    public List<OpfItemRef> getSpineDefault() {
        final List<OpfItemRef> readingOrder = new ArrayList<>();
        for (OpfItemRef itemRef : mSpine) {
            if (null == getFallbackItem(itemRef)) continue;
            readingOrder.add(itemRef);
        }
        return readingOrder;
    }

    /**
     * Looks up the ref's own manifest item without following fallbacks, so the result may have an
     * unsupported media type or be null for an unknown id.
     */
    public OpfItemJson getItem(OpfItemRef itemRef) {
        return mManifest.get(itemRef.getIdref());
    }

    @Override
    public OpfItemJson getFallbackItem(final OpfPackageDocumentBase.OpfItemRef itemRef) {
        return getFallbackItem(itemRef.getIdref());
    }

    /**
     * Returns the first item in the chain whose media type isSupportType accepts. It is null when
     * the id is not in the manifest or when no item in the chain has a supported type.
     */
    @Override
    public OpfItemJson getFallbackItem(final String idref) {

        // Items built by parseContents all carry "" as their fallback, and no manifest id is "",
        // so for them the chain holds just the item itself.
        Iterator<OpfItemJson> fallbackChain = getFallbackChain(idref);

        while (fallbackChain.hasNext()) {
            final OpfItemJson item = fallbackChain.next();
            if (isSupportType(item.getMediaType())) {
                return item;
            }
        }

        return null;
    }

    /**
     * Drains the chain and asks whether it ended on a repeated id. The flag is rewritten on every
     * step, so its final value describes the step that stopped the walk; an id missing from the
     * manifest gives false because next() is never called.
     */
    @Override
    public boolean hasCircularFallbackChain(String idref) {
        FallbackChainIterator fallbackChain = new FallbackChainIterator(idref);
        while(fallbackChain.hasNext()) fallbackChain.next();
        return fallbackChain.hasFoundCycle();
    }

    /**
     * @return 指定したキーに対応するAccess用propertyの値のリスト、なければnull
     */
    @Override
    public List<String> getAccessMetaProperties(String itemHref) {
        return mAccessMetaProperties.get(itemHref);
    }

    /**
     * A fresh iterator on each call; it is not shared, so separate walks don't affect each other.
     */
    public Iterator<OpfItemJson> getFallbackChain(String idref) {
        return new FallbackChainIterator(idref);
    }

    /**
     * Takes a media type string despite the parameter name; matching is exact and case-sensitive,
     * so "Image/JPEG" or the empty string "" is not supported.
     */
    private boolean isSupportType(String fileName) {
        return (
            fileName.equals("application/xhtml+xml")
            || fileName.equals("application/x-dtbook+xml")
            || fileName.equals("text/x-oeb1-document")
            || fileName.equals("application/comic")
            || isPackagejsonPdf(fileName)
            || fileName.equals("application/advertisement")
            || isImageType(fileName)
        );
    }

    /**
     * Also used by the item-based layout code to treat images as pre-paginated; only these four
     * exact media types count.
     */
    private boolean isImageType(String fileName) {
        return (
                    fileName.equals("image/jpeg")
                    || fileName.equals("image/png")
                    || fileName.equals("image/gif")
                    || fileName.equals("image/svg+xml")
            );
    }

    private boolean isPackagejsonPdf(String fileName) {
        return (fileName.equals(MIME_TYPE_PACKED_JSON_PDF));
    }

    private boolean isIgnorablePrefixAndUri(String prefix, String uri) {
        // rendition: is the only ignorable prefix
        return !(
                prefix.equals("rendition") &&
                        uri.equals(RENDITION_IRI_PREFIX_IGNORABLE)
        );
    }

    private void parsePrefixes(String prefixes) {
        if (prefixes == null) return;
        Matcher matcher = Pattern.compile("(\\S+): +(\\S+)").matcher(prefixes);
        while (matcher.find()) {
            String prefix = matcher.group(1);
            String uri = matcher.group(2);
            if (!isIgnorablePrefixAndUri(prefix, uri)) continue;
            mPrefixes.put(prefix, uri);
        }
    }

    /**
     * Each entry must be an array of three integers: node number, offset and previous page number.
     * A missing key returns an empty container, and a malformed entry stops the loop while keeping
     * the entries read before it.
     */
    private BookmarkPositionToPage parseBookmarkPositionToPage(JSONObject jsonObj) {
        final BookmarkPositionToPage bookmarkPositionToPage = new BookmarkPositionToPage();

        try {
            final JSONArray bookmarkPositionToPageArray = jsonObj.getJSONArray("BookmarkPositionToPage");

            for(int i = 0, length = bookmarkPositionToPageArray.length(); i < length; i++) {

                final JSONArray bookmarkPositionToPageJson = bookmarkPositionToPageArray.getJSONArray(i);
                final int mNodeNo = bookmarkPositionToPageJson.getInt(0);
                final int mOffset = bookmarkPositionToPageJson.getInt(1);
                final int mPrevPageNo = bookmarkPositionToPageJson.getInt(2);
                final BookmarkPositionToPageItem bookmarkPositionToPageItem = new BookmarkPositionToPageItem(mNodeNo, mOffset, mPrevPageNo);

                bookmarkPositionToPage.addBookmarkPositionToPageItem(bookmarkPositionToPageItem);
            }
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return bookmarkPositionToPage;
    }

    /**
     * The coverId parameter is the metadata file name and is used to resolve link hrefs. The
     * result is null only when "FileLinkInfo" is missing or not an object; a missing "PageCount"
     * becomes 0.
     */
    private FileLinkInfo parseFileLinkInfo(JSONObject jsonObj, String coverId) {
        FileLinkInfo fileLinkInfo = null;

        try {
            final JSONObject fileLinkInfoObject = jsonObj.getJSONObject("FileLinkInfo");

            final int mPageCount = parseInteger(fileLinkInfoObject, "PageCount");
            final PageLinkInfoList pageLinkInfoList = parsePageLinkInfoList(fileLinkInfoObject, coverId);
            fileLinkInfo = new FileLinkInfo(mPageCount, pageLinkInfoList);

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return fileLinkInfo;
    }

    /**
     * An entry whose "Page" object is missing yields null from parsePageLinkInfoItem and is added
     * as is, so the list can hold null entries; a non-object entry stops the loop.
     */
    private PageLinkInfoList parsePageLinkInfoList(JSONObject jsonObj, String fileName) {
        final PageLinkInfoList pageLinkInfoList = new PageLinkInfoList();

        try {
            final JSONArray pageLinkInfoArray = jsonObj.getJSONArray("PageLinkInfoList");

            for(int i = 0, length = pageLinkInfoArray.length(); i < length; i++) {
                pageLinkInfoList.add(parsePageLinkInfoItem(pageLinkInfoArray.getJSONObject(i), fileName));
            }
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return pageLinkInfoList;
    }

    /**
     * Missing rectangles come back null and a missing number becomes 0 or 0.0; only a missing
     * "Page" object makes the whole item null.
     */
    private PageLinkInfoItem parsePageLinkInfoItem(JSONObject jsonObj, String fileName) {
        PageLinkInfoItem pageLinkInfoItem = null;

        try {
            final JSONObject pageObject = jsonObj.getJSONObject("Page");

            final Rectangle contentArea = parseRect(pageObject, "ContentArea");
            final ListItem[] linkList = parseLinkListArray(pageObject, fileName);
            final int no = parseInteger(pageObject, "No");
            final Rectangle rect = parseRect(pageObject, "Rect");
            final double shrink = parseDouble(pageObject, "Shrink");
            final Rectangle size = parseSize(pageObject, "Size");

            pageLinkInfoItem = new PageLinkInfoItem(contentArea, linkList, no, rect, shrink, size);

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return pageLinkInfoItem;
    }

    /**
     * Links that fail to parse or lack an "Href" come back null and are skipped, so the array
     * holds only usable links and is empty, never null, when "LinkList" is missing.
     */
    private ListItem[] parseLinkListArray(JSONObject jsonObj, String fileName) {
        final List<ListItem> list = new ArrayList<>();

        try {
            final JSONArray linkListArray = jsonObj.getJSONArray("LinkList");

            for(int i = 0, length = linkListArray.length(); i < length; i++) {
                final ListItem item = parseListItem(linkListArray.getJSONObject(i), fileName);
                if (item != null) list.add(item);
            }
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return list.toArray(new ListItem[0]);
    }

    /**
     * Returns null instead of throwing for a missing "Link" object, a missing "Href" or a
     * malformed URI, which lets the caller drop just this link.
     */
    private ListItem parseListItem(JSONObject jsonObj, String fileName) {
        try {
            final JSONObject linkObject = jsonObj.getJSONObject("Link");

            final String href = parseString(linkObject, "Href");
            if (href == null) return null;
            final Rectangle rect = parseRect(linkObject, "Rect");
            // resolve the link relative to the file it belongs to
            final URI uri = new URI(null, null, fileName, null, null).resolve(new URI(href)).normalize();

            // The href is resolved against the metadata file's name as a relative path and
            // normalized: with file name "a/b.json" and href "../c.html" the merged path
            // "a/../c.html" normalizes to "c.html".
            return new ListItem(uri, rect);
        } catch (JSONException | URISyntaxException e) {
            return null;
        }
    }

    /**
     * Returns null when the key is missing or not an object; missing coordinates inside it read as
     * 0.
     */
    private Rectangle parseRect(JSONObject jsonObj, String key) {
        Rectangle rectangle = null;

        try {
            final JSONObject rectObject = jsonObj.getJSONObject(key);

            final int height = parseInteger(rectObject, "Height");
            final int width = parseInteger(rectObject, "Width");
            final int x = parseInteger(rectObject, "X");
            final int y = parseInteger(rectObject, "Y");

            // The third and fourth arguments are X+Width and Y+Height, not the size: X=10, Y=20,
            // Width=100, Height=50 gives (10, 20, 110, 70).
            rectangle = new Rectangle(x, y, width + x, height + y);

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return rectangle;
    }

    /**
     * Unlike parseRect, only Width and Height are read, and they go to the two-argument
     * constructor as they are; null when the key is missing.
     */
    private Rectangle parseSize(JSONObject jsonObj, String key) {
        Rectangle rectangle = null;

        try {
            final JSONObject sizeObject = jsonObj.getJSONObject(key);

            final int height = parseInteger(sizeObject, "Height");
            final int width = parseInteger(sizeObject, "Width");

            rectangle = new Rectangle(width, height);

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return rectangle;
    }

    private IdToPage parseIdToPage(JSONObject jsonObj) {
        // nyi
        IdToPage idToPage = null;

        try {
            final JSONObject idToPageObject = jsonObj.getJSONObject("IdToPage");
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return idToPage;
    }

    /**
     * Each entry is read by parsePageToBookmarkItem, which returns null for a malformed array, and
     * that null is still added; an entry that is not an array stops the loop.
     */
    private PageToBookmark parsePageToBookmark(JSONObject jsonObj) {
        final PageToBookmark pageToBookmark = new PageToBookmark();

        try {
            final JSONArray pageToBookmarkArray = jsonObj.getJSONArray("PageToBookmark");

            for(int i = 0, length = pageToBookmarkArray.length(); i < length; i++) {

                final JSONArray pageToBookmarkJson = pageToBookmarkArray.getJSONArray(i);
                final PageToBookmarkItem pageToBookmarkItem = parsePageToBookmarkItem(pageToBookmarkJson);

                pageToBookmark.add(pageToBookmarkItem);
            }
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return pageToBookmark;
    }

    /**
     * Expects a node id, an offset and a bookmark string in positions 0 to 2; any missing or
     * wrongly typed value makes the whole item null.
     */
    private PageToBookmarkItem parsePageToBookmarkItem(JSONArray jsonArray) {
        PageToBookmarkItem pageToBookmarkItem = null;

        try{
            final int mNodeId = jsonArray.getInt(0);
            final int mOffset = jsonArray.getInt(1);
            final String mBookmarkString = jsonArray.getString(2);

            pageToBookmarkItem = new PageToBookmarkItem(mNodeId, mOffset, mBookmarkString);

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return pageToBookmarkItem;
    }

    /**
     * Null only when "FixedLayoutSpec" is missing, and then the file's spine ref gets no
     * SpreadLayoutSpec. A present object with missing fields yields zeros, and those decode as
     * described in the per-field mappings below (for example, orientation 0 means LANDSCAPE).
     */
    private FixedLayoutSpec parseFixedLayoutSpec(JSONObject jsonObj) {
        FixedLayoutSpec fixedLayoutSpec = null;

        try {
            final JSONObject fixedLayoutSpecObject = jsonObj.getJSONObject("FixedLayoutSpec");

            final int mPageSide = parseInteger(fixedLayoutSpecObject, "PageSide");
            final int mRenditionLayout = parseInteger(fixedLayoutSpecObject, "RenditionLayout");
            final int mDeviceOrientation = parseInteger(fixedLayoutSpecObject, "DeviceOrientation");
            final int mRenditionSpread = parseInteger(fixedLayoutSpecObject, "RenditionSpread");
            final int mAccessOrientation = parseInteger(fixedLayoutSpecObject, "AccessOrientation");
            final int mAccessScroll = parseInteger(fixedLayoutSpecObject, "AccessScroll");

            fixedLayoutSpec = new FixedLayoutSpec(mPageSide, mRenditionLayout, mDeviceOrientation, mRenditionSpread, mAccessOrientation, mAccessScroll);

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return fixedLayoutSpec;
    }

    /**
     * 最初のspineIndexを取り出す。
     * @return 最初のspine index, 見つからなければsping index=0
     */
    public static int getStartSpineIndex(List<OpfItemRef> spine) {
        int index = 0;
        // Returns the position of the first linear ref, or 0 when there is none: for linear flags
        // [false, false, true] the result is 2, and for [false, false] it is 0.
        for (OpfItemRef itemRef : spine) {
            if(itemRef.getIsLinear()){
                return index;
            }
            index++;
        }
        return 0;
    }

    /**
     * Walks the whole fallback chain, not just the ref's own item, so a ref matches when any item
     * in its chain has this href.
     */
    private OpfItemJson findItemByHref(OpfItemRef itemRef, String href) {
        Iterator<OpfItemJson> fallbackChain = new FallbackChainIterator(itemRef.getIdref());

        while (fallbackChain.hasNext()) {

            final OpfItemJson item = fallbackChain.next();
            if (item.getHref().equals(href)) return item;

        }

        return null;
    }

    /**
     * A missing or non-numeric "Linear" leaves the default 1, so files are linear unless they say
     * 0; any nonzero value, such as 2, also counts as linear.
     */
    private boolean parseLinear(JSONObject jsonObj) {
        int linear = 1;

        try {
            linear = jsonObj.getInt("Linear");
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return 0 != linear;
    }

    /**
     * Reads the configuration object, creates the rich navigation item if any, then turns each
     * "contents" entry into a manifest item and a spine ref. A missing configuration or "contents"
     * leaves the manifest and spine empty; a non-object entry stops the loop and keeps the entries
     * already added.
     */
    private void parseContents(JSONObject jsonObj, String configuration) {
        try {
            final JSONObject contentsObject = jsonObj.getJSONObject(configuration);

            try {

                // Kept in its own try so that a missing "rich-navigation-path" does not stop the
                // contents from being read.
                final String richNavPathString = contentsObject.getString("rich-navigation-path");
                mRichNav = new OpfItemJson("", "", richNavPathString, "", null, null);

            } catch (JSONException e) {
                // if a parse exception happens, we just use the result so far
            }

            final JSONArray contentsJson = contentsObject.getJSONArray("contents");

            for(int i = 0, length = contentsJson.length(); i < length; i++) {
                final JSONObject contentObject = contentsJson.getJSONObject(i);

                final String file = parseString(contentObject, "file");
                // A missing "index" reads as 0, so several entries without one share id "0"; the
                // later item replaces the earlier in the manifest while each still adds a spine
                // ref.
                final int index = parseInteger(contentObject, "index");
                final String originalFilePath = parseString(contentObject, "original-file-path");
                final String type = parseString(contentObject, "type");
                final String fallbackType = parseString(contentObject, "fallback-type");

                final String id = Integer.toString(index);
                // The href prefers "original-file-path", but the metadata lookup below uses
                // "file", so the two can differ for one entry.
                final String href = originalFilePath != null ? originalFilePath : file;

                // The content type maps case-insensitively: "jpeg" and "bmp" become
                // "application/comic", "pdf" becomes the packed JSON PDF type, and anything else
                // gets "", which no support check accepts.
                String mediaType = "";
                if ("jpeg".equalsIgnoreCase(type) || "bmp".equalsIgnoreCase(type)) {
                    mediaType = "application/comic";
                } else if ("pdf".equalsIgnoreCase(type)) {
                    mediaType = MIME_TYPE_PACKED_JSON_PDF;
                }

                // A null "file" or a name with no metadata object gives no meta, so the item has
                // no link info, a null layout spec and stays linear.
                final Meta meta = mMetaDataList.get(file);
                final FileLinkInfo fileLinkInfo = meta != null ? meta.mFileLinkInfo : null;

                // The fallback is "" for every item, so each fallback chain built from these items
                // holds one item.
                final OpfItemJson opfItemJson = new OpfItemJson(id, mediaType, href, "", fileLinkInfo, fallbackType);
                mManifest.put(id, opfItemJson);

                // The layout spec stays null unless the file's metadata has a FixedLayoutSpec;
                // building it also updates mRenditionLayout as a side effect.
                SpreadLayoutSpec spreadLayoutSpec = null;
                boolean isLinear = true;
                if(meta != null) {
                    if(meta.mFixedLayoutSpec != null) {
                        spreadLayoutSpec = createSpreadLayoutSpec(opfItemJson, meta);
                    }
                    isLinear = meta.mIsLinear;
                }
                // The id and idref are the same index string, so a spine ref resolves straight to
                // the manifest item made in this iteration (or its replacement for a repeated
                // index).
                final OpfItemRef itemRef = new OpfItemRef(id, id, isLinear, spreadLayoutSpec);
                mSpine.add(itemRef);
            }
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }
    }

    /**
     * The coverId parameter is the configuration key. Only the exact lowercase strings "ltr" and
     * "rtl" are recognized; anything else, or a missing key, leaves the direction null.
     */
    private void parsePageProgressionDirection(JSONObject jsonObj, String coverId) {
        try {
            final JSONObject contentObject = jsonObj.getJSONObject(coverId);
            final String pageProgressionDirectionString = contentObject.getString("page-progression-direction");

            if(pageProgressionDirectionString.equals("ltr")) {
                mPageProgressionDirection = PageProgressionDirection.LEFT_TO_RIGHT;
            } else if(pageProgressionDirectionString.equals("rtl")) {
                mPageProgressionDirection = PageProgressionDirection.RIGHT_TO_LEFT;
            }

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }
    }

    /**
     * Only the exact value "ttb" sets a direction; other values and a missing key leave it null,
     * which the getter allows.
     */
    private void parseContentScrollDirection(JSONObject jsonObj, String coverId) {
        try {
            final JSONObject contentObject = jsonObj.getJSONObject(coverId);
            final String contentScrollDirectionString = contentObject.getString("scroll-direction");

            if(contentScrollDirectionString.equals("ttb")) {
                mContentScrollDirection = ContentScrollDirection.TOP_TO_BOTTOM;
            }

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }
    }

    /**
     * Returns the object stored under the given top-level key, or null when that value is not a
     * JSON object.
     */
    private JSONObject getBookmarkPositionToPage(JSONObject bookmarkPositionToPageObj, String fileName) {
        JSONObject metadata = null;

        try {
            metadata = bookmarkPositionToPageObj.getJSONObject(fileName);
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return metadata;
    }

    /**
     * Returns 0 for a missing member or one that cannot be read as an int, so callers cannot tell
     * a stored 0 from a missing value.
     */
    private int parseInteger(final JSONObject bookmarkPositionToPageObj, final String member) {
        int value = 0;

        try {
            value = bookmarkPositionToPageObj.getInt(member);
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return value;
    }

    private boolean parseBoolean(final JSONObject bookmarkPositionToPageObj, final String member) {
        boolean value = false;

        try {
            value = bookmarkPositionToPageObj.getBoolean(member);
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return value;
    }

    /**
     * Returns null for a missing key, which callers use as the signal that a value is absent.
     */
    private String parseString(final JSONObject targetObj, final String key) {
        String value = null;

        try {
            value = targetObj.getString(key);
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return value;
    }

    /**
     * Returns 0.0 for a missing or unreadable value, matching how parseInteger falls back to 0.
     */
    private double parseDouble(final JSONObject targetObj, final String key) {
        double value = 0.0;

        try {
            value = targetObj.getDouble(key);
        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        return value;
    }

    private String[] parseStringArray(final JSONObject targetObj, final String key) {

        final List<String> list = new ArrayList<>();

        try {

            final JSONArray array = targetObj.getJSONArray(key);

            for(int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }

        } catch (JSONException e) {
            // if a parse exception happens, we just use the result so far
        }

        final String[] value = new String[list.size()];
        list.toArray(value);

        return value;
    }

    /**
     * 対応する書式のいずれかで日付文字列をparseする。
     * @return parseできなければnull
     */
    private Date parseDataString(String dateString) {
        for (DateFormat format : OpfPackageDocumentBase.DATE_FORMATS) {
            try {
                return format.parse(dateString);
            } catch (ParseException e) {
                // try the next format
            }
        }
        return null;
    }

    /**
     * propertiesの中から「propertyName-」で始まるpropertyを探し、その後ろの値を返す。
     * 該当するpropertyがなければnull
     * @param propertyName propertyのIRI
     * @param properties 空白区切りのpropertyリスト
     */
    private String getValueFromItemrefProperties(String propertyName, String properties) {
        String prefix = propertyName + "-";
        if (properties == null) return null;
        for (String prop : properties.split("\\s+")) {
            String iri = expandPropertyToIri(prop);
            if (iri != null && iri.startsWith(prefix))
                return iri.substring(prefix.length());
        }
        return null;
    }

    private boolean containedInList(String iri, String properties) {
        if (properties != null) {
            for (String prop : properties.split("\\s+")) {
                String expanded = expandPropertyToIri(prop);
                if (expanded != null && expanded.contentEquals(iri)) return true;
            }
        }
        return false;
    }

    private String expandPropertyToIri(String prop) {
        String iriPrefix = extractIriFromProperty(prop);
        if (iriPrefix == null) return null;
        String reference = extractReferenceFromProperty(prop);
        return PathUtils2.concat(iriPrefix, reference);
    }

    private String extractIriFromProperty(String prop) {
        int index = prop.indexOf(':');
        if (index < 0) return DEFAULT_IRI_PREFIX;
        String prefix = prop.substring(0, index);
        String iriPrefix = mPrefixes.get(prefix);
        if (iriPrefix == null) return null;
        return iriPrefix;
    }

    private String extractReferenceFromProperty(String prop) {
        int index = prop.indexOf(':');
        if (index < 0) return prop;
        return prop.substring(index + 1);
    }

    private SpreadLayoutSpec.PageSide getPageSideFromProperties(String properties) {
        if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", properties)) {
            return SpreadLayoutSpec.PageSide.LEFT;
        }
        if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", properties)) {
            return SpreadLayoutSpec.PageSide.RIGHT;
        }
        if (containedInList(RENDITION_IRI_PREFIX + "page-spread-center", properties)) {
            return SpreadLayoutSpec.PageSide.CENTER;
        }
        return SpreadLayoutSpec.PageSide.DEFAULT;
    }

    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(String properties) {
        SpreadLayoutSpec.DeviceOrientation orientation = SpreadLayoutSpec.DeviceOrientation.convert(
                getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties));
        if (orientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) return orientation;
        if (mRenditionOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) return mRenditionOrientation;
        if (mSonyLayoutOrientation != SpreadLayoutSpec.DeviceOrientation.UNDEFINED) return mSonyLayoutOrientation;
        return SpreadLayoutSpec.DeviceOrientation.BOTH;
    }

    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(String properties,
            SpreadLayoutSpec.RenditionLayout defaultRenditionLayout) {
        SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.convert(
                getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties));
        if (renditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) return renditionLayout;
        if (mRenditionLayout != SpreadLayoutSpec.RenditionLayout.UNDEFINED) return mRenditionLayout;
        return defaultRenditionLayout;
    }

    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(String properties,
            SpreadLayoutSpec.RenditionSpread defaultRenditionSpread) {
        SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.convert(
                getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties));
        if (renditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) return renditionSpread;
        if (mRenditionSpread != SpreadLayoutSpec.RenditionSpread.UNDEFINED) return mRenditionSpread;
        return defaultRenditionSpread;
    }

    private SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(String properties,
            SpreadLayoutSpec.AccessScroll defaultAccessScroll) {
        SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.convert(
                getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "scroll", properties));
        if (accessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) return accessScroll;
        if (mAccessScroll != SpreadLayoutSpec.AccessScroll.UNDEFINED) return mAccessScroll;
        return defaultAccessScroll;
    }

    private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(String properties,
            SpreadLayoutSpec.AccessOrientation defaultAccessOrientation) {
        SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.convert(
                getValueFromItemrefProperties(ACCESS_IRI_PREFIX + "orientation", properties));
        if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) return accessOrientation;
        if (accessOrientation != SpreadLayoutSpec.AccessOrientation.UNDEFINED) return mAccessOrientation;
        return defaultAccessOrientation;
    }

    private SpreadLayoutSpec createSpreadLayoutSpec(String properties, OpfItemJson item,
            ViewportProperties viewportProperties) {
        if (mIsSonyLayoutOverflowScroll) {
            return createDefaultSpreadLayoutSpec(properties, viewportProperties,
                    SpreadLayoutSpec.RenditionLayout.PREPAGINATED, SpreadLayoutSpec.RenditionSpread.NONE,
                    SpreadLayoutSpec.AccessScroll.BOTH, SpreadLayoutSpec.AccessOrientation.BOTH);
        }

        SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
        SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
        SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
        SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;

        if (viewportProperties != null
                && (viewportProperties.getWidth() > 0.0 || viewportProperties.getHeight() > 0.0)) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        } else if (item != null
                && (isImageType(item.getMediaType()) || isPackagejsonPdf(item.getMediaType()))) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        } else if (mIsSonyLayoutFixedLayout) {
            renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        }

        switch (mSonyLayoutPageSpread) {
            case FULL:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
            case DOUBLE:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            default:
                break;
        }

        return createDefaultSpreadLayoutSpec(properties, viewportProperties, renditionLayout, renditionSpread,
                accessScroll, accessOrientation);
    }

    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(final String properties,
            final ViewportProperties viewportProperties,
            final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout,
            final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread,
            final SpreadLayoutSpec.AccessScroll defaultAccessScroll,
            final SpreadLayoutSpec.AccessOrientation defaultAccessOrientation) {
        SpreadLayoutSpec.PageSide pageSide = getPageSideFromProperties(properties);
        SpreadLayoutSpec.DeviceOrientation renditionOrientation = getOrientationFromProperties(properties);
        SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromProperties(properties, defaultRenditionLayout);
        SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromProperties(properties, defaultRenditionSpread);
        SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromProperties(properties, defaultAccessScroll);
        SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultAccessOrientation);

        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, renditionOrientation, viewportProperties,
                renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout
        );
    }

    private SpreadLayoutSpec createSpreadLayoutSpec(OpfItemJson item, Meta meta) {
        // Defaults for json items; each page's FixedLayoutSpec overrides them.
        SpreadLayoutSpec.RenditionLayout renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
        SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
        SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
        SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;
        // No viewport is passed, so specs built from json metadata always have a null viewport.
        return createDefaultSpreadLayoutSpec(meta, renditionLayout, renditionSpread, accessScroll, accessOrientation, null);
    }

    /**
     * The caller must ensure meta.mFixedLayoutSpec is non-null; parseContents calls this only
     * after checking it.
     */
    private SpreadLayoutSpec createDefaultSpreadLayoutSpec(final Meta meta,
            final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout,
            final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread,
            final SpreadLayoutSpec.AccessScroll defaultAccessScroll,
            final SpreadLayoutSpec.AccessOrientation defaultAccessOrientation,
            final ViewportProperties viewportProperties) {
        final FixedLayoutSpec fixedLayoutSpec = meta.mFixedLayoutSpec;

        SpreadLayoutSpec.PageSide pageSide = SpreadLayoutSpec.PageSide.DEFAULT;
        // Page side codes: 1 is LEFT, 2 is RIGHT, 3 is CENTER, and 0 or any other value is
        // DEFAULT.
        switch (fixedLayoutSpec.mPageSide) {
            case 1:
                pageSide = SpreadLayoutSpec.PageSide.LEFT;
                break;
            case 2:
                pageSide = SpreadLayoutSpec.PageSide.RIGHT;
                break;
            case 3:
                pageSide = SpreadLayoutSpec.PageSide.CENTER;
                break;
            case 0:
            default:
                break;
        }

        SpreadLayoutSpec.DeviceOrientation renditionOrientation = getOrientationFromProperties(meta);
        // This call overwrites mRenditionLayout, and it runs before the constructor call below, so
        // the global layout argument passed there equals this page's own layout.
        SpreadLayoutSpec.RenditionLayout renditionLayout = getRenditionLayoutFromProperties(meta, defaultRenditionLayout);
        SpreadLayoutSpec.RenditionSpread renditionSpread = getRenditionSpreadFromProperties(meta, defaultRenditionSpread);
        SpreadLayoutSpec.AccessScroll accessScroll = getAccessScrollFromProperties(meta, defaultAccessScroll);
        SpreadLayoutSpec.AccessOrientation accessOrientation = getAccessOrientationFromProperties(meta, defaultAccessOrientation);

        return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, renditionOrientation, viewportProperties,
                renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout
        );
    }

    /**
     * Orientation codes: 1 is PORTRAIT, 0 is LANDSCAPE, 2 is BOTH, and any other value is
     * UNDEFINED. Because a missing field reads as 0, a spec without "DeviceOrientation" decodes as
     * LANDSCAPE.
     */
    private SpreadLayoutSpec.DeviceOrientation getOrientationFromProperties(final Meta meta) {
        SpreadLayoutSpec.DeviceOrientation renditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
        switch (meta.mFixedLayoutSpec.mDeviceOrientation) {
            case 1:
                renditionOrientation = SpreadLayoutSpec.DeviceOrientation.PORTRAIT;
                break;
            case 0:
                renditionOrientation = SpreadLayoutSpec.DeviceOrientation.LANDSCAPE;
                break;
            case 2:
                renditionOrientation = SpreadLayoutSpec.DeviceOrientation.BOTH;
                break;
        }

        return renditionOrientation;
    }

    private SpreadLayoutSpec.RenditionLayout getRenditionLayoutFromProperties(final Meta meta,
            final SpreadLayoutSpec.RenditionLayout defaultRenditionLayout) {
        SpreadLayoutSpec.RenditionLayout renditionLayout = defaultRenditionLayout;
        // Layout codes: 2 is PREPAGINATED, 1 is REFLOWABLE, 0 is UNDEFINED, and any other value
        // keeps the default passed in (PREPAGINATED from createSpreadLayoutSpec).
        switch (meta.mFixedLayoutSpec.mRenditionLayout) {
            case 2:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.PREPAGINATED;
                break;
            case 1:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.REFLOWABLE;
                break;
            case 0:
                renditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
                break;
        }

        // the last page's layout becomes the global one
        mRenditionLayout = renditionLayout;
        return renditionLayout;
    }

    private SpreadLayoutSpec.RenditionSpread getRenditionSpreadFromProperties(final Meta meta,
            final SpreadLayoutSpec.RenditionSpread defaultRenditionSpread) {
        SpreadLayoutSpec.RenditionSpread renditionSpread = defaultRenditionSpread;
        // Spread codes: 1 NONE, 2 PORTRAIT, 3 LANDSCAPE, 4 BOTH, 5 AUTO; 0 and other values keep
        // the default. For example, code 7 keeps AUTO from createSpreadLayoutSpec.
        switch (meta.mFixedLayoutSpec.mRenditionSpread) {
            case 5:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.AUTO;
                break;
            case 3:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.LANDSCAPE;
                break;
            case 2:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.PORTRAIT;
                break;
            case 4:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.BOTH;
                break;
            case 1:
                renditionSpread = SpreadLayoutSpec.RenditionSpread.NONE;
                break;
        }

        return renditionSpread;
    }

    private SpreadLayoutSpec.AccessScroll getAccessScrollFromProperties(final Meta meta,
            final SpreadLayoutSpec.AccessScroll defaultAccessScroll) {
        SpreadLayoutSpec.AccessScroll accessScroll = defaultAccessScroll;
        // Scroll codes: 1 NONE, 2 HORIZONTAL, 3 VERTICAL, 4 BOTH; 0 and other values keep the
        // default passed in.
        switch (meta.mFixedLayoutSpec.mAccessScroll) {
            case 4:
                accessScroll = SpreadLayoutSpec.AccessScroll.BOTH;
                break;
            case 2:
                accessScroll = SpreadLayoutSpec.AccessScroll.HORIZONTAL;
                break;
            case 1:
                accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
                break;
            case 3:
                accessScroll = SpreadLayoutSpec.AccessScroll.VERTICAL;
                break;
        }

        return accessScroll;
    }

    private SpreadLayoutSpec.AccessOrientation getAccessOrientationFromProperties(final Meta meta,
            final SpreadLayoutSpec.AccessOrientation defaultAccessOrientation) {
        SpreadLayoutSpec.AccessOrientation accessOrientation = defaultAccessOrientation;
        // Access orientation codes: 1 BOTH, 2 LANDSCAPE, 3 PORTRAIT; 0 and other values keep the
        // default, so code 0 gives BOTH from createSpreadLayoutSpec.
        switch (meta.mFixedLayoutSpec.mAccessOrientation) {
            case 2:
                accessOrientation = SpreadLayoutSpec.AccessOrientation.LANDSCAPE;
                break;
            case 1:
                accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;
                break;
            case 3:
                accessOrientation = SpreadLayoutSpec.AccessOrientation.PORTRAIT;
                break;
        }

        return accessOrientation;
    }

    /**
     * One page-to-bookmark entry read from a three-element JSON array: node id, offset and
     * bookmark string.
     */
    public static class PageToBookmarkItem {
        private final int mNodeId;
        private final int mOffset;
        private final String mBookmarkString;

        public PageToBookmarkItem(int nodeId, int offset, String bookmarkString) {
            this.mNodeId = nodeId;
            this.mOffset = offset;
            this.mBookmarkString = bookmarkString;
        }
    }

    /**
     * One bookmark-position entry read from a three-element JSON array: node number, offset and
     * previous page number.
     */
    public static class BookmarkPositionToPageItem {
        private final int mNodeNo;
        private final int mOffset;
        private final int mPrevPageNo;

        public BookmarkPositionToPageItem(int nodeNo, int offset, int prevPageNo) {
            this.mNodeNo = nodeNo;
            this.mOffset = offset;
            this.mPrevPageNo = prevPageNo;
        }
    }

    /**
     * Holds entries in JSON array order; parseBookmarkPositionToPage returns an empty instance
     * when the key is missing.
     */
    public static class BookmarkPositionToPage {
        private final ArrayList<BookmarkPositionToPageItem> mBookmarkPositionToPageArray
                = new ArrayList<BookmarkPositionToPageItem>();

        public BookmarkPositionToPage() {}

        public void addBookmarkPositionToPageItem(BookmarkPositionToPageItem item) {
            mBookmarkPositionToPageArray.add(item);
        }
    }

    public static class ImageRef {
        private static String sOriginalFilePath;
        private static Rectangle sRect;

        public ImageRef(final String originalFilePath, Rectangle rect) {
            sOriginalFilePath = originalFilePath;
            sRect = rect;
        }
    }

    /**
     * Pairs an href string with a rectangle; the link parsing in this class produces ListItem
     * instead.
     */
    public static class LinkInfo {
        private final String mHref;
        private final Rectangle mRect;

        public LinkInfo(final String href, final Rectangle rectangle) {
            this.mHref = href;
            this.mRect = rectangle;
        }
    }

    /**
     * A growable list of ImageRef entries kept in insertion order.
     */
    public static class ImageRefs {
        private final ArrayList<ImageRef> mImageRefs;

        public ImageRefs() {
            this.mImageRefs = new ArrayList<ImageRef>();
        }

        public void add(final ImageRef imageRef){
            mImageRefs.add(imageRef);
        }
    }

    /**
     * Bundles one link with its page number, rectangle, mShirink value and size; the shrink here
     * is an int.
     */
    public static class LinkListItem {
        private final LinkInfo mLink;
        private final int mNo;
        private final Rectangle mRect;
        private final int mShirink;
        private final Rectangle mSize;

        public LinkListItem(final LinkInfo link, final int no,
                            final Rectangle rectangle,
                            final int shirink,
                            final Rectangle size) {
            this.mLink = link;
            this.mNo = no;
            this.mRect = rectangle;
            this.mShirink = shirink;
            this.mSize = size;
        }
    }

    public static class PageLinkInfo {
        private final ArrayList<ImageRef> mImageRefs;
        private final ArrayList<LinkListItem> mLinkList;

        public PageLinkInfo(){
            this.mImageRefs = new ArrayList<ImageRef>();
            this.mLinkList = new ArrayList<LinkListItem>();
        }

    }

    /**
     * The list is public and returned by reference, so callers can change it; entries can be null
     * when a page had no "Page" object.
     */
    public static class PageLinkInfoList {
        public final ArrayList<PageLinkInfoItem> mPageLinkInfoList;

        public PageLinkInfoList() {
            mPageLinkInfoList = new ArrayList<PageLinkInfoItem>();
        }

        public void add(PageLinkInfoItem pageLinkInfoItem) {
            mPageLinkInfoList.add(pageLinkInfoItem);

        }

        public ArrayList<PageLinkInfoItem> getPageLinkInfoList() {
            return mPageLinkInfoList;
        }
    }

    /**
     * One page's link data: content area, links, page number, rectangle, mShirink as a double, and
     * size. Any rectangle can be null when its JSON key was missing.
     */
    public static class PageLinkInfoItem{
        private final Rectangle mContentArea;
        private final ListItem[] mLinkList;
        private final int mNo;
        private final Rectangle mRect;
        private final double mShirink;
        private final Rectangle mSize;

        public PageLinkInfoItem(final Rectangle contentArea, final ListItem[] linkList,
                                final int no, final Rectangle rectangle, final double shirink, final Rectangle size) {
            this.mContentArea = contentArea;
            this.mLinkList = linkList;
            this.mNo = no;
            this.mRect = rectangle;
            this.mShirink = shirink;
            this.mSize = size;
        }

        public Rectangle getContentArea() { return mContentArea; }
        /**
         * Collects the rectangles of this page's links in order and skips links whose rectangle is
         * null; the result is an empty array when there are no links.
         */
        public Rectangle[] getLinkList() {
            if(mLinkList == null) {
                return null;
            }

            final List<Rectangle> rectangleList = new ArrayList<>();
            for(ListItem item : mLinkList) {

                Rectangle rectangle = item.getRect();

                if(rectangle != null) {
                    rectangleList.add(rectangle);
                }
            }

            Rectangle[] ret = new Rectangle[0];
            ret = rectangleList.toArray(ret);

            return ret;
        }

        @NonNull
        public ListItem[] getListItems() { return mLinkList; }

        /**
         * Returns the rectangle of the first link whose rectangle contains the point, or null when
         * no link contains it; links are tested in JSON order, so the earliest one wins where
         * rectangles overlap.
         */
        public Rectangle getRect(final int x, final int y) {
            Rectangle rest = null;

            for(ListItem item : mLinkList) {

                if (item.isTarget(x, y)) {
                    rest = item.getRect();
                    break;
                }
            }

            return rest;
        }

        public Rectangle getSize() { return mSize; }

        /**
         * Same hit test as getRect(int, int), but returns the link's resolved URI; null when the
         * point hits no link.
         */
        public java.net.URI getUri(final int x, final int y) {
            java.net.URI rest = null;

            for(ListItem item : mLinkList) {

                if (item.isTarget(x, y)) {
                    rest = item.getUri();
                    break;
                }
            }

            return rest;
        }
        public Rectangle getRect() { return mRect; }
    }

    /**
     * A link whose URI is already resolved against its metadata file and normalized, with its hit
     * rectangle.
     */
    public static class ListItem{
        private final URI mUri;
        private final Rectangle mRect;

        public ListItem(final URI uri, final Rectangle rectangle) {
            this.mUri = uri;
            this.mRect = rectangle;
        }

        public Rectangle getRect() {
            return mRect;
        }
        public URI getUri() {
            return mUri;
        }

        /**
         * Hit testing uses the rectangle's own contains method, which needs the rectangle to be
         * non-null.
         */
        public boolean isTarget(final int x, final int y){
            return mRect.contains(x, y);
        }
    }

    /**
     * Holds entries in JSON array order; entries can be null when a JSON array was malformed.
     */
    public static class PageToBookmark {
        private final ArrayList<PageToBookmarkItem> mPageToBookmark;

        public PageToBookmark() {
            mPageToBookmark = new ArrayList<PageToBookmarkItem>();
        }

        public void add(PageToBookmarkItem item) {
            mPageToBookmark.add(item);
        }
    }

    public static class IdToPage {

    }

    /**
     * Page count and per-page link data for one file; the same instance is handed to that file's
     * manifest item.
     */
    public static class FileLinkInfo {
        private final int mPageCount;
        private final PageLinkInfoList mPageLinkInfoList;

        public FileLinkInfo(final int pageCount, final PageLinkInfoList pageLinkInfoList) {
            this.mPageCount = pageCount;
            this.mPageLinkInfoList = pageLinkInfoList;
        }

        public PageLinkInfoList getPageLinkInfoList() { return mPageLinkInfoList; }
    }

    /**
     * Raw integer codes copied from JSON; the decoding methods above turn them into
     * SpreadLayoutSpec values, and a missing field is stored as 0.
     */
    public static class FixedLayoutSpec {
        private final int mPageSide;
        private final int mRenditionLayout;
        private final int mDeviceOrientation;
        private final int mRenditionSpread;
        private final int mAccessOrientation;
        private final int mAccessScroll;

        public FixedLayoutSpec(final int pageSide, final int renditionLayout, final int deviceOrientation,
            final int renditionSpread, final int accessOrientation, final int accessScroll) {

            this.mPageSide = pageSide;
            this.mRenditionLayout = renditionLayout;
            this.mDeviceOrientation = deviceOrientation;
            this.mRenditionSpread = renditionSpread;
            this.mAccessOrientation = accessOrientation;
            this.mAccessScroll = accessScroll;
        }
    }

    /**
     * An inner class, so it needs an enclosing instance; one is made per metadata object in the
     * constructor. Any of its parts can be null when the JSON lacked it.
     */
    public class Meta {
        public BookmarkPositionToPage mBookmarkPositionToPage;
        public FileLinkInfo mFileLinkInfo;
        public IdToPage mIdToPage;
        public PageToBookmark mPageToBookmark;
        public FixedLayoutSpec mFixedLayoutSpec;
        public boolean mIsLinear;

        public Meta(final BookmarkPositionToPage bookmarkPositionToPage, final FileLinkInfo fileLinkInfo,
                    final IdToPage idToPage, final PageToBookmark pageToBookmark, final FixedLayoutSpec fixedLayoutSpec,
                    final boolean isLinear) {
            mBookmarkPositionToPage = bookmarkPositionToPage;
            mFileLinkInfo = fileLinkInfo;
            mIdToPage = idToPage;
            mPageToBookmark = pageToBookmark;
            mFixedLayoutSpec = fixedLayoutSpec;
            mIsLinear = isLinear;
        }
    }

    /**
     * A manifest entry built from one content entry. mFallback names another manifest id for
     * FallbackChainIterator, and mFallbackType holds the raw "fallback-type" string, which can be
     * null.
     */
    public static class OpfItemJson implements OpfItem {
        private final String mId;
        private final String mMediaType;
        private final String mHref;
        private final String mFallback;
        private FileLinkInfo mFileLinkInfo;
        private final String mFallbackType;

        public OpfItemJson(final String id, final String mediaType, final String href,
                              final String fallback, final FileLinkInfo fileLinkInfo, final String fallbackType) {
            mId = id;
            mMediaType = mediaType;
            mHref = href;
            mFallback = fallback;
            mFileLinkInfo = fileLinkInfo;
            mFallbackType = fallbackType;
        }

        @Override public String getId() { return mId; }
        @Override public String getMediaType() { return mMediaType; }
        @Override public String getHref() { return mHref; }
        @Override public String getFallback() { return mFallback; }
        public FileLinkInfo getFileLinkInfo() { return mFileLinkInfo; }
        public String getFallbackType() { return mFallbackType; }
    }

    /**
     * A spine entry whose idref points into mManifest. The layout spec can be null for entries
     * built by parseContents without fixed-layout metadata.
     */
    public static class OpfItemRef implements OpfPackageDocumentBase.OpfItemRef {
        private final String mId;
        private final String mIdref;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;

        /**
         * Refs made this way are non-linear and get SpreadLayoutSpec.DEFAULT, unlike
         * parseContents, which defaults to linear.
         */
        public OpfItemRef(final String id, final String idref) {
            this(id, idref, false);
        }

        public OpfItemRef(final String id, final String idref, final boolean isLinear) {
            this(id, idref, isLinear, SpreadLayoutSpec.DEFAULT);
        }

        public OpfItemRef(final String id, final String idref, final boolean isLinear,
            final SpreadLayoutSpec spreadLayoutSpec) {

            this.mId = id;
            this.mIdref = idref;
            this.mIsLinear = isLinear;
            this.mSpreadLayoutSpec = spreadLayoutSpec;
        }

        @Override public String getId() { return mId; }
        @Override public String getIdref() { return mIdref; }
        @Override public boolean getIsLinear() { return mIsLinear; }
        @Override public SpreadLayoutSpec getSpreadLayoutSpec() { return mSpreadLayoutSpec; }
        /**
         * This JSON form has no dynamic advertisements, so every ref returns null here.
         */
        @Override public DynamicAdvertisement getDynamicAdvertisement() { return null; }
    }

    /**
     * A SAX handler that gathers the text of elements named mTagName and passes each trimmed value
     * to onFindCharactors. It compares localName, which SAX fills only when namespace processing
     * is on. The private constructor allows subclasses only inside the enclosing class.
     */
    public static abstract class SimpleCharactorsHandler extends DefaultHandler {
        private final String mTagName;
        private StringBuffer mBuffer;
        private boolean mIsActive;

        private SimpleCharactorsHandler(final String tagName) {
            mTagName = tagName;
            mIsActive = true;
        }

        /**
         * Text is kept only while a buffer is open, so characters outside the matching element are
         * dropped.
         */
        @Override
        public void characters(final char[] ch, final int start, final int length) {
            if(null != mBuffer) {
                mBuffer.append(ch, start, length);
            }
        }

        @Override
        public void endElement(final String uri, final String localName, final String name) {
            // Only the end tag with the matching name flushes; a nested element of the same name
            // closes the shared buffer at its own end tag.
            if(localName.equals(mTagName) && null != mBuffer) {
                // Trims only spaces, newlines, carriage returns and tabs at both ends, so "\n
                // Title \t" becomes "Title" and inner spaces stay.
                final String value = mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", "");

                onFindCharactors(value);
                mBuffer = null;
            }
        }

        @Override
        public void startElement(final String uri, final String localName, final String name, Attributes attributes) {
            if(mIsActive) {
                // A new buffer opens only if none is open, so a same-named element nested inside
                // appends to the outer one's buffer.
                if (localName.equals(mTagName) && null == mBuffer) {
                    mBuffer = new StringBuffer();
                }
            }
        }

        /**
         * Stops new captures only; an element already being buffered still reaches
         * onFindCharactors at its end tag.
         */
        public void deactivate() {
            mIsActive = false;
        }
        public abstract void onFindCharactors(String value);
    }

    /**
     * Json形式に対してのFallbackChain
     */
    public class FallbackChainIterator implements Iterator<OpfItemJson> {
        private boolean mHasFoundCycle;
        /**
         * Seeded with the starting id, so a fallback back to the start counts as a cycle: A to B
         * to A yields A, then B, then stops with the cycle flag set.
         */
        private final Set<String> mSeenIds = new HashSet<>();
        private OpfItemJson mNextItem;

        /**
         * A missing starting id leaves mNextItem null, so hasNext() is false at once.
         */
        private FallbackChainIterator(String idref) {
            mSeenIds.add(idref);
            mHasFoundCycle = false;
            mNextItem = mManifest.get(idref);
        }

        /**
         * @return next item in the fallback chain or null if {@link #hasNext} is false
         */
        @Override
        public OpfItemJson next() {
            OpfItemJson result = mNextItem;
            if (result == null) return null;
            String fallbackId = result.getFallback();
            // Rewritten on every step, so the flag shows whether the latest step hit a repeated
            // id; a null fallback is never in the set and gives false.
            mHasFoundCycle = mSeenIds.contains(fallbackId);
            // Ends the chain both on a null fallback and on a repeated id; a fallback id missing
            // from the manifest also ends it, because the lookup returns null.
            if (fallbackId != null && !mHasFoundCycle) {
                mNextItem = mManifest.get(fallbackId);
                mSeenIds.add(fallbackId);
            } else {
                mNextItem = null;
            }
            return result;
        }

        /**
         * @return false if next() will return null
         */
        @Override public boolean hasNext() { return mNextItem != null; }
        @Override public void remove() { throw new UnsupportedOperationException(); }
        public boolean hasFoundCycle() { return mHasFoundCycle; }
    }
}
