/*
 * Backs the series episode list with a mixed item list: EpisodeItem rows, ErrorViewItem messages,
 * and Integer entries whose value is used directly as the view type, where 2 renders footer
 * spacing. getItemViewType maps each item to a type, and getView inflates or reuses a matching
 * cell, binding episodes through EpisodeItemViewHolder and errors through ErrorViewHolder. An
 * episode tap either opens the item's link and marks it read, or goes to the click listener and
 * then to SeriesCommon's rights check and billing. The remove and show methods edit items in place
 * and notify the list after each change.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.BrowserStarter;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.model.EpisodeItem;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.Iterator;
import java.util.List;

/**
 * Adapter for the series episode list.
 *
 * View types of list items:
 *   Integer value is the view type value
 *   {@link EpisodeItem} instance is 1 (episode)
 *   {@link ErrorViewItem} instance is 3 (error)
 *   2 is the footer spacing
 */
public class SeriesBaseAdapter extends BaseAdapter {

    /**
     * Lets the hosting screen intercept an episode tap before the rights check and billing start.
     */
    public interface OnItemClickListener {
        /**
         * エピソードのクリックを処理します。
         * @return true の場合、既定の処理を行わない
         */
        boolean onEpisodeClick(String contentsId, String contentsName);
    }

    public final Context context;
    public OnItemClickListener itemClickListener;
    /**
     * Supplies thumbnail loading, the processing flag, the database manager, the series id and the
     * billing steps used by episode rows.
     */
    public SeriesCommon common;
    /**
     * Holds EpisodeItem, ErrorViewItem and Integer view-type entries in display order.
     */
    public final List<Object> items = new ArrayList<>();
    /**
     * Contents ids shown as read; null makes every episode appear unread.
     */
    public List<String> readEpisodeIds = null;

    public SeriesBaseAdapter(Context context, OnItemClickListener itemClickListener, SeriesCommon common) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.common = common;
    }

    public void removeEpisodeItems() {
        // Copies every non-episode item in order, so error and footer entries survive.
        List<Object> list = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof EpisodeItem)) {
                list.add(item);
            }
        }
        items.clear();
        items.addAll(list);
        notifyDataSetChanged();
    }
    public void removeErrorItems() {
        // Removes through the iterator so the list can shrink during the loop without a
        // ConcurrentModificationException.
        Iterator<Object> iterator = items.iterator();
        while (iterator.hasNext()) {
            Object item = iterator.next();
            if (item instanceof ErrorViewItem) {
                iterator.remove();
            }
        }
        notifyDataSetChanged();
    }
    public void showErrorItem(int messageId, int iconId) {
        String message = this.context.getString(messageId);
        // Replaces all items, footer entries included, with a single error row; a negative iconId
        // shows no icon.
        items.clear();
        items.add(new ErrorViewItem(message, iconId));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= getCount()) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items are removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        if (item == null) {
            PathUtils2.logWarning("SeriesBaseAdapter:getItemViewType() no item. position = ", position, "PUBLIS");
            return 0;
        }

        // An Integer item returns its own value; an entry of 2 becomes the footer spacing type.
        if (item instanceof Integer) {
            return (Integer) item;
        }
        else if (item instanceof EpisodeItem) {
            return 1; // エピソード
        }
        else if (item instanceof ErrorViewItem) {
            return 3; // エラー
        }

        // Unknown items and missing positions fall back to type 0, which getView only logs.
        PathUtils2.logWarning("SeriesBaseAdapter:getItemViewType() Unknown ViewType. position = ", position, "PUBLIS");
        return 0;
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: { // エピソード
                final EpisodeItemViewHolder holder;
                // A recycled cell may come from another item type, so its id is checked before its
                // tag is used as a holder.
                if (cell == null || cell.getId() != R.id.list_item_series_episode) {
                    cell = LayoutInflater.from(context).inflate(R.layout.list_item_series_episode, parent, false);
                    holder = new EpisodeItemViewHolder(cell);
                    cell.setTag(holder);
                } else {
                    holder = (EpisodeItemViewHolder) cell.getTag();
                }
                final EpisodeItem item = (EpisodeItem) getItem(position);
                // この初期化しないとListItemが持つImageViewが前回の画像を持ってしまう
                holder.coverImage.setImageBitmap(null);
                // A null URL sets resource 0, which leaves the image empty.
                holder.coverImage.setImageDrawable(null);
                String imgUrl = item.thumbnailUrl;
                if(imgUrl != null){
                    common.loadThumbnail(context, holder.coverImage, imgUrl);
                }else{
                    holder.coverImage.setImageResource(0);
                }
                holder.titleText.setText(item.title);
                // A new listener is attached on each bind so it captures this position's item.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps are ignored while SeriesCommon is processing or a viewer is
                        // starting.
                        if (common.isProcessing || StoreUtils.isViewerStarting()) {
                            return;
                        } else if (item.linkUrl != null && item.linkUrl.length() != 0) {
                            // http and https links open in the default browser and other schemes
                            // go to ExtensionSchemeUtils; either way the episode is then marked
                            // read for this series.
                            if (item.linkUrl.startsWith("http://")|| item.linkUrl.startsWith("https://")) {
                                BrowserStarter.start(context, item.linkUrl, BrowserStarter.BrowserType.DEFAULT, null);
                            } else {
                                ExtensionSchemeUtils.canHandleUri(context, item.linkUrl);
                            }
                            common.databaseManager.markAlreadyRead(item.contentsId, common.seriesId);
                        } else {
                            // A listener returning true consumes the tap; otherwise rights are
                            // checked and billing is prepared for this episode.
                            if (itemClickListener != null) {
                                if (itemClickListener.onEpisodeClick(item.contentsId, item.contentsName)) {
                                    return;
                                }
                            }
                            common.verifyPpvRights();
                            common.prepareToBilling(item.contentsId, null, null);
                       }
                    }
                });

                boolean read;
                // An episode counts as read only when readEpisodeIds is set and contains its
                // contents id.
                if (readEpisodeIds == null) {
                    read = false;
                } else {
                    String id = item.contentsId;
                    read = readEpisodeIds.contains(id);
                }
                if (read) {
                    // 既読エピソードに表示されていたら出力が変化するセレクター
                    holder.cellView.setBackgroundResource(com.talbeza.android.sh_hanadan.R.drawable.series_screen_already_read_episode_selector);
                }
                else {
                    // 他セルと間違えてドローされないようにクリセレ
                    holder.cellView.setBackgroundDrawable(null);
                }

                // リンクURLがある場合、下部情報を隠す
                String linkUrl = item.linkUrl;
                // Link rows hide coin, date, new label and price, and the break returns the cell
                // early, skipping the bindings below.
                if (linkUrl != null && linkUrl.length() != 0) {
                    holder.getCoinText.setVisibility(View.GONE);
                    holder.releaseDateText.setVisibility(View.GONE);
                    holder.newLabelImage.setVisibility(View.GONE);
                    holder.priceButton.setVisibility(View.GONE);
                    break;
                }

                // Reward coins are formatted with StringUtils.formatInt into the get-coin string;
                // zero or less hides the text.
                if(item.rewardCoin > 0){
                    holder.getCoinText.setVisibility(View.VISIBLE);
                    holder.getCoinText.setText(String.format(context.getString(R.string.string_format_get_coin), StringUtils.formatInt(item.rewardCoin)));
                }else{
                	// 付与可能なコインがない場合、コインの説明文を非表示
                    holder.getCoinText.setVisibility(View.GONE);
                }

                // 更新日付表示
                if (item.releaseDate != null && ! item.releaseDate.isEmpty()) {
                    holder.releaseDateText.setVisibility(View.VISIBLE);
                    String d = item.releaseDate;
                    // Only the part before 'T' is used, split on '-' into year, month and day; one
                    // leading zero is dropped from month and day, so '07' becomes '7' while '10'
                    // is kept.
                    String[] array = d.split("T", 0);
                    holder.releaseDateText.setText(new Formatter().format(
                            context.getString(R.string.string_format_update_notification_date),
                            array[0].split("-", 0)[0],
                            array[0].split("-", 0)[1].startsWith("0") ?
                                    array[0].split("-", 0)[1].substring(array[0].split("-", 0)[1].indexOf("0")+1) :
                                    array[0].split("-", 0)[1],
                            array[0].split("-", 0)[2].startsWith("0") ?
                                    array[0].split("-", 0)[2].substring(array[0].split("-", 0)[2].indexOf("0")+1) :
                                    array[0].split("-", 0)[2]
                    ).toString());
                }else{
                    // INVISIBLE rather than GONE keeps the date's space in the row when there is
                    // no date.
                    holder.releaseDateText.setVisibility(View.INVISIBLE);
                }

                if(item.isNew){
                    holder.newLabelImage.setVisibility(View.VISIBLE);
                }else{
                    holder.newLabelImage.setVisibility(View.GONE);
                }

                    // A price above zero shows the coin price unless isFree is set; zero, negative
                    // or free items show the free label.
                    holder.priceButton.setVisibility(View.VISIBLE);
                    if(item.price > 0 && ! item.isFree){
                        // コイン価格を表示する
                        holder.priceButton.setText(String.format(context.getString(R.string.coin_price), StringUtils.formatInt(item.price)));
                    } else {
                    	// それ以外は「無料」と表示する
                        holder.priceButton.setText(context.getString(R.string.free_price_text));
                    }
                break;
            }
            case 3: { // エラー
                final ErrorViewHolder holder;
                // The cell is reused only if it is already an error view.
                if (cell != null && cell.getId() == R.id.store_error_view) {
                    holder = (ErrorViewHolder) cell.getTag();
                }
                else {
                    cell = LayoutInflater.from(context).inflate(R.layout.store_error_view, parent, false);
                    holder = new ErrorViewHolder(cell);
                    cell.setTag(holder);
                }

                ErrorViewItem item = (ErrorViewItem) getItem(position);
                holder.messageText.setText(item.message);
                // A negative iconResId hides the icon; any other value is loaded as a drawable
                // resource, so it has to be a valid id.
                if (item.iconResId < 0) {
                    holder.iconImage.setVisibility(View.GONE);
                } else {
                    Drawable icon = context.getResources().getDrawable(item.iconResId);
                    holder.iconImage.setImageDrawable(icon);
                    holder.iconImage.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 2: { // フッタ
                // The footer cell has no holder and is reused only when its id matches.
                cell = createFooterSpacingView(cell, parent);
                break;
            }
            default: {
                // Unsupported types, 0 included, return the cell passed in unchanged.
                PathUtils2.logWarning("SeriesBaseAdapter:getView() non-supported view type : ", viewType, "PUBLIS");
            }
        }

        return cell;
    }

    public final View createFooterSpacingView(View cell, ViewGroup parent) {
        if (cell == null || cell.getId() != R.id.list_item_series_footer_spacing) {
            LayoutInflater inflater = LayoutInflater.from(context);
            cell = inflater.inflate(R.layout.list_item_series_footer_spacing, parent, false);
        }
        return cell;
    }

    /**
     * Caches the episode row's child views, looked up once when the cell is inflated and stored as
     * its tag.
     */
    public static class EpisodeItemViewHolder {

        public View itemView;
        public ImageView coverImage;
        public TextView titleText;
        public TextView releaseDateText;
        public Button priceButton;
        public View cellView;
        public TextView getCoinText;
        public ImageView newLabelImage;

        public EpisodeItemViewHolder(View itemView) {
            this.itemView = itemView;
            coverImage = (ImageView) itemView.findViewById(R.id.detail_episode_item_cover);
            titleText = (TextView) itemView.findViewById(R.id.detail_episode_item_title);
            releaseDateText = (TextView) itemView.findViewById(R.id.detail_episode_item_release_date);
            priceButton = (Button) itemView.findViewById(R.id.detail_episode_item_price_button);
            cellView = itemView.findViewById(R.id.detail_episode_item_cell);
            getCoinText = (TextView) itemView.findViewById(R.id.detail_episode_item_get_coin);
            newLabelImage = (ImageView) itemView.findViewById(R.id.detail_episode_item_new_label);
        }
    }

    /**
     * Looked up once per inflated error cell and stored as its tag.
     */
    public static class ErrorViewHolder {
        public final TextView messageText;
        public final ImageView iconImage;

        public ErrorViewHolder(View itemView) {
            messageText = (TextView) itemView.findViewById(R.id.error_text);
            iconImage = (ImageView) itemView.findViewById(R.id.error_image);
        }
    } // Adapterに表示するエラーItem.

    /**
     * Immutable message and icon for an error row; an iconResId below zero means no icon.
     */
    public static class ErrorViewItem {
        public final String message;
        public final int iconResId;

        public ErrorViewItem(String message, int iconResId) {
            this.message = message;
            this.iconResId = iconResId;
        }
    }
}
