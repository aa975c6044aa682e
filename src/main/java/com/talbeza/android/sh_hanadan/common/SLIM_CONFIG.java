/*
 * Holds app-wide constants, and in its static block builds the values that depend on the running
 * Android version or need assembling: the device id types, the sorted tab names, the format lists
 * and the ordered tag groups. TagGroupType names the tag groups. Its getGroupName gives a group's
 * name as text, and parse turns a name back into a constant. SerialsConnectTools reads TAG_GROUPS
 * to decide which tag groups to take from each content node.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.Build;

import com.talbeza.android.sh_hanadan.util.DidUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public final class SLIM_CONFIG {

    /**
     * 識別子
     */
    public static final String STORE_HOST = "shop.example";
    public static final String CDN_HOST = "assets.example";
    public static final int CONFIG_VERSION = 1;
    public static final String[] APP_IDS = new String[]{"APP_ID_1", "APP_ID_2"};

    public static final String[] TAB_NAMES;
    public static final String[] VIEWER_FORMATS;
    /** PPV・レンタルのライセンスを取得できる形式(ビューアーが開ける形式) */
    public static final String[] SUPPORTED_PPV_FORMATS;
    public static final String[] IMAGE_FORMATS;
    /**
     * Every entry is upper case with a leading dot, so a lookup against this array matches only
     * text in that form, such as .MP4.
     */
    public static final String[] MEDIA_EXTENSIONS = new String[]{".MPEG", ".AVI", ".BMP", ".JPEG", ".JPG", ".GIF", ".PNG", ".MOV", ".FLV", ".MP4", ".3GP", ".WEBM", ".ASF", ".WMV"};

    public static DidUtils.DidType didType;
    public static DidUtils.DidType legacyDidType;

    /**
     * タググループの種類
     */
    public static final TagGroupType DEFAULT_TAG_GROUP = TagGroupType.STORE_FRONT;

    public static final TagGroupType[] TAG_GROUPS;
    public static final TagGroupType METADATA_TAG_GROUP = TagGroupType.KEEP_METADATA;

    /**
     * PARAM_KEYS and FALLBACK_VALUES are parallel arrays: the value at index i belongs to the key
     * at index i. Here there is one key, and its fallback is null.
     */
    public static final String[] PARAM_KEYS = new String[]{"client"};
    public static final String[] FALLBACK_VALUES = new String[]{null};

    static {
        int sdkInt = Build.VERSION.SDK_INT;
        // Devices below Android O get DID_BASE_UDID_PASS_FILTER, and O and later get
        // DID_BASE_SSAID.
        if (sdkInt < Build.VERSION_CODES.O) {
            didType = DidUtils.DidType.DID_BASE_UDID_PASS_FILTER;
        } else {
            didType = DidUtils.DidType.DID_BASE_SSAID;
        }

        // legacyDidType is non-null only from O through P (API 26 to 28), where it takes
        // DID_BASE_UDID_PASS_FILTER; every other level leaves it null.
        if (sdkInt < Build.VERSION_CODES.O) {
            legacyDidType = null;
        } else if (sdkInt >= Build.VERSION_CODES.O && sdkInt <= Build.VERSION_CODES.P) {
            legacyDidType = DidUtils.DidType.DID_BASE_UDID_PASS_FILTER;
        } else {
            legacyDidType = null;
        }

        TAB_NAMES = new String[]{"New", "Popular", "Featured", "Free"};
        // Sorts in place with no regard to case, so the final order is Featured, Free, New,
        // Popular rather than the order listed above.
        Arrays.sort(TAB_NAMES, new Comparator() {
            public int compare(Object a, Object b) {
                return ((String) a).compareToIgnoreCase((String) b);
            }
        });

        VIEWER_FORMATS = new String[]{SLIM.ContentFormat.jpg.toString(), SLIM.ContentFormat.epub_secured.toString(), SLIM.ContentFormat.epub.toString(),
                SLIM.ContentFormat.epub_fixedlayout.toString(), SLIM.ContentFormat.epub_omf.toString(),
                SLIM.ContentFormat.epub_text_fixedlayout.toString(), SLIM.ContentFormat.epub3.toString(), SLIM.ContentFormat.wallpaper.toString()};
        IMAGE_FORMATS = new String[]{SLIM.ContentFormat.jpg.toString()};
        // The same array object as VIEWER_FORMATS, so the PPV formats are exactly the viewer
        // formats, and a change to an element in one shows in the other.
        SUPPORTED_PPV_FORMATS = VIEWER_FORMATS;

        // The order of these adds becomes the order of TAG_GROUPS, which SerialsConnectTools
        // follows when it builds each item's tag groups. KEEP_METADATA is not added and is held as
        // METADATA_TAG_GROUP instead.
        List<TagGroupType> tagGroups = new ArrayList<TagGroupType>();
        tagGroups.add(DEFAULT_TAG_GROUP);
        tagGroups.add(TagGroupType.CONTENT_TYPE);

        tagGroups.add(TagGroupType.SERIAL);
        tagGroups.add(TagGroupType.REQUIRED_CONTENTS);
        tagGroups.add(TagGroupType.SEARCH_LIST_ITEMS);
        tagGroups.add(TagGroupType.SERIES_SHELF);

        tagGroups.add(TagGroupType.HIDDEN_CONTENT);
        tagGroups.add(TagGroupType.AUTO_RENEWABLE);
        tagGroups.add(TagGroupType.BANNER_URL_IN_DETAILVIEW);
        tagGroups.add(TagGroupType.PAGE_ALIGNMENT_DIRECTION);

        tagGroups.add(TagGroupType.URL_LINK);

        tagGroups.add(TagGroupType.AD_URL_FRONT_VIEWER);
        tagGroups.add(TagGroupType.AD_URL_FIRST_PAGE_IN_VIEWER);
        tagGroups.add(TagGroupType.AD_URL_IN_VIEWER);

        tagGroups.add(TagGroupType.CONTENT_KOUKOKU);
        tagGroups.add(TagGroupType.ADVERTISEMENT);

        TAG_GROUPS = tagGroups.toArray(new TagGroupType[0]);
    }

    // Tagにつけるラベル
    public enum TagType {
        HAS_HANADAN_PREROLL("has_hanadan_preroll"),
        ;
        /**
         * toString returns this label, so TagType values print as their label, such as
         * has_hanadan_preroll, rather than as the constant name.
         */
        public String label;

        TagType(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    public enum TagGroupType {
        NONE, // 特定のタグを持たない
        STORE_FRONT,
        CONTENT_TYPE,
        SERIAL,
        REQUIRED_CONTENTS,
        /**
         * Its override returns the same text that the default getGroupName would produce for this
         * constant.
         */
        SEARCH_LIST_ITEMS {
            public String getGroupName() { // サーバーのタググループ名
                return "search_list_items";
            }
        },
        /**
         * Still added to TAG_GROUPS in the static block, so tag keys for this group are still
         * collected.
         */
        @Deprecated
        SERIES_SHELF,
        HIDDEN_CONTENT,
        AUTO_RENEWABLE,
        BANNER_URL_IN_DETAILVIEW,
        KEEP_METADATA,

        /**
         * ページ方向
         */
        PAGE_ALIGNMENT_DIRECTION,

        /**
         * リンク表示機能
         */
        URL_LINK,

        /**
         * 広告
         */
        AD_URL_FRONT_VIEWER, // サムネイル広告
        AD_URL_FIRST_PAGE_IN_VIEWER, // 表示時全画面広告
        AD_URL_IN_VIEWER, // 横断中広告

        CONTENT_KOUKOKU, // 案件コンテンツID

        CONTENT_ATTRIBUTE,

        /**
         * FIRST and MAGAZINE return a capitalised name in place of the lower-case default. parse
         * still accepts first or First, because it upper-cases its input before the lookup.
         */
        FIRST() {
            public String getGroupName() {
                return "First";
            }
        },
        MAGAZINE() {
            public String getGroupName() {
                return "Magazine";
            }
        },

        FLICK_FRONT,
        FREE_STATUS,
        PLUS_RELEASE_DATE,
        PLUS_VOL,
        PLUS_ATTRIBUTE,
        PLUS_COMMENT,

        /**
         * 広告コンテンツ
         */
        ADVERTISEMENT
        ;

        /**
         * The default is the constant's name lower-cased with Locale.US, so URL_LINK gives
         * url_link whatever the device locale.
         */
        public String getGroupName() {
            return super.toString().toLowerCase(Locale.US);
        }

        /**
         * null maps to NONE. Any other input is upper-cased and looked up by constant name, so
         * url_link gives URL_LINK, while an unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        public static TagGroupType parse(String tagGroupName) {
            return tagGroupName != null ? TagGroupType.valueOf(tagGroupName.toUpperCase(Locale.US)) : NONE;
        }
    }

}
