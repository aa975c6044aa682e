/*
 * Flattens an MGOnlineContentsListItem into public fields for database storage. populateFrom
 * copies the values and returns this, so the call can be chained right after construction. Field
 * names here do not follow the source members; for example, title takes autoRenewablePurchase and
 * author takes getTitle(). The assignments in populateFrom are therefore the reference for which
 * field holds what. One value, oneTimeFreeItem, is read under the item's read lock.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.Date;

public class MGOnlineContentsListItemForDBStore {
    public String[] categories;
    public String version;
    public String tertiaryTitle;
    public String quaternaryTitle;
    public String source;
    public String name;
    public String author;
    public String category;
    public MGOnlineContentsListItem.TagGroup[] tagGroups;
    public String extra;
    public String imageUrl;
    public String genre;
    public boolean isFavorite;
    public boolean isNew;
    public Date updatedAt;
    public String publisher;
    public int rank;
    public boolean isLocked;
    public int height;
    public String label;
    public String note;
    public String subtitle;
    public boolean isHidden;
    public boolean isBookmarked;
    public String description;
    public String sortKey;
    public String pathName;
    public int count;
    public long size;
    public String secondaryTitle;
    public String title;
    public Date publishedAt;
    public String lookupKey;
    public boolean enabledFlag;
    public String contentsIdentifier;
    public String thumbnailUrl;
    public int width;
    public int pageCount;
    public MGOnlineContentsListItem.CustomImageInfo customImage;
    public boolean isSelected;
    public String[] keywords;

    public MGOnlineContentsListItemForDBStore populateFrom(MGOnlineContentsListItem item) {
        this.contentsIdentifier = item.contentsId;

        // lookup key falls back to the lower-cased contents id
        String lookupValue = item.lowerCaseContentsId;
        // The cached lowerCaseContentsId is used when present. Otherwise contentsId is lower-cased
        // with the default locale, so "AB12" becomes "ab12".
        if(lookupValue == null)
            lookupValue = item.contentsId.toLowerCase();
        if(lookupValue == null)
            lookupValue = item.dbManager.queryCoverValue(item.contentsId, "PID");
        this.lookupKey = lookupValue;

        this.title = item.autoRenewablePurchase;
        this.subtitle = item.getParentIdText();
        this.author = item.getTitle();
        this.publisher = item.getTitleReading();
        this.name = item.getCoverUrl();
        this.size = item.size;
        this.customImage = item.customImage;
        this.description = item.getLeadingTitle();
        this.genre = item.getTrailingTitle();
        this.category = item.getSubCode();
        this.count = item.getPages();
        this.thumbnailUrl = item.getNumberThreadSafe();
        this.imageUrl = item.getAuthorName();
        this.pathName = item.getVolume();
        this.isNew = item.isPurchasedFlag();
        this.label = item.getVersion();
        this.note = item.getSortSubtitle();
        this.extra = item.getSortKey();
        this.source = item.getExtraId();
        this.version = item.getPreviewUrl();
        this.updatedAt = item.getLastDate();
        this.isFavorite = item.isAvailable();
        // pageCount takes the item's order value, not a page total.
        this.pageCount = item.order;
        this.publishedAt = item.salesStartDate;
        // The array reference is shared with the item, so later changes to its elements show in
        // both.
        this.tagGroups = item.tagGroups;

        this.enabledFlag = item.hiddenContent;
        // width and height take renewableCount and availableCount, not dimensions.
        this.width = item.renewableCount;
        this.height = item.availableCount;

        this.keywords = item.getCategories();
        // isLimited is read under the item's lock
        boolean locked = false;
        // lock() is called outside the try, so the unlock in finally runs only after the lock was
        // obtained. Copying the flag into a local keeps the lock held for just this read.
        item.readLock.lock();
        try {
            locked = item.oneTimeFreeItem;
        } finally {
            item.readLock.unlock();
        }
        this.isLocked = locked;
        this.isBookmarked = item.isTrial();

        // keywords and categories take swapped sources: keywords holds getCategories() and
        // categories holds getKeywords().
        this.categories = item.getKeywords();
        this.aliases = item.getAuthors();

        // The three key getters fill the secondary, tertiary and quaternary title fields, in that
        // order.
        this.secondaryTitle = item.getThumbnailKey();
        this.tertiaryTitle = item.getCoverKey();
        this.quaternaryTitle = item.getDownloadKey();

        this.rank = item.limitsForSecondaryItems;
        this.isHidden = item.shuhoMagazinePurchase;
        this.sortKey = item.getExtraText();
        this.isSelected = item.hasSound;
        return this;
    }

    /**
     * Declared after populateFrom but filled by it from getAuthors().
     */
    public String[] aliases;
}
