package com.talbeza.android.sh_hanadan.common;

import androidx.collection.LruCache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * MGOnlineContentsListItem's cache and its operations.
 */
public class OnlineContentsItemCache implements Map<String, MGOnlineContentsListItem> {

    /**
     * Receives the cache's item maps.
     */
    public interface CacheOperator {
        /**
         * totalItems is passed as is, and savedItems is null until saveItems() has run.
         */
        void apply(Map<String, MGOnlineContentsListItem> totalItems, Map<String, MGOnlineContentsListItem> savedItems);
    }

    /**
     * All cached MGOnlineContentsListItems, keyed by contents id.
     */
    public final Map<String, MGOnlineContentsListItem> totalItems;
    /**
     * A LRUCache with a maximum capacity.
     */
    public final LruCache<String, MGOnlineContentsListItem> recentItems;
    /**
     * A map which stores latest contents of serials. The key is serial id.
     */
    public final Map<String, MGOnlineContentsListItem> latestContents;
    /**
     * A map which stores first contents of serials. The key is serial id.
     */
    public final Map<String, MGOnlineContentsListItem> firstContents;
    /**
     * While items are saved, this map is used instead of savedItems when it is set.
     */
    public volatile Map<String, MGOnlineContentsListItem> filteredItems;
    /**
     * A copy of totalItems made by saveItems(); null while nothing is saved.
     */
    public volatile Map<String, MGOnlineContentsListItem> savedItems;

    /**
     * No saved or filtered map exists yet, so getActiveItems() returns totalItems until
     * saveItems() is called.
     */
    public OnlineContentsItemCache() {
        totalItems = new HashMap<>();
        // Holds at most 10 items
        recentItems = new LruCache<>(10);
        latestContents = new HashMap<>();
        firstContents = new HashMap<>();
        filteredItems = null;
        savedItems = null;
    }

    /**
     * Applies cache to ContentsManager.
     * @param destination Cache destination.
     */
    public void applyTo(CacheOperator destination) {
        // The operator gets the live maps rather than copies, so any change it makes lands in this
        // cache. savedItems may be null here.
        destination.apply(totalItems, savedItems);
    }

    /**
     * Whether items have been saved.
     */
    public boolean hasSavedItems() {
        return savedItems != null;
    }

    /**
     * Save current totalItems in a temporary buffer.<br/>
     * totalItems is then refilled with copies of the saved items.
     * @see #applyTo(OnlineContentsItemCache.CacheOperator)
     */
    public void saveItems() {
        // A second call empties and refills the existing saved map, so anything saved earlier is
        // replaced, not kept.
        if (savedItems == null) {
            savedItems = new HashMap<>();
        } else {
            savedItems.clear();
        }
        // The saved map holds the original item objects taken from totalItems.
        savedItems.putAll(totalItems);
        totalItems.clear();
        for (String key : savedItems.keySet()) {
            MGOnlineContentsListItem item = savedItems.get(key);
            // totalItems is refilled with new instances built from the saved items, so replacing
            // entries in totalItems leaves the saved objects in place.
            totalItems.put(key, new MGOnlineContentsListItem(item));
        }
    }

    /**
     * Puts a contents item to totalItems, keyed by its contents id.
     * @param item Contents item.
     * @param putInSavedItems Determines whether the item put in totalItems also put in savedItems.
     */
    public MGOnlineContentsListItem putItem(MGOnlineContentsListItem item, boolean putInSavedItems) {
        // The item is keyed by item.contentsId and replaces any entry with that id. The replaced
        // item is returned, or null if there was none.
        MGOnlineContentsListItem previousValue = totalItems.put(item.contentsId, item);
        //  Also put in saveditems if flag is set to true
        if (putInSavedItems && savedItems != null) {
            // An existing saved entry is never overwritten, so saved items keep the values they
            // had when saveItems() ran.
            if (!savedItems.containsKey(item.contentsId)) {
                savedItems.put(item.contentsId, item);
            }
        }
        return previousValue;
    }

    /**
     * Get a contents item from totalItems.
     * @param contentsId Key of the contents item.
     * @return A contents item.
     */
    public MGOnlineContentsListItem getTotalItem(Object contentsId) {
        // A key that is not a String is accepted but finds nothing in the HashMap.
        return totalItems.get(contentsId);
    }

    /**
     * The contents item of totalItems (getTotalItem), where an update puts the items it receives
     * while the saved items stand in for the list.
     */
    public MGOnlineContentsListItem findItem(String contentsId) {
        return getTotalItem(contentsId);
    }

    /**
     * Get a contents item from recentItems.
     * @param contentsId Key of the contents item.
     * @return A contents item.
     */
    public MGOnlineContentsListItem getRecentItem(String contentsId) {
        // LruCache.get marks the entry as most recently used, which moves it away from eviction
        // among the 10 slots.
        return recentItems.get(contentsId);
    }

    /**
     * Remove a contents item from recentItems.
     * @param contentsId Key of the contents item.
     */
    public MGOnlineContentsListItem removeRecentItem(String contentsId) {
        return recentItems.remove(contentsId);
    }

    /**
     * Get seriesId's first contents item.
     * @param seriesId SeriesId.
     * @return First contents item of seriesId.
     */
    public MGOnlineContentsListItem getFirstContent(String seriesId) {
        return firstContents.get(seriesId);
    }

    /**
     * Gets seriesId's latest contents item.
     * @param seriesId SeriesId.
     * @return Latest contents item of seriesId.
     */
    public MGOnlineContentsListItem getLatestContent(String seriesId) {
        return latestContents.get(seriesId);
    }

    /**
     * Removes a latest content of mapping from seriesId key in latestContents.
     * @param seriesId Series id.
     * @return Removed latest content.
     */
    public MGOnlineContentsListItem removeLatestContent(String seriesId) {
        return latestContents.remove(seriesId);
    }

    /**
     * Every Map method delegates here. With nothing saved, the active map is totalItems. Once
     * saved, it is filteredItems if set, otherwise savedItems. filteredItems is ignored while
     * savedItems is null.
     */
    public final Map<String, MGOnlineContentsListItem> getActiveItems() {
        if (hasSavedItems()) {
            return filteredItems == null ? savedItems : filteredItems;
        } else {
            return totalItems;
        }
    }

    @Override
    public void clear() {
        // Only the active map is cleared. recentItems, latestContents and firstContents keep their
        // entries.
        getActiveItems().clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return getActiveItems().containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return getActiveItems().containsValue(value);
    }

    @Override
    public Set<Entry<String, MGOnlineContentsListItem>> entrySet() {
        // The returned view is backed by whichever map was active at call time. It does not follow
        // a later switch to another map.
        return getActiveItems().entrySet();
    }

    @Override
    public MGOnlineContentsListItem get(Object key) {
        return getActiveItems().get(key);
    }

    @Override
    public boolean isEmpty() {
        return getActiveItems().isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return getActiveItems().keySet();
    }

    @Override
    public MGOnlineContentsListItem put(String key, MGOnlineContentsListItem value) {
        // Unlike putItem(), this writes to the active map, which is savedItems or filteredItems
        // once items are saved.
        return getActiveItems().put(key, value);
    }

    @Override
    public void putAll(Map<? extends String, ? extends MGOnlineContentsListItem> map) {
        getActiveItems().putAll(map);
    }

    @Override
    public MGOnlineContentsListItem remove(Object key) {
        return getActiveItems().remove(key);
    }

    @Override
    public int size() {
        return getActiveItems().size();
    }

    @Override
    public Collection<MGOnlineContentsListItem> values() {
        return getActiveItems().values();
    }

    /**
     * Only keys are printed; item contents are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mTotalOnlineContentsItemList: ");
        builder.append(totalItems.keySet().toString());
        builder.append("\n");
        if (savedItems != null) {
            builder.append("mSavedOnlineContentsItemList: ");
            builder.append(savedItems.keySet().toString());
            builder.append("\n");
        } else {
            builder.append("mSavedOnlineContentsItemList: null\n");
        }
        return builder.toString();
    }
}
