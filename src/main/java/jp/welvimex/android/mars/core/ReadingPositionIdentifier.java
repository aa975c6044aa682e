/*
 * An immutable reading position with two forms. The valid form holds a character index, a rate, an
 * ACS position, a CSS selector and its container. The invalid form holds -1 for both numbers and
 * null for the rest.
 */
package jp.welvimex.android.mars.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ReadingPositionIdentifier {
    public final int charIndex;
    public final int rateInItem;
    public final boolean valid;
    @Nullable
    public final String acsPosition;
    @Nullable
    public final String cssSelector;
    @Nullable
    public final MarsView.CssSelectorContainer cssSelectorContainer;

    /**
     * The itemHref argument is not kept in any field, so only the other five values can be read
     * back.
     */
    public ReadingPositionIdentifier(int charIndex, int rate, @NonNull String itemHref, @NonNull String acsPosition,
                                     @NonNull String cssSelector, @NonNull MarsView.CssSelectorContainer container) {
        valid = true;
        this.charIndex = charIndex;
        rateInItem = rate;
        this.acsPosition = acsPosition;
        this.cssSelector = cssSelector;
        cssSelectorContainer = container;
    }

    /**
     * This builds the invalid form. Check valid before using charIndex or rateInItem, because both
     * are -1 here.
     */
    public ReadingPositionIdentifier() {
        valid = false;
        charIndex = -1;
        rateInItem = -1;
        acsPosition = null;
        cssSelector = null;
        cssSelectorContainer = null;
    }

    @NonNull
    public String getCssSelector() {
        if (cssSelector != null)
            return cssSelector;
        // This throws for identifiers built with the no-argument constructor, or when null was
        // passed in despite the annotation.
        throw new RuntimeException();
    }

    @NonNull
    public String getAcsPosition() {
        if (acsPosition != null)
            return acsPosition;
        throw new RuntimeException();
    }
}
