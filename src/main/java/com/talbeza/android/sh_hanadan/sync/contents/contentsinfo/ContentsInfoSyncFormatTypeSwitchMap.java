/*
 * Builds, once at class load, a lookup from FormatType ordinal to a case number: 1 PDF, 2
 * MAGAZINE, 3 NOVEL, 4 EPUB, 5 XMDF; any other slot stays 0.
 */
package com.talbeza.android.sh_hanadan.sync.contents.contentsinfo;

public class ContentsInfoSyncFormatTypeSwitchMap {
    public static final int[] formatTypeSwitchMap;

    static {
        ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.values();
        // Six slots cover ordinals 0 to 5; a slot no entry sets stays 0.
        formatTypeSwitchMap = new int[6];
        try {
            // A NoSuchFieldError, raised when the enum lacks this constant at runtime, leaves its
            // slot 0 rather than failing class initialization.
            formatTypeSwitchMap[ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.PDF.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            formatTypeSwitchMap[ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.MAGAZINE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            formatTypeSwitchMap[ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.NOVEL.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            formatTypeSwitchMap[ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.EPUB.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        try {
            formatTypeSwitchMap[ContentsInfoJsonTools.ContentsInfoJsonData.ContentsInfo.FormatType.XMDF.ordinal()] = 5;
        } catch (NoSuchFieldError e) {}
    }
}
