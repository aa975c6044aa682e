/*
 * Menu screen showing the coin balances (or refund details when the account is refundable), a grid
 * of menu items read from an XML resource, an unread-news badge and the app version. onCreate
 * registers an RSS observer, starts an RSS reload when online, builds the views and registers a
 * close broadcast receiver; onDestroy removes the observer and the receiver. onResume first shows
 * the cached CoinInfo, then asks CoinManager for fresh data. That data arrives in
 * ShowCoinInfoListener and is rendered the same way. Both paths can set gridAdapter.signedIn to
 * false and redraw the grid, so initView must build gridAdapter and menuItems before either runs.
 */
package com.talbeza.android.sh_hanadan.mypage;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.RewardInfo;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.news.RSSItemCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * メニュー画面(マイページ)です。<br>
 * コインに関しての情報と、メニューの一覧が表示されます。<br>
 */

public class MyPageActivity extends CustomActivity {
    /**
     * お知らせ用のRSSをチェックするための監視クラスです。<br>
     * 更新が通知されるたびに新着数の更新が行われます。<br>
     */
    public final Observer rssObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // Each notification from RSSItemCache recounts the unread items and redraws the news
            // badge.
            refreshNewsCount();
        }
    };
    /**
     * Filled once in initView from R.xml.mypage_item; refreshNewsCount later changes only the
     * badgeCount of the news entry.
     */
    public List<MyPageGridViewAdapter.MyPageGridViewItemData> menuItems;
    /**
     * Shared by onResume, refreshNewsCount and ShowCoinInfoListener, which set signedIn and call
     * notifyDataSetChanged on it.
     */
    public MyPageGridViewAdapter gridAdapter;

    /**
     * Holds the receiver registered in onCreate so that onDestroy can unregister it; it is set
     * back to null afterwards so it is never unregistered twice.
     */
    public BroadcastReceiver closeReceiver;

    //コイン情報読み込み中を表示するのに使用
    public ProgressBar coinLoadingProgress;

    @Override
    public void finish() {
        // The exit animation is applied to every close, whether from the close button, the
        // broadcast or the system.
        super.finish();
        // 閉じるときのアニメーションを設定する
        overridePendingTransition(0, R.anim.mypage_close_animation);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mypage_layout);

        // The observer is added before parsing starts, so the notification from this screen's own
        // reload reaches refreshNewsCount.
        RSSItemCache.addObserver(rssObserver);

        // When offline, no reload is started and the badge shows whatever unread count is already
        // cached.
        if(!MGConnectionManager.isOffline()) {
            RSSItemCache.startParse(((PBApplication) getApplication()).getDid(), this);  //マイページ開く度に読み込み
        }

        final CoinManager coinManager = ((PBApplication) getApplication()).getCoinManager();

        initView(coinManager);

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any sender of this action closes the screen, and finish() still plays the close
                // animation.
                if (intent.getAction().equals("ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE")) {
                    finish();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_CLOSE_MY_PAGE_WITH_DAILY_EPISODE_CHANGE");

        registerReceiver(receiver, filter);
        closeReceiver = receiver; // onDestroy()でUnregisterするためクラス変数に保持

        // マイページ画面表示を送信
        AnalyticsConfig.action.trackScreen("mypage");

        // Paired with unregisterActivity in onPause, which runs only once the screen is finishing.
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Balances addObserver from onCreate, so the cache no longer calls into this finished
        // activity.
        RSSItemCache.removeObserver(rssObserver);
        if (closeReceiver != null) {
            unregisterReceiver(closeReceiver);
            closeReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering only when isFinishing() is true keeps the registration across ordinary
        // pauses, such as opening the coin purchase screen.
        if (isFinishing()) ActivitySettingUtils.unregisterActivity(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // キャッシュされているコイン情報を表示する
        CoinManager coinManager = ((PBApplication)getApplication()).getCoinManager();
        if(coinManager != null) {
            CoinInfo coinInfo = coinManager.coinInfoCache.info;
            if (coinInfo != null) {
                // A refundable account shows the refund panel instead of the balances, and the
                // grid is switched to its signed-out state.
                if (!coinInfo.refundable) {
                    TextView totalTextView = findViewById(R.id.mypage_total_coin_value);
                    TextView paidTextView = findViewById(R.id.mypage_charged_coin_value);
                    TextView freeTextView = findViewById(R.id.mypage_bonus_coin_value);
                    totalTextView.setText(coinInfo.getGrandTotalText());
                    paidTextView.setText(coinInfo.getPayTotalText());
                    freeTextView.setText(coinInfo.getFreeTotalText());
                    // Only the paid and free values are resized to their text length; the total
                    // keeps the size set in the layout.
                    setCoinTextSize(paidTextView, coinInfo.getPayTotalText().length());
                    setCoinTextSize(freeTextView, coinInfo.getFreeTotalText().length());
                } else {
                    showRefundInfo(coinInfo);
                    gridAdapter.signedIn = false;
                }
            }
            // キャッシュの有無に関わらず、サーバーから読み込みを行う
            coinManager.getCoinInfo(new ShowCoinInfoListener(this));

            //コイン情報読み込み中を表示
            coinLoadingProgress = (ProgressBar) findViewById(R.id.coin_info_loading_progress);
            // ShowCoinInfoListener hides this again on a null result, on a failed result, or on a
            // successful non-refundable result.
            coinLoadingProgress.setVisibility(View.VISIBLE);

            // Redraws the grid so that a signedIn change made above takes effect.
            gridAdapter.notifyDataSetChanged();
        }

        // Recounts on each resume, which also covers news read on another screen.
        refreshNewsCount();
        //スクロール位置を先頭に戻す
        final ScrollView scrollView = findViewById(R.id.mypage_scroll_view);
        // The scroll is posted to run after the pending layout pass, so it is not undone once the
        // grid has measured its full height.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        });

    }

    /**
     * MyPageGridViewAdapterを生成して、画面を表示します。
     * @param coinManager コインの残高などを取得するためのCoinManagerの参照
     */
    private void initView(CoinManager coinManager) {
        // 閉じるボタン
        ImageButton closeView = findViewById(R.id.mypage_close_button);
        // The three listeners are static classes that hold the activity in a field, rather than
        // anonymous inner classes.
        closeView.setOnClickListener(new CloseClickListener(this));

        // コイン購入ボタン
        LinearLayout coinPurchaseView = findViewById(R.id.mypage_coin_purchase_button);
        coinPurchaseView.setOnClickListener(new CoinPurchaseClickListener(this));

        //広告ボタン
        LinearLayout saveCoinView = findViewById(R.id.mypage_save_coin_button);
        saveCoinView.setOnClickListener(new RewardWallClickListener(this, coinManager));

        // gridAdapterを生成
            menuItems = new ArrayList<>();

            Resources res = getResources();
            XmlResourceParser parser = null;
            try {
                // A missing resource is caught here, leaving parser null; the grid is then built
                // from an empty list.
                parser = res.getXml(R.xml.mypage_item);
            } catch (Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
            if (parser == null) {
                Log.e("PUBLIS", "MyPageXmlParser:parseXml fail to create adapter");
            } else {

                try {
                    int eventType;
                    // Every START_TAG event, the root element included, is handed to
                    // MyPageXmlParser, which decides which tags become entries in menuItems.
                    while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                        if (eventType == XmlPullParser.START_TAG) {
                            MyPageXmlParser.addMenuItemsToList(this, parser, menuItems);
                        }
                    }
                } catch (XmlPullParserException xppe) {
                    xppe.printStackTrace();
                    Log.e("PUBLIS", "MyPageXmlParser:parseXml catch XmlPullParserException : " + xppe.getMessage());
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    Log.e("PUBLIS", "MyPageXmlParser:parseXml catch IOException : " + ioe.getMessage());
                } finally {
                    // The parser is closed in the finally block on both success and failure. After
                    // a parse error, menuItems keeps whatever entries were added before it.
                    parser.close();
                }
            }

            // The adapter is created even when menuItems is empty, so gridAdapter is never null
            // once initView returns.
            gridAdapter = new MyPageGridViewAdapter(this, R.layout.mypage_gridview_item, menuItems);
            // Attach the adapter to a gridview.
            MyPageGridView gridView = findViewById(R.id.mypage_grid_view);
            gridView.setAdapter(gridAdapter);
            // The click listener is an inner class of the adapter, so each click sees the
            // adapter's current items.
            gridView.setOnItemClickListener(gridAdapter.new GridViewItemClickListener());

        // バージョン表記部分の初期化
        String version = null;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
            String verLabel = getResources().getString(R.string.mypage_version_label) + version;
            TextView versionView = findViewById(R.id.version_label);
            versionView.setText(verLabel);
        } catch (PackageManager.NameNotFoundException nnfe) { // ありえないが、万一PackageManagerからアプリIDなどのmetadataが取得できない場合。この場合は単にエラーログを出してバージョンラベルなど出さずに終了。
            String str = nnfe.getMessage();
            if (str == null) {
                str = "Not found GET_META_DATA";
            }
            Log.e("PUBLIS", "MyPageActivity::" + str);
        }
    }

    /**
     * Finds the first menu item whose displayed title equals the localized news label and sets its
     * badge to the unread count. If the label and the XML title differ, no badge is set, but the
     * grid is still redrawn.
     */
    public final void refreshNewsCount() {
        // Refresh count for unread news articles.
        int count = RSSItemCache.getUnreadCount();
        for (MyPageGridViewAdapter.MyPageGridViewItemData item : menuItems) {
            if (getString(R.string.mypage_news_label).equals(item.title)) {
                item.badgeCount = count;
                break;
            }
        }
        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses a size from the text length. Below 7 characters the normal size is used, 7 to 8 the
     * small size, and 9 to 10 the smaller one; for example, a 9-character value gets
     * mypage_coin_value_text_size_more_small. At 11 or more characters nothing is set, so the view
     * keeps its previous size.
     */
    public final void setCoinTextSize(TextView coinTextView, int coinLength) {
        // コイン数の桁数が増えると小さくなっていく
        if (coinLength < 7){
            coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mypage_coin_value_text_size));
        } else if (coinLength < 9){
            coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mypage_coin_value_text_size_small));
        } else if (coinLength < 11){
            coinTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.mypage_coin_value_text_size_more_small));
        }
    }

    /**
     * 払い戻し情報を表示します。払い戻しが必要な場合、払い戻しボタンと払い戻し情報の一覧を表示します。<br>
     *
     * 構造：メニュートップ画面 - 払い戻し情報
     * 　　　mypage_info_defaultが非表示、mypage_info_refundが表示になったところに表示されます。<br>
     *
     * <h3>各アイデンティティの説明</h3>
     *
     *  ビュー                      | ID                             | 役割
     * -----------------------------|--------------------------------|------------------------------------------------------------------------------------------
     *  払い戻し情報エリア          | mypage_info_refund             | 払い戻しに対する「情報」「ボタン」の一式。
     *  払い戻し状態説明テキスト    | mypage_info_refund_text        | お客様が払い戻しが可能かどうかを説明する文章。
     *  払い戻し情報一覧エリア      | mypage_info_refund_list_parent | 払い戻し情報の一覧を囲むためのビューです。必要数をmypage_refund_listにて追加します。
     *  払い戻し情報一覧            | mypage_refund_list             | 払い戻し情報の一覧を表示するためのリストです。払い戻し可能な場合のみ表示します。
     *  払い戻しボタン              | mypage_refund_button           | 払い戻しについての説明ページを開くボタンです。払い戻し可能な場合のみ表示します。
     */
    public final void showRefundInfo(CoinInfo coinInfo) {
        //通常情報を非表示として、払い戻し情報をオープンする
        ((LinearLayout) findViewById(R.id.mypage_info_default)).setVisibility(View.GONE);
        ((LinearLayout) findViewById(R.id.mypage_info_refund)).setVisibility(View.VISIBLE);

        //テキストによる状態説明
        TextView explainRefundStatus = findViewById(R.id.mypage_info_refund_text);

        //払い戻しIDの一覧
        LinearLayout refundIdList = findViewById(R.id.mypage_info_refund_list_parent);

        //払い戻しボタン
        TextView buttonRefund = findViewById(R.id.mypage_refund_button);

        // With one refund the singular text is shown, with two or more the plural text; an empty
        // list shows the "none" text and hides the list area.
        if(coinInfo.refunds.size() > 0) {
            //払い戻しが必要な場合
            refundIdList.setVisibility(View.VISIBLE);

            if(coinInfo.refunds.size() > 1) {
                explainRefundStatus.setText(R.string.mypage_info_some_refund_text);
            } else {
                explainRefundStatus.setText(R.string.mypage_info_one_refund_text);
            }

            LinearLayout refundList = findViewById(R.id.mypage_refund_list);
            // Both onResume and ShowCoinInfoListener call this method, so old rows are removed
            // first and rows are not added twice.
            refundList.removeAllViews();
            for(CoinInfo.RefundInfo refundInfo : coinInfo.refunds) {
                View itemView = getLayoutInflater().inflate(R.layout.mypage_info_refund_list_item, null);
                refundList.addView(itemView);
                final TextView idView = itemView.findViewById(R.id.id_refunded);
                final TextView chakraView = itemView.findViewById(R.id.chakra_refunded);
                idView.setText(refundInfo.refundId);
                chakraView.setText(String.valueOf(refundInfo.amount));
                ((LinearLayout) itemView.findViewById(R.id.id_refunded_layout)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("", (String) idView.getText());
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(
                                MyPageActivity.this.getApplicationContext(),
                                R.string.setting_takeover_copied_on_clip_board,
                                Toast.LENGTH_SHORT
                        ).show();
                    }
                });
            }
            buttonRefund.setVisibility(View.VISIBLE);
            buttonRefund.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The explanation page opens through an ACTION_VIEW intent, so it is handled
                    // by whatever app takes that address, not by an in-app web screen.
                    Uri aboutRefundUri = Uri.parse(MyPageActivity.this.getResources().getString(R.string.about_refund_url));
                    Intent aboutRefundIntent = new Intent(Intent.ACTION_VIEW, aboutRefundUri);
                    MyPageActivity.this.startActivity(aboutRefundIntent);
                }
            });
        } else {
            //払い戻しがない場合
            explainRefundStatus.setText(R.string.mypage_info_none_refund_text);
            refundIdList.setVisibility(View.GONE);
        }
    }

    /**
     * サーバーから取得したコイン情報をマイページに表示するリスナーです。
     */
    public static class ShowCoinInfoListener implements CoinManager.GetCoinInfoListener {
        /**
         * Holds the activity directly and calls findViewById on it when the result arrives.
         */
        public final MyPageActivity activity;

        public ShowCoinInfoListener(MyPageActivity activity){
            this.activity=activity;
        }

        @Override
        public void onCoinInfo(CoinManager.CoinManagerResponse getCoinInfoResponse, CoinInfo coinInfo) {
            // On a null response or null info, only the loading indicator is hidden; the grid is
            // not redrawn and the cached values stay on screen.
            if (getCoinInfoResponse == null || coinInfo == null) {
                Log.e("PUBLIS", "MyPageActivity::loadCoinInfo onGetCoinInfo null");
                activity.coinLoadingProgress.setVisibility(View.GONE);
                return;
            }
            // Success requires both RESULT_OK and code 0; any other combination only hides the
            // loading indicator.
            if (getCoinInfoResponse.result == CoinManager.CoinManagerResult.RESULT_OK && getCoinInfoResponse.code == 0){
                if (!coinInfo.refundable) {
                    TextView totalTextView = activity.findViewById(R.id.mypage_total_coin_value);
                    TextView paidTextView = activity.findViewById(R.id.mypage_charged_coin_value);
                    TextView freeTextView = activity.findViewById(R.id.mypage_bonus_coin_value);
                    totalTextView.setText(coinInfo.getGrandTotalText());
                    paidTextView.setText(coinInfo.getPayTotalText());
                    freeTextView.setText(coinInfo.getFreeTotalText());
                    int payTotalTextLength = coinInfo.getPayTotalText().length();
                    activity.setCoinTextSize(paidTextView, payTotalTextLength);
                    int freeTotalTextLength = coinInfo.getFreeTotalText().length();
                    activity.setCoinTextSize(freeTextView, freeTotalTextLength);
                    activity.coinLoadingProgress.setVisibility(View.GONE);
                } else {
                    activity.showRefundInfo(coinInfo);
                    // Same as in onResume: a refundable account puts the grid in its signed-out
                    // state.
                    activity.gridAdapter.signedIn = false;
                }
            } else {
                activity.coinLoadingProgress.setVisibility(View.GONE);
            }
            // Reached on every non-null result, so the grid picks up any signedIn change.
            activity.gridAdapter.notifyDataSetChanged();
        }
    }

    public static class CloseClickListener implements View.OnClickListener {
        public final MyPageActivity activity;

        public CloseClickListener(MyPageActivity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // ボタンがクリックされたらこの画面を終了する
            activity.finish();
        }
    }

    public static class CoinPurchaseClickListener implements View.OnClickListener {
        public final MyPageActivity activity;

        public CoinPurchaseClickListener(MyPageActivity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(activity, CoinPurchaseActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Requests reward info from the server on each click and opens the reward wall built from it.
     */
    public static class RewardWallClickListener implements View.OnClickListener {
        public final MyPageActivity activity;
        public final CoinManager coinManager;

        public RewardWallClickListener(MyPageActivity activity, CoinManager coinManager){
            this.activity=activity;
            this.coinManager=coinManager;
        }

        @Override
        public void onClick(View view) {
            coinManager.requestRewardInfo(new CoinManager.GetRewardInfoListener() {
                @Override
                public void onRewardInfo(CoinManager.CoinManagerResponse response, RewardInfo rewardInfo) {
                    // Any result other than RESULT_OK, or a null rewardInfo, only logs, so the
                    // click does nothing visible.
                    if (response.result == CoinManager.CoinManagerResult.RESULT_OK && rewardInfo != null) {
                        final String wallUrl = rewardInfo.getAd().getCaReward().getSuperwallUrl();
                        if (wallUrl == null || wallUrl.isEmpty()) {
                            Log.e("PUBLIS", "MyPageActivity::getRewardInfoFromServerIfNecessary() wallUrl is null.");
                        } else {
                            //サーバーから取得したパラメータを付加してURLを作成する
                            final String targetUrl = Uri.parse(wallUrl).buildUpon()
                                    .appendQueryParameter("user_id", rewardInfo.getAd().getCaReward().getUserId())
                                    .appendQueryParameter("crypt", rewardInfo.getAd().getCaReward().getHashedUserId())
                                    .appendQueryParameter("dpid", rewardInfo.message).build().toString();
                            coinManager.startRewardActivity(targetUrl,activity,"cawise");
                        }
                    } else {
                        Log.e("PUBLIS", "MyPageActivity::initView. onGetRewardInfo() response.getCoinManagerResult() != RESULT_OK");
                    }
                }
            });
        }
    }
}
