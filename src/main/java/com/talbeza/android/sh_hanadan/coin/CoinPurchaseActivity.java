/*
 * Coin purchase screen: builds a list with a header and a footer, fetches store coin products on a
 * low-priority background thread, and posts the result to a Handler. That posted code shows a
 * spinner, an error text, an empty-result text or the product list. The list holds one reward row
 * followed by one row per product. Each row reports status changes back through
 * onItemStatusChanged, which turns off the adapter's buttons while a purchase or reward offer is
 * running. If network auth is still in progress, loading waits for a connected notification from
 * the application's NetworkConnection. Logged-out users may also get a login prompt on every third
 * opening.
 */
package com.talbeza.android.sh_hanadan.coin;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.DefaultWebActivity;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseListItem.CoinPurchaseListItemStatus;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.CoinManagerFetchStoreCoinProductsRunnable;
import com.talbeza.android.sh_hanadan.common.CoinManagerStoreCoinProductSkuDetailsListener;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.RewardInfo;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingSkuDetail;
import com.talbeza.android.sh_hanadan.preference.AccountAuthActivity;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

// コインの購入を指定する画面
public class CoinPurchaseActivity extends CustomActivity implements CoinPurchaseListItem.OnListItemListener {
    // ログ表示用のタグ
    private static final String TAG = "PUBLIS";

    // 主にUI系処理の為スレッド処理を行う際に使用する
    public static final Handler mainHandler = new Handler();

    public ListView listView = null;
    public CoinPurchaseListAdapter adapter = null;
    public CustomProgressBarLayout progressLayout = null;
    /**
     * Shown when the fetch succeeds but returns no products, while productErrorText is shown when
     * there is no network or the fetch fails.
     */
    public TextView noProductErrorText;
    public TextView productErrorText;

    // NetworkConnection：ネットワークの通信状態を管理する
    public NetworkConnection networkConnection3 = null;
    // ログイン促進ダイアログの表示確認用アカウントマネージャー
    public MGAccountManager accountManager = null;

    // ログイン促進めダイアログのViewのリスナー
    public MGDialogManager.TripleBtnAlertDlgListenerWithCancel loginDialogListener;
    {
        // Built in an instance initializer, so it exists before onCreate. Its callbacks read
        // fields such as databaseManager only when a button is tapped, after initView has set
        // them.
        loginDialogListener = new MGDialogManager.TripleBtnAlertDlgListenerWithCancel() {

            @Override
            public void onPositive() {
                // ログイン
                try {
                    Intent intent = new Intent(CoinPurchaseActivity.this, AccountAuthActivity.class);
                    intent.putExtra("intentextra_start_scene", "com-access-signin");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // A missing sign-in activity is only printed, so the tap has no visible
                    // effect.
                    e.printStackTrace();
                }
            }

            @Override
            public void onNeutral() {
                // 何もしない
            }

            @Override
            public void onNegative() {
                // 次からのログイン勧誘を抑制
                MGDatabaseManager databaseManager = CoinPurchaseActivity.this.databaseManager;
                // If databaseManager is still null, the refusal is not stored and the prompt can
                // appear again later.
                if (databaseManager == null) {
                    return;
                }
                // Stored as the string "true". initView reads it back with Boolean.parseBoolean,
                // so a missing key (null) or any other text counts as not refused.
                databaseManager.savePreferenceString("DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED", Boolean.toString(true));
            }

            @Override
            public void onCancel() {
                // 何もしない
            }
        };
    }

    public MGDatabaseManager databaseManager;
    public CoinManager coinManager;
    public Observer networkObserver2 = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            // The cast assumes every notification from this Observable carries an
            // ObserverNotificationInfo.
            ObserverNotificationInfo observerNotificationInfo = (ObserverNotificationInfo)data;
            if (observerNotificationInfo.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                if (observerNotificationInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    // The observer removes itself before loading, so a later connected
                    // notification does not start a second fetch. It is registered only in
                    // initView, and only while auth is in progress.
                    networkConnection3.deleteObserver(this);
                    loadCoinProducts();
                }
            }
        }
    };

    // Androidのライフサイクルイベント
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initView();

        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (networkConnection3 != null) {
            // The NetworkConnection comes from the Application and outlives this activity, so the
            // observer must be removed to stop callbacks into a destroyed screen.
            networkConnection3.deleteObserver(networkObserver2);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // ネットワーク管理一時停止
        if (networkConnection3 != null) {
            networkConnection3.pauseSync();
        }

        // Unregisters only when the activity is really finishing, not on an ordinary pause. This
        // pairs with registerActivity in onCreate.
        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // ネットワーク管理再開
        if (networkConnection3 != null) {
            networkConnection3.resumeSync();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // ネットワーク再開
        if (networkConnection3 != null) {
            networkConnection3.unblock();
        }
    }

    @Override
    public void closeActivity() {
        // 処理なし
    }

    // 画面初期表示
    public final void initView() {
        setContentView(R.layout.coin_purchase_view);

        PBApplication application = (PBApplication)getApplication();
        // The managers are taken from the Application here, before any code below or any listener
        // uses them.
        databaseManager = application.getMGDatabaseManager();
        coinManager = application.getCoinManager();
        accountManager = application.getMGAccountManager();

        // networkConnection3 is dereferenced further down in this method without a null check, so
        // the application must return an instance.
        networkConnection3 = application.getNetworkConnection();

        listView = (ListView)findViewById(R.id.coin_purchase_list);
        adapter = new CoinPurchaseListAdapter(this, R.layout.coin_purchase_listitem);
        progressLayout = (CustomProgressBarLayout)findViewById(R.id.coin_purchase_progress);
        noProductErrorText = (TextView)findViewById(R.id.purchase_coin_no_product_error_text);
        productErrorText = (TextView)findViewById(R.id.purchase_coin_product_get_err_text);

        LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.coin_purchase_list_header, null);
        TextView dlgLink = (TextView)header.findViewById(R.id.coin_purchase_dlg_link);
        if (dlgLink != null) {
            dlgLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openWebPage(CoinPurchaseActivity.this, getString(R.string.coin_purchase_url_about_coin));
                }
            });
        }

        Intent intent = getIntent();
        // The extra defaults to false, so callers that don't set it get the coin-lack banner
        // hidden.
        boolean showCoinLackMessage = intent.getBooleanExtra("KEY_SHOW_COIN_LACK_MESSAGE", false);
        View coinLackMessage = header.findViewById(R.id.coin_lack_message);
        if (showCoinLackMessage) {
            coinLackMessage.setVisibility(View.VISIBLE);
        } else {
            coinLackMessage.setVisibility(View.GONE);
        }

        // The header and footer are added here, before loadCoinProducts calls setAdapter. Older
        // Android versions reject addHeaderView and addFooterView after an adapter is set.
        listView.addHeaderView(header);

        View footer = inflater.inflate(R.layout.coin_purchase_list_footer, null);
        listView.addFooterView(footer);
        ((Button)footer.findViewById(R.id.specified_commercial_transaction_law_btn)).setOnClickListener(aboutTradeClickListener);
        ((Button)footer.findViewById(R.id.fund_settlement_method_btn)).setOnClickListener(fundSettlementClickListener);

        ImageButton closeBtn = (ImageButton)findViewById(R.id.coin_purchase_close_icon);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The debug button is set up only when a CoinManager exists and the layout contains the
        // button. Otherwise its layout visibility is left as it is.
        CoinManager coinManager = this.coinManager;
        if (coinManager != null) {
            Button debugCoinDialogBtn = (Button)findViewById(R.id.debug_bonus_coin_dialog_btn);
            if (debugCoinDialogBtn != null) {
                // アプリがデバッグ可能な設定でビルドされているか
                boolean debuggable;
                try {
                    // Masks the package flags down to the FLAG_DEBUGGABLE bit. The comparison is
                    // true only when that bit is set, because then the masked value equals
                    // FLAG_DEBUGGABLE itself, and otherwise it is 0.
                    debuggable = ApplicationInfo.FLAG_DEBUGGABLE == (getPackageManager()
                            .getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).applicationInfo.flags
                            & ApplicationInfo.FLAG_DEBUGGABLE);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "DebugCoinUtils::isDebuggable() fail to get ApplicationInfo");
                    // A failed package lookup counts as not debuggable, so the debug button is
                    // hidden.
                    debuggable = false;
                }
                if (debuggable) {
                    debugCoinDialogBtn.setOnClickListener(new DebugCoinDialogClickListener(this, coinManager));  // 対象: デバッグ環境のみ
                    debugCoinDialogBtn.setVisibility(View.VISIBLE);
                } else {
                    debugCoinDialogBtn.setVisibility(View.GONE);
                }
            }
        }

        // There are three outcomes. With no network, the error text shows and no fetch or retry is
        // started. With auth in progress, loading waits for networkObserver2. Otherwise products
        // load now.
        if (!networkConnection3.isNetworkAvailable(this)) {
            productErrorText.setVisibility(View.VISIBLE);
        } else {
            if (networkConnection3.authInProgress) {
                networkConnection3.addObserver(networkObserver2);
            } else {
                loadCoinProducts();
            }
        }

        // ログイン促進ダイアログの表示判定
        boolean showRecommendLoginDialog = false;
        // The login prompt is considered only when CoinConfig selects OPEN_PURCHASE_COIN_SCREEN.
        // Every other setting leaves showRecommendLoginDialog false.
        if (CoinConfig.recommendLoginDialogType == CoinConfig.ShowRecommendLoginDialogType.OPEN_PURCHASE_COIN_SCREEN) {
            if (accountManager != null && databaseManager != null && this.coinManager != null) {
                // 未ログインの場合、
                // 購入画面Close時のログイン勧誘拒否フラグを参照し
                // 勧誘しないと記録されていなければ勧誘ダイアログ表示
                if (accountManager.getSavedAccount() == null) {  // 未ログイン
                    // 3回につき1回ダイアログを表示
                    if (!Boolean.parseBoolean(databaseManager.getPreferences().getString("DATA_KEY_RECOMMEND_LOGIN_DIALOG_REFUSED", null))) {
                        // requestCount lives on the shared CoinManager, so it counts openings
                        // across activity instances. It grows only for logged-out users who
                        // haven't refused. The post-increment tests the old value: counts 0, 3 and
                        // 6 show the prompt, while 1, 2, 4 and 5 don't.
                        showRecommendLoginDialog = ((this.coinManager.requestCount++ % 3) == 0);
                    }
                } else {  // ログイン済み
                    showRecommendLoginDialog = false;
                }
            } else {
                Log.e(TAG, "CoinPurchaseActivity::needShowRecommendLoginDialog managers are not set");
            }
        }
        if (showRecommendLoginDialog) {
            // ログイン促進ダイアログ表示
            MGDialogManager.showTripleBtnAlertDialog(
                    CoinPurchaseActivity.this,
                    getString(R.string.coin_purchase_recommend_login),
                    getString(R.string.coin_purchase_recommend_login_go_to_login),  // [ログインする] ボタン
                    getString(R.string.coin_purchase_recommend_login_do_not_login), // [ログインしない] ボタン
                    getString(R.string.coin_purchase_recommend_login_do_not_show_later), // [今後表示しない] ボタン
                    true, true, loginDialogListener);
        }

        // コイン購入画面：表示解析ログ
        AnalyticsConfig.AnalyticsActionInterface analyticsAction = AnalyticsConfig.action;
        analyticsAction.trackScreen("coin_product");
        analyticsAction.setUserProperty("coin_product", "\u5546\u54c1\u4e00\u89a7");
    }

    // 購入開始時の処理を行う
    public final void onPurchaseStarted() {

    }

    // 商品情報ロード
    public final void loadCoinProducts() {
        // Resets the screen to a loading state, hiding the list and both error texts, so a
        // repeated load does not leave an earlier error visible.
        progressLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        noProductErrorText.setVisibility(View.GONE);
        productErrorText.setVisibility(View.GONE);


        CoinManager coinManager = this.coinManager;
        CoinManager.GetCoinProductInfoListener listener = new CoinManager.GetCoinProductInfoListener() {
            @Override
            public void onCoinProductInfo(final CoinManager.CoinManagerResponse result, final List<BillingSkuDetail> products) {
                // The fetch result is posted to mainHandler, so every view change below runs
                // through that Handler and not on the fetch thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The activity may be finishing by the time the result arrives. Its views
                        // are then left untouched.
                        if (isFinishing()) {
                            return;
                        }
                        progressLayout.setVisibility(View.GONE);
                        // Success needs both RESULT_OK and code 0. Any other combination shows the
                        // fetch error text.
                        if (result.result != CoinManager.CoinManagerResult.RESULT_OK || result.code != 0) {
                            productErrorText.setVisibility(View.VISIBLE);
                        } else {
                            if (products == null || products.isEmpty()) {
                                noProductErrorText.setVisibility(View.VISIBLE);
                            } else {
                                listView.setVisibility(View.VISIBLE);
                                // 商品情報を、ViewListのAdaptor経由で構築する
                                adapter.items = toCoinPurchaseListItem(products);
                                listView.setAdapter(adapter);
                            }
                        }
                    }
                });
            }
        };
        // 商品情報の取得は優先度の低いバックグラウンドスレッドで行う
        CoinManagerStoreCoinProductSkuDetailsListener fetcher = new CoinManagerStoreCoinProductSkuDetailsListener(coinManager, listener);
        // The Runnable drives the fetcher, which forwards results to the listener above. Minimum
        // priority keeps the fetch from competing with the UI.
        Thread thread = new Thread(new CoinManagerFetchStoreCoinProductsRunnable(coinManager, fetcher));
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    // リスト項目の生成
    private ArrayList<CoinPurchaseListItem> toCoinPurchaseListItem(List<BillingSkuDetail> products) {
        // A non-null list gives one reward item first, then the products in order. For example, 3
        // products give 4 items with the reward at index 0. A null list gives an empty list, but
        // the only caller passes a non-empty one.
        ArrayList<CoinPurchaseListItem> items = new ArrayList<CoinPurchaseListItem>();
        if (products != null) {
            CoinPurchaseListItem reward = new CoinPurchaseListItem();
            reward.isReward = true;
            // Every item gets this activity as its listener, so its status changes arrive in
            // onItemStatusChanged.
            reward.listener = this;
            items.add(reward);
            for (BillingSkuDetail product : products) {
                CoinPurchaseListItem item = new CoinPurchaseListItem(product);
                item.listener = this;
                items.add(item);
            }
        }
        return items;
    }

    public View.OnClickListener aboutTradeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openWebPage(CoinPurchaseActivity.this, getString(R.string.coin_purchase_url_about_specific_trade));
        }
    };

    public View.OnClickListener fundSettlementClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openWebPage(CoinPurchaseActivity.this, getString(R.string.coin_purchase_url_about_fund_settlement));
        }
    };

    public static void openWebPage(CoinPurchaseActivity activity, String urlString) {
        // Opens DefaultWebActivity with the URL as intent data and a Bundle of display flags under
        // the "extra" key.
        Intent intent = new Intent();
        intent.setClass(activity, DefaultWebActivity.class);
        intent.setData(Uri.parse(urlString));
        Bundle bundle = new Bundle();
        bundle.putBoolean("useExtInterface", true);

        bundle.putBoolean("fullscreen", true);
        bundle.putBoolean("withoutFooter", true);
        intent.putExtra("extra", bundle);
        // Only the about-coin URL, matched by exact string equality with its resource, gets the
        // showBackButton flag.
        if (urlString.equals(activity.getString(R.string.coin_purchase_url_about_coin))) {
            bundle.putBoolean("showBackButton", true);
        }
        activity.startActivity(intent);
    }

    @Override
    public void onItemStatusChanged(final CoinPurchaseListItem item) {
        // Only two statuses are handled. BUY_IN_COIN_PRODUCT turns off the buttons and calls
        // onPurchaseStarted. GET_COIN_BY_CAREWARD turns off the buttons and requests reward info.
        // AVAILABE_PURCHASE, which the adapter sends when it first binds a row, is ignored.
        CoinPurchaseListItemStatus status = item.getStatus();
        if (status == CoinPurchaseListItemStatus.BUY_IN_COIN_PRODUCT) {
            // 購入時
            adapter.purchaseEnabled = false;
            // Setting purchaseEnabled to false blocks taps on every row, not just this one, until
            // it is set back to true.
            adapter.notifyDataSetChanged();
            onPurchaseStarted();
        } else if (status == CoinPurchaseListItemStatus.GET_COIN_BY_CAREWARD) {
            // コインオファーウォール
            adapter.purchaseEnabled = false;
            adapter.notifyDataSetChanged();
            coinManager.requestRewardInfo(new CoinManager.GetRewardInfoListener(){
                @Override
                public void onRewardInfo(final CoinManager.CoinManagerResponse result, final RewardInfo rewardInfo) {
                    if (result.result != CoinManager.CoinManagerResult.RESULT_OK || rewardInfo == null) {
                        // 情報が取得できなかった場合
                        Log.e(TAG, "CoinPurchaseActivity::initView. onGetRewardInfo() response.getCoinManagerResult() != RESULT_OK");
                     } else {
                        // 取得した報酬情報からURLを設定しオファーウォール画面に遷移
                        String rewardAdUrl = rewardInfo.getAd().getCaReward().getSuperwallUrl();
                        if (rewardAdUrl == null || rewardAdUrl.isEmpty()) {
                            Log.e(TAG, "CoinPurchaseActivity::getRewardInfoFromServerIfNecessary() wallUrl is null.");
                            return;
                        }
                        // Appends user_id, crypt and dpid to the wall URL through Uri.Builder,
                        // which encodes the values and keeps any query the URL already has.
                        String rewardUrl = Uri.parse(rewardAdUrl).buildUpon()
                                .appendQueryParameter("user_id", rewardInfo.getAd().getCaReward().getUserId())
                                .appendQueryParameter("crypt", rewardInfo.getAd().getCaReward().getHashedUserId())
                                .appendQueryParameter("dpid", rewardInfo.message)
                                .build().toString();

                        // Opens the reward screen with the built URL and the "cawise" label, with
                        // this activity as the starting point.
                        coinManager.startRewardActivity(rewardUrl,CoinPurchaseActivity.this, "cawise");
                    }
                    // Puts the item back to AVAILABE_PURCHASE whether the info request failed or
                    // the reward screen was started. That change calls this method again, where it
                    // is ignored, and then the buttons are turned back on.
                    item.setStatus(CoinPurchaseListItemStatus.AVAILABE_PURCHASE);
                    adapter.purchaseEnabled = true;
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}
