/*
 * Binds SeriesListItem data into SeriesListItemView rows. It highlights the row whose workIdToken
 * equals selectedId and loads cover images from http URLs with LoadImageTask. Every ImageView it
 * binds is recorded so that clear() can recycle the bitmaps stored in their tags.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.series.LoadImageTask;

import java.util.ArrayList;
import java.util.List;

/**
 * シリーズ選択ページのリストアダプターです。
 */
public class SeriesListAdapter extends ArrayAdapter<SeriesListItem> {

    public LayoutInflater inflater;
    public int itemLayoutResId;
    public String selectedId; // 選択状態にするアイテムの生成時に、指定されたIDを保持する
    /**
     * Gets one entry per getView call, so a recycled row is added again each time it is rebound;
     * it is emptied only by clear().
     */
    public List<ImageView> imageViews;

    /*
     * コンストラクタ
     * @param context コンテキスト
     * @param selectedId 選択状態にするアイテムのID
     * @param textViewResourceId 各アイテムのルートビューのレイアウトリソース
     * @param objects アイテムリスト
     */
    public SeriesListAdapter(Context context, String selectedId, int textViewResourceId, List<SeriesListItem> objects) {
        super(context, textViewResourceId, objects);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        itemLayoutResId = textViewResourceId;
        this.selectedId = selectedId;
        imageViews = new ArrayList<ImageView>();
    }

    @Override
    public void clear() {
        super.clear();
        // 表示に使った画像のヒープを解放
        for(ImageView imageView : imageViews) {
            Bitmap currentBitmap = (Bitmap) imageView.getTag(R.id.hadanan_image_data);
            if (currentBitmap != null) {
                currentBitmap.recycle();
                // タグはnull初期化しておく。
                imageView.setTag(R.id.hadanan_image_data, null);
                imageView.setTag(R.id.hadanan_image_url, null);
            }
            // Each image is detached whether or not it had a bitmap.
            imageView.setImageDrawable(null);
        }
        imageViews.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SeriesListItemView itemView = null;
        // Casts assume the row layout's root, and any recycled view, is a SeriesListItemView.
        if (convertView == null) {
            itemView = (SeriesListItemView) inflater.inflate(itemLayoutResId, null);
        } else {
            itemView = (SeriesListItemView) convertView;
        }
        SeriesListItem item = getItem(position);
        // A null selectedId matches no row, so no row is highlighted.
        if (item.workIdToken.equals(selectedId)) {
            itemView.setSelectedLabelVisible(View.VISIBLE);
            itemView.setBackgroundColor(getContext().getResources().getColor(R.color.list_selected));
        } else {
            itemView.setSelectedLabelVisible(View.INVISIBLE);
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.default_background));
        }
        itemView.titleView.setText(item.title);
        // Any URL not starting with "http", or a null URL, gets the placeholder cover instead of a
        // load.
        if (itemView.imageView != null && item.imageUrl != null && item.imageUrl.startsWith("http")) {
            new LoadImageTask(itemView.imageView, null, null).execute(item.imageUrl);
        } else if (itemView.imageView != null) {
            itemView.imageView.setImageResource(R.drawable.self_loadingcover);
        }
        itemView.totalEpisodeView.setText(item.totalEpisode);

        // ImageViewへの参照を保持しておき、後に画像の開放を行う。
        imageViews.add(itemView.imageView);

        return itemView;
    }
}
