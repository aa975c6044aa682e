/*
 * Builds a fixed-layout book from an EPUB archive. The constructor reads container.xml to find the
 * package document, then parses its metadata, manifest and spine into mMeta, mManifest, mPages and
 * mCoverItem. Last, it reads the table of contents from the nav document into mNavItems. This
 * order is required: the package path comes from the first step, and the nav path comes from the
 * manifest. After construction the overrides only read these fields, and createSheetItems builds
 * sheets from each page's page-spread property and the shared metadata.
 */
package jp.welvimex.android.chogazo.core.epub;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.NavItem;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.util.IoUtils;
import jp.welvimex.android.chogazo.core.util.StringUtils;
import jp.welvimex.android.chogazo.core.util.XmlUtils;
import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 固定レイアウトEPUBのブック.
 *
 * container.xml の rootfile から OPF を読み、manifest を {@link OpfItem}、spine を
 * {@link OpfSpineItem} のページとして持つ。
 */
public class EpubBook extends Book {

    /**
     * Path given to the loader for the container document, whose rootfile elements name the
     * package documents.
     */
    private static final String CONTAINER_PATH = "META-INF/container.xml";
    /**
     * Namespace of the epub:type attribute; a nav counts as the toc only when its type attribute
     * is in this namespace.
     */
    private static final String OPS_NS = "http://www.idpf.org/2007/ops";

    /**
     * nonLinearのspineItemを表示するモード。
     */
    public enum NonLinearSpineItemMode {
        /** 通常のページとして表示する */
        SHOWN_AS_NORMAL_PAGES,
        /** 表示しない */
        HIDDEN,
    }

    /**
     * Opens every XML document read here and is the BitmapLoader returned by getLoader.
     */
    private final AbstractEpubLoader mLoader;
    /**
     * Filled while the OPF is parsed and passed to each OpfSpineItem, which are created only after
     * parsing has ended.
     */
    private final OpfMeta mMeta = new OpfMeta();
    /**
     * Manifest items by id; an item with a repeated id replaces the earlier one.
     */
    private final HashMap<String, OpfItem> mManifest = new HashMap<>();
    /**
     * Shown pages in spine order; in HIDDEN mode non-linear items are left out, so a list position
     * can differ from the spine position.
     */
    private final ArrayList<OpfSpineItem> mPages = new ArrayList<>();
    /**
     * Top-level entries of the table of contents; emptied when the nav document fails and
     * construction still goes on.
     */
    private final ArrayList<NavItem> mNavItems = new ArrayList<>();
    /**
     * Set from a cover-image item, else from the EPUB 2 cover meta; stays null when neither
     * resolves.
     */
    private OpfItem mCoverItem;

    /**
     * @throws CgvError 3001: container.xml が読めないかレンディションがない、3002: OPF が壊れているか
     *                  表示できるページがない、3003: ナビゲーション文書が壊れている
     */
    public EpubBook(@NonNull AbstractEpubLoader loader, @NonNull EpubBookParams params) throws CgvError {
        // Must be set before the readers run, since openXmlReader takes every stream from it.
        mLoader = loader;
        String opfPath = readRootFilePath(params.renditionIndex);
        // Also fills mManifest, mPages, mMeta and mCoverItem as side effects.
        String navPath = readPackageDocument(opfPath, params);
        // An empty spine, or one whose every item is hidden or skipped, leaves no page to show.
        if (mPages.isEmpty()) {
            throw new CgvError(3002, null);
        }
        if (navPath != null) {
            try {
                readNavigationDocument(navPath);
            } catch (IOException | XmlPullParserException | RuntimeException e) {
                // Drops the entries read before the failure, so a subclass that keeps the book
                // never exposes a half-built table of contents.
                mNavItems.clear();
                if (shouldThrowNavigationBroken()) {
                    throw new CgvError(3003, e);
                }
            }
        }
    }

    /**
     * ナビゲーション文書が壊れている場合にブックの生成を失敗させるか.
     */
    public boolean shouldThrowNavigationBroken() {
        return true;
    }

    /**
     * spine が manifest にない項目を参照している場合にブックの生成を失敗させるか.
     * false の場合、その項目は読み飛ばす。
     */
    public boolean shouldThrowSpineItemNotFound() {
        return true;
    }

    @NonNull
    @Override
    public BitmapLoader getLoader() {
        return mLoader;
    }

    @Override
    public int getPageCount() {
        return mPages.size();
    }

    @Nullable
    @Override
    public String getKey(int pageIndex) {
        // pageIndex indexes the shown pages, not spine positions; a value out of range throws from
        // ArrayList.
        return mPages.get(pageIndex).getKey();
    }

    @Nullable
    @Override
    public String getCoverImageKey() {
        if (mCoverItem == null) {
            return null;
        }
        // A cover whose key cannot be built yields null rather than failing the caller.
        try {
            return mCoverItem.buildKey();
        } catch (CgvError e) {
            return null;
        }
    }

    @NonNull
    @Override
    public List<NavItem> getNavItems() {
        // Returns a copy so callers cannot change the book's list, though the NavItem objects
        // themselves are shared.
        return new ArrayList<>(mNavItems);
    }

    /**
     * page-progression-direction が ltr の場合のみ左綴じ。
     */
    @Override
    public boolean isRtl() {
        // Any direction other than LTR counts as right-to-left, including the default when the
        // spine gives none.
        return mMeta.pageDirection != PageDirection.LTR;
    }

    /**
     * spine の page-spread 指定に従ってシートを組む。どのページにも指定がなければ、
     * {@link #createDefaultSheetItems(List)} の規則で組む。
     * rendition:spread が none のブックと page-spread-center のページは1ページで1シート。
     */
    @NonNull
    @Override
    public List<SheetItem> createSheetItems() {
        boolean spreadGiven = false;
        for (OpfSpineItem page : mPages) {
            if (getPageSpread(page) != PageSpread.NONE) {
                spreadGiven = true;
                break;
            }
        }
        // With no page-spread anywhere and spreads allowed, the shared default layout is used;
        // with rendition:spread none the loop below still runs and gives every page its own sheet.
        if (!spreadGiven && mMeta.renditionSpread != RenditionSpread.NONE) {
            return createDefaultSheetItems(new ArrayList<PageItem>(mPages));
        }

        final boolean rtl = isRtl();
        // 見開きの読み始め側（右綴じなら右）と、その次の側
        final PageSpread firstSide = rtl ? PageSpread.RIGHT : PageSpread.LEFT;
        final PageSpread secondSide = rtl ? PageSpread.LEFT : PageSpread.RIGHT;

        List<SheetItem> sheets = new ArrayList<>(mPages.size());
        // Running count of images placed so far; addSheetItem returns the next value.
        int imageIndex = 0;
        int i = 0;
        final int size = mPages.size();
        while (i < size) {
            OpfSpineItem page = mPages.get(i);
            PageSpread spread = getPageSpread(page);
            // Center pages, and every page of a book with spreads off, get a sheet to themselves.
            if (spread == PageSpread.CENTER || mMeta.renditionSpread == RenditionSpread.NONE) {
                imageIndex = addSheetItem(sheets, page, imageIndex);
                ++i;
                continue;
            }
            if (spread == secondSide) {
                // 見開きの後ろ側から始まるページは単独で置く
                sheets.add(new SheetItem(page, toLayout(spread), imageIndex++));
                ++i;
                continue;
            }
            // Example for a right-to-left book: page A with RIGHT and page B with LEFT share one
            // sheet with B on the left. A following page C with NONE then pairs with the page
            // after it, provided that page is LEFT or NONE.
            OpfSpineItem next = i + 1 < size ? mPages.get(i + 1) : null;
            PageSpread nextSpread = next != null ? getPageSpread(next) : null;
            if (next != null && (nextSpread == secondSide || nextSpread == PageSpread.NONE)) {
                // In a right-to-left book the earlier page takes the right side, so the next page
                // becomes the left.
                OpfSpineItem left = rtl ? next : page;
                OpfSpineItem right = rtl ? page : next;
                imageIndex = addSheetItem(sheets, left, right, imageIndex);
                i += 2;
            } else {
                // Reached for the last page, or when the next page is on the first side or
                // centred; this page then stands alone on the first side.
                sheets.add(new SheetItem(page, toLayout(firstSide), imageIndex++));
                ++i;
            }
        }
        // 1ページにつき1つの SheetItem なので、読書範囲のページ番号はリストの位置と一致する
        return sheets.subList(getReadingBeginIndex(), getReadingEndIndex());
    }

    @NonNull
    private static SheetLayout toLayout(@NonNull PageSpread spread) {
        // Callers pass only firstSide or secondSide, so CENTER and NONE never reach this mapping.
        return spread == PageSpread.LEFT ? SheetLayout.LEFT : SheetLayout.RIGHT;
    }

    @NonNull
    private static PageSpread getPageSpread(@NonNull OpfSpineItem page) {
        // The first property that names a spread constant wins; constants with no value never
        // match, so NONE is returned only when nothing matches.
        if (page.properties != null) {
            for (String property : page.properties) {
                for (PageSpread spread : PageSpread.values()) {
                    if (spread.value != null && spread.value.equals(property)) {
                        return spread;
                    }
                }
            }
        }
        return PageSpread.NONE;
    }

    /**
     * container.xml から指定番号の rootfile のパスを読む.
     */
    @NonNull
    private String readRootFilePath(int renditionIndex) throws CgvError {
        XmlReader reader = null;
        try {
            reader = openXmlReader(CONTAINER_PATH);
            XmlPullParser parser = XmlUtils.createParser(reader);
            // Counts every rootfile, even one without full-path. If the requested rootfile lacks
            // full-path, the search does not move on to the next one and ends with 3001. For
            // example, renditionIndex 1 selects only the second rootfile.
            int index = 0;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG && "rootfile".equals(parser.getName())) {
                    String fullPath = parser.getAttributeValue(null, "full-path");
                    if (index++ == renditionIndex && fullPath != null && fullPath.length() > 0) {
                        return fullPath;
                    }
                }
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Stream, parser and unchecked failures all become 3001, including the 1010 from
            // openXmlReader, because CgvError is a RuntimeException.
            throw new CgvError(3001, e);
        } finally {
            IoUtils.close(reader);
        }
        // Reached when the document ends before the requested rootfile is found.
        throw new CgvError(3001, null);
    }

    /**
     * OPF の metadata、manifest、spine を読む.
     *
     * @return ナビゲーション文書のパス（ない場合 null）
     */
    @Nullable
    private String readPackageDocument(@NonNull String opfPath, @NonNull EpubBookParams params) throws CgvError {
        // Itemrefs are kept as {idref, properties, linear} and resolved only after parsing, so
        // their resolution does not depend on element order.
        ArrayList<String[]> spineRefs = new ArrayList<>();
        // Maps an item id to its fallback id; these are linked after parsing for the same reason.
        HashMap<String, String> fallbacks = new HashMap<>();
        String navPath = null;
        String coverId = null;
        XmlReader reader = null;
        try {
            reader = openXmlReader(opfPath);
            XmlPullParser parser = XmlUtils.createParser(reader);
            // Non-null only while the text of a title, creator, publisher or meta element is being
            // collected; the next end tag of any element ends collection.
            StringBuilder text = null;
            String metaProperty = null;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        String id = parser.getAttributeValue(null, "id");
                        String href = parser.getAttributeValue(null, "href");
                        // An item without an id or href makes the whole package document count as
                        // broken.
                        if (id == null || href == null) {
                            throw new CgvError(3002, null);
                        }
                        String properties = parser.getAttributeValue(null, "properties");
                        OpfItem item = new OpfItem(mLoader, params, opfPath, id, href,
                                parser.getAttributeValue(null, "media-type"), properties);
                        mManifest.put(id, item);
                        String fallback = parser.getAttributeValue(null, "fallback");
                        if (fallback != null) {
                            fallbacks.put(id, fallback);
                        }
                        // If several items carry nav or cover-image, the last one in the manifest
                        // wins.
                        if (hasProperty(item.properties, "nav")) {
                            navPath = item.location;
                        }
                        if (hasProperty(item.properties, "cover-image")) {
                            mCoverItem = item;
                        }
                    } else if ("spine".equals(name)) {
                        String direction = parser.getAttributeValue(null, "page-progression-direction");
                        // A value matching no constant leaves the direction unchanged.
                        for (PageDirection value : PageDirection.values()) {
                            if (value.value.equals(direction)) {
                                mMeta.pageDirection = value;
                            }
                        }
                    } else if ("itemref".equals(name)) {
                        // Missing attributes are stored as null; a null idref is later treated
                        // like an id that is not found.
                        spineRefs.add(new String[]{
                                parser.getAttributeValue(null, "idref"),
                                parser.getAttributeValue(null, "properties"),
                                parser.getAttributeValue(null, "linear")});
                    } else if ("meta".equals(name)) {
                        metaProperty = parser.getAttributeValue(null, "property");
                        text = new StringBuilder();
                        // Only remembered here; it is resolved after parsing, and only when no
                        // cover-image item was found.
                        if ("cover".equals(parser.getAttributeValue(null, "name"))) {
                            coverId = parser.getAttributeValue(null, "content");
                        }
                    } else if ("title".equals(name) || "creator".equals(name) || "publisher".equals(name)) {
                        text = new StringBuilder();
                    }
                } else if (eventType == XmlPullParser.TEXT && text != null) {
                    text.append(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG && text != null) {
                    String name = parser.getName();
                    String value = text.toString().trim();
                    // An empty title, creator or publisher leaves the field empty, so a later
                    // non-empty one can still fill it.
                    if ("title".equals(name) && getTitle().isEmpty()) {
                        setTitle(value);
                    } else if ("creator".equals(name) && getAuthor().isEmpty()) {
                        setAuthor(value);
                    } else if ("publisher".equals(name) && getPublisher().isEmpty()) {
                        setPublisher(value);
                    } else if ("meta".equals(name) && "rendition:spread".equals(metaProperty)) {
                        for (RenditionSpread spread : RenditionSpread.values()) {
                            // Example: meta text "none" is compared as "rendition:spread-none"
                            // against each constant's value.
                            if (spread.value.equals("rendition:spread-" + value)) {
                                mMeta.renditionSpread = spread;
                            }
                        }
                    }
                    text = null;
                }
            }
        } catch (IOException | XmlPullParserException | RuntimeException e) {
            // Codes raised inside the loop, such as 3002 for a bad item or 1010 from
            // openXmlReader, pass through unchanged instead of becoming 3002.
            if (e instanceof CgvError) {
                throw (CgvError) e;
            }
            throw new CgvError(3002, e);
        } finally {
            IoUtils.close(reader);
        }

        // EPUB 2 の <meta name="cover"> も表紙として扱う
        if (mCoverItem == null && coverId != null) {
            mCoverItem = mManifest.get(coverId);
        }
        for (HashMap.Entry<String, String> entry : fallbacks.entrySet()) {
            // Each key was put into the manifest while parsing; a fallback id missing from the
            // manifest sets fallback to null.
            mManifest.get(entry.getKey()).fallback = mManifest.get(entry.getValue());
        }

        // Unresolved refs that are skipped also advance this counter, so each page's index is the
        // position of its itemref.
        int referenceIndex = 0;
        for (String[] ref : spineRefs) {
            // CFI の spine 位置は非表示の項目も数える
            int index = referenceIndex++;
            OpfItem item = ref[0] != null ? mManifest.get(ref[0]) : null;
            if (item == null) {
                if (shouldThrowSpineItemNotFound()) {
                    throw new CgvError(3002, null);
                }
                continue;
            }
            OpfSpineItem page = new OpfSpineItem(index, mMeta, item, ref[1], ref[2]);
            // Only HIDDEN mode drops non-linear items; SHOWN_AS_NORMAL_PAGES keeps them among the
            // pages.
            if (!page.linear && params.nonLinearSpineItemMode == NonLinearSpineItemMode.HIDDEN) {
                continue;
            }
            mPages.add(page);
        }
        return navPath;
    }

    /**
     * EPUB 3 ナビゲーション文書の目次（nav epub:type="toc"）を読む.
     */
    private void readNavigationDocument(@NonNull String navPath) throws IOException, XmlPullParserException, CgvError {
        XmlReader reader = null;
        try {
            reader = openXmlReader(navPath);
            XmlPullParser parser = XmlUtils.createParser(reader);
            // Stack of lists that receive entries: the first ol maps to mNavItems, and each nested
            // ol maps to the children of the entry most recently closed.
            ArrayList<List<NavItem>> levels = new ArrayList<>();
            NavItem current = null;
            StringBuilder label = null;
            String href = null;
            // Depth of the toc nav start tag, or -1 until it is found; labelDepth matches a
            // label's end tag to its start tag.
            int tocDepth = -1;
            int labelDepth = -1;
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                String name = parser.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    // Everything before the toc nav is skipped, including navs of other types.
                    if (tocDepth < 0) {
                        if ("nav".equals(name) && "toc".equals(parser.getAttributeValue(OPS_NS, "type"))) {
                            tocDepth = parser.getDepth();
                        }
                    } else if ("ol".equals(name)) {
                        // A nested ol with no entry before it gets a detached list, so its entries
                        // are dropped while the pushes and pops stay balanced.
                        levels.add(levels.isEmpty() ? mNavItems : (current != null ? current.children : new ArrayList<NavItem>()));
                    } else if (("a".equals(name) || "span".equals(name)) && label == null && !levels.isEmpty()) {
                        label = new StringBuilder();
                        labelDepth = parser.getDepth();
                        String link = parser.getAttributeValue(null, "href");
                        // Resolved against the nav document's path; null for a span or an a
                        // without href.
                        href = link != null ? StringUtils.resolvePath(navPath, link, true) : null;
                    }
                } else if (eventType == XmlPullParser.TEXT && label != null) {
                    label.append(parser.getText());
                } else if (eventType == XmlPullParser.END_TAG && tocDepth >= 0) {
                    // The depth check stops an inner span inside an a from closing the label
                    // early.
                    if (("a".equals(name) || "span".equals(name)) && label != null && parser.getDepth() == labelDepth) {
                        current = new NavItem(label.toString().trim(), href);
                        // Added to the innermost open list; current becomes the parent of any ol
                        // that follows.
                        levels.get(levels.size() - 1).add(current);
                        label = null;
                    } else if ("ol".equals(name)) {
                        levels.remove(levels.size() - 1);
                    } else if ("nav".equals(name) && parser.getDepth() == tocDepth) {
                        // Stops at the end of the toc nav; the finally block still closes the
                        // reader.
                        return;
                    }
                }
            }
        } finally {
            IoUtils.close(reader);
        }
    }

    @NonNull
    private XmlReader openXmlReader(@NonNull String path) throws IOException, CgvError {
        InputStream inputStream = mLoader.getInputStream(path);
        // A missing document gives 1010. Callers treat it differently: readRootFilePath wraps it
        // as 3001, readPackageDocument passes it on, and the constructor turns it into 3003 for
        // the nav document.
        if (inputStream == null) {
            throw new CgvError(1010, null);
        }
        return XmlUtils.openReader(inputStream);
    }

    private static boolean hasProperty(@Nullable String[] properties, @NonNull String property) {
        if (properties != null) {
            for (String value : properties) {
                if (property.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
