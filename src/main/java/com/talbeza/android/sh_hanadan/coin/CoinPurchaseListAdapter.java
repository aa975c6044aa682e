/*
 * Binds coin purchase rows to a recycled view holder, styling and wiring each row's single button
 * from the item's status. Tapping an available row changes that item's status, and the item
 * reports the change to its listener. The shared purchaseEnabled flag, switched by that listener's
 * owner, blocks further taps while any row is busy. Reward rows show the save-coin text and hide
 * price and description. Product rows show price and description with their text set to empty.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseListItem.CoinPurchaseListItemStatus;

import java.util.List;

// コイン購入画面の選択肢リスト
public class CoinPurchaseListAdapter extends BaseAdapter {

    // CoinPurchaseViewHolderの実装の為使用する内部クラス
    public static class CoinPurchaseViewHolder {
        public TextView priceText;
        public TextView descriptionText;
        public Button purchaseButton;
        public TextView saveCoinText;
    }

    // リスト
    public List<CoinPurchaseListItem> items;
    // コンテキスト
    public Context context;
    // 行レイアウトのインフレーター
    public final LayoutInflater inflater;
    // 行のレイアウトID
    public final int layoutResId;

    // 購入ボタンの操作を受け付けるか
    public boolean purchaseEnabled = true;

    public CoinPurchaseListAdapter(Context context, int layoutResId) {
        super();
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        // Returns 0 until items is assigned, so an adapter without items draws no rows.
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            // Out-of-range positions return null. getView then skips binding and returns the row
            // as it is.
            if (position < 0 || position >= items.size()) {
                // 存在しない要素
                return null;
            }
            return items.get(position);
        }

        // 存在しない要素
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public android.view.View getView(int position, android.view.View convertView, android.view.ViewGroup parent) {
        CoinPurchaseViewHolder holder = null;
        // 再利用できるViewがあれば使い回す
        if (convertView == null){
            // Inflating with a null parent drops the root layout parameters from the row XML.
            convertView = inflater.inflate(layoutResId,null);
            holder = new CoinPurchaseViewHolder();
            holder.priceText = (TextView) convertView.findViewById(R.id.coin_purchase_price);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.coin_purchase_price_description);
            holder.purchaseButton = (Button)convertView.findViewById(R.id.coin_purchase_btn);
            holder.saveCoinText = (TextView)convertView.findViewById(R.id.coin_purchase_save_coin);
            // The holder is kept in the view's tag, so a recycled row skips the findViewById
            // lookups.
            convertView.setTag(holder);
        }else{
            holder = (CoinPurchaseViewHolder)convertView.getTag();
        }

        final CoinPurchaseListItem item = (CoinPurchaseListItem)getItem(position);
        if (item != null) {
            // Both branches set every visibility, because a recycled row may have been the other
            // kind of row before.
            if(item.isReward){
                bindButton(context, holder.purchaseButton, item);
                holder.saveCoinText.setVisibility(View.VISIBLE);
                holder.priceText.setVisibility(View.GONE);
                holder.descriptionText.setVisibility(View.GONE);
            }else{
                bindButton(context, holder.purchaseButton, item);
                holder.priceText.setText("");
                holder.saveCoinText.setVisibility(View.GONE);
                holder.priceText.setVisibility(View.VISIBLE);
                holder.descriptionText.setVisibility(View.VISIBLE);
                holder.descriptionText.setText("");
            }
        }
        return convertView;
    }

    /**
     * Shows a button as disabled: it turns the button off and sets its background alpha to 100
     * through setButtonEnabled.
     */
    public final void styleDisabledButton(Context context, Button btn) {
        btn.setTextSize(14);
        btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
        setButtonEnabled(btn, false);
        btn.setDrawingCacheEnabled(true);
        btn.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_LOW);
    }

    public final void bindButton(Context context, Button btn, final CoinPurchaseListItem item) {
        // In the available state only reward buttons get new text. Product buttons keep the text
        // from the layout. The two busy statuses both use the disabled style.
        if (item.getStatus() == CoinPurchaseListItemStatus.AVAILABE_PURCHASE) {
            if(item.isReward){
                btn.setText(R.string.coin_purchase_save_coin_price);
            }
            btn.setTextSize(14);
            btn.setTextColor(context.getResources().getColor(R.color.default_thema_button_text_color));
            setButtonEnabled(btn, true);
        } else if (item.getStatus() == CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT) {
            styleDisabledButton(context, btn);
        } else if (item.getStatus() == CoinPurchaseListItemStatus.GET_COIN_BY_CAREWARD) {
            styleDisabledButton(context, btn);
        }
        // This turns a null status into an explicit one. On a new item, the field is null but
        // getStatus returns AVAILABE_PURCHASE, so setStatus stores that value and notifies the
        // listener once. Later binds with an unchanged status notify nothing.
        item.setStatus(item.getStatus());
        // A new handler replaces the button's previous one on every bind, so a recycled button
        // always acts on the item it currently shows.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap acts only when the adapter is enabled and the item is available. setStatus
                // notifies the listener right away, before this handler returns.
                if (purchaseEnabled && item.getStatus() == CoinPurchaseListItemStatus.AVAILABE_PURCHASE) {
                    if (item.isReward) {
                        item.setStatus(CoinPurchaseListItemStatus.GET_COIN_BY_CAREWARD);
                    } else {
                        item.setStatus(CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT);
                        AnalyticsConfig.AnalyticsActionInterface analyticsAction = AnalyticsConfig.action;
                        analyticsAction.trackEventDetailed("coin_product",
                                "purchase_button",
                                "purchase_button_tap",
                                null,
                                null,
                                String.valueOf(0), null);

                        analyticsAction.trackItem(null,
                                "0\u30d5\u30e9\u30ef\u30fc",
                                null, 0.0, 1, "");
                    }
                }
            }
        });
    }

    public final void setButtonEnabled(Button btn, boolean enabled) {
        if (enabled) {
            // An alpha of 255 draws the background fully opaque, while 100 draws it at about 39
            // percent.
            btn.getBackground().setAlpha(255);
            btn.setEnabled(true);
        } else {
            btn.getBackground().setAlpha(100);
            btn.setEnabled(false);
        }
    }
}
