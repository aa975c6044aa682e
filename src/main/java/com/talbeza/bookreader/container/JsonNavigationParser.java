/*
 * Turns a JSON array of navigation lists into EpubNavigationList objects, using one list builder
 * and one item builder that are re-initialized and reused for every list and item. Each list
 * object must hold an items array, each entry of which is converted by parseItem, plus an optional
 * types array. Results accumulate in a field that is never cleared, so repeated parse calls on the
 * same instance append to the same returned list.
 */
package com.talbeza.bookreader.container;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonNavigationParser {
    public static final String ITEMS_KEY_NAME = "items";
    public static final String NEST_KEY_NAME = "nest";
    public static final String TYPES_KEY_NAME = "types";
    public static final String LABEL_KEY_NAME = "label";
    public static final String NAV_KEY_NAME = "nav-lists";
    public static final String HREF_KEY_NAME = "href";
    public static final String HIDDEN_KEY_NAME = "hidden";

    private final NavigationBuilder.NavigationListBuilder mListBuilder;
    private final NavigationBuilder.NavigationItemBuilder mItemBuilder;
    private final List<EpubNavigationList> mResultLists;

    public JsonNavigationParser() {
        mListBuilder = new NavigationBuilder.NavigationListBuilder();
        mItemBuilder = new NavigationBuilder.NavigationItemBuilder();
        mResultLists = new ArrayList<>();
    }

    /**
     * These parse helpers swallow JSONException and return a default: false, 0, null or, for
     * arrays, whatever strings were read before the failure.
     */
    private boolean parseBoolean(JSONObject object, String keyName) {
        try {
            return object.getBoolean(keyName);
        } catch (JSONException e) {}
        return false;
    }

    private int parseInteger(JSONObject object, String keyName) {
        try {
            return object.getInt(keyName);
        } catch (JSONException e) {}
        return 0;
    }

    private String parseString(JSONObject object, String keyName) {
        try {
            String text = object.getString(keyName);
            return text;
        } catch (JSONException e) {}
        return null;
    }

    private String[] parseStringArray(JSONObject object, String keyName) {
        List<String> array = new ArrayList<>();
        try {
            JSONArray types = object.getJSONArray(keyName);
            for (int j = 0; j < types.length(); j++) {
                String type = types.getString(j);
                array.add(type);
            }
        } catch (JSONException e) {}
        String[] typesArray = new String[array.size()];
        array.toArray(typesArray);
        return typesArray;
    }

    public List<? extends EpubNavigationList> parse(JSONArray navItemList) {
        try {
            // A JSONException, such as a list object without an items array, ends the whole loop.
            // Lists finished earlier are returned and the one in progress is dropped.
            for (int i = 0; i < navItemList.length(); i++) {
                mListBuilder.initialize();

                JSONObject navItems = navItemList.getJSONObject(i);

                // list of items
                final JSONArray items = navItems.getJSONArray(ITEMS_KEY_NAME);
                for (int j = 0; j < items.length(); j++) {
                    JSONObject jsonObject = items.getJSONObject(j);
                    EpubNavigationItem navigationItem = parseItem(jsonObject);
                    // Each item is built and added before the next parseItem call re-initializes
                    // the shared item builder.
                    mListBuilder.addItem(navigationItem);
                }

                // list of types
                String[] typesArray = parseStringArray(navItems, TYPES_KEY_NAME);
                mListBuilder.setTypes(typesArray);

                EpubNavigationList navigationList = mListBuilder.create();
                mResultLists.add(navigationList);
            }
        } catch (JSONException e) {}
        return mResultLists;
    }

    public EpubNavigationItem parseItem(JSONObject jsonObject) {
        // If an elements is not there, assign default value.
        String href = parseString(jsonObject, HREF_KEY_NAME);
        String labelText = parseString(jsonObject, LABEL_KEY_NAME);
        // A missing nest defaults to 0. A negative value makes setNestLevel throw
        // IllegalArgumentException, which parse does not catch.
        int nestLevel = parseInteger(jsonObject, NEST_KEY_NAME);
        String[] types = parseStringArray(jsonObject, TYPES_KEY_NAME);
        boolean hidden = parseBoolean(jsonObject, HIDDEN_KEY_NAME);

        mItemBuilder.initialize();
        // Without an href the builder keeps the null URI set by initialize. A malformed href makes
        // URI.create throw IllegalArgumentException.
        if (href != null) {
            mItemBuilder.setUri(URI.create(href));
        }
        mItemBuilder.appendCaption(labelText);
        mItemBuilder.setNestLevel(nestLevel);
        mItemBuilder.setTypes(types);
        mItemBuilder.setHidden(hidden);
        return mItemBuilder.create();
    }
}
