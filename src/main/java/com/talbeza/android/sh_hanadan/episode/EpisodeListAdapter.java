/*
 * Binds EpisodeListItem data into recycled EpisodeListItemView rows. The row whose position equals
 * selectedPosition gets a checked box and the list_selected colour, and it is stored in
 * selectedView. Each bound cover view is recorded in coverImages so that clear() can drop the
 * cover drawables along with the items.
 */
package com.talbeza.android.sh_hanadan.episode;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;

import java.util.ArrayList;
import java.util.List;

/**
 * エピソード一覧表示用のアダプタ。
 */
public class EpisodeListAdapter extends ArrayAdapter<EpisodeListItem> {
    /** 選択されている項目のindex。 */
    public int selectedPosition = -1;

    /** 選択されている項目のview。 */
    public EpisodeListItemView selectedView = null;

    /** 項目用viewを生成するのに使う{@link LayoutInflater}のインスタンス。 */
    public LayoutInflater inflater;
    /** 項目用viewのレイアウト。 */
    public int itemLayoutResource;
    /** 表紙画像を表示したImageViewの一覧。 */
    public List<ImageView> coverImages;

    /**
     * コンストラクタ。
     * @param context コンテキスト情報
     * @param itemLayoutResource 項目用viewのレイアウト
     * @param objects 表示のもととなるリストデータ
     */
    public EpisodeListAdapter(Context context,
            int itemLayoutResource,
            List<EpisodeListItem> objects) {
        super(context, itemLayoutResource, objects);
        inflater =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutResource = itemLayoutResource;
        coverImages = new ArrayList<ImageView>();
    }

    /**
     * リストをクリアする。<br>
     * あわせて各ImageViewの表紙画像を削除する。
     */
    @Override
    public void clear() {
        super.clear();
        // A recycled row is added again on each bind, so the same view can appear several times.
        // Every entry has its drawable set to null, and the list is then emptied so later binds
        // start a fresh list.
        for (ImageView imageView : coverImages) {
            imageView.setImageDrawable(null);
        }
        coverImages.clear();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // 行のviewを取得
        EpisodeListItemView itemView;
        // The casts require the root view of itemLayoutResource to be an EpisodeListItemView.
        if (convertView == null) {
            // 新規作成
            itemView = (EpisodeListItemView)inflater.inflate(itemLayoutResource, null);
        } else {
            itemView = (EpisodeListItemView)convertView;
        }

        // adapterからこのindexに対するデータを読み込む
        EpisodeListItem item = getItem(position);
        // selectedPosition starts at -1, which matches no position. Until it is set, every row
        // gets the default background and, where it has data, an unchecked box.
        boolean isCurrentlySelected = (position == selectedPosition);

        // 行のviewに設定する
        if (item != null) {
            itemView.volumeView.setText(item.volume);
            itemView.introView.setText(item.intro);
            itemView.coverImageView.setAnimationEnabled(true);
            itemView.coverImageView.contentsItem = item.contentsItem;
            itemView.coverImageView.loadCover();
            itemView.setChecked(isCurrentlySelected);
            // Added on every bind, including rebinds of a recycled view, so clear() can reach all
            // covers shown so far.
            coverImages.add(itemView.coverImageView);
        }

        // The background is set even when item is null, so a recycled row never keeps a stale
        // selection colour. selectedView changes only when the selected row is bound.
        if (isCurrentlySelected) {
            selectedView = itemView;
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.list_selected));
        } else {
            itemView.setBackgroundColor(itemView.getContext().getResources().getColor(R.color.default_background));
        }
        return itemView;
    }
}
