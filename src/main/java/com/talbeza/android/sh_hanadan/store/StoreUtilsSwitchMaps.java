/*
 * Lookup tables that turn enum constants into small case numbers, one table each for contents
 * status, do-action type, contents type and button status. Each array is indexed by a constant's
 * ordinal() and holds 1, 2, 3 and so on for the listed constants in the order written. Every
 * constant not listed keeps 0. The static initializer fills all four tables once, when the class
 * is first used.
 */
package com.talbeza.android.sh_hanadan.store;

import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class StoreUtilsSwitchMaps {
    /**
     * Cases 1 to 7 for the queuing, downloading, progressive downloading and notify-waiting
     * statuses, in the order stored below.
     */
    public static final int[] CONTENTS_STATUS_CASES;
    public static final int[] DO_ACTION_TYPE_CASES;
    /**
     * Cases 1 to 6 for comic, novel, bunko, magazine, wallpaper and bulk_buying.
     */
    public static final int[] CONTENTS_TYPE_CASES;
    public static final int[] BUTTON_STATUS_CASES;

    static {
        ContentsListStatus.ContentsStatus.values();
        // Length 13 with seven listed statuses, so the six other slots read 0. Every listed
        // ordinal must be below 13, because an out-of-range index throws
        // ArrayIndexOutOfBoundsException, which these catches do not handle.
        CONTENTS_STATUS_CASES = new int[13];
        // Each store has its own try, so a constant missing at runtime (NoSuchFieldError) skips
        // just that entry and leaves it 0 instead of failing the whole initializer.
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOAD_QUEUING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            // Example: if CONTENTS_DOWNLOADING has ordinal 4, slot 4 becomes 2 and a lookup for
            // that status yields case 2.
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.CONTENTS_DOWNLOADING.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.DOWNLOAD_NOTIFY_WAITING.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOADING.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_PROGRESSIVE_DOWNLOADING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_STATUS_CASES[ContentsListStatus.ContentsStatus.LOOKINSIDE_DOWNLOAD_NOTIFY_WAITING.ordinal()] = 7;
        } catch (NoSuchFieldError e) {}
        ContentsListStatus.DoActionType.values();
        // Length 4 with three listed constants, so one slot stays 0.
        DO_ACTION_TYPE_CASES = new int[4];
        try {
            DO_ACTION_TYPE_CASES[ContentsListStatus.DoActionType.SELECT_CONTENTS.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            DO_ACTION_TYPE_CASES[ContentsListStatus.DoActionType.START_VIEWER.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            DO_ACTION_TYPE_CASES[ContentsListStatus.DoActionType.START_VIEWER_STREAMING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        MGOnlineContentsListItem.ContentsType.values();
        // Length 10 with six listed content types, so the ordinals of the other four read 0.
        CONTENTS_TYPE_CASES = new int[10];
        try {
            CONTENTS_TYPE_CASES[MGOnlineContentsListItem.ContentsType.comic.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_TYPE_CASES[MGOnlineContentsListItem.ContentsType.novel.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_TYPE_CASES[MGOnlineContentsListItem.ContentsType.bunko.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_TYPE_CASES[MGOnlineContentsListItem.ContentsType.magazine.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_TYPE_CASES[MGOnlineContentsListItem.ContentsType.wallpaper.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            CONTENTS_TYPE_CASES[MGOnlineContentsListItem.ContentsType.bulk_buying.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
        ContentsListStatus.ButtonStatus.values();
        // Length 7 with six listed button statuses, so one slot stays 0.
        BUTTON_STATUS_CASES = new int[7];
        try {
            BUTTON_STATUS_CASES[ContentsListStatus.ButtonStatus.NORMAL.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            BUTTON_STATUS_CASES[ContentsListStatus.ButtonStatus.DOWNLOAD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            BUTTON_STATUS_CASES[ContentsListStatus.ButtonStatus.DOWNLAODING.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            BUTTON_STATUS_CASES[ContentsListStatus.ButtonStatus.ALREADY_PURCHASED.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            BUTTON_STATUS_CASES[ContentsListStatus.ButtonStatus.READ.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
        try {
            BUTTON_STATUS_CASES[ContentsListStatus.ButtonStatus.WAITING.ordinal()] = 6;
        } catch (NoSuchFieldError e) {}
    }
}
