/*
 * Applies one show-or-hide change to a ProgressListView's footer progress area, reading and
 * writing the list's public footerView, progressBar, adapter and useFooterProgressBar fields
 * directly. ProgressListView posts instances to its main-looper handler, so these view changes run
 * on the UI thread.
 */
package com.talbeza.android.sh_hanadan.widget;

import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;

class FooterProgressUpdater implements Runnable {
    private final ProgressListView listView;
    private final boolean visible;
    private final boolean notifyAdapter;

    public FooterProgressUpdater(ProgressListView listView, boolean visible, boolean notifyAdapter) {
        this.listView = listView;
        this.visible = visible;
        this.notifyAdapter = notifyAdapter;
    }

    @Override
    public void run() {
        // Hiding is applied even when useFooterProgressBar is false, so the footer can always be
        // cleared.
        if(!visible) {
            listView.progressBar.setVisibility(View.GONE);
            listView.footerView.setVisibility(View.GONE);
            if(notifyAdapter) {
                if(listView.adapter != null && listView.adapter instanceof BaseAdapter) {
                    ((BaseAdapter)listView.adapter).notifyDataSetChanged(); // 変更を通知
                } else {
                    listView.invalidateViews();
                }
            }
            return;
        } else if(!listView.useFooterProgressBar) {
            // フッタにプログレスを表示しない設定
            return;
        }

        // A second show request for a footer that is already visible is logged and dropped,
        // including its adapter notification.
        if(listView.footerView.getVisibility() == View.VISIBLE) {
            Log.w("PUBLIS", "ProgressListView:changeProgressBarVisible() has already been added to the footer progress.");
            return;
        }

        listView.footerView.setVisibility(View.VISIBLE);
        listView.progressBar.setVisibility(View.VISIBLE);

        // Once the footer changes, a BaseAdapter is told its data changed; any other adapter gets
        // its child views rebuilt through invalidateViews instead.
        if(notifyAdapter) {
            if(listView.adapter != null && listView.adapter instanceof BaseAdapter) {
                ((BaseAdapter)listView.adapter).notifyDataSetChanged(); // 変更を通知
            } else {
                listView.invalidateViews();
            }
        }
    }
}
