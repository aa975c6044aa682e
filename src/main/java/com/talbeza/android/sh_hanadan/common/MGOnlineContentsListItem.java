/*
 * Holds one entry of the online contents list. Catalogue data such as ids, titles, compressed sort
 * text, tag groups and URLs is fixed at construction, beside runtime state such as progress,
 * purchase flags, retry count and list position. Runtime fields go through a read/write lock pair
 * supplied by the creator. Cover, thumbnail and preview bitmaps load through a CoverBitmapRendere
 * under separate coverLock and previewLock monitors and are cached only by weak references.
 * Download and purchase state lives in a ContentsListStatus that points back at the item. copyFrom
 * moves runtime state, listeners and that status object from a replaced item to its successor, and
 * static comparators give the list orders.
 */
package com.talbeza.android.sh_hanadan.common;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.talbeza.android.sh_hanadan.coin.CoinConfig;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus.ActionEventType;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus.ButtonStatus;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus.ContentsActionStatus;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus.ContentsListStatusInterface;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus.ContentsStatus;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus.DoActionType;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG.TagGroupType;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.StringUtils;
import com.talbeza.android.util.CompressUtils;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The item is the ContentsListStatusInterface that its own ContentsListStatus refers back to: each
 * constructor stores this in contentsInterface while holding the status object's monitor.
 */
public class MGOnlineContentsListItem implements ContentsListStatusInterface
{
    /**
     * Predicate over an item's state; matchesStatus runs it with the item's read lock held, so an
     * implementation may call unlocked getters such as getStatus.
     */
    public static interface ContentsStatusCheckable
    {
        public abstract boolean matches(MGOnlineContentsListItem contentsListItem);
    }

    public static interface ContentsStatusCheckableRetInt
    {
    }

    /**
     * Tells whether a content's files are on this device (MGContentsManager answers from its
     * downloaded list).
     */
    public static interface DownloadedChecker
    {
        /**
         * isDownloadMissing calls this only for items in a progressive-downloading or downloaded
         * state, and only after releasing the item's read lock.
         */
        public abstract boolean isDownloaded(String contentId);
    }

    //SortCodeComparatorは値の大きいものを前に並べる点に注意
    //同種のタググループにタグは一つしか設定されていないものとみなし、
    //最初に発見したもののみを計算に使う
    public static final class SortCodeComparator
    implements Comparator<MGOnlineContentsListItem>
    {
        public final TagGroupType type;
        public final String sortKey;
        public SortCodeComparator(final TagGroupType type, final String sortKey)
        {
            super();
            this.type = type;
            this.sortKey = sortKey;
        }
        /**
         * Each side's code comes from getTagGroupValue, which yields 0 when the item has no
         * matching tag, so an untagged item ties with a tag valued 0 and follows any positive
         * value. Example: left 5, right 3 returns -1, so left sorts first; left 3, right 5 returns
         * 1. Returning 1 or -1 rather than a difference cannot overflow.
         */
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            final int leftCode = left.getTagGroupValue(type, sortKey);
            final int rightCode = right.getTagGroupValue(type, sortKey);
            if(leftCode == rightCode) {
                return 0;
            }
            return (leftCode < rightCode) ? 1 : -1;
        }
    }
    /**
     * Sort code descending first; DATE_DESC_ORDER breaks ties, so equal codes put the newest sales
     * start date first and undated items last.
     */
    public static final class SortCodeAndDateComparator
    implements Comparator<MGOnlineContentsListItem>
    {
        public final SortCodeComparator sortCodeComparator;
        public SortCodeAndDateComparator(final TagGroupType type, final String sortKey)
        {
            super();
            sortCodeComparator = new SortCodeComparator(type, sortKey);
        }
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            int ret = sortCodeComparator.compare(left, right);
            if(ret == 0) {
                //SortCodeで比較して同じ結果だったら日付で比較
                ret = MGOnlineContentsListItem.DATE_DESC_ORDER.compare(left, right);
            }
            return ret;
        }
    }
    public static final class SortCodeAndADateComparator
    implements Comparator<MGOnlineContentsListItem>
    {
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            throw null;
        }
    }

    public static final class SortCodeAndTitleComparator
    implements Comparator<MGOnlineContentsListItem>
    {
        public final SortCodeComparator sortCodeComparator;
        public SortCodeAndTitleComparator(final TagGroupType type, final String sortKey)
        {
            super();
            sortCodeComparator = new SortCodeComparator(type, sortKey);
        }
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            int ret = sortCodeComparator.compare(left, right);
            if(ret == 0) {
                //SortCodeで比較して同じ結果だったらタイトルで比較
                ret = MGOnlineContentsListItem.TITLE_ORDER.compare(left, right);
            }
            return ret;
        }
    }

    public static final class SortCodeAndDateAndTitleComparator
    implements Comparator<MGOnlineContentsListItem>
    {
        public final SortCodeAndDateComparator sortCodeAndDateComparator;
        public SortCodeAndDateAndTitleComparator(final TagGroupType type, final String sortKey)
        {
            super();
            sortCodeAndDateComparator = new SortCodeAndDateComparator(type, sortKey);
        }
        /**
         * Three keys in turn: sort code descending through the inner comparator's
         * SortCodeComparator, then sales start date newest first, then TITLE_ORDER; each later key
         * is consulted only when every earlier one returned 0.
         */
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            int ret = sortCodeAndDateComparator.sortCodeComparator.compare(left, right);
            if(ret == 0) {
                ret = MGOnlineContentsListItem.DATE_DESC_ORDER.compare(left, right);
            }
            if(ret == 0) {
                ret = MGOnlineContentsListItem.TITLE_ORDER.compare(left, right);
            }
            return ret;
        }
    }

    public static final class SortCodeAndADateAndTitleComparator
    implements Comparator<MGOnlineContentsListItem>
    {
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            throw null;
        }
    }

    /**
     * A single tag: findTagGroupInfo matches name ignoring case, and value is the number
     * SortCodeComparator orders by, read through getTagGroupValue.
     */
    public static class TagGroupInfo
    implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /** タグ名 */
        public final String name;
        /** タグ値 */
        public final int value;

        public TagGroupInfo(final String name, final int value)
        {
            super();
            this.name = name;
            this.value = value;
        }
    }

    public static class TagGroup
    implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** タググループコード */
        public final TagGroupType type;
        public final TagGroupInfo[] infos;

        /**
         * The list is copied into an array here, so later changes to the caller's ArrayList do not
         * reach the group.
         */
        public TagGroup(final TagGroupType type, final ArrayList<TagGroupInfo> infos)
        {
            super();
            this.type = type;
            this.infos = infos.toArray(new TagGroupInfo[0]);
        }
    }
    /**
     * Per-item custom artwork: the two URLs and updateDate are serialized, while the bitmap
     * references and flags are transient. After Java deserialization those transient fields hold
     * default values rather than the constructor's, so cacheEnabled reads false and both bitmap
     * references are null until reloaded.
     */
    public static class CustomImageInfo
    implements Serializable
    {
        private static final long serialVersionUID = 2L;

        public final String coverUrl;
        public final String previewUrl;
        public final Date updateDate;

        public transient boolean coverFlag;
        public transient WeakReference<Bitmap> coverBitmapRef;
        public transient WeakReference<Bitmap> previewBitmapRef;

        public transient boolean coverUnavailable;
        public transient boolean previewUnavailable;
        public transient boolean cacheEnabled;

        public CustomImageInfo(final String coverUrl, final String previewUrl, final Date updateDate)
        {
            super();
            coverFlag = false;
            coverBitmapRef = null;
            previewBitmapRef = null;
            coverUnavailable = false;
            previewUnavailable = false;
            cacheEnabled = true;

            this.coverUrl = coverUrl;
            this.previewUrl = previewUrl;
            this.updateDate = updateDate;
        }

        /**
         * Returns a preview bitmap for the item, reusing info.previewBitmapRef while its referent
         * is still alive. Otherwise it asks the item's renderer to fill a fresh BitmapInfo; on
         * success the new bitmap is remembered only weakly. On failure it returns null when
         * getDefault is false, or whatever bitmap the renderer left in BitmapInfo when getDefault
         * is true. With no renderer it returns null. The method takes no lock itself; the item's
         * callers hold coverLock or previewLock.
         */
        public static Bitmap resolvePreview(final CustomImageInfo info, final MGOnlineContentsListItem item, final boolean networkEnabled, final boolean getDefault)
        {
            // A cleared reference is set to null so later calls skip it; an enqueued one is
            // bypassed and replaced if the reload succeeds.
            if(info.previewBitmapRef != null && !info.previewBitmapRef.isEnqueued()) {
                //再利用
                Bitmap reusable = info.previewBitmapRef.get();
                if(reusable != null) {
                    return reusable;
                } else {
                    info.previewBitmapRef = null;
                }
            }

            // previewUnavailable short-circuits to CoverUtils.emptyBitmap only when the caller did
            // not ask for a default; with getDefault true the renderer is still tried.
            if(!getDefault && info.previewUnavailable) {
                return CoverUtils.emptyBitmap;
            }

            Bitmap result = null;
            BitmapInfo binfo = new BitmapInfo(item);
            CoverBitmapRendere renderer = item.getCoverRenderer();
            if(renderer != null) {
                if(renderer.loadPreview(binfo, networkEnabled)) {
                    //参照を保持
                    info.previewBitmapRef = new WeakReference<Bitmap>(binfo.bitmap);
                } else {
                    if(!getDefault) {
                        return result;
                    }
                }
                result = binfo.bitmap;
            }
            return result;
        }

        /**
         * Same steps as resolvePreview, but through loadCover, coverBitmapRef and
         * coverUnavailable.
         */
        public static Bitmap resolveCover(final CustomImageInfo info, final MGOnlineContentsListItem item, final boolean networkEnabled, final boolean getDefault)
        {
            if(info.coverBitmapRef != null && !info.coverBitmapRef.isEnqueued()) {
                //再利用
                Bitmap reusable = info.coverBitmapRef.get();
                if(reusable != null) {
                    return reusable;
                } else {
                    info.coverBitmapRef = null;
                }
            }

            if(!getDefault && info.coverUnavailable) {
                return CoverUtils.emptyBitmap;
            }

            Bitmap result = null;
            BitmapInfo binfo = new BitmapInfo(item);
            CoverBitmapRendere renderer = item.getCoverRenderer();
            if(renderer != null) {
                if(renderer.loadCover(binfo, networkEnabled)) {
                    info.coverBitmapRef = new WeakReference<Bitmap>(binfo.bitmap);
                } else {
                    if(!getDefault) {
                        return result;
                    }
                }
                result = binfo.bitmap;
            }
            return result;
        }
    }

    /**
     * Constants are lower-case so parseContentsType can map any capitalisation of a tag name onto
     * them with valueOf after lower-casing; none stands for missing or unknown text.
     */
    public static enum ContentsType
    {
        none,
        wallpaper,
        video,
        sound,
        novel,
        comic,
        bunko,
        magazine,
        bulk_buying,
        subscription,
    }
    public static enum AutoRenewable
    {
        NONE,
        MONTH,
        HALF_YEAR,
        YEAR,
    }
    public static interface PreviewLoadingListener
    {
        /**
         * プレビューの読み込みが完了した際に呼び出される
         */
        void onPreviewLoaded(MGOnlineContentsListItem item);
    }
    public static interface CoverLoadingListener
    {
        /**
         * カバーの読み込みが完了した際に呼び出される
         */
        void onCoverLoaded(MGOnlineContentsListItem item);
    }
    /**
     * Carrier passed to the renderer: it reads item and writes the loaded image into bitmap, which
     * the resolve methods then read back.
     */
    public static class BitmapInfo
    {
        public MGOnlineContentsListItem item = null;
        public Bitmap bitmap = null;

        public BitmapInfo(final MGOnlineContentsListItem item)
        {
            super();
            this.item = item;
        }
    }
    /**
     * Bitmap source for items. Each load method fills BitmapInfo.bitmap and returns true on
     * success; the boolean argument receives the networkEnabled value callers pass. As an
     * Observable it holds the observers added by addCoverObserver, and notifyObservers calls
     * notifyChanged with the item's contentsId only when at least one observer is registered.
     */
    public static abstract class CoverBitmapRendere
    extends Observable
    {
        public CoverBitmapRendere() {
        }
        public abstract boolean loadThumbnail(BitmapInfo bitmapinfo, boolean flag);
        public abstract boolean loadCover(BitmapInfo bitmapinfo, boolean flag);
        public abstract boolean loadPreview(BitmapInfo bitmapinfo, boolean flag);
        public abstract void notifyChanged(String s);
    }

    /**
     * One sub-entry of a content; an item holding any array of these, even an empty one, is not
     * bulk-buyable.
     */
    public static class V2StyleSubContents
    implements Serializable
    {
        private static final long serialVersionUID = 1L;
        public String contentsId;
        public String title;
        public String description;
        public int number;
        public String extra;
        public long size;

        public V2StyleSubContents(final String contentsId, final String title, final String description, final int number, final String extra, final long size)
        {
            super();
            this.contentsId = contentsId;
            this.title = title;
            this.description = description;
            this.number = number;
            this.extra = extra;
            this.size = size;
        }
    }

    /**
     * Compares by titleReading, falling back to title on either side whose reading is null, using
     * String.compareTo, which orders by UTF-16 code units rather than by locale. Example: reading
     * null with title "b" against reading "a" compares "b" to "a" and returns a positive value.
     */
    public static final Comparator<MGOnlineContentsListItem> TITLE_ORDER = new Comparator<MGOnlineContentsListItem>() {

        @Override
        public int compare(MGOnlineContentsListItem object1, MGOnlineContentsListItem object2)
        {
            String comp1 = object1.getTitleReading();
            String comp2 = object2.getTitleReading();
            if (comp1 == null) {
                comp1 = object1.getTitle();
            }
            if (comp2 == null) {
                comp2 = object2.getTitle();
            }
            return comp1.compareTo(comp2);
        }

    };
    /**
     * Newest sales start date first; an item without a date sorts after every dated one and two
     * undated items tie. Example: left dated later than right gives compareTo 1, negated to -1, so
     * left comes first.
     */
    public static final Comparator<MGOnlineContentsListItem> DATE_DESC_ORDER = new Comparator<MGOnlineContentsListItem>() {

        @Override
        public int compare(MGOnlineContentsListItem object1, MGOnlineContentsListItem object2)
        {
            final Date date1 = object1.salesStartDate;
            final Date date2 = object2.salesStartDate;
            if(date1 == null && date2 == null) {
                return 0;
            } else if(date1 == null) {
                return 1;
            } else if(date2 == null) {
                return -1;
            }
            return date1.compareTo(date2) * -1;
        }

    };
    /**
     * Oldest sales start date first, yet undated items still sort last, as in DATE_DESC_ORDER,
     * rather than first.
     */
    public static final Comparator<MGOnlineContentsListItem> DATE_ASC_ORDER = new Comparator<MGOnlineContentsListItem>() {

        @Override
        public int compare(MGOnlineContentsListItem object1, MGOnlineContentsListItem object2)
        {
            final Date date1 = object1.salesStartDate;
            final Date date2 = object2.salesStartDate;
            if(date1 == null && date2 == null) {
                return 0;
            } else if(date1 == null) {
                return 1;
            } else if(date2 == null) {
                return -1;
            }
            return date1.compareTo(date2);
        }

    };
    /**
     * Ascending by sort key with null keys last. The left side is checked first, so a null left
     * key yields 1 whatever the right key is.
     */
    public static final Comparator<MGOnlineContentsListItem> SORT_KEY_ORDER = new Comparator<MGOnlineContentsListItem>() {

        @Override
        public int compare(MGOnlineContentsListItem object1, MGOnlineContentsListItem object2)
        {
            String comp1 = object1.getSortKey();
            String comp2 = object2.getSortKey();
            if (comp1 == null) {
                return 1;
            } else if (comp2 == null) {
                return -1;
            } else {
                return comp1.compareTo(comp2);
            }
        }

    };
    /**
     * Within equal sort keys, sortSubtitle ascending decides, again with nulls after non-null
     * values; a difference in sort key is returned unchanged.
     */
    public static final Comparator<MGOnlineContentsListItem> SORT_KEY_AND_SUBTITLE_ORDER = new Comparator<MGOnlineContentsListItem> () {

        @Override
        public int compare(MGOnlineContentsListItem object1, MGOnlineContentsListItem object2) {
            int ret = SORT_KEY_ORDER.compare(object1, object2);
            if(ret == 0) {
                //ソートキーで比較して同じ結果だったらサブ情報で比較
                final String comp1 = object1.getSortSubtitle();
                final String comp2 = object2.getSortSubtitle();
                if(comp1 == null && comp2 == null) {
                    return 0;
                } else if(comp1 == null) {
                    return 1;
                } else if(comp2 == null) {
                    return -1;
                }
                return comp1.compareTo(comp2);
            }
            return ret;
        }

    };
    /**
     * Newest sales start date first, undated last, then TITLE_ORDER.
     */
    public static final Comparator<MGOnlineContentsListItem> DATE_AND_TITLE_ORDER = new Comparator<MGOnlineContentsListItem> () {

        @Override
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right) {
            int ret = MGOnlineContentsListItem.DATE_DESC_ORDER.compare(left, right);
            if(ret == 0) {
                //日付で比較して同じ結果だったらタイトルで比較
                ret = MGOnlineContentsListItem.TITLE_ORDER.compare(left, right);
            }
            return ret;
        }

    };
    /**
     * Referring to LAST_DATE_ORDER, declared below, works because the field is read only when
     * compare runs, after class initialisation has set it.
     */
    public static final Comparator<MGOnlineContentsListItem> LAST_DATE_AND_TITLE_ORDER = new Comparator<MGOnlineContentsListItem> () {

        @Override
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right) {
            int ret = MGOnlineContentsListItem.LAST_DATE_ORDER.compare(left, right);
            if(ret == 0) {
                //最終日時で比較して同じ結果だったらタイトルで比較
                ret = MGOnlineContentsListItem.TITLE_ORDER.compare(left, right);
            }
            return ret;
        }

    };
    /**
     * Newest lastDate first with undated items last; each getLastDate call takes that item's read
     * lock.
     */
    public static final Comparator<MGOnlineContentsListItem> LAST_DATE_ORDER = new Comparator<MGOnlineContentsListItem> () {

        @Override
        public int compare(final MGOnlineContentsListItem left, final MGOnlineContentsListItem right)
        {
            final Date date1 = left.getLastDate();
            final Date date2 = right.getLastDate();
            if(date1 == null && date2 == null) {
                return 0;
            } else if(date1 == null) {
                return 1;
            } else if(date2 == null) {
                return -1;
            }
            return date1.compareTo(date2) * -1;
        }

    };

    /**
     * Runtime state fields are volatile and most have setters that write them under writeLock; the
     * copy constructor and copyFrom carry several of them from one item to another.
     */
    public volatile int progress;
    public volatile Date lastDate;
    public volatile boolean available;
    public volatile int retryCount;
    public volatile boolean marked;
    public volatile boolean active;
    /**
     * Read and written under coverLock by getCoverRenderer and setCoverRenderer; when null, the
     * resolve methods can return only a cached bitmap, the empty bitmap or null.
     */
    public CoverBitmapRendere coverRenderer;
    /**
     * Weak cache of the last thumbnail loaded by resolveCoverBitmap; copyFrom hands it over from
     * the previous item, so a new item can show an image already loaded.
     */
    public WeakReference<Bitmap> thumbnailRef;
    /**
     * When true and no default is requested, resolveCoverBitmap returns CoverUtils.emptyBitmap
     * instead of calling the renderer.
     */
    public boolean thumbnailUnavailable;
    public volatile int rank;
    public boolean coverLoading;
    public boolean previewLoading;
    /**
     * 情報の読み込みが行われたらこのリスナが呼び出される
     */
    public PreviewLoadingListener previewListener;
    /**
     * 情報の読み込みが行われたらこのリスナが呼び出される
     */
    public CoverLoadingListener coverListener;
    /**
     * coverLock guards coverRenderer, coverLoading, coverListener and thumbnailRef; previewLock
     * guards previewLoading and previewListener. Both are plain monitors, separate from readLock
     * and writeLock, and every item gets new ones, the copy constructor included.
     */
    public final Object coverLock;
    public final Object previewLock;
    public volatile boolean pending;
    public volatile boolean checked;
    /**
     * Tag names packed as one compressed string plus the end offset of every name but the last;
     * getTagNames splits them back. Both start null, and getTagNames returns null while
     * tagNamesData is null.
     */
    public byte[] tagNamesData;
    public int[] tagNameOffsets;
    /**
     * Created lazily by getExtras or copyFrom; copyFrom makes the old and new item share one
     * Bundle.
     */
    public volatile Bundle extras;
    public volatile boolean notified;
    public volatile boolean displayed;
    public volatile int position;
    /**
     * for delete item */
    public volatile boolean pendingDelete;
    /**
     * The lock pair comes from the creator, and the copy constructor reuses the source's, so an
     * item and its copy contend on the same locks. onAction takes readLock while already holding
     * writeLock.
     */
    public final ReentrantReadWriteLock.ReadLock readLock;
    public final ReentrantReadWriteLock.WriteLock writeLock;
    public final String contentsId;
    /**
     * Null when contentsId lower-cased in the default locale already equals the supplied
     * lower-case id; otherwise the supplied value as given.
     */
    public final String lowerCaseContentsId;
    public String autoRenewablePurchase;
    /**
     * Null means no parent; the text PARENT_ID_NONE is mapped to null on the way in, and
     * getParentIdText returns it for null on the way out.
     */
    public volatile char[] parentId;
    public final char[] title;
    public final char[] titleReading;
    /**
     * Compressed concatenation of the package sort text and the number sort text;
     * sortPackageLength records where the package part ends.
     */
    public final byte[] sortTitleData;
    public final int sortPackageLength;
    public volatile char[] subCode;
    public volatile int pages;
    public volatile char[] number; //巻号
    public volatile char[] authorName;
    public volatile char[] volume;
    public volatile boolean purchased;
    /**
     * ソートサブ情報(同一ソートキー内での並び順決定のために使う)
     */
    public final char[] sortSubtitle;
    /**
     * ソートキー
     */
    public final char[] sortKey;
    public final char[] extraId;
    public final int renewableCount;
    public volatile int availableCount;
    public final byte[] extraData;
    public final long size;
    public final int extraFlags;
    public final int order;
    public final Date salesStartDate;
    /**
     * Volatile because copyStatusFrom replaces it with another item's status object; code that
     * locks it first copies it into a local and synchronizes on that, so it keeps using one object
     * even if the field changes meanwhile.
     */
    public volatile ContentsListStatus listStatus;
    /**
     * When several groups share a type, getTagGroupInfos and getFirstTagName see only the first.
     */
    public final TagGroup[] tagGroups;
    public MGDatabaseManager dbManager;
    public final boolean hiddenContent;
    /**
     * Derived: true when the HIDDEN_CONTENT group contains the tag SHXM07A, compared ignoring
     * case; the copy constructor recomputes it from the shared tag groups.
     */
    public final boolean hasHiddenTag;
    public final String[] categories;
    public V2StyleSubContents[] subContents;
    public volatile boolean oneTimeFreeItem;
    public volatile boolean trialItem;
    public final String[] searchKeys;
    public final String[] creatorNames;
    /**
     * Null when the item has no custom artwork; the cover-flag and custom bitmap methods then
     * return false or null without touching the renderer.
     */
    public final CustomImageInfo customImage;
    public final String defaultCoverUrl;
    public final String previewUrl;
    /**
     * 版
     */
    public final String version;
    public final char[] thumbnailUrl;
    public final char[] coverUrl;
    public final char[] previewDownloadUrl;
    public final int limitsForSecondaryItems;
    public final char[] enqueteUrl;
    public final boolean shuhoMagazinePurchase;
    public final boolean hasSound;
    /**
     * 勲章でレンタルできるか (コンテンツ一覧の medal_available。コンストラクターの hasSound の位置で渡される)
     */
    public final boolean rentalEnabled;
    /**
     * 利用可能状態(2: 常に利用可能)。購入日とともに MGContentsManager が設定する
     */
    public volatile int availability;
    /**
     * 一覧の再読み込みで状態の見直しを求めたら true
     */
    public volatile boolean refreshRequested;
    public volatile boolean updateAvailable;
    public volatile long downloadedSize;
    public volatile long totalSize;
    /**
     * 課金サービスからこのアイテムの購入結果をすでに受け取ったら true
     */
    public volatile boolean billingAlreadyReplyed;
    /**
     * PPV(PPV権またはレンタル権)で読むコンテンツの購入記録: 権利を得た日時。PPV権の保存
     * (ViewerUtil.saveCanceledPpv)とレンタルの購入日の記録(updatePurchaseDate)が付け、PPVコンテンツの
     * 削除(removeOnlineContentsListItem)が外す。一覧の更新が付ける購入日(lastDate)とは別
     */
    public volatile Date purchaseRecord;
    /**
     * Kept equal to purchaseRecord != null by setPurchaseRecord.
     */
    public volatile boolean hasPurchaseRecord;

    /**
     * Forwards to the main constructor and then installs the CoverBitmapRendere argument as
     * coverRenderer, which the main constructor leaves null.
     */
    public MGOnlineContentsListItem(final String contentsId, String title, String titleReading, String defaultCoverUrl, long size,
            CustomImageInfo custom, String packageForSort, String numberForSort, String subCode, int numberOfPage,
            String number, String authorName, String volume, String version, String displayName,
            String displayNameForSort, String backupIdentifer,
            String previewUrl, int order, Date salesStartDate, String lowerCaseContentsId, String autoRenewablePurchase,
            String parentId, ArrayList<TagGroup> tags,
            boolean IsHiddenContent, boolean purchased, Date lastDate,
            boolean available, int renewableCount, int availableCount, CoverBitmapRendere customImage,
            MGDatabaseManager dbManager,
            ArrayList<String> category, List<V2StyleSubContents> subContents, boolean isOneTimeFreeItem,
            boolean isTrialItem, ArrayList<String> searchKeyArg, ArrayList<String> creator_name, String thumbnailUrl,
            String coverUrl, String previewDownloadUrl, int limitsForSecondaryItems,
            boolean shuhoMagazinePurchase, String enqueteUrl, boolean hasSound,
            ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock)
    {
        this(contentsId, title, titleReading, defaultCoverUrl, size, custom, packageForSort, numberForSort, subCode,
                numberOfPage, number, authorName, volume, version, displayName, displayNameForSort, backupIdentifer,
                previewUrl, order, salesStartDate, lowerCaseContentsId, autoRenewablePurchase, parentId, tags,
                IsHiddenContent, purchased, null, available, renewableCount, availableCount, dbManager, category,
                subContents, isOneTimeFreeItem, isTrialItem, searchKeyArg, creator_name, thumbnailUrl, coverUrl,
                previewDownloadUrl, limitsForSecondaryItems, shuhoMagazinePurchase, enqueteUrl, hasSound, readLock,
                writeLock);
        this.coverRenderer = customImage;
    }
    /**
     * Turns nullable strings into char arrays or null and lists into arrays, fixes the catalogue
     * fields, starts every runtime flag at its idle value and creates a fresh ContentsListStatus
     * seeded with available. contentsId must not be null because it is lower-cased.
     */
    public MGOnlineContentsListItem(final String contentsId, String title, String titleReading, String defaultCoverUrl, long size,
            CustomImageInfo custom, String packageForSort, String numberForSort, String subCode, int numberOfPage,
            String number, String authorName, String volume, String version, String displayName,
            String displayNameForSort, String backupIdentifer,
            String previewUrl, int order, Date salesStartDate, String lowerCaseContentsId, String autoRenewablePurchase,
            String parentId, ArrayList<TagGroup> tags,
            boolean IsHiddenContent, boolean purchased, Date lastDate, boolean available, int renewableCount, int availableCount,
            MGDatabaseManager dbManager, ArrayList<String> category,
            List<V2StyleSubContents> subContents, boolean isOneTimeFreeItem, boolean isTrialItem,
            ArrayList<String> searchKeyArg, ArrayList<String> creator_name, String thumbnailUrl, String coverUrl,
            String previewDownloadUrl, int limitsForSecondaryItems, boolean shuhoMagazinePurchase,
            String enqueteUrl, boolean hasSound, ReentrantReadWriteLock.ReadLock readLock, ReentrantReadWriteLock.WriteLock writeLock)
    {
        this.progress = 0;
        this.lastDate = null;
        this.available = false;
        this.retryCount = 0;
        this.marked = false;
        this.active = true;
        this.coverRenderer = null;
        this.thumbnailRef = null;
        this.thumbnailUnavailable = false;
        this.rank = 0;

        this.coverLoading = false;
        this.previewLoading = false;
        this.previewListener = null;
        this.coverListener = null;
        this.coverLock = new Object();
        this.previewLock = new Object();

        this.pending = false;
        this.checked = false;
        this.tagNamesData = null;
        this.tagNameOffsets = null;
        this.extras = null;
        this.notified = false;
        this.displayed = false;
        this.position = 0;
        this.pendingDelete = false;

        this.readLock = readLock;
        this.writeLock = writeLock;

        this.contentsId = contentsId;
        // Example: contentsId "AbC12" with lowerCaseContentsId "abc12" stores null, while "xyz" is
        // kept because it differs.
        if (contentsId.toLowerCase().equals(lowerCaseContentsId)) {
            this.lowerCaseContentsId = null;
        } else {
            this.lowerCaseContentsId = lowerCaseContentsId;
        }

        this.title = (title != null) ? title.toCharArray() : null;
        this.titleReading = (titleReading != null) ? titleReading.toCharArray() : null;
        // sortPackageLength is taken before the two parts are joined; package "Saga" and number
        // "03" give length 4 and compressed text "Saga03", which getLeadingTitle and
        // getTrailingTitle split back into "Saga" and "03".
        sortPackageLength = measureLength(packageForSort);
        StringBuilder stringNovel = new StringBuilder();
        if (packageForSort != null && packageForSort.length() != 0) {
            stringNovel.append(packageForSort);
        }
        if (numberForSort != null && numberForSort.length() != 0) {
            stringNovel.append(numberForSort);
        }
        sortTitleData = compress(stringNovel.toString());
        this.subCode = (subCode != null) ? subCode.toCharArray() : null;
        this.pages = numberOfPage;
        this.number = (number != null) ? number.toCharArray() : null;
        this.authorName = (authorName != null) ? authorName.toCharArray() : null;
        this.volume = (volume != null) ? volume.toCharArray() : null;

        this.sortSubtitle = (displayName != null) ? displayName.toCharArray() : null;
        this.sortKey = (displayNameForSort != null) ? displayNameForSort.toCharArray() : null;
        this.extraId = (backupIdentifer != null) ? backupIdentifer.toCharArray() : null;
        this.extraData = null;
        this.extraFlags = 0;
        this.size = size;
        this.customImage = custom;
        this.order = order;
        this.salesStartDate = salesStartDate;
        this.available = available;
        // The status object starts from available and is linked back to this item under its own
        // monitor, the same monitor getStatus and applyContentsStatus hold while reading it.
        this.listStatus = new ContentsListStatus(this.available);
        final ContentsListStatus holder = this.listStatus;
        synchronized(holder) {
            holder.contentsInterface = this;
        }

        this.autoRenewablePurchase = autoRenewablePurchase;
        if (parentId != null && !parentId.equals("PARENT_ID_NONE")) {
            this.parentId = parentId.toCharArray();
        } else {
            this.parentId = null;
        }

        if(tags != null) {
            tagGroups = tags.toArray(new TagGroup[0]);
        } else {
            tagGroups = null;
        }

        this.hiddenContent = IsHiddenContent;
        this.purchased = purchased;
        this.lastDate = lastDate;

        this.renewableCount = renewableCount;
        this.availableCount = availableCount;
        this.dbManager = dbManager;

        hasHiddenTag = findTagGroupInfo(TagGroupType.HIDDEN_CONTENT, "SHXM07A") != null;

        if(category != null) {
            categories = category.toArray(new String[0]);
        } else {
            categories = null;
        }

        if(subContents != null) {
            this.subContents = subContents.toArray(new V2StyleSubContents[0]);
        } else {
            this.subContents = null;
        }
        oneTimeFreeItem = isOneTimeFreeItem;
        trialItem = isTrialItem;

        if(searchKeyArg != null) {
            searchKeys = searchKeyArg.toArray(new String[0]);
        } else {
            searchKeys = null;
        }
        if(creator_name != null) {
            creatorNames = creator_name.toArray(new String[0]);
        } else {
            creatorNames = null;
        }

        this.defaultCoverUrl = defaultCoverUrl;
        this.previewUrl = previewUrl;
        this.version = version;

        this.thumbnailUrl = (thumbnailUrl == null ? null : thumbnailUrl.toCharArray());
        this.coverUrl = (coverUrl == null ? null : coverUrl.toCharArray());
        this.previewDownloadUrl = (previewDownloadUrl == null ? null : previewDownloadUrl.toCharArray());

        this.limitsForSecondaryItems = limitsForSecondaryItems;

        this.enqueteUrl = (enqueteUrl == null ? null : enqueteUrl.toCharArray());

        this.shuhoMagazinePurchase = shuhoMagazinePurchase;
        this.hasSound = hasSound;
        this.rentalEnabled = hasSound;

        getFirstTagName(TagGroupType.CONTENT_ATTRIBUTE);
    }
    /**
     * Builds a second item over the same catalogue data: arrays, tag groups, locks, renderer,
     * thumbnail cache and extras are shared by reference with src, while coverLock, previewLock
     * and the ContentsListStatus are new. Fields it does not copy, such as marked, rank,
     * listeners, loading flags, purchaseRecord, availability and the sizes, start at their
     * defaults.
     */
    public MGOnlineContentsListItem(MGOnlineContentsListItem src)
    {
        progress = 0;
        lastDate = null;
        available = false;
        retryCount = 0;
        marked = false;
        active = true;
        coverRenderer = null;
        thumbnailRef = null;
        thumbnailUnavailable = false;
        rank = 0;

        coverLoading = false;
        previewLoading = false;
        previewListener = null;
        coverListener = null;
        coverLock = new Object();
        previewLock = new Object();
        pending = false;
        checked = false;
        tagNamesData = null;
        tagNameOffsets = null;
        extras = null;
        notified = false;
        displayed = false;
        position = 0;
        pendingDelete = false;

        readLock = src.readLock;
        writeLock = src.writeLock;
        contentsId = src.contentsId;
        lowerCaseContentsId = src.lowerCaseContentsId;
        autoRenewablePurchase = src.autoRenewablePurchase;
        parentId = src.parentId;
        title = src.title;
        titleReading = src.titleReading;
        sortTitleData = src.sortTitleData;
        sortPackageLength = src.sortPackageLength;
        subCode = src.subCode;
        pages = src.pages;
        number = src.number;
        authorName = src.authorName;
        volume = src.volume;
        purchased = src.purchased;
        sortSubtitle = src.sortSubtitle;
        sortKey = src.sortKey;
        extraId = src.extraId;
        renewableCount = src.renewableCount;
        availableCount = src.availableCount;
        extraData = src.extraData;
        size = src.size;
        extraFlags = src.extraFlags;
        progress = src.progress;
        coverRenderer = src.coverRenderer;
        lastDate = src.lastDate;
        available = src.available;
        order = src.order;
        salesStartDate = src.salesStartDate;
        thumbnailRef = src.thumbnailRef;
        retryCount = src.retryCount;
        // The new status is seeded from available, not copied from src.listStatus, so download and
        // purchase state start over until copyStatusFrom or applyContentsStatus changes it.
        listStatus = new ContentsListStatus(available);
        final ContentsListStatus holder = listStatus;
        synchronized(holder) {
            holder.contentsInterface = this;
        }
        active = src.active;

        pending = src.pending;
        checked = src.checked;
        tagGroups = src.tagGroups;
        dbManager = src.dbManager;
        extras = src.extras;
        hiddenContent = src.hiddenContent;
        notified = src.notified;
        displayed = src.displayed;
        position = src.position;
        hasHiddenTag = findTagGroupInfo(TagGroupType.HIDDEN_CONTENT, "SHXM07A") != null;
        categories = src.categories;
        subContents = src.subContents;
        oneTimeFreeItem = src.oneTimeFreeItem;
        trialItem = src.trialItem;
        searchKeys = src.searchKeys;
        creatorNames = src.creatorNames;

        customImage = src.customImage;
        defaultCoverUrl = src.defaultCoverUrl;
        previewUrl = src.previewUrl;
        version = src.version;

        thumbnailUrl = src.thumbnailUrl;
        coverUrl = src.coverUrl;
        previewDownloadUrl = src.previewDownloadUrl;

        limitsForSecondaryItems = src.limitsForSecondaryItems;
        enqueteUrl = src.enqueteUrl;
        shuhoMagazinePurchase = src.shuhoMagazinePurchase;
        hasSound = src.hasSound;
        rentalEnabled = src.rentalEnabled;

        getFirstTagName(TagGroupType.CONTENT_ATTRIBUTE);
    }

    /**
     * Lower-cases the text and looks it up by constant name: "Comic" gives comic, null gives none,
     * and an unknown name such as "ebook" prints the stack trace and gives none.
     */
    public static ContentsType parseContentsType(final String name)
    {
        if(name == null) {
            return ContentsType.none;
        }
        try {
            return ContentsType.valueOf(name.toLowerCase());
        }
        catch(IllegalArgumentException e) {
            e.printStackTrace();
            return ContentsType.none;
        }
    }

    /**
     * Encodes with the platform default charset before CompressUtils compresses the bytes; null
     * input gives null, and decompress must run under the same default charset to get the text
     * back.
     */
    public static byte[] compress(final String src)
    {
        byte[] compressed = null;
        if ((src != null) && (src != "")) {
            compressed = CompressUtils.compress(src.getBytes());
        }
        return compressed;
    }

    /**
     * Null in, null out, and data that does not expand gives null too. Otherwise the bytes are
     * decoded with the same default charset that compress used.
     */
    public static String decompress(final byte[] dst)
    {
        if (dst == null) {
            return null;
        }
        final byte[] src = CompressUtils.decompress(dst);
        return (src != null) ? new String(src) : null;
    }

    public final int measureLength(final String src)
    {
        int len = 0;
        if ((src != null) && (src.length() != 0)) {
            len = src.length();
        }
        return len;
    }

    public int getPages()
    {
        readLock.lock();
        try {
            return this.pages;
        } finally {
            readLock.unlock();
        }
    }

    public String getAuthorName()
    {
        readLock.lock();
        try {
            return (this.authorName != null) ? String.valueOf(this.authorName) : null;
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Rebuilds the names from the compressed text: each offset ends one name and starts the next.
     * Example: text "abcde" with offsets {2, 4} gives "ab", "cd" and "e". It synchronizes on the
     * item itself, not on readLock, and decompresses on every call.
     */
    public synchronized String[] getTagNames()
    {
        if(tagNamesData == null) {
            return null;
        }
        final String[] result = new String[this.tagNameOffsets.length + 1];
        final String src = decompress(tagNamesData);
        int formerPos;
        int i = 0;
        int currentPos;
        for(;i <= this.tagNameOffsets.length; i++) {
            if(i == 0) {
                formerPos = 0;
            } else {
                formerPos = this.tagNameOffsets[i-1];
            }
            if(i == this.tagNameOffsets.length) {
                currentPos = src.length();
            } else {
                currentPos = this.tagNameOffsets[i];
            }
            // An end offset of 0 produces an empty name without calling substring.
            if(currentPos == 0) {
                result[i] = new String();
                continue;
            }
            result[i] = src.substring(formerPos, currentPos);
        }
        return result;
    }
    @Override
    public String getContentsId()
    {
        readLock.lock();
        try {
            return contentsId;
        } finally {
            readLock.unlock();
        }
    }
    public String getSubCodeText()
    {
        return (this.subCode != null) ? String.valueOf(this.subCode) : null;
    }
    public String getSortKey()
    {
        return (this.sortKey != null) ? String.valueOf(this.sortKey) : null;
    }

    public String getSortSubtitle()
    {
        return (this.sortSubtitle != null) ? String.valueOf(this.sortSubtitle) : null;
    }
    public String getVolume()
    {
        readLock.lock();
        try {
            return (this.volume != null) ? String.valueOf(this.volume) : null;
        } finally {
            readLock.unlock();
        }
    }
    public String getNumberThreadSafe()
    {
        readLock.lock();
        try {
            return getNumber();
        } finally {
            readLock.unlock();
        }
    }
    public String getNumber()
    {
        return (this.number != null) ? String.valueOf(this.number) : null;
    }
    /**
     * True only when the purchased flag is set and isFree reports false, so a purchased item whose
     * price text starts with '0' reports false; isFree re-enters the read lock.
     */
    @Override
    public Boolean isPurchased()
    {
        readLock.lock();
        try {
            return (isPurchasedFlag() && !isFree()) ? Boolean.TRUE : Boolean.FALSE;
        } finally {
            readLock.unlock();
        }
    }
    public boolean isPurchasedFlag()
    {
        readLock.lock();
        try {
            return purchased;
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Falls back to the CVER value the database keeps for this contentsId, so dbManager must be
     * set when version is null.
     */
    public String getVersion()
    {
        if(version != null) {
            return version;
        }
        return dbManager.queryCoverValue(contentsId, "CVER");
    }

    public String getExtraId()
    {
        return (this.extraId != null) ? String.valueOf(this.extraId) : null;
    }

    public boolean hasParentId()
    {
        readLock.lock();
        try {
            return (parentId != null);
        } finally {
            readLock.unlock();
        }
    }
    public String getParentIdSafe()
    {
        readLock.lock();
        try {
            return getParentIdText();
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Unlocked variant; getParentIdSafe wraps it in the read lock.
     */
    public String getParentIdText()
    {
        return (parentId != null) ? String.valueOf(parentId) : "PARENT_ID_NONE";
    }
    /**
     * Writes the volatile field without taking writeLock; PARENT_ID_NONE and null both clear the
     * parent.
     */
    public void setParentId(String parentId)
    {
        this.parentId = (parentId != null && !parentId.equals("PARENT_ID_NONE")) ? parentId.toCharArray() : null;
    }

    /**
     * The constructor value wins; only when it is null is the database asked for the PREVIEW
     * value, on every call.
     */
    public String getPreviewUrl()
    {
        if (previewUrl != null) {
            return previewUrl;
        } else {
            return dbManager.queryCoverValue(contentsId, "PREVIEW");
        }
    }

    /**
     * Only the first tag of the CONTENT_TYPE group counts: it is lower-cased and parsed, and an
     * item with no such group or an empty one reports none.
     */
    public ContentsType getContentsType()
    {
        TagGroupInfo[] contentsTypeInfos = getTagGroupInfos(TagGroupType.CONTENT_TYPE);
        List<ContentsType> contentsTypeList = null;
        if (contentsTypeInfos != null) {
            contentsTypeList = new ArrayList<ContentsType>();
            for (TagGroupInfo info : contentsTypeInfos) {
                contentsTypeList.add(parseContentsType(info.name.toLowerCase()));
            }
        }
        return ((contentsTypeList != null) && !contentsTypeList.isEmpty())
                ? contentsTypeList.get(0) : ContentsType.none;
    }
    /**
     * True only for a bulk_buying type whose subContents is null; the nested getSubContents call
     * re-enters the read lock already held.
     */
    public boolean isBulkBuyable()
    {
        readLock.lock();
        try {
            if(getContentsType() != ContentsType.bulk_buying) {
                return false;
            }
            if(getSubContents() != null) {
                return false;
            }
            return true;
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Exact, case-sensitive match against autorenewable; null or any other value means false.
     */
    public boolean isAutoRenewable()
    {
        if (autoRenewablePurchase == null) {
            return false;
        } else {
            return autoRenewablePurchase.equals("autorenewable");
        }
    }

    public String getTitle()
    {
        return (title != null) ? String.valueOf(title) : null;
    }

    public String getTitleReading()
    {
        return (titleReading != null) ? String.valueOf(titleReading) : null;
    }

    public boolean hasTagGroupInfo(TagGroupType type, String name)
    {
        return findTagGroupInfo(type, name) != null;
    }
    /**
     * Returns the first tag in the group whose name equals the given one ignoring case. The
     * special name TagNameAtFirst matches the first tag of the group whatever its name, so
     * getTagGroupValue(type, "TagNameAtFirst") reads the first tag's value. A missing group gives
     * null.
     */
    public TagGroupInfo findTagGroupInfo(TagGroupType type, String name)
    {
        TagGroupInfo[] infos = getTagGroupInfos(type);
        if (infos == null) {
            return null;
        }
        for(TagGroupInfo info : infos) {
            if(info.name.equalsIgnoreCase(name) || name.equals("TagNameAtFirst")) {
                return info;
            }
        }
        return null;
    }
    /**
     * A missing group or tag gives 0, which SortCodeComparator treats like any tag valued 0.
     */
    public int getTagGroupValue(TagGroupType type, String value)
    {
        TagGroupInfo info = findTagGroupInfo(type, value);
        if (info == null) {
            return 0;
        }
        return info.value;
    }
    /**
     * Returns the infos of the first group with this type, or null when none has it; the array
     * returned is the group's own.
     */
    public TagGroupInfo[] getTagGroupInfos(TagGroupType type)
    {
        for(TagGroup group : tagGroups) {
            if(group.type == type) {
                return group.infos;
            }
        }
        return null;
    }
    /**
     * 指定したタググループで最初に見つかったタグ名を返す
     */
    public String getFirstTagName(TagGroupType type)
    {
        if(type == null) {
            return null;
        }
        // Tags whose name is null are skipped, and if a group of this type holds none with a name,
        // later groups of the same type are still searched.
        for(TagGroup group : tagGroups) {
            if(group.type == type) {
                TagGroupInfo[] infos = group.infos;
                if(infos != null && infos.length != 0) {
                    for(TagGroupInfo info : infos) {
                        String name = info.name;
                        if(name != null) {
                            return name;
                        }
                    }
                }
            }
        }
        return null;
    }

    public String getSubCode()
    {
        readLock.lock();
        try {
            return this.getSubCodeText();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 整数値を文字列に変換して返す
     */
    public String getNumberFormatted()
    {
        readLock.lock();
        try {
            // The text is parsed with Integer.valueOf, so it must be a decimal int or
            // NumberFormatException propagates after the lock is released; getVolumeFormatted and
            // getSubCodeFormatted follow the same rule.
            return number != null ? StringUtils.formatInt(Integer.valueOf(String.valueOf(number)).intValue()) : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 整数値を文字列に変換して返す
     */
    public String getVolumeFormatted()
    {
        readLock.lock();
        try {
            return volume != null ? StringUtils.formatInt(Integer.valueOf(String.valueOf(volume)).intValue()) : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 整数値を文字列に変換して返す
     */
    public String getSubCodeFormatted()
    {
        readLock.lock();
        try {
            return subCode != null ? StringUtils.formatInt(Integer.valueOf(String.valueOf(subCode)).intValue()) : null;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Replaces number through setNumber while holding writeLock.
     */
    public void updateNumber(String newVolume)
    {
        writeLock.lock();
        try {
            setNumber(newVolume);
        } finally {
            writeLock.unlock();
        }
    }
    /**
     * Takes no lock; callers that need exclusion use updateNumber.
     */
    public void setNumber(String newNumber)
    {
        number = (newNumber == null) ? null : newNumber.toCharArray();
    }

    public void setVolume(String newVolume)
    {
        writeLock.lock();
        try {
            volume = (newVolume == null) ? null : newVolume.toCharArray();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Takes no lock, unlike setVolume.
     */
    public void setSubCode(String newSubCode)
    {
        subCode = (newSubCode != null) ? newSubCode.toCharArray() : null;
    }

    /**
     * コミックまたは雑誌ならtrue
     */
    public boolean isComicOrMagazine()
    {
        readLock.lock();
        try {
            ContentsType type = getContentsType();
            if (type == ContentsType.comic || type == ContentsType.magazine) {
                return true;
            }
            return false;
        } finally {
            readLock.unlock();
        }
    }

    public Date getLastDate()
    {
        readLock.lock();
        try {
            return this.lastDate;
        } finally {
            readLock.unlock();
        }
    }
    public void setPosition(int pos)
    {
        writeLock.lock();
        try {
            position = pos;
        } finally {
            writeLock.unlock();
        }
    }
    public void setNotified(boolean isNotified)
    {
        writeLock.lock();
        try {
            notified = isNotified;
        } finally {
            writeLock.unlock();
        }
    }
    public void setDisplayed(boolean isDisplayed)
    {
        writeLock.lock();
        try {
            displayed = isDisplayed;
        } finally {
            writeLock.unlock();
        }
    }
    public void setPending(boolean isPending)
    {
        writeLock.lock();
        try {
            pending = isPending;
        } finally {
            writeLock.unlock();
        }
    }
    public int getProgress()
    {
        readLock.lock();
        try {
            return this.progress;
        } finally {
            readLock.unlock();
        }
    }
    public void setProgress(int progress)
    {
        writeLock.lock();
        try {
            this.progress = progress;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Forwards the event to the status object and then clears pending, except for
     * RECEIVE_DOWNLOAD_ERROR, which leaves a pending item pending. pending is read under readLock
     * taken while writeLock is already held, and setPending re-enters writeLock.
     */
    public void onAction(ActionEventType actionEvent)
    {
        writeLock.lock();
        try {
            listStatus.onEvent(actionEvent);
            boolean isPending = false;
            readLock.lock();
            try {
                isPending = pending;
            } finally {
                readLock.unlock();
            }
            if(isPending && actionEvent != ActionEventType.RECEIVE_DOWNLOAD_ERROR) {
                setPending(false);
            }
        } finally {
            writeLock.unlock();
        }
    }

    public boolean isMarked()
    {
        readLock.lock();
        try {
            return this.marked;
        } finally {
            readLock.unlock();
        }
    }
    public void setMarked(final boolean isMarked)
    {
        writeLock.lock();
        try {
            marked = isMarked;
        } finally {
            writeLock.unlock();
        }
    }
    public int getRetryCount()
    {
        readLock.lock();
        try {
            return this.retryCount;
        } finally {
            readLock.unlock();
        }
    }
    public void setRetryCount(final int counter)
    {
        writeLock.lock();
        try {
            retryCount = counter;
        } finally {
            writeLock.unlock();
        }
    }

    public boolean isPendingDelete()
    {
        readLock.lock();
        try {
            return this.pendingDelete;
        } finally {
            readLock.unlock();
        }
    }
    public void setPendingDelete(boolean pending)
    {
        writeLock.lock();
        try {
            pendingDelete = pending;
        } finally {
            writeLock.unlock();
        }
    }
    public void setCoverRenderer(final CoverBitmapRendere loader)
    {
        synchronized(coverLock) {
            coverRenderer = loader;
        }
    }
    public CoverBitmapRendere getCoverRenderer()
    {
        synchronized(coverLock) {
            return coverRenderer;
        }
    }

    /**ボタンステータスの状態を取得する*/
    public ButtonStatus getButtonStatus()
    {
        readLock.lock();
        try {
            return listStatus.getButtonStatus();
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Returns the same button status as getButtonStatus.
     */
    public ButtonStatus getDownloadButtonStatus()
    {
        readLock.lock();
        try {
            return listStatus.getButtonStatus();
        } finally {
            readLock.unlock();
        }
    }
    public void setButtonStatus(final ButtonStatus status)
    {
        writeLock.lock();
        try {
            listStatus.setButtonStatus(status);
        } finally {
            writeLock.unlock();
        }
    }
    /**
     * Decides which price field isFree inspects. A purchased item needs coins exactly when pages
     * is 2; an unpurchased auto-renewable item never does. Otherwise the global CoinConfig mode
     * decides: FULL_COIN_MODE always, PARTIAL_COIN_MODE when the relevant price text is non-empty
     * (volume for shuhoMagazinePurchase items, number for others), and any other mode never.
     */
    public boolean isCoinRequired()
    {
        if(isPurchasedFlag()) {
            return getPages() == 2;
        } else if(isAutoRenewable()) {
            return false;
        } else {
            final CoinConfig.ConfigCoinMode coinMode = CoinConfig.coinMode;
            if(coinMode == CoinConfig.ConfigCoinMode.FULL_COIN_MODE) {
                return true;
            }
            if(coinMode == CoinConfig.ConfigCoinMode.PARTIAL_COIN_MODE) {
                if(shuhoMagazinePurchase) {
                    return ((getVolume() == null) || getVolume().isEmpty()) ? false : true;
                } else {
                    return ((getNumberThreadSafe() == null) || getNumberThreadSafe().isEmpty()) ? false : true;
                }
            }
            return false;
        }
    }
    /**
     * Free means the chosen price text starts with '0': volume or number when coins are required,
     * subCode otherwise. Example: a coin item with number "0" is free, one with "120" is not; a
     * null field is never free.
     */
    public boolean isFree()
    {
        readLock.lock();
        try {
            if(isCoinRequired()) {
                if(shuhoMagazinePurchase) {
                    return ((volume != null) && (volume[0] == '0'));
                } else {
                    return ((number != null) && (number[0] == '0'));
                }
            } else {
                return ((subCode != null) && (subCode[0] == '0'));
            }
        } finally {
            readLock.unlock();
        }
    }
    public boolean isFreeSubscription()
    {
        return isFree() && shuhoMagazinePurchase;
    }
    public boolean isContentsDownloading()
    {
        readLock.lock();
        try {
            return isDownloadingContents();
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Unlocked variant of isContentsDownloading, true for queuing, downloading and progressive
     * downloading of the contents.
     */
    public boolean isDownloadingContents()
    {
        return (getStatus() == ContentsStatus.CONTENTS_DOWNLOAD_QUEUING) ||
                (getStatus() == ContentsStatus.CONTENTS_DOWNLOADING) ||
                (getStatus() == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING);
    }
    public boolean isDownloadingLookinside()
    {
        readLock.lock();
        try {
            return (isLookinsideDownloading());
        } finally {
            readLock.unlock();
        }
    }
    public boolean isLookinsideDownloading()
    {
        return (getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_QUEUING) ||
                (getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADING) ||
                (getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
    }
    public boolean isDownloadButton()
    {
        readLock.lock();
        try {
            return (getDownloadButtonStatus() == ButtonStatus.DOWNLOAD);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isReadStatus()
    {
        readLock.lock();
        try {
            return (getButtonStatus() == ButtonStatus.READ);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isReadButton()
    {
        readLock.lock();
        try {
            return (getDownloadButtonStatus() == ButtonStatus.READ);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isLookinsideDownloaded()
    {
        readLock.lock();
        try {
            return (getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADED);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isLookinsideDownloadNotifyWaiting()
    {
        readLock.lock();
        try {
            return (getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isDownloadWaiting()
    {
        readLock.lock();
        try {
            return (getStatus() == ContentsStatus.DOWNLOAD_WAITING);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isDownloadNotifyWaiting()
    {
        readLock.lock();
        try {
            return (getStatus() == ContentsStatus.DOWNLOAD_NOTIFY_WAITING);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isNotPurchasedNotDownloaded()
    {
        readLock.lock();
        try {
            return (getStatus() == ContentsStatus.NOPURCHASED_NODOWNLOADED);
        } finally {
            readLock.unlock();
        }
    }
    public boolean isPurchasedAndDownloaded()
    {
        readLock.lock();
        try {
            return (getStatus() == ContentsStatus.PURCHASED_AND_DOWNLOADED);
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Unlocked; covers progressive downloading of either the contents or the look-inside.
     */
    public boolean isProgressiveDownloading()
    {
        return (getStatus() == ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING) ||
                (getStatus() == ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING);
    }
    public boolean isProgressiveLookinside()
    {
        readLock.lock();
        try {
            return isProgressiveDownloading();
        } finally {
            readLock.unlock();
        }
    }

    public ContentsStatus getContentsStatus()
    {
        readLock.lock();
        try {
            return getStatus();
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Maps the status object's active status to a ContentsStatus while holding that object's
     * monitor; it takes no readLock, which the locked wrappers add.
     */
    public ContentsStatus getStatus()
    {
        final ContentsListStatus holder = listStatus;
        synchronized(holder) {
            return ContentsActionStatus.getContentsStatus(holder.getActiveStatus());
        }
    }
    /**
     * このインスタンスが指定したステータスにすでにあるかチェックし、あればtrue
     */
    public boolean matchesStatus(final ContentsStatusCheckable checkable)
    {
        readLock.lock();
        try {
            return checkable.matches(this);
        } finally {
            readLock.unlock();
        }
    }
    public boolean hasStatusFlags(final int flags)
    {
        readLock.lock();
        try {
            return matchesStatusMask(flags);
        } finally {
            readLock.unlock();
        }
    }
    /**
     * フラグに従ってステータスチェックを一括実行し、該当するか否かを返す
     */
    public boolean matchesStatusMask(final int flags)
    {
        // Each bit selects one check and any hit returns true: 0x1 contents downloading, 0x2
        // download notify waiting, 0x4 download waiting, 0x8 look-inside downloading, 0x10
        // look-inside notify waiting, 0x20 not purchased and not downloaded, 0x40 either
        // progressive download, 0x80 purchased and downloaded, 0x100 look-inside downloaded, 0x200
        // purchased and not downloaded. Example: 0x280 matches purchased items, downloaded or not.
        // Flags 0 always give false, and no lock is taken here.
        if((flags & 0x1) != 0) {
            if(isDownloadingContents()) {
                return true;
            }
        }
        if((flags & 0x2) != 0) {
            if(getStatus() == ContentsStatus.DOWNLOAD_NOTIFY_WAITING) {
                return true;
            }
        }
        if((flags & 0x4) != 0) {
            if(getStatus() == ContentsStatus.DOWNLOAD_WAITING) {
                return true;
            }
        }
        if((flags & 0x8) != 0) {
            if(isLookinsideDownloading()) {
                return true;
            }
        }
        if((flags & 0x10) != 0) {
            if(getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING) {
                return true;
            }
        }
        if((flags & 0x20) != 0) {
            if(getStatus() == ContentsStatus.NOPURCHASED_NODOWNLOADED) {
                return true;
            }
        }
        if((flags & 0x40) != 0) {
            if(isProgressiveDownloading()) {
                return true;
            }
        }
        if((flags & 0x80) != 0) {
            if(getStatus() == ContentsStatus.PURCHASED_AND_DOWNLOADED) {
                return true;
            }
        }
        if((flags & 0x100) != 0) {
            if(getStatus() == ContentsStatus.LOOKINSIDE_DOWNLOADED) {
                return true;
            }
        }
        if((flags & 0x200) != 0) {
            if(getStatus() == ContentsStatus.PURCHASED_AND_NODOWNLOADED) {
                return true;
            }
        }
        return false;
    }
    /**
     * Reads the action type of the active status under both readLock and the status object's
     * monitor.
     */
    public DoActionType getDoActionType()
    {
        readLock.lock();
        try {
            final ContentsListStatus holder = listStatus;
            synchronized(holder) {
                return ContentsActionStatus.getDoActionType(holder.getActiveStatus());
            }
        } finally {
            readLock.unlock();
        }
    }
    /**
     * Sends RECEIVE_DOWNLOAD_ERROR straight to the status object, so unlike onAction it leaves
     * pending untouched, then zeroes progress and retry count; both setters re-enter writeLock.
     */
    public void resetDownloadError()
    {
        writeLock.lock();
        try {
            listStatus.onEvent(ActionEventType.RECEIVE_DOWNLOAD_ERROR);
            setProgress(0);
            setRetryCount(0);
        } finally {
            writeLock.unlock();
        }
    }
    /**
     * Resets the look-inside progressive slot to SELECT_CONTENTS and the button to NORMAL without
     * changing which slot is current.
     */
    public void resetButtonStatus()
    {
        writeLock.lock();
        try {
            final ContentsListStatus holder = listStatus;
            synchronized(holder) {
                ContentsActionStatus.setDoActionType(holder.lookInsideProgressiveStatus, DoActionType.SELECT_CONTENTS);
                holder.setButtonStatus(ButtonStatus.NORMAL);
            }
        } finally {
            writeLock.unlock();
        }
    }
    public void clearStatus()
    {
        writeLock.lock();
        try {
            listStatus.updateCurrentStatus();
        } finally {
            writeLock.unlock();
        }
    }
    public void setContentsStatus(final ContentsStatus status)
    {
        writeLock.lock();
        try {
            applyContentsStatus(status);
        } finally {
            writeLock.unlock();
        }
    }

    public void requireCoverInfo(boolean requireTime)
    {
        synchronized(coverLock) {
            final CustomImageInfo info = customImage;
            if (info == null) {
                return;
            }
            Objects.requireNonNull(info);
        }
    }

    public void setCoverFlag(boolean requireCoverFlag)
    {
        synchronized(coverLock) {
            if (customImage == null) {
                return;
            }
            customImage.coverFlag = requireCoverFlag;
        }
    }
    public boolean isCoverFlag()
    {
        synchronized(coverLock) {
            if (customImage == null) {
                return false;
            }
            return customImage.coverFlag;
        }
    }
    /**
     * Custom cover without network and without a default: a failed load returns null, and
     * coverUnavailable returns the empty bitmap.
     */
    public Bitmap loadCoverBitmap()
    {
        synchronized(coverLock) {
            if (customImage == null) {
                return null;
            }
            return CustomImageInfo.resolveCover(customImage, this, false, false);
        }
    }
    /**
     * Same for the custom preview, but under previewLock; getPreviewBitmap does the same work
     * under coverLock.
     */
    public Bitmap loadPreviewBitmap()
    {
        synchronized(previewLock) {
            if (customImage == null) {
                return null;
            }
            return CustomImageInfo.resolvePreview(customImage, this, false, false);
        }
    }
    /**
     * Thumbnail from cache or a load without network, with no default on failure.
     */
    public Bitmap getCachedCover()
    {
        return resolveCoverBitmap(false, false);
    }
    /**
     * With getDefault true a failed load still returns whatever the renderer produced, and
     * thumbnailUnavailable is ignored.
     */
    public Bitmap getCoverBitmapOrDefault(boolean networkEnabled)
    {
        return resolveCoverBitmap(networkEnabled, true);
    }
    public Bitmap getCoverBitmap()
    {
        return getCoverBitmapOrDefault(false);
    }
    public boolean isCoverLoading()
    {
        synchronized(coverLock) {
            return coverLoading;
        }
    }
    /**
     * Sets the flag and, only when it becomes false, calls the cover listener while coverLock is
     * still held, so the listener runs inside the monitor; the nested block re-enters the same
     * lock. Setting it to false twice notifies twice.
     */
    public void setCoverLoading(boolean isCoverLoading)
    {
        synchronized(coverLock) {
            coverLoading = isCoverLoading;
            CoverLoadingListener listener;
            synchronized(coverLock) {
                listener = coverListener;
            }
            if(!isCoverLoading) {
                //読み込み終わったらリスナにイベント通知（未登録なら通知しない）
                if(listener != null) {
                    listener.onCoverLoaded(this);
                }
            }
        }
    }
    /**
     * オブザーバ登録
     */
    public boolean addCoverObserver(Observer observer)
    {
        // Registers with the current renderer, if any, and returns coverLoading so the caller
        // knows whether a load is already running; with no renderer the observer is not kept
        // anywhere.
        synchronized(coverLock) {
            if(coverRenderer != null) {
                coverRenderer.addObserver(observer);
            }
            return coverLoading;
        }
    }
    /**
     * Skips the notification when there is no renderer or no observer; otherwise passes contentsId
     * to notifyChanged under coverLock.
     */
    public void notifyObservers()
    {
        synchronized(coverLock) {
            if((coverRenderer != null) && coverRenderer.countObservers() > 0) {
                coverRenderer.notifyChanged(contentsId);
            }
        }
    }

    /**
     * Thumbnail lookup: a live weak reference is reused, otherwise the renderer's loadThumbnail
     * fills a new BitmapInfo. Success replaces thumbnailRef; failure returns null without a
     * default, or the renderer's bitmap with one. A null renderer gives null once the cache and
     * unavailable checks have passed.
     */
    public Bitmap resolveCoverBitmap(boolean networkEnabled, boolean getDefault)
    {
        synchronized(coverLock) {
            if(thumbnailRef != null && !thumbnailRef.isEnqueued()) {
                //再利用
                Bitmap reusable = thumbnailRef.get();
                if(reusable != null) {
                    return reusable;
                } else {
                    thumbnailRef = null;
                }
            }

            if(!getDefault && thumbnailUnavailable) {
                return CoverUtils.emptyBitmap;
            }

            Bitmap result = null;
            BitmapInfo info = new BitmapInfo(this);
            // getCoverRenderer re-enters coverLock, which this thread already holds.
            CoverBitmapRendere renderer = getCoverRenderer();
            if(renderer != null) {
                if(renderer.loadThumbnail(info, networkEnabled)) {
                    //参照を保持
                    thumbnailRef = new WeakReference<Bitmap>(info.bitmap);
                } else {
                    if(!getDefault) {
                        return result;
                    }
                }
                result = info.bitmap;
            }
            return result;
        }
    }

    /**
     * リスナを登録する
     */
    public void setPreviewListener(PreviewLoadingListener listener)
    {
        synchronized(previewLock) {
            previewListener = listener;
        }
    }
    /**
     * リスナを取得する
     */
    public PreviewLoadingListener getPreviewListener()
    {
        synchronized(previewLock) {
            return previewListener;
        }
    }
    public boolean isPreviewLoading()
    {
        synchronized(previewLock) {
            return previewLoading;
        }
    }
    public void setPreviewLoading(boolean isPreviewLoading)
    {
        synchronized(previewLock) {
            previewLoading = isPreviewLoading;
            PreviewLoadingListener listener;
            synchronized(previewLock) {
                listener = previewListener;
            }
            if(!isPreviewLoading) {
                //読み込み終わったらリスナにイベント通知（未登録なら通知しない）
                if(listener != null) {
                    listener.onPreviewLoaded(this);
                }
            }
        }
    }

    /**
     * The database value under COVER_URL, queried on each call, takes priority over
     * defaultCoverUrl; dbManager must be set.
     */
    public String getCoverUrl()
    {
        String value = dbManager.queryCoverValue(contentsId, "COVER_URL");
        return (value != null) ? value : defaultCoverUrl;
    }

    /**
     * Returns the first sortPackageLength characters of the decompressed sort text, or "" when
     * that length is 0 or the data does not decompress.
     */
    public String getLeadingTitle()
    {
        final byte[] data = sortTitleData;
        final int length = sortPackageLength;
        String head = null;
        if(length != 0) {
            final String title = decompress(data);
            if(title != null) {
                head = title.substring(0, length);
            }
        }
        return (head != null) ? head : "";
    }
    /**
     * Returns the text after the package part, or "" when there is no number part. Example: with
     * length 0 and text "03" the whole "03" is returned; with length 4 and text "Saga" the lengths
     * match and "" comes back.
     */
    public String getTrailingTitle()
    {
        final byte[] data = sortTitleData;
        final int length = sortPackageLength;
        String tail = decompress(data);
        if(tail == null || length == tail.length() || tail.length() == 0) {
            tail = null;
        } else if(length != 0) {
            tail = tail.substring(length);
        }
        return (tail != null) ? tail : "";
    }

    public Bitmap getPreviewBitmap()
    {
        synchronized(coverLock) {
            if(customImage == null) {
                return null;
            }
            return CustomImageInfo.resolvePreview(customImage, this, false, false);
        }
    }

    public boolean isAvailable()
    {
        readLock.lock();
        try {
            return available;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Never returns null; a non-null result is the item's own array, not a copy, and getKeywords
     * and getAuthors behave the same way.
     */
    public String[] getCategories()
    {
        if(categories == null) {
            return new String[0];
        }
        return categories;
    }
    public V2StyleSubContents[] getSubContents()
    {
        readLock.lock();
        try {
            return subContents;
        } finally {
            readLock.unlock();
        }
    }

    public boolean isTrial()
    {
        readLock.lock();
        try {
            return trialItem;
        } finally {
            readLock.unlock();
        }
    }

    public String[] getKeywords()
    {
        if(searchKeys == null) {
            return new String[0];
        }
        return searchKeys;
    }
    public String[] getAuthors()
    {
        if(creatorNames == null) {
            return new String[0];
        }
        return creatorNames;
    }

    /**
     * These four return the stored URL text as a String, or null when none was given.
     */
    public String getThumbnailKey()
    {
        return (this.thumbnailUrl == null ? null : String.valueOf(this.thumbnailUrl));
    }
    public String getCoverKey()
    {
        return (this.coverUrl == null ? null : String.valueOf(this.coverUrl));
    }
    public String getDownloadKey()
    {
        return (this.previewDownloadUrl == null ? null : String.valueOf(this.previewDownloadUrl));
    }
    public String getExtraText()
    {
        return (this.enqueteUrl == null ? null : String.valueOf(this.enqueteUrl));
    }

    public int getRank()
    {
        readLock.lock();
        try {
            return rank;
        } finally {
            readLock.unlock();
        }
    }
    public void setRank(int rank)
    {
        writeLock.lock();
        try {
            this.rank = rank;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 別のアイテムから実行時の状態を引き継ぐ
     */
    public void copyFrom(MGOnlineContentsListItem src)
    {
        // Called on a new item with the item it replaces. The counters and marks are copied first,
        // without taking writeLock.
        progress = src.progress;
        retryCount = src.retryCount;
        marked = src.marked;
        rank = src.rank;

        //すでにこのアイテムが購入済みの場合は、更新しないようにする
        if (!purchased) {
            // 0x280 means src is purchased, downloaded or not. When this item is not purchased,
            // src's status object is first forced to this item's current status, so the purchased
            // state is not carried over; copyStatusFrom below then adopts that object.
            if(src.matchesStatusMask(0x280)) {
                src.applyContentsStatus(getStatus());
            }
        }

        // From here this item and src share one ContentsListStatus object.
        copyStatusFrom(src);

        synchronized(coverLock) {
            // Setting coverLoading false first fires this item's current cover listener, if one is
            // registered, before src's listener replaces it.
            setCoverLoading(false);
            CoverLoadingListener coverListener = null;
            synchronized(src.coverLock) {
                coverListener = src.coverListener;
            }
            synchronized(coverLock) {
                this.coverListener = coverListener;
            }

            // Renderer and thumbnail cache move over, so observers and the loaded image carry on
            // with the new item.
            setCoverRenderer(src.getCoverRenderer());

            thumbnailRef = src.thumbnailRef;
        }

        synchronized(previewLock) {
            // The preview flag is taken from src; when it is false this item's current preview
            // listener fires before src's listener is installed.
            setPreviewLoading(src.isPreviewLoading());
            setPreviewListener(src.getPreviewListener());
        }

        active = src.active;
        pending = src.pending;
        checked = src.checked;
        // src gets a Bundle if it had none, and both items then share it.
        if(src.extras == null) {
            src.extras = new Bundle();
        }
        extras = src.extras;

        notified = src.notified;
        displayed = src.displayed;
        position = src.position;
    }

    /**
     * case の番号は ContentsStatus の宣言順(ordinal)に対応する
     */
    public void applyContentsStatus(final ContentsStatus status)
    {
        // Switches the status object to the slot matching status and sets that slot's action type.
        // Cases are numbered by ordinal, so reordering or inserting ContentsStatus constants
        // changes which slot each status selects. Listeners are notified only when the current
        // slot actually changes, while pending is cleared in every case. Example: applying the
        // same status twice notifies once.
        boolean isChanged = false;
        final ContentsListStatus holder = listStatus;
        synchronized(holder) {
            switch(status.ordinal()) {
            case 0:
                if(holder.currentStatus != holder.notPurchasedStatus) {
                    holder.currentStatus = holder.notPurchasedStatus;
                    ContentsActionStatus.setDoActionType(holder.notPurchasedStatus, DoActionType.NONE);
                    isChanged = true;
                }
                break;
            case 1:
                if(holder.currentStatus != holder.purchasedStatus) {
                    holder.currentStatus = holder.purchasedStatus;
                    ContentsActionStatus.setDoActionType(holder.purchasedStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            case 2:
                if(holder.currentStatus != holder.downloadedStatus) {
                    holder.currentStatus = holder.downloadedStatus;
                    ContentsActionStatus.setDoActionType(holder.downloadedStatus, DoActionType.START_VIEWER);
                    isChanged = true;
                }
                break;
            case 3:
                if(holder.currentStatus != holder.downloadingStatus) {
                    holder.currentStatus = holder.downloadingStatus;
                    ContentsActionStatus.setDoActionType(holder.downloadingStatus, DoActionType.START_VIEWER_STREAMING);
                    isChanged = true;
                }
                break;
            case 4:
                if(holder.currentStatus != holder.progressiveDownloadingStatus) {
                    holder.currentStatus = holder.progressiveDownloadingStatus;
                    ContentsActionStatus.setDoActionType(holder.progressiveDownloadingStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            case 5:
                if(holder.currentStatus != holder.lookInsideProgressiveStatus) {
                    holder.currentStatus = holder.lookInsideProgressiveStatus;
                    ContentsActionStatus.setDoActionType(holder.lookInsideProgressiveStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            case 6:
                if(holder.currentStatus != holder.lookInsideDownloadingStatus) {
                    holder.currentStatus = holder.lookInsideDownloadingStatus;
                    ContentsActionStatus.setDoActionType(holder.lookInsideDownloadingStatus, DoActionType.START_VIEWER_STREAMING);
                    isChanged = true;
                }
                break;
            case 7:
                if(holder.currentStatus != holder.lookInsideDownloadedStatus) {
                    holder.currentStatus = holder.lookInsideDownloadedStatus;
                    ContentsActionStatus.setDoActionType(holder.lookInsideDownloadedStatus, DoActionType.START_VIEWER);
                    isChanged = true;
                }
                break;
            case 8:
                if(holder.currentStatus != holder.downloadWaitingStatus) {
                    holder.currentStatus = holder.downloadWaitingStatus;
                    ContentsActionStatus.setDoActionType(holder.downloadWaitingStatus, DoActionType.NONE);
                    isChanged = true;
                }
                break;
            case 9:
                if(holder.currentStatus != holder.downloadNotifyWaitingStatus) {
                    holder.currentStatus = holder.downloadNotifyWaitingStatus;
                    ContentsActionStatus.setDoActionType(holder.downloadNotifyWaitingStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            case 10:
                if(holder.currentStatus != holder.queuingStatus) {
                    holder.currentStatus = holder.queuingStatus;
                    ContentsActionStatus.setDoActionType(holder.queuingStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            case 11:
                if(holder.currentStatus != holder.lookInsideQueuingStatus) {
                    holder.currentStatus = holder.lookInsideQueuingStatus;
                    ContentsActionStatus.setDoActionType(holder.lookInsideQueuingStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            case 12:
                if(holder.currentStatus != holder.lookInsideNotifyWaitingStatus) {
                    holder.currentStatus = holder.lookInsideNotifyWaitingStatus;
                    ContentsActionStatus.setDoActionType(holder.lookInsideNotifyWaitingStatus, DoActionType.SELECT_CONTENTS);
                    isChanged = true;
                }
                break;
            // An ordinal above 12 changes nothing and notifies no one.
            default:
            }
            if(isChanged) {
                holder.notifyStatusChanged();
            }
        }
        pending = false;
    }
    /**
     * Adopts src's status object itself, not a copy, and then passes this item's available flag to
     * its setSubscribed.
     */
    public void copyStatusFrom(MGOnlineContentsListItem src)
    {
        listStatus = src.listStatus;
        listStatus.setSubscribed(available);
    }
    /**
     * Creates the Bundle under writeLock if needed, releases it, then reads the field under
     * readLock; the returned Bundle is the item's own and may be shared with another item through
     * copyFrom.
     */
    public Bundle getExtras()
    {
        writeLock.lock();
        try {
            if(this.extras == null) {
                this.extras = new Bundle();
            }
        } finally {
            writeLock.unlock();
        }
        readLock.lock();
        try {
            return extras;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Reads the volatile field without a lock.
     */
    public Date getPurchaseRecord()
    {
        return purchaseRecord;
    }
    public void setPurchaseRecord(Date date)
    {
        writeLock.lock();
        try {
            purchaseRecord = date;
            hasPurchaseRecord = date != null;
        } finally {
            writeLock.unlock();
        }
    }

    public int getAvailability()
    {
        readLock.lock();
        try {
            return availability;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * 通知待ちのまま残っている(一覧の再読み込みで通知が来なくなった)アイテムで、まだ見直しを
     * 求めていなければ true
     */
    public boolean needsRefresh()
    {
        // 0x2 | 0x10 selects the two notify-waiting states, of the contents and of the
        // look-inside.
        readLock.lock();
        try {
            return !refreshRequested && matchesStatusMask(0x2 | 0x10);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * ダウンロード済みの状態なのに、checker がこのコンテンツのファイルはないと答えたら true
     */
    public boolean isDownloadMissing(DownloadedChecker checker)
    {
        readLock.lock();
        try {
            // 0x40 | 0x80 | 0x100 means progressive downloading, purchased and downloaded, or
            // look-inside downloaded; any other state returns false without asking checker.
            if(!matchesStatusMask(0x40 | 0x80 | 0x100)) {
                return false;
            }
        } finally {
            readLock.unlock();
        }
        // checker runs after the read lock is released.
        return !checker.isDownloaded(contentsId);
    }

    public boolean hasUpdate()
    {
        return updateAvailable;
    }
    public void setHasUpdate(boolean hasUpdate)
    {
        writeLock.lock();
        try {
            updateAvailable = hasUpdate;
        } finally {
            writeLock.unlock();
        }
    }
    public void setDownloadedSize(long size)
    {
        writeLock.lock();
        try {
            downloadedSize = size;
        } finally {
            writeLock.unlock();
        }
    }
    public void setTotalSize(long size)
    {
        writeLock.lock();
        try {
            totalSize = size;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * 前回読んだ位置(なければ null)。dbManager が必要
     */
    public MGDatabaseManager.ResumePageData getLastViewedInfo()
    {
        return dbManager.getResumePage(contentsId);
    }

    /**
     * 前回読んだ位置が最終ページに達していれば true
     */
    public boolean isFinishedReading()
    {
        final MGDatabaseManager.ResumePageData data = getLastViewedInfo();
        final ContentsInfo info = dbManager.getContentsInfo(contentsId);
        // The last page is pageCount - 1. Example: pageCount 10 with saved page 9 gives true and
        // page 8 gives false; a pageCount of 0 or a missing record gives false.
        return data != null && info != null && info.pageCount > 0 && data.page >= info.pageCount - 1;
    }

    public void setBillingAlreadyReplyed(boolean replyed)
    {
        writeLock.lock();
        try {
            billingAlreadyReplyed = replyed;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * ダウンロード済み(本編または立ち読み)ですぐに開ける
     */
    public boolean isReadyToOpen()
    {
        // 0x80 | 0x100 are the two downloaded states, checked under the read lock.
        return hasStatusFlags(0x80 | 0x100);
    }

    /**
     * PPV価格(volume)が '0' で始まれば無料
     */
    public boolean isFreePpv()
    {
        readLock.lock();
        try {
            // Unlike isFree, an empty volume is checked for and gives false.
            return (volume != null) && (volume.length != 0) && (volume[0] == '0');
        } finally {
            readLock.unlock();
        }
    }

    /**
     * プレビュー画像のURL(なければ null)
     */
    public String[] getPreviewImageUrls()
    {
        // At most one URL; null or empty text gives null, and getPreviewUrl may query the
        // database.
        final String url = getPreviewUrl();
        if(url == null || url.length() == 0) {
            return null;
        }
        return new String[] { url };
    }

    public String getTypeName()
    {
        return "OnlineContentsListItem";
    }
}
