/*
 * Parses an EPUB navigation document (XHTML) with a namespace-aware SAX parser and turns each nav
 * element into an EpubNavigationList. Handler receives the SAX events and keeps counters for ol,
 * rp, rt and item nesting. It feeds text, alt text, hrefs and epub:type values into one list
 * builder and one item builder, and it reuses both. HiddenHandler sees every start and end event
 * first, so each item can record whether it lies under an element that carries a hidden attribute.
 * parse creates a fresh Handler for each call while reusing the same SAXParser, so builder and
 * counter state starts clean for every document.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NavigationDocumentParser {
    public static final String XHTML_NAMESPACE = "http://www.w3.org/1999/xhtml";
    public static final String NAV_ELEMENT_NAME = "nav";
    public static final String OL_ELEMENT_NAME = "ol";
    public static final String RP_ELEMENT_NAME = "rp";
    public static final String RT_ELEMENT_NAME = "rt";
    public static final String A_ELEMENT_NAME = "a";
    public static final String SPAN_ELEMENT_NAME = "span";
    public static final String IMG_ELEMENT_NAME = "img";
    public static final String ALT_ATTRIBUTE_NAME = "alt";
    public static final String HREF_ATTRIBUTE_NAME = "href";
    /**
     * The type attribute of both nav elements and items is looked up in this namespace, so a type
     * attribute without a namespace is not read.
     */
    public static final String EPUB_NAMESPACE = "http://www.idpf.org/2007/ops";
    public static final String TYPE_ATTRIBUTE_NAME = "type";
    /**
     * Unlike type, this attribute is matched by qualified name with no namespace, and on elements
     * of any namespace.
     */
    public static final String HIDDEN_ATTRIBUTE_NAME = "hidden";

    /**
     * Used when an href is present but the filter gives null, so that case stays distinct from a
     * missing href, which maps to null.
     */
    private static final URI EMPTY_URI = URI.create("");
    /**
     * Splits on runs of whitespace, so "toc   landmarks" gives two values rather than values
     * padded with empty strings.
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s+");

    private final @NonNull SAXParser mParser;

    /**
     * Tracks whether the current element lies inside one that carries a hidden attribute.
     * mNestLevel counts the open elements from that ancestor down, including the ancestor itself,
     * so the flag clears at its matching end tag. For example, <ol hidden><li><a> reaches level 3,
     * and the three end tags bring it back to 0.
     */
    public static final class HiddenHandler extends DefaultHandler {
        private boolean mIsHidden = false;
        private int mNestLevel = 0;

        private HiddenHandler() {}

        @Override
        public void endElement(@NonNull String namespaceUri, @NonNull String localName,
                               @NonNull String qName) {
            // Outside a hidden subtree, end events change nothing here.
            if (mIsHidden) {
                mNestLevel--;
                if (mNestLevel == 0) {
                    mIsHidden = false;
                }
            }
        }

        public boolean isHidden() {
            return mIsHidden;
        }

        @Override
        public void startElement(@NonNull String namespaceUri, @NonNull String localName,
                                 @NonNull String qName, @NonNull Attributes atts) {
            // Once inside a hidden subtree, every start only adds depth, so a hidden attribute
            // nested inside another needs no separate tracking.
            if (mIsHidden) {
                mNestLevel++;
                return;
            }
            // Any value, even an empty one, marks the element as hidden; only a missing attribute
            // leaves it visible.
            if (atts.getValue(HIDDEN_ATTRIBUTE_NAME) != null) {
                mIsHidden = true;
                mNestLevel = 1;
            }
        }
    }

    /**
     * Receives the SAX events for one document. Most counters reset only when a nav element
     * starts, so one instance serves one parse.
     */
    public static final class Handler extends DefaultHandler {
        private final @NonNull UriFilter mUriFilter;
        /**
         * Receives one list for each nav element that closes, in document order.
         */
        private final @NonNull List<? super EpubNavigationList> mResultLists;
        private final NavigationBuilder.NavigationListBuilder mListBuilder =
                new NavigationBuilder.NavigationListBuilder();
        private final NavigationBuilder.NavigationItemBuilder mItemBuilder =
                new NavigationBuilder.NavigationItemBuilder();
        private final HiddenHandler mHiddenHandler = new HiddenHandler();

        private boolean mIsParsingNavElement = false;
        private boolean mIsParsingHeading = false;
        /**
         * Counts ol depth only inside nav; the first ol is at level 1.
         */
        private int mOlNestLevel = 0;
        private int mRpNestLevel = 0;
        private int mRtNestLevel = 0;
        /**
         * Counts the a and span elements open inside nav; only the outermost of them starts a new
         * item.
         */
        private int mItemNestLevel = 0;

        public Handler(@NonNull UriFilter uriFilter,
                       @NonNull List<? super EpubNavigationList> resultLists) {
            mUriFilter = uriFilter;
            mResultLists = resultLists;
        }

        /**
         * Accepts exactly h1 through h6. "h3" passes, "h7" and "hr" fail the digit check, and
         * "head" fails on length.
         */
        private static boolean isHeadingElementName(@NonNull String elementName) {
            int length = elementName.length();
            if (length != 2) {
                return false;
            }
            if (elementName.charAt(0) != 'h') {
                return false;
            }
            char levelDigit = elementName.charAt(1);
            return '1' <= levelDigit && levelDigit <= '6';
        }

        private void endHeadingElement() {
            mIsParsingHeading = false;
        }

        /**
         * Runs for every closing a or span, including ones outside nav, which the guard ignores.
         * The item is built and added only when the outermost one closes, so <span><a>…</a></span>
         * yields one item, not two.
         */
        private void endItem() {
            if (mItemNestLevel <= 0) {
                return;
            }
            mItemNestLevel--;
            if (mItemNestLevel != 0) {
                return;
            }
            EpubNavigationItem item = mItemBuilder.create();
            mListBuilder.addItem(item);
        }

        /**
         * Keeps a stray closing nav from adding a list that was never started.
         */
        private void endNavElement() {
            if (!mIsParsingNavElement) {
                return;
            }
            mIsParsingNavElement = false;
            EpubNavigationList navList = mListBuilder.create();
            mResultLists.add(navList);
        }

        private void endOlElement() {
            mOlNestLevel--;
        }

        /**
         * The counter is kept from going below zero; otherwise a stray end tag would cancel out a
         * later start, and the ruby text after it would then be kept.
         */
        private void endRpElement() {
            if (mRpNestLevel > 0) {
                mRpNestLevel--;
            }
        }

        private void endRtElement() {
            if (mRtNestLevel > 0) {
                mRtNestLevel--;
            }
        }

        /**
         * Headings outside nav are ignored. For example, two h2 headings "A" and "B" in one nav
         * give the heading text "\nA\nB".
         */
        private void startHeadingElement(@NonNull Attributes atts) {
            if (!mIsParsingNavElement) {
                return;
            }
            mIsParsingHeading = true;
            mListBuilder.appendHeadingText("\n"); // newline is inserted between headings.
        }

        /**
         * An image's alt text stands in for text. A heading takes priority over an item caption,
         * and an image outside both is dropped.
         */
        private void startImgElement(@NonNull Attributes atts) {
            String altText = atts.getValue(ALT_ATTRIBUTE_NAME);
            if (altText == null) {
                return;
            }
            if (mRpNestLevel > 0 || mRtNestLevel > 0) {
                return;  // Ignore alt text inside 'rp' or 'rt'.
            }
            if (mIsParsingHeading) {
                mListBuilder.appendHeadingText(altText);
            } else if (mItemNestLevel > 0) {
                mItemBuilder.appendCaption(altText);
            }
        }

        private void startItem(@NonNull Attributes atts) {
            if (!mIsParsingNavElement) {
                return;
            }

            // The post-increment tests the depth before counting this element. A depth of 0 means
            // a new item starts; anything higher means a nested a or span, whose href is used only
            // when the builder reports no URI set, as in <span><a href="c1.xhtml">…</a></span>.
            if (mItemNestLevel++ > 0) {
                // build nested element's href
                if (!mItemBuilder.isUriSet()) {
                    String href = atts.getValue(HREF_ATTRIBUTE_NAME);
                    URI uri = toUri(href);
                    mItemBuilder.setUri(uri);
                }
                return;
            }

            // Clears whatever the previous item left in the shared builder before this item's
            // fields are set.
            mItemBuilder.initialize();
            {
                String typeValues = atts.getValue(EPUB_NAMESPACE, TYPE_ATTRIBUTE_NAME);
                String[] types = splitPropertyValues(typeValues);
                mItemBuilder.setTypes(types);
            }
            {
                String href = atts.getValue(HREF_ATTRIBUTE_NAME);
                URI uri = toUri(href);
                mItemBuilder.setUri(uri);
            }
            {
                // nav element's nest level is 0, and first ol element's nest level is 1.
                @IntRange(from = 0) int nestLevel = Math.max(mOlNestLevel - 1, 0);
                // Example: an item directly in the first ol gets 1-1=0, an item in an ol nested in
                // it gets 1, and an item with no enclosing ol gets max(-1,0)=0.
                mItemBuilder.setNestLevel(nestLevel);
            }
            // HiddenHandler has already seen this element's start, so an a or span that carries
            // hidden itself counts as hidden.
            mItemBuilder.setHidden(mHiddenHandler.isHidden());
        }

        /**
         * Resets the nav-level state and starts a new list; clearing the heading flag stops a
         * heading left open earlier from capturing text in this nav.
         */
        private void startNavElement(@NonNull Attributes atts) {
            mIsParsingNavElement = true;
            mIsParsingHeading = false;
            mOlNestLevel = 0;
            mItemNestLevel = 0;
            mListBuilder.initialize();
            {
                String typeValues = atts.getValue(EPUB_NAMESPACE, TYPE_ATTRIBUTE_NAME);
                String[] types = splitPropertyValues(typeValues);
                mListBuilder.setTypes(types);
            }
        }

        private void startOlElement(@NonNull Attributes atts) {
            if (!mIsParsingNavElement) {
                return;
            }
            mOlNestLevel++;
        }

        private void startRpElement(@NonNull Attributes atts) {
            if (!mIsParsingNavElement) {
                return;
            }
            mRpNestLevel++;
        }

        private void startRtElement(@NonNull Attributes atts) {
            if (!mIsParsingNavElement) {
                return;
            }
            mRtNestLevel++;
        }

        /**
         * A missing href gives null, meaning no link; an href that the filter maps to null gives
         * EMPTY_URI.
         */
        private @Nullable URI toUri(@Nullable String maybeUri) {
            if (maybeUri == null) {
                return null;
            }

            URI uri = mUriFilter.filterWithKey(maybeUri, null);
            return uri == null ? EMPTY_URI : uri;
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities and DTDs are not loaded; they resolve to empty content.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void characters(@NonNull char[] ch, int start, int length) {
            // Ruby annotation text inside rp or rt is skipped, heading text takes priority over
            // captions, and text outside both is dropped; SAX may split one text run across
            // several calls, so text is appended rather than set.
            if (mRpNestLevel <= 0 && mRtNestLevel <= 0) {

                if (mIsParsingHeading) {
                    mListBuilder.appendHeadingText(ch, start, length);
                }
                else if (mItemNestLevel > 0) {
                    mItemBuilder.appendCaption(ch, start, length);
                }
            }
        }

        @Override
        public void endElement(@NonNull String namespaceUri, @NonNull String localName,
                               @NonNull String qName) {
            // Hidden tracking runs for every element in every namespace, before the XHTML check,
            // so its end events stay matched to the start events it counted.
            mHiddenHandler.endElement(namespaceUri, localName, qName);
            if (!namespaceUri.contentEquals(XHTML_NAMESPACE)) {
                return;
            }
            if (isHeadingElementName(localName)) {
                endHeadingElement();
            } else if (localName.contentEquals(A_ELEMENT_NAME)) {
                endItem();
            } else if (localName.contentEquals(NAV_ELEMENT_NAME)) {
                endNavElement();
            } else if (localName.contentEquals(OL_ELEMENT_NAME)) {
                endOlElement();
            } else if (localName.contentEquals(RP_ELEMENT_NAME)) {
                endRpElement();
            } else if (localName.contentEquals(RT_ELEMENT_NAME)) {
                endRtElement();
            } else if (localName.contentEquals(SPAN_ELEMENT_NAME)) {
                endItem();
            }
        }

        @Override
        public void startElement(@NonNull String namespaceUri, @NonNull String localName,
                                 @NonNull String qName, @NonNull Attributes atts) {
            // This runs before dispatch so that startItem, which reads isHidden, already sees a
            // hidden attribute on the element itself.
            mHiddenHandler.startElement(namespaceUri, localName, qName, atts);
            if (!namespaceUri.contentEquals(XHTML_NAMESPACE)) {
                return;
            }
            if (isHeadingElementName(localName)) {
                startHeadingElement(atts);
            } else if (localName.contentEquals(A_ELEMENT_NAME)) {
                startItem(atts);
            } else if (localName.contentEquals(IMG_ELEMENT_NAME)) {
                startImgElement(atts);
            } else if (localName.contentEquals(NAV_ELEMENT_NAME)) {
                startNavElement(atts);
            } else if (localName.contentEquals(OL_ELEMENT_NAME)) {
                startOlElement(atts);
            } else if (localName.contentEquals(RP_ELEMENT_NAME)) {
                startRpElement(atts);
            } else if (localName.contentEquals(RT_ELEMENT_NAME)) {
                startRtElement(atts);
            } else if (localName.contentEquals(SPAN_ELEMENT_NAME)) {
                // A span starts an item just like an a, giving a caption that may have no href.
                startItem(atts);
            }
        }
    }

    /**
     * Null stays null. Trimming first means " toc " gives ["toc"] rather than a leading empty
     * string.
     */
    private @Nullable static String[] splitPropertyValues(@Nullable String propertyValues) {
        if (propertyValues == null) {
            return null;
        }
        return SPACE_PATTERN.split(propertyValues.trim());
    }

    /**
     * Namespace awareness is required because the handlers match on namespaceUri and localName; a
     * configuration failure is treated as impossible and rethrown as AssertionError.
     */
    public NavigationDocumentParser() throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            mParser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns an unmodifiable list with one entry per closed nav element, in document order, or an
     * empty list if there are none. IOException and SAXException from the parse propagate.
     */
    public @NonNull List<? extends EpubNavigationList> parse(@NonNull UriFilter uriFilter,
                                                             @NonNull InputSource inputSource)
            throws IOException, SAXException {
        ArrayList<EpubNavigationList> resultLists = new ArrayList<>();
        Handler handler = new Handler(uriFilter, resultLists);
        mParser.parse(inputSource, handler);
        return Collections.unmodifiableList(resultLists);
    }
}
