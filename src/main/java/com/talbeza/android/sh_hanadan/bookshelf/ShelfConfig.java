/*
 * Holds static shelf-screen settings and decides whether to show a first-run warning dialog. Cover
 * sizes come from dimension resources through getCoverParams, one cover renderer is created in a
 * static block, and the sort and shelf-type defaults sit in static fields. showFirstAlertIfNeeded
 * either waits on an EULA observer until agreement arrives or checks a stored preference and the
 * saved account before showing the dialog. The dialog and the observer are each tracked through a
 * weak reference in a single static field, so at most one of each is tracked at a time.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.util.EulaTools;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

/**
 * 本棚画面に関する設定値を集めたクラス
 */
public class ShelfConfig {
    /**
     * Process-wide default sort order; it is public, static and mutable, so any caller can change
     * it for everyone.
     */
    public static Bookshelf.SortType sortType = Bookshelf.SortType.LAST_OPEN_DATE;
    /**
     * ALL_SHELF is listed before SERIES_SHELF.
     */
    public static final Bookshelf.ShelfType[] shelfTypes = {
        Bookshelf.ShelfType.ALL_SHELF, Bookshelf.ShelfType.SERIES_SHELF};

    public static int coverWidthMax = 150;
    public static int coverHeightMax = 100;
    public static int coverHeightMin = 60;
    /**
     * Pixel sizes for one cover cell as produced by getCoverParams; spacing holds the vertical gap
     * derived from the grid height.
     */
    public static class CoverParams {
        public int width;
        public int height;
        public int spacing;
        public int heightDiff;
        public CoverParams(int width, int height, int spacing, int heightDiff) {
            this.width = width;
            this.height = height;
            this.spacing = spacing;
            this.heightDiff = heightDiff;
        }
    }

    public static CoverParams getCoverParams(Context context){
        Resources resource = context.getResources();

        final int cover_grid_height
            = resource.getDimensionPixelSize(R.dimen.shelf_cover_grid_height);
        // Width keeps a 240:379 ratio to the height using integer division; for example, a height
        // of 200 px gives 48000 / 379 = 126 px.
        final int cover_grid_width = cover_grid_height * 240 / 379;
        final int cover_grid_heightDiff;
        int cover_grid_spacing_vertical;
        cover_grid_heightDiff = resource.getDimensionPixelSize(
            R.dimen.shelf_cover_grid_height_diff);
        cover_grid_spacing_vertical
            = ShelfUtils.getCoverGridHeight(context, cover_grid_height, cover_grid_heightDiff) / 11;

        return new CoverParams(cover_grid_width, cover_grid_height,
            cover_grid_spacing_vertical,cover_grid_heightDiff);
    }

    public static final BookshelfCoverViewRenderer coverViewRenderer;
    static {
        // Created once when the class is loaded and shared by every user of this class.
        coverViewRenderer = new ImplBookshelfCoverViewRenderer();
    }
    
    /** 初回起動時の注意喚起ダイアログ */
    public static WeakReference<AlertDialog> firstAlertDialog = null;
    /** EULA確認の Observer */
    public static WeakReference<Observer> eulaObserver = null;

    /** 本棚の背景画像リソース */
    public static final int[] shelfBackgroundsPrimary = {R.drawable.opt_shelf_bg};
    /**
     * Every background set currently holds the same single drawable.
     */
    public static final int[] shelfBackgroundsSecondary = {R.drawable.opt_shelf_bg};
    public static final int[] shelfBackgroundsTertiary = {R.drawable.opt_shelf_bg};
    public static final int[] shelfBackgroundsQuaternary = {R.drawable.opt_shelf_bg};

    /**
     * 初回起動時の注意喚起ダイアログを必要な場合だけ表示する。
     * EULA未同意の場合は同意完了時に再度呼び出されるよう Observer を登録する。
     *
     * @param context アクティビティへのリファレンス
     * @param databaseManager ApplicationクラスのmgDatabaseManager
     * @param accountManager ApplicationクラスのmgAccountManager
     * @param initialLoginPreference 初回表示済みかどうかを管理するFlagKey、Flag管理を行わない場合はnull
     */
    public static void showFirstAlertIfNeeded(Context context, MGDatabaseManager databaseManager,
                                       MGAccountManager accountManager, String initialLoginPreference){
        // Stays false on the EULA path, so a call that only registers the observer never shows the
        // dialog.
        boolean showAlert = false;

        // この時点でまだEULAに同意していない場合は同意が完了した時にこの処理に再度戻ってくる
        if(EulaTools.shouldShowEula(context, databaseManager)){
            // EULA確認Observer登録
            final EulaTools eulaTools = EulaTools.getInstance();
            // Any earlier observer still reachable through this field is unregistered first, so
            // repeated calls before agreement do not pile up observers.
            Observer oldObserver = eulaObserver == null ? null : eulaObserver.get();
            if (oldObserver != null) {
                eulaTools.deleteObserver(oldObserver);
            }
            EulaAgreementObserver observer = new EulaAgreementObserver(eulaTools, context, databaseManager,
                    accountManager, initialLoginPreference);
            // EULAの同意結果に応じたObserver生成、登録、保持
            eulaObserver = new WeakReference<>(observer);
            eulaTools.addObserver(observer);
        }
        // EULAに同意済み、または同意不要な場合、初回ダイアログを表示するかの判定をする
        else {
            // A dialog still referenced from an earlier call blocks a second one, because
            // showAlert then stays false.
            if (firstAlertDialog == null || firstAlertDialog.get() == null) {
                showAlert = true;
                boolean initialLoginCompleted = false;
                if (initialLoginPreference != null){
                    SharedPreferences sharedPreferences = databaseManager.getPreferences();
                    // An absent value marks the first run. Writing "1" right away means this
                    // branch is taken at most once for each preference key.
                    if (sharedPreferences.getString(initialLoginPreference, null) == null){
                        // 保存値がない場合は初回とみなし、状態を保存する
                        databaseManager.savePreferenceString(initialLoginPreference, "1");
                        initialLoginCompleted = true;
                    }
                }

                // 初回ダイアログを表示するかの最終的な判定
                if (!initialLoginCompleted || accountManager.getSavedAccount() != null) {
                    // 初回でない場合、または保存済みのアカウントがある場合は表示しない
                    showAlert = false;
                }
            }
        }
        
        if (!showAlert) {
            return;
        }

        Resources resources = context.getResources();

        String msgFirstAlert = resources.getString(R.string.shelf_msg_first_alert_dialog);
        AlertDialog alertDialog = MGDialogManager.showSimpleAlertDialog(context, msgFirstAlert,
                resources.getString(R.string.reader_close),
                false, null);
        // Kept weakly so that the next call can tell whether this dialog is still held.
        firstAlertDialog = new WeakReference<>(alertDialog);
    }

    /**
     * EULA確認の Observer
     */
    public static class EulaAgreementObserver implements Observer {
        public final EulaTools eulaTools;
        public final Context context;
        public final MGDatabaseManager databaseManager;
        public final MGAccountManager accountManager;
        public final String key;

        /**
         * Stores the arguments of the deferred showFirstAlertIfNeeded call so the call can be
         * repeated unchanged after the EULA result arrives.
         */
        public EulaAgreementObserver(EulaTools eulaTools, Context context, MGDatabaseManager databaseManager,
                MGAccountManager accountManager, String key) {
            this.eulaTools = eulaTools;
            this.context = context;
            this.databaseManager = databaseManager;
            this.accountManager = accountManager;
            this.key = key;
        }

        @Override
        public void update(Observable observable, Object data) {
            // Unregisters itself and clears the static field before anything else, so one
            // notification is handled only once and the repeated showFirstAlertIfNeeded call
            // starts with no old observer.
            eulaTools.deleteObserver(this);
            ShelfConfig.eulaObserver.get();
            ShelfConfig.eulaObserver = null;
            // The notification payload is unboxed as a boolean; only true repeats the dialog
            // check, while false just ends the wait.
            if ((boolean)data) {
                // EULA同意が完了した場合、注意喚起ダイアログ表示処理へ戻る
                ShelfConfig.showFirstAlertIfNeeded(context, databaseManager, accountManager, key);
            }
        }
    }
}
