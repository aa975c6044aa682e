/*
 * Reads an NCX document into an Ncx with a namespace-aware SAX parser. ParserHandler flattens the
 * navPoint tree into a list and records each point's depth, reusing NavPointBuilder and
 * NavLabelBuilder as scratch state for the point and label currently open. A point is added either
 * when its first child navPoint starts or when it ends, whichever comes first, so parents come
 * before their children. Elements outside the NCX namespace are skipped.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public final class NcxParser {
    public static final String NCX_NAMESPACE = "http://www.daisy.org/z3986/2005/ncx/";
    public static final String NAV_POINT_ELEMENT_NAME = "navPoint";
    public static final String NAV_LABEL_ELEMENT_NAME = "navLabel";
    public static final String CONTENT_ELEMENT_NAME = "content";
    public static final String XML_LANG_ATTRIBUTE_NAME = "xml:lang";
    public static final String PLAY_ORDER_ATTRIBUTE_NAME = "playOrder";
    public static final String SRC_ATTRIBUTE_NAME = "src";

    private static final URI EMPTY_URI = URI.create("");
    /**
     * Used when playOrder is absent, not an integer, or not positive, so every point that is
     * created meets NcxNavPoint's requirement of a play order of 1 or more.
     */
    private static final int DEFAULT_PLAY_ORDER = 1;

    private final @NonNull SAXParser mParser;
    private final @NonNull UriFilter mUriFilter;

    /**
     * Collects one navLabel's text across several characters calls; initialize must run before
     * each label because the builder is reused.
     */
    public static final class NavLabelBuilder {
        private @Nullable String mLang;
        private final StringBuilder mText = new StringBuilder();

        private NavLabelBuilder() {}

        public void addText(@NonNull char[] ch, int start, int length) {
            mText.append(ch, start, length);
        }

        /**
         * Trims only the surrounding whitespace; inner newlines stay for NcxNavPoint to collapse.
         */
        public @NonNull Ncx.NavLabel createNavLabel() {
            String text = mText.toString();
            text = text.trim();
            return new Ncx.NavLabel(mLang, text);
        }

        public void initialize() {
            mLang = null;
            mText.setLength(0);
        }

        public void setLang(@Nullable String lang) {
            mLang = lang;
        }
    }

    /**
     * Holds the fields of the open navPoint. initialize restores the defaults (depth 0, play order
     * 1, no labels, EMPTY_URI), so a point with no content src ends up with EMPTY_URI.
     */
    public static final class NavPointBuilder {
        private int mNestLevel;
        private int mPlayOrder;
        private final @NonNull List<Ncx.NavLabel> mNavLabels = new ArrayList<>(1);
        private @NonNull URI mUri;

        public NavPointBuilder() {
            initialize();
        }

        public void addNavLabel(@NonNull Ncx.NavLabel navLabel) {
            Objects.requireNonNull(navLabel);
            mNavLabels.add(navLabel);
        }

        public @NonNull Ncx.NcxNavPoint createNavPoint() {
            // The labels are copied into a new unmodifiable list, so the clear() in a later
            // initialize leaves points already created unchanged.
            List<Ncx.NavLabel> navLabels =
                    Collections.unmodifiableList(new ArrayList<>(mNavLabels));
            return new Ncx.NcxNavPoint(mNestLevel, mPlayOrder, navLabels, mUri);
        }

        public void initialize() {
            mNestLevel = 0;
            mPlayOrder = DEFAULT_PLAY_ORDER;
            mNavLabels.clear();
            mUri = EMPTY_URI;
        }

        /**
         * Throws IllegalArgumentException for a negative depth, and setPlayOrder does the same for
         * a play order of zero or less; the handler passes only its open-navPoint count and the
         * positive result of extractPlayOrder.
         */
        public void setNestLevel(int nestLevel) {
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }
            mNestLevel = nestLevel;
        }

        public void setPlayOrder(int playOrder) {
            if (playOrder <= 0) {
                throw new IllegalArgumentException();
            }
            mPlayOrder = playOrder;
        }

        public void setUri(@NonNull URI uri) {
            Objects.requireNonNull(uri);
            mUri = uri;
        }
    }

    public static final class ParserHandler extends DefaultHandler {
        private final @NonNull UriFilter mUriFilter;
        private final NavPointBuilder mNavPointBuilder = new NavPointBuilder();
        private final NavLabelBuilder mNavLabelBuilder = new NavLabelBuilder();
        private final List<Ncx.NcxNavPoint> mNavPoints = new ArrayList<>();
        /**
         * Number of navPoint elements currently open; it becomes the nest level of the next point
         * that starts.
         */
        private int mNavPointNestLevel = 0;
        /**
         * True while the builder holds a started point that has not yet been added, which keeps a
         * parent from being added twice: once when its first child starts and again at its own
         * end.
         */
        private boolean mHasUncreatedNavPoint = false;
        private boolean mIsParsingNavLabel = false;

        public ParserHandler(@NonNull UriFilter uriFilter) {
            mUriFilter = uriFilter;
        }

        private void endNavLabelElement() {
            if (!mIsParsingNavLabel) {
                return;
            }
            Ncx.NavLabel navLabel = mNavLabelBuilder.createNavLabel();
            mNavPointBuilder.addNavLabel(navLabel);
            mIsParsingNavLabel = false;
        }

        private void endNavPointElement() {
            finishCurrentNavPoint();
            if (mNavPointNestLevel > 0) {
                mNavPointNestLevel--;
            }
        }

        /**
         * Looked up by qualified name. Examples: "5" gives 5; "x" gives 1 through the caught
         * NumberFormatException; "0" and "-3" give 1; a missing attribute gives 1.
         */
        private int extractPlayOrder(@NonNull Attributes atts) {
            int playOrder = DEFAULT_PLAY_ORDER;
            String playOrderString = atts.getValue(PLAY_ORDER_ATTRIBUTE_NAME);
            if (playOrderString != null) {
                try {
                    playOrder = Integer.parseInt(playOrderString);
                } catch (NumberFormatException ignore) {
                }
            }
            if (playOrder <= 0) {
                playOrder = DEFAULT_PLAY_ORDER;
            }
            return playOrder;
        }

        private void finishCurrentNavPoint() {
            if (!mHasUncreatedNavPoint) {
                return;
            }
            Ncx.NcxNavPoint navPoint = mNavPointBuilder.createNavPoint();
            mNavPoints.add(navPoint);
            mHasUncreatedNavPoint = false;
        }

        private void startContentElement(@NonNull Attributes atts) {
            URI src = null;
            String srcString = atts.getValue(SRC_ATTRIBUTE_NAME);
            if (srcString != null) {
                // A missing src and a null result from the filter both give EMPTY_URI; a later
                // content element in the same point overwrites the earlier one.
                src = mUriFilter.filterWithKey(srcString, null);
            }
            if (src == null) {
                src = EMPTY_URI;
            }
            mNavPointBuilder.setUri(src);
        }

        private void startNavLabelElement(@NonNull Attributes atts) {
            mIsParsingNavLabel = true;
            mNavLabelBuilder.initialize();
            // xml:lang is looked up by qualified name and is null when absent.
            mNavLabelBuilder.setLang(atts.getValue(XML_LANG_ATTRIBUTE_NAME));
        }

        /**
         * Example: for <navPoint playOrder="3"> containing <navPoint playOrder="4">, the outer
         * point is added with depth 0 and order 3 when the inner one starts. The inner point gets
         * depth 1 and is added at its end, and the outer end then only lowers the depth.
         */
        private void startNavPointElement(@NonNull Attributes atts) {
            finishCurrentNavPoint();
            mHasUncreatedNavPoint = true;
            mNavPointBuilder.initialize();
            mNavPointBuilder.setNestLevel(mNavPointNestLevel);
            mNavPointBuilder.setPlayOrder(extractPlayOrder(atts));
            mNavPointNestLevel++;
        }

        @Override
        public void characters(@NonNull char[] ch, int start, int length) {
            // Text outside navLabel, such as whitespace between elements, is dropped. Text is
            // appended because SAX may split it across calls.
            if (mIsParsingNavLabel) {
                mNavLabelBuilder.addText(ch, start, length);
            }
        }

        public @NonNull Ncx createNewNcx() {
            // Wraps the handler's own list, so it belongs after parsing; parse calls it on a fresh
            // handler each time.
            return new Ncx(Collections.unmodifiableList(mNavPoints));
        }

        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            // External entities and DTDs are not loaded; they resolve to empty content.
            return new InputSource(new StringReader(""));
        }

        @Override
        public void endElement(@NonNull String namespaceUri, @NonNull String localName,
                               @NonNull String qName) {
            if (!namespaceUri.contentEquals(NcxParser.NCX_NAMESPACE)) {
                return;
            }
            if (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                endNavPointElement();
            } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                endNavLabelElement();
            }
        }

        @Override
        public void startElement(@NonNull String namespaceUri, @NonNull String localName,
                                 @NonNull String qName, @NonNull Attributes atts) {
            if (!namespaceUri.contentEquals(NcxParser.NCX_NAMESPACE)) {
                return;
            }
            if (localName.contentEquals(NAV_POINT_ELEMENT_NAME)) {
                startNavPointElement(atts);
            } else if (localName.contentEquals(NAV_LABEL_ELEMENT_NAME)) {
                startNavLabelElement(atts);
            } else if (localName.contentEquals(CONTENT_ELEMENT_NAME)) {
                startContentElement(atts);
            }
        }
    }

    public NcxParser(@NonNull UriFilter uriFilter) throws SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            mParser = factory.newSAXParser();
        } catch (ParserConfigurationException e) {
            // Namespace awareness is required for the handler's namespace checks; a configuration
            // failure is treated as impossible.
            throw new AssertionError(e);
        }
        mUriFilter = uriFilter;
    }

    public @NonNull
    Ncx parse(@NonNull InputSource resolveToNcx)
            throws IOException, SAXException {
        // Each call gets a new handler, so results from earlier calls are unaffected; the shared
        // mParser is reused, and parse exceptions propagate.
        ParserHandler handler = new ParserHandler(mUriFilter);
        mParser.parse(resolveToNcx, handler);
        return handler.createNewNcx();
    }
}
