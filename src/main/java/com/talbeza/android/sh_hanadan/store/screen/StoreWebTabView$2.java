package com.talbeza.android.sh_hanadan.store.screen;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * tabView must be assigned before onRefresh runs.
 */
public class StoreWebTabView$2 implements PullToRefreshBase.OnRefreshListener<LinearLayout> {
    public StoreWebTabView tabView;
    @Override
    public void onRefresh(PullToRefreshBase<LinearLayout> linearLayoutPullToRefreshBase) {
        // When F() is true no reload is attempted; the message is shown and the finish runnable is
        // posted right away.
        if(MGConnectionManager.isOffline()) {
            Context context = tabView.context;
            String mes = context.getString(R.string.refresh_offline_message);
            Toast.makeText(tabView.context, mes, Toast.LENGTH_SHORT).show();
            tabView.handler17.post(new StoreWebTabView$6(tabView));
            return;
        }
        if (tabView.subWebView != null) {
            // After a reload starts, the finish runnable is not posted here. The web view client
            // callbacks that call onRefreshFinished are left to finish the refresh.
            if (tabView.subWebView.reloadFull2()) {
                tabView.nextRefreshTime = System.currentTimeMillis() + 600000L;
                return;
            }
        }
        // Reached when there is no sub web view or reloadFull2 returned false.
        tabView.handler17.post(new StoreWebTabView$6(tabView));
    }
}
