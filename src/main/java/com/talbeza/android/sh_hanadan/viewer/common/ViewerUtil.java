/*
 * Static helpers shared by the reader screens. They turn a tap position into a page-turn direction
 * from the tap-area preferences, pick a reader menu type, and classify content IDs by substring.
 * They also read and write resume pages, keeping look-inside previews under their own key, and
 * send broadcast intents. Finally they match music-stream mute to the sound preference, build the
 * front-viewer ad dialog, and keep canceled PPV state in preferences. Nothing is stored in this
 * class; shared state lives in the PublisPreferenceManager singleton and in MGDatabaseManager and
 * its preferences.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.WebViewWithFooter;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderUtils;
import com.talbeza.android.util.ScreenUtils;

import java.util.Date;
import java.util.List;

public class ViewerUtil {

    public enum TapPageMoveDirection {
        NONE,  // 何も操作しない
        LEFT,
        RIGHT;
    }

    public enum VerticalTapPageMoveDirection {
        NONE, // 何も操作しない
        UP,
        DOWN;
    }

    /**
     * Returns the bound that getTapPageMoveDirection compares with y. It is 40% of
     * ScreenUtils.getScreenSize, plus two thirds of the gap between tapAreaWidth() and the stored
     * move-area setting, summed as a float and then truncated. Example: screen size 1000,
     * tapAreaWidth 300 and setting 150 give 400 + 99.9, which becomes 499. The screen size comes
     * from the preference manager's own context; c only decides which setting is read.
     */
    public final static int getTapPageMoveAreaWidth(final Context c, final boolean isNovel) {
        final int maxWidth = (int)(ScreenUtils.getScreenSize(PublisPreferenceManager.getInstance().context) * 0.40f);
        return (int)(maxWidth + (PublisPreferenceManager.getInstance().tapAreaWidth() - getTapPageMoveAreaSetting(c, isNovel)) * 0.666f);
    }

    /**
     * The y check runs first, so a tap with y below the bound does nothing even at the edges.
     * Otherwise the setting's width, measured in from each side, marks the left and right zones.
     * Example: display 1080 and setting 200 give LEFT for x=150, RIGHT for x=900 (past 880) and
     * NONE for x=500.
     */
    public final static TapPageMoveDirection getTapPageMoveDirection(final Context c, final float x, final float y, final boolean isNovel) {
        final int tapPageMoveAreaWidth = getTapPageMoveAreaSetting(c, isNovel);
        final int tapPageAreaWidth = getTapPageMoveAreaWidth(c, isNovel);
        final int displayWidth = ((WindowManager)c.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
        if (y < tapPageAreaWidth) {
            return TapPageMoveDirection.NONE;
        } else if (x < tapPageMoveAreaWidth) {
            return TapPageMoveDirection.LEFT;
        } else if (x > (displayWidth - tapPageMoveAreaWidth)) {
            return TapPageMoveDirection.RIGHT;
        } else {
            return TapPageMoveDirection.NONE;
        }
    }

    /**
     * Starts at INDEX and switches to CONTENTS only when ReaderUtils reports the item viewable in
     * the viewer. READING_BONUS and NONE are never returned here.
     */
    public static final ReaderMenuType getReaderMenuType(final MGOnlineContentsListItem contentsItem) {
        ReaderMenuType readerMenuType = ReaderMenuType.INDEX;
        if (ReaderUtils.isViewableInViewer(contentsItem)) {
            readerMenuType = ReaderMenuType.CONTENTS;
        }
        return readerMenuType;

    }

    /**
     * Parses the stored preference as an int, so a non-numeric value makes Integer.parseInt throw.
     * The novel or comic key follows isNovel. On a SettingViewerActivity, the screen's settings
     * XML decides instead: any of the three novel top XMLs selects the novel key, and anything
     * else selects the comic key.
     */
    public final static int getTapPageMoveAreaSetting(final Context c, final boolean isNovel) {
        boolean isNovelViewerSetting = isNovel;

        if (c instanceof SettingViewerActivity) {
            final int settingsResId = ((SettingViewerActivity)c).settingsResId;
            isNovelViewerSetting =  (settingsResId == R.xml.setting_viewer_top ||
                    settingsResId == R.xml.setting_viewer_epub_novel_top ||
                    settingsResId == R.xml.setting_viewer_xmdf_novel_top);
        }
        return Integer.parseInt(PublisPreferenceManager.getInstance().get(isNovelViewerSetting ?
                R.string.setting_key_novel_tap_page_move_area : R.string.setting_key_comic_tap_page_move_area).toString());
    }

    /**
     * Case-sensitive match anywhere in the ID. The ID must be non-null, since contains is called
     * on it directly.
     */
    public static boolean isFreeOrPayContent(String contentId) {
        boolean isFreeOrPay = contentId.contains("FREE")
                || contentId.contains("PAY");
        return isFreeOrPay;
    }

    /**
     * コンテンツID文字列がSHSA始まりで、且つFREEを含むかを判定する
     */
    public static boolean isFreeShsaContent(String contentId) {
        boolean isFreeShsa = false;
        // A null ID gives false instead of throwing.
        if (contentId != null) {
            isFreeShsa = (contentId.startsWith("SHSA") &&
                    contentId.contains("FREE"));
        }
        return isFreeShsa;
    }

    /**
     * 一覧のアイテムが立ち読み(LookInside)をダウンロード中またはダウンロード済みなら true
     */
    public static boolean isLookInsideContent(String contentId) {
        // IDs with no online item in MGContentsManager give false.
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        return item != null && (item.isLookinsideDownloaded() || item.isDownloadingLookinside());
    }

    /**
     * 保存したページ番号のデータを返す
     * @param isLookInside true:LookInsideページに戻る false:一般の最終ページ
     * @return {@link com.talbeza.android.sh_hanadan.common.MGDatabaseManager.ResumePageData}
     */
    public static MGDatabaseManager.ResumePageData getResumePageData(final MGDatabaseManager dbMgr, final boolean isLookInside, final String contentId) {
        //lookInsideの場合ContentIdに"_lookinside"を付与して取得
        final String keyContentId = (isLookInside) ? contentId + "_lookinside" : contentId;
        // The suffixed key keeps preview and full-book resume pages apart, so neither overwrites
        // the other; it must match the key built in saveResumePageData.
        return dbMgr.getResumePage(keyContentId);
    }

    /**
     * ページ番号のデータを保存する
     * @param isLookInside true:LookInsideページに戻る false:一般の最終ページ
     * @param contentId コンテンツのContentID
     * @param resumePageData コンテンツのページ番号のデータ
     */
    public static void saveResumePageData(final MGDatabaseManager dbMgr, final boolean isLookInside, final String contentId, final MGDatabaseManager.ResumePageData resumePageData) {
        //lookInsideの場合ContentIdに"_lookinside"を付与して保存
        final String keyContentId = (isLookInside) ? contentId + "_lookinside" : contentId;
        // SQLiteDatabase要求
        dbMgr.acquireDatabase();

        // The outer finally pairs acquireDatabase with releaseDatabase, so the release runs even
        // if opening the database or the transaction throws.
        try {
            final SQLiteDatabase targetDb = dbMgr.getWritableDatabase();
            targetDb.beginTransaction();
            // The transaction is marked successful only if the save returns normally. On
            // SQLException, endTransaction rolls the write back and the method still returns
            // normally.
            try {
                dbMgr.saveResumePageData(targetDb, keyContentId, resumePageData);
                // コミット
                targetDb.setTransactionSuccessful();
            } catch (SQLException e) {
            } finally {
                // トランザクション終了
                targetDb.endTransaction();
            }
        } finally {
            // SQLiteDatabase解放
            dbMgr.releaseDatabase();
        }
    }

    /**
     * BookMarkListItemの日時を秒単位に切り捨てる.
     */
    public final static void truncateBookMarkTime(final BookMarkListItem bookMarkListItem) {
        // Integer division drops the sub-second part, for example 12345 becomes 12000.
        bookMarkListItem.bookmarkDate = (bookMarkListItem.bookmarkDate / 1000) * 1000;
    }

    /**
     * 他アプリへの変化を通知するブロードキャストを送信
     * @param context　コンテキスト
     */
    public final static void sendOtherAppChangeBroadcast(final Context context) {
        // Implicit broadcast with only an action set; only receivers whose filters match this
        // exact action string get it.
        final Intent intent = new Intent();
        intent.setAction("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_ONCHANGE_OTHER_APP");
        context.sendBroadcast(intent);
    }

    /**
     * レンダリング再開を通知するブロードキャストを送信
     * @param context　コンテキスト
     */
    public final static void sendRestartRenderingBroadcast(final Context context) {
        // Same pattern as the other-app broadcast, with a different action string.
        final Intent intent = new Intent();
        intent.setAction("com.talbeza.android.sh_hanadan.ViewerUtil.ACTION_RESTART_RENDERING");
        context.sendBroadcast(intent);
    }

    /**
     * サウンドのON/OFF設定値がOnの場合はtrueを返す
     */
    public static final boolean isSoundOn(){
        // The cast unboxes the stored value, so the value for this key must be an Integer; null
        // would throw. Any non-zero value counts as on.
        int int_sound_setting = (Integer) PublisPreferenceManager.getInstance().get(R.string.setting_key_sound);
        if(int_sound_setting != 0){
            return true;
        }else{
            return false;
        }
    }

    /**
     * サウンドのミュート状態を変更する。
     * @param context アクティビティのコンテキスト
     */
    public static final void updateSoundMute(final Context context) {
        // Sets STREAM_MUSIC mute to the opposite of isSoundOn, so calling it again after the
        // setting changes brings the stream back in line.
        if(isSoundOn() == false){
            ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE))
            .setStreamMute(AudioManager.STREAM_MUSIC, true);
        }else{
            ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE))
            .setStreamMute(AudioManager.STREAM_MUSIC, false);
        }
    }

    /**
     * フロントビューワー広告のダイアログを生成して表示する
     * @param dialogListener ダイアログのキャンセル時リスナー
     */
    public static AlertDialog createFrontViewerAdDialog(final Context context, final MGOnlineContentsListItem contentsItem,
            final WebViewClient webViewClient, final DialogInterface.OnCancelListener dialogListener) {

        // Null is returned both here and when there is no front-viewer ad URL, so callers must
        // handle a null dialog.
        if (contentsItem == null) {
            return null;
        }

        final String url = contentsItem.getFirstTagName(SLIM_CONFIG.TagGroupType.AD_URL_FRONT_VIEWER);
        if(url != null && !url.isEmpty()){
            final WebViewWithFooter webViewWithFooter = new WebViewWithFooter(context, null);
            // Hardware layer only inside ReaderActivity; every other context renders the ad in
            // software.
            if (context instanceof ReaderActivity) {
                webViewWithFooter.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else {
                //ReaderActivity以外ではソフトウェアレンダリングとする
                webViewWithFooter.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            webViewWithFooter.setWebViewClient(webViewClient);

            webViewWithFooter.hideFooter();

            webViewWithFooter.loadUrl(url);

            final AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(webViewWithFooter)
            .setOnCancelListener(dialogListener)
            .create();

            MGDialogManager.applyKeyListener(dialog);
            MGDialogManager.trackDialog(dialog, context);
            dialog.show();
            MGDialogManager.resizeWindowToScreen(context, dialog.getWindow());

            // 閉じるボタン追加
            ImageView cb = new ImageView(context);
            cb.setImageResource(R.drawable.ic_close_oval);
            cb.setOnClickListener(new CancelDialogClickListener(dialog));

            // Margins are written in dp and scaled by density; at density 2.0, 18 and 12 become 36
            // and 24 px.
            final float density = context.getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.RIGHT | Gravity.TOP;
            params.rightMargin = (int)(18 * density);
            params.topMargin = (int)(12 * density);
            // Overlays the close button on the top-right of the dialog's content, above the web
            // view. Clicking it calls cancel(), which fires dialogListener just as a back-key
            // cancel does.
            dialog.getWindow().addContentView(cb,params);
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * キャンセルされたPPVコンテントを一時的に保存する。
     * @param contentId コンテントID
     */
    public static void saveCanceledPpv(MGDatabaseManager mgDbMgr, String contentId, int uidUserIs) {
        // Stores the rights value and content ID as two preference strings. clearCanceledPpv
        // writes null to both, and the two getters read them back with null as the default.
        mgDbMgr.savePreferenceString("canceled_ppv_rights_is", String.valueOf(uidUserIs));
        mgDbMgr.savePreferenceString("canceled_ppv_content_id", contentId);
        // PPV権で読むコンテンツとして購入記録を付ける(PPVコンテンツの削除で外れる)
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        // If MGContentsManager has no item for the ID, no purchase record is set, but both
        // preferences have already been written.
        if (item != null) {
            item.setPurchaseRecord(new Date());
        }
    }

    /**
     * キャンセルされたPPVコンテントを消去する。
     */
    public static void clearCanceledPpv(MGDatabaseManager mgDbMgr) {
        mgDbMgr.savePreferenceString("canceled_ppv_rights_is", null);
        mgDbMgr.savePreferenceString("canceled_ppv_content_id", null);
    }

    public static String getCanceledPpvContentId(MGDatabaseManager mgDbMgr) {
        SharedPreferences preferences = mgDbMgr.getPreferences();
        return preferences.getString("canceled_ppv_content_id", null);
    }

    /**
     * キャンセルされたPPVコンテントの情報を消去する
     */
    public static void clearCancelledRentalPpv(MGDatabaseManager mgDbMgr) {
        // Only the rental key is touched; the canceled_ppv keys stay. This key spells cancelled
        // with two l's, so readers and writers must use this exact string.
        mgDbMgr.savePreferenceString("cancelled_rental_ppv_content_id", null);
    }

    public static String getCanceledPpvRights(MGDatabaseManager mgDbMgr) {
        SharedPreferences preferences = mgDbMgr.getPreferences();
        return preferences.getString("canceled_ppv_rights_is", null);
    }

    public static String getCancelledRentalPpvContentId(MGDatabaseManager mgDbMgr) {
        SharedPreferences preferences = mgDbMgr.getPreferences();
        return preferences.getString("cancelled_rental_ppv_content_id", null);
    }

    /**
     * 前回の書庫表示で開こうとしていたコンテントIDをクリアする。
     */
    public static boolean clearLastViewedContentId(MGDatabaseManager mgDbMgr) {
        // Returns whatever savePreferenceString reports.
        return mgDbMgr.savePreferenceString("last_viewed_content_id", null);
    }

    /**
     * 外部ストレージが読み込み可能か
     */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount also counts as readable; every other state gives false.
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    public enum ReaderMenuType {
        INDEX,
        CONTENTS,
        READING_BONUS,
        NONE;
    }

    /**
     * Fills the place of a rental-rights callback whose outcome is not needed; it ignores both the
     * status code and the list.
     */
    public static class IgnoredRentalRightsListener implements PpvManager.GetPpvRentalRightListener {
        @Override
        public void onRentalRightsResult(int ret, List<PpvRentalRight> result) {
            // 処理結果は使用しない
        }
    }

    /**
     * Chains a second deletion. When the first delete reports done, contentsId is deleted through
     * the stored manager, with an empty listener so that second completion triggers nothing more.
     */
    public static class DeleteContentsAfterDeletionListener implements MGPurchaseContentsManager.DeleteDownloadContentsListener {
        public final MGPurchaseContentsManager mgPurchaseContentsMgr;
        public final String contentsId;

        public DeleteContentsAfterDeletionListener(MGPurchaseContentsManager mgPurchaseContentsMgr, String contentsId) {
            this.mgPurchaseContentsMgr = mgPurchaseContentsMgr;
            this.contentsId = contentsId;
        }

        @Override
        public void onDeleted() {
            this.mgPurchaseContentsMgr.deleteContents(this.contentsId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                @Override
                public void onDeleted() {
                }
            });
        }
    }

    /**
     * Keeps the dialog it cancels; createFrontViewerAdDialog attaches it to the close button.
     */
    public static class CancelDialogClickListener implements View.OnClickListener {
        public final AlertDialog dialog;

        public CancelDialogClickListener(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.cancel();
        }
    }
}
