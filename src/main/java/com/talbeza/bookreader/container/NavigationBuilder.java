package com.talbeza.bookreader.container;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Provides class to build navigation lists and items.
 */
public class NavigationBuilder {

    /**
     * Helper class to build EpubNavigationItem.
     */
    public static final class NavigationItemBuilder {

        /**
         * Text accumulates across appendCaption calls until initialize.
         */
        private final StringBuilder mCaption;

        private int mNestLevel;

        private URI mUri;

        private List<String> mTypes;

        private boolean mIsHidden;

        /**
         * Creates a new instance.
         */
        public NavigationItemBuilder() {
            mCaption = new StringBuilder();
            mNestLevel = 0;
            mUri = null;
            mTypes = null;
            mIsHidden = false;
        }

        /**
         * Appends the new phrase to the caption of the item.
         */
        public void appendCaption(CharSequence csq) {
            mCaption.append(csq);
        }

        /**
         * Appends the new phrase to the caption of the item.
         */
        public void appendCaption(char[] str, int offset, int len) {
            mCaption.append(str, offset, len);
        }

        /**
         * Returns a new navigation item that reflects all parameters.
         */
        public EpubNavigationItem create() {
            String caption = mCaption.toString();
            // Runs of whitespace, including newlines, collapse to one space and the ends are
            // trimmed: "  Chapter\n  1 " becomes "Chapter 1".
            caption = caption.replaceAll("((\\n|\\s)+)", " ").trim();

            return new EpubPublicationImpl.NavigationItemImpl(caption, mUri, mNestLevel, mTypes, mIsHidden);
        }

        /**
         * Resets every field so one builder can produce many items. create itself resets nothing.
         */
        public void initialize() {
            mCaption.setLength(0);
            setUri(null);
            setNestLevel(0);
            mTypes = null;
            mIsHidden = false;
        }

        public boolean isUriSet() {
            return (mUri != null);
        }

        /**
         * Sets the hidden state.
         *
         * @param isHidden the hidden state.
         */
        public void setHidden(boolean isHidden) {
            mIsHidden = isHidden;
        }

        /**
         * Sets the nest level.
         *
         * @param nestLevel the nest level
         * @throws IllegalArgumentException if nestLevel is less than zero
         */
        public void setNestLevel(int nestLevel) {
            // Zero is the top level. Only negative values are rejected.
            if (nestLevel < 0) {
                throw new IllegalArgumentException();
            }

            mNestLevel = nestLevel;
        }

        /**
         * Sets the types of the item.
         *
         * @param types the array of types.
         */
        public void setTypes(String... types) {
            // Arrays.asList wraps the given array without copying, so later changes to that array
            // show in the types. Null leaves the types null, not empty.
            mTypes = (types == null) ? null : Arrays.asList(types);
        }

        /**
         * Sets the target URI that the item will link to.
         *
         * @param uri the URI of the navigation item.
         */
        public void setUri(URI uri) {
            mUri = uri;
        }
    }

    /**
     * Helper class to build EpubNavigationList.
     */
    public static final class NavigationListBuilder {

        private final StringBuilder mHeading;
        private final List<EpubNavigationItem> mItems;
        private List<String> mTypes;

        /**
         * Creates a new instance.
         */
        public NavigationListBuilder() {
            mHeading = new StringBuilder();
            mItems = new ArrayList<EpubNavigationItem>();
            mTypes = null;
        }

        /**
         * Adds the new navigation item as a constituent of this list.
         */
        public void addItem(EpubNavigationItem item) {
            mItems.add(item);
        }

        /**
         * Appends the new phrase to the heading text.
         */
        public void appendHeadingText(CharSequence csq) {
            mHeading.append(csq);
        }

        /**
         * Appends the new phrase to the heading text.
         */
        public void appendHeadingText(char[] str, int offset, int len) {
            mHeading.append(str, offset, len);
        }

        /**
         * Returns a new navigation list that reflects all parameters.
         */
        public EpubNavigationList create() {
            // An empty heading gives null. A whitespace-only heading is not empty, so it trims to
            // "" instead of null.
            final String headingText = (mHeading.length() == 0) ? null : mHeading.toString().trim();
            return new EpubPublicationImpl.EpubNavigationListImpl(headingText, mItems, mTypes);
        }

        /**
         * Also clears the items, so call it before building each list.
         */
        public void initialize() {
            mHeading.setLength(0);
            mItems.clear();
            mTypes = null;
        }

        /**
         * Sets the types of the list.
         *
         * @param types the array of types.
         */
        public void setTypes(String... types) {
            mTypes = (types == null) ? null : Arrays.asList(types);
        }
    }
}
