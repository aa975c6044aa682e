/*
 * Binds my-page entries to the cells of a grid and handles clicks on them. getView reuses cells
 * and fills in each cell's title, icon and capped badge. The public signedIn flag is read both
 * there and in the click path: when it is false, the entry titled with the mypage_signing_label
 * string is greyed out and ignores clicks. GridViewItemClickListener must be attached to the
 * GridView by the caller. It passes START_ACTIVITY items to onGridViewItemClick, which builds an
 * explicit intent from targetClass and extras, or an ACTION_VIEW intent from the "data" extra, and
 * starts it. Items are usually built by MyPageXmlParser.
 */
package com.talbeza.android.sh_hanadan.mypage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;
import com.talbeza.android.sh_hanadan.preference.SettingWebViewActivity;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyPageGridViewAdapter extends ArrayAdapter<MyPageGridViewAdapter.MyPageGridViewItemData> {

    /**
     * Zero is the starting resource id in the URL branch; only ids above zero are looked up, so
     * zero means no string resource.
     */
    public static final int DEFAULT_POSITION = 0;

    /**
     * Read on every getView and every click, so the grid must be redrawn after a change for the
     * sign-in cell's look to match.
     */
    public boolean signedIn = true;

    public LayoutInflater inflater;

    public Context context;
    /**
     * The inflated layout must contain all four child ids used in getView, which are used without
     * null checks.
     */
    public int itemLayoutId;

    // コンストラクタ
    public MyPageGridViewAdapter(Context context, int layoutId, List<MyPageGridViewItemData> data) {
        // Passes 0 as the layout because getView inflates itemLayoutId itself and never calls the
        // superclass getView.
        super(context, 0, data);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.itemLayoutId = layoutId;
    }

    /**
     * A recycled convertView still shows the previous item, so every property is set again,
     * including visibility and colours.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ItemViewHolder holder;

        if (view == null) {
            view = inflater.inflate(itemLayoutId, parent,	false);
            holder = new ItemViewHolder();
            holder.titleView =
                (TextView)view.findViewById(R.id.item_text_view);
            holder.iconView =
                (ImageView)view.findViewById(R.id.item_icon_view);
            holder.badgeView =
                    (TextView)view.findViewById(R.id.item_badge_view);
            holder.plusIconView =
                    (ImageView)view.findViewById(R.id.item_plus_icon_view);
            // Captured at inflation, before any greying, so the original colours can be restored
            // when the cell is reused.
            holder.defaultTextColors = holder.titleView.getTextColors();
            view.setTag(holder); // holderインスタンスをviewにタグ付けして保存
        } else {
            holder = (ItemViewHolder)view.getTag();
        }

        MyPageGridViewItemData itemData = (MyPageGridViewItemData)getItem(position);
        holder.titleView.setText(itemData.title);
        holder.iconView.setImageResource(itemData.iconResId);
        int badgeCount = itemData.badgeCount;
        // Example: 150 shows "99" plus the plus icon, 5 shows "5" alone, and 0 or the default of
        // -1 hides both.
        if (badgeCount > 99) {
            holder.badgeView.setText(String.valueOf(99));
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.plusIconView.setVisibility(View.VISIBLE);
        } else if(badgeCount > 0) {
            holder.badgeView.setText(String.valueOf(badgeCount));
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.plusIconView.setVisibility(View.INVISIBLE);
        } else {
            holder.badgeView.setVisibility(View.INVISIBLE);
            holder.plusIconView.setVisibility(View.INVISIBLE);
        }

        // Checked after setText, so a null or empty title hides the cell entirely.
        if (holder.titleView.length() == 0) {
            view.setVisibility(View.GONE);
            view.setMinimumHeight(context.getResources().getDimensionPixelSize(R.dimen.mypage_gridview_min_height));
        } else {
            view.setVisibility(View.VISIBLE);
        }

        // 未サインイン時はサインイン項目をグレー表示にする
        String title = itemData.title;
        // Reset first so that a cell that last showed the greyed sign-in entry does not leave
        // other items looking disabled.
        holder.iconView.clearColorFilter();
        holder.titleView.setTextColor(holder.defaultTextColors);
        // The sign-in entry is recognised only by its title, using the same test that
        // onGridViewItemClick uses to block clicks.
        if(title != null &&
                title.equals(context.getString(R.string.mypage_signing_label))) {
            if (!signedIn) {
                int lightColor = 0xffcccccc;
                // Multiplies each icon colour channel by the matching channel of lightColor and
                // adds zero, which dims the icon.
                holder.iconView.setColorFilter(new LightingColorFilter(lightColor, 0));
                holder.titleView.setTextColor(context.getResources().getColor(R.color.darkgray));
            }
        }

        return view;
    }


    /**
     * One instance is kept in each cell's tag, so child lookups happen once per inflation.
     */
    public class ItemViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public TextView badgeView;
        public ImageView plusIconView;
        public ColorStateList defaultTextColors;
    }


    /**
     * Only START_ACTIVITY items act here; CATEGORY, INITIALIZE_PREFERENCE, SHOW_VERSION and NONE
     * items are ignored on click.
     */
    public class GridViewItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
            // The cast assumes the listener is attached to a GridView.
            GridView gridView = (GridView)adapterView;
            MyPageGridViewItemData data = (MyPageGridViewItemData)gridView.getItemAtPosition(position);
            switch(data.type) {
                case START_ACTIVITY:
                    // マイページのgridview内のアイテムがクリックされた時の処理
                    MyPageGridViewAdapter adapter = MyPageGridViewAdapter.this;
                    adapter.onGridViewItemClick(data);
                    break;
                case NONE:
                default:
                    return;
            }
        }
    }

    /**
     * マイページのgridview内のアイテムがクリックされた時の処理.
     */
    private void onGridViewItemClick(MyPageGridViewItemData data) {
        // Builds an explicit intent when targetClass is set, otherwise a view intent for a URL,
        // then starts it.
        Intent intent = new Intent();
        Set<String> keySet;
        Map<String, Object> map = data.extras;

        // このアイテムがサインイン項目ならtrue
        String title = data.title;
        boolean activateDependingOnSignInState =
                title != null &&
                title.equals(context.getString(R.string.mypage_signing_label));

        // 未サインイン時はサインイン項目を押させない
        if(activateDependingOnSignInState) {
            if (!signedIn) {
                return;
            }
        }

        // startActivityの処理をインテントをつくってから実行
        if (data.targetClass != null) {
            // targetClass指定があるときの処理
            intent.setClass(context, data.targetClass);
            // Each extra is copied by its runtime type, and other types are skipped. Every String
            // extra also sets the data URI and useExtInterface, so with several String entries the
            // data URI is the last one in map iteration order.
            if (map != null) {
                keySet = map.keySet();
                for (String key : keySet) {
                    if (map.get(key) instanceof String){
                        String value = (String)map.get(key);
                        intent.putExtra(key, value);
                        intent.setData(Uri.parse(value));
                        intent.putExtra("useExtInterface", true);
                    } else if (map.get(key) instanceof Integer) {
                        intent.putExtra(key, (Integer) map.get(key));
                    } else if (map.get(key) instanceof Boolean) {
                        intent.putExtra(key, (Boolean) map.get(key));
                    } else if (map.get(key) instanceof DailyEpisodeSelectActivity.FragmentKind) {
                        intent.putExtra(key, (DailyEpisodeSelectActivity.FragmentKind) map.get(key));
                    }
                }
            }
        } else {
            // 外部URL指定があるときの処理
            int res = DEFAULT_POSITION;
            Set<String> keys;
            if(map!=null) {
                keys = map.keySet();
                if(keys.contains("data")) {
                    // A literal data attribute is the URL itself; a resource reference is the id
                    // of the URL's string.
                    String url = map.get("data") instanceof String ? (String)map.get("data") : null;
                    if(url == null) {
                        // Unboxes the Integer id that the parser stores for a resource-reference
                        // data attribute.
                        res = (int)map.get("data");
                    }
                    // Example: a string-resource id resolves to that string's text as the URL,
                    // while a literal leaves res at 0 and keeps the literal.
                    if(res > 0) {
                        url = context.getString(res);
                    }
                    if(url != null) {
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                    }
                }
            }
        }

        // The transition override must follow startActivity. It applies only when the explicit
        // target is SettingWebViewActivity, and then context must be an Activity.
        context.startActivity(intent);

        // 設定画面（WebのhtmlをWebViewに表示）でスライドインさせる
        if((intent.getComponent() != null) &&
                SettingWebViewActivity.class.getName().equals(intent.getComponent().getClassName())) {
            ((Activity)context).overridePendingTransition(R.anim.webview_open_animation, R.anim.webview_stay_animation);
        }
    }

    /**
     * マイページのリストアイテム(MyPageGridViewItemData)を格納するデータクラス.
     */
    public static class MyPageGridViewItemData {
        public ItemType type;
        public int iconResId;
        public String title;
        /**
         * Null sends a click to the URL branch instead.
         */
        public Class<?> targetClass;
        public Map<String, Object> extras;
        /**
         * Defaults to -1 from the constructor, which getView shows as no badge.
         */
        public int badgeCount;

        public MyPageGridViewItemData(ItemType type, String title, Class<?> targetClass,
                                      Map<String, Object> extras, int iconResId) {
            this.type = type;
            this.iconResId = iconResId;
            this.badgeCount = -1;
            this.title = title;
            this.targetClass = targetClass;
            this.extras = extras;
        }
    }

    /**
     * マイページのgridview内のアイテムがクリックされた時のタイプを表す定数.
     */
    public enum ItemType {
        /**
         * 何もしない
         */
        NONE,
        /**
         * startActivityを行う
         */
        START_ACTIVITY,
        /**
         * 設定値を初期化
         */
        INITIALIZE_PREFERENCE,
        /**
         * バージョンの表示
         */
        SHOW_VERSION,
        /**
         * カテゴリー
         */
        CATEGORY,
    }
}
