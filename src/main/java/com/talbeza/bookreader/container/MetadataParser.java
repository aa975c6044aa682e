/*
 * Reads a JSON-LD style document into an unmodifiable list of RichNavigationItem. parse finds the
 * top-level property whose @context entry names the navigation IRI. Inside that object, it uses
 * the object's own @context to find the prefixes bound to the Dublin Core and schema.org Article
 * IRIs. Each @graph entry is read through prefixed keys such as dc:title, and its thumbnail and
 * href strings pass through the UriFilter. Entries missing any required field are skipped rather
 * than failing the parse.
 */
package com.talbeza.bookreader.container;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MetadataParser {
    private static final String DCMI_IRI = "http://purl.org/dc/elements/1.1/";
    private static final String SCHEMA_ARTICLE_IRI = "http://schema.org/Article/";
    private static final String ACCESS_NAVIGATION_IRI = "http://www.access-company.com/2014/navigation-json";
    private static final URI EMPTY_URI = URI.create("");
    private final UriFilter mUriFilter;

    public MetadataParser(UriFilter filter) {
        mUriFilter = filter;
    }

    private JSONObject extractContextFromJson(final JSONObject rootJsonObj) {
        try {
            return rootJsonObj.getJSONObject("@context");
        } catch (final JSONException ex) {}
        return new JSONObject();
    }

    private JSONArray extractGraphFromJson(final JSONObject rootJsonObj) {
        try {
            return rootJsonObj.getJSONArray("@graph");
        } catch (final JSONException ex) {}
        return new JSONArray();
    }

    /**
     * Scans the context entries for one whose string value equals the IRI and returns its key as
     * the prefix; for example, {"dc": DCMI_IRI} gives dc. Non-string values are skipped, and an
     * empty name is returned when nothing matches.
     */
    private String extractKeyNameUsingContextIri(final JSONObject rootJsonObj, final String targetIri) {
        final JSONObject context = extractContextFromJson(rootJsonObj);
        final Iterator<String> itr = context.keys();
        while (itr.hasNext()) {
            final String key = itr.next();
            final String iri;
            try {
                iri = context.getString(key);
            } catch (final JSONException ex) {
                continue;
            }
            if (targetIri.equals(iri)) {
                return key;
            }
        }
        return "";
    }

    private String extractNavigationArticleKeyNameFromJson(final JSONObject rootJsonObj) {
        return extractKeyNameUsingContextIri(rootJsonObj, SCHEMA_ARTICLE_IRI);
    }

    private String extractNavigationDcmiKeyNameFromJson(final JSONObject rootJsonObj) {
        return extractKeyNameUsingContextIri(rootJsonObj, DCMI_IRI);
    }

    /**
     * When no key matches, or the value is not an object, an empty object is returned, which leads
     * to an empty result list.
     */
    private JSONObject extractNavigationFromJson(final JSONObject rootJsonObj) {
        final String navigationKey = extractNavigationKeyNameFromJson(rootJsonObj);
        try {
            return rootJsonObj.getJSONObject(navigationKey);
        } catch (final JSONException ex) {}
        return new JSONObject();
    }

    private String extractNavigationKeyNameFromJson(final JSONObject rootJsonObj) {
        return extractKeyNameUsingContextIri(rootJsonObj, ACCESS_NAVIGATION_IRI);
    }

    private String extractValueAsString(final JSONObject rootJsonObj, final String iriKeyName, final String propertyName) throws JSONException {
        // With prefix dc and property title, the key is dc:title. A null prefix, as used for href,
        // reads the bare property name. A missing key throws JSONException to the caller.
        final String entryName = (iriKeyName != null) ? (iriKeyName + ":" + propertyName) : propertyName;
        return rootJsonObj.getString(entryName);
    }

    private List<String> extractValueAsStringArray(final JSONObject rootJsonObj, final String iriKeyName, final String propertyName) throws JSONException {
        final String entryName = (iriKeyName != null) ? (iriKeyName + ":" + propertyName) : propertyName;
        final JSONArray jsonArray = rootJsonObj.getJSONArray(entryName);

        // Elements that getString rejects are dropped, so the result may be shorter than the JSON
        // array.
        final ArrayList<String> valueArray = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            final String str;
            try {
                str = jsonArray.getString(i);
            } catch (final JSONException ex) {
                continue;
            }
            valueArray.add(str);
        }
        return valueArray;
    }

    /**
     * Three outcomes: null input gives null, a value the filter rejects gives the shared empty
     * URI, and anything else gives the filter's URI.
     */
    private URI toUri(final String uriString, final String keyName) {
        if (uriString == null) {
            return null;
        }

        final URI result = mUriFilter.filterWithKey(uriString, keyName);
        if (result == null) {
            // The filter rejected the value, so fall back to an empty URI.
            return EMPTY_URI;
        }
        return result;
    }

    private EpubPublicationImpl.RichNavigationItemImpl translateGraphAsRichNavigationItem(final JSONObject navigationItemJsonObj, final String dcmiKeyName, final String schemaArticleKeyName)
        throws JSONException {

        // All five fields are required. If any one is missing, JSONException is thrown and the
        // caller skips this graph entry.
        final String title = extractValueAsString(navigationItemJsonObj, dcmiKeyName, "title");
        final List<String> cretorArray = extractValueAsStringArray(navigationItemJsonObj, dcmiKeyName, "creator");
        final String isbn = extractValueAsString(navigationItemJsonObj, dcmiKeyName, "identifier");
        final String coverUri = extractValueAsString(navigationItemJsonObj, schemaArticleKeyName, "thumbnailUrl");
        final String href = extractValueAsString(navigationItemJsonObj, null, "href");
        return new EpubPublicationImpl.RichNavigationItemImpl(title, cretorArray, isbn, toUri(coverUri, "thumbnailUrl"), toUri(href, "href"));
    }

    private List<RichNavigationItem> translateGraphAsRichNavigationItemArray(final JSONObject rootJsonObj) {
        // Both prefixes are looked up once per call and shared by every graph entry.
        final String dcmiKeyName = extractNavigationDcmiKeyNameFromJson(rootJsonObj);
        final String schemaArticleKeyName = extractNavigationArticleKeyNameFromJson(rootJsonObj);
        final JSONArray graphArray = extractGraphFromJson(rootJsonObj);

        final ArrayList<RichNavigationItem> navigationItemArray = new ArrayList<>();
        for (int i = 0; i < graphArray.length(); i++) {
            final EpubPublicationImpl.RichNavigationItemImpl navigationItem;
            try {
                navigationItem = translateGraphAsRichNavigationItem(graphArray.getJSONObject(i), dcmiKeyName, schemaArticleKeyName);
            } catch (final JSONException ex) {
                continue;
            }
            navigationItemArray.add(navigationItem);
        }
        return navigationItemArray;
    }

    public List<RichNavigationItem> parse(InputStream inputStream) throws IOException, JSONException {
        // The JSON library has no streaming reader, so the whole stream is read into a string first.
        final String content = new String(ByteStreams.toByteArray(inputStream), "UTF-8");
        final JSONObject root = new JSONObject(content);
        final JSONObject navigation = extractNavigationFromJson(root);
        return Collections.unmodifiableList(translateGraphAsRichNavigationItemArray(navigation));
    }
}
