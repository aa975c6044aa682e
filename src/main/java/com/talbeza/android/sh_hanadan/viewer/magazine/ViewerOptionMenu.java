/*
 * Turns a chosen viewer menu item into its action. Each selection first closes the popup option
 * menu and the main menu. The item id then opens the page-switcher dialog or the bookmark screen,
 * queues a share or settings request on the GL handler, or changes orientation through the
 * controller built in the constructor. Unknown ids only close the menus, and every selection is
 * reported as handled.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.viewer.common.ActivityOrientationController;
import com.talbeza.android.sh_hanadan.viewer.common.BookMarkDialog;
import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;

import java.util.Objects;

public class ViewerOptionMenu {
    public MGViewerActivity activity;
    public PopupOptionMenu popupOptionMenu;
    public Menu menu;
    public ActivityOrientationController orientationController;

    public ViewerOptionMenu(MGViewerActivity activity) {
        this.activity = activity;
        orientationController = new ActivityOrientationController(activity);
    }

    /**
     * オプションメニューが選択された際の処理
     */
    public boolean onItemSelected(MenuItem item) {
        /* ポップアップ閉じる */
        activity.viewManager.getViewMenu().hidePopupOptionMenu();
        activity.viewManager.getViewMenu().hideMenu();

        switch (item.getItemId()) {
            /* ページ */
            case R.id.reader_pages:
                activity.viewManager.getViewMenu().hidePopupOptionMenu();
                ViewMenu viewMenu = activity.viewManager.getViewMenu();
                Objects.requireNonNull(viewMenu);
                // The dialog is kept on the ViewMenu while it is open, and the dismiss listener
                // sets the field back to null.
                viewMenu.pageSwitcherDialog = new PageSwitcherDialog(viewMenu.viewerActivity, R.style.dialog_back_transparent);
                viewMenu.pageSwitcherDialog.show();
                viewMenu.pageSwitcherDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        viewMenu.pageSwitcherDialog = null;
                    }
                });
                break;
            case R.id.reader_bookmark:
                activity.viewManager.getViewMenu().hidePopupOptionMenu();
                Intent intent = new Intent();
                intent.setPackage(activity.getPackageName());
                intent.setClass(activity, BookMarkDialog.class);
                // GL pause and releaseGlOnPause are switched off before the bookmark screen opens;
                // request code 5 identifies its result.
                if (activity.glView == null) {
                    Log.e("PUBLIS", "MGViewerActivity::setUseGLPause() mGLView is null");
                } else {
                    activity.glView.setUseGLPause(false);
                }
                activity.releaseGlOnPause = false;
                activity.startActivityForResult(intent, 5);
                break;
            case R.id.reader_tweet:
                activity.viewManager.getViewMenu().hidePopupOptionMenu();
                // shareText is cleared, then any queued message 46 is replaced with one due now.
                activity.glView.glHandler.shareText = null;
                activity.glView.glHandler.cancelMessage(46);
                activity.glView.glHandler.enqueue(46, 0L);
                return true;

            case R.id.reader_setting:
                activity.viewManager.getViewMenu().hidePopupOptionMenu();
                // Settings are requested as message 38 with argument 0.
                activity.glView.glHandler.postWithArg(38, 0);
                break;
            case R.id.reader_rot_ctrl:
                orientationController.updateOrientation();
                break;
        }

        return true;
    }
}
