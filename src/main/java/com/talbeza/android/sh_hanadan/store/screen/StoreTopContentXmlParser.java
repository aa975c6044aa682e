/*
 * Builds the store top screen's section list from XML, as an AsyncTask that parses in the
 * background. With no input stream, parseXml downloads the XML into xmlData and parses a copy of
 * it; otherwise it parses the given stream and xmlData stays null. Each section element becomes a
 * SectionItem, and every other element except navigation becomes a ContentItem attached to the
 * current section. On the UI thread, onPostExecute saves a downloaded document, its timestamp and
 * a key in shared preferences, deletes the previously listed local files, and always passes the
 * result, possibly null, to listener.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.store.topscreen.ContentItem;
import com.talbeza.android.sh_hanadan.store.topscreen.LocalDataSaveManager;
import com.talbeza.android.sh_hanadan.store.topscreen.SectionItem;
import com.talbeza.android.sh_hanadan.store.topscreen.TopUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;
import java.util.List;
import java.util.UUID;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class StoreTopContentXmlParser extends AsyncTask<String, Void, ArrayList<SectionItem>> {

    /**
     * Must be assigned before execute, because onPostExecute calls it without a null check.
     */
    public XmlParserListener listener;
    public InputStream inputStream = null;
    /**
     * Holds the downloaded XML text. It stays null when a supplied stream is parsed, which turns
     * off all saving in onPostExecute.
     */
    public String xmlData = null;
    public Context context;

    public StoreTopContentXmlParser(Context context, InputStream inputStream) {
        this.context = context;
        this.inputStream = inputStream;
    }

    /**
     * Xmlを解析してList<SectionItem>に変換
     */
    public ArrayList<SectionItem> parseXml() {

        try {
            // Returns null when no parser is available and also when an IOException or
            // XmlPullParserException occurs. Callers therefore tell failure from an empty document
            // by null versus an empty list.
            XmlPullParser xmlPP = Xml.newPullParser();
            if(xmlPP == null) {
                Log.e("PUBLIS", "StoreTopContentXmlParser::parseXml getXml is : null");
                return null;
            }

            if (inputStream == null) {
                //XMLをダウンロード
                URL url = new URL("https://www.comicstore.example/top/top.xml");
                URLConnection con = url.openConnection();
                InputStream is = con.getInputStream();
                // The whole response is read into a string first, so the same text can be parsed
                // now and saved to preferences later.
                xmlData = TopUtils.readStream(is);
                ByteArrayInputStream bais = new ByteArrayInputStream(xmlData.getBytes("UTF-8"));
                // 解析対象をbais内のデータとする
                xmlPP.setInput(bais, "UTF-8");
            }
            else {
                xmlPP.setInput(inputStream, "UTF-8");
            }

            ArrayList<SectionItem> sections = new ArrayList<>();
            int eventType = xmlPP.getEventType();
            // Index of the section that receives content items; it advances on every closing
            // section tag. For example, <section><a/><b/></section><section><c/></section> puts a
            // and b into sections[0] and c into sections[1].
            int contentItemIndex = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // Elements other than section and navigation are treated as content. Such
                        // an element appearing before any section makes sections.get throw
                        // IndexOutOfBoundsException, which is not among the caught exceptions.
                        if(xmlPP.getName() != null && !xmlPP.getName().equals("navigation")) {
                            if(xmlPP.getName().equals("section")) {
                                sections.add(parseSectionItem(xmlPP));
                            }
                            else {
                                // 現在解析中のSectionItemのcontentItemsに
                                // 新規に作成したContentItemをadd
                                sections.get(contentItemIndex).contentItems.add(parseContentItem(xmlPP));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if (xmlPP.getName().equals("section")) {
                            contentItemIndex++;
                        }
                        break;
                }
                eventType = xmlPP.next();
            }
            return sections;
        }
        catch (IOException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "StoreTopContentXmlParser::HttpURLConnection catch : " + e.getMessage());
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "StoreTopContentXmlParser::XmlPullParserException catch : " + e.getMessage());
        }
        return null;
    }

    /**
     * <content>タグの属性を解析してContentItemを生成
     * @param parser 解析中のパーサ
     * @return 生成したContentItem
     */
    public final ContentItem parseContentItem(XmlPullParser parser) {
        ContentItem contentItem = new ContentItem(context);
        // Only attribute names listed in R.array.content are considered. Each is then matched
        // against positions 0–5 of contentList for image URL, width, height, label, summary and
        // url; listed names matching none of those are ignored.
        String[] propertyArray = context.getResources().getStringArray(R.array.content);
        List<String> property = Arrays.asList(propertyArray);

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if(property.contains(key)) {
                if(key.equals(contentItem.contentList[0])) {
                    contentItem.imageUrl = value;
                }
                else if(key.equals(contentItem.contentList[1])) {
                    // Width and height must be decimal integer text. Otherwise Integer.valueOf
                    // throws NumberFormatException, which parseXml does not catch.
                    contentItem.width = Integer.valueOf(value);
                }
                else if(key.equals(contentItem.contentList[2])) {
                    contentItem.height = Integer.valueOf(value);
                }
                else if(key.equals(contentItem.contentList[3])) {
                    contentItem.label = value;
                }
                else if(key.equals(contentItem.contentList[4])) {
                    contentItem.summary = value;
                }
                else if(key.equals(contentItem.contentList[5])) {
                    contentItem.url = value;
                }
            }
        }
        return contentItem;
    }

    /**
     * <section>タグの属性を解析してSectionItem作成
     * <content></content>に関してはここではデータが取れないため
     * SectionItem#contentItemからは操作しない
     * @param parser 解析中のパーサ
     * @return 生成したSectionItem
     */
    public final SectionItem parseSectionItem(XmlPullParser parser) {
        SectionItem sectionItem = new SectionItem(context);
        // Attribute names are matched by position in R.array.section: index 0 is id, 1 type, 2
        // title, 3 image URL, 4 description and 5 subtitle. Unlisted attributes are skipped, and
        // contentItems is left for parseXml to fill.
        String[] propertyArray = context.getResources().getStringArray(R.array.section);
        List<String> property = Arrays.asList(propertyArray);

        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String key = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if(property.contains(key)) {
                String[] sectionPropertyArray = sectionItem.context.getResources().getStringArray(R.array.section);
                if(key.equals(sectionPropertyArray[0])) {
                    sectionItem.id = value;
                }
                else if(key.equals(sectionPropertyArray[1])) {
                    sectionItem.type = value;
                }
                else if(key.equals(sectionPropertyArray[2])) {
                    sectionItem.title = value;
                }
                else if(key.equals(sectionPropertyArray[3])) {
                    sectionItem.imageUrl = value;
                }
                else if(key.equals(sectionPropertyArray[4])) {
                    sectionItem.description = value;
                }
                else if(key.equals(sectionPropertyArray[5])) {
                    sectionItem.subtitle = value;
                }

            }
        }
        return sectionItem;
    }

    /**
     * バックグラウンドでXMLを解析
     */
    @Override
    public ArrayList<SectionItem> doInBackground(String... strings) {
        // The string arguments are unused; the source is only the constructor's stream or the
        // download.
        return parseXml();
    }

    @Override
    public void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    public void onPostExecute(ArrayList<SectionItem> sectionItems) {
        super.onPostExecute(sectionItems);
        // Saving runs only after a successful parse of downloaded XML. A failed parse or a
        // supplied stream goes straight to the listener.
        if(sectionItems != null && xmlData != null) {
            // TOP画面情報XMLの内容
            SharedPreferences pre = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            editor.putString("key_top_xml_data", xmlData);
            editor.commit();

            // TOP画面情報XMLの更新日時
            long lastUpdateDataTime = System.currentTimeMillis();
            SharedPreferences prefer = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefer.edit();
            ed.putLong("key_top_update_time", lastUpdateDataTime);
            ed.commit();

            // 削除する前データリストを取得
            SharedPreferences pre2 = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
            // The previous file list is one comma-separated string. Each name in it is deleted
            // from app-private storage, then the list key is removed; for example, "a.dat,b.dat"
            // deletes both files.
            String beforeSavedDataList = pre2.getString("key_local_save_file_list",null);
            String[] beforeFileNameList = null;
            if(beforeSavedDataList != null) {
                beforeFileNameList = beforeSavedDataList.split(",");
            }

            // 前回保存ファイルを削除
            if(beforeFileNameList!=null){
                for(String deleteFileName:beforeFileNameList){
                    context.deleteFile(deleteFileName);
                }
            }

            // 保存したデータリスト情報をクリア
            SharedPreferences deleteFileList = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
            SharedPreferences.Editor deleteSpEditor = deleteFileList.edit();
            deleteSpEditor.remove("key_local_save_file_list");
            deleteSpEditor.commit();

            // 暗号化キーが未設定なら新しいキーを保存
            String secretKey = UUID.randomUUID().toString().substring(0, 16);
            boolean hasKey = LocalDataSaveManager.getInstance().secretKey != null;
            if(!hasKey) {
                SharedPreferences currentKey = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
                SharedPreferences.Editor keyEditor = currentKey.edit();
                keyEditor.putString("key_secret_key", secretKey);
                keyEditor.commit();
            }
        }
        // Runs for every outcome, including a null result from a failed parse.
        listener.onSectionsParsed(sectionItems);
    }

    /**
     * 解析結果を受け取るリスナ
     */
    public interface XmlParserListener extends EventListener {
       /**
        * Receives the parsed sections on the UI thread, or null when parsing failed.
        */
       void onSectionsParsed(ArrayList<SectionItem> content);
    }
}
