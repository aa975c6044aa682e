/*
 * Fetches coin balances, coin histories, reward-wall settings and event results from the server on
 * background AsyncTasks, and hands each result to listeners on the main thread. Each task follows
 * the same outline: check connectivity, build a query with the device id, map the numeric result
 * code to a result enum, and parse the JSON body with the shared Gson instance. Then, in
 * onPostExecute, the task either re-authenticates and reruns itself on code -5 or notifies its
 * listener. Successful coin-returning calls replace the volatile coinInfoCache, which
 * requestCoinInfo serves for ten minutes. rewardInfoCache plays the same role for reward info,
 * which startAnyWall, startRewardDetail and startRewardTop turn into a RewardActivity launch. Coin
 * info and reward info each have at most one referenced in-flight task, guarded by this object's
 * monitor, so concurrent callers are queued onto that task's listener list.
 */
package com.talbeza.android.sh_hanadan.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.RewardActivity;
import com.talbeza.android.sh_hanadan.coin.CoinConfig;
import com.talbeza.android.sh_hanadan.coin.MedalRecoveryCheckManager;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingManager;
import com.talbeza.android.sh_hanadan.inapp_billing.BillingSkuDetail;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.util.DateUtils;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class CoinManager {
    /**
     * Sent as the did value by every task except GetAdRewardHistoriesTask, which carries its own
     * deviceId field that shadows this one.
     */
    public final String deviceId;
    /**
     * Used only for re-authentication: each task's -5 handling calls requestAuth with the saved
     * account and password before it starts a replacement task.
     */
    public final MGAccountManager accountManager;
    public final BillingManager billingManager;
    /**
     * Bound to the main looper, so cached results posted by requestCoinInfo and requestRewardInfo
     * reach listeners on the main thread, the same thread onPostExecute uses for network results.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final MedalRecoveryCheckManager medalRecoveryCheckManager;
    public int requestCount = 0;
    /**
     * Preferred by findCurrentActivity over the activities list; the constructor sets it to null,
     * so it stays null until something assigns it.
     */
    public MainActivity mainActivity;
    // ライフサイクルイベントが呼び出された順にスタックとして持つ
    public final ArrayList<Activity> activities;
    /**
     * Starts with cachedAt -1, so the first requestCoinInfo always misses: now minus -1 is far
     * above the 600,000 ms lifetime. The entry is replaced as a whole, never changed in place, and
     * the field is volatile so a cache written on a pool thread is seen by the main thread.
     */
    public volatile CoinInfoCache coinInfoCache = new CoinInfoCache(-1, null);
    /**
     * The single referenced coin info task, non-null from getCoinInfo until its notifyListeners
     * finishes, including while a re-auth retry is pending. It is read and written under this
     * object's monitor: getCoinInfo is synchronized, and the task locks CoinManager.this.
     */
    public GetCoinInfoFromServerTask coinInfoTask = null;
    /**
     * Shared by every parser here; built once in the constructor with the date pattern taken from
     * DateUtils.
     */
    public final Gson gson;
    /**
     * Same role as coinInfoTask for reward info: non-null while a fetch or its retry is pending,
     * and accessed under this object's monitor.
     */
    public GetRewardInfoFromServerTask rewardInfoTask;
    /**
     * Holds the split query of the most recent startAnyWall call; each call's listener reads its
     * own local list, so a later call does not change what an earlier listener appends.
     */
    public List<String> rewardQueryParams;

    /**
     * Returns mainActivity whenever it is set, even if it is finishing. Otherwise it returns the
     * first activity in list order whose isFinishing() is false, or null when the list is empty or
     * every entry is finishing. A caller that dereferences the result gets a NullPointerException
     * in that last case.
     */
    public static Activity findCurrentActivity(final CoinManager manager) {
        // メインアクティビティが無ければ終了処理中でないアクティビティを探す
        Activity currentActivity = manager.mainActivity;
        if (currentActivity == null) {
            for (Activity activity : manager.activities) {
                if (!activity.isFinishing()) {
                    return activity;
                }
            }
            return null;
        }
        return currentActivity;
    }

    /**
     * Field initializers (mainHandler, both caches, observer) run before this body, so observer is
     * already non-null when it is registered with the billing manager. The
     * MedalRecoveryCheckManager is created last, so every final field has been assigned by the
     * time it receives this instance.
     */
    public CoinManager(final BillingManager blm, final MGAccountManager am, final String did) {
        this.activities = new ArrayList<>();
        this.mainActivity = null;

        GsonBuilder coinGsonBuilder = new GsonBuilder();
        coinGsonBuilder.setDateFormat(DateUtils.DATE_FORMAT.toPattern()); // Provide a default date format pattern
        this.gson = coinGsonBuilder.create();

        this.rewardInfoTask = null;
        this.rewardQueryParams = null;

        this.deviceId = did;
        this.accountManager = am;

        // アプリ内課金制御クラス
        this.billingManager = blm;
        this.billingManager.addObserver(observer);

        this.medalRecoveryCheckManager = new MedalRecoveryCheckManager(this);
    }

    /**
     * Swapping in an entry with cachedAt -1 makes the next requestCoinInfo go to the server, and
     * the previous CoinInfo is dropped along with the old entry.
     */
    public void resetCoinInfoCache() {
        this.coinInfoCache = new CoinInfoCache(-1, null);
    }

    public interface GetCoinInfoListener {
        void onCoinInfo(final CoinManagerResponse response, final CoinInfo coinInfo);
    }

    public interface GetCoinProductInfoListener {
        void onCoinProductInfo(final CoinManagerResponse response, final List<BillingSkuDetail> infos);
    }

    public interface GetStoreCoinProductInfoListener {
        void onStoreCoinProductInfo(final CoinManagerResponse response, final List<StoreCoinProductInfo> infos);
    }

    public interface PurchaseCoinProductListener {
    }

    public interface GetCoinHistoriesListener {
        void onCoinHistories(final CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> history);
    }

    public interface GetAdRewardHistoriesListener {
        void onAdRewardHistories(final AdRewardCoinHistoriesResponse response, final AdRewardHistories histories);
    }

    public interface GetRewardInfoListener {
        void onRewardInfo(final CoinManagerResponse response, final RewardInfo rewardInfo);
    }

    public interface GetCustomEventHistoriesListener {
        void onCustomEventHistories(final CoinManagerResponse response, final int totalEntries, final int totalPages, final List<CoinUserEventHistory> userEventHistories);
    }

    public interface NotificationForAlreadyAchievesListener {
        void onAlreadyAchieved(final CoinManagerResponse response, final boolean alreadyAchieves);
    }

    public interface NotificationForBonusCoinListener {
        void onBonusCoin(final CoinManagerResponse response, final CoinInfo coinInfo, final List<CoinHistory> history);
    }

    /**
     * Pairs the outcome category with the raw code the task returned. That code is 0 on success
     * and -1 for offline and other local failures in most tasks; otherwise it is whatever
     * getResultCode produced. Cache hits also report 0, through STATUS_UNSET.
     */
    static public class CoinManagerResponse {
        public final CoinManagerResult result;
        public final int code;

        public CoinManagerResponse(final CoinManagerResult result, final int code) {
            this.result = result;
            this.code = code;
        }
    }

    public static class AdRewardCoinHistoriesResponse {
        public AdRewardCoinHistoriesResponse(final AdRewardCoinHistoriesResult result, final int code) {
        }
    }

    /**
     * Registered with billingManager in the constructor; update has an empty body, so billing
     * notifications change nothing in this class.
     */
    public final Observer observer = new Observer() {

        @Override
        public void update(final Observable observable, final Object args) {
        }
    };

    /**
     * Immutable pair of a CoinInfo and the System.currentTimeMillis() at which it was stored.
     * Replacing the whole object means a reader never combines the time of one fetch with the info
     * of another.
     */
    public class CoinInfoCache {
        public final long cachedAt;
        public final CoinInfo info;

        public CoinInfoCache(final long cachedAt, final CoinInfo info) {
            this.cachedAt = cachedAt;
            this.info = info;
        }
    }

    /**
     * Immutable pair of reward info and its store time, used exactly like CoinInfoCache but only
     * for reward info.
     */
    public class RewardInfoCache {
        public final long cachedAt;
        public final RewardInfo rewardInfo;

        public RewardInfoCache(final long cachedAt, final RewardInfo rewardInfo) {
            this.cachedAt = cachedAt;
            this.rewardInfo = rewardInfo;
        }
    }

    /**
     * RESULT_OK is also delivered when a reward response parsed but had no reward section; the
     * info passed along is then null, so listeners must check both the result and the object.
     */
    public enum CoinManagerResult {
        RESULT_OK,
        RESULT_FAILED_OFFLINE,
        RESULT_FAILED_HTTP_ERROR,
        RESULT_FAILED_PARSE_ERROR,
        RESULT_FAILED_BILLING_SERVICE_API_ERROR,
        RESULT_FAILED_ALREADY_RUNNING_PROCESS,
    }

    public enum PurchaseProductResult {
        RESULT_OK,
        RESULT_FAILED,
        RESULT_FAILED_OFFLINE,
        RESULT_FAILED_ALREADY_RUNNING_PURCHASE_PROCESS,
        RESULT_FAILED_PURCHASE,
        RESULT_FAILED_VERIFY,
        RESULT_FAILED_CONSUME,
        RESULT_CANCEL,
        RESULT_FAILED_UNAVAILABLE,
    }

    public class RestoreInfo {
    }

    public class PurchaseInfo {
    }

    public class CoinProductInfoCache {
    }

    /**
     * Shared by the coin info and reward info caches. The test is inclusive: with cachedAt
     * 1,000,000, a request at 1,600,000 still hits (difference exactly 600,000), while one at
     * 1,600,001 goes to the server.
     */
    private final static long COIN_INFO_CACHE_LIFETIME = 10 * 60 * 1000L;   // 10分

    /**
     * Uses the same -1 start as coinInfoCache. It is written only by a fetch whose response
     * contains a reward section, so any non-null rewardInfo it holds has a non-null
     * getAd().getCaReward(), which the startReward listeners rely on.
     */
    public volatile RewardInfoCache rewardInfoCache = new RewardInfoCache(-1, null);

    /**
     * Fetches reward info together with the advertising id, caches the result, and fans it out to
     * every listener queued while the task ran. rewardInfoTask references at most one instance at
     * a time; requestRewardInfo appends listeners to it instead of starting another fetch.
     */
    public class GetRewardInfoFromServerTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerGetRewardInfoFromServerAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        /**
         * Reported as the code for cache hits; it equals the 0 a successful fetch returns, so
         * listeners cannot tell a cached answer from a network one by the code.
         */
        public static final int STATUS_UNSET = 0;
        /**
         * Changed by requestRewardInfo and cleared by notifyListeners, both under CoinManager's
         * monitor. ArrayList is not thread-safe, so any new access must take the same lock.
         */
        public final List<GetRewardInfoListener> listeners = new ArrayList<>();

        /**
         * Number of re-authentications already done for this request chain; each replacement task
         * receives the incremented value.
         */
        public int retryCount = 0;

        public CoinManagerResult result;
        public RewardInfo rewardInfo;

        public GetRewardInfoFromServerTask(final GetRewardInfoListener listener) {
            listeners.add(listener);
        }

        /**
         * Copies the listeners, so the replacement task notifies everyone the failed task had
         * collected.
         */
        public GetRewardInfoFromServerTask(final int retryCount, final List<GetRewardInfoListener> listeners) {
            this.retryCount = retryCount;
            this.listeners.addAll(listeners);
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return fetchRewardInfo();
        }

        /**
         * Runs on a pool thread. The returned code drives onPostExecute: -5 triggers
         * re-authentication, and any other value goes to the listeners together with result. Local
         * failures (offline, advertising id lookup) return -1 rather than a server code.
         */
        public Integer fetchRewardInfo() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                this.rewardInfo = null;
                return -1;
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(
                    new StringBuilder(MGConnectionManager.REWARD_INFO_URL)
                            .append("?did=").append(deviceId)
                            .append("&aid=").append("SHXM07A")
                            .append("&aver=").append("1.2.23")
                            .toString(),
                    null,
                    true,
                    true,
                    -1,
                    -1);
            // A null response is replaced by an empty MGResponse so its result code and body can
            // still be read; getResultCode then decides the branch as for any other response.
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            // 0 is the only code treated as success below; every other value, including -5, gives
            // RESULT_FAILED_HTTP_ERROR with null info.
            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);

            if (code == 0) {
                final String gaid;
                try {
                    // getAdvertisingIdInfo blocks and must not run on the main thread, which is
                    // why it sits in the background step. If findCurrentActivity returns null, the
                    // resulting exception lands in the catch below like any other failure.
                    AdvertisingIdClient.Info info
                            = AdvertisingIdClient.getAdvertisingIdInfo(findCurrentActivity(CoinManager.this).getApplicationContext());
                    gaid = info.getId();
                    final boolean isLimitAdTrackingEnabled = info.isLimitAdTrackingEnabled();

                } catch (final Exception e) {
                    // Any failure here, including a missing activity, is reported as
                    // RESULT_FAILED_HTTP_ERROR with code -1 although the HTTP call succeeded, and
                    // the body is never parsed.
                    Log.e("PUBLIS", "CoinManager::GetRewardInfoFromServerTask could not get the GAID.");
                    e.printStackTrace();
                    this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                    this.rewardInfo = null;
                    return -1;
                }

                // tmpInfo stays null when the body is missing or Gson throws, and both cases end
                // as RESULT_FAILED_PARSE_ERROR.
                RewardInfo tmpInfo = null;
                final byte[] data = mgRes.body;
                if (data == null) {
                    Log.w("PUBLIS", "CoinManager::parseGetCoinInfoResponseBody() byte[] data is null.");
                } else {
                    try {
                        tmpInfo = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), RewardInfo.class);
                    } catch (JsonSyntaxException e) {
                        Log.e("PUBLIS", "CoinManager::parseGetCoinInfoResponseBody() JsonSyntaxException.");
                        e.printStackTrace();
                    } catch (JsonIOException e) {
                        Log.e("PUBLIS", "CoinManager::parseGetCoinInfoResponseBody() JsonIOException.");
                        e.printStackTrace();
                    }
                }

                if (tmpInfo == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    this.rewardInfo = null;
                } else if (tmpInfo.getAd() != null && tmpInfo.getAd().getCaReward() != null) {
                    this.result = CoinManagerResult.RESULT_OK;
                    this.rewardInfo = tmpInfo;
                    rewardInfo.message = gaid;
                    rewardInfoCache = new RewardInfoCache(System.currentTimeMillis(), rewardInfo);
                } else {
                    // A parsed response without a reward section still counts as RESULT_OK, but
                    // listeners get null info and the cache is left unchanged, so a later request
                    // fetches again once the old entry has expired.
                    this.result = CoinManagerResult.RESULT_OK;
                    this.rewardInfo = null;
                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                this.rewardInfo = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (retryCount++ <= 3) {
                    // The replacement is created inside the auth callback. Until then
                    // rewardInfoTask still points at this task, so requestRewardInfo keeps adding
                    // listeners to it. Those listeners are copied because the copy runs under the
                    // same monitor.
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            synchronized (CoinManager.this) {
                                rewardInfoTask = new GetRewardInfoFromServerTask(retryCount, listeners);
                                rewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                    return;
                }
            }

            notifyListeners(code);
        }

        /**
         * Calls every listener while holding CoinManager's monitor, then clears the list and
         * releases rewardInfoTask so the next cache miss starts a fresh fetch. Each listener gets
         * its own CoinManagerResponse carrying the same result and code.
         */
        public final void notifyListeners(final int code) {
            synchronized (CoinManager.this) {
                for (final GetRewardInfoListener listener : listeners) {
                    listener.onRewardInfo(new CoinManagerResponse(this.result, code), this.rewardInfo);
                }

                listeners.clear();
                rewardInfoTask = null;
            }
        }
    }


    /**
     * A cache entry younger than 600,000 ms is served through mainHandler with RESULT_OK and
     * STATUS_UNSET, so the listener never runs inside this call. The posted runnable rereads
     * rewardInfoCache when it runs and delivers whatever entry is current then. On a miss, the
     * listener joins the running task if there is one; otherwise a new task starts on the thread
     * pool.
     */
    public void requestRewardInfo(final GetRewardInfoListener listener) {
        final long cachedAt = this.rewardInfoCache.cachedAt;
        if (System.currentTimeMillis() - cachedAt <= COIN_INFO_CACHE_LIFETIME) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRewardInfo(new CoinManagerResponse(CoinManagerResult.RESULT_OK, GetRewardInfoFromServerTask.STATUS_UNSET), CoinManager.this.rewardInfoCache.rewardInfo);
                }
            });
        } else {
            synchronized (this) {
                if (this.rewardInfoTask == null) {
                    this.rewardInfoTask = new GetRewardInfoFromServerTask(listener);
                    this.rewardInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    this.rewardInfoTask.listeners.add(listener);
                }
            }
        }
    }

    /**
     * Splits query on '&', waits for reward info, then opens RewardActivity on the any-wall URL
     * extended with the user fields, the advertising id and the query pairs. query must not be
     * null. The launch happens only if some pair starting with target_php splits on '=' into
     * exactly two parts with a non-empty second part; that pair is never appended. Example:
     * 'a=1&target_php=x&b=2' yields '...&a=1&b=2' and launches, while 'target_php=' or
     * 'target_php=x=y' only logs an error.
     */
    public void startAnyWall(final Activity activity, final String query) {
        final ArrayList<String> params = new ArrayList<>();
        // The list is stored in rewardQueryParams, and this call's own list is read when the
        // reward info arrives.
        rewardQueryParams = params;
        params.addAll(Arrays.asList(query.split("&")));
        requestRewardInfo(new GetRewardInfoListener() {
            @Override
            public void onRewardInfo(final CoinManagerResponse response, final RewardInfo rewardInfo) {
                // The result can arrive after the user has left; a finishing activity gets neither
                // a launch nor a toast.
                if (activity.isFinishing()) {
                    return;
                }
                // A non-null rewardInfo always carries a reward section here, because both the
                // fetch and the cache deliver only info that has one.
                if (response.result == CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    final RewardInfo.Ad.CaReward reward = rewardInfo.getAd().getCaReward();
                    final String anyWallUrl = reward.getAnywallUrl();
                    if (anyWallUrl != null && !anyWallUrl.isEmpty()) {
                        // appendQueryParameter encodes each value, whereas the query pairs in the
                        // loop below are appended exactly as given, with no encoding.
                        final Uri uri = Uri.parse(anyWallUrl).buildUpon()
                                .appendQueryParameter("user_id", reward.getUserId())
                                .appendQueryParameter("crypt", reward.getHashedUserId())
                                .appendQueryParameter("dpid", rewardInfo.message)
                                .build();
                        final StringBuilder urlBuilder = new StringBuilder(uri.toString());
                        // target_php は検証のみ行い、それ以外のパラメータを URL に付加する
                        String targetPhp = null;
                        // If several pairs start with target_php, the last one is the one checked.
                        // An empty query gives one empty entry, which adds a bare '&'.
                        for (final String param : params) {
                            if (param.startsWith("target_php")) {
                                targetPhp = param;
                                continue;
                            }
                            urlBuilder.append("&");
                            urlBuilder.append(param);
                        }
                        if (targetPhp == null) {
                            Log.e("PUBLIS", "CoinManager::target_php is not included in url query.");
                            return;
                        }
                        final String[] targetPhpParts = targetPhp.split("=");
                        if (targetPhpParts != null && targetPhpParts.length == 2 && !targetPhpParts[1].isEmpty()) {
                            CoinManager.this.startRewardActivity(urlBuilder.toString(), activity, "cawise");
                            return;
                        }
                        Log.e("PUBLIS", "CoinManager::target_php is incorrect.");
                        return;
                    }
                    Log.e("PUBLIS", "CoinManager::onGetRewardInfo() anyWallUrl is null.");
                    return;
                }
                // Reached when the fetch failed or when the response had no reward section; both
                // cases show the same HTTP failure toast.
                Toast.makeText(activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Follows the same flow as startAnyWall but opens the detail URL, with no target_php
     * requirement. ad and lpId are appended, encoded, only when non-null and non-empty. A missing
     * or empty detail URL is only logged, with no toast.
     */
    public void startRewardDetail(final Activity activity, final String ad, final String lpId) {
        requestRewardInfo(new GetRewardInfoListener() {
            @Override
            public void onRewardInfo(final CoinManagerResponse response, final RewardInfo rewardInfo) {
                if (activity.isFinishing()) {
                    return;
                }
                if (response.result == CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    final RewardInfo.Ad.CaReward reward = rewardInfo.getAd().getCaReward();
                    final String detailUrl = reward.getDetailUrl();
                    if (detailUrl != null && !detailUrl.isEmpty()) {
                        final Uri.Builder uriBuilder = Uri.parse(detailUrl).buildUpon()
                                .appendQueryParameter("user_id", reward.getUserId())
                                .appendQueryParameter("crypt", reward.getHashedUserId())
                                .appendQueryParameter("dpid", rewardInfo.message);
                        if (ad != null && !ad.isEmpty()) {
                            uriBuilder.appendQueryParameter("ad", ad);
                        }
                        if (lpId != null && !lpId.isEmpty()) {
                            uriBuilder.appendQueryParameter("lp_id", lpId);
                        }
                        CoinManager.this.startRewardActivity(uriBuilder.build().toString(), activity, "cawise");
                        return;
                    }
                    Log.e("PUBLIS", "CoinManager::onGetRewardInfo() detailUrl is null.");
                    return;
                }
                Toast.makeText(activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens the any-wall URL with just the user fields and the advertising id. Unlike
     * startAnyWall, a missing or empty any-wall URL returns silently, with no log line or toast.
     */
    public void startRewardTop(final Activity activity) {
        final String provider = "cawise";
        requestRewardInfo(new GetRewardInfoListener() {
            @Override
            public void onRewardInfo(final CoinManagerResponse response, final RewardInfo rewardInfo) {
                if (activity.isFinishing()) {
                    return;
                }
                if (response.result == CoinManagerResult.RESULT_OK && rewardInfo != null) {
                    final RewardInfo.Ad.CaReward reward = rewardInfo.getAd().getCaReward();
                    final String anyWallUrl = reward.getAnywallUrl();
                    if (anyWallUrl != null && !anyWallUrl.isEmpty()) {
                        final Uri uri = Uri.parse(anyWallUrl).buildUpon()
                                .appendQueryParameter("user_id", reward.getUserId())
                                .appendQueryParameter("crypt", reward.getHashedUserId())
                                .appendQueryParameter("dpid", rewardInfo.message)
                                .build();
                        CoinManager.this.startRewardActivity(uri.toString(), activity, provider);
                    }
                    return;
                }
                Toast.makeText(activity, R.string.MGV_DLG_MSG_HTTPFAILED, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds an explicit RewardActivity intent whose data is the URL and whose 'extra' bundle
     * carries the display flags. The partner host list is added as invalidLaunchBrowserDomains for
     * every provider except the one literal compared below; a null provider also gets the list.
     * The callers here pass the requesting Activity as context.
     */
    public void startRewardActivity(final String url, final Context context, final String provider) {
        final Intent intent = new Intent();
        intent.setClass(context, RewardActivity.class);
        intent.setData(Uri.parse(url));
        final Bundle bundle = new Bundle();
        bundle.putBoolean("withoutHeader", true);
        bundle.putBoolean("layerTypeHardware", true);
        if (provider == null || !provider.equals("appdriver")) {
            bundle.putStringArray("invalidLaunchBrowserDomains", CoinConfig.partnerHosts.toArray(new String[0]));
        }
        intent.putExtra("extra", bundle);
        context.startActivity(intent);
    }

    /**
     * Set by GetAdRewardHistoriesTask from the server code: 0 gives RESULT_OK or
     * RESULT_FAILED_PARSE_ERROR, -29 and -39 have their own values, offline gives
     * RESULT_FAILED_OFFLINE, and any other code gives RESULT_FAILED_HTTP_ERROR.
     */
    public enum AdRewardCoinHistoriesResult {

        /**
         * リワードコイン受け取り成功
         */
        RESULT_OK,

        /**
         * 当日すでにリワードコインを受け取り済み
         */
        RESULT_ALREADY_GET_COIN_TODAY,

        /**
         * リソースが見つからない
         */
        RESULT_RESOURCE_NOT_FOUND,

        /**
         * ネットワークがオフライン
         */
        RESULT_FAILED_OFFLINE,

        /**
         * パース時のエラー
         */
        RESULT_FAILED_PARSE_ERROR,

        /**
         * HTTPエラー
         */
        RESULT_FAILED_HTTP_ERROR,
    }

    /**
     * Arguments are passed by position into GetCoinHistoriesTask(userId, perPage, page, listener),
     * so the value named page here is stored as perPage and the value named offset as page. No
     * cache is consulted and nothing is deduplicated; each call sends its own request.
     */
    public void getCoinHistories(final Integer userId, final Integer page, final Integer offset, final GetCoinHistoriesListener listener) {
        final GetCoinHistoriesTask task = new GetCoinHistoriesTask(userId, page, offset, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success it also refreshes coinInfoCache, so a later requestCoinInfo within ten minutes is
     * served without a fetch.
     */
    public class GetCoinHistoriesTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerGetCoinHistoriesAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public final Integer userId;
        public final Integer perPage;
        public final Integer page;
        public final GetCoinHistoriesListener listener;

        public int retryCount = 0;

        public CoinManagerResult result;
        public CoinInfo coinInfo;
        public List<CoinHistory> histories;

        public GetCoinHistoriesTask(final Integer userId, final Integer perPage, final Integer page, final GetCoinHistoriesListener listener) {
            this.userId = userId;
            this.perPage = perPage;
            this.page = page;
            this.listener = listener;
        }

        public GetCoinHistoriesTask(final int retryCount, final Integer userId, final Integer perPage, final Integer page, final GetCoinHistoriesListener listener) {
            this.retryCount = retryCount;
            this.userId = userId;
            this.perPage = perPage;
            this.page = page;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return fetchCoinHistories();
        }

        /**
         * Each non-null Integer is sent as its decimal string, for example perPage 20 becomes
         * "20"; a null stays null in the requestCoinHistories call.
         */
        public Integer fetchCoinHistories() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                this.coinInfo = null;
                this.histories = null;
                return -1;
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.requestCoinHistories(
                    "SHXM07A",
                    "1.2.23",
                    deviceId,
                    this.userId != null ? String.valueOf(this.userId) : null ,
                    this.perPage != null ? String.valueOf(this.perPage) : null ,
                    this.page != null ? String.valueOf(this.page) : null);
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            if (code == 0) {
                // parseCoinHistoriesResponse returns null for a missing body or a Gson failure. A
                // non-null body can still have a null coinInfo when the JSON has no current
                // object.
                final CoinHistoriesResponseBody tmpBody = parseCoinHistoriesResponse(CoinManager.this, mgRes.body);
                if (tmpBody == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    this.coinInfo = null;
                    this.histories = null;
                } else {
                    this.result = CoinManagerResult.RESULT_OK;
                    this.coinInfo = tmpBody.coinInfo;
                    this.histories = tmpBody.history;

                    findCurrentActivity(CoinManager.this);
                    // Obtiene el valor anterior de CoinInfo de coinInfoCache
                    final CoinInfo oldCoinInfo = coinInfoCache.info;
                    // The cache gets a fresh timestamp even when coinInfo is null, so for the next
                    // ten minutes requestCoinInfo delivers RESULT_OK with null info.
                    coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);
                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                this.coinInfo = null;
                this.histories = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (retryCount++ <= 3) {
                    // reset
                    this.coinInfo = null;
                    this.histories = null;
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(), new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            new GetCoinHistoriesTask(retryCount, userId, perPage, page, listener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    return;
                }
            }

            if (this.listener != null) {
                this.listener.onCoinHistories(new CoinManagerResponse(this.result, code)
                        , this.coinInfo, this.histories);
            }
        }
    }

    /**
     * Shared by the five tasks that receive coin history bodies; the manager is needed only for
     * its Gson instance. Returns null for null data or a parse failure, and otherwise returns the
     * body with coinInfo filled in by buildCoinInfo.
     */
    public static CoinHistoriesResponseBody parseCoinHistoriesResponse(final CoinManager manager, final byte[] data) {
        if (data == null) {
            Log.w("PUBLIS", "CoinManager::parseCoinHistoriesResponseBody() byte[] data is null.");

            return null;
        }

        CoinHistoriesResponseBody responseBody = null;
        try {
            responseBody = manager.gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), CoinHistoriesResponseBody.class);
        } catch (JsonSyntaxException e) {
            Log.e("PUBLIS", "CoinManager::parseCoinHistoriesResponseBody() JsonSyntaxException.");
            e.printStackTrace();
        } catch (JsonIOException e) {
            Log.e("PUBLIS", "CoinManager::parseCoinHistoriesResponseBody() JsonIOException.");
            e.printStackTrace();
        }

        if(responseBody == null) {
            return null;
        }

        CoinHistoriesResponseBody.buildCoinInfo(responseBody);
        return responseBody;
    }


    /**
     * コインの個数を取得
     *
     * @param listener コインの個数の取得結果を受け取る為のリスナ(メインスレッドで受け取る)
     */

    public synchronized void getCoinInfo(final GetCoinInfoListener listener) {
        // Synchronized on this, the same monitor that the task's notifyListeners and retry
        // callback take. A caller therefore either joins the running task before it notifies or
        // finds coinInfoTask null and starts a new one. This path always goes to the server.
        if (this.coinInfoTask == null) {
            this.coinInfoTask = new GetCoinInfoFromServerTask(listener);
            this.coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.coinInfoTask.listeners.add(listener);
        }
    }

    /**
     * コインの個数を取得
     *
     * キャッシュが有効な場合はキャッシュを使用する。
     * そうでない場合はサーバーからコイン数を取りに行く。
     *
     * @param listener コインの個数の取得結果を受け取る為のリスナ(メインスレッドで受け取る)
     */
    public void requestCoinInfo(final GetCoinInfoListener listener) {
        final long cachedAt = this.coinInfoCache.cachedAt;
        // A null listener skips the cache branch and reaches getCoinInfo, which starts or joins a
        // fetch that refreshes the cache; notifyListeners skips the null entry. On a hit, the
        // posted runnable rereads coinInfoCache when it runs.
        if (System.currentTimeMillis() - cachedAt <= COIN_INFO_CACHE_LIFETIME && listener != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onCoinInfo(new CoinManagerResponse(CoinManagerResult.RESULT_OK, GetCoinInfoFromServerTask.STATUS_UNSET), CoinManager.this.coinInfoCache.info);
                }
            });
        } else {
            getCoinInfo(listener);
        }
    }

    /**
     * Fetches page "0" of the coin history endpoint with no user or page size and keeps only the
     * parsed coin totals, which also refresh coinInfoCache. Callers share one instance through
     * coinInfoTask, in the same way as GetRewardInfoFromServerTask.
     */
    public class GetCoinInfoFromServerTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerGetCoinInfoFromServerAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public static final int STATUS_UNSET = 0;
        public final List<GetCoinInfoListener> listeners = new ArrayList<>();

        public int retryCount = 0;

        public CoinManagerResult result;
        public CoinInfo coinInfo;

        public GetCoinInfoFromServerTask(final GetCoinInfoListener listener) {
            this.listeners.add(listener);
        }

        public GetCoinInfoFromServerTask(final int retryCount, final List<GetCoinInfoListener> listeners) {
            this.retryCount = retryCount;
            this.listeners.addAll(listeners);
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return fetchCoinInfo();
        }

        public Integer fetchCoinInfo() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                this.coinInfo = null;
                return -1;
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.requestCoinHistories(
                    "SHXM07A",
                    "1.2.23",
                    deviceId,
                    null,
                    null,
                    "0"
            );
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            if (code == 0) {
                final CoinHistoriesResponseBody tmpBody = parseCoinHistoriesResponse(CoinManager.this, mgRes.body);
                if (tmpBody == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    this.coinInfo = null;
                } else {
                    this.result = CoinManagerResult.RESULT_OK;
                    this.coinInfo = tmpBody.coinInfo;

                    findCurrentActivity(CoinManager.this);
                    // Obtiene el valor anterior de CoinInfo de coinInfoCache
                    final CoinInfo oldCoinInfo = coinInfoCache.info;
                    // Written even when coinInfo is null, as in the other coin-returning tasks, so
                    // a body without a current object is cached as null info.
                    coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), coinInfo);

                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                this.coinInfo = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (this.retryCount++ <= 3) {
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                        new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            synchronized (CoinManager.this) {
                                coinInfoTask = new GetCoinInfoFromServerTask(retryCount, listeners);
                                coinInfoTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        }
                    });
                    return;
                }
            }

            this.notifyListeners(code);
        }

        /**
         * Null listeners, which requestCoinInfo lets through, are skipped. Clearing the list and
         * nulling coinInfoTask inside the lock lets the next getCoinInfo start a new fetch instead
         * of joining a finished task.
         */
        public final void notifyListeners(final int code) {
            synchronized (CoinManager.this) {
                for (final GetCoinInfoListener listener : this.listeners) {
                    if (listener != null) {
                        listener.onCoinInfo(new CoinManagerResponse(this.result, code), coinInfo);
                    }
                }

                this.listeners.clear();
                coinInfoTask = null;
            }
        }
    }

    /**
     * Requests the ad reward record for one reward identifier and placement and classifies the
     * server code into AdRewardCoinHistoriesResult. Unlike the coin tasks, it never touches
     * coinInfoCache.
     */
    public class GetAdRewardHistoriesTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerGetAdRewardHistoriesAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        /**
         * Shadows CoinManager.deviceId; the URL below uses this constructor-supplied value.
         */
        public String deviceId;
        public String rewardIdentifier;
        public String placement;

        public GetAdRewardHistoriesListener listener;

        public int retryCount = 0;

        public AdRewardCoinHistoriesResult result;
        public AdRewardHistories histories;

        public GetAdRewardHistoriesTask(final String deviceId, final String rewardIdentifier, final String placement, final int retryCount, final GetAdRewardHistoriesListener listener) {
            this.deviceId = deviceId;
            this.rewardIdentifier = rewardIdentifier;
            this.placement = placement;

            this.retryCount = retryCount;

            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return fetchAdRewardHistories();
        }

        public Integer fetchAdRewardHistories() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = AdRewardCoinHistoriesResult.RESULT_FAILED_OFFLINE;
                this.histories = null;

                return -1;
            }

            // The reward identifier appears twice, as a path segment and as a query value, and
            // every value is appended without URL encoding.
            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(
                    new StringBuilder(MGConnectionManager.AD_REWARD_URL)
                            .append("/").append(rewardIdentifier)
                            .append("?did=").append(deviceId)
                            .append("&aid=").append("SHXM07A")
                            .append("&reward_identifier=").append(rewardIdentifier)
                            .append("&placement=").append(placement)
                            .toString(),
                    null,
                    true,
                    true,
                    -1,
                    -1);

            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);

            // Unlike the other tasks, two non-zero codes get their own result values instead of
            // RESULT_FAILED_HTTP_ERROR.
            if (code == 0) {
                AdRewardHistories parsed = null;
                final byte[] data = mgRes.body;
                if (data == null) {
                    Log.w("PUBLIS", "CoinManager::parseAdRewardHistoriesResponseBody() byte[] data is null.");
                } else {
                    try {
                        parsed = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), AdRewardHistories.class);
                    } catch (JsonSyntaxException e) {
                        Log.e("PUBLIS", "CoinManager::parseAdRewardHistoriesResponseBody() JsonSyntaxException.");
                        e.printStackTrace();
                    } catch (JsonIOException e) {
                        Log.e("PUBLIS", "CoinManager::parseAdRewardHistoriesResponseBody() JsonIOException.");
                        e.printStackTrace();
                    }
                }
                this.histories = parsed;

                if (this.histories != null) {
                    this.result = AdRewardCoinHistoriesResult.RESULT_OK;
                } else {
                    this.result = AdRewardCoinHistoriesResult.RESULT_FAILED_PARSE_ERROR;
                }

            } else if (code == -29) {
                // 広告リワードの受け取り済
                this.result = AdRewardCoinHistoriesResult.RESULT_ALREADY_GET_COIN_TODAY;
                this.histories = null;
            }else if (code == -39) {
                this.result = AdRewardCoinHistoriesResult.RESULT_RESOURCE_NOT_FOUND;
                this.histories = null;
            } else {
                this.result = AdRewardCoinHistoriesResult.RESULT_FAILED_HTTP_ERROR;
                this.histories = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (this.retryCount++ <= 3) {
                    // histories is cleared before re-authenticating; the replacement task receives
                    // every constructor value of this one plus the incremented retryCount.
                    this.histories=null;
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                            new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            new GetAdRewardHistoriesTask(GetAdRewardHistoriesTask.this.deviceId, GetAdRewardHistoriesTask.this.rewardIdentifier, GetAdRewardHistoriesTask.this.placement, GetAdRewardHistoriesTask.this.retryCount, GetAdRewardHistoriesTask.this.listener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    return;
                }
            }

            if (this.listener != null) {
                this.listener.onAdRewardHistories(new AdRewardCoinHistoriesResponse(this.result, code), this.histories);
            }
        }
    }

    /**
     * Asks the server whether content cid is already achieved and reports the flag.
     * alreadyAchieves stays false on every failure, so listeners must check the response result
     * before trusting a false value.
     */
    public class NotifyContentAlreadyAchievesTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerNotifyContentAlreadyAchievesAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public CoinManagerResult result;
        public int retryCount = 0;
        public boolean alreadyAchieves = false;
        public final NotificationForAlreadyAchievesListener listener;
        public final String contentId;

        public NotifyContentAlreadyAchievesTask(final int retryCount, final String contentId, final NotificationForAlreadyAchievesListener listener) {
            this.retryCount = retryCount;
            this.listener = listener;
            this.contentId = contentId;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return notifyAlreadyAchieves();
        }

        public Integer notifyAlreadyAchieves() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                return -1;
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(
                    new StringBuilder(MGConnectionManager.ALREADY_ACHIEVES_URL)
                            .append("?did=").append(deviceId)
                            .append("&aid=").append("SHXM07A")
                            .append("&aver=").append("1.2.23")
                            .append("&cid=").append(contentId)
                            .toString(),
                    null,
                    true,
                    true,
                    -1,
                    -1);
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            if (code == 0) {
                AlreadyAchievesResponseBody body = null;
                final byte[] data = mgRes.body;
                if (data == null) {
                    Log.w("PUBLIS", "CoinManager::parseAlreadyAchievesResponseBody() byte[] data is null.");
                } else {
                    try {
                        body = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), AlreadyAchievesResponseBody.class);
                    } catch (JsonSyntaxException e) {
                        Log.e("PUBLIS", "CoinManager::parseAlreadyAchievesResponseBody() JsonSyntaxException.");
                        e.printStackTrace();
                    } catch (JsonIOException e) {
                        Log.e("PUBLIS", "CoinManager::parseAlreadyAchievesResponseBody() JsonIOException.");
                        e.printStackTrace();
                    }
                }
                if (body == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                } else {
                    this.result = CoinManagerResult.RESULT_OK;
                    // A body without the already_achieves key parses with the field left at its
                    // default, false.
                    this.alreadyAchieves = body.alreadyAchieves;
                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (this.retryCount++ <= 3) {
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                            new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            new NotifyContentAlreadyAchievesTask(retryCount, contentId, listener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    return;
                }
            }

            if (this.listener != null) {
                this.listener.onAlreadyAchieved(new CoinManagerResponse(this.result, code), this.alreadyAchieves);
            }
        }
    }

    /**
     * Reads one page of an event's user history. The result fields are volatile, so writes made on
     * the pool thread are visible when onPostExecute reads them. A null listener makes the task
     * skip the request entirely.
     */
    public class GetCustomEventHistoriesTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerGetCustomEventHistoriesAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public volatile CoinManagerResult result;
        public int retryCount = 0;
        public volatile int totalEntries = 0;
        public volatile int totalPages = 0;
        public volatile List<CoinUserEventHistory> userEventHistories = null;
        public final String eventId;
        public final Integer page;
        public final Integer perPage;
        public final GetCustomEventHistoriesListener listener;

        public GetCustomEventHistoriesTask(final int retryCount, final String eventId, final Integer page, final Integer perPage, final GetCustomEventHistoriesListener listener) {
            this.retryCount = retryCount;
            this.eventId = eventId;
            this.page = page;
            this.perPage = perPage;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return fetchCustomEventHistories();
        }

        public Integer fetchCustomEventHistories() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // Returns -1 for a null listener and -12 when offline, whereas the other tasks use -1
            // for offline.
            if (this.listener == null) {
                Log.e("PUBLIS", "CoinManager::GetCustomEventHistoriesTask mListener is null");
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                return -1;
            }

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                return -12;
            }

            final String pageValue = this.page == null ? null : String.valueOf(this.page);
            final String perPageValue = this.perPage == null ? null : String.valueOf(this.perPage);

            // The URL format is filled by String.format with the event id, and page and per_page
            // are added only when non-null. Example: page 2 with perPage null ends the query with
            // '&page=2' and no per_page.
            final StringBuilder urlBuilder = new StringBuilder(String.format(MGConnectionManager.USER_EVENT_HISTORIES_URL_FORMAT, eventId));
            urlBuilder.append("?did=").append(deviceId)
                    .append("&aid=").append("SHXM07A");
            if (pageValue != null) {
                urlBuilder.append("&page=");
                urlBuilder.append(pageValue);
            }
            if (perPageValue != null) {
                urlBuilder.append("&per_page=");
                urlBuilder.append(perPageValue);
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(urlBuilder.toString(), null, true, true, -1, -1);
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            // Early returns leave totals at 0 and histories null for every failure, and those
            // defaults are what the listener receives.
            if (code != 0) {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                return code;
            }

            UserEventHistoriesBody body = null;
            final byte[] data = mgRes.body;
            if (data == null) {
                Log.w("PUBLIS", "CoinManager::parseUserEventHistoriesBody() byte[] data is null.");
            } else {
                try {
                    body = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), UserEventHistoriesBody.class);
                } catch (JsonSyntaxException e) {
                    Log.e("PUBLIS", "CoinManager::parseUserEventHistoriesBody() JsonSyntaxException.");
                    e.printStackTrace();
                } catch (JsonIOException e) {
                    Log.e("PUBLIS", "CoinManager::parseUserEventHistoriesBody() JsonIOException.");
                    e.printStackTrace();
                }
            }

            if (body == null) {
                this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                return code;
            }

            this.result = CoinManagerResult.RESULT_OK;
            this.totalEntries = body.totalEntries;
            this.totalPages = body.totalPages;
            this.userEventHistories = body.userEventHistories;
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            // Uses a stricter check than the other tasks: retryCount is compared before
            // incrementing, with < 3, so a chain re-authenticates at most three times (counts 0,
            // 1, 2) and the task holding 3 reports its -5. It also does not call
            // super.onPostExecute.
            if (this.listener != null) {
                if (code == -5) {
                    // retry
                    if (this.retryCount < 3) {
                        this.retryCount++;
                        accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                                new MGAccountManager.RequestAuthCallback() {
                            @Override
                            public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                                new GetCustomEventHistoriesTask(retryCount, eventId, page, perPage, listener)
                                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                        });
                        return;
                    }
                }

                final CoinManagerResponse response = new CoinManagerResponse(this.result, code);
                this.listener.onCustomEventHistories(response, this.totalEntries, this.totalPages, this.userEventHistories);
            }
        }
    }

    /**
     * Sends a completion notice for content cid and receives a coin history body back; that body
     * refreshes coinInfoCache and is passed to the bonus listener.
     */
    public class NotifyTheCompletionOfReadingContentTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerNotifyTheCompletionOfReadingContentAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public CoinManagerResult result;
        public CoinInfo coinInfo;
        public List<CoinHistory> histories;
        public int retryCount = 0;
        public final NotificationForBonusCoinListener listener;
        public final String contentId;

        public NotifyTheCompletionOfReadingContentTask(final String contentId, final NotificationForBonusCoinListener listener) {
            this.listener = listener;
            this.contentId = contentId;
        }

        public NotifyTheCompletionOfReadingContentTask(final int retryCount, final String contentId, final NotificationForBonusCoinListener listener) {
            this.retryCount = retryCount;
            this.listener = listener;
            this.contentId = contentId;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return notifyCompletion();
        }

        public Integer notifyCompletion() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                this.coinInfo = null;
                this.histories = null;
                return -1;
            }

            // Unlike the fetch tasks, the last two request arguments are 3 and 1000L rather than
            // -1 and -1.
            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(
                    new StringBuilder(MGConnectionManager.READING_CONTENT_COMPLETION_URL)
                            .append("?aid=").append("SHXM07A")
                            .append("&aver=").append("1.2.23")
                            .append("&did=").append(deviceId)
                            .append("&cid=").append(contentId)
                            .toString(),
                    null,
                    true,
                    true,
                    3,
                    1000L);
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            if (code == 0) {
                final CoinHistoriesResponseBody tmpBody = parseCoinHistoriesResponse(CoinManager.this, mgRes.body);
                if (tmpBody == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    this.coinInfo = null;
                    this.histories = null;
                } else {
                    this.result = CoinManagerResult.RESULT_OK;
                    this.coinInfo = tmpBody.coinInfo;
                    this.histories = tmpBody.history;

                    findCurrentActivity(CoinManager.this);
                    final CoinInfo oldCoinInfo = coinInfoCache.info;
                    coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), this.coinInfo);
                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                this.coinInfo = null;
                this.histories = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (this.retryCount++ <= 3) {
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                            new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            new NotifyTheCompletionOfReadingContentTask(retryCount, contentId, listener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    return;
                }
            }

            if (this.listener != null) {
                this.listener.onBonusCoin(new CoinManagerResponse(this.result, code), this.coinInfo, this.histories);
            }
        }
    }

    /**
     * Each call starts its own task with retryCount 0; there is no deduplication or caching for
     * completion notices.
     */
    public void notifyTheCompletionOfCustomEvent(final String eventId, final String resultCode, final NotificationForBonusCoinListener listener) {
        new NotifyTheCompletionOfCustomEventTask(eventId, resultCode, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends an event completion with a result_code value and receives a coin history body back,
     * which refreshes coinInfoCache. eventId is appended directly to the completion URL constant,
     * with no separator added here.
     */
    public class NotifyTheCompletionOfCustomEventTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerNotifyTheCompletionOfCustomEventAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public CoinManagerResult result;
        public CoinInfo coinInfo;
        public List<CoinHistory> histories;
        public int retryCount = 0;
        public final String eventId;
        public final String resultCode;
        public final NotificationForBonusCoinListener listener;

        public NotifyTheCompletionOfCustomEventTask(final String eventId, final String resultCode, final NotificationForBonusCoinListener listener) {
            this.eventId = eventId;
            this.resultCode = resultCode;
            this.listener = listener;
        }

        public NotifyTheCompletionOfCustomEventTask(final int retryCount, final String eventId, final String resultCode, final NotificationForBonusCoinListener listener) {
            this.retryCount = retryCount;
            this.eventId = eventId;
            this.resultCode = resultCode;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return notifyCompletion();
        }

        public Integer notifyCompletion() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                this.coinInfo = null;
                this.histories = null;
                return -1;
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(
                    new StringBuilder(MGConnectionManager.CUSTOM_EVENT_COMPLETION_URL)
                            .append(eventId)
                            .append("?aid=").append("SHXM07A")
                            .append("&aver=").append("1.2.23")
                            .append("&did=").append(deviceId)
                            .append("&result_code=").append(resultCode)
                            .toString(),
                    null,
                    true,
                    true,
                    3,
                    1000L);
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            if (code == 0) {
                final CoinHistoriesResponseBody tmpBody = parseCoinHistoriesResponse(CoinManager.this, mgRes.body);
                if (tmpBody == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    this.coinInfo = null;
                    this.histories = null;
                } else {
                    this.result = CoinManagerResult.RESULT_OK;
                    this.coinInfo = tmpBody.coinInfo;
                    this.histories = tmpBody.history;

                    findCurrentActivity(CoinManager.this);
                    final CoinInfo oldCoinInfo = coinInfoCache.info;
                    coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), this.coinInfo);
                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                this.coinInfo = null;
                this.histories = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (this.retryCount++ <= 3) {
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                            new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            new NotifyTheCompletionOfCustomEventTask(retryCount, eventId, resultCode, listener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    return;
                }
            }

            if (this.listener != null) {
                this.listener.onBonusCoin(new CoinManagerResponse(this.result, code), this.coinInfo, this.histories);
            }
        }
    }

    /**
     * Calls the continuous-login bonus URL with only the fixed and device parameters; the coin
     * body it receives refreshes coinInfoCache and goes to the bonus listener.
     */
    public class NotificationForBonusCoinByContinuousLoginTask extends AsyncTask<Void, Void, Integer> {
        /** 再認証後のやり直し(CoinManagerNotificationForBonusCoinByContinuousLoginAuthRetryListener)が新しいタスクを作るための外側のマネージャー */
        public final CoinManager manager = CoinManager.this;
        public CoinManagerResult result;
        public CoinInfo coinInfo;
        public List<CoinHistory> histories;
        public int retryCount = 0;
        public final NotificationForBonusCoinListener listener;

        public NotificationForBonusCoinByContinuousLoginTask(final NotificationForBonusCoinListener listener) {
            this.listener = listener;
        }

        public NotificationForBonusCoinByContinuousLoginTask(final int retryCount, final NotificationForBonusCoinListener listener) {
            this.retryCount = retryCount;
            this.listener = listener;
        }

        @Override
        protected Integer doInBackground(final Void... params) {
            return notifyContinuousLogin();
        }

        public Integer notifyContinuousLogin() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            if (MGConnectionManager.isOffline()) {
                this.result = CoinManagerResult.RESULT_FAILED_OFFLINE;
                this.coinInfo = null;
                this.histories = null;
                return -1;
            }

            MGConnectionManager.MGResponse mgRes
                    = MGConnectionManager.request(
                    new StringBuilder(MGConnectionManager.CONTINUOUS_LOGIN_BONUS_URL)
                            .append("?aid=").append("SHXM07A")
                            .append("&aver=").append("1.2.23")
                            .append("&did=").append(deviceId)
                            .toString(),
                    null,
                    true,
                    true,
                    3,
                    1000L);
            if (mgRes == null) {
                mgRes = new MGConnectionManager.MGResponse();
            }

            final int code = MGConnectionManager.getResultCode(mgRes.resultCode);
            if (code == 0) {
                final CoinHistoriesResponseBody tmpBody = parseCoinHistoriesResponse(CoinManager.this, mgRes.body);
                if (tmpBody == null) {
                    this.result = CoinManagerResult.RESULT_FAILED_PARSE_ERROR;
                    this.coinInfo = null;
                    this.histories = null;
                } else {
                    this.result = CoinManagerResult.RESULT_OK;
                    this.coinInfo = tmpBody.coinInfo;
                    this.histories = tmpBody.history;

                    findCurrentActivity(CoinManager.this);
                    final CoinInfo oldCoinInfo = coinInfoCache.info;
                    coinInfoCache = new CoinInfoCache(System.currentTimeMillis(), this.coinInfo);
                }
            } else {
                this.result = CoinManagerResult.RESULT_FAILED_HTTP_ERROR;
                this.coinInfo = null;
                this.histories = null;
            }
            return code;
        }

        @Override
        protected void onPostExecute(final Integer code) {
            super.onPostExecute(code);

            if (code == -5) {
                // retry
                if (this.retryCount++ <= 3) {
                    accountManager.requestAuth(accountManager.getSavedAccount(), accountManager.getSavedPassword(),
                            new MGAccountManager.RequestAuthCallback() {
                        @Override
                        public void onRequestAuth(final int status, final String authToken, final long timeStampInMillis) {
                            new NotificationForBonusCoinByContinuousLoginTask(retryCount, listener)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    });
                    return;
                }
            }

            // The listener is called without a null check here, so it must not be null.
            this.listener.onBonusCoin(new CoinManagerResponse(this.result, code), this.coinInfo, this.histories);
        }
    }

    /**
     * One entry of refund_info_for_users; buildCoinInfo skips it when refund_code is empty or
     * current is missing.
     */
    public static class RefundInfoForUser {
        @SerializedName("refund_code")
        private String refundCode;
        @SerializedName("current")
        private CoinInfoBody current;
    }

    /**
     * Balance read from the single JSON key named below; its payCoin and payGiftCoin are added to
     * this app's refundable total.
     */
    public static class CurrentForOtherApps {
        @SerializedName("SHXM07I")
        private CoinInfoBody current;
    }

    /**
     * Top-level refund data. Its refund_code must be non-empty before any RefundInfo entry is
     * built, but the object's mere presence marks the CoinInfo as refundable.
     */
    public static class RefundInfoBody {
        @SerializedName("refund_code")
        private String refundCode;
        @SerializedName("current_for_other_apps")
        private CurrentForOtherApps currentForOtherApps;
        @SerializedName("refund_info_for_users")
        private List<RefundInfoForUser> refundInfoForUsers;
    }

    public static class AlreadyAchievesResponseBody {
        @SerializedName("already_achieves")
        public boolean alreadyAchieves;
    }

    /**
     * Absent totals stay 0 and an absent history list stays null.
     */
    public static class UserEventHistoriesBody {
        @SerializedName("total_entries")
        public int totalEntries;
        @SerializedName("total_pages")
        public int totalPages;
        @SerializedName("user_event_histories")
        public List<CoinUserEventHistory> userEventHistories;
    }

    /**
     * Gson fills the annotated fields; coinInfo has no annotation and is computed by buildCoinInfo
     * after parsing.
     */
    public static class CoinHistoriesResponseBody {
        @SerializedName("current")
        public CoinInfoBody current;
        @SerializedName("recovery_coin_infos")
        public RecoveryCoinInfoBody recoveryCoinInfos;
        @SerializedName("history")
        public List<CoinHistory> history;
        @SerializedName("work_coin_infos")
        public List<WorkMedalInfoBody> workCoinInfos;
        @SerializedName("refund_info")
        public RefundInfoBody refundInfo;
        public CoinInfo coinInfo;

        /**
         * Without a current object, coinInfo becomes null and the recovery, work and refund data
         * are ignored. Otherwise each balance is copied as read, with absent keys giving 0, and
         * recovery coins default to 0 when recovery_coin_infos is missing.
         */
        public static void buildCoinInfo(final CoinHistoriesResponseBody responseBody) {
            final CoinInfoBody body = responseBody.current;
            if (body == null) {
                responseBody.coinInfo = null;
                return;
            }

            final int payCoinValue = body.readPayCoin();
            final int freeBonusCoinValue = body.readFreeBonusCoin();
            final int freeAdCoinValue = body.readFreeAdCoin();
            final int payBonusCoinValue = body.readPayBonusCoin();
            final int payLogBonusCoinValue = body.readPayLogBonusCoin();
            final int gameFirstBonusCoinValue = body.readGameFirstBonusCoin();
            final int gameSecondBonusCoinValue = body.readGameSecondBonusCoin();
            final int logMenuBonusCoinValue = body.readLogMenuBonusCoin();
            final int payGiftCoinValue = body.readPayGiftCoin();
            final int rewardVideoAdCoinValue = body.readRewardVideoAdCoin();

            final RecoveryCoinInfoBody recovery = responseBody.recoveryCoinInfos;
            final int recoveryCoinValue = recovery != null ? recovery.readCoin() : 0;

            // Each work entry becomes a WorkMedalInfo; a missing work object leaves its work id
            // and title null rather than dropping the entry.
            final ArrayList<CoinInfo.WorkMedalInfo> cachedCoinInfos = new ArrayList<>();
            final List<WorkMedalInfoBody> coinInfos = responseBody.workCoinInfos;
            if (coinInfos != null) {
                for (final WorkMedalInfoBody wkCoinBody : coinInfos) {
                    final String workIdToken = wkCoinBody.idToken;
                    final String coinType = wkCoinBody.coinType;
                    final int coinValue = wkCoinBody.amount;
                    final WorkMedalInfoWorkBody work = wkCoinBody.work;
                    String title = null;
                    String work_idToken = null;
                    if (work != null) {
                        work_idToken = work.workIdToken;
                        title = work.title;
                    }
                    final String work_coinTimestamp = wkCoinBody.nextRecoveryTime;
                    cachedCoinInfos.add(new CoinInfo.WorkMedalInfo(workIdToken, coinType, coinValue, work_idToken, title, work_coinTimestamp));
                }
            }

            // 払い戻し情報を設定
            final ArrayList<CoinInfo.RefundInfo> cachedRefundInfo = new ArrayList<>();
            boolean refundable = false;
            // The first RefundInfo uses this app's payCoin plus payGiftCoin plus the same two
            // values from current_for_other_apps. Example: 100 + 20 + 30 + 0 = 150 gives
            // RefundInfo(refund_code, 150), while a total of 0 or less adds nothing. Per-user
            // entries are read only when the top-level refund_code is non-empty.
            if (responseBody.refundInfo != null) {
                if (!TextUtils.isEmpty(responseBody.refundInfo.refundCode)) {
                    int payGiftCoinTotal = payCoinValue + payGiftCoinValue;
                    if (responseBody.refundInfo.currentForOtherApps != null && responseBody.refundInfo.currentForOtherApps.current != null) {
                        payGiftCoinTotal += responseBody.refundInfo.currentForOtherApps.current.payCoin;
                        payGiftCoinTotal += responseBody.refundInfo.currentForOtherApps.current.payGiftCoin;
                    }

                    if (payGiftCoinTotal > 0) {
                        final String refundCode = responseBody.refundInfo.refundCode;
                        cachedRefundInfo.add(new CoinInfo.RefundInfo(refundCode, payGiftCoinTotal));
                    }

                    if (responseBody.refundInfo.refundInfoForUsers != null) {
                        // Each usable user entry gets its own total, built only from that user's
                        // payCoin plus payGiftCoin; the running total above is reset, not carried
                        // over. An entry with 5 and 0 adds RefundInfo(code, 5), while one with 0
                        // and 0 is left out.
                        for (RefundInfoForUser user : responseBody.refundInfo.refundInfoForUsers) {
                            String refundCode = user.refundCode;
                            CoinInfoBody current = user.current;
                            if (TextUtils.isEmpty(refundCode) || current == null) {
                                continue;
                            }

                            payGiftCoinTotal = 0;
                            payGiftCoinTotal += current.payCoin;
                            payGiftCoinTotal += current.payGiftCoin;
                            if (payGiftCoinTotal > 0) {
                                payGiftCoinTotal = 0;
                                payGiftCoinTotal += current.payCoin;
                                payGiftCoinTotal += current.payGiftCoin;

                                cachedRefundInfo.add(new CoinInfo.RefundInfo(refundCode, payGiftCoinTotal));
                            }
                        }
                    }

                }
                // Set for any non-null refund_info, including one whose refund_code is empty and
                // which therefore produced no entries.
                refundable = true;
            }

            // The argument order differs from the read order above (payBonus is second, payGift
            // tenth), so edits must keep each value in the position the CoinInfo constructor
            // expects.
            responseBody.coinInfo = new CoinInfo(payCoinValue, payBonusCoinValue, freeBonusCoinValue, freeAdCoinValue, payLogBonusCoinValue, gameFirstBonusCoinValue, gameSecondBonusCoinValue, logMenuBonusCoinValue, recoveryCoinValue, payGiftCoinValue, rewardVideoAdCoinValue, cachedCoinInfos, refundable, cachedRefundInfo);
        }
    }

    /**
     * nextRecoveryTime is kept as the raw string; the Gson date pattern does not apply to it
     * because the field is a String, not a Date.
     */
    public static class WorkMedalInfoBody {
        @SerializedName("id_token")
        private String idToken;
        @SerializedName("coin_type")
        private String coinType;
        @SerializedName("amount")
        private int amount;
        @SerializedName("work")
        private WorkMedalInfoWorkBody work;
        @SerializedName("next_recovery_time")
        private String nextRecoveryTime;
    }

    public static class WorkMedalInfoWorkBody {
        @SerializedName("work_id_token")
        private String workIdToken;
        @SerializedName("title")
        private String title;
    }

    /**
     * readCoin returns the current value, which is 0 when the key is absent.
     */
    public static class RecoveryCoinInfoBody {
        @SerializedName("current")
        private int current;

        public int readCoin() {
            return current;
        }
    }

    /**
     * Each key maps to one int. Absent keys stay 0, so a missing balance cannot be told apart from
     * a zero one. buildCoinInfo uses the read methods, but the refund totals read payCoin and
     * payGiftCoin directly.
     */
    public static class CoinInfoBody {
        @SerializedName("pay_coin")
        private int payCoin;
        @SerializedName("free_bonus_coin")
        private int freeBonusCoin;
        @SerializedName("free_ad_coin")
        private int freeAdCoin;
        @SerializedName("pay_bonus_coin")
        private int payBonusCoin;
        @SerializedName("pay_log_bonus_coin")
        private int payLogBonusCoin;
        @SerializedName("game_first_bonus_coin")
        private int gameFirstBonusCoin;
        @SerializedName("game_second_bonus_coin")
        private int gameSecondBonusCoin;
        @SerializedName("log_menu_bonus_coin")
        private int logMenuBonusCoin;
        @SerializedName("pay_gift_coin")
        private int payGiftCoin;
        @SerializedName("reward_video_ad_coin")
        private int rewardVideoAdCoin;

        public int readPayBonusCoin() {
            return payBonusCoin;
        }

        public int readPayCoin() {
            return payCoin;
        }

        public int readFreeBonusCoin() {
            return freeBonusCoin;
        }

        public int readFreeAdCoin() {
            return freeAdCoin;
        }

        public int readGameSecondBonusCoin() {
            return gameSecondBonusCoin;
        }

        public int readPayLogBonusCoin() {
            return payLogBonusCoin;
        }

        public int readLogMenuBonusCoin() {
            return logMenuBonusCoin;
        }

        public int readPayGiftCoin() {
            return payGiftCoin;
        }

        public int readRewardVideoAdCoin() {
            return rewardVideoAdCoin;
        }

        public int readGameFirstBonusCoin() {
            return gameFirstBonusCoin;
        }
    }
}
