/*
 * Maps an online contents item to a reading category and to a file mode that picks the viewer
 * format. getCategory and getFileMode depend on the declaration order of ContentsType and on the
 * item's extra ID. getFileMode falls back to the contents type when no format code is known.
 * isEpubFileMode reuses getFileMode to test for the eight EPUB modes.
 */
package com.talbeza.android.sh_hanadan.util;

import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

public class BookInfoUtils {

    public enum Category {
        COMMIC,
        NOVEL,
        WALLPAPER,
        VIDEO,
        MUSIC
    }

    /**
     * getFileMode never returns FILEMODE_TEXT, FILEMODE_IMG, FILEMODE_HTML or FILEMODE_UNKNOWN.
     */
    public enum FileMode {
        FILEMODE_AOZORA,
        FILEMODE_TEXT,
        FILEMODE_IMG,
        FILEMODE_EPUB,
        FILEMODE_EPUB_FIXEDLAYOUT,
        FILEMODE_EPUB_EACH_ENC,
        FILEMODE_EPUB_OMF,
        FILEMODE_EPUB_TEXT_FIXEDLAYOUT,
        FILEMODE_EPUB3,
        FILEMODE_EPUB_JPEG_OMF,
        FILEMODE_EPUB_JPEG_FIXEDLAYOUT,
        FILEMODE_HTML,
        FILEMODE_MG,
        FILEMODE_MOJIMONO,
        FILEMODE_WALLPAPER,
        FILEMODE_MUSIC,
        FILEMODE_VIDEO,
        FILEMODE_UNKNOWN
    }

    public enum PageDirection {
        TO_RIGHT,
        TO_LEFT,
        TO_BOTTOM,
        AUTO
    }

    public static Category getCategory(MGOnlineContentsListItem onlineContentsItem) {
        Category category = null;
        MGOnlineContentsListItem.ContentsType contentsType = onlineContentsItem.getContentsType();
        // ContentsType の宣言順で判定する
        switch (contentsType.ordinal()) {
            // Ordinals are positions in ContentsType, so reordering that enum changes these
            // results without any error; ordinals 0, 5 and 7 map to comics.
            case 0:
            case 5:
            case 7:
                return Category.COMMIC;
            case 1:
                return Category.WALLPAPER;
            case 4:
            case 6:
                return Category.NOVEL;
            // Ordinals 2 and 3, and any ordinal above 7, fall through to the extra ID check.
            default:
                break;
        }
        String extraId = onlineContentsItem.getExtraId();
        if (extraId == null) {
            category = null;
        } else if (extraId.toUpperCase().equals("AOZORA")) {
            category = Category.NOVEL;
        } else if (extraId.toUpperCase().equals("MAGAZINE")) {
            category = Category.COMMIC;
        } else if (extraId.equals("らのべ") || extraId.equals("ラノベ")) {
            category = Category.NOVEL;
        }
        // An unmatched or null extra ID leaves the category null, and this error log is the only
        // signal.
        if (category == null) {
            Log.e("PUBLIS", "ContentsType not found =>" + contentsType);
        }
        return category;
    }

    public static FileMode getFileMode(MGOnlineContentsListItem onlineContentItem, int contentFormat) {
        FileMode mode;
        String extraId = onlineContentItem.getExtraId();
        // An AOZORA extra ID wins over every other input, even a known content format.
        if (extraId != null && extraId.toUpperCase().equals("AOZORA")) {
            return FileMode.FILEMODE_AOZORA;
        }
        // -1 is treated as an unknown format, so the mode comes from the contents type instead.
        if (contentFormat == -1) {
            Log.w("PUBLIS", "BookInfoUtils : setBookInfoFileMode() cannot load content format");
            boolean isNovel;
            // The novel and bunko check reads the type under the item's read lock, which is
            // released in finally even if the read throws.
            onlineContentItem.readLock.lock();
            try {
                MGOnlineContentsListItem.ContentsType contentsType = onlineContentItem.getContentsType();
                isNovel = (contentsType == MGOnlineContentsListItem.ContentsType.novel || contentsType == MGOnlineContentsListItem.ContentsType.bunko) ? true : false;
            } finally {
                onlineContentItem.readLock.unlock();
            }
            if (isNovel) {
                return FileMode.FILEMODE_MOJIMONO;
            }
            // ContentsType の宣言順で判定する
            switch (onlineContentItem.getContentsType().ordinal()) {
                // Here ordinal 1 gives wallpaper, 2 gives video, 3 gives music, and every other
                // non-novel type gets the MG mode.
                case 1:
                    return FileMode.FILEMODE_WALLPAPER;
                case 2:
                    return FileMode.FILEMODE_VIDEO;
                case 3:
                    return FileMode.FILEMODE_MUSIC;
                default:
                    return FileMode.FILEMODE_MG;
            }
        }
        switch (contentFormat) {
            case 0:
                mode = FileMode.FILEMODE_MOJIMONO;
                break;
            case 1:
            case 7:
            case 10:
            // Codes 1, 7 and 10 and any code not listed, including negatives other than -1, map to
            // FILEMODE_MG; for example 12 gives FILEMODE_EPUB3 and 6 gives
            // FILEMODE_EPUB_FIXEDLAYOUT.
            default:
                mode = FileMode.FILEMODE_MG;
                break;
            case 2:
                mode = FileMode.FILEMODE_WALLPAPER;
                break;
            case 3:
                mode = FileMode.FILEMODE_MUSIC;
                break;
            case 4:
                mode = FileMode.FILEMODE_VIDEO;
                break;
            case 5:
                mode = FileMode.FILEMODE_EPUB;
                break;
            case 6:
                mode = FileMode.FILEMODE_EPUB_FIXEDLAYOUT;
                break;
            case 8:
                mode = FileMode.FILEMODE_EPUB_EACH_ENC;
                break;
            case 9:
                mode = FileMode.FILEMODE_EPUB_OMF;
                break;
            case 11:
                mode = FileMode.FILEMODE_EPUB_TEXT_FIXEDLAYOUT;
                break;
            case 12:
                mode = FileMode.FILEMODE_EPUB3;
                break;
            case 13:
                mode = FileMode.FILEMODE_EPUB_JPEG_OMF;
                break;
            case 14:
                mode = FileMode.FILEMODE_EPUB_JPEG_FIXEDLAYOUT;
                break;
        }
        return mode;
    }

    public static boolean isEpubFileMode(MGOnlineContentsListItem item) {
        if (item == null) {
            return false;
        }
        // The item's renewableCount is passed as the format code, so a value of -1 sends
        // getFileMode to its type-based fallback, which never yields an EPUB mode.
        FileMode fileMode = getFileMode(item, item.renewableCount);
        boolean isEpub = false;
        // Modes outside the eight EPUB cases, including AOZORA, leave the result false.
        switch (fileMode) {
            case FILEMODE_EPUB:
            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_OMF:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_EPUB3:
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                isEpub = true;
                break;
        }
        return isEpub;
    }
}
