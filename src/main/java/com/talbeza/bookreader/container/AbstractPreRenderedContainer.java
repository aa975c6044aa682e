/*
 * Builds a fixed-layout book of pre-rendered page images from a publication described by a JSON
 * package file. getPublication lazily loads the publication from an explicit configuration path or
 * from a path derived from a preview id. onCreateBook turns its spine into page items, drops
 * non-linear items when the mode is HIDDEN, and pairs the rest into left/right or single sheets
 * according to each page's spread properties and the reading direction. One bitmap loader, owned
 * by the container, reads page images through openContent and takes their declared sizes from the
 * book's getSize. The setters for the path, preview id and non-linear mode call clearBook(), and
 * the first two also drop the cached publication.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.android.util.PathUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.welvimex.android.chogazo.core.AbstractBitmapLoader;
import jp.welvimex.android.chogazo.core.AccessOrientation;
import jp.welvimex.android.chogazo.core.AccessScroll;
import jp.welvimex.android.chogazo.core.BitmapLoader;
import jp.welvimex.android.chogazo.core.Book;
import jp.welvimex.android.chogazo.core.Cfi;
import jp.welvimex.android.chogazo.core.ClickableMap;
import jp.welvimex.android.chogazo.core.PageItem;
import jp.welvimex.android.chogazo.core.SheetItem;
import jp.welvimex.android.chogazo.core.SheetLayout;
import jp.welvimex.android.chogazo.core.epub.EpubCfi;
import jp.welvimex.android.chogazo.core.error.CgvError;
import jp.welvimex.android.chogazo.core.error.GetSizeError;
import jp.welvimex.android.ramen.Size;

import lombok.SneakyThrows;

public abstract class AbstractPreRenderedContainer extends AbstractFixedLayoutContainer implements StreamOpener,
        EpubPublicationContainer {
    /**
     * Explicit path of the JSON package file; when null, getPublication derives a path from the
     * preview id.
     */
    private @Nullable String              mConfigurationFilePath;
    /**
     * Selects the publication to load; when null, getPublication uses the id "configuration"
     * instead.
     */
    private @Nullable String              mPreviewId;
    /**
     * Lazily loaded publication. It is set back to null whenever the path or preview id changes,
     * and it stays null after a failed load, so the next getPublication call tries again.
     */
    private @Nullable EpubPublication     mPublication;
    /**
     * Read only while a book's page lists are built. HIDDEN drops non-linear spine items from
     * paging, and any other mode keeps them in spine order.
     */
    private @NonNull NonLinearSpineItemMode mNonLinearSpineItemMode = NonLinearSpineItemMode.SHOWN_AS_NORMAL_PAGES;

    /**
     * One loader serves the container's whole lifetime: every book from onCreateBook returns this
     * same instance from getLoader. Its caches therefore outlive a rebuilt book and are emptied
     * only in close().
     */
    private final @NonNull AbstractBitmapLoader mLoader = new AbstractBitmapLoader() {
        @Override public InputStream getInputStream(@NonNull String loadKey) throws IOException {
            // Image bytes for a load key are read through the container's openContent.
            return AbstractPreRenderedContainer.this.openContent(loadKey);
        }

        // @SneakyThrows lets the checked GetSizeError escape, although this override declares no
        // checked exception. The size comes from the current book's getSize. A GetSizeError passes
        // through unchanged, while any other CgvError is rewrapped with the same error code and
        // the key attached.
        @SneakyThrows
        @Override public @NonNull Size loadPseudoSize(@NonNull String loadKey) {
            try {
                return ((PreRenderedBook) AbstractPreRenderedContainer.this.getBook()).getSize(loadKey);
            } catch (GetSizeError getSizeError) {
                throw getSizeError;
            } catch (CgvError cgvError) {
                throw new GetSizeError(cgvError.errorCode, loadKey, cgvError);
            }
        }
        // The loader holds no resources of its own; its caches are cleared in the container's
        // close().
        @Override public void close() { /* nothing to do */ }
    };

    public AbstractPreRenderedContainer() {
        // Sizes the base image cache at 20 * 1024 (20480) once, before any image is loaded.
        mLoader.setBaseImageCache(20 * 1024);
    }

    @Override
    @CallSuper
    public void close() {
        mLoader.clearCache();
        mLoader.clearBaseImageCache();
    }

    public @Nullable String getConfigurationFilePath() {
        return mConfigurationFilePath;
    }

    @Override
    public @NonNull NonLinearSpineItemMode getNonLinearSpineItemMode() {
        return mNonLinearSpineItemMode;
    }

    @Override
    public @Nullable String getPreviewId() {
        return mPreviewId;
    }

    @Override
    public @NonNull Book onCreateBook() throws CgvError {
        EpubPublication publication = getPublication();
        if (publication == null) {
            throw new CgvError(1010, null);
        }
        final SpineItemRef[] spineItemRefs = publication.getSpineList();
        if (spineItemRefs.length == 0) {
            throw new CgvError(1007, null);
        }
        return new PreRenderedBook() {
            // Holds every spine item by key, hidden non-linear ones included, so getSize can
            // answer for any page key.
            private final HashMap<String, OpfPageItem>  mPageItems              = new HashMap<>();
            // Pages in spine order after the non-linear filter. Positions in this list are the
            // page indices used by getKey and getPageCount.
            private final ArrayList<OpfPageItem> mLinearFilteredSpineItems = new ArrayList<>();

            {
                createLinearFilteredSpineItems(spineItemRefs);
                if (mLinearFilteredSpineItems.isEmpty()) {
                    // no page left after filtering out non-linear spine items
                    throw new CgvError(3002, null);
                }
            }

            //this method should be called after filling mLinearFilteredSpineItems
            private @NonNull ArrayList<SheetItem> createBookItemList() {
                // The publication-wide spread setting starts as UNDEFINED and is replaced only
                // when a package document exists. It matters only for pages whose own spread is
                // AUTO.
                OpfPackageDocumentBase opfPackageDocument = publication.getOpfPackageDocument();

                SpreadLayoutSpec.RenditionSpread renditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
                if (opfPackageDocument != null) {
                    renditionSpread = opfPackageDocument.getGlobalRenditionSpread();
                }

                // index is threaded through every addSheetItem call, and each call returns the
                // value for the next. pageL and pageR hold the pending sheet, which has not been
                // emitted yet.
                int index = 0;
                ArrayList<SheetItem> sheetItemArray = new ArrayList<>();
                OpfPageItem pageL = null;
                OpfPageItem pageR = null;
                for (OpfPageItem pageItem: mLinearFilteredSpineItems) {
                    SpineItemRef spineItemRef = pageItem.getSpineItemRef();
                    SpreadLayoutSpec.PageSide pageSide = getSpreadLayoutSpec(spineItemRef).getPageSide();

                    // A page's own spread of NONE or PORTRAIT forces a single centred sheet. AUTO
                    // defers to the global setting and becomes centred only when that setting is
                    // NONE or PORTRAIT.
                    SpreadLayoutSpec.RenditionSpread localRenditionSpread = getSpreadLayoutSpec(spineItemRef).getRenditionSpread();
                    if (localRenditionSpread == SpreadLayoutSpec.RenditionSpread.AUTO) {
                        if ((SpreadLayoutSpec.RenditionSpread.NONE == renditionSpread) ||
                                (SpreadLayoutSpec.RenditionSpread.PORTRAIT == renditionSpread)) {
                            pageSide = SpreadLayoutSpec.PageSide.CENTER;
                        }
                    } else if ((localRenditionSpread == SpreadLayoutSpec.RenditionSpread.NONE) ||
                            (localRenditionSpread == SpreadLayoutSpec.RenditionSpread.PORTRAIT)) {
                        pageSide = SpreadLayoutSpec.PageSide.CENTER;
                    }

                    // Only a page still at DEFAULT after the spread checks takes the container's
                    // default layout. A null default keeps DEFAULT, which means the automatic
                    // pairing below.
                    SheetLayout defaultLayout = getDefaultLayout();
                    if ((pageSide == SpreadLayoutSpec.PageSide.DEFAULT) && (defaultLayout != null)) {
                        switch (defaultLayout) {
                            case CENTER: pageSide = SpreadLayoutSpec.PageSide.CENTER; break;
                            case LEFT:   pageSide = SpreadLayoutSpec.PageSide.LEFT; break;
                            case RIGHT:  pageSide = SpreadLayoutSpec.PageSide.RIGHT; break;
                        }
                    }

                    // Example, right-to-left, with three DEFAULT pages A, B and C. A becomes pageR
                    // and B fills pageL. C finds pageL set, so sheet (B, A) is emitted and C
                    // starts a new pending right; the final flush emits (null, C). Left-to-right,
                    // the same pages give (A, B) and then (C, null).
                    switch (pageSide) {
                        case DEFAULT:
                            // 前のシートが埋まっていれば出力し、空いている側に詰める
                            if (isRtl()) {
                                if (null != pageL) {
                                    index = addSheetItem(sheetItemArray, pageL, pageR, index);
                                    pageR = pageItem;
                                    pageL = null;
                                } else if (null != pageR) {
                                    pageL = pageItem;
                                } else {
                                    pageR = pageItem;
                                }
                            } else {
                                // In left-to-right order the left side fills first, so a set pageR
                                // means the pending sheet is complete.
                                if (null != pageR) {
                                    index = addSheetItem(sheetItemArray, pageL, pageR, index);
                                    pageL = pageItem;
                                    pageR = null;
                                } else if (null != pageL) {
                                    pageR = pageItem;
                                } else {
                                    pageL = pageItem;
                                }
                            }
                            break;

                        case LEFT:
                            // Right-to-left, a left page completes a sheet whose right side alone
                            // is pending. Otherwise the pending sheet is flushed and this page
                            // gets a sheet of its own on the left. For example, a RIGHT page P1
                            // followed by a LEFT page P2 gives the single sheet (P2, P1).
                            if (isRtl()) {
                                if (null != pageR && null == pageL) {
                                    index = addSheetItem(sheetItemArray, pageItem, pageR, index);
                                    pageR = null;
                                } else {
                                    index = addSheetItem(sheetItemArray, pageL, pageR, index);
                                    index = addSheetItem(sheetItemArray, pageItem, null, index);
                                    pageL = null;
                                    pageR = null;
                                }
                            } else {
                                // 保留中のシートを出力し、現在のページを新しい左ページにする
                                index = addSheetItem(sheetItemArray, pageL, pageR, index);
                                pageL = pageItem;
                                pageR = null;
                            }
                            break;

                        case RIGHT:
                            if (isRtl()) {
                                // 保留中のシートを出力し、現在のページを新しい右ページにする
                                index = addSheetItem(sheetItemArray, pageL, pageR, index);
                                pageR = pageItem;
                                pageL = null;
                            } else {
                                // Mirror of the right-to-left LEFT case. A right page joins a lone
                                // pending left page; otherwise the pending sheet is flushed and
                                // the page stands alone on the right.
                                if (null != pageL && null == pageR) {
                                    index = addSheetItem(sheetItemArray, pageL, pageItem, index);
                                    pageL = null;
                                } else {
                                    index = addSheetItem(sheetItemArray, pageL, pageR, index);
                                    index = addSheetItem(sheetItemArray, null, pageItem, index);
                                    pageL = null;
                                    pageR = null;
                                }
                            }
                            break;

                        case CENTER: {
                            // 保留中のシートを出力し、現在のページを単独のシートにする
                            index = addSheetItem(sheetItemArray, pageL, pageR, index);
                            // Only centred sheets carry the page's scroll and orientation hints,
                            // which are mapped from its spread spec.
                            AccessScroll accessScroll = getAccessScroll(spineItemRef);
                            AccessOrientation accessOrientation = getAccessOrientation(spineItemRef);
                            index = addSheetItem(sheetItemArray, pageItem, index, accessScroll, accessOrientation);
                            pageL = null;
                            pageR = null;
                            break;
                        }

                        // Any other side value adds the page to no sheet.
                        default:
                            //対応する必要なし
                    }
                }
                // Flushes whatever is still pending after the last page; the returned index is no
                // longer needed.
                addSheetItem(sheetItemArray, pageL, pageR, index);
                return sheetItemArray;
            }

            private void createLinearFilteredSpineItems(@NonNull SpineItemRef[] spineItemRefs) {
                // The position in spineItemRefs, not in the filtered list, becomes the spine index
                // in each page's CFI, so CFIs keep spine positions even when hidden items are
                // skipped.
                for (int index = 0; (index < spineItemRefs.length); index++) {
                    SpineItemRef sir = spineItemRefs[index];
                    OpfPageItem opfi = createPageItem(sir, index);
                    // Two spine items with the same manifest path share a key. The later one
                    // replaces the earlier in the map, while both stay in the filtered list.
                    mPageItems.put(opfi.getKey(), opfi);

                    if((sir.isLinear())||(mNonLinearSpineItemMode != NonLinearSpineItemMode.HIDDEN)){
                        mLinearFilteredSpineItems.add(opfi);
                    }
                }
            }

            private @NonNull OpfPageItem createPageItem(@NonNull final SpineItemRef spineItemRef, final int spineIndex) {
                // The key is the manifest path plus "/0.jpeg", so a path "p1" gives "p1/0.jpeg";
                // the location is the bare path.
                final ManifestItem manifestItem = spineItemRef.getManifestItem();
                return new OpfPageItem() {
                    private static final String DEFAULT_FILE_NAME = "/0.jpeg";
                    private final Cfi mCfi = new EpubCfi(spineIndex);
                    private final SpineItemRef mSpineItemRef = spineItemRef;
                    private ClickableMap mClickableMap;

                    private @Nullable ClickableMap createClickableMap()  {
                        // Builds link areas only for JSON link info. Rectangles are given in the
                        // declared size from getSize and are scaled by loaded width over declared
                        // width. For example, a declared width of 1000 and a loaded width of 1500
                        // give scale 1.5, so a rect from left 100 to right 300 becomes x 150 with
                        // width 300. A missing loaded size or a GetSizeError yields null.
                        final Object fileLinkInfo = manifestItem.getFileLinkInfo();
                        if(! (fileLinkInfo instanceof OpfPackageDocumentJson.FileLinkInfo)) {
                            return null;
                        }

                        final float scale;
                        try {
                            final Size pseudoSize = getSize(getKey());
                            final Size size = mLoader.loadSize(getKey());
                            if (size == null) {
                                return null;
                            }
                            scale = (float) size.width / pseudoSize.width;
                        }
                        catch (GetSizeError ex) {
                            return null;
                        }

                        final ClickableMap clickableMap = new ClickableMap();

                        // Links from every page-link entry are merged into one map, even though
                        // the size comes only from the first entry.
                        for(OpfPackageDocumentJson.PageLinkInfoItem pageLinkInfoItem: ((OpfPackageDocumentJson.FileLinkInfo)fileLinkInfo).getPageLinkInfoList().getPageLinkInfoList()) {
                            for (OpfPackageDocumentJson.ListItem listItem : pageLinkInfoItem.getListItems()) {
                                try {
                                    final URI uri = listItem.getUri();
                                    final String uriString = uri.toASCIIString();
                                    final ClickableMap.Anchor anchor;
                                    // Absolute URIs become external targets parsed as
                                    // android.net.Uri; relative ones are kept as string targets.
                                    if (uri.isAbsolute()) {
                                        anchor = new ClickableMap.Anchor(null, Uri.parse(uriString));
                                    } else {
                                        anchor = new ClickableMap.Anchor(uriString, null);
                                    }
                                    final Rectangle rect = listItem.getRect();
                                    anchor.addRect(rect.left * scale, rect.top * scale, (rect.right - rect.left) * scale, (rect.bottom - rect.top) * scale);
                                    clickableMap.anchors.add(anchor);
                                } catch (IllegalArgumentException ex) {
                                    // An item that throws IllegalArgumentException is skipped, and
                                    // the remaining items are still added.
                                    continue;
                                }

                            }
                        }
                        return clickableMap;
                    }

                    @Override
                    public @NonNull Cfi getCfi() {
                        return mCfi;
                    }

                    @Override
                    public @Nullable ClickableMap getClickableMap() {
                        // The map is built on first request. A null result leaves the field null,
                        // so later calls try again, for instance once the image size can be
                        // loaded.
                        if (mClickableMap == null) {
                            mClickableMap = createClickableMap();
                        }
                        return mClickableMap;
                    }

                    @Override
                    public @NonNull String getKey() {
                        return manifestItem.getPath() + DEFAULT_FILE_NAME;
                    }

                    @Override
                    public @NonNull String getLocation()
                    {
                        return manifestItem.getPath();
                    }

                    @Override
                    public @NonNull SpineItemRef getSpineItemRef() {
                        return mSpineItemRef;
                    }
                };
            }

            private @NonNull SpreadLayoutSpec getSpreadLayoutSpec(@NonNull final SpineItemRef spineItemRef) {
                // A page without a FixedLayoutSpec in its metadata carries no spec; the defaults apply.
                SpreadLayoutSpec spreadLayoutSpec = spineItemRef.getSpreadLayoutSpec();
                return (spreadLayoutSpec != null) ? spreadLayoutSpec : SpreadLayoutSpec.DEFAULT;
            }

            private @NonNull AccessOrientation getAccessOrientation(@NonNull final SpineItemRef spineItemRef) {
                // PORTRAIT and LANDSCAPE map across directly; any other value means BOTH.
                switch (getSpreadLayoutSpec(spineItemRef).getAccessOrientation()) {
                    case PORTRAIT:
                        return AccessOrientation.PORTRAIT;
                    case LANDSCAPE:
                        return AccessOrientation.LANDSCAPE;
                    default:
                        return AccessOrientation.BOTH; // default case
                }
            }

            private @NonNull AccessScroll getAccessScroll(@NonNull final SpineItemRef spineItemRef) {
                // VERTICAL, HORIZONTAL and BOTH map across directly; any other value means NONE.
                switch (getSpreadLayoutSpec(spineItemRef).getAccessScroll()) {
                    case VERTICAL:
                        return AccessScroll.VERTICAL;
                    case HORIZONTAL:
                        return AccessScroll.HORIZONTAL;
                    case BOTH:
                        return AccessScroll.BOTH;
                    default:
                        return AccessScroll.NONE; // default case
                }
            }

            @Override
            public @NonNull List<SheetItem> createSheetItems() {
                // Sheets are rebuilt on every call. subList returns a view of that fresh list,
                // from the begin index (inclusive) to the end index (exclusive), and throws
                // IndexOutOfBoundsException if either falls outside the list.
                return createBookItemList().subList(getReadingBeginIndex(), getReadingEndIndex());
            }

            @Override
            public @Nullable String getKey(final int pageIndex) {
                // Page indices count only the pages left after filtering; any index outside 0 to
                // getPageCount() - 1 yields null.
                return ((pageIndex < 0) || (pageIndex >= getPageCount())) ? null : mLinearFilteredSpineItems.get(pageIndex).getKey();
            }

            @Override
            public @NonNull BitmapLoader getLoader() {
                return mLoader;
            }

            @Override
            public int getPageCount() {
                return mLinearFilteredSpineItems.size();
            }

            @Override
            public @NonNull Size getSize(final @NonNull String key) throws GetSizeError {
                // Declared size of a page. An unknown key, non-JSON link info or an empty link
                // list all fail with code 1010. Otherwise the first entry's rectangle gives the
                // size: left 0, top 0, right 1200 and bottom 1800 give 1200 x 1800.
                final OpfPageItem pageItem = mPageItems.get(key);
                if (pageItem == null) {
                    throw new GetSizeError(1010, key);
                }
                final Object fileLinkInfo = pageItem.getSpineItemRef().getManifestItem().getFileLinkInfo();
                if (!(fileLinkInfo instanceof OpfPackageDocumentJson.FileLinkInfo)) {
                    throw new GetSizeError(1010, key);
                }
                final ArrayList<OpfPackageDocumentJson.PageLinkInfoItem> arrayList = ((OpfPackageDocumentJson.FileLinkInfo)fileLinkInfo).getPageLinkInfoList().getPageLinkInfoList();
                if (arrayList.isEmpty()) {
                    throw new GetSizeError(1010, key);
                }
                final Rectangle rect = arrayList.get(0).getSize();
                return new Size(rect.right - rect.left, rect.bottom - rect.top);
            }

            @Override
            public boolean isRtl() {
                // Any progression direction other than RIGHT_TO_LEFT counts as left-to-right.
                return publication.getPageProgressionDirection() == PageProgressionDirection.RIGHT_TO_LEFT;
            }
        };
    }

    public void setConfigurationFilePath(@Nullable String configurationFilePath) {
        mConfigurationFilePath = configurationFilePath;
        // Dropping the publication makes the next getPublication call load from the new path.
        mPublication = null;
        clearBook();
    }
    /**
     *  非リニアコンテンツ表示モードを設定する
     * @param mode 表示モード
     */
    @Override
    public void setNonLinearSpineItemMode(@NonNull NonLinearSpineItemMode mode) {
        mNonLinearSpineItemMode = mode;
        // clearBook() follows because the mode is applied only while a book's page lists are
        // built.
        clearBook();
    }

    /**
     * プレビューIDを設定する
     *
     * @param previewId プレビューID
     */
    @Override
    public void setPreviewId(@Nullable String previewId) {
        mPreviewId = previewId;
        // The publication is cleared as well, because the id picks the default package path when
        // no explicit path is set.
        mPublication = null;
        clearBook();
    }

    @Override
    public @Nullable EpubPublication getPublication() {
        // Loaded on first use. The id is the preview id or "configuration", and the path is the
        // explicit configuration path or the id joined with "_pack.json" by PathUtils2.join. An
        // IOException leaves the field null, so the caller gets null (and onCreateBook then fails
        // with 1010), and the next call retries.
        if (mPublication == null) {
            String id = (mPreviewId != null) ? mPreviewId : "configuration";
            String path = (mConfigurationFilePath != null) ? mConfigurationFilePath : PathUtils2.join(id, "_pack.json");
            try {
                mPublication = new EpubPublicationJsonImpl(this, id, path);
            } catch (IOException ex) {
                // 読み込めない場合は null を返す
            }
        }
        return mPublication;
    }

    /**
     * A page item that also exposes its spine reference, from which getSize and the sheet builder
     * read manifest link info and spread properties.
     */
    public interface OpfPageItem extends PageItem {
        @NonNull SpineItemRef getSpineItemRef();
    }

    /**
     * The private constructor means only classes inside this container, such as the anonymous book
     * in onCreateBook, can extend it. The bitmap loader casts getBook() to this type to read
     * declared sizes.
     */
    public abstract class PreRenderedBook extends Book {
        private PreRenderedBook() {}

        public abstract @NonNull Size getSize(@NonNull String key) throws GetSizeError;
    }
}
