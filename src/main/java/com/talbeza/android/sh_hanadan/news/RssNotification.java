/*
 * Shows cached RSS items as pop-up dialogs. There are two flows: one for the newest "notification"
 * item, and a chain for "get_coin" items taken oldest first. showNotification sorts by the pubDate
 * text the parser stores in thumbnailUrl and skips the item whose guid matches the saved
 * last-notified guid. Otherwise it opens a web dialog when the link parses as a URL, or a plain
 * alert with title and description. showCoinBonusNotification shows the first get_coin item whose
 * guid is not yet in the notified list and records it as notified and read. Its dismiss callback
 * calls the method again, so the next unseen item follows. The two dialog fields stop a second
 * dialog of the same kind from opening while one is up.
 */
package com.talbeza.android.sh_hanadan.news;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.WebViewWithFooter;
import com.talbeza.android.sh_hanadan.coin.CoinBonusEventTools;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;

public class RssNotification {
    /**
     * Open coin-bonus dialog. The dismiss and confirm callbacks set it back to null, and while it
     * is non-null no new bonus dialog is built.
     */
    public Dialog bonusDialog = null;
    /**
     * Open notification dialog, cleared the same way. A non-null value also makes showNotification
     * save the item's guid.
     */
    public Dialog notificationDialog = null;

    /**
     * Orders RssItems by the date parsed from thumbnailUrl. Text that fails to parse counts as
     * epoch 0, so such items sort last when newestFirst and first otherwise.
     */
    public final class SortPubDateComparator implements Comparator {
        /**
         * The pattern is the RFC 822 date form used by RSS pubDate. Locale.ENGLISH lets day and
         * month names parse whatever the device locale is.
         */
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
        public final boolean newestFirst;

        public SortPubDateComparator(boolean newestFirst) {
            this.newestFirst = newestFirst;
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            Date date1;
            Date date2;
            RSSTextView.RssItem item1 = (RSSTextView.RssItem) obj1;
            // thumbnailUrl holds the raw pubDate text, because parseItems stores that tag there.
            String pubdate1 = item1.thumbnailUrl;
            try {
                date1 = this.dateFormat.parse(pubdate1);
            } catch (ParseException e) {
                date1 = new Date(0);
            }
            String pubdate2 = ((RSSTextView.RssItem) obj2).thumbnailUrl;
            try {
                date2 = this.dateFormat.parse(pubdate2);
            } catch (ParseException e) {
                date2 = new Date(0);
            }
            // Equal dates compare as 0 in either order.
            return this.newestFirst ? date2.compareTo(date1) : date1.compareTo(date2);
        }
    }

    /**
     * Wraps a WebViewWithFooter that loads the item's link with JavaScript on and the footer
     * hidden. A non-null client is set before loadUrl, so it sees the first navigation. The dialog
     * is returned unshown, with the dismiss listener attached and registered with MGDialogManager.
     */
    public final Dialog createWebDialog(final Context context, RSSTextView.RssItem popupItem, DialogInterface.OnDismissListener lsnr, WebViewClient client) {
        WebViewWithFooter wv = new WebViewWithFooter(context, null);
        wv.setWebViewHeightWrapContent();
        if (client != null) {
            wv.setWebViewClient(client);
        }
        wv.hideFooter();
        wv.webSettings.setJavaScriptEnabled(true);
        wv.loadUrl(popupItem.link);
        Dialog ret = new AlertDialog.Builder(context).setView(wv).create();
        ret.setOnDismissListener(lsnr);
        MGDialogManager.applyKeyListener(ret);
        MGDialogManager.trackDialog(ret, context);
        return ret;
    }

    /**
     * Overlays a close image on the dialog's window. Both callers add it after show() and after
     * the window has been resized.
     */
    public final void addCloseButton(Context context, final Dialog dlg) {
        ImageView close = new ImageView(context);
        close.setImageResource(R.drawable.dialog_closebtn);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
            }
        });
        float scaleRatio = context.getResources().getDisplayMetrics().density;
        // -2 is WRAP_CONTENT for both width and height.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2);
        // 53 is Gravity.TOP | Gravity.RIGHT (48 | 5), pinning the button to the top-right corner.
        lp.gravity = 53;
        // 2 dp converted to pixels; at density 3.0 the margin is 6 px.
        lp.rightMargin = (int) (2.0f * scaleRatio);
        dlg.getWindow().addContentView(close, lp);
    }

    public void showNotification(final Context context, final Runnable runnable) {
        String lastRssGuid;
        List<RSSTextView.RssItem> items = RSSItemCache.getItems();
        List<RSSTextView.RssItem> filteredItems = new ArrayList<>();
        for (RSSTextView.RssItem item : items) {
            if ("notification".equals(item.type)) {
                filteredItems.add(item);
            }
        }
        // With no notification items there is nothing to show, so the caller's continuation runs
        // at once.
        if (filteredItems.size() == 0) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        // Newest first, so index 0 is the most recently published notification.
        Collections.sort(filteredItems, new SortPubDateComparator(true));
        RSSTextView.RssItem popupItem = filteredItems.get(0);
        // Preferences are read and written under the RSSItemCache class lock, the same lock the
        // coin flow uses for its saves.
        synchronized (RSSItemCache.class) {
            lastRssGuid = RSSItemCache.databaseManager.getPreferences().getString("APPDATA_KEY_LAST_NOTIFIED_RSS_GUID", null);
        }
        // Only the newest item is compared. Once its guid is saved it never pops up again, and
        // older items are never shown.
        if (lastRssGuid != null && lastRssGuid.equals(popupItem.guid)) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        // A link that new URL rejects falls back to a text-only alert built from the title and
        // description.
        boolean validUrl = true;
        try {
            new URL(popupItem.link);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            validUrl = false;
        }
        if (validUrl) {
            // If a notification dialog is already open, no new one is built.
            if (this.notificationDialog == null) {
                this.notificationDialog = createWebDialog(context, popupItem, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        // Clearing the field lets a later call open a new dialog, and the
                        // continuation then runs after the user closes this one.
                        RssNotification.this.notificationDialog = null;
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                }, new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // A navigation that UriAction can handle closes the dialog. Both branches
                        // return false, so the WebView itself still loads the URL.
                        if (new UriAction(context).canHandle(url) && RssNotification.this.notificationDialog != null) {
                            RssNotification.this.notificationDialog.dismiss();
                            return false;
                        }
                        return false;
                    }
                });
                this.notificationDialog.show();
                MGDialogManager.resizeWindowToScreen(context, this.notificationDialog.getWindow());
                addCloseButton(context, this.notificationDialog);
            }
        } else if (this.notificationDialog == null) {
            // The alert's OK button plays the same role as the web dialog's dismiss: it clears the
            // field and runs the continuation.
            this.notificationDialog = MGDialogManager.showAlertDialogWithTitle(context, popupItem.firstText, popupItem.secondText, context.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                @Override
                public void onConfirm() {
                    RssNotification.this.notificationDialog = null;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        }
        // Saving the guid here makes the next call skip this item. The dialog also cannot be
        // closed by tapping outside it.
        if (this.notificationDialog != null) {
            String notifiedGuid = popupItem.guid;
            synchronized (RSSItemCache.class) {
                RSSItemCache.databaseManager.savePreferenceString("APPDATA_KEY_LAST_NOTIFIED_RSS_GUID", notifiedGuid);
            }
            this.notificationDialog.setCanceledOnTouchOutside(false);
        }
    }

    public void showCoinBonusNotification(final Context context, final Runnable runnable) {
        List<String> notifiedGuidList;
        List<RSSTextView.RssItem> items = RSSItemCache.getItems();
        List<RSSTextView.RssItem> filteredItems = new ArrayList<>();
        for (RSSTextView.RssItem item : items) {
            if ("get_coin".equals(item.type)) {
                filteredItems.add(item);
            }
        }
        if (filteredItems.size() == 0) {
            if (runnable != null) {
                runnable.run();
                return;
            }
            return;
        }
        // Oldest first, so bonus items appear in publication order across the re-entrant calls.
        Collections.sort(filteredItems, new SortPubDateComparator(false));
        RSSTextView.RssItem coinBonusItem = null;
        // Linear scan for the first candidate whose guid is absent from the notified list. For
        // example, with guids A, B, C oldest first and A already notified, B is chosen.
        Iterator<RSSTextView.RssItem> it = filteredItems.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            RSSTextView.RssItem candidate = it.next();
            String guid = candidate.guid;
            boolean find = false;
            synchronized (RSSItemCache.class) {
                Iterator<String> guidIterator = RSSItemCache.getNotifiedGuids().iterator();
                while (true) {
                    if (!guidIterator.hasNext()) {
                        break;
                    } else if (guidIterator.next().equals(guid)) {
                        find = true;
                        break;
                    }
                }
            }
            if (!find) {
                coinBonusItem = candidate;
                break;
            }
        }
        if (coinBonusItem != null) {
            Dialog previousBonusDialog = this.bonusDialog;
            boolean isValidUrl = true;
            try {
                new URL(coinBonusItem.link);
            } catch (MalformedURLException e) {
                isValidUrl = false;
                e.printStackTrace();
            }
            if (isValidUrl) {
                if (this.bonusDialog == null) {
                    final CoinBonusEventTools tools = CoinBonusEventTools.instance;
                    // When CoinBonusEventTools notifies its observers, the open bonus dialog
                    // closes, which triggers its dismiss listener.
                    final Observer dialogCloser = new Observer() {
                        @Override
                        public void update(Observable o, Object arg) {
                            if (RssNotification.this.bonusDialog != null) {
                                RssNotification.this.bonusDialog.dismiss();
                            }
                        }
                    };
                    tools.addObserver(dialogCloser);
                    this.bonusDialog = createWebDialog(context, coinBonusItem, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            // Removing the observer on dismiss keeps observers from piling up
                            // across the chain.
                            tools.deleteObserver(dialogCloser);
                            RssNotification.this.bonusDialog = null;
                            // Re-entering shows the next unseen item. The guid just shown was
                            // added to the notified list, so it is not picked again, and the
                            // runnable runs only when no unseen item remains.
                            RssNotification.this.showCoinBonusNotification(context, runnable);
                        }
                    }, null);
                    this.bonusDialog.show();
                    MGDialogManager.resizeWindowToScreen(context, this.bonusDialog.getWindow());
                    addCloseButton(context, this.bonusDialog);
                }
            } else if (this.bonusDialog == null) {
                this.bonusDialog = MGDialogManager.showAlertDialogWithTitle(context, coinBonusItem.firstText, coinBonusItem.secondText, context.getString(R.string.MGV_DLG_LABEL_OK), new MGDialogManager.SingleBtnAlertDlgListener() {
                    @Override
                    public void onConfirm() {
                        RssNotification.this.bonusDialog = null;
                        RssNotification.this.showCoinBonusNotification(context, runnable);
                    }
                });
            }
            // Only a dialog built by this call records its guid. If a bonus dialog was already
            // open, nothing is saved and the method returns without running the runnable.
            if (this.bonusDialog != null && this.bonusDialog != previousBonusDialog) {
                String notifiedGuid = coinBonusItem.guid;
                synchronized (RSSItemCache.class) {
                    notifiedGuidList = RSSItemCache.getNotifiedGuids();
                    // The whole list, including the new guid, is rewritten to preferences as one
                    // JSON array string.
                    notifiedGuidList.add(notifiedGuid);
                    JSONArray jsonGuidList = new JSONArray();
                    for (String guid : notifiedGuidList) {
                        jsonGuidList.put(guid);
                    }
                    RSSItemCache.databaseManager.savePreferenceString("APPDATA_KEY_NOTIFIED_RSS_GUID_LIST_FOR_BONUS_COIN", jsonGuidList.toString());
                }
                this.bonusDialog.setCanceledOnTouchOutside(false);
                // The item is also added to the read guids unless it is already there, and
                // saveReadGuids writes the list back.
                ArrayList<String> readGuidList = RSSItemCache.getReadGuids();
                String newGuid = coinBonusItem.guid;
                boolean alreadyRead = false;
                Iterator<String> readIterator = readGuidList.iterator();
                while (true) {
                    if (!readIterator.hasNext()) {
                        break;
                    } else if (readIterator.next().equals(newGuid)) {
                        alreadyRead = true;
                        break;
                    }
                }
                if (!alreadyRead) {
                    readGuidList.add(newGuid);
                    RSSItemCache.saveReadGuids(readGuidList);
                    return;
                }
                return;
            }
            return;
        }
        // Every get_coin item has already been notified, so the chain ends here.
        if (runnable != null) {
            runnable.run();
        }
    }
}
