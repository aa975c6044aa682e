/*
 * Shows a list of coin history entries, one row per entry with an event label, a timestamp and a
 * signed coin total. Rows are read from the public coinHistories list, so whoever fills that list
 * must call notifyDataSetChanged for the list to redraw. getView reuses recycled rows through a
 * CoinHistoryViewHolder kept in the row's tag. It delegates the label text to getMessageOnList,
 * which turns the event type into a localized string.
 */
package com.talbeza.android.sh_hanadan.preference;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinHistory;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class PurchaseCoinHistoryAdapter extends BaseAdapter {
    /**
     * Caches the three text views of one row so that a recycled row skips findViewById; getView
     * stores it with setTag and reads it back with getTag.
     */
    public static class CoinHistoryViewHolder {
        public TextView eventNameView;
        public TextView eventDateView;
        public TextView difView;
    }

    public final LayoutInflater layoutInflater;

    /**
     * Backing data for the adapter; its order is the display order and positions index into it
     * directly.
     */
    public final List<CoinHistory> coinHistories = new ArrayList<>();

    /**
     * The quoted slashes and colon are literal text, so a timestamp renders as year/month/day
     * followed by a 24-hour hour:minute.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy'/'MM'/'dd HH':'mm");

    public final Context context;

    public PurchaseCoinHistoryAdapter(Context context) {
        super();
        this.context = context;
        // The inflater is fetched once here and reused for every new row in getView.
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return coinHistories.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position yields null instead of throwing; getView checks for this.
        if (position >= 0 && position < getCount())
            return coinHistories.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an entry if the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        CoinHistoryViewHolder holder;
        // A null convertView means no row is available for reuse, so a fresh row is inflated and
        // its holder attached; otherwise the holder saved earlier is reused.
        if (convertView == null) {
            holder = new CoinHistoryViewHolder();
            view = layoutInflater.inflate(R.layout.purchase_coin_history_listitem, null);
            holder.eventNameView = view.findViewById(R.id.purchase_coin_history_event_name);
            holder.eventDateView = view.findViewById(R.id.purchase_coin_history_event_date);
            holder.difView = view.findViewById(R.id.purchase_coin_history_dif);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (CoinHistoryViewHolder) view.getTag();
        }
        CoinHistory coinHistory = (CoinHistory) getItem(position);
        // With no entry the row is returned unfilled, so a recycled row keeps the text it last
        // showed.
        if (coinHistory == null) {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getView() coinHistory is null");
            return view;
        }
        holder.eventNameView.setText(getMessageOnList(coinHistory));
        holder.eventDateView.setText(dateFormat.format(coinHistory.getDate()));
        // A negative total is shown as returned and tinted light blue; zero and positive totals
        // get a leading "+" and red, so a total of 0 shows as "+" followed by its text.
        if (coinHistory.toCoinInfo().getGrandTotal() < 0) {
            holder.difView.setText(coinHistory.toCoinInfo().getGrandTotalText());
            holder.difView.setTextColor(
                    context.getResources().getColor(R.color.lightblue));
        } else {
            holder.difView.setText(new StringBuilder().append("+").append(
                    coinHistory.toCoinInfo().getGrandTotalText()).toString());
            holder.difView.setTextColor(
                    context.getResources().getColor(R.color.red));
        }
        return view;
    }

    /**
     * Returns an empty string when the event or its type is missing, or when the type matches no
     * case. Most types use a fixed resource string. Some pass the event description, or for
     * SEQUENCE_LOGIN the count, as the format argument.
     */
    private String getMessageOnList(CoinHistory coinHistory) {
        String msg = "";
        CoinHistory.HistoryEvent historyEvent = coinHistory.getEvent();
        if (historyEvent == null || historyEvent.getType() == null) {
            Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() historyEvent is null");
            return msg;
        }
        switch (historyEvent.getType()) {
            case PURCHASE_COIN:
                msg = context.getString(R.string.coin_history_list_label_charged);
                break;
            case CUSTOM_EVENT:
                // Custom events show their description verbatim, with no resource template around
                // it.
                msg = historyEvent.getDescription();
                break;
            case CLICK_ADVERTISEMENT:
                msg = context.getString(R.string.coin_history_list_label_advertisement);
                break;
            case PURCHASE_CONTENT:
                msg = context.getString(R.string.coin_history_list_label_purchase,
                        historyEvent.getDescription());
                break;
            case PURCHASE_RENTAL_RIGHT_OF_READING_CONTENT:
                msg = context.getString(R.string.coin_history_list_label_purchase_rental_right_of_reading_content,
                        historyEvent.getDescription());
                break;
            case SEQUENCE_LOGIN:
                msg = context.getString(R.string.coin_history_list_label_login, historyEvent.getCount());
                break;
            case PAY_PER_VIEW:
                msg = context.getString(R.string.coin_history_list_label_view,
                        historyEvent.getDescription());
                break;
            case FINISH_READING:
                msg = context.getString(R.string.coin_history_list_label_view_bonus,
                        historyEvent.getDescription());
                break;
            case COLLECT_COIN:
                msg = context.getString(R.string.coin_history_list_label_confiscation);
                break;
            case OVER_LIMIT:
                msg = context.getString(R.string.coin_history_list_label_excess);
                break;
            case PRESENT_COIN:
                msg = context.getString(R.string.coin_history_list_label_present);
                break;
            case ANSWER_ENQUETE:
                msg = context.getString(R.string.coin_history_list_label_enquete);
                break;
            case APPLY_SUBSCRIPTION:
                msg = context.getString(R.string.coin_history_list_label_subscription_application,
                        historyEvent.getDescription());
                break;
            case RENEW_SUBSCRIPTION:
                msg = context.getString(R.string.coin_history_list_label_subscription_continues,
                        historyEvent.getDescription());
                break;
            case GET_TAKEOVER:
                msg = context.getString(R.string.coin_history_list_label_get_takeover);
                break;
            case POST_TAKEOVER:
                msg = context.getString(R.string.coin_history_list_label_post_takeover);
                break;
            case UNREGISTER:
                msg = context.getString(R.string.coin_history_list_label_withdrawal);
                break;
            // Unhandled types are only logged, and the row shows an empty label.
            default:
                Log.e("PUBLIS", "PurchaseCoinHistoryAdapter::getMessageOnList() HistoryType is incorrect");
                break;
        }

        return msg;
    }
}
