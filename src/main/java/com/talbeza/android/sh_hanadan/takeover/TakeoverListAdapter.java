/*
 * Supplies the rows of the takeover code list, each showing an entry's title and its date
 * formatted with dateFormat. The owning activity assigns items directly and then attaches the
 * adapter. getCount and getItem treat a null list as empty and an out-of-range position as a null
 * item. getView inflates layoutResId only for a new view and caches its two text views in a
 * TakeoverViewHolder stored as the view's tag.
 */
package com.talbeza.android.sh_hanadan.takeover;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.takeover.model.TakeoverInfoData;

import java.text.SimpleDateFormat;
import java.util.List;

public final class TakeoverListAdapter extends BaseAdapter {

    /**
     * Assigned directly by the activity before setAdapter. A null list makes the adapter report
     * zero rows.
     */
    public List<TakeoverInfoData> items;

    public final LayoutInflater inflater;
    public final int layoutResId;
    public SimpleDateFormat dateFormat;

    /**
     * ViewHolderパターンの実装。
     */
    public static class TakeoverViewHolder {
        public TextView modelName;
        public TextView eventDate;
    }

    /**
     * ListAdapterのコンストラクタ
     */
    public TakeoverListAdapter(Context context, int rid){
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.layoutResId = rid;
        // Month and day use single-letter fields, so they print without zero padding, while hours
        // and minutes always take two digits.
        dateFormat = new SimpleDateFormat("y/M/d HH:mm 更新");
    }

    /**
     * BaseAdapterのメソッド。（表示させるアイテムの数を返却する）
     */
    @Override
    public int getCount() {
        return (items != null ? items.size() : 0);
    }

    /**
     * BaseAdapterのメソッド。（表示されたアイテムのオブジェクトを取得）
     */
    @Override
    public Object getItem(int i) {
        if (items == null || i < 0 || i >= items.size()) {
            return null;
        }
        return items.get(i);
    }

    /**
     * BaseAdapterのメソッド。（表示されたアイテムのIDを取得）
     */
    @Override
    public long getItemId(int i) {
        // The row position doubles as its id.
        return i;
    }

    /**
     * BaseAdapterのメソッド。（表示させるアイテムのViewを生成する）
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TakeoverViewHolder holder;

        // 新規表示の場合・・・
        if (convertView == null) {
            // Because the parent is null, the layout_ attributes on the row's root element in the
            // XML are not applied.
            convertView = inflater.inflate(layoutResId, null);

            // 宣言したListView要素をHolderに保持(書き込み)
            holder = new TakeoverViewHolder();
            holder.modelName = convertView.findViewById(R.id.takeover_code_model_name);
            holder.eventDate = convertView.findViewById(R.id.takeover_code_event_date);

            // The holder is kept as the tag so that a recycled convertView skips the findViewById
            // lookups.
            convertView.setTag(holder);
        } else {
            // 一度表示したものはキャッシュを再利用
            holder = (TakeoverViewHolder)convertView.getTag();
        }

        // positionの指定されたアイテムを取得する
        TakeoverInfoData item = (TakeoverInfoData)this.getItem(position);

        // アイテムから各要素をvalueに読み込む
        String modelName = null;
        String eventDate = null;

        // アイテムが存在する場合は、値を取得してセットする
        if (item != null) {
            modelName = item.title;
            eventDate = dateFormat.format(item.getDate());

            holder.modelName.setText(modelName);
            holder.eventDate.setText(eventDate);
        }

        return convertView;
    }
}
