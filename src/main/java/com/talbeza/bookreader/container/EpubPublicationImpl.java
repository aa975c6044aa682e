/*
 * Wraps an EPUB container, given a StreamOpener and the package document's relative path, and
 * answers metadata, cover, spine and navigation queries from it. The OPF package document is
 * parsed at most once, on the first query that needs it, and later queries read the cached result.
 * Item hrefs are resolved against the package document path and opened through the same
 * StreamOpener. The NCX is parsed once and kept after it succeeds, while the navigation and rich
 * navigation documents are parsed again on each call. Read or parse failures do not throw; they
 * give null or empty arrays.
 */
package com.talbeza.bookreader.container;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.OpfPackageDocument.OpfItem;
import com.talbeza.bookreader.container.OpfPackageDocument.OpfItemRef;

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

import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class EpubPublicationImpl implements EpubPublication {
    /**
     * Stays null until openPackageDocument parses the OPF; most query methods read it only after
     * that call returns true.
     */
    public OpfPackageDocument mPackageDocument;
    public Ncx mNcx;
    public StreamOpener mStreamOpener;
    private final URI mPackageDocumentPath;
    /**
     * Set on the first openPackageDocument call whether or not parsing succeeds, so a failed OPF
     * is never read a second time.
     */
    private boolean mPackageDocumentOpened = false;
    /**
     * Resolved NCX location, written by openNcx just before the file is opened; it may be set even
     * when parsing then fails.
     */
    private URI mNcxFilePath;

    /**
     * Immutable navigation entry. The caption must be non-null, the nest level must be zero or
     * more, and the URI may be null.
     */
    public static class NavigationItemImpl implements EpubNavigationItem {
        private final String mCaption;
        private final Uri mUri;
        private final int mNestLevel;
        private final List<String> mTypes;
        private final boolean mIsHidden;

        public NavigationItemImpl(String caption, URI uri, int nestLevel, List<String> types, boolean isHidden) {
            if (caption == null) {
                throw new NullPointerException();
            }
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mCaption = caption;
            // toASCIIString percent-encodes non-ASCII characters, so the Android Uri is built from
            // a plain ASCII form of the java.net.URI.
            mUri = uri == null ? null : Uri.parse(uri.toASCIIString());
            mNestLevel = nestLevel;
            mTypes = toUnmodifiableList(types);
            mIsHidden = isHidden;
        }

        @Override
        @NonNull
        public String getCaption() {
            return mCaption;
        }

        @Override
        public int getNestLevel() {
            return mNestLevel;
        }

        @Override
        @NonNull
        public String[] getTypes() {
            // Each call returns a new array, so callers cannot change the stored type list.
            String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }

        @Override
        @Nullable
        public Uri getUri() {
            return mUri;
        }

        @Override
        public boolean isHidden() {
            return mIsHidden;
        }
    }

    /**
     * Resolves references found in a navigation or NCX document against that document's own URI,
     * so the results become container-relative paths.
     */
    public static final class RelativeUriFilter implements UriFilter {
        private final URI mBaseUri;

        public RelativeUriFilter(URI baseUri) {
            if (baseUri == null) {
                throw new NullPointerException();
            }
            mBaseUri = baseUri;
        }

        @Override
        public URI filterWithKey(String src, String key) {
            URI uri;
            try {
                uri = new URI(src);
            } catch (URISyntaxException e) {
                return null;
            }
            // An empty reference such as "" is a link to the base document itself. It returns the
            // base unchanged instead of going through resolve, which for an empty path would drop
            // the last segment of the base.
            if (uri.getRawPath() != null &&
                    uri.getRawPath().length() == 0 &&
                    uri.getScheme() == null &&
                    uri.getRawAuthority() == null &&
                    uri.getRawQuery() == null &&
                    uri.getRawFragment() == null) {
                return mBaseUri;
            }
            return mBaseUri.resolve(uri);
        }
    }

    /**
     * Non-static because the fallback chain and circular-chain checks read the enclosing
     * publication's package document.
     */
    public class SpineItemRefImpl implements SpineItemRef {
        private final String mId;
        private final String mHref;
        private final String mMediaType;
        private final int mCfiIndex;
        private final String mIdref;
        private final SpreadLayoutSpec mSpreadLayoutSpec;
        private final boolean mIsLinear;
        private final DynamicAdvertisement mDynamicAdvertisement;

        public SpineItemRefImpl(String id, String href, String mediaType, SpreadLayoutSpec spreadLayoutSpec, int cfiIndex, String idref, boolean isLinear, DynamicAdvertisement advertisement) {
            mId = id;
            mHref = href;
            mMediaType = mediaType;
            mSpreadLayoutSpec = spreadLayoutSpec;
            mCfiIndex = cfiIndex;
            mIdref = idref;
            mIsLinear = isLinear;
            mDynamicAdvertisement = advertisement;
        }

        @Override
        public int getCfiIndex() {
            return mCfiIndex;
        }

        @Override
        public DynamicAdvertisement getDynamicAdvertisement() {
            return mDynamicAdvertisement;
        }

        @Override
        public ManifestItem[] getFallbackChain() {
            // The chain is rebuilt from the package document on each call, so every call returns
            // new ManifestItemImpl objects.
            return EpubPublicationImpl.this.getFallbackChain(mIdref);
        }

        @Override
        public String getFallbackType() {
            return null;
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
            // When no entry's id equals mIdref, the first entry of the chain, or null for an empty
            // chain, is returned.
            ManifestItem[] fallbackChain = getFallbackChain();
            for (ManifestItem manifestItem : fallbackChain) {
                if (manifestItem.getId().equals(this.mIdref)) {
                    return manifestItem;
                }
            }
            return fallbackChain.length > 0 ? fallbackChain[0] : null;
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
            // mPackageDocument is read without calling openPackageDocument. Instances built by
            // getSpineList exist only after the OPF opened, so the field is set there.
            return EpubPublicationImpl.this.mPackageDocument.hasCircularFallbackChain(mIdref);
        }

        @Override
        public boolean isLinear() {
            return mIsLinear;
        }
    }

    /**
     * Plain value holder. The path is the container-relative full path, which is null when the
     * href did not resolve to a valid relative path, and the href is kept as written in the OPF.
     */
    public static class ManifestItemImpl implements ManifestItem {
        private final String mId;
        private final String mPath;
        private final String mHref;
        private final String mMediaType;

        public ManifestItemImpl(String id, String path, String href, String mediaType) {
            mId = id;
            mPath = path;
            mHref = href;
            mMediaType = mediaType;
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

        @Override
        public Object getFileLinkInfo() {
            return null;
        }
    }

    /**
     * Immutable navigation list. The heading may be null, and the items and types are copied into
     * unmodifiable lists.
     */
    public static final class EpubNavigationListImpl implements EpubNavigationList {
        private final String mHeading;
        private final List<? extends EpubNavigationItem> mItems;
        private final List<String> mTypes;

        public EpubNavigationListImpl(String heading, List<? extends EpubNavigationItem> items, List<String> types) {
            mHeading = heading;
            mItems = toUnmodifiableList(items);
            mTypes = toUnmodifiableList(types);
        }

        @Override
        @Nullable
        public String getHeading() {
            return mHeading;
        }

        @Override
        @NonNull
        public EpubNavigationItem[] getItems() {
            // Returns a new array each call, in the order the items were given.
            EpubNavigationItem[] items = new EpubNavigationItem[mItems.size()];
            return mItems.toArray(items);
        }

        @Override
        @NonNull
        public String[] getTypes() {
            String[] types = new String[mTypes.size()];
            return mTypes.toArray(types);
        }
    }

    /**
     * Immutable rich navigation entry. Every constructor argument is required, and a null argument
     * throws IllegalArgumentException naming that argument.
     */
    public static class RichNavigationItemImpl implements RichNavigationItem {
        private final String mTitle;
        private final List<String> mCreators;
        private final String mIdentifier;
        private final Uri mThumbnailUri;
        private final Uri mUri;

        public RichNavigationItemImpl(String title, List<String> creators, String identifier, URI thumbnailUri, URI uri) {
            if (title == null) {
                throw new IllegalArgumentException("title must be non-null");
            }
            mTitle = title;
            if (creators == null) {
                throw new IllegalArgumentException("creators must be non-null");
            }
            mCreators = toUnmodifiableList(creators);
            if (identifier == null) {
                throw new IllegalArgumentException("identifier must be non-null");
            }
            mIdentifier = identifier;
            if (thumbnailUri == null) {
                throw new IllegalArgumentException("thumbnailUri must be non-null");
            }
            // Both URIs are turned into Android Uris through their ASCII form, the same way as in
            // NavigationItemImpl.
            mThumbnailUri = Uri.parse(thumbnailUri.toASCIIString());
            if (uri == null) {
                throw new IllegalArgumentException("uri must be non-null");
            }
            mUri = Uri.parse(uri.toASCIIString());
        }

        @Override
        @NonNull
        public String[] getCreators() {
            String[] creators = new String[mCreators.size()];
            return mCreators.toArray(creators);
        }

        @Override
        @NonNull
        public String getIdentifier() {
            return mIdentifier;
        }

        @Override
        @NonNull
        public Uri getThumbnailUri() {
            return mThumbnailUri;
        }

        @Override
        @NonNull
        public String getTitle() {
            return mTitle;
        }

        @Override
        @NonNull
        public Uri getUri() {
            return mUri;
        }
    }

    /**
     * True only for a path-only reference with no scheme, no authority and no leading slash.
     * "OEBPS/a.opf" is true, "/a.opf" and "//host/a" are false, and null, absolute or opaque URIs
     * are false.
     */
    private static boolean isRelativeUri(URI uri) {
        if (uri == null) {
            return false;
        }
        return !uri.isAbsolute() &&
               uri.getRawAuthority() == null &&
               uri.getRawPath() != null &&
               !uri.getRawPath().startsWith("/");
    }

    /**
     * Also rejects query and fragment parts, so "text/ch1.xhtml" passes but "text/ch1.xhtml#p3"
     * does not.
     */
    private static boolean isValidPath(URI path) {
        return isRelativeUri(path) &&
                path.getRawQuery() == null &&
                path.getRawFragment() == null;
    }

    /**
     * Throws for text that is not URI syntax and for a URI that is not a valid relative path, so
     * both cases reach the constructor as one exception type.
     */
    private static URI validatePath(@NonNull String path) throws URISyntaxException {
        URI uri = new URI(path);
        if (!isValidPath(uri)) {
            throw new URISyntaxException(path, "Root file path must be a relative path");
        }
        return uri;
    }

    /**
     * Null input gives null because isRelativeUri rejects it. getPath decodes escapes, so
     * "OEBPS/my%20book.xhtml" becomes "OEBPS/my book.xhtml", which is the form passed to
     * StreamOpener.
     */
    private static String toValidPathString(URI uri) {
        if (!isValidPath(uri)) {
            return null;
        }
        return uri.getPath();
    }

    public static <T extends Object> List<T> toUnmodifiableList(List<T> items) {
        if (items == null || items.isEmpty()) {
            return Collections.emptyList(); // no allocation
        } else {
            // The copy must be made because items can be modified.
            items = new ArrayList<>(items);
            return Collections.unmodifiableList(items);
        }
    }

    /**
     * Only checks the path syntax and does no I/O. An invalid path is reported as
     * FileNotFoundException with the URISyntaxException as its cause.
     */
    public EpubPublicationImpl(@NonNull StreamOpener streamOpener, @NonNull String packageDocumentRelativePath) throws IOException {
        mStreamOpener = streamOpener;
        try {
            mPackageDocumentPath = validatePath(packageDocumentRelativePath);
        } catch (URISyntaxException e) {
            IOException ioException = new FileNotFoundException();
            ioException.initCause(e);
            throw ioException;
        }
    }

    @Override
    public String getPath() {
        // Returns the URI's string form with escapes kept, unlike the decoded paths used to open
        // streams.
        return mPackageDocumentPath.toString();
    }

    /**
     * Parses the OPF on the first call only. Each later call returns the cached outcome, so a
     * failure is permanent for this instance. An IOException from opening or parsing leaves
     * mPackageDocument null and the result false.
     */
    public boolean openPackageDocument() {
        if (mPackageDocumentOpened) {
            return mPackageDocument != null;
        }
        mPackageDocumentOpened = true;

        InputStream opfStream;
        try {
            opfStream = openOebpsRootFile();
        } catch (IOException e) {
            opfStream = null;
        }

        if (opfStream != null) {
            try {
                mPackageDocument = new OpfPackageDocument(opfStream);
            } catch (IOException e) {
            }
        }
        return mPackageDocument != null;
    }

    /**
     * The caller must make sure the package document is open. Walks the item's fallback chain and
     * returns the first entry with a supported image media type, or null when none has one.
     */
    @Nullable
    private OpfItem getCoverImageOpfItem(OpfItemRef coverItemRef) {
        Iterator<OpfItem> fallbackChain = mPackageDocument.getFallbackChain(coverItemRef.getIdref());
        while (fallbackChain.hasNext()) {
            OpfItem item = fallbackChain.next();
            if (isSupportedCoverImage(item.getMediaType())) {
                return item;
            }
        }
        return null;
    }

    @Nullable
    @Override
    public ContentScrollDirection getContentScrollDirection() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument.getContentScrollDirection();
        }
    }

    @Nullable
    @Override
    public InputStream getCoverImage() {
        if (!openPackageDocument()) {
            return null;
        } else {
            String coverImagePath = mPackageDocument.getCoverImagePath();
            if (coverImagePath == null) {
                List<OpfItemRef> spineDefaultItemRefs = mPackageDocument.getSpineDefault();
                if (spineDefaultItemRefs.isEmpty()) {
                    return null;
                } else {
                    OpfItem coverImageCandidate = getCoverImageOpfItem(spineDefaultItemRefs.get(0));
                    if (coverImageCandidate == null) {
                        return null;
                    } else {
                        coverImagePath = coverImageCandidate.getHref();
                    }
                }
            }
            // The href is resolved against the package document. For example, "OEBPS/content.opf"
            // with "images/cover.jpg" gives "OEBPS/images/cover.jpg". A result that is not a valid
            // relative path, or an href that cannot be parsed, gives null.
            String coverImageFullPath = toValidPathString(getItemFullPathUri(coverImagePath));
            if (coverImageFullPath == null) {
                return null;
            }
            try {
                // The returned stream belongs to the caller, who must close it. An open failure
                // becomes null, so callers cannot tell a missing cover from a broken one.
                return mStreamOpener.openContent(coverImageFullPath);
            } catch (IOException e) {
                return null;
            }
        }
    }

    @NonNull
    @Override
    public String[] getCreators() {
        if (!openPackageDocument()) {
            return new String[0];
        } else {
            return mPackageDocument.getCreators();
        }
    }

    @Nullable
    @Override
    public Date getDefaultDate() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument.getDefaultDate();
        }
    }

    /**
     * Null when the href cannot be parsed or resolves to anything other than a plain relative
     * path.
     */
    private String getItemFullPath(OpfItem item) {
        return toValidPathString(getItemFullPathUri(item));
    }

    private URI getItemFullPathUri(OpfItem item) {
        return getItemFullPathUri(item.getHref());
    }

    /**
     * Resolution follows the package document's directory, so "../cover.jpg" against
     * "OEBPS/content.opf" normalizes to "cover.jpg". An href that is not URI syntax gives null.
     */
    private URI getItemFullPathUri(String href) {
        URI resolved;
        try {
            resolved = new URI(href);
        } catch (URISyntaxException e) {
            return null;
        }
        return this.mPackageDocumentPath.resolve(resolved);
    }

    @Nullable
    @Override
    public EpubNavigationList getEpubNavigationList(String type) {
        EpubNavigationList[] epubNavigationLists = getEpubNavigationLists();
        if (epubNavigationLists == null) {
            return null;
        }
        for (EpubNavigationList list : epubNavigationLists) {
            String[] types = list.getTypes();
            for (String s : types) {
                if (s.contentEquals(type)) {
                    return list;
                }
            }
        }
        return null;
    }

    @NonNull
    @Override
    public EpubNavigationItem[] getNavigationItems() {
        // The table of contents is the list typed "toc". Without one, the result is an empty array
        // rather than null.
        EpubNavigationList epubNavigationList = getEpubNavigationList("toc");
        if (epubNavigationList != null) {
            return epubNavigationList.getItems();
        }
        return new EpubNavigationItem[0];
    }

    @NonNull
    @Override
    public EpubNavigationList[] getEpubNavigationLists() {
        List<? extends EpubNavigationList> epubNavigationLists;
        URI navigationDocumentUri = getNavigationDocumentUri();
        InputStream inputStream = null;
        try {
            try {
                String navigationDocumentPath = toValidPathString(navigationDocumentUri);
                if (navigationDocumentPath != null) {
                    inputStream = mStreamOpener.openContent(navigationDocumentPath);
                }
                if (inputStream != null) {
                    // The filter is based on the navigation document's own URI, so hrefs inside it
                    // resolve relative to that file rather than to the OPF.
                    RelativeUriFilter filter = new RelativeUriFilter(navigationDocumentUri);
                    NavigationDocumentParser parser = new NavigationDocumentParser();
                    epubNavigationLists = parser.parse(filter, new InputSource(inputStream));
                } else {
                    epubNavigationLists = null;
                }
            } catch (IOException | SAXException e) {
                epubNavigationLists = null;
            }
            if (epubNavigationLists == null) {
                return new EpubNavigationList[0];
            }
            EpubNavigationList[] epubNavigationListArr = new EpubNavigationList[epubNavigationLists.size()];
            epubNavigationLists.toArray(epubNavigationListArr);
            return epubNavigationListArr;
        } finally {
            // The stream is closed here on both the success and failure paths, and a failure while
            // closing is ignored.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Empty when the OPF cannot be opened. Each entry pairs the OPF href with its resolved full
     * path, which is null when the path is not valid.
     */
    public ManifestItem[] getFallbackChain(String ref) {
        if (!openPackageDocument()) {
            return new ManifestItem[0];
        }
        Iterator<OpfItem> fallbackChain = mPackageDocument.getFallbackChain(ref);
        ArrayList<ManifestItem> fallbacks = new ArrayList<>();
        while (fallbackChain.hasNext()) {
            OpfItem item = fallbackChain.next();
            fallbacks.add(new ManifestItemImpl(item.getId(), getItemFullPath(item), item.getHref(), item.getMediaType()));
        }
        ManifestItem[] manifestItems = new ManifestItem[fallbacks.size()];
        return fallbacks.toArray(manifestItems);
    }

    @Override
    public String[] getLanguages() {
        if (!openPackageDocument()) {
            return new String[0];
        } else {
            return mPackageDocument.getLanguages();
        }
    }

    @NonNull
    @Override
    public NavPoint[] getNavPoints() {
        openNcx();
        if (mNcx == null) {
            return new NavPoint[0];
        }
        Ncx.NcxNavPoint[] sortedNavPoints = mNcx.getSortedNavPoints();
        NavPoint[] navPoints = new NavPoint[sortedNavPoints.length];
        // A plain element copy, so later changes to the returned array do not reach mNcx.
        System.arraycopy(sortedNavPoints, 0, navPoints, 0, sortedNavPoints.length);
        return navPoints;
    }

    @Override
    public String getEbpajGuide() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument.getEbpajGuide();
        }
    }

    @Override
    public String getEbpajGuideVersion() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument.getEbpajGuideVersion();
        }
    }

    /**
     * The resolved URI may carry a query or fragment from the href. getNavigationDocumentPath
     * filters such URIs out, but this method returns them.
     */
    public URI getNavigationDocumentUri() {
        if (!openPackageDocument()) {
            return null;
        }
        OpfItem navDocument = mPackageDocument.getNavigationDocumentItem();
        if (navDocument == null) {
            return null;
        }
        return getItemFullPathUri(navDocument);
    }

    @Override
    public String getNavigationDocumentPath() {
        // Null when the OPF did not open, no navigation item exists, or the resolved URI is not a
        // plain relative path.
        return toValidPathString(getNavigationDocumentUri());
    }

    @Override
    public OpfPackageDocumentBase getOpfPackageDocument() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument;
        }
    }

    @Nullable
    @Override
    public PageProgressionDirection getPageProgressionDirection() {
        if (!openPackageDocument()) {
            return null;
        } else {
            return mPackageDocument.getPageProgressionDirection();
        }
    }

    @Override
    public List<String> getAccessMetaProperties(String fileName) {
        // A new mutable list is returned on failure, not a shared empty list.
        if (!openPackageDocument()) {
            // OEBPSルートファイルが開けなかった場合は空のリストを返す
            return new ArrayList<>();
        } else {
            return mPackageDocument.getAccessMetaProperties(fileName);
        }
    }

    /**
     * Built the same way as getNavigationDocumentUri, but from the rich navigation item.
     */
    private URI getRichNavigationDocumentUri() {
        if (!openPackageDocument()) {
            return null;
        }
        OpfItem richNavigationDocument = mPackageDocument.getRichNavigationDocumentItem();
        if (richNavigationDocument == null) {
            return null;
        }
        return getItemFullPathUri(richNavigationDocument);
    }

    @Override
    public String getRichNavigationDocumentPath() {
        return toValidPathString(getRichNavigationDocumentUri());
    }

    @NonNull
    @Override
    public RichNavigationItem[] getRichNavigationItems() {
        List<RichNavigationItem> richNavigationItems;
        String metadataJson = getRichNavigationDocumentPath();
        if (metadataJson == null) {
            return new RichNavigationItem[0];
        }
        InputStream inputStream = null;
        try {
            try {
                inputStream = mStreamOpener.openContent(metadataJson);
                if (inputStream != null) {
                    // The URI is computed a second time here. Because the path above was non-null,
                    // the OPF is open and this URI is non-null.
                    RelativeUriFilter filter = new RelativeUriFilter(getRichNavigationDocumentUri());
                    MetadataParser parser = new MetadataParser(filter);
                    richNavigationItems = parser.parse(inputStream);
                } else {
                    richNavigationItems = null;
                }
            } finally {
                // The stream is closed before the outer catch runs, so a parse error still
                // releases it.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        } catch (IOException | JSONException ex) {
            richNavigationItems = null;
        }
        if (richNavigationItems == null || richNavigationItems.size() == 0) {
            return new RichNavigationItem[0];
        }

        RichNavigationItem[] itemArr = new RichNavigationItem[richNavigationItems.size()];
        richNavigationItems.toArray(itemArr);
        return itemArr;
    }

    @NonNull
    @Override
    public SpineItemRef[] getSpineList() {
        if (!openPackageDocument()) {
            return new SpineItemRef[0];
        }
        List<OpfItemRef> spineItemRefs = mPackageDocument.getSpineDefault();
        SpineItemRef[] spineItemRefList = new SpineItemRef[spineItemRefs.size()];
        int i = 0;
        for (OpfItemRef itemRef : spineItemRefs) {
            OpfItem item = mPackageDocument.getFallbackItem(itemRef);
            SpineItemRefImpl spineItemRef = new SpineItemRefImpl(
                    itemRef.getId(),
                    getItemFullPath(item),
                    item.getMediaType(),
                    itemRef.getSpreadLayoutSpec(),
                    (i + 1) * 2,
                    itemRef.getIdref(),
                    itemRef.getIsLinear(),
                    itemRef.getDynamicAdvertisement()
            );
            spineItemRefList[i] = spineItemRef;
            i++;
        }
        return spineItemRefList;
    }

    @Override
    public int getStartSpineIndex() {
        if (!openPackageDocument()) {
            return 0;
        }
        // Falls back to index 0 when the OPF cannot be opened.
        return OpfPackageDocument.getStartSpineIndex(mPackageDocument.getSpineDefault());
    }

    @NonNull
    @Override
    public String[] getTitles() {
        if (!openPackageDocument()) {
            return new String[0];
        } else {
            return mPackageDocument.getTitles();
        }
    }

    /**
     * Caches mNcx only after a successful parse. Every early return leaves it null, so a later
     * call tries again, unlike openPackageDocument.
     */
    public void openNcx() {
        if (mNcx != null) {
            return;
        }
        if (!openPackageDocument()) {
            return;
        }
        OpfItemRef ncxRef = mPackageDocument.getToc();
        if (ncxRef == null) {
            return;
        }
        OpfItem ncxItem = mPackageDocument.getItem(ncxRef);
        if (ncxItem == null) {
            return;
        }
        mNcxFilePath = getItemFullPathUri(ncxItem);
        if (mNcxFilePath == null) {
            return;
        }

        InputStream inputStream = null;
        try {
            // Uses the decoded path of the resolved URI directly, without the relative-path check
            // that toValidPathString applies elsewhere.
            inputStream = mStreamOpener.openContent(mNcxFilePath.getPath());
            if (inputStream != null) {
                RelativeUriFilter filter = new RelativeUriFilter(mNcxFilePath);
                NcxParser parser = new NcxParser(filter);
                mNcx = parser.parse(new InputSource(inputStream));
            }
        } catch (IOException | SAXException e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public InputStream openOebpsRootFile() throws IOException {
        // Opens the decoded package document path. The caller owns the returned stream and must
        // close it.
        return mStreamOpener.openContent(mPackageDocumentPath.getPath());
    }

    /**
     * mediaType をもとに coverImage のサポート状況を判定する.
     * image/jpeg, image/png, image/gif, image/bmp を閲覧対象として扱う.
     */
    private static boolean isSupportedCoverImage(String mediaType) {
        // The comparison is exact and case-sensitive, so a type such as "image/svg+xml" or
        // "IMAGE/PNG" is not accepted as a cover.
        return (mediaType.equals("image/jpeg") || mediaType.equals("image/png")
                || mediaType.equals("image/gif") || mediaType.equals("image/bmp"));
    }
}
