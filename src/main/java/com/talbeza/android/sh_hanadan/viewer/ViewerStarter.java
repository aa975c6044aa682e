/*
 * Chooses a viewer Activity for a content item and launches it. prepareAndOpen takes the item's
 * extras and clears them, requests a content sync, stamps LAST_OPEN_DATE, and makes sure fonts are
 * present for supported categories before calling openContent. openContent builds the Intent
 * through createIntent, which returns null when resolveViewerType finds no viewer. It then records
 * last-viewed and PPV rental states, analytics events and the read mark, and starts the viewer.
 * startViaDummyActivity builds the same Intent but sends it to ViewerStarterDummyActivity. The
 * static state is a three-entry cache of viewer types keyed by content id, plus the viewerStarting
 * flag.
 */
package com.talbeza.android.sh_hanadan.viewer;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.Toast;

import androidx.collection.LruCache;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.PpvRights;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.BookInfoUtils;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.ibunko.DownloadFont;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderActivity;
import com.talbeza.android.sh_hanadan.viewer.ibunko.ReaderUtils;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGViewerActivity;
import com.talbeza.android.sh_hanadan.viewer.wallpaper.WallpaperViewerActivity;

import java.util.ArrayList;
import java.util.Date;

/**
 * コンテンツを開くためのビューワの起動を行うクラス.
 */
public class ViewerStarter {
    private static final String EXTRA_NAME_CONTENT_ID      = "CONTENT_ID";        /* 閲覧する本のコンテンツID */
    private static final String EXTRA_NAME_IS_LOOK_INSIDE  = "isLookInside";      /* 立ち読みの開始か */
    private static final String EXTRA_NAME_IS_STREAMING    = "IsStreaming";       /* ストリーミング再生か */
    private static final String EXTRA_NAME_PPV_CONTENT     = "IS_PPV_CONTENT";    /* PPVコンテンツか */
    private static final String EXTRA_NAME_PPV_RENTAL_CONTENT = "IS_PPV_RENTAL_CONTENT";  /* PPVのうちレンタルコンテンツか */
    /**
     * Added only for PPV content, and filled from the first tag name in the CONTENT_KOUKOKU tag
     * group.
     */
    private static final String EXTRA_NAME_KOUKOKU         = "CONTENT_KOUKOKU";
    private static final String EXTRA_NAME_CONTENT_TITLE   = "CONTENT_TITLE";     /* コンテンツのタイトル */

    /**
     * Preference keys: the id last opened outside look-inside mode, and the id stored as a
     * cancelled rental PPV.
     */
    private static final String last_viewed_content_id = "last_viewed_content_id";          /* 最後に閲覧したID */
    private static final String cancelled_rental_ppv_content_id = "cancelled_rental_ppv_content_id";    /* 解約したレンタルPPVのID */

    /**
     * Keeps the viewer types of only the three most recently used content ids; stored NONE results
     * are ignored on lookup and resolved again.
     */
    public static LruCache<String, ViewerConfig.ViewerType> viewerTypeCache = new LruCache<>(3);
    /**
     * startViewer sets this to false just before launching.
     */
    public static boolean viewerStarting = false;

    /**
     * Returns null when the resolved type is NONE; otherwise copies id, title, look-inside and
     * streaming flags, START_INDEX and START_POS (default -1) from extras, which must be non-null,
     * and adds the PPV and rental flags.
     */
    public static Intent createIntent(
            Context context,
            MGOnlineContentsListItem content,
            BookInfoUtils.FileMode fileMode,
            Bundle extras,
            MGDatabaseManager databaseManager,
            MGContentsManager contentsManager) {
        // Intent にどのビューワを呼び出すかを指定する
        String contentId = content.getContentsId();
        String koukoku = content.getExtraText();
        Intent i = new Intent();

        switch (resolveViewerType(contentId, fileMode)) {
            case EPUB_VIEWER:
                i.setClass(context, ReaderActivity.class);
                break;
            case JPEG_VIEWER:
                i.setClass(context, MGViewerActivity.class);
                break;
            case WALLPAPER:
                i.setClass(context, WallpaperViewerActivity.class);
                break;
            case NONE:
            default:
                return null;
        }

        // 立ち読み開始のときは，閲覧Activityを起動する際フラグをStartActivityにセットする
        i.putExtra(EXTRA_NAME_CONTENT_ID, contentId);
        i.putExtra(EXTRA_NAME_CONTENT_TITLE, content.getTitle());
        i.putExtra(EXTRA_NAME_IS_LOOK_INSIDE, extras.getBoolean(EXTRA_NAME_IS_LOOK_INSIDE, false));
        // ストリーミング再生中かのフラグを送る
        i.putExtra(EXTRA_NAME_IS_STREAMING, extras.getBoolean(EXTRA_NAME_IS_STREAMING, false));
        i.putExtra("START_INDEX", extras.getString("START_INDEX"));
        i.putExtra("START_POS", extras.getInt("START_POS", -1));

        // PPV means purchase info exists for this content id.
        boolean isPpvContent = MGContentsManager.hasPurchaseInfo(contentId);
        i.putExtra(EXTRA_NAME_PPV_CONTENT, isPpvContent);

        boolean isPpvRentalContent = false;
        // The rental check runs only when the item's extra text is non-null. The item counts as
        // rental when a cached rental right exists for that text and id, or when the id equals the
        // stored cancelled-rental id.
        if (koukoku != null) {
            if (contentsManager.ppvManager.getCachedPpvRentalRight2(koukoku, contentId) != null) {
                isPpvRentalContent = true;
            } else {
                // 解約済みとして記録されたレンタルPPVであればレンタルコンテンツとして扱う
                String cancelledRentalContentId = databaseManager.getPreferences().getString(cancelled_rental_ppv_content_id, null);
                if (cancelledRentalContentId != null && cancelledRentalContentId.equals(contentId)) {
                    isPpvRentalContent = true;
                }
            }
        }
        i.putExtra(EXTRA_NAME_PPV_RENTAL_CONTENT, isPpvRentalContent);
        return i;
    }


    /**
     * ファイルモードとファイルカテゴリから、コンテンツのタイプ（viewer種別）を決定します.
     * 一度ViewerTypeが決定できたらそれをキャッシュに格納し，次回以降の問い合わせでそれを返却します.
     * @param contentId コンテンツ(MGOnlineContentsListItem)のID
     * @param fileMode ファイルのモード
     * @return ファイルに該当するビューワの種別
     */
    public static ViewerConfig.ViewerType resolveViewerType(final String contentId, final BookInfoUtils.FileMode fileMode) {
        // キャッシュからViewerTypeを検索して取得する. もし取得できたらそれを返却する
        ViewerConfig.ViewerType viewerTypeFromCache = viewerTypeCache.get(contentId);
        // A cached NONE is treated as a miss, so content that once had no viewer is checked again.
        if (viewerTypeFromCache != null && viewerTypeFromCache != ViewerConfig.ViewerType.NONE) {
            // キャッシュに情報が残っているので、それを利用していい
            return viewerTypeFromCache;
        }
        ViewerConfig.ViewerType result = ViewerConfig.ViewerType.NONE;
        // fileMode must be non-null, because a switch on null throws NullPointerException; modes
        // not listed leave NONE.
        switch (fileMode) {
            case FILEMODE_AOZORA:
            case FILEMODE_MOJIMONO:
            case FILEMODE_EPUB:
            case FILEMODE_EPUB_FIXEDLAYOUT:
            case FILEMODE_EPUB_EACH_ENC:
            case FILEMODE_EPUB_OMF:
            case FILEMODE_EPUB_TEXT_FIXEDLAYOUT:
            case FILEMODE_EPUB3:
            case FILEMODE_EPUB_JPEG_OMF:
            case FILEMODE_EPUB_JPEG_FIXEDLAYOUT:
                result = ViewerConfig.ViewerType.EPUB_VIEWER;
                break;
            // 壁紙は壁紙ビューワとして解決する
            case FILEMODE_WALLPAPER:
                result = ViewerConfig.ViewerType.WALLPAPER;
                break;
            case FILEMODE_MG:
                result = ViewerConfig.ViewerType.JPEG_VIEWER;
                break;
        }
        // 解決したViewerTypeをキャッシュに格納
        viewerTypeCache.put(contentId, result);
        return result;
    }


    /**
     *  ビューワ起動
     */
    public static void startViewer(Context context, Intent intent, MGOnlineContentsListItem content) {
        viewerStarting = false;
        context.startActivity(intent);
    }

    /**
     * コンテンツを開くまでに必要な処理を行ったあと、コンテンツを開きます.
     * @param context コンテキスト
     * @param content 開こうとしている OnlineContentsListItem
     * @param extras 追加情報のまとまった Bundle
     * @param databaseManager データベースマネージャ
     * @param contentsManager コンテンツマネージャ
     */
    public static void openContent(
            Context context,
            MGOnlineContentsListItem content,
            Bundle extras,
            MGDatabaseManager databaseManager,
            MGContentsManager contentsManager) {

        if (content == null) {
            return;
        }

        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(content, content.renewableCount);
        Intent i = createIntent(context, content, fileMode, extras, databaseManager, contentsManager);
        if (i == null) {
            // 該当するビューワがないので何もせずに返す
            return;
        }

        boolean isLookInside = extras.getBoolean(EXTRA_NAME_IS_LOOK_INSIDE, false);

        // Resolves again, and normally hits the cache: createIntent has just stored a non-NONE
        // type for this id, otherwise it would have returned null above.
        ViewerConfig.ViewerType viewerType = resolveViewerType(content.getContentsId(),
                BookInfoUtils.getFileMode(content, content.renewableCount));
        switch (viewerType) {
            case EPUB_VIEWER:
            case JPEG_VIEWER:
                // In look-inside mode the last-viewed id is cleared and the analytics event is
                // tagged "look_inside".
                if (isLookInside) {
                    // 最後に閲覧したコンテンツIDをクリアする
                    databaseManager.savePreferenceString(last_viewed_content_id, null);
                    AnalyticsConfig.action.trackSimpleEvent(
                            "viewer", "[" + content.getContentsId() + "]" + content.getTitle(), "look_inside");
                } else {
                    String id = content.getContentsId();
                    String koukoku = content.getExtraText();

                    // 立ち読みでない読書をしている場合は，最後に開いたコンテンツとしDBに記録する
                    databaseManager.savePreferenceString(last_viewed_content_id, id);
                    // For content with purchase info: if the id is already stored as a cancelled
                    // rental, nothing changes. Otherwise, if a cached rental right exists, the id
                    // is stored as a cancelled rental. Failing both, and unless the id already
                    // equals canceled_ppv_content_id, the current PPV rights are saved as canceled
                    // when their content id matches.
                    if (MGContentsManager.hasPurchaseInfo(id)) {
                        String cancelledRentalContentId = databaseManager.getPreferences().getString(cancelled_rental_ppv_content_id, null);
                        if (cancelledRentalContentId != null && cancelledRentalContentId.equals(id)) {
                            //do nothing
                        } else if (contentsManager.ppvManager.getCachedPpvRentalRight2(koukoku, id) != null) {
                            databaseManager.savePreferenceString(cancelled_rental_ppv_content_id, id);
                        } else {
                            String canceledPpvContentId = databaseManager.getPreferences().getString("canceled_ppv_content_id", null);
                            if (canceledPpvContentId != null && canceledPpvContentId.equals(id)) {
                                //do nothing
                            } else {
                                PpvRights ppvRights = contentsManager.ppvManager.getCurrentPpvRights();
                                if (ppvRights != null && ppvRights.getContentId() != null) {
                                    if (ppvRights.getContentId().equals(id)) {
                                        ViewerUtil.saveCanceledPpv(databaseManager, id, ppvRights.getRightId());
                                    }
                                }
                            }
                        }
                    }
                    // ContentsListItem のデータベース上での状態を更新。
                    databaseManager.saveContentsListItem(content);

                    AnalyticsConfig.action.trackSimpleEvent(
                            "viewer", "[" + content.getContentsId() + "]" + content.getTitle(), null);
                }
                final String ACTION_READ_COMIC = "read_comic";
                // Any stored start_read_daily_read value triggers one read_comic event; keys
                // containing that name are then removed, so the next open does not send it again.
                if (databaseManager.getPreferences().getString("start_read_daily_read", null) != null) {
                    // AppsFlyerイベント出力
                    MGAFInAppEventManager inAppEventManager = MGAFInAppEventManager.getInstance(context);
                    inAppEventManager.trackContentEvent(ACTION_READ_COMIC, content.getContentsId());

                    databaseManager.removePreferencesContaining("start_read_daily_read");
                }
                break;
            default:
                break;
        }

        // 立ち読みでなく、まだ既読記録がなければ既読として記録する
        if (!isLookInside) {
            ArrayList<String> pplist = databaseManager.findAlreadyReadContentIds(content.getContentsId());
            if (!extras.getBoolean(EXTRA_NAME_IS_LOOK_INSIDE, false)
                    && pplist.size() == 0) {
                databaseManager.markAlreadyRead(content.getContentsId(), content.getExtraText());
            }
        }

        // The PPV flag is read back from the Intent, where createIntent stored it.
        boolean ppv = i.getBooleanExtra(EXTRA_NAME_PPV_CONTENT, false);
        if (!ppv) {
            startViewer(context, i, content);
            return;
        }

        // For PPV content the ad tag name is added when present; this comes from the tag group,
        // not from getExtraText as in the rental check.
        String koukoku = content.getFirstTagName(SLIM_CONFIG.TagGroupType.CONTENT_KOUKOKU);
        if (koukoku != null) {
            i.putExtra(EXTRA_NAME_KOUKOKU, koukoku);
        }
        startViewer(context, i, content);
    }

    /**
     * コンテンツを開ける前に必要な準備をします. コンテンツを開けられるようになったら、 openContent を呼んでビューワを開きます.
     * @param context コンテキスト
     * @param content 開こうとしている OnlineContentsListItem
     * @param databaseManager データベースマネージャ
     * @param contentsManager コンテンツマネージャ
     * @param syncManager 同期マネージャ
     */
    public static void prepareAndOpen(final Context context,
                                      final MGOnlineContentsListItem content,
                                      final MGDatabaseManager databaseManager,
                                      final MGContentsManager contentsManager,
                                      final SyncManager syncManager) {
        if (content == null) {
            return;
        }

        // The bundle is kept locally and the field is cleared under the item's write lock, so each
        // set of extras is used for one open only.
        final Bundle extras = content.getExtras();
        // 取り出した追加情報をクリアする
        content.writeLock.lock();
        try {
            content.extras = null;
        } finally {
            content.writeLock.unlock();
        }

        // コンテンツの同期を要求する
        if (syncManager != null) {
            // The sync request is skipped when no SyncManager is passed.
            syncManager.requestSync(SyncConfig.SyncType.CONTENT);
        }
        // 現在時刻のミリ秒以下を切り捨てる
        final Date currentDate = new Date();
        // Truncates to whole seconds: 1700000000123 ms / 1000 = 1700000000, and times 1000 gives
        // 1700000000000.
        long onlySecondsPart = currentDate.getTime() / 1000L;
        currentDate.setTime(onlySecondsPart * 1000L);
        // "最終閲覧日時"を更新する。
        final String contentsId = content.getContentsId();

        // The acquire/release pair brackets all use of the writable database. If saveDateColumn
        // throws SQLException, setTransactionSuccessful is skipped, so endTransaction rolls the
        // write back, and opening still continues.
        databaseManager.acquireDatabase();
        try {
            SQLiteDatabase db = databaseManager.getWritableDatabase();
            db.beginTransaction();
            try {
                // 該当するカラムに日付保存
                databaseManager.saveDateColumn(db, contentsId, "LAST_OPEN_DATE", currentDate);
                // これで初めてトランザクションが successful になる
                db.setTransactionSuccessful();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        } finally {
            databaseManager.releaseDatabase();
        }

        final BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(content, content.renewableCount);

        // フォントチェック対象のコンテントか判断
        if (ReaderUtils.isSupportedForCategory(fileMode, BookInfoUtils.getCategory(content))) {
            DownloadFont downloadFont = new DownloadFont(context, DownloadFont.TYPE.ALL);
            if (downloadFont.isInstalled()) {
                // フォントはインストール済み
                openContent(context, content, extras, databaseManager, contentsManager);
            } else {
                // フォントが未インストールなので、ダウンロードを促す
                downloadFont.showDownloadDialog(new DownloadFont.OnDownloadListener() {
                    @Override
                    public void onResult(int result) {
                        // Result 0 opens the content; 1 and -101 do nothing; any other code shows
                        // the dnfont_error toast.
                        switch (result) {
                            case 0:
                                // フォントが利用可能になったのでコンテント表示に遷移
                                openContent(context, content, extras, databaseManager, contentsManager);
                                break;
                            case 1:
                            case -101:
                                // 何もしない
                                break;
                            default:
                                Toast.makeText(context, R.string.dnfont_error, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                });
            }
        } else {
            openContent(context, content, extras, databaseManager, contentsManager);
        }
    }

    /**
     * Builds the same Intent as openContent, so viewer resolution must still succeed, but it skips
     * the record keeping and startViewer, and leaves viewerStarting unchanged.
     */
    public static void startViaDummyActivity(
            Context context,
            MGOnlineContentsListItem content,
            Bundle extras,
            MGDatabaseManager databaseManager,
            MGContentsManager contentsManager) {
        BookInfoUtils.FileMode fileMode = BookInfoUtils.getFileMode(content, content.renewableCount);
        Intent i = createIntent(context, content, fileMode, extras, databaseManager, contentsManager);
        if (i == null) {
            return;
        }

        // The target class is replaced after createIntent, so every extra stays in place for
        // ViewerStarterDummyActivity.
        i.setClass(context, ViewerStarterDummyActivity.class);

        boolean ppv = i.getBooleanExtra(EXTRA_NAME_PPV_CONTENT, false);
        if (!ppv) {
            // PPVでなければ即座に開く
            context.startActivity(i);
            return;
        }

        String koukoku = content.getFirstTagName(SLIM_CONFIG.TagGroupType.CONTENT_KOUKOKU);
        if (koukoku != null) {
            i.putExtra(EXTRA_NAME_KOUKOKU, koukoku);
        }
        context.startActivity(i);
    }
}
