/*
 * A frame view for one day of the login bonus: a coin icon and a day label, inflated from a layout
 * and added as this view's child. Every constructor inflates the layout. settingLoginDay then
 * picks the icon and label for a zero-based day index and marks the icon selected when that day's
 * login is complete. Indexes 9 and above share the tenth-day appearance.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;

/**
 * コイン で ログインボーナス イベント に コイン 獲得時のView
 */
public class LoginBonusEventCoinView extends FrameLayout {

    /** イベントコインのアイコンとテキスト */
    public TextView loginDayLabel;
    /**
     * Both public fields are filled by initViews. Either may be null if the layout lacks its id,
     * which settingLoginDay checks for.
     */
    public View loginEventCoinIcon;

    /**
     * All three constructors finish by calling initViews, so the child views exist once
     * construction returns.
     */
    public LoginBonusEventCoinView(Context context) {
        super(context);
        initViews(context);
    }

    public LoginBonusEventCoinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public LoginBonusEventCoinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    /**
     * 各ビューの初期化
     */
    public final void initViews(Context context) {
        // Layout部品からViewを取得
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent means the layout root's own layout_ attributes are not
        // applied. addView then gives it this FrameLayout's default layout parameters.
        View view = li.inflate(R.layout.login_bonus_event_coin_view, null);
        View loginEventCoinIcon = view.findViewById(R.id.login_event_coin_icon_for_bonus_coin);
        TextView loginDayLabel = view.findViewById(R.id.login_day_label);

        // フィールド変数に設定する
        this.loginEventCoinIcon = loginEventCoinIcon;
        this.loginDayLabel = loginDayLabel;
        addView(view);
    }

    /**
     * ログイン日付による表示変更設定。
     * 10日目以降は同じ表示にする
     * @param index 0始まり
     * @param isCompleate この日付のログインが完了済みであることを示す
     */
    public void settingLoginDay(final int index, final boolean isCompleate) {
        // ログイン日カウント
        if (index < 0) {
            // A negative index returns early and leaves the icon and label unchanged.
            return;
        }

        // 変更部分の変数を宣言
        String labelStr;
        int iconId;
        // ログイン日付に応じて分岐
        switch (index) {
            // Each case maps index n to icon n+1 and to the label formatted with day n+1; for
            // example, index 4 shows the fifth icon and day 5.
            case 0:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_1;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 1);
                break;
            case 1:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_2;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 2);
                break;
            case 2:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_3;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 3);
                break;
            case 3:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_4;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 4);
                break;
            case 4:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_5;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 5);
                break;
            case 5:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_6;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 6);
                break;
            case 6:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_7;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 7);
                break;
            case 7:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_8;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 8);
                break;
            case 8:
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_9;
                labelStr = getContext().getString(R.string.events_coin_login_day_label, 9);
                break;
            default:
                // Index 9 and above share the tenth icon and a separate label string that takes no
                // day number.
                iconId = R.drawable.selector_login_event_coin_for_bonus_coin_10;
                labelStr = getContext().getString(R.string.events_coin_login_day_label_10_days_after);
                break;
        }

        // 背景とセレクタを設定
        if (loginEventCoinIcon != null) {
            loginEventCoinIcon.setBackgroundResource(iconId);
            // The selected state follows isCompleate, so a selector background can switch between
            // its completed and pending looks.
            loginEventCoinIcon.setSelected(isCompleate);
        }

        // 文字を設定
        if (loginDayLabel != null) {
            // The label is set independently of the icon, so either view can be absent without
            // affecting the other.
            loginDayLabel.setText(labelStr);
        }
    }
}
