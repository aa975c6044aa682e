/*
 * Builds the grid's MyPageGridViewItemData list from an XML resource read with a pull parser.
 * addMenuItemsToList walks the children of the current element: a MenuCategory becomes a CATEGORY
 * item, and a MenuItem is handed to addProcessItemsToList. That method makes one item per nested
 * process element through createProcessItemData, with every such item sharing the MenuItem's title
 * and icon. Both list methods require the parser to be on a start tag and leave it on the matching
 * end tag. Parse and IO errors are logged and end that method's loop, keeping the items added so
 * far.
 */
package com.talbeza.android.sh_hanadan.mypage;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_hanadan.mypage.MyPageGridViewAdapter.ItemType;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MyPageXmlParser {

    /**
     * xmlから設定されたattrを基に名前とアイコンが表示されるリストアイテムを生成し、リストに追加する.
     */
    public static void addProcessItemsToList(Context context, XmlResourceParser parser, List<MyPageGridViewAdapter.MyPageGridViewItemData> list) {
        // Expects the parser on a MenuItem start tag. It reads the title and icon before
        // advancing, because they come from the current tag. Items are appended in document order,
        // and the loop ends on the end tag with the same name.
        try {
            // This exception is not caught by the handlers below and reaches the caller.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException(
                        "MyPageXmlParser:addMyPageGridViewItemDataFromItemTagToList event type of parser is invalid : "
                                + parser.getEventType());
            }

            String itemTitleString =
                    readTitleAttribute(context, parser);
            int itemIcon = readIconAttribute(context, parser);

            String startTagName = parser.getName();
            while (true) {
                int event = parser.next();
                String endTagName = parser.getName();

                // Other nested tags are stepped over without being inspected.
                if (event == XmlPullParser.END_TAG && startTagName.equals(endTagName)) {
                    break;
                } else if (event == XmlPullParser.START_TAG && endTagName.equals("process")) {
                    MyPageGridViewAdapter.MyPageGridViewItemData data =
                            createProcessItemData(itemTitleString, context, Xml.asAttributeSet(parser), itemIcon);
                    list.add(data);
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataFromItemTagToList catch XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataFromItemTagToList catch IOException : " + e.getMessage());
        }
    }

    /**
     * xmlから設定されたattrを基に名前とアイコンが表示されるリストアイテムを生成し、リストに追加する.
     */
    public static void addMenuItemsToList(Context context, XmlResourceParser parser, List<MyPageGridViewAdapter.MyPageGridViewItemData> list) {
        // Example: a MenuCategory followed by a MenuItem holding two process tags appends three
        // items, the category first.
        try {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                throw new IllegalStateException(
                        "MyPageXmlParser:addMyPageGridViewItemDataToList event type of parser is invalid : "
                                + parser.getEventType());
            }

            String startTagName = parser.getName();
            while (true) {
                int event = parser.next();
                String endTagName = parser.getName();

                if (event == XmlPullParser.END_TAG && startTagName.equals(endTagName)) {
                    break;
                } else if (event == XmlPullParser.START_TAG) {
                    if (endTagName.equals("MenuCategory")) {
                        MyPageGridViewAdapter.MyPageGridViewItemData data =
                                new MyPageGridViewAdapter.MyPageGridViewItemData(
                                        MyPageGridViewAdapter.ItemType.CATEGORY,
                                        readTitleAttribute(context, parser),
                                        null,
                                        null,
                                        readIconAttribute(context, parser));
                        list.add(data);
                    } else if (endTagName.equals("MenuItem")) {
                        // When this returns the parser is on the MenuItem end tag, whose name
                        // differs from startTagName, so this loop goes on.
                        addProcessItemsToList(context, parser, list);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataToList catch XmlPullParserException : " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "MyPageXmlParser:addMyPageGridViewItemDataToList catch IOException : " + e.getMessage());
        }
    }

    /**
     * resourceから読み込んだ情報をparseしてMyPageGridViewItemDataに変換してくれる。
     * @param defaultItemTile アイテムに表示するタイトル
     * @param context parserを取ってきたContext
     * @param attributeSet parserから取ってきたattribute
     * @param itemIcon アイテムに表示するアイコンのリソースID
     */
    public static MyPageGridViewAdapter.MyPageGridViewItemData
    createProcessItemData(String defaultItemTile, Context context,
                          AttributeSet attributeSet, int itemIcon) {
        // These attributes become the item's extras, which the adapter reads back on click.
        Map<String, Object> attrMap = new HashMap<>();
        Class<?> targetClass = null;

        // The switch below matches positions in this array, so reordering it changes which case
        // handles each attribute.
        int[] attrs = new int[] {
                android.R.attr.process,
                android.R.attr.data,
                android.R.attr.targetClass,
                android.R.attr.title,
                android.R.attr.icon,
                R.attr.offline
        };

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, attrs);

        ItemType itemType = ItemType.NONE;

        // getIndexCount counts only attributes present on the tag, and getIndex maps each one to
        // its position in attrs. A missing process attribute leaves the type NONE, and missing
        // attributes add no map entry.
        int num = typedArray.getIndexCount();
        for (int i = 0; i < num; i++) {
            int index = typedArray.getIndex(i);
            // Read as text for every attribute; the data, icon and offline cases also read
            // resource ids.
            Object value = typedArray.getString(index);
            switch (index) {
                // Example: process="intent" gives START_ACTIVITY, the only type the adapter's
                // click listener acts on.
                case 0:
                    // process属性からアイテムのタイプを決める
                    if (value == null) {
                        Log.e("PUBLIS",
                                "MyPageXmlParser:convertProcessAttrToItemType process attribute is null");
                        itemType = ItemType.NONE;
                    } else if (((String) value).equals("intent")) {
                        itemType = ItemType.START_ACTIVITY;
                    } else if (((String) value).equals("initializeSetting")) {
                        itemType = ItemType.INITIALIZE_PREFERENCE;
                    } else if (((String) value).equals("get_version_number")) {
                        itemType = ItemType.SHOW_VERSION;
                    } else {
                        PathUtils2.logWithString(
                                "MyPageXmlParser:convertProcessAttrToItemType non-supported process attribute : ",
                                (String) value, "PUBLIS");
                        itemType = ItemType.NONE;
                    }
                    break;
                case 1:
                    // A resource reference is stored as an Integer id, and a literal is stored as
                    // a String. The adapter's URL branch accepts both forms.
                    int valueResId = typedArray.getResourceId(index, -1);
                    // getResourceId returns -1 for a literal, so an id above zero marks a resource
                    // reference.
                    if (valueResId > 0) {
                        attrMap.put("data", valueResId);
                    } else {
                        attrMap.put("data", value);
                    }
                    break;
                case 2:
                    try {
                        // When the class cannot be loaded, targetClass stays null and a click on
                        // the item goes to the adapter's URL branch.
                        targetClass = Class.forName((String) value);
                        if (targetClass.
                                getCanonicalName().
                                equals(DailyEpisodeSelectActivity.class.getCanonicalName())) {
                            // The adapter forwards this entry as a FragmentKind extra.
                            attrMap.put("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
                        }
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    // Title and icon read here go only into extras; the item's displayed title and
                    // icon come from the enclosing MenuItem through the parameters.
                    attrMap.put("title", value);
                    break;
                case 4:
                    attrMap.put("icon",
                            typedArray.getResourceId(index, -1));
                    break;
                case 5:
                    // Stored as a resource id, or -1 when the attribute is not a reference.
                    attrMap.put("offline",
                            typedArray.getResourceId(index, -1));
                    break;
                default:
                    PathUtils2.logWithInt("MyPageXmlParser:createProcessMyPageGridViewItemData invalid TypedArray index : ",
                            index, "PUBLIS");
                    break;
            }

        }

        // Recycled only after every value is read; the array must not be used after this.
        typedArray.recycle();

        // The constructor sets badgeCount to -1, so new items show no badge.
        MyPageGridViewAdapter.MyPageGridViewItemData data =  new MyPageGridViewAdapter.MyPageGridViewItemData(
                itemType,
                defaultItemTile,
                targetClass,
                attrMap,
                itemIcon);
        return data;
    }

    /**
     * parserから"title"のattributesを読み込む
     */
    public static String readTitleAttribute(Context context, XmlResourceParser parser) {
        // Reads the tag the parser is on now, so it must be called before advancing. It returns
        // null when the tag has no title, and a string-resource reference comes back as its text.
        int[] attrs = new int[]{
                android.R.attr.title
        };
        AttributeSet attributeSet = Xml.asAttributeSet(parser);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, attrs);
        String title = typedArray.getString(0);
        typedArray.recycle();

        return title;
    }

    /**
     * parserから"icon"のattributesを読み込む
     * 何も指定されていない場合-1が返る
     */
    public static int readIconAttribute(Context context, XmlResourceParser parser) {
        // Like readTitleAttribute, this reads the current tag; -1 signals that no icon was given.
        int[] attrs = new int[] {
                android.R.attr.icon
        };
        AttributeSet attributeSet = Xml.asAttributeSet(parser);

        TypedArray typedArray = context.obtainStyledAttributes(attributeSet, attrs);
        int resId = typedArray.getResourceId(0, -1);
        typedArray.recycle();

        return resId;
    }
}
