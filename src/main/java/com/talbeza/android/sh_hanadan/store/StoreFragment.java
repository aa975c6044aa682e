/*
 * Hosts a store screen inside a page of the main-screen pager. fragmentBuilder creates the
 * fragment from the shared managers and a StoreFragmentInfo. onCreateView then turns that info
 * into build info and asks StoreViewBuilder for the view. Lifecycle calls are forwarded to that
 * view, and loadNext and hasPending let the pager close the view's child screens one at a time.
 */
package com.talbeza.android.sh_hanadan.store;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.main.MainPagerFragmentBuilder;
import com.talbeza.android.sh_hanadan.pagerview.PagerFragment;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

/**
 * メイン画面のページャーにストア画面を表示するFragment<br>
 * mPageDataに渡されたStoreFragmentInfoのスクリーンタイプの画面をStoreViewBuilderで生成して表示する。
 */
public class StoreFragment extends PagerFragment {

    /** MainPagerFragmentConfigに登録するビルド処理 */
    public static final MainPagerFragmentBuilder.FragmentBuilder fragmentBuilder = new MainPagerFragmentBuilder.FragmentBuilder() {
        // Returns null when the argument is not a StoreFragmentInfo, so the pager gets no fragment
        // instead of one whose cast in onCreateView would throw.
        @Override
        public PagerFragment build(MGDownloadManager downloadManager, MGDownloadServiceManager downloadServiceManager,
                                   MGDatabaseManager databaseManager, MGFileManager fileManager,
                                   MGPurchaseContentsManager purchaseContentsManager, MGTaskManager taskManager,
                                   MGAccountManager accountManager, SyncManager syncManager, CoinManager coinManager,
                                   NetworkConnection networkConnection, String pagerKey, ViewGroup container, Object argument) {
            if (!(argument instanceof StoreFragmentInfo)) {
                Log.e("PUBLIS", "StoreFragment:build argument is not StoreFragmentInfo");
                return null;
            }
            // Managers and page data are assigned straight to fields rather than put in a Bundle,
            // so they exist only on this instance.
            StoreFragment fragment = new StoreFragment();
            fragment.mDownloadManager = downloadManager;
            fragment.mDownloadServiceManager = downloadServiceManager;
            fragment.mDatabaseManager = databaseManager;
            fragment.mFileManager = fileManager;
            fragment.mPurchaseContentsManager = purchaseContentsManager;
            fragment.mTaskManager = taskManager;
            fragment.mAccountManager = accountManager;
            fragment.mSyncManager = syncManager;
            fragment.mCoinManager = coinManager;
            fragment.mNetworkConnection = networkConnection;
            fragment.mPageTag = pagerKey;
            fragment.mContainer = container;
            fragment.mPageData = argument;
            return fragment;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This cast relies on the builder having already checked the argument type.
        StoreFragmentInfo info = (StoreFragmentInfo) mPageData;
        StoreViewBuilder.BuildViewInfo buildViewInfo = info.createBuildViewInfo(getActivity(),
                mDownloadManager, mFileManager, mDatabaseManager, mPurchaseContentsManager,
                mDownloadServiceManager, mTaskManager, mNetworkConnection, mAccountManager, mSyncManager, mCoinManager);
        // 子画面の追加先
        buildViewInfo.viewGroup = mContainer;
        // createView returns null for screen types it does not support; the error is logged and
        // null becomes the view, so the page stays empty and the lifecycle forwards below are
        // skipped.
        StoreScreenBaseView view = StoreViewBuilder.instance.createView(info.screenType, buildViewInfo);
        if (view == null) {
            Log.e("PUBLIS", "StoreFragment:onCreateView non-supported screen type : " + info.screenType);
        }
        mView = view;
        return view;
    }

    /** 表示中のストア画面 */
    public StoreScreenBaseView getStoreView() {
        return (StoreScreenBaseView) mView;
    }

    @Override
    public void onResume() {
        // Resume is forwarded after the fragment's own resume, while pause and stop are forwarded
        // before the fragment's own, so the store view starts last and stops first.
        super.onResume();
        if (mView != null) {
            getStoreView().onResume();
        }
    }

    @Override
    public void onPause() {
        if (mView != null) {
            getStoreView().onPause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        if (mView != null) {
            getStoreView().onStop();
        }
        super.onStop();
    }

    /**
     * 表示中の子画面を一つ閉じる。
     * @return まだ閉じる子画面があればtrue
     */
    @Override
    public boolean loadNext() {
        if (mView == null) {
            return false;
        }
        // Returns true only if popChildView returns true and a child is still active afterwards;
        // otherwise it returns false.
        return getStoreView().popChildView() && hasPending();
    }

    /**
     * 閉じられる子画面があるかを返す。
     */
    @Override
    public boolean hasPending() {
        // With no store view there is never anything to close.
        return mView != null && getStoreView().hasActiveChild();
    }
}
