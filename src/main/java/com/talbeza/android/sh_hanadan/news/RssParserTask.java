/*
 * Requests the feed in the background, passing the last-modified date cached in RSSItemCache, and
 * parses each item element into an RssItem in the shared static list. The parsed items are then
 * handed to RSSItemCache.saveNotifiedItems, and any new last-modified date is cached. An optional
 * listener is told when the task starts and receives the resulting status when it ends.
 */
package com.talbeza.android.sh_hanadan.news;

import android.os.AsyncTask;
import android.util.Xml;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Fetches the RSS feed over HTTP and parses its items into the static list. The result is the HTTP
 * status, or -1 when the request throws first or the body cannot be parsed.
 */
public class RssParserTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Shared by every task. The constructor points it at the caller's list and parseItems clears
     * and refills it, both under the class lock, so results land in the list of the most recently
     * constructed task.
     */
    public static ArrayList<RSSTextView.RssItem> items = null;
    public final String deviceId;
    /**
     * May be set after construction. While it is null, the start and finish callbacks are skipped.
     */
    public final AtomicReference<AsyncTaskListener<Integer>> listener = new AtomicReference<>(null);
    public final String requestUrl;
    /**
     * Reset in onPreExecute and checked before parsing. When it is set, the response is not
     * parsed, but its status is still returned.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    public RssParserTask(String url, String deviceId, ArrayList<RSSTextView.RssItem> outputList) {
        this.deviceId = deviceId;
        StringBuilder rssUrl = new StringBuilder(url);
        // For a base URL X and device id abc this gives "X?AID=SHXM07A&DID=abc&AVER=1.2.23", which
        // assumes X carries no query string of its own.
        rssUrl.append("?AID=").append("SHXM07A").append("&DID=").append(deviceId).append("&AVER=").append("1.2.23");
        this.requestUrl = rssUrl.toString();
        synchronized (RssParserTask.class) {
            items = outputList;
        }
    }

    @Override
    public void onPreExecute() {
        this.stopped.set(false);
        if (this.listener.get() != null) {
            this.listener.get().onStart();
        }
    }

    @Override
    public Integer doInBackground(String... params) {
        return fetchFeed();
    }

    @Override
    public void onPostExecute(Integer res) {
        if (this.listener.get() != null) {
            this.listener.get().onFinish(res);
        }
    }

    public Integer fetchFeed() {
        int statusCode = -1;
        MGConnectionManager.MGResponse rssResponse;
        try {
            String lastModified = RSSItemCache.getLastModifiedDate();
            // When clearItems() returns an empty list, no last-modified date is passed to the
            // request.
            if (RSSItemCache.clearItems().isEmpty()) {
                lastModified = null;
            }
            rssResponse = MGConnectionManager.request(this.requestUrl, lastModified, false, false, -1, -1);
            // A null response is replaced by a default MGResponse, and its statusCode becomes the
            // result.
            if (rssResponse == null) {
                rssResponse = new MGConnectionManager.MGResponse();
            }
            statusCode = rssResponse.statusCode;
            // Only a 2xx reply with a body is parsed. For example, a 304 is returned as 304 and
            // the item list is left as it was.
            if (!this.stopped.get() && !isCancelled() && 200 <= statusCode && statusCode < 300 && rssResponse.body != null) {
                ArrayList<RSSTextView.RssItem> receivedItems = parseItems(new ByteArrayInputStream(rssResponse.body));
                String newLastModified = rssResponse.lastModified;
                // Reached only after parsing succeeds, so a malformed feed keeps the previously
                // cached date.
                if (newLastModified != null) {
                    RSSItemCache.setLastModifiedDate(newLastModified);
                }
                RSSItemCache.saveNotifiedItems(receivedItems);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            // A parse failure forces -1 even after a 200, so callers treat it like a failed fetch.
            statusCode = -1;
        }
        return statusCode;
    }

    /**
     * Event codes are XmlPullParser constants: 1 is END_DOCUMENT, 2 START_TAG and 3 END_TAG. Tag
     * names are lowercased, so "pubDate" matches "pubdate". Child tags seen before the first item
     * are ignored because rssItem is still null.
     */
    public static ArrayList<RSSTextView.RssItem> parseItems(InputStream inputStream) throws IOException, XmlPullParserException {
        ArrayList<RSSTextView.RssItem> arrayList;
        synchronized (RssParserTask.class) {
            items.clear();
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(inputStream, null);
            RSSTextView.RssItem rssItem = null;
            int eventType = parser.getEventType();
            while (eventType != 1) {
                switch (eventType) {
                    case 2:
                        String tagName = parser.getName().toLowerCase();
                        if (tagName.equals("item")) {
                            rssItem = new RSSTextView.RssItem();
                            break;
                        } else if (rssItem != null) {
                            if (tagName.equals("title")) {
                                rssItem.firstText = parser.nextText();
                                // Splits on either bracket with a limit of 3. "[get_coin] Bonus"
                                // gives "", "get_coin" and " Bonus", so the type is "get_coin". A
                                // title without two brackets gets an empty type.
                                String[] sArray = rssItem.firstText.split("[\\[\\]]", 3);
                                if (sArray.length == 3) {
                                    rssItem.type = sArray[1].trim();
                                } else {
                                    rssItem.type = "";
                                }
                                rssItem.firstText = rssItem.removeBracketPrefix(rssItem.firstText);
                                break;
                            } else if (tagName.equals("description")) {
                                rssItem.secondText = parser.nextText();
                                break;
                            } else if (tagName.equals("link")) {
                                rssItem.link = parser.nextText();
                                break;
                            } else if (tagName.equals("pubdate")) {
                                // pubDate goes into thumbnailUrl and author into date, which is
                                // the field the RssNotification comparator sorts on.
                                rssItem.thumbnailUrl = parser.nextText();
                                break;
                            } else if (tagName.equals("author")) {
                                rssItem.date = parser.nextText();
                                break;
                            } else if (tagName.equals("guid")) {
                                rssItem.guid = parser.nextText();
                                break;
                            }
                        }
                        break;
                    case 3:
                        if (parser.getName().toLowerCase().equals("item")) {
                            // An item joins the list only at its closing tag, after all its fields
                            // are filled.
                            items.add(rssItem);
                            break;
                        }
                        break;
                }
                eventType = parser.next();
            }
            arrayList = items;
        }
        return arrayList;
    }

    /**
     * onStart comes from onPreExecute before the fetch, and onFinish from onPostExecute with
     * fetchFeed's status. Both are called on the thread where AsyncTask runs those hooks.
     */
    public interface AsyncTaskListener<T> {
        void onFinish(T t);

        void onStart();
    }
}
