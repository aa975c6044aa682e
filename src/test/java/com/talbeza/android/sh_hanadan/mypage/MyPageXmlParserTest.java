/*
 * Reads the mypage_item XML resource with MyPageXmlParser the way MyPageActivity does and checks
 * the list of grid items it builds. The test walks the pull parser to END_DOCUMENT and hands every
 * start tag to addMenuItemsToList, which decides whether that tag adds an item. It then checks the
 * item count, the type and title of the first two items, and the type of the last.
 */
package com.talbeza.android.sh_hanadan.mypage;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.XmlResourceParser;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.news.NewsListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * My page's menu resource, read by MyPageXmlParser as MyPageActivity reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyPageXmlParserTest {

    @Test
    public void menuResourceGivesCategoriesAndItems() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<MyPageGridViewAdapter.MyPageGridViewItemData> items = new ArrayList<>();
        XmlResourceParser parser = app.getResources().getXml(R.xml.mypage_item);
        int eventType;
        while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                // Each tag is passed with the shared list, so items are appended in document
                // order.
                MyPageXmlParser.addMenuItemsToList(app, parser, items);
            }
        }

        // Category headers count as items too, which is why the adapter in MyPageActivityTest also
        // reports six.
        assertEquals(6, items.size());
        assertEquals(MyPageGridViewAdapter.ItemType.CATEGORY, items.get(0).type);
        assertEquals(app.getString(R.string.mypage_latest_info_label), items.get(0).title);

        MyPageGridViewAdapter.MyPageGridViewItemData news = items.get(1);
        assertEquals(app.getString(R.string.mypage_news_label), news.title);
        assertEquals(MyPageGridViewAdapter.ItemType.START_ACTIVITY, news.type);
        assertEquals(NewsListActivity.class, news.targetClass);

        // Index 5 is the last of the six items.
        assertEquals(MyPageGridViewAdapter.ItemType.SHOW_VERSION, items.get(5).type);
    }
}
