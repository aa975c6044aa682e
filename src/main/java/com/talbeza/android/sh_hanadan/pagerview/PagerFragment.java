/*
 * Base fragment for pages that host a PagerView. It stores the selected page and scroll listener
 * even while no view exists, then applies them to mView once onViewCreated runs. Visibility goes
 * through a main-thread Handler: when the fragment is shown again the view is made invisible, and
 * a posted runnable reveals it later. That runnable is removed when the fragment is hidden or its
 * view destroyed. Subclasses supply a request queue through loadNext and hasPending, and
 * drainPending empties it before the view goes away.
 */
package com.talbeza.android.sh_hanadan.pagerview;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.sync.SyncManager;

public abstract class PagerFragment extends Fragment {
    /**
     * Not assigned in this class; every method here that uses it checks for null first, and
     * onDestroyView clears it.
     */
    public PagerView mView = null;

    /**
     * The manager fields are declared here but none is assigned in this class.
     */
    public MGDownloadManager mDownloadManager = null;
    public MGDownloadServiceManager mDownloadServiceManager = null;
    public MGDatabaseManager mDatabaseManager = null;
    public MGFileManager mFileManager = null;
    public MGPurchaseContentsManager mPurchaseContentsManager = null;
    public MGTaskManager mTaskManager = null;
    public MGAccountManager mAccountManager = null;
    public SyncManager mSyncManager = null;
    public CoinManager mCoinManager= null;
    public NetworkConnection mNetworkConnection = null;

    public String mPageTag = null;
    public ViewGroup mContainer = null;
    public Object mPageData = null;
    /**
     * -1 means no page has been selected yet; onViewCreated only applies a stored selection other
     * than -1.
     */
    public int mSelectedPage = -1;
    public PagerView.PagerScrollListener mScrollListener = null;

    /**
     * Bound to the main looper, so posted runnables touch the view on the UI thread whichever
     * thread posts them.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs after the messages already queued on the main looper, so the view appears only after
     * that pending work.
     */
    public final Runnable mShowViewRunnable = new Runnable() {
        @Override
        public void run() {
            if (mView != null) {
                mView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * リクエストがあれば処理を行う
     *
     * @return 次回以降にリクエストがあるかないかを返す
     */
    public abstract boolean loadNext();

    /**
     * リクエストがあるかを返す
     *
     * @return あるならtrue、なければfalse
     */
    public abstract boolean hasPending();

    /**
     * Ignores loadNext's return value and relies only on hasPending, so loadNext must eventually
     * make hasPending false or this loop does not end.
     */
    public void drainPending() {
        while (hasPending()) {
            loadNext();
        }
    }

    public void selectPage(int page) {
        // Stored before the null check so that onViewCreated can apply the page when the view is
        // created later.
        mSelectedPage = page;
        if (mView == null) {
            Log.e("PUBLIS", "PagerFragment:onPageSelect mView is null");
            return;
        }
        mView.select(page);
        if (mView.getVisibility() != View.VISIBLE) {
            mHandler.post(mShowViewRunnable);
        }
    }

    public void setPagerScrollListener(PagerView.PagerScrollListener listener) {
        mScrollListener = listener;
        if (mView == null) {
            Log.e("PUBLIS", "PagerFragment:setPagerScrollListener mView is null");
            return;
        }
        mView.setPagerScrollListener(listener);
    }

    @Override
    public void onDestroyView() {
        // Pending requests are drained while mView is still set, and a queued reveal is discarded
        // together with the view.
        drainPending();
        mHandler.removeCallbacks(mShowViewRunnable);
        mView = null;
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            mHandler.removeCallbacks(mShowViewRunnable);
        } else {
            // Hides the view at once and reveals it on a later main-loop pass, after the work
            // already queued ahead of it.
            if (mView != null) {
                mView.setVisibility(View.INVISIBLE);
            }
            mHandler.post(mShowViewRunnable);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Applies the listener and selection stored while mView was null, and marks the view
        // ready.
        if (mView != null) {
            mView.setId(R.id.pager_view_id);
            mView.mReady = true;
            mView.setPagerScrollListener(mScrollListener);
            if (mSelectedPage != -1) {
                mView.select(mSelectedPage);
            }
        }
    }
}
