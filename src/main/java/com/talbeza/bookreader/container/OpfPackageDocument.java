package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.AccessScroll;
import com.talbeza.bookreader.container.SpreadLayoutSpec.DeviceOrientation;
import com.talbeza.bookreader.container.SpreadLayoutSpec.PageSide;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionLayout;
import com.talbeza.bookreader.container.SpreadLayoutSpec.RenditionSpread;

import com.talbeza.android.util.PathUtils2;

import java.io.IOException;
import java.io.InputStream;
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

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * OPF package document class.
 * This class stores the contents of an EPUB package document (.opf),
 * and also provides a means of dealing with the various information described in the package document as an object.
 * The correspondence between objects in this class and nodes in the package document is as follows.
 * <ul>
 * <li>Within package, the prefix attribute of the package element ... mPrefixes member variable</li>
 * <li>Within package, within metadata, within dc:title (dc:title element child element) ... mTitles member variable</li>
 * <li>Within package, within metadata, within dc:creator (dc:creator element child element) ... mCreators member variable</li>
 * <li>Within package, within metadata, within dc:date (dc:date element child element) ... mDefaultDate member variable</li>
 * <li>Within package, within metadata, within dc:language (dc:language element child element) ... mLanguages member variable</li>
 * <li>Within package, within metadata, within dc:description with id = ebpaj-guide (dc:description element child element) ... mEbpajGuide member variable</li>
 * <li>Within package, within metadata, within meta [layout] (meta element with property = rendition:layout) ... mRenditionLayout member variable</li>
 * <li>Within package, within metadata, within meta [spread] (meta element with property = rendition:spread) ... mRenditionSpread member variable</li>
 * <li>Within package, within metadata, within meta [guide-version] (meta element with property = ebpaj:guide-version) ... mEbpajGuideVersion member variable</li>
 * <li>Within package, within metadata, within meta [scroll] (meta element with property = access:scroll) ... mAccessScroll member variable</li>
 * <li>Within package, within metadata, within meta [orientation] (meta element with property = access:orientation) ... mAccessOrientation member variable</li>
 * <li>Within package, within metadata, within meta [orientation] (meta element with property = rendition:orientation) ... mRenditionOrientation member variable</li>
 * <li>Within package, within metadata, within meta [other] (meta element with access or media prefix property) ... mAccessMetaProperties member variable</li>
 * <li>Within package, within manifest, within item (each item element) ... mManifest member variable</li>
 * <li>Within package, within spine (itemref child elements) ... mSpine member variable</li>
 * <li>Within package, within spine [toc] (toc attribute of the spine element) ... mToc member variable</li>
 * <li>Within package, within spine [page-progression-direction] (page-progression-direction attribute of the spine element) ... mPageProgressionDirection member variable</li>
 * </ul>
 * This class also provides additional methods necessary for dealing with package documents.
 */
public class OpfPackageDocument
	implements OpfPackageDocumentBase
{
	public  static final String    ACCESS_LAYOUT_IRI_PREFIX   = "http://www.access-company.com/2012/layout#";
	public  static final String    ACCESS_MEDIA_IRI_PREFIX    = "http://www.access-company.com/2014/media#";
	public  static final String    DEFAULT_IRI_PREFIX         = "http://idpf.org/epub/vocab/package/#";
	public  static final String    EBPAJ_IRI_PREFIX           = "http://www.ebpaj.jp/";
	public  static final String    MW_PF_PREFIX               = "https://mw-pf.jp/";
	public  static final String    RENDITION_IRI_PREFIX       = "http://www.idpf.org/vocab/rendition/#";
	public  static final String    RENDITION_IRI_PREFIX_IGNORABLE = "http://www.idpf.org/vocab/rendition/";
	public  static final String    SONY_LAYOUT_IRI_PREFIX     = "http://xmlns.sony.net/e-book/prs/layoutoptions/";
	public  static final boolean   SUPPORT_SONY_EXTENSION     = false;

	//List prefix and corresponding extension.
	private final Map<String,String> mPrefixes;
	//List IDs for manifest.
	private final Map<String,OpfItem> mManifest;
	//A list of id and idref combined into <itemref> for the elements inside <spine>.
	private final List<OpfItemRef> mSpine;
	//Values of access and media meta properties, keyed by property name.
	private final Map<String, List<String>> mAccessMetaProperties;
	//List of values extracted from child elements of the dc.
	private String[]                 mTitles;
	private String[]                 mCreators;
	private Date                     mDefaultDate;
	private String[]                 mLanguages;
	private String                   mEbpajGuide;
	private String                   mEbpajGuideVersion;
	// Item referenced by the toc attribute of <spine>
	private OpfItemRef               mToc;
	private OpfItem                  mNav;
	private OpfItem                  mRichNav;
	private String                   mCoverImagePath;
	private PageProgressionDirection mPageProgressionDirection;
	private SpreadLayoutSpec.DeviceOrientation mRenditionOrientation;
	private SpreadLayoutSpec.RenditionLayout mRenditionLayout;
	private SpreadLayoutSpec.RenditionSpread mRenditionSpread;
	private SpreadLayoutSpec.AccessScroll mAccessScroll;
	private SpreadLayoutSpec.AccessOrientation mAccessOrientation;
	private SpreadLayoutSpec.DeviceOrientation mSonyLayoutOrientation;
	private SpreadLayoutSpec.PageSpread mSonyLayoutPageSpread;
	private boolean                  mIsSonyLayoutFixedLayout;
	private boolean                  mIsSonyLayoutOverflowScroll;
	private String                   mSonyLayoutViewport;
	@Nullable
	private ContentScrollDirection   mContentScrollDirection;

	public List<OpfItemRef> getSpineDefault() {
		List<OpfItemRef> remainItemRef = new ArrayList<OpfItemRef>();
		for(OpfItemRef itemref: mSpine) {
			if(getFallbackItem(itemref) != null) {
				remainItemRef.add(itemref);
			}
		}
		return remainItemRef;
	}

	public List<OpfItem> getManifestDefault() {
		return null;
	}

	@Override
	public OpfItem getFallbackItem(OpfPackageDocumentBase.OpfItemRef itemref) {
		return getFallbackItem(itemref.getIdref());
	}

	/**
	 * Returns the index of the first linear itemref in the list, or 0 if there is none.
	 */
	public static int getStartSpineIndex(List<OpfItemRef> itemRefs) {
		int index = 0;
		for(OpfItemRef itemref: itemRefs) {
			if(itemref.getIsLinear()) {
				return index;
			}
			index++;
		}
		return 0;
	}

	private boolean isInsertItemProperties(@Nullable String properties) {
		return containedInList(MW_PF_PREFIX + "insert-item", properties);
	}

	/**
	 * {@inheritDoc}
	 * <p>Follows the fallback chain of the given item to its end and reports whether it looped back to an id already seen.
	 */
	@Override
	public boolean hasCircularFallbackChain(String idRef) {
		FallbackChainIterator iter = new FallbackChainIterator(idRef);
		while(iter.hasNext()) {
			iter.next();
		}
		return iter.hasFoundCycle();
	}

	/**
	 * {@inheritDoc}
	 * <p>Returns the first item in the fallback chain whose media type is supported, or null if there is none.
	 * A circular fallback chain ends the search at the point where the cycle is detected.
	 */
	@Override
	@Nullable
	public OpfItem getFallbackItem(String idRef) {
		FallbackChainIterator iter = new FallbackChainIterator(idRef);
		while(iter.hasNext()){
			OpfItem item = iter.next();
			String mediatype = item.getMediaType();
			if(isSupportType(mediatype)) {
				return item;
			}
		}
		return null;
	}

	@Nullable
	public OpfItemRef findItemRefByHref(String href) {
		for(OpfItemRef itemref: getSpineDefault()) {
			OpfItem item = findItemByHref(itemref, href);
			if(item != null) {
				return itemref;
			}
		}
		return null;
	}

	private boolean isSupportType(String mediatype) {
		return mediatype.equals("application/xhtml+xml")
				|| mediatype.equals("application/x-dtbook+xml")
				|| mediatype.equals("text/x-oeb1-document")
				|| mediatype.equals("application/pdf")
				|| isImageType(mediatype);
	}

	private boolean isImageType(String mediatype) {
		return mediatype.equals("image/jpeg")
		    || mediatype.equals("image/png")
		    || mediatype.equals("image/gif")
		    || mediatype.equals("image/svg+xml");
	}

	/**
	 * A constructor that creates an object from the contents of the package document.
	 * The stream is closed by this constructor when parsing ends.
	 * @param content Reads the package document from the provided InputStream and creates an object from its contents.
	 * @throws IOException Throws an exception if an error occurs when reading or closing the stream.
	 * Errors in the contents of the document are not reported; parsing simply stops at that point.
	 */
	public OpfPackageDocument(final InputStream content) throws IOException
	{
		// First, initialize the member variables to the default values.
		mRenditionOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
		mRenditionLayout = SpreadLayoutSpec.RenditionLayout.UNDEFINED;
		mRenditionSpread = SpreadLayoutSpec.RenditionSpread.UNDEFINED;
		mAccessScroll = SpreadLayoutSpec.AccessScroll.UNDEFINED;
		mAccessOrientation = SpreadLayoutSpec.AccessOrientation.UNDEFINED;
		mSonyLayoutOrientation = SpreadLayoutSpec.DeviceOrientation.UNDEFINED;
		mSonyLayoutPageSpread = SpreadLayoutSpec.PageSpread.AUTO;
		mIsSonyLayoutFixedLayout = false;
		mIsSonyLayoutOverflowScroll = false;
		mSonyLayoutViewport = null;
		mPrefixes = new HashMap<String, String>();
		mManifest = new HashMap<String, OpfItem>();
		mSpine = new ArrayList<OpfItemRef>();
		mAccessMetaProperties = new HashMap<String, List<String>>();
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

		// First of all, register the default prefixes defined by the constant Epub3 IRI as built-in ones.
		mPrefixes.put("dcterms", "http://purl.org/dc/terms/");
		mPrefixes.put("epubsc", "http://idpf.org/epub/vocab/sc/#");
		mPrefixes.put("marc", "http://id.loc.gov/vocabulary/");
		mPrefixes.put("media", "http://www.idpf.org/epub/vocab/overlays/#");
		mPrefixes.put("onix", "http://www.editeur.org/ONIX/book/codelists/current.html#");
		mPrefixes.put("rendition", "http://www.idpf.org/vocab/rendition/#");
		mPrefixes.put("schema", "http://schema.org/");
		mPrefixes.put("xsd", "http://www.w3.org/2001/XMLSchema#");
		mPrefixes.put("access", "http://www.access-company.com/2012/layout#");

		Objects.requireNonNull(content);
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();
			ChainedHandler handler = new ChainedHandler();
			handler.add(new DefaultHandler() {
				@Override
				public void startElement(String uri, String localName,
						String name, Attributes attr)
				{
					if(localName.equals("package")) {
						parsePrefixes(attr.getValue("prefix"));
					}
				}
			});
			handler.add(new SimpleCharactorsHandler("title") {
				private List<String> mTitleTmpList = new ArrayList<String>();
				@Override
				public void endDocument() {
					mTitles = mTitleTmpList.toArray(mTitles);
				}
				@Override
				public void onFindCharactors(String content) {
					mTitleTmpList.add(content);
				}
			});
			handler.add(new SimpleCharactorsHandler("creator") {
				private List<String> mCreatorTmpList = new ArrayList<String>();
				@Override
				public void endDocument() {
					mCreators = mCreatorTmpList.toArray(mCreators);
				}
				@Override
				public void onFindCharactors(String content) {
					mCreatorTmpList.add(content);
				}
			});
			handler.add(new SimpleCharactorsHandler("date") {
				@Override
				public void onFindCharactors(String content) {
					// Only the first date is used; the handler is deactivated afterwards.
					mDefaultDate = parseDataString(content);
					deactivate();
				}
			});
			handler.add(new SimpleCharactorsHandler("language") {
				private List<String> mLanguageTmpList = new ArrayList<String>();
				@Override
				public void endDocument() {
					mLanguages = mLanguageTmpList.toArray(mLanguages);
				}
				@Override
				public void onFindCharactors(String content) {
					mLanguageTmpList.add(content);
				}
			});
			handler.add(new SimpleCharactorsHandler("description") {
				@Override
				public void onFindCharactors(String content) {
					mEbpajGuide = content;
				}
				@Override
				public void startElement(String uri, String localName,
						String name, Attributes attr)
				{
					String id = attr.getValue("id");
					if(id == null)
						return;
					if(id.equals("ebpaj-guide"))
						super.startElement(uri, localName, name, attr);
				}
			});
			handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "layout") {
				@Override
				public void onFindCharactors(String content) {
					mRenditionLayout =
							SpreadLayoutSpec.RenditionLayout.convert(content);
				}
			});
			handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "spread") {
				@Override
				public void onFindCharactors(String content) {
					mRenditionSpread =
							SpreadLayoutSpec.RenditionSpread.convert(content);
				}
			});
			handler.add(new MetaPropertyHandler(EBPAJ_IRI_PREFIX + "guide-version") {
				@Override
				public void onFindCharactors(String content) {
					mEbpajGuideVersion = content;
				}
			});
			handler.add(new MetaPropertyHandler(ACCESS_LAYOUT_IRI_PREFIX + "scroll") {
				@Override
				public void onFindCharactors(String content) {
					mAccessScroll =
							SpreadLayoutSpec.AccessScroll.convert(content);
				}
			});
			handler.add(new MetaPropertyHandler(ACCESS_LAYOUT_IRI_PREFIX + "orientation") {
				@Override
				public void onFindCharactors(String content) {
					mAccessOrientation =
							SpreadLayoutSpec.AccessOrientation.convert(content);
				}
			});
			handler.add(new MetaPropertyHandler(RENDITION_IRI_PREFIX + "orientation") {
				@Override
				public void onFindCharactors(String content) {
					mRenditionOrientation =
							SpreadLayoutSpec.DeviceOrientation.convert(content);
				}
			});

			handler.add(new MetaNameHandler("scroll-direction") {
				@Override
				public void onFindContent(@NonNull String content) {
					if ("ttb".equals(content)) {
						mContentScrollDirection = ContentScrollDirection.TOP_TO_BOTTOM;
					}
				}
			});

			if(SUPPORT_SONY_EXTENSION)
				addSonyLayoutHandler(handler);
			handler.add(new AccessMetaPropertyHandler() {
				@Override
				public void onFindProperty(String property, String value) {
					List<String> propertyList;
					if(mAccessMetaProperties.containsKey(property)) {
						propertyList = mAccessMetaProperties.get(property);
					} else {
						propertyList = new ArrayList<String>();
					}
					propertyList.add(value);
					mAccessMetaProperties.put(property, propertyList);
				}
			});
			handler.add(new DefaultHandler() {
				@Override
				public void startElement(
						String uri, String localName, String name, Attributes attr)
				{
					if(!localName.equals("item")) {
						return;
					}
					String id = attr.getValue("id");
					String mediaType = attr.getValue("media-type");
					String href = attr.getValue("href");
					String fallback = attr.getValue("fallback");
					if(id != null && mediaType != null && href != null) {
						OpfItem item = new OpfItem(id, mediaType, href, fallback);
						mManifest.put(id, item);
						String properties = attr.getValue("properties");
						if(containedInList(DEFAULT_IRI_PREFIX  + "nav", properties)) {
							mNav = item;
						} else if(containedInList(ACCESS_LAYOUT_IRI_PREFIX + "metadata", properties)) {
							mRichNav = item;
						}
						if(containedInList(DEFAULT_IRI_PREFIX + "cover-image", properties)) {
							mCoverImagePath = item.getHref();
						}
					}
				}
			});
			handler.add(new DefaultHandler() {
				@Override
				public void startElement(
						String uri, String localName, String name, Attributes attr)
				{
					if(localName.equals("itemref")) {
						String id = attr.getValue("id");
						String idref = attr.getValue("idref");
						String linear = attr.getValue("linear");
						String properties = attr.getValue("properties");
						String viewport = mSonyLayoutViewport;
						boolean isLinear = linear == null || linear.equals("yes");
						if(idref != null) {
							ViewportProperties viewportProperties = viewport != null ? ViewportProperties.parse(viewport) : null;
							OpfItem opfItem = getFallbackItem(idref);
							boolean isDynamicContent = isInsertItemProperties(properties);
							DynamicAdvertisement dynamicAdvertisement = isDynamicContent ? new DynamicAdvertisement(idref) : null;
							SpreadLayoutSpec spreadLayoutSpec = createSpreadLayoutSpec(properties, opfItem, viewportProperties);
							OpfItemRef itemRef = new OpfItemRef(id, idref, dynamicAdvertisement, isLinear, spreadLayoutSpec);
							mSpine.add(itemRef);
						}
					}
				}
			});

			handler.add(new DefaultHandler() {
				private PageProgressionDirection stringToPageProgressionDirection(String lang) {
					if(lang.equals("ltr"))
						return PageProgressionDirection.LEFT_TO_RIGHT;
					else if(lang.equals("rtl"))
						return PageProgressionDirection.RIGHT_TO_LEFT;
					else
						return null;
				}
				@Override
				public void startElement(
						String uri, String localName, String name, Attributes attr)
				{
					if (localName.equals("spine")) {
						String toc = attr.getValue("toc");
						if (toc != null) {
							mToc = new OpfItemRef(null, toc);
						}
						String direction = attr.getValue("page-progression-direction");
						if(direction != null)
							mPageProgressionDirection = stringToPageProgressionDirection(direction);
					}
				}
			});
			try {
				parser.parse(content, handler);
			} catch(SAXException e) {
				// Keep the values collected before the point where parsing stopped.
				handler.endDocument();
			}
		} catch(ParserConfigurationException e) {
			throw new Error(e);
		} catch(SAXException ignore) {
		} finally {
			content.close();
		}
	}

	private OpfItem findItemByHref(OpfItemRef itemref, String href) {
		FallbackChainIterator iter = new FallbackChainIterator(itemref.getIdref());
		while(iter.hasNext()){
			OpfItem item = iter.next();
			if(item.getHref().equals(href))
				return item;
		}
		return null;
	}

	private void addSonyLayoutHandler(ChainedHandler handler) {
		handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "orientation") {
			@Override
			public void onFindCharactors(String content) {
				mSonyLayoutOrientation =
						SpreadLayoutSpec.DeviceOrientation.convert(content);
			}
		});
		handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "page-spread") {
			@Override
			public void onFindCharactors(String content) {
				mSonyLayoutPageSpread =
						SpreadLayoutSpec.PageSpread.convertSonyLayout(content);
			}
		});
		handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "fixed-layout") {
			@Override
			public void onFindCharactors(String content) {
				mIsSonyLayoutFixedLayout = Boolean.parseBoolean(content);
			}
		});
		handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "overflow-scroll") {
			@Override
			public void onFindCharactors(String content) {
				mIsSonyLayoutOverflowScroll = Boolean.parseBoolean(content);
			}
		});
		handler.add(new MetaPropertyHandler(SONY_LAYOUT_IRI_PREFIX + "viewport") {
			@Override
			public void onFindCharactors(String content) {
				mSonyLayoutViewport = content;
			}
		});
	}

	public static class ChainedHandler
	extends DefaultHandler
	{
		public List<DefaultHandler> mHandlerChain = new ArrayList<DefaultHandler>();

		private ChainedHandler() {
		}

		private void add(DefaultHandler handler) {
			mHandlerChain.add(handler);
		}

		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			for(DefaultHandler handler: mHandlerChain)
				handler.characters(ch, start, length);
		}

		@Override
		public void endDocument() throws SAXException {
			for(DefaultHandler handler: mHandlerChain)
				handler.endDocument();
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			for(DefaultHandler handler: mHandlerChain)
				handler.endElement(uri, localName, name);
		}

		@Override
		public void startDocument() throws SAXException {
			for(DefaultHandler handler: mHandlerChain)
				handler.startDocument();
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attr) throws SAXException {
			for(DefaultHandler handler: mHandlerChain)
				handler.startElement(uri, localName, name, attr);
		}
	}

	public static abstract class SimpleCharactorsHandler
		extends DefaultHandler
	{
		public abstract void onFindCharactors(String content);

		private final String mTagName;
		private StringBuffer mBuffer;
		private boolean mIsActive;

		@Override
		public void characters(char[] ch, int start, int length) {
			if(mBuffer != null)
				mBuffer.append(ch, start, length);
		}

		public void deactivate() {
			mIsActive = false;
		}

		@Override
		public void endElement(String uri, String localName, String name) {
			if(localName.equals(mTagName)) {
				if(mBuffer != null) {
					onFindCharactors(mBuffer.toString().replaceAll("^[ \\n\\r\\t]+|[ \\n\\r\\t]+$", ""));
					mBuffer = null;
				}
			}
		}

		@Override
		public void startElement(
				String uri, String localName, String name, Attributes attr)
		{
			if(mIsActive && localName.equals(mTagName) && mBuffer == null)
				mBuffer = new StringBuffer();
		}

		private SimpleCharactorsHandler(String mTagName) {
			this.mTagName = mTagName;
			mIsActive = true;
		}

	}

	public abstract class MetaPropertyHandler
	extends SimpleCharactorsHandler
	{
		private final String mProperty;

		public MetaPropertyHandler(String property) {
			super("meta");
			mProperty = property;
		}

		@Override
		public void startElement(
				String uri, String localName, String name, Attributes attr)
		{
			String attribute = attr.getValue("property");
			if(attribute == null)
				return;
			String expanded = expandPropertyToIri(attribute);
			if(expanded == null)
				return;
			if(expanded.contentEquals(mProperty)) {
				super.startElement(uri, localName, name, attr);
			}
		}
	}

	public abstract static class MetaNameHandler extends DefaultHandler {

		private static final String TAG = "meta";

		public abstract void onFindContent(@NonNull String content);

		@NonNull
		private final String mName;

		@Nullable
		private String mContent;

		public MetaNameHandler(@NonNull final String name) {
			mName = name;
		}

		@Override
		public void startElement(@NonNull final String uri, @NonNull final String localName,
				final String name, @NonNull final Attributes attr)
		{
			if (!TAG.equals(localName)) {
				return;
			}
			final String nameValue = attr.getValue("name");
			if (!mName.equals(nameValue)) {
				return;
			}
			mContent = attr.getValue("content");
		}

		@Override
		public void endElement(@NonNull final String uri, @NonNull final String localName, final String name) {
			if (!TAG.equals(localName)) {
				return;
			}
			if (mContent == null) {
				return;
			}
			onFindContent(mContent);
			mContent = null;
		}
	}

	public abstract class AccessMetaPropertyHandler
	extends SimpleCharactorsHandler
	{
		public String mProperty = null;

		public AccessMetaPropertyHandler() {
			super("meta");
		}

		public abstract void onFindProperty(String property, String content);

		@Override
		public void onFindCharactors(String content) {
			if(mProperty == null)
				return;
			onFindProperty(mProperty, content);
			mProperty = null;
		}

		@Override
		public void startElement(String uri, String localName, String name, Attributes attr) {
			String attribute = attr.getValue("property");
			if (attribute == null) {
				return;
			}
			mProperty = extractReferenceFromProperty(attribute);
			String prefix = extractIriFromProperty(attribute);
			if (prefix == null) {
				return;
			}
			if (prefix.contentEquals(ACCESS_LAYOUT_IRI_PREFIX)
					|| prefix.contentEquals(ACCESS_MEDIA_IRI_PREFIX)) {
				super.startElement(uri, localName, name, attr);
			}
		}
	}

	@Override
	public OpfItemRef getToc() {
		return mToc;
	}

	/**
	 * Returns the OPF Item object of the navigation document.
	 * @return Returns the OPF Item object of the manifest item with the nav property in the package document.
	 * Returns null if it does not exist.
	 */
	@Override
	public OpfItem getNavigationDocumentItem() {
		return mNav;
	}

	/**
	 * Returns the OPF Item object of the navigation document referenced from Rich Navigation Metadata.
	 * @return Returns the OPF Item object specified by Rich Navigation Metadata.
	 * Returns null if it does not exist.
	 */
	@Override
	public OpfItem getRichNavigationDocumentItem() {
		return mRichNav;
	}

	@Override
	public Map<String,String> getSupportedPrefixes() {
		return mPrefixes;
	}

	/**
	 * Returns the cover image path.
	 * @return Returns the path of the cover image. Returns null if it does not exist.
	 */
	public String getCoverImagePath()
	{
		return mCoverImagePath;
	}

	@Override
	public PageProgressionDirection getPageProgressionDirection() {
		return mPageProgressionDirection;
	}

	@Override
	public List<String> getAccessMetaProperties(String property) {
		return mAccessMetaProperties.get(property);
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

	@Override
	public RenditionLayout getGlobalRenditionLayout() {
		return mRenditionLayout;
	}

	@Override
	public RenditionSpread getGlobalRenditionSpread() {
		return mRenditionSpread;
	}

	@Override
	public DeviceOrientation getGlobalRenditionOrientation() {
		return mRenditionOrientation;
	}

	private SpreadLayoutSpec createSpreadLayoutSpec(String itemRefProperties, OpfItem opfItem, ViewportProperties viewport) {
		if (mIsSonyLayoutOverflowScroll) {
			return createDefaultSpreadLayoutSpec(itemRefProperties, viewport, RenditionLayout.PREPAGINATED,
					RenditionSpread.NONE, AccessScroll.BOTH, AccessOrientation.BOTH);
		}
		RenditionLayout renditionLayout = RenditionLayout.REFLOWABLE;
		RenditionSpread renditionSpread = RenditionSpread.AUTO;
		SpreadLayoutSpec.AccessScroll accessScroll = SpreadLayoutSpec.AccessScroll.NONE;
		SpreadLayoutSpec.AccessOrientation accessOrientation = SpreadLayoutSpec.AccessOrientation.BOTH;
		if (viewport != null && (viewport.getWidth() > 0 || viewport.getHeight() > 0)) {
			renditionLayout = RenditionLayout.PREPAGINATED;
		} else if (opfItem != null && isImageType(opfItem.getMediaType())) {
			renditionLayout = RenditionLayout.PREPAGINATED;
		} else if (mIsSonyLayoutFixedLayout) {
			renditionLayout = RenditionLayout.PREPAGINATED;
		}
		switch (mSonyLayoutPageSpread) {
		case FULL:
			renditionSpread = RenditionSpread.NONE;
			break;
		case DOUBLE:
			renditionSpread = RenditionSpread.BOTH;
			break;
		default:
			break;
		}

		return createDefaultSpreadLayoutSpec(itemRefProperties, viewport, renditionLayout,
				renditionSpread, accessScroll, accessOrientation);
	}

	private SpreadLayoutSpec createDefaultSpreadLayoutSpec(String properties, ViewportProperties viewport,
														   RenditionLayout defaultLayout, RenditionSpread defaultSpread, AccessScroll defaultScroll,
														   AccessOrientation defaultAccessOrientation) {
		SpreadLayoutSpec.PageSide pageSide = getPageSideFromProperties(properties);
		DeviceOrientation deviceOrientation = getOrientationFromProperties(properties);
		RenditionLayout renditionLayout = getRenditionLayoutFromProperties(properties, defaultLayout);
		RenditionSpread renditionSpread = getRenditionSpreadFromProperties(properties, defaultSpread);
		AccessScroll accessScroll = getAccessScrollFromProperties(properties, defaultScroll);
		AccessOrientation accessOrientation = getAccessOrientationFromProperties(properties, defaultAccessOrientation);
		return new SpreadLayoutSpec(mSonyLayoutPageSpread, pageSide, deviceOrientation,
				viewport, renditionLayout, renditionSpread, accessScroll, accessOrientation, mRenditionLayout);
	}

	public DeviceOrientation getOrientationFromProperties(String properties) {
		DeviceOrientation deviceOrientation = DeviceOrientation.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "orientation", properties));
		if (deviceOrientation != DeviceOrientation.UNDEFINED) {
			return deviceOrientation;
		}
		if (mRenditionOrientation != DeviceOrientation.UNDEFINED) {
			return mRenditionOrientation;
		}
		if (mSonyLayoutOrientation != DeviceOrientation.UNDEFINED) {
			return mSonyLayoutOrientation;
		}
		return DeviceOrientation.BOTH;
	}

	public PageSide getPageSideFromProperties(String properties) {
		if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-left", properties)) {
			return PageSide.LEFT;
		}
		if (containedInList(DEFAULT_IRI_PREFIX + "page-spread-right", properties)) {
			return PageSide.RIGHT;
		}
		if (containedInList(RENDITION_IRI_PREFIX + "page-spread-center", properties)) {
			return PageSide.CENTER;
		}
		return PageSide.DEFAULT;
	}

	public RenditionSpread getRenditionSpreadFromProperties(String properties, RenditionSpread defaultSpread) {
		RenditionSpread renditionSpread = RenditionSpread.convert(getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "spread", properties));
		if (renditionSpread != RenditionSpread.UNDEFINED) {
			return renditionSpread;
		}
		if (mRenditionSpread != RenditionSpread.UNDEFINED) {
			return mRenditionSpread;
		}
		return defaultSpread;
	}

	public AccessOrientation getAccessOrientationFromProperties(String properties, AccessOrientation defaultAccessOrientation) {
		SpreadLayoutSpec.AccessOrientation access = AccessOrientation.convert(getValueFromItemrefProperties(ACCESS_LAYOUT_IRI_PREFIX + "orientation", properties));
		if (access != AccessOrientation.UNDEFINED) {
			return access;
		}
		if (mAccessOrientation != AccessOrientation.UNDEFINED) {
			return mAccessOrientation;
		}
		return defaultAccessOrientation;
	}

	public AccessScroll getAccessScrollFromProperties(String properties, AccessScroll defaultAccessScroll) {
		SpreadLayoutSpec.AccessScroll access = AccessScroll.convert(getValueFromItemrefProperties(ACCESS_LAYOUT_IRI_PREFIX + "scroll", properties));
		if (access != AccessScroll.UNDEFINED) {
			return access;
		}
		if (mAccessScroll != AccessScroll.UNDEFINED) {
			return mAccessScroll;
		}
		return defaultAccessScroll;
	}

	public RenditionLayout getRenditionLayoutFromProperties(String properties, RenditionLayout defaultLayout) {
		SpreadLayoutSpec.RenditionLayout layout = RenditionLayout.convert(
				getValueFromItemrefProperties(RENDITION_IRI_PREFIX + "layout", properties));
		if (layout != RenditionLayout.UNDEFINED) {
			return layout;
		}
		if (mRenditionLayout != RenditionLayout.UNDEFINED) {
			return mRenditionLayout;
		}
		return defaultLayout;
	}

	/**
	 * Returns the value of the first itemref property that expands to the given IRI followed by "-".
	 * @param iri IRI of the property, such as the rendition layout IRI.
	 * @param properties Contents of the properties attribute of the itemref.
	 * @return The part after "-", or null if there is no such property.
	 */
	public String getValueFromItemrefProperties(String iri, String properties) {
		String head = iri + "-";
		if(properties == null) {
			return null;
		}
		for(String property: properties.split("\\s+")) {
			String expanded = expandPropertyToIri(property);
			if(expanded != null && expanded.startsWith(head)) {
				return expanded.substring(head.length());
			}
		}
		return null;
	}

	private Date parseDataString(String text) {
		for (DateFormat dateFormat : DATE_FORMATS) {
			try {
				Date date = dateFormat.parse(text);
				return date;
			} catch (ParseException e) {
			}
		}
		return null;
	}

	@Override
	@Nullable
	public ContentScrollDirection getContentScrollDirection() {
		return mContentScrollDirection;
	}

	/**
	 * Returns the IRI bound to the prefix of property.
	 * @param property The contents of a property attribute, such as "rendition:layout".
	 * @return Returns the IRI of the prefix. Returns null if the prefix is not declared.
	 */
	public String extractIriFromProperty(String property) {
		int prefixEnd = property.indexOf(':');
		if(prefixEnd < 0) {
			// Implicit use of default vocabulary.
			return DEFAULT_IRI_PREFIX;
		}
		String prefix = property.substring(0, prefixEnd);
		String category = mPrefixes.get(prefix);
		if(category == null) {
			// prefix is not declared.
			return null;
		}
		return category;
	}

	/**
	 * Returns the property name.
	 * @param property The contents of a property attribute, such as "rendition:layout".
	 * @return Returns the property name (string other than the prefix).
	 */
	public String extractReferenceFromProperty(String property) {
		int prefixEnd = property.indexOf(':');
		return prefixEnd < 0 ? property : property.substring(prefixEnd + 1);
	}

	/**
	 * Concatenates the IRI of the prefix with the property name and returns the resulting string.
	 * @param property The contents of a property attribute, such as "rendition:layout".
	 * @return Returns a string obtained by concatenating the IRI of the prefix and the property name.
	 * Returns null if the prefix of the property is not declared.
	 */
	public String expandPropertyToIri(String property) {
		String base = extractIriFromProperty(property);
		if(base == null) {
			return null;
		}
		String suffix = extractReferenceFromProperty(property);
		return PathUtils2.concat(base, suffix);
	}
	public boolean containedInList(final String reference, final String propertyList) {
		if(propertyList != null) {
			for(String property: propertyList.split("\\s+")) {
				String expanded = expandPropertyToIri(property);
				if(expanded != null) {
					if(expanded.contentEquals(reference))
						return true;
				}
			}
		}
		return false;
	}

	public void parsePrefixes(String text) {
		if(text == null)
			return;
		Pattern pattern = Pattern.compile("(\\S+): +(\\S+)");
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()) {
			String prefix = matcher.group(1);
			String extension = matcher.group(2);
			if(isIgnorablePrefixAndUri(prefix, extension)) {
				mPrefixes.put(prefix, extension);
			}
		}
	}

	public boolean isIgnorablePrefixAndUri(String prefix, String uri) {
		if(prefix.equals("rendition")) {
			// The rendition prefix bound to the URI without the trailing '#' is rejected.
			return !uri.equals(RENDITION_IRI_PREFIX_IGNORABLE);
		}
		// Otherwise it doesn't matter
		return true;
	}

	public OpfItem getItem(OpfItemRef itemref) {
		return mManifest.get(itemref.getIdref());
	}

	public Iterator<OpfItem> getFallbackChain(String idref) {
		return new FallbackChainIterator(idref);
	}

	public class FallbackChainIterator
	implements Iterator<OpfItem>
	{
		private final Set<String> mSeenIds;
		private OpfItem mNextItem;
		private boolean mHasFoundCycle;

		public boolean hasFoundCycle() {
			return mHasFoundCycle;
		}

		@Override
		public boolean hasNext()
		{
			return mNextItem != null;
		}

		@Override
		public OpfItem next() {
			OpfItem opfItem = mNextItem;
			if(opfItem == null) {
				// When hasNext returns false and then calls next, do nothing and return null.
				return null;
			}
			String fallback = opfItem.getFallback();
			mHasFoundCycle = mSeenIds.contains(fallback);
			if(fallback == null || mHasFoundCycle) {
				// Since the same id has been seen, the package document may have a circular reference.
				// At this point, it ends to avoid infinite loop processing.
				mNextItem = null;
			} else {
				mNextItem = mManifest.get(fallback);
				mSeenIds.add(fallback);
			}
			return opfItem;
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		private FallbackChainIterator(String idref) {
			mSeenIds = new HashSet<String>();
			mSeenIds.add(idref);
			mHasFoundCycle = false;
			mNextItem = mManifest.get(idref);
		}
	}

	public static class OpfItemRef
		implements OpfPackageDocumentBase.OpfItemRef
	{
		private final String mId;
		private final String mIdref;
		private final DynamicAdvertisement mDynamicAdvertisement;
		private final boolean mIsLinear;
		private final SpreadLayoutSpec mSpreadLayoutSpec;

		@Override
		public DynamicAdvertisement getDynamicAdvertisement() {
			return mDynamicAdvertisement;
		}

		@Override
		public String getId() {
			return mId;
		}

		@Override
		public String getIdref() {
			return mIdref;
		}

		@Override
		public boolean getIsLinear() {
			return mIsLinear;
		}

		@Override
		public SpreadLayoutSpec getSpreadLayoutSpec() {
			return mSpreadLayoutSpec;
		}

		public OpfItemRef(String id, String idref) {
			this(id, idref, false);
		}

		public OpfItemRef(String id, String idref, boolean linear) {
			this(id, idref, null, linear, SpreadLayoutSpec.DEFAULT);
		}

		public OpfItemRef(String id, String idref, DynamicAdvertisement dynamicAdvertisement, boolean linear, SpreadLayoutSpec spreadLayoutSpec) {
			mId = id;
			mIdref = idref;
			mDynamicAdvertisement = dynamicAdvertisement;
			mIsLinear = linear;
			mSpreadLayoutSpec = spreadLayoutSpec;
		}
	}

	public static class OpfItem
		implements OpfPackageDocumentBase.OpfItem
	{
		@Override
		public String getFallback() {
			return mFallback;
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

		private final String mId;
		private final String mMediaType;
		private final String mHref;
		private final String mFallback;

		public OpfItem(String id, String mediaType, String href, String fallback) {
			mId = id;
			mMediaType = mediaType;
			mHref = href;
			mFallback = fallback;
		}
	}
}
