/*
 * Provides a publication's metadata, spine, manifest fallbacks and navigation from a package
 * document stored as JSON. All content is read through the StreamOpener, and each item path is
 * resolved against the package document's relative path. Most accessors first call
 * openPackageDocument, which parses the package once and caches the result. They return null or an
 * empty value if that parse failed. Navigation lists and rich navigation items are read again from
 * their own streams on every call. The nested classes hold those results, and SpineItemRefImpl
 * calls back into its enclosing instance for fallback chains.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An implementation of {@link EpubPublication} that takes streams as the source of the content.
 */
public class EpubPublicationJsonImpl implements EpubPublication {

    /** ID of the rootfile this package is based on. */
    private final String mPackageDocumentId;


    /**
     * Relative URI of the package document, checked by validatePath. Manifest hrefs are resolved
     * against it, so "OEBPS/content.opf" plus "pages/ch1.xhtml" gives "OEBPS/pages/ch1.xhtml".
     */
    private final URI mPackageDocumentPath;

    /**
     * Set on the first openPackageDocument call whether or not parsing succeeds. A failed open is
     * therefore remembered and never retried.
     */
    private boolean mPackageDocumentOpened = false;
    /**
     * Null until openPackageDocument parses successfully, and null for good if that parse fails.
     */
    public OpfPackageDocumentJson mPackageDocument;
    public StreamOpener mStreamOpener;

    /**
     * Throws {@link FileNotFoundException} if the package document path is invalid.
     */
    public EpubPublicationJsonImpl(StreamOpener streamOpener, String packageDocumentId,
                                   String packageDocumentPath) throws IOException {
        // Both fields are assigned before the path is checked; if validation throws, the object is
        // never constructed.
        mStreamOpener = streamOpener;
        mPackageDocumentId = packageDocumentId;
        try {
            mPackageDocumentPath = validatePath(packageDocumentPath);
        } catch (URISyntaxException e) {
            // The URISyntaxException is wrapped as the cause of a FileNotFoundException, so
            // callers see an IOException as the constructor declares.
            IOException err = new FileNotFoundException();
            err.initCause(e);
            throw sneakyThrow(err);
        }
    }

    /** Returns the path of linked item including the filename (e.g. "OEBPS/pages/ch1/p1.xml") */
    private String getItemFullPath(OpfPackageDocumentJson.OpfItemJson item) {
        // Yields null when the href does not parse or the resolved URI fails isValidPath, for
        // example when it still carries a fragment.
        return toValidPathString(getItemFullPathUri(item));
    }

    /**
     * Returns null only for an href that java.net.URI cannot parse. An absolute href passes
     * through resolve unchanged and is rejected later by toValidPathString.
     */
    private URI getItemFullPathUri(OpfPackageDocumentJson.OpfItemJson item) {
        URI itemPath;
        try {
            itemPath = new URI(item.getHref());
        } catch (URISyntaxException e) {
            return null;
        }
        // resolve drops the last segment of the base path, so with base "OEBPS/content.opf" the
        // href "../img/c.png" becomes "img/c.png".
        return mPackageDocumentPath.resolve(itemPath);
    }

    /**
     * Returns the path of EPUB3 Rich Navigation Document (e.g. "OEBPS/text/rich_navigation.xhtml").
     * Returns null when such a document is not found in the package.
     */
    private URI getRichNavigationDocumentUri() {
        // Fails without a parsed package, since the rich navigation item is looked up in the
        // manifest.
        if (!openPackageDocument()) {
            return null;
        }
        OpfPackageDocumentJson.OpfItemJson item = mPackageDocument.getRichNavigationDocumentItem();
        if (item == null) {
            return null;
        }
        return getItemFullPathUri(item);
    }

    /**
     * Checks whether the given URI is a relative one, with the (unspecified) base URI of the package file.
     */
    private static boolean isRelativeUri(URI uri) {
        return uri != null
                // absolute URIs unallowed
                && !uri.isAbsolute()
                // technically this is a "network path", but we still don't allow them
                && uri.getRawAuthority() == null
                && uri.getRawPath() != null
                // absolute paths are not allowed
                && !uri.getRawPath().startsWith("/");
    }

    /**
     * Checks if the given URI (already assumed to be a relative one) is appropriate as a path to a
     * file inside the package.
     */
    private static boolean isValidPath(URI uri) {
        // Adds two rules to isRelativeUri: "p.xhtml?x=1" and "p.xhtml#s" are both rejected, so a
        // valid path names only a file.
        return isRelativeUri(uri)
                // we don't allow queries
                && uri.getRawQuery() == null
                // we don't allow fragments
                && uri.getRawFragment() == null;
    }

    /**
     * Returns an <b>unmodifiable</b> list view of the list. The returned list should be used as
     * read-only as possible but makes a copy just in case it's not. Returns an empty list
     * instead if the argument list is null or empty.
     */
    public static <T> List<T> toUnmodifiableList(List<T> list) {
        // Null and empty both map to the shared empty list. Callers such as the nested value
        // classes therefore never hold a null list.
        if (list == null || list.isEmpty()) {
            return Collections.emptyList();
        } else {
            // Copying before wrapping means later changes to the caller's list do not show through
            // the returned view.
            return Collections.unmodifiableList(new ArrayList<T>(list));
        }
    }

    /**
     * Returns the decoded path, so "my%20dir/a.xhtml" becomes "my dir/a.xhtml"; invalid or null
     * URIs give null.
     */
    private static String toValidPathString(URI uri) {
        if (!isValidPath(uri)) {
            return null;
        }
        return uri.getPath();
    }

    /**
     * Validates the given path string as a valid path in the package.
     * @throws URISyntaxException if the string is a somehow invalid path.
     */
    private static URI validatePath(String path) throws URISyntaxException {
        // Parsing comes first, so malformed strings throw before the relative-path rules are
        // checked.
        URI uri = new URI(path);
        if (!isValidPath(uri)) {
            throw new URISyntaxException(path, "Root file path must be a relative path");
        }
        return uri;
    }

    /** Rethrows the given throwable without requiring it to be declared. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, so the original exception is thrown as is. The
        // declared RuntimeException return only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

    @Override
    public List<String> getAccessMetaProperties(String property) {
        // Returns a fresh mutable empty list when the package could not be opened.
        if (!openPackageDocument()) {
            return new ArrayList<>();
        }
        return mPackageDocument.getAccessMetaProperties(property);
    }

    @Nullable
    @Override
    public ContentScrollDirection getContentScrollDirection() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getContentScrollDirection();
    }

    @Nullable
    @Override
    public InputStream getCoverImage() {
        if (!openPackageDocument()) {
            return null;
        }
        // getSpineDefault is assumed non-null here; an empty spine means no cover.
        List<OpfPackageDocumentJson.OpfItemRef> refs = mPackageDocument.getSpineDefault();
        if (refs.isEmpty()) {
            return null;
        }
        // The item of the first spine entry is used as the cover.
        OpfPackageDocumentJson.OpfItemRef firstPage = refs.get(0);
        // Whatever item the first spine entry references, including a page, is handed to the
        // stream opener as the cover.
        OpfPackageDocumentJson.OpfItemJson coverItem = mPackageDocument.getItem(firstPage);
        String coverImageFullPath = getItemFullPath(coverItem);
        if (coverImageFullPath == null) {
            return null;
        }

        try {
            // An IOException from the opener becomes null, so callers only see whether a cover
            // stream is available.
            return mStreamOpener.openContent(coverImageFullPath);
        } catch (IOException e) {
            return null;
        }
    }

    @NonNull
    @Override
    public String[] getCreators() {
        if (!openPackageDocument()) {
            // Fresh empty array, keeping the @NonNull contract when the package is unavailable.
            return new String[0];
        }
        return mPackageDocument.getCreators();
    }

    @Nullable
    @Override
    public Date getDefaultDate() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getDefaultDate();
    }

    @Override
    public String getEbpajGuide() {
        // Returns null whatever the package contains.
        return null;
    }

    @Override
    public String getEbpajGuideVersion() {
        // Returns null whatever the package contains.
        return null;
    }

    @Nullable
    @Override
    public EpubNavigationList getEpubNavigationList(String type) {
        // Never null per its @NonNull contract; on any read failure it is empty, and the loop then
        // finds nothing.
        EpubNavigationList[] navigationLists = getEpubNavigationLists();
        if (navigationLists == null) {
            return null;
        }
        // Lists are scanned in parsed order and types within each list in order. The first list
        // carrying a matching type wins, for example the first list whose types include "toc".
        for (EpubNavigationList list : navigationLists) {
            for (String carrying : list.getTypes()) {
                if (carrying.contentEquals(type)) {
                    return list;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public EpubNavigationList[] getEpubNavigationLists() {
        InputStream input = null;
        List<? extends EpubNavigationList> lists = null;
        try {
            // find packageDocument
            // parse start
            input = openOebpsRootFile();
            String manifestName = getRootName();
            // The whole stream is read into memory and decoded as UTF-8 before JSON parsing.
            String output = new String(ByteStreams.toByteArray(input), "UTF-8");
            JSONObject json = new JSONObject(output);
            // Expects a top-level object keyed by the root name, shaped {"<rootName>":
            // {"nav-lists": [...]}}. A missing key throws JSONException, which ends in the empty
            // result below.
            JSONArray navList = json.getJSONObject(manifestName).getJSONArray("nav-lists");
            JsonNavigationParser parser = new JsonNavigationParser();
            lists = parser.parse(navList);

        } catch (IOException e) {
            //Ignore
        } catch (JSONException e) {

        } finally {
            // Closing happens in finally, so the stream is released even when parsing throws.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException ignored) {
                    // This exception can be safely ignored
                }
            }
        }
        // Any IOException or JSONException above leaves lists null, so the result degrades to an
        // empty array.
        if (lists == null) {
            return new EpubNavigationList[0];
        }
        EpubNavigationList[] navigationLists = new EpubNavigationList[lists.size()];
        return lists.toArray(navigationLists);
    }

    public OpfPackageDocumentJson.FileLinkInfo getFileLinkInfo() {
        // Returns null whatever the package contains.
        return null;
    }

    @Override
    public String[] getLanguages() {
        // Returns an empty array whatever the package contains.
        return new String[0];
    }

    public ManifestItem[] getFallbackChain(String id) {
        if (!openPackageDocument()) {
            return new ManifestItem[0];
        }
        // Items are turned into ManifestItemImpl in the iterator's order, so the returned array
        // keeps the chain order given by the package document.
        Iterator<OpfPackageDocumentJson.OpfItemJson> itemIterator = mPackageDocument.getFallbackChain(id);
        ArrayList<ManifestItem> manifestList = new ArrayList<>();
        while (itemIterator.hasNext()) {
            OpfPackageDocumentJson.OpfItemJson item = itemIterator.next();
            String mId = item.getId();
            // May be null when the href cannot form a valid in-package path; the item is still
            // included.
            String mPath = getItemFullPath(item);
            String mHref = item.getHref();
            String mMediaType = item.getMediaType();
            OpfPackageDocumentJson.FileLinkInfo fileLinkInfo = item.getFileLinkInfo();
            ManifestItem manifestitem = new ManifestItemImpl(mId, mPath, mHref, mMediaType, fileLinkInfo);
            manifestList.add(manifestitem);
        }
        ManifestItem[] manifestArray = new ManifestItem[manifestList.size()];
        return manifestList.toArray(manifestArray);
    }

    @NonNull
    @Override
    public NavPoint[] getNavPoints() {
        // Returns an empty array whatever the package contains.
        return new NavPoint[0];
    }

    @Override
    public String getNavigationDocumentPath() {
        // Returns null whatever the package contains.
        return null;
    }

    @Override
    public OpfPackageDocumentBase getOpfPackageDocument() {
        if (!openPackageDocument()) {
            return null;
        }
        // Returns the cached parsed instance itself, so callers share it with this object.
        return mPackageDocument;
    }

    @Nullable
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) {
            return null;
        }
        return mPackageDocument.getPageProgressionDirection();
    }

    @Override
    public String getPath() {
        // Gives the raw URI form, so "my%20dir/p.opf" stays encoded, unlike openOebpsRootFile,
        // which passes the decoded path to the opener.
        return mPackageDocumentPath.toString();
    }

    @Override
    public String getRichNavigationDocumentPath() {
        URI uri = getRichNavigationDocumentUri();
        // Null when there is no package, no rich navigation item, or the resolved URI fails the
        // path rules.
        return toValidPathString(uri);
    }

    @NonNull
    @Override
    public RichNavigationItem[] getRichNavigationItems() {
        // A null path means the document is absent or unusable, and the result is an empty array.
        String path = getRichNavigationDocumentPath();
        if (path == null) {
            return new RichNavigationItem[0];
        }
        InputStream openedFile = null;
        List<RichNavigationItem> itemList = null;
        try {
            openedFile = mStreamOpener.openContent(path);
            if (openedFile != null) {
                // The filter's base is the rich navigation document's URI. With
                // "OEBPS/text/rich_navigation.xhtml" thumbnails resolve under
                // "OEBPS/text/images/".
                RelativeUriFilter uriFilter = new RelativeUriFilter(getRichNavigationDocumentUri());
                MetadataParser parser = new MetadataParser(uriFilter);
                // IOException and JSONException from opening or parsing leave itemList null,
                // giving an empty array below.
                itemList = parser.parse(openedFile);
            }
        } catch (IOException e) {

        } catch (JSONException e) {

        } finally {
            // The stream is closed on every path once it was opened, including after a parse
            // failure.
            if (openedFile != null) {
                try {
                    openedFile.close();
                } catch (IOException ignored) {

                }
            }
        }
        // Both a failed parse and a document with no entries produce a fresh empty array.
        if (itemList == null || itemList.size() == 0) {
            return new RichNavigationItem[0];
        }

        RichNavigationItem[] itemArray = new RichNavigationItem[itemList.size()];
        return itemList.toArray(itemArray);
    }

    /*
     * The root file is the starting location for formatting within an EPUB publication.
     * For example, there can be one root file for English layouts and another root file for Arabic layouts.
     */
    public String getRootName() {
        // The same id is used as the JSON key in getEpubNavigationLists and is passed to the
        // package document parser.
        return mPackageDocumentId;
    }

    @NonNull
    @Override
    public SpineItemRef[] getSpineList() {
        if (!openPackageDocument()) {
            return new SpineItemRef[0];
        }

        // Spine entries are the default spine references, in document order.
        List<OpfPackageDocumentJson.OpfItemRef> refList = mPackageDocument.getSpineDefault();
        SpineItemRef[] intermediate = new SpineItemRef[refList.size()];
        int cfiNumber = 0;
        for (final OpfPackageDocumentJson.OpfItemRef ref : refList) {
            // Each reference is mapped to the item chosen by the package document's fallback
            // lookup. The href and media type below come from that item, while the ids come from
            // the reference.
            final OpfPackageDocumentJson.OpfItemJson item = mPackageDocument.getFallbackItem(ref);

            final String id = ref.getId();
            final String idref = ref.getIdref();
            final String href = getItemFullPath(item);
            final String mediaType = item.getMediaType();
            final SpreadLayoutSpec spreadLayoutSpec = ref.getSpreadLayoutSpec();
            final boolean isLinear = ref.getIsLinear();
            final String fallbackType = item.getFallbackType();
            // CFI indices are even and start at 2, so three spine entries get 2, 4 and 6. The
            // pre-increment also sets the array slot, 0, 1 and 2.
            final int cfiIndex = (++cfiNumber) * 2;
            intermediate[cfiNumber - 1] = new SpineItemRefImpl(id,
                    href,
                    mediaType,
                    spreadLayoutSpec,
                    cfiIndex,
                    idref,
                    isLinear,
                    fallbackType);
        }
        // Entries are filled in loop order, so the array follows spine order with no gaps.
        return intermediate;
    }

    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument()) {
            // Without a package the start index falls back to 0, the first spine entry.
            return 0;
        }
        List<OpfPackageDocumentJson.OpfItemRef> refList = mPackageDocument.getSpineDefault();
        // The start index is worked out from the same default spine that getSpineList uses, so the
        // two stay aligned.
        return OpfPackageDocumentJson.getStartSpineIndex(refList);
    }

    @NonNull
    @Override
    public String[] getTitles() {
        if (!openPackageDocument()) {
            return new String[0];
        }
        return mPackageDocument.getTitles();
    }

    @Override
    @NonNull
    public EpubNavigationItem[] getNavigationItems() {
        EpubNavigationItem[] nullMessage = new EpubNavigationItem[0];
        // Takes the first navigation list whose types include "toc"; any other lists are ignored.
        EpubNavigationList bookToc = getEpubNavigationList("toc");
        if (bookToc != null) {
            EpubNavigationItem[] items = bookToc.getItems();
            return items;
        }
        // Empty result when no list carries the "toc" type or none could be read.
        return nullMessage;
    }

    public InputStream openOebpsRootFile() throws IOException {
        // getPath decodes percent escapes, so the opener receives names like "my dir/p.opf" rather
        // than "my%20dir/p.opf".
        return mStreamOpener.openContent(mPackageDocumentPath.getPath());
    }

    public boolean openPackageDocument() {
        // Later calls report the cached outcome without touching the stream again.
        if (mPackageDocumentOpened) {
            return mPackageDocument != null;
        }
        // The flag is set before the attempt, so an IOException or a null stream is cached as a
        // permanent failure.
        mPackageDocumentOpened = true;

        try {
            InputStream pkDoc = openOebpsRootFile();
            // A null stream from the opener is treated like a failed open.
            if (pkDoc != null) {
                String packageRoot = getRootName();
                // The parser receives the stream and the root name used to pick this package's
                // section.
                mPackageDocument = new OpfPackageDocumentJson(pkDoc, packageRoot);
            }
        } catch (IOException e){

        }
        return mPackageDocument != null;
    }

    /**
     * Immutable holder for one manifest entry. Its path is the resolved full path, while its href
     * is kept as written in the package.
     */
    public static class ManifestItemImpl implements ManifestItem {

        private final String mId;
        private final String mPath;
        private final String mHref;
        private final String mMediaType;
        /**
         * Exposed as Object by getFileLinkInfo, so callers must cast to reach its fields.
         */
        private final OpfPackageDocumentJson.FileLinkInfo mFileLinkInfo;

        public ManifestItemImpl(String id, String path, String href, String mediaType,
                                OpfPackageDocumentJson.FileLinkInfo fileLinkInfo) {
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
            mFileLinkInfo = fileLinkInfo;
        }

        @Override
        public Object getFileLinkInfo() {
            return mFileLinkInfo;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public String getPath() {
            return mPath;
        }
    }

    /**
     * Immutable navigation list. Its items and types are copied at construction and handed out as
     * fresh arrays.
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {
        private final String mHeading;
        private final List<? extends EpubNavigationItem> mItems;
        private final List<String> mTypes;

        public EpubNavigationListImpl(
                String heading, List<? extends EpubNavigationItem> items, List<String> types) {
            mHeading = heading;
            // A null or empty list becomes the shared empty list, so the getters never fail on
            // null.
            mItems = toUnmodifiableList(items);
            mTypes = toUnmodifiableList(types);
        }

        @Nullable
        @Override
        public String getHeading() {
            return mHeading;
        }

        @NonNull
        @Override
        public EpubNavigationItem[] getItems() {
            // A new array is created on each call, so changing it does not affect this list.
            EpubNavigationItem[] itemArray = new EpubNavigationItem[mItems.size()];
            return mItems.toArray(itemArray);
        }

        @NonNull
        @Override
        public String[] getTypes() {
            String[] listArray = new String[mTypes.size()];
            return mTypes.toArray(listArray);
        }
    }

    /**
     * Immutable navigation entry whose target is stored as an android.net.Uri.
     */
    public static class NavigationItemImpl implements EpubNavigationItem {
        private final String mCaption;
        private final Uri mUri;
        private final int mNestLevel;
        private final List<String> mTypes;
        private final boolean mIsHidden;

        public NavigationItemImpl(
                String caption,
                URI uri,
                int nestLevel,
                List<String> types,
                boolean isHidden) {
            // Caption must be non-null and nestLevel at least 0; otherwise construction fails
            // immediately.
            Objects.requireNonNull(caption);
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            // uri is allowed to be null in this navigation item.
            mCaption = caption;
            // From now on, "Uri" means an android.net.Uri instance, while "URI" a java.net.URI instance.
            mUri = uri == null ? null : Uri.parse(uri.toASCIIString());
            mNestLevel = nestLevel;
            // Types are copied; null becomes an empty list.
            mTypes = toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        @NonNull
        @Override
        public String getCaption() {
            return mCaption;
        }

        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        @NonNull
        @Override
        public String[] getTypes() {
            String[] typesArray = new String[mTypes.size()];
            return mTypes.toArray(typesArray);
        }

        @Nullable
        @Override
        public Uri getUri() {
            return mUri;
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }
    }

    /**
     * Non-static so it can reach the enclosing publication's fallback chain and package document
     * by its idref.
     */
    public class SpineItemRefImpl implements SpineItemRef {

        /**
         * Spine reference id, which can differ from the manifest id held in mIdref.
         */
        private final String mId;
        /**
         * Full resolved path of the item chosen by fallback lookup, or null when it could not form
         * a valid path.
         */
        private final String mHref;
        private final String mMediaType;
        /**
         * The even index assigned in getSpineList, 2 for the first entry.
         */
        private final int mCfiIndex;
        private final boolean mIsLinear;
        private final SpreadLayoutSpec mSpreadLayoutSpec;
        private final String mIdref;
        private final String mFallbackType;

        /**
         * @param cfiIndex Index for CFI
         * @param idref  Corresponding [EpubPublication.ManifestItem].id
         */
        public SpineItemRefImpl(
                String id,
                String href,
                String mediaType,
                SpreadLayoutSpec spreadLayoutSpec,
                int cfiIndex,
                String idref,
                boolean isLinear,
                String fallbackType) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayoutSpec;
            mCfiIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;
            mFallbackType = fallbackType;
        }

        @Override
        public int getCfiIndex() {
            return mCfiIndex;
        }

        @Override
        public ManifestItem[] getFallbackChain() {
            // The chain is rebuilt from the package document on every call instead of being
            // stored.
            return EpubPublicationJsonImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public String getFallbackType() {
            return mFallbackType;
        }

        @Override
        public String getHref() {
            return mHref;
        }

        @Override
        public String getId() {
            return mId;
        }

        @Override
        public String getIdRef() {
            return mIdref;
        }

        @Override
        public ManifestItem getManifestItem() {
            // Calls getFallbackChain, so it returns null when the package is unavailable or the
            // chain is empty.
            ManifestItem[] chain = getFallbackChain();
            for (ManifestItem item : chain) {
                // Prefers the chain member whose id equals this reference's idref.
                if (item.getId().equals(mIdref)) {
                    return item;
                }
            }
            // Return some item just in case (but this should be a very unintended situation).
            return chain.length > 0 ? chain[0] : null;
        }

        @Override
        public String getMediaType() {
            return mMediaType;
        }

        @Override
        public SpreadLayoutSpec getSpreadLayoutSpec() {
            return mSpreadLayoutSpec;
        }

        @Override
        public boolean hasCircularFallbackChain() {
            // Goes straight to the enclosing instance's parsed package document rather than
            // through openPackageDocument.
            return EpubPublicationJsonImpl.this.mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }

        @Override
        public DynamicAdvertisement getDynamicAdvertisement() {
            // Returns null for every spine item.
            return null;
        }
    }

    /**
     * Maps URI strings found in rich navigation data. It drops unparsable strings, replaces empty
     * ones with the images base, and resolves thumbnails against that base.
     */
    public static final class RelativeUriFilter implements UriFilter {
        private final URI mBaseUri;

        public RelativeUriFilter(URI packageDocumentPath) {
            // Resolving "images/" against a document path swaps its last segment, so
            // "OEBPS/nav.xhtml" gives "OEBPS/images/"; a null base fails at once.
            mBaseUri = Objects.requireNonNull(packageDocumentPath)
                    .resolve("images/");
        }

        @Override
        public URI filterWithKey(String uriString, String key) {
            URI filteredUri;
            try {
                filteredUri = new URI(uriString);
            } catch (URISyntaxException e) {
                // Unparsable URIs are filtered out.
                return null;
            }
            final String rawPath = filteredUri.getRawPath();
            // Only a completely empty reference matches: no scheme, authority, query or fragment
            // and a zero-length path. A string like "#x" does not match.
            if (rawPath != null && rawPath.length() == 0
                    && filteredUri.getScheme() == null
                    && filteredUri.getRawAuthority() == null
                    && filteredUri.getRawQuery() == null
                    && filteredUri.getRawFragment() == null) {
                // An empty URI is replaced with the base URI.
                return mBaseUri;
            }
            // Only the "thumbnailUrl" key is resolved against the images base, so "c.png" becomes
            // "OEBPS/images/c.png". Other keys return the parsed URI unchanged.
            if ("thumbnailUrl".equals(key)) {
                // Thumbnail URLs are resolved against the images directory.
                filteredUri = mBaseUri.resolve(filteredUri);
            }
            return filteredUri;
        }
    }

    /**
     * Immutable rich navigation entry whose five fields are all required non-null at construction.
     */
    public static class RichNavigationItemImpl implements RichNavigationItem {
        private final String mTitle;
        private final List<String> mCreators;
        private final String mIdentifier;
        private final Uri mThumbnailUri;
        private final Uri mUri;

        /**
         * @param uri <b>Must not be null</b>.
         */
        public RichNavigationItemImpl(
                String title,
                List<String> creators,
                String identifier,
                URI thumbnailUri,
                URI uri) {
            // Each argument is checked right before it is stored; the first null met throws
            // IllegalArgumentException naming that field.
            if (title == null) throw new IllegalArgumentException("title must be non-null");
            mTitle = title;
            if (creators == null) throw new IllegalArgumentException("creators must be non-null");
            // Creators are copied, so later changes to the caller's list do not show here.
            mCreators = toUnmodifiableList(creators);
            if (identifier == null) throw new IllegalArgumentException("identifier must be non-null");
            mIdentifier = identifier;
            if (thumbnailUri == null) throw new IllegalArgumentException("thumbnailUri must be non-null");
            // Converted through toASCIIString, so non-ASCII characters are percent-encoded before
            // android.net.Uri parses them.
            mThumbnailUri = Uri.parse(thumbnailUri.toASCIIString());
            if (uri == null) throw new IllegalArgumentException("uri must be non-null");
            mUri = Uri.parse(uri.toASCIIString());
        }

        @NonNull
        @Override
        public String[] getCreators() {
            // A fresh array on each call keeps the stored creators list unchanged by callers.
            String[] creatorsArray = new String[mCreators.size()];
            return mCreators.toArray(creatorsArray);
        }

        @NonNull
        @Override
        public String getIdentifier() {
            return mIdentifier;
        }

        @NonNull
        @Override
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        @NonNull
        @Override
        public String getTitle() {
            return mTitle;
        }

        @NonNull
        @Override
        public Uri getUri() {
            return mUri;
        }
    }
}
