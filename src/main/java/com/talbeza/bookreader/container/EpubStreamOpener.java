/*
 * Wraps another StreamOpener and, for paths ending in .opf, rewrites the package document by
 * dropping spine itemrefs whose manifest href is accepted by a predicate from the OpfCustomizer
 * set through setOpfCustomizer. openContent maps manifest item ids to hrefs and removes matching
 * itemrefs from the single spine element. It then serializes the DOM through
 * createInputStreamFromDomDocument, which stores the bytes in a shared cache. Later .opf opens
 * while a predicate is present return fresh streams over those cached bytes instead of parsing
 * again. Other paths, or a missing customizer or predicate, pass the underlying stream through
 * untouched.
 */
package com.talbeza.bookreader.container;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.talbeza.bookreader.Predicate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * EpubStreamOpener is a decorator class that rewrites the .opf contents of the underlying StreamOpener,
 * i.e. removes itemrefs in spine chosen by the OpfCustomizer.
 */
public class EpubStreamOpener implements StreamOpener {
    @NonNull private final StreamOpener mStreamOpener;
    @Nullable private OpfCustomizer mOpfCustomizer;
    /**
     * Holds the rewritten .opf bytes from the first rewrite, or an empty array after a DOM
     * failure, and stays null until then. Once set, it answers every later .opf open that has a
     * predicate.
     */
    private byte[] mByteStreamCache;

    public EpubStreamOpener(@NonNull final StreamOpener streamOpener) {
        mStreamOpener = streamOpener;
    }

    @NonNull
    private InputStream createInputStreamFromDomDocument(@NonNull final Document doc) throws TransformerException {
        DOMSource source = new DOMSource(doc);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The DOM is serialized as UTF-16 so the text can be decoded as a String below. The first
        // occurrence of the encoding name, normally the one in the XML declaration, is then
        // swapped for UTF-8 so it matches the UTF-8 bytes actually stored.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-16");
        transformer.transform(source, new StreamResult(byteArrayOutputStream));
        try {
            // Cache the InputStream contents as we'd like to return the InputStream but have to open as many as the consumer opens.
            mByteStreamCache = byteArrayOutputStream.toString("UTF-16").replaceFirst("UTF-16", "UTF-8").getBytes(StandardCharsets.UTF_8);
        } catch (UnsupportedEncodingException e) {
            // This should not happen.
            throw new IllegalStateException();
        }
        return new ByteArrayInputStream(mByteStreamCache);
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    @Override
    @NonNull
    public InputStream openContent(@NonNull final String path) throws IOException {
        // The underlying stream is always opened first. On the cache path it is closed unread, and
        // on the parse path the finally block closes it.
        InputStream inputStream = mStreamOpener.openContent(path);
        // The customizer is read once into a local so the null check and the later use see the
        // same object.
        OpfCustomizer opfCustomizer = mOpfCustomizer;
        if (!path.endsWith(".opf") || (opfCustomizer == null)) {
            return inputStream;
        }
        Predicate<String> deleteSpineItemRefPredicate = opfCustomizer.getDeleteSpineItemrefPredicate();
        if (deleteSpineItemRefPredicate == null) {
            return inputStream;
        }
        // Consumer may open several times, but we must execute below only once at first time.
        if (mByteStreamCache != null) {
            inputStream.close();
            return new ByteArrayInputStream(mByteStreamCache);
        }
        {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            builderFactory.setIgnoringComments(true);
            builderFactory.setNamespaceAware(true);
            try {
                // Turning off external entities keeps the parser from loading referenced files
                // while reading the package document.
                builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
                // Not every parser implementation supports these features.
            }
            try {
                DocumentBuilder builder = builderFactory.newDocumentBuilder();
                Document doc = builder.parse(inputStream);

                // Map item ids to their hrefs.
                final NodeList itemNodeList = doc.getElementsByTagName("item");
                // Example: <item id="c1" href="cover.xhtml"/> adds c1 -> cover.xhtml. Items
                // lacking either attribute are left out, and a repeated id keeps the last href.
                HashMap<String, String> idHrefPair = new HashMap<>();
                for (int i = 0; i < itemNodeList.getLength(); i++) {
                    Node node = itemNodeList.item(i);
                    if (node.hasAttributes()) {
                        final Node idAttribute = node.getAttributes().getNamedItem("id");
                        if (idAttribute != null && idAttribute.getNodeValue() != null) {
                            final Node hrefAttribute = node.getAttributes().getNamedItem("href");
                            if (hrefAttribute != null && hrefAttribute.getNodeValue() != null) {
                                idHrefPair.put(idAttribute.getNodeValue(), hrefAttribute.getNodeValue());
                            }
                        }
                    }
                }
                // Get spine node
                final NodeList spineNodeList = doc.getElementsByTagName("spine");
                // With no spine, or with more than one, nothing is removed and the parsed document
                // is serialized and cached as it is.
                if (spineNodeList.getLength() != 1) {
                    return createInputStreamFromDomDocument(doc);
                }
                // Remove undesired itemrefs.
                final NodeList itemrefNodeList = doc.getElementsByTagName("itemref");
                // getElementsByTagName returns a live list, so removing an itemref shifts later
                // indices; walking from the end keeps the indices not yet visited valid.
                for (int i = itemrefNodeList.getLength() - 1; i >= 0; i--) {
                    Node node = itemrefNodeList.item(i);
                    if (node.hasAttributes()) {
                        final Node idRefAttribute = node.getAttributes().getNamedItem("idref");
                        if (idRefAttribute != null) {
                            String href = idHrefPair.get(idRefAttribute.getNodeValue());
                            // An itemref whose idref has no manifest entry is kept. Example: idref
                            // c1 maps to cover.xhtml, and if the predicate accepts cover.xhtml,
                            // that itemref leaves the spine.
                            if (href != null && deleteSpineItemRefPredicate.test(href)) {
                                spineNodeList.item(0).removeChild(node);
                            }
                        }
                    }
                }
                return createInputStreamFromDomDocument(doc);
            } catch(ParserConfigurationException | TransformerException | SAXException e) {
                // Something has gone wrong during DOM processing.
                // We will return as if the contents of .opf is an empty.
                mByteStreamCache = new byte[0];
                return new ByteArrayInputStream(mByteStreamCache);
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                    // Failures on close are ignored.
                }
            }
        }
    }

    public void setOpfCustomizer(@Nullable OpfCustomizer opfCustomizer) {
        mOpfCustomizer = opfCustomizer;
    }
}
