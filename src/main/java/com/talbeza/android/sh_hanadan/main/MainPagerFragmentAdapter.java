/*
 * Turns a list of MainConfig.PagerInfo entries into the pages of the main pager, one page per
 * entry. For each requested position, getItem reads the entry's BuildFragmentInfo, looks up the
 * FragmentBuilder registered for its type in MainPagerFragmentConfig.builders, and passes it the
 * shared managers, pagerKey, container and the entry's argument. Built fragments are kept in a
 * SparseArray keyed by position until destroyItem drops them, so getFragment and
 * getCurrentFragment return only pages that currently exist. currentPosition is set from outside,
 * and a fragment built at that position is given the scroll listener and selected.
 */
package com.talbeza.android.sh_hanadan.main;

import android.content.Context;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.pagerview.PagerFragment;
import com.talbeza.android.sh_hanadan.pagerview.PagerView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.uphyca.android.loopviewpager.FragmentStatePagerAdapter;

import java.util.List;

/**
 * メイン画面のページャーのためのFragmentAdapter
 */
public class MainPagerFragmentAdapter extends FragmentStatePagerAdapter
{
    /** Context */
    public final Context              context;
    /** Fragment操作に使用 */
    public final FragmentManager      fragmentManager;
    /** ダウンロードマネージャへの参照 */
    public final MGDownloadManager downloadManager;
    /** ライブラリDLのダウンロードマネージャへの参照 */
    public final MGDownloadServiceManager downloadServiceManager;
    /** ローカルDB管理用 */
    public final MGDatabaseManager    databaseManager;
    /** ファイル操作に使用 */
    public final MGFileManager        fileManager;
    /** 全ラインアップ取得/ローカルファイル検索に使用 */
    public final MGPurchaseContentsManager purchaseContentsManager;
    /** タスク制御に使用 */
    public final MGTaskManager        taskManager;
    /** 認証に使用 **/
    public final MGAccountManager     accountManager;
    /** ユーザーの本棚同期に使用 */
    public final SyncManager          syncManager;
    /** コイン関連の画面の構築に使用 */
    public final CoinManager          coinManager;
    /** ネットワークの接続状態の取得に使用 */
    public final NetworkConnection networkConnection;
    /** タイプ判別のために必要 */
    public final String pagerKey;
    /** 各種ViewのContainer */
    public final ViewGroup container;
    /** 表示ページ情報 */
    public final List<MainConfig.PagerInfo> pagerInfos;
    /** スクロールリスナ */
    public final PagerView.PagerScrollListener scrollListener;
    /** 現在選択中のページ位置 */
    public int currentPosition = -1;

    /** 生成済みFragmentを保持 */
    public final SparseArray<PagerFragment> fragments = new SparseArray<>();

    /**
     * コンストラクタ
     * @param context Context
     * @param manager FragmentManager
     * @param downloadManager ダウンロードマネージャ 
     * @param downloadServiceManager ライブラリDLマネージャ 
     * @param databaseManager ローカルDB管理 
     * @param fileManager ファイル操作 
     * @param purchaseContentsManager 全ラインアップ取得/ローカルファイル検索 
     * @param taskManager タスク制御 
     * @param accountManager 認証 
     * @param syncManager 本棚同期 
     * @param coinManager コイン関連 
     * @param networkConnection ネットワーク接続状態の取得 
     * @param pagerKey ページャー判別 
     * @param container 各種ViewのContainer 
     * @param pagerInfos 表示ページ情報 
     * @param scrollListener スクロールリスナー 
     */
    public MainPagerFragmentAdapter(
            Context context,
            FragmentManager manager,
            MGDownloadManager downloadManager,
            MGDownloadServiceManager downloadServiceManager,
            MGDatabaseManager databaseManager,
            MGFileManager fileManager,
            MGPurchaseContentsManager purchaseContentsManager,
            MGTaskManager taskManager,
            MGAccountManager accountManager,
            SyncManager syncManager,
            CoinManager coinManager,
            NetworkConnection networkConnection,
            String pagerKey,
            ViewGroup container,
            List<MainConfig.PagerInfo> pagerInfos,
            PagerView.PagerScrollListener scrollListener)
    {
        // The same FragmentManager is also kept in fragmentManager so that restoreState can clear
        // the fragments it holds.
        super(manager);
        this.context = context;
        this.fragmentManager = manager;
        this.downloadManager = downloadManager;
        this.downloadServiceManager = downloadServiceManager;
        this.databaseManager = databaseManager;
        this.fileManager = fileManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.taskManager = taskManager;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
        this.networkConnection = networkConnection;
        this.pagerKey = pagerKey;
        this.container = container;
        this.pagerInfos = pagerInfos;
        this.scrollListener = scrollListener;
    }

    @Override
    public int getCount() {
        // A null pagerInfos list counts as zero pages, so getItem, getPageTitle and getFragment
        // reject every position.
        if (pagerInfos == null) {
            return 0;
        } else {
            return pagerInfos.size();
        }
    }

    @Override
    public Fragment getItem(final int position) {
        // Positions outside 0..getCount()-1 are logged and give null. With three entries,
        // positions -1 and 3 both fail here.
        if (position < 0 || position >= getCount()) {
            PathUtils2.logPosition("MainPagerFragmentAdapter:getItem invalid position : ", position, "PUBLIS");
            return null;
        }

        MainPagerFragmentBuilder.BuildFragmentInfo buildFragmentInfo = pagerInfos.get(position).fragmentInfo;

        // ビルド
        PagerFragment pagerFragment;
        // A missing BuildFragmentInfo leaves pagerFragment null. A type with no registered builder
        // does the same, and NONE has none. Either case reaches the failure log below and returns
        // null to the pager.
        if (buildFragmentInfo == null) {
            Log.e("PUBLIS", "MainPagerFragmentBuilder:buildPagerViewFragment buildFragmentInfo is null");
            pagerFragment = null;
        } else {
            // Only STORE_FRAGMENT has an entry in builders, so every other type gives null here.
            MainPagerFragmentBuilder.FragmentBuilder builder =
                    MainPagerFragmentConfig.builders.get(buildFragmentInfo.type);
            if (builder != null) {
                pagerFragment = builder.build(
                        downloadManager,
                        downloadServiceManager,
                        databaseManager,
                        fileManager,
                        purchaseContentsManager,
                        taskManager,
                        accountManager,
                        syncManager,
                        coinManager,
                        networkConnection,
                        pagerKey,
                        container,
                        buildFragmentInfo.argument
                );
            } else {
                Log.e("PUBLIS",
                        PathUtils2.newBuilder("MainPagerFragmentBuilder:buildPagerViewFragment non-supported fragment : ")
                        .append(buildFragmentInfo.type).toString());
                pagerFragment = null;
            }
        }

        // Fragmentを保持
        if (pagerFragment != null) {
            // Storing by position overwrites any fragment kept earlier for the same position.
            fragments.put(position, pagerFragment);
            // Only the fragment built for currentPosition gets the listener and selectPage here.
            // currentPosition starts at -1, so no fragment built before it is set is selected by
            // this method.
            if (currentPosition == position) {
                pagerFragment.setPagerScrollListener(scrollListener);
                pagerFragment.selectPage(position);
            }
        } else {
            PathUtils2.logPosition("MainPagerFragmentAdapter:getItem fail to create PagerViewFragment instance. position : ", position, "PUBLIS");
        }
        return pagerFragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        if (position >= 0 && position < getCount()) {
            // titleResId is resolved as a string resource through the adapter's Context.
            return context.getString(pagerInfos.get(position).titleResId);
        } else {
            PathUtils2.logPosition("MainPagerFragmentAdapter:getPageTitle invalid position : ", position, "PUBLIS");
            return null;
        }
    }

    /**
     * The state saved by the pager is ignored. Instead, every non-null fragment held by
     * fragmentManager is removed in one transaction, including any that this adapter did not
     * build. commit() schedules the transaction rather than running it at once.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader)
    {
        // 保存された状態は使わず、FragmentManager上の既存のFragmentを全て取り除く
        List<Fragment> fragments = fragmentManager.getFragments();
        if (fragments != null && !fragments.isEmpty()) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            for (Fragment f : fragments) {
                // Null entries in the list from getFragments are not passed to remove; they are
                // logged as a warning and skipped.
                if (f == null) {
                    Log.w("PUBLIS", "MainPagerFragmentAdapter:restoreState skip call remove. fragment is null.");
                    continue;
                }
                transaction.remove(f);
            }
            transaction.commit();
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The parent's removal runs first. Then the entry is dropped from fragments, so
        // getFragment returns null for that position until getItem builds it again.
        super.destroyItem(container, position, object);
        fragments.remove(position);
    }

    /**
     * Returns null while currentPosition is -1 or out of range, or when the fragment at that
     * position has not been built.
     */
    public PagerFragment getCurrentFragment() {
        return getFragment(currentPosition);
    }

    /** 指定位置の生成済みFragmentを取得する */
    public final PagerFragment getFragment(int position) {
        // An in-range position can still give null when no fragment is stored, for example before
        // getItem ran for it or after destroyItem removed it.
        if (position < 0 || position >= getCount()) {
            PathUtils2.logPosition("MainPagerFragmentAdapter:getFragment invalid position : ", position, "PUBLIS");
            return null;
        }

        return fragments.get(position);
    }
}
