/*
 * Takes an episode from a tap to an open viewer. It resolves the online item from the memory cache
 * or a GetItemFromServerTask, checks existing rentals and work medals, asks the user to confirm
 * coin spending, posts PPV rights and hands the item to EpisodeViewerStarter through
 * StoreUtils.handlePriceButton. The main chain is prepareToBilling, checkRentalAndStart,
 * checkViewingRights, showBillingConfirm, postRentalRequest and startEpisodeViewer, while
 * loadItemInBackground and startViewing resume an earlier PPV. Most steps are asynchronous and
 * come back through runOnUiThread or handler. Public fields carry the shared state, and
 * downloadPending lets a cancelled progress dialog abandon the flow.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.coin.CoinLackDialog;
import com.talbeza.android.sh_hanadan.coin.CoinPurchaseActivity;
import com.talbeza.android.sh_hanadan.common.CoinInfo;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;
import com.talbeza.android.sh_hanadan.common.PpvRights;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.view.CoinConsumptionDialog;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil.DeleteContentsAfterDeletionListener;
import com.talbeza.android.sh_hanadan.viewer.magazine.MGWebViewer;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;

/**
 * prepareToBilling and showBillingConfirm treat a live getItemTask or coinDialog as busy and
 * cancel the new request. Manager callbacks and the loader thread in loadItemInBackground read and
 * write the public fields directly.
 */
public class SeriesCommon {

    /**
     * The host activity may implement this. showBillingConfirm checks it with instanceof and calls
     * onBillingFinished after dismissing the progress dialog, when the work's medals let the
     * episode be rented without coins.
     */
    public interface SeriesCommonInterface {
        void setBusy(boolean isBusy);
        void onBillingFinished();
    }

    /**
     * Non-null while a server lookup for an uncached content id is in flight. onItemFetched clears
     * it before continuing, and while it is set prepareToBilling rejects new requests with
     * notifyCancel.
     */
    public GetItemFromServerTask getItemTask;

    public Activity activity;
    /**
     * new Handler() binds to the Looper of the thread that builds SeriesCommon, so the work
     * checkViewingRights posts through it runs on that thread.
     */
    public Handler handler;
    public MGDatabaseManager databaseManager;
    public MGPurchaseContentsManager purchaseManager;
    public SyncManager syncManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGDownloadManager downloadManager;
    public MGFileManager fileManager;
    public CoinManager coinManager;
    /**
     * The coin confirmation dialog now on screen. A non-null value blocks both prepareToBilling
     * and showBillingConfirm. Either dialog button clears it, the positive one only if it is still
     * set, so a double tap acts once.
     */
    public CoinConsumptionDialog coinDialog = null;
    /**
     * The episode the flow is working on. showBillingConfirm, checkRentalAndStart, startViewing
     * and openLinkOrViewer set it, and the -27 branch of postRentalRequest may swap in a refreshed
     * copy. postRentalRequest, SeriesCommon$21 and the medal check read it.
     */
    public MGOnlineContentsListItem currentItem = null;

    public String seriesId = null;

    /** 個別閲覧のロードが終了していない状態である場合に、検出するためのフラグ */
    public boolean isProcessing = false;

    /**
     * Receives onViewerClosed through notifyCancel, and directly from the coin-lack dialog's
     * purchase button. While it is null, cancellations reach nothing outside this class.
     */
    public ExtendUriAction.ShowViewerInterface viewerCallback = null;

    /**
     * Must run on a thread with a Looper because it creates a Handler. The managers passed in are
     * kept as they are and used by the flow steps.
     */
    public SeriesCommon(Activity activity, MGDatabaseManager dbm, MGPurchaseContentsManager purchaseManager,
                        SyncManager syncManager, MGDownloadServiceManager downloadServiceManager,
                        MGDownloadManager downloadManager, MGFileManager fm, CoinManager coinManager,
                        String seriesId) {
        handler = new Handler();
        this.activity = activity;
        this.databaseManager = dbm;
        this.purchaseManager = purchaseManager;
        this.syncManager = syncManager;
        this.downloadServiceManager = downloadServiceManager;
        this.downloadManager = downloadManager;
        this.fileManager = fm;
        this.coinManager = coinManager;
        this.seriesId = seriesId;
        // viewerStarter wraps the same activity and owns the progress dialog and the
        // downloadPending flag that the async callbacks consult.
        viewerStarter = new EpisodeViewerStarter(activity);
    }

    public final EpisodeViewerStarter viewerStarter;

    /**
     * Copies each episode's coin price for viewing, as a string (30 becomes "30"), onto the cached
     * online item's volume. Episodes with no cached item are skipped. An empty list returns at once.
     */
    public void updateItemVersions(List<WorksInfo.EpisodeData> newerItems) {
        if (newerItems.isEmpty()) {
            return;
        }
        for (WorksInfo.EpisodeData newerItem : newerItems) {
            MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(newerItem.contentId);
            if (item == null) {
                continue;
            }
            item.setVolume(String.valueOf(newerItem.volume));
        }
    }

    /** 閲覧権の有効性を検証する */
    public void verifyPpvRights() {
        final String canceledContentId = ViewerUtil.getCanceledPpvContentId(databaseManager);
        if (canceledContentId == null) {
            return;
        }

        // The count is one, and each of the listener's three exits counts down once, so await
        // returns after whichever branch runs.
        final CountDownLatch latch = new CountDownLatch(1);
        PpvManager.GetPpvRightsListener listener = new PpvManager.GetPpvRightsListener() {
            @Override
            public void onPpvRightsResult(MGConnectionManager.MGResponse mgResponse, PpvRights[] list) {
                // A nonzero mapped result is treated like a missing right: the stored ids are
                // cleared and the content is deleted.
                int err = MGConnectionManager.getResultCode(mgResponse.resultCode);
                if (err != 0) {
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);

                    purchaseManager.deleteContents(canceledContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                        @Override
                        public void onDeleted() {
                        }
                    });
                    latch.countDown();
                    return;
                }

                // Only list[0] is compared. For example, stored id "A" with rights [B, A] counts
                // as a mismatch, so A's local copy and records are removed.
                if (list == null || list.length <= 0 || !canceledContentId.equals(list[0].getContentId())) {
                    // キャンセルされたレンタルのコンテンツ/IDを削除
                    ViewerUtil.clearLastViewedContentId(databaseManager);
                    ViewerUtil.clearCanceledPpv(databaseManager);
                    purchaseManager.deleteContents(canceledContentId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                        @Override
                        public void onDeleted() {
                        }
                    });
                    latch.countDown();
                    return;
                }

                latch.countDown();
            }
        };

        purchaseManager.ppvManager.getPpvRights(listener);

        try {
            // An interrupt ends the wait early; the listener may still run later and clear the
            // records.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /** サムネイルをロードする */
    public void loadThumbnail(Context context, final ImageView imageView, String url) {
        // A Glide request where DiskCacheStrategy.SOURCE keeps the downloaded original on disk,
        // and the listener below takes over displaying the result.
        DrawableTypeRequest<String> thumbnailRequest = Glide.with(context).load(url);
        thumbnailRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        // Both callbacks return true, which tells Glide the event is handled and stops it from
        // updating the target itself. On failure the loading placeholder therefore stays, and on
        // success applyDrawable sets the drawable.
        thumbnailRequest.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                return handleFailure();
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                return applyDrawable(resource);
            }

            private boolean handleFailure() {
                return true;
            }

            private boolean applyDrawable(GlideDrawable resource) {
                // Only bitmap drawables are applied; other GlideDrawable kinds are consumed
                // without being shown.
                if (resource instanceof GlideBitmapDrawable) {
                    // サムネイルの画像サイズからImageViewのサイズが決められないのでここのコンポーネントのレイアウトサイズを設定する
                    Bitmap bitmap = ((GlideBitmapDrawable)resource).getBitmap();
                    // Scales the height to keep the bitmap's aspect ratio at the view's current
                    // width. For example, width 300 and a 600x900 bitmap give 300*900/600 = 450. A
                    // view not laid out yet has width 0 and gets height 0.
                    int height = (int)((float)imageView.getWidth() * (float)bitmap.getHeight() / (float)bitmap.getWidth());
                    ViewGroup.LayoutParams p = imageView.getLayoutParams();
                    p.height = height;
                    imageView.setLayoutParams(p);
                    imageView.setImageDrawable(resource);
                }
                return true;
            }
        });
        // The loading drawable shows until applyDrawable replaces it.
        thumbnailRequest.placeholder(R.drawable.loading).into(imageView);
    }

    /**
     * 指定された番号のエピソードを購入する。
     * @param contentId       購入するエピソードの contentId
     * @param overriddenPrice エピソード情報。null でなければその contentId が優先される。
     */
    public void prepareBilling(String contentId, WorksInfo.EpisodeData overriddenPrice) {
        prepareToBilling(contentId, overriddenPrice, null);
    }

    /**
     * Rejects overlapping flows, resolves the item from MGContentsManager's cache or from the
     * server when it is missing, and passes it to checkRentalAndStart. rootContentId is the id to
     * retry with when the resolved item is not a hidden episode without a hidden tag.
     */
    public final void prepareToBilling(String contentId, WorksInfo.EpisodeData overriddenPrice, String rootContentId) {
        // 既にロード中なので、ここで処理終了
        if (null != getItemTask || null != coinDialog) {
            Log.e("PUBLIS", "SeriesCommon::prepareToBillingConfirmMessage() mDoTask is exist.");
            notifyCancel();
            return;
        }

        MGOnlineContentsListItem item;
        if (overriddenPrice != null) {
            contentId = overriddenPrice.contentId;
        }
        // On a cache hit the flow continues synchronously on the caller's thread.
        item = MGContentsManager.getOnlineItem(contentId);

        if (item != null) {
            checkRentalAndStart(item, overriddenPrice, rootContentId);
            return;
        }

        // On a cache miss, onItemFetched clears getItemTask before calling checkRentalAndStart.
        // That call may re-enter prepareToBilling for rootContentId and would otherwise hit the
        // overlap guard. The fetched item may be null, and checkRentalAndStart handles that.
        getItemTask = new GetItemFromServerTask(activity, contentId, purchaseManager, new GetItemFromServerListener() {
            @Override
            public void onItemFetched(MGOnlineContentsListItem item) {
                getItemTask = null;
                checkRentalAndStart(item, overriddenPrice, rootContentId);
            }
        });

        getItemTask.execute();
    }

    /** {@link #viewerCallback} に通知を行う */
    public final void notifyCancel() {
        if (viewerCallback != null) {
            viewerCallback.onViewerClosed();
        }
    }

    /**
     * Buys PPV rights for currentItem with its content id and volume string, then branches on the
     * mapped result code. A null currentItem ends the flow at once.
     */
    public final void postRentalRequest() {
        if (currentItem == null) {
            notifyCancel();
            return;
        }
        // Set before the request. The cancel and error branches clear it, while the branches that
        // go on to a viewer or to loadItemInBackground leave it set.
        isProcessing = true;

        // まだ処理中のダイアログが表示されていなければ、案内を表示しておく。
        if (!viewerStarter.hasDialog()) {
            viewerStarter.showProgressDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    viewerStarter.downloadPending = true;
                }
            });
        }
        viewerStarter.showDialog();
        PpvManager.PostPpvRightsListener postPpvRightsListener = new PpvManager.PostPpvRightsListener() {
            @Override
            public void onPpvRightsPosted(MGConnectionManager.MGResponse mgResponse, final PpvRights ppvRights) {
                final int code = MGConnectionManager.getResultCode(mgResponse.resultCode);
                switch (code) {
                    // Passes the returned rights' content to loadItemInBackground, with
                    // currentItem's id as the current PPV cid. Equal ids start viewing at once;
                    // different ones ask the user first.
                    case -38: {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) {
                                    // ライフサイクルが終わっているので何もしない
                                    return;
                                }
                                if (viewerStarter.downloadPending) {
                                    viewerStarter.downloadPending = false;
                                    isProcessing = false;
                                    viewerStarter.dismissDialogIfShowing();
                                    notifyCancel();
                                    return;
                                }
                                loadItemInBackground(ppvRights.getContentId(),
                                        currentItem.contentsId,
                                        ppvRights.getContentName(),
                                        ppvRights.getRightId(),
                                        -2);
                            }
                        });
                        break;
                    }
                    // -26 and 0 are handled alike: the item is stored and opened at position -2,
                    // unless the user cancelled the progress dialog in the meantime.
                    case -26: // 購入済み。
                    case 0: {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                // A volume above zero records the rights as a canceled PPV, which
                                // checkViewingRights and verifyPpvRights later look for. For
                                // example, "30" is recorded and "0" is not.
                                int volume = Integer.valueOf(currentItem.getVolume());
                                if (volume > 0) {
                                    ViewerUtil.saveCanceledPpv(databaseManager, ppvRights.getContentId(), ppvRights.getRightId());
                                }
                                databaseManager.saveContentsListItem(currentItem);
                                if (viewerStarter.downloadPending) {
                                    viewerStarter.downloadPending = false;
                                    isProcessing = false;
                                    refreshCoins(SeriesCommon.this);
                                    viewerStarter.dismissDialogIfShowing();
                                    notifyCancel();
                                    return;
                                }
                                startEpisodeViewer(currentItem, -2);
                            }
                        });
                        // Runs on the callback's own thread, so the coin balance refresh happens
                        // even if the UI runnable returns early; the cancelled branch refreshes
                        // once more.
                        refreshCoins(SeriesCommon.this);
                        break;
                    }
                    // Refetches the item's contents list, with the plain request when the item is
                    // no longer cached and the advance request otherwise, then shows the error.
                    case -27: {
                        // 価格変動。
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                final String contentsId = currentItem.contentsId;
                                MGTaskManager.GetContentsListConnectionListener listener = new MGTaskManager.GetContentsListConnectionListener() {
                                    @Override
                                    public void onContentsListReceived(int err, String url) {
                                        final MGOnlineContentsListItem newerItem = MGContentsManager.getOnlineItem(contentsId);
                                        if (err == 0 && newerItem != null) {
                                            // The refreshed item replaces currentItem only when
                                            // the fetch succeeded and the cache now holds it;
                                            // otherwise the old item stays for the next attempt.
                                            currentItem = newerItem;
                                        }
                                        showPurchaseError(SeriesCommon.this, code);
                                        isProcessing = false;
                                    }
                                };
                                if (MGContentsManager.getOnlineItem(contentsId) == null) {
                                    purchaseManager.requestContentsListByCid(contentsId, listener, true);
                                } else {
                                    purchaseManager.requestAdvanceGetContentsListByCid(contentsId, listener, true, false);
                                }
                            }
                        });
                        break;
                    }
                    // Other codes go straight to SeriesCommon$21, which posts to the UI thread
                    // itself.
                    default: {
                        showPurchaseError(SeriesCommon.this, code);
                        isProcessing = false;
                        break;
                    }
                }
            }
        };

        String contentId = currentItem.contentsId;
        String volume = currentItem.getVolume();
        // The request is built from currentItem at call time, and the callbacks above read
        // currentItem again when they run.
        purchaseManager.ppvManager.postPpvRights(contentId, volume, postPpvRightsListener);
    }

    /**
     * Both buttons end the flow. Purchase opens CoinPurchaseActivity and then tells viewerCallback
     * directly, while cancel goes through notifyCancel.
     */
    public final void showCoinLackDialog() {
        MGDialogManager.showCoinLackDialog(activity, new CoinLackDialog.CoinLackDialogClickListener() {

            @Override
            public void onPurchaseClicked() {
                Intent intent = new Intent();
                intent.setClass(activity.getApplicationContext(), CoinPurchaseActivity.class);
                activity.startActivity(intent);
                if (viewerCallback != null) {
                    viewerCallback.onViewerClosed();
                }
            }
            @Override
            public void onCancelled() {
                notifyCancel();
            }
        });
    }

    /**
     * Can be called from any thread because the work is posted to the UI thread, where
     * SeriesCommon$21 maps the code to a dialog.
     */
    public static void showPurchaseError(SeriesCommon viewer, int code) {
        viewer.activity.runOnUiThread(new SeriesCommon$21(viewer, code));
    }

    /**
     * Resumes viewing of a PPV item. It drops the item from the in-memory rental cache, clears a
     * matching cancelled-rental record and makes it currentItem. It starts the viewer straight
     * away when a license loads, and after a PPV rights fetch otherwise.
     */
    public static void startViewing(final SeriesCommon viewer, final MGOnlineContentsListItem item, final int startPos) {
        // メモリ上のレンタル情報から対象コンテンツを外す
        String workId = item.getExtraText();
        String contentsId = item.contentsId;
        PpvManager ppvManager = viewer.purchaseManager.ppvManager;
        // The cache maps a work id (the item's extra text) to a map keyed by content id. The edit
        // happens while holding ppvManager's monitor.
        synchronized (ppvManager) {
            if (workId != null && contentsId != null) {
                Map<String, PpvRentalRight> rentalRights = ppvManager.rentalRightsCache.get(workId);
                if (rentalRights != null) {
                    rentalRights.remove(contentsId);
                }
            } else {
                Log.e("PUBLIS", "PpvManager::removePpvRentalInfo() some parameters are null");
            }
        }

        // This is the cancelled rental record, separate from the canceled PPV record that
        // verifyPpvRights and checkViewingRights read. It is cleared only when it names this item.
        final String cancelledPpvContentId = ViewerUtil.getCancelledRentalPpvContentId(viewer.databaseManager);
        if (cancelledPpvContentId != null && cancelledPpvContentId.equals(item.contentsId)) {
            ViewerUtil.clearCancelledRentalPpv(viewer.databaseManager);
        }

        viewer.currentItem = item;
        // startPos is passed through to startEpisodeViewer unchanged; the callers in this class
        // pass -2.
        if (viewer.purchaseManager.loadLicense(item.contentsId, MGContentsManager.LoadLicenseSortMode.NONE) != null) {
            viewer.startEpisodeViewer(viewer.currentItem, startPos);
        } else {
            // ライセンスが無い場合は PPV 状態を取得してから起動する。
            viewer.purchaseManager.ppvManager.getPpvRights(new PpvManager.GetPpvRightsListener() {
                @Override
                public void onPpvRightsResult(MGConnectionManager.MGResponse response, PpvRights[] rights) {
                    // Only a null array stops the flow; any non-null array, even an empty one,
                    // goes on to the viewer.
                    if (rights == null) {
                        // PPV 状態の取得に失敗したので処理を終了
                        viewer.notifyCancel();
                        return;
                    }

                    viewer.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (viewer.activity.isFinishing()) {
                                return;
                            }
                            viewer.startEpisodeViewer(viewer.currentItem, startPos);
                        }
                    });
                }
            });
        }
    }

    /**
     * The coin info itself is discarded; its arrival only triggers the medal recovery check.
     */
    public static void refreshCoins(final SeriesCommon viewer) {
        viewer.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
            @Override
            public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                viewer.coinManager.medalRecoveryCheckManager.checkRecovery();
            }
        });
    }

    /**
     * 課金確認画面を表示
     */
    public final void showBillingConfirm(final WorksInfo.EpisodeData overriddenPrice, final MGOnlineContentsListItem item, final CoinInfo coinInfo) {
        // A second confirmation while one is open ends the new request with notifyCancel instead
        // of stacking dialogs.
        if (coinDialog != null) {
            // 既に表示中の場合は処理を終了とみなす。
            Log.e("PUBLIS", "SeriesCommon::requestShowBillingConfirmMessage() is show.");
            notifyCancel();
            return;
        }

        CoinConsumptionDialog.DialogOnClickListener listener = new CoinConsumptionDialog.DialogOnClickListener() {

            @Override
            public void onPositiveClick() {
                // Clearing coinDialog first makes a second positive tap do nothing and lets later
                // flows pass the overlap guards.
                if (coinDialog != null) {
                    coinDialog = null;

                    // 購入ダイアログに表示する [item] のデータが不正、もしくは、 無料の場合は購入せずにビューアへ遷移する
                    if (!(null == item.getVolume()) && !item.isFree()) {

                        // Rental-enabled items check work medals first; other items go straight to
                        // the coin purchase in postRentalRequest.
                        if (item.rentalEnabled) {
                            final SeriesCommon that = SeriesCommon.this;

                            if (that.currentItem == null) {
                                that.notifyCancel();
                            } else {
                                // まだ処理中のダイアログが表示されていなければ、案内を表示しておく。
                                if (!that.viewerStarter.hasDialog()) {
                                    that.viewerStarter.showProgressDialog(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            that.viewerStarter.downloadPending = true;
                                        }
                                    });
                                }
                                that.viewerStarter.showDialog();
                                that.isProcessing = true;
                                // Fresh coin info decides the path. No medal record for the work,
                                // or zero remaining, spends coins through postRentalRequest. Any
                                // other remaining count stops here, tells the activity billing is
                                // finished and shows the rent-without-coin message. For example,
                                // remaining 2 shows the message and remaining 0 posts the
                                // purchase.
                                that.coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                                    @Override
                                    public void onCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        if (that.viewerStarter.downloadPending) {
                                            that.viewerStarter.downloadPending = false;
                                            that.viewerStarter.dismissDialogIfShowing();
                                            isProcessing = false;
                                            that.notifyCancel();
                                            return;
                                        }
                                        if (coinManagerResponse != null) {
                                            if (coinManagerResponse.code == 0) {
                                                if (coinManagerResponse.result == CoinManager.CoinManagerResult.RESULT_OK && coinInfo != null) {
                                                    CoinInfo.WorkMedalInfo workMedalInfo = coinInfo.findWorkMedal(that.currentItem.getExtraText());
                                                    if (workMedalInfo == null) {
                                                        that.postRentalRequest();
                                                    } else {
                                                        if (workMedalInfo.remaining == 0) {
                                                            that.postRentalRequest();
                                                        } else {
                                                            that.isProcessing = false;
                                                            that.viewerStarter.dismissDialogIfShowing();
                                                            if (that.activity instanceof SeriesCommonInterface) {
                                                                ((SeriesCommonInterface)that.activity).onBillingFinished();
                                                            }
                                                            String title = that.activity.getString(R.string.can_rental_without_coin);
                                                            String action = that.activity.getString(R.string.MGV_DLG_LABEL_OK);
                                                            MGDialogManager.showSingleBtnAlertDialog(that.activity, title, action, new MGDialogManager.SingleBtnAlertDlgListener() {
                                                                @Override
                                                                public void onConfirm() {
                                                                    that.notifyCancel();
                                                                }
                                                            });
                                                        }
                                                    }
                                                    return;
                                                }
                                            }
                                            // A nonzero response code is shown as it is. Code 0
                                            // with a non-OK result or null coinInfo becomes -1,
                                            // which SeriesCommon$21 shows with the item title.
                                            showPurchaseError(that, coinManagerResponse.code != 0 ? coinManagerResponse.code : -1);
                                            that.isProcessing = false;
                                        } else {
                                            // A null response is reported as -1.
                                            showPurchaseError(that, -1);
                                            that.isProcessing = false;
                                        }
                                    }
                                });
                            }
                        } else {
                            postRentalRequest();
                        }
                    } else {
                        databaseManager.saveContentsListItem(item);
                        startEpisodeViewer(item, -2);
                    }
                }
            }

            @Override
            public void onNegativeClick() {
                // Cancel also clears coinDialog so the next flow is not rejected.
                coinDialog = null;
                notifyCancel();
            }
        };

        // Set before the dialog opens because postRentalRequest and SeriesCommon$21 read
        // currentItem rather than the item argument.
        currentItem = item;

        String volumeNumber = null;
        String volumeTitle = null;

        // Without episode data the number is cut from the title's brackets. For example,
        // "[12]Spring" gives number "12" and subtitle "Spring". A title with no brackets leaves
        // the number null and uses the whole title.
        if (overriddenPrice == null) {
            String title = item.getTitle();
            int start = title.indexOf("[");
            int end = title.indexOf("]");

            if (start >= 0 && end >= 0) {
                volumeNumber = title.substring(start + 1, end);
                volumeTitle = title.substring(end + 1);
            } else {
                volumeNumber = null;
                volumeTitle = title;
            }
        } else {
            // Episode data, when given, supplies the number and subtitle instead of parsing the
            // title.
            volumeNumber = String.valueOf(overriddenPrice.episodeNumber);
            volumeTitle = overriddenPrice.subtitle;
        }

        Resources res = activity.getApplicationContext().getResources();
        CoinConsumptionDialog.Builder builder = new CoinConsumptionDialog.Builder(activity);
        builder.episodeNumber = volumeNumber;
        builder.subtitle = volumeTitle;
        builder.dialogTitle = String.format(res.getString(R.string.coin_dialog_series_purchase_title), item.getVolumeFormatted());
        builder.priceCoinText = res.getString(R.string.coin_dialog_own_text);
        builder.positiveButtonText = res.getString(R.string.coin_dialog_cancel_button);
        builder.ownCoinValue = res.getString(R.string.coin_dialog_read_button);
        builder.listener = listener;
        builder.animationResourcesId = R.style.EpisodeDetailViewAnimation;

        activity.getApplicationContext();
        // The returned dialog becomes coinDialog, which the overlap guards and the positive
        // listener check.
        coinDialog = MGDialogManager.showCoinConsumptionDialog(builder);

        coinDialog.item = item;
        // Without coin info the confirm button stays disabled until the balance arrives. A null
        // response, a finishing activity or a non-OK result leaves it disabled, so only cancel is
        // available.
        if (coinInfo == null) {
            final CoinConsumptionDialog dialog = coinDialog;
            coinDialog.setPositiveEnabled(false);
            coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                @Override
                public void onCoinInfo(CoinManager.CoinManagerResponse response, CoinInfo coinInfo) {
                    if (response == null || coinInfo == null) {
                        // エラーダイアログは表示促してしないためログのみ出力。
                        Log.e("PUBLIS", "SeriesCommon::requestShowBillingConfirmMessage onGetCoinInfo null");
                        return;
                    }
                    if (activity.isFinishing()) {
                        // ライフサイクルが終了しているので何もしない。
                        return;
                    }
                    // The identity check against the captured dialog drops answers meant for a
                    // dialog that has since been replaced.
                    if (coinDialog != dialog) {
                        // 過去のレスポンスが返ってきた。前回のレスポンス処理時にダイアログの作り直しが発生した。
                        return;
                    }

                    if (response.result == CoinManager.CoinManagerResult.RESULT_OK && response.code == 0) {
                        dialog.setOwnCoinValue(coinInfo.getGrandTotalText());
                        coinDialog.setPositiveEnabled(true);
                    }
                }
            });
        } else {
            // Coin info that is already given fills in the balance and enables confirm at once.
            coinDialog.setOwnCoinValue(coinInfo.getGrandTotalText());
            coinDialog.setPositiveEnabled(true);
        }
    }

    /**
     * Chooses between reading directly, a medal rental and a coin purchase. Free or non-rental
     * items go to checkViewingRights. Otherwise it fetches the work's rental rights and opens the
     * viewer if this episode is already rented. If not, it uses a work medal when one remains, or
     * falls back to checkViewingRights with the fetched coin info.
     */
    public final void checkRentalAndStart(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData overriddenPrice, final String rootContentId) {

        if (activity.isFinishing()) {
            return;
        }

        // Falls back to rootContentId when the item is missing or is not a hidden episode lacking
        // a hidden tag. For example, hiddenContent true with hasHiddenTag false continues with the
        // item, while hiddenContent false restarts with the root id. The restart passes a null
        // root, so it happens at most once.
        if (rootContentId != null && (item == null || !(item.hiddenContent && !item.hasHiddenTag))) {
            // item が対象外の場合は rootContentId で処理し直す
            prepareBilling(rootContentId, overriddenPrice);
            return;
        }

        if (item == null) {
            Log.e("PUBLIS", "SeriesCommon::prepareToBillingConfirmMessage() item is null.");
            showNoContentInfoError();
            return;
        }
        // checkViewingRights gets null coin info here, so showBillingConfirm fetches the balance
        // itself.
        if (item.isFree() || !item.rentalEnabled) {
            checkViewingRights(item, overriddenPrice, null);
            return;
        }

        // アイテムがあるかつ無料ではなくレンタルは有効

        this.isProcessing = true;
        // まだ処理中のダイアログが表示されていなければ、案内を表示しておく。
        if (!viewerStarter.hasDialog()) {
            viewerStarter.showProgressDialog(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    viewerStarter.downloadPending = true;
                }
            });
        }
        // Set before the async work so that error dialogs from SeriesCommon$21 can name this item.
        currentItem = item;
        viewerStarter.showDialog();
        // すでにレンタルされているかチェック
        PpvManager.GetPpvRentalRightListener listener = new PpvManager.GetPpvRentalRightListener() {
            @Override
            public void onRentalRightsResult(final int err, final List<PpvRentalRight> rentalRights) {
                // すでに購入しているかをチェックする
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            // ライフサイクルが終わっているので何もしない
                            return;
                        }
                        if (viewerStarter.downloadPending) {
                            viewerStarter.downloadPending = false;
                            viewerStarter.dismissDialogIfShowing();
                            isProcessing = false;
                            notifyCancel();
                            return;
                        }
                        // The checks run in order (user cancel, error code, null list), and each
                        // one ends the flow before the rental scan.
                        if (err != 0) {
                            showPurchaseError(SeriesCommon.this, err);
                            isProcessing = false;
                            return;
                        }
                        if (rentalRights == null) {
                            showPurchaseError(SeriesCommon.this, -1);
                            isProcessing = false;
                            return;
                        }
                        // A rental right for this exact content means it is already rented, so the
                        // viewer opens without spending anything.
                        for (PpvRentalRight right : rentalRights) {
                            String contentId = right.getContentId();
                            if (contentId != null && contentId.equals(item.contentsId)) {
                                startEpisodeViewer(item, -2);
                                return;
                            }
                        }
                        coinManager.getCoinInfo(new CoinManager.GetCoinInfoListener() {
                            @Override
                            public void onCoinInfo(CoinManager.CoinManagerResponse coinManagerResponse, CoinInfo coinInfo) {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                if (viewerStarter.downloadPending) {
                                    viewerStarter.downloadPending = false;
                                    viewerStarter.dismissDialogIfShowing();
                                    isProcessing = false;
                                    notifyCancel();
                                    return;
                                }
                                if (coinManagerResponse != null) {
                                    if (coinManagerResponse.code == 0) {
                                        if (coinManagerResponse.result == CoinManager.CoinManagerResult.RESULT_OK && coinInfo != null) {

                                            CoinInfo.WorkMedalInfo workMedalInfo = coinInfo.findWorkMedal(item.getExtraText());
                                            // With no medal record or none remaining, the coin
                                            // path takes over. The fetched coin info is passed on
                                            // so the confirmation dialog can show the balance
                                            // without another request.
                                            if (workMedalInfo == null || workMedalInfo.remaining == 0) {
                                                viewerStarter.dismissDialogIfShowing();
                                                isProcessing = false;
                                                checkViewingRights(item, overriddenPrice, coinInfo);
                                                return;
                                            }
                                            // メダルが貸し出し可能な状態
                                            final boolean saveRentalRight = false;
                                            String s = item.getExtraText();
                                            String contentId = item.contentsId;
                                            // Spends a medal on this episode, identified by the
                                            // medal info's workId together with the item's extra
                                            // text and content id.
                                            purchaseManager.ppvManager.postPpvRentalRight(false, workMedalInfo.workId, s, contentId, new PpvManager.PostPpvRentalRightListener() {
                                                @Override
                                                public void onRentalRightResult(final int err, final PpvRentalRight ppvRentalRight) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The coin refresh runs before the finishing check,
                                                            // so balances are refreshed even when the screen is
                                                            // going away.
                                                            refreshCoins(SeriesCommon.this);
                                                            if (activity.isFinishing()) {
                                                                return;
                                                            }
                                                            if (viewerStarter.downloadPending) {
                                                                viewerStarter.downloadPending = false;
                                                                viewerStarter.dismissDialogIfShowing();
                                                                isProcessing = false;
                                                                notifyCancel();
                                                                return;
                                                            }
                                                            // -28 from the medal rental falls back to the coin
                                                            // path instead of showing an error.
                                                            if (err == -28) {
                                                                viewerStarter.dismissDialogIfShowing();
                                                                isProcessing = false;
                                                                checkViewingRights(item, overriddenPrice, coinInfo);
                                                                return;
                                                            }
                                                            if (saveRentalRight && err == -26) {
                                                                // すでに購入済みです
                                                                item.getContentsId();
                                                                databaseManager.insertPpvRentalRight(
                                                                        item.getContentsId(),
                                                                        item.getExtraText(),
                                                                        ppvRentalRight.getRightId(),
                                                                        ppvRentalRight.getRentalStartDate(),
                                                                        ppvRentalRight.getRentalStopDate()
                                                                );
                                                                startEpisodeViewer(item, -2);
                                                                handler.post(new Runnable() {
                                                                    @Override
                                                                    public void run() {
                                                                        String title = activity.getString(R.string.content_rental_already);
                                                                        String buttonTitle = activity.getString(R.string.MGV_DLG_LABEL_OK);
                                                                        MGDialogManager.showSingleBtnAlertDialog(activity, title, buttonTitle, new MGDialogManager.SingleBtnAlertDlgListener() {
                                                                            @Override
                                                                            public void onConfirm() {
                                                                            }
                                                                        });
                                                                    }
                                                                });
                                                                return;
                                                            }
                                                            // For err -26: it is not -28, it skips this error
                                                            // branch, and with a non-null right it falls through
                                                            // to the viewer below like a success.
                                                            if (err != 0 && err != -26) {
                                                                activity.runOnUiThread(new SeriesCommon$21(SeriesCommon.this, err));
                                                                isProcessing = false;
                                                                return;
                                                            }
                                                            // A success code with no right object is reported as
                                                            // -1.
                                                            if (ppvRentalRight == null) { // 購入に失敗
                                                                activity.runOnUiThread(new SeriesCommon$21(SeriesCommon.this, -1));
                                                                isProcessing = false;
                                                                return;
                                                            }
                                                            if (saveRentalRight) {
                                                                item.getContentsId();
                                                                databaseManager.insertPpvRentalRight(
                                                                        item.getContentsId(),
                                                                        item.getExtraText(),
                                                                        ppvRentalRight.getRightId(),
                                                                        ppvRentalRight.getRentalStartDate(),
                                                                        ppvRentalRight.getRentalStopDate()
                                                                );
                                                            }
                                                            startEpisodeViewer(item, -2);
                                                        }
                                                    });
                                                }
                                            });
                                            return;
                                        }
                                    }
                                    // Uses the same code mapping as showBillingConfirm: a nonzero
                                    // code as it is, otherwise -1.
                                    showPurchaseError(SeriesCommon.this, coinManagerResponse.code != 0 ? coinManagerResponse.code : -1);
                                } else {
                                    showPurchaseError(SeriesCommon.this, -1);
                                }
                                isProcessing = false;
                            }
                        });
                    }
                });
            }
        };

        PpvManager ppvManager = purchaseManager.ppvManager;
        // Asks for the rental rights of the item's work, identified by its extra text, and the
        // listener above handles the reply.
        ppvManager.getPpvRentalRights(1, 200, new ArrayList<>(), item.getExtraText(), listener);
    }

    /**
     * Decides how a viewing right is obtained. A stored canceled PPV is resumed first. A paid item
     * needs a local rental right, confirmed on the server or, when offline, against its stored
     * stop date. Free items and items with no volume open directly when online.
     */
    public final void checkViewingRights(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData overriddenPrice, final CoinInfo coinInfo) {
        String canceledContentId = ViewerUtil.getCanceledPpvContentId(databaseManager);
        String canceledRightId = ViewerUtil.getCanceledPpvRights(databaseManager);
        int rightId;
        // The stored right id text is parsed, with -1 meaning none. For example, "15" resumes with
        // right 15, while "abc" or a missing value skips the resume.
        if (canceledRightId != null) {
            try {
                rightId = Integer.valueOf(canceledRightId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                rightId = -1;
            }
        } else {
            rightId = -1;
        }
        // キャンセルされた PPV が残っている場合は先にそちらを処理する
        if (canceledContentId != null && rightId != -1) {
            // The stored canceled content is resumed with this item's id as the current PPV cid,
            // so a different item triggers the user prompt in loadItemInBackground.
            loadItemInBackground(canceledContentId, item.contentsId, null, rightId, -2);
            return;
        }
        if (item.getVolume() != null && !item.isFree()) {
            int rentalRightId = databaseManager.getPpvRentalRightId(item.getContentsId());
            // No local rental right id means nothing is rented yet, so the coin confirmation
            // opens.
            if (rentalRightId == -1) {
                showBillingConfirm(overriddenPrice, item, coinInfo);
                return;
            }
            if (MGConnectionManager.isOffline()) {
                // Offline reading needs a purchased, downloaded copy.
                if (!item.isPurchasedAndDownloaded()) {
                    showConnectError();
                    return;
                }
                // オフライン時は保存済みのレンタル期限で判定する
                PpvRentalRight rentalRight = databaseManager.getPpvRentalRight(item.getContentsId());
                Date stopDate = rentalRight.getRentalStopDate();
                if (stopDate != null) {
                    Calendar now = Calendar.getInstance();
                    now.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                    // Date.compareTo returns 1 when now is after stopDate, which counts as
                    // expired; a null stop date does not expire here.
                    if (now.getTime().compareTo(stopDate) == 1) {
                        showRentalFinished(item, overriddenPrice, coinInfo);
                        return;
                    }
                }
                Date startDate = rentalRight.getRentalStartDate();
                // The rental start date is recorded as the purchase date, or the current time when
                // none is stored.
                Date viewDate = startDate == null ? new Date() : startDate;
                purchaseManager.updatePurchaseDate(item, viewDate);
                openLinkOrViewer(item);
                return;
            }
            isProcessing = true;
            // まだ処理中のダイアログが表示されていなければ、案内を表示しておく。
            if (!viewerStarter.hasDialog()) {
                viewerStarter.showProgressDialog(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        viewerStarter.downloadPending = true;
                    }
                });
            }
            viewerStarter.showDialog();
            // Online, the server's copy of the right decides. Any error is treated as an expired
            // rental; otherwise the first returned right's start date is recorded and the item
            // opens.
            purchaseManager.getPpvRentalRightById(rentalRightId, new PpvManager.GetPpvRentalRightListener() {
                @Override
                public void onRentalRightsResult(final int err, final List<PpvRentalRight> rentalRights) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (err != 0) {
                                showRentalFinished(item, overriddenPrice, coinInfo);
                                return;
                            }
                            purchaseManager.updatePurchaseDate(item, rentalRights.get(0).getRentalStartDate());
                            openLinkOrViewer(item);
                        }
                    });
                }
            });
            return;
        }
        // Free items and items without a volume still need a connection.
        if (MGConnectionManager.isOffline()) {
            showConnectError();
            return;
        }
        openLinkOrViewer(item);
    }

    /** ビューアを起動する */
    public final void openLinkOrViewer(MGOnlineContentsListItem item) {
        currentItem = item;
        // アイテムにurlの情報がある場合はWebViewerを起動する
        boolean notify = false;
        if (currentItem != null) {
            String url = currentItem.getFirstTagName(SLIM_CONFIG.TagGroupType.URL_LINK);
            if (url != null) {
                // 取得したURLがある場合はWebViewer起動
                MGWebViewer.launch(activity, currentItem, databaseManager, url);
                notify = true;
            }
        }
        if (notify) {
            // ウェブビューアを開いた場合の処理
            notifyCancel();
            return;
        }
        databaseManager.saveContentsListItem(currentItem);
        /** ワークを読む。 */
        startEpisodeViewer(currentItem, -2);
    }

    /**
     * When offline, the connection error replaces the missing-content message. Both dialogs end
     * with notifyCancel on OK.
     */
    public void showNoContentInfoError() {
        if (MGConnectionManager.isOffline()) {
            showConnectError();
        } else {
            MGDialogManager.showSingleBtnAlertDialog(activity,
                    MGDialogManager.formatMessageWithDetail(
                            activity.getString(R.string.error_msg_no_content_info), "L12"),
                    activity.getResources().getString(R.string.dialog_ok),
                    new MGDialogManager.SingleBtnAlertDlgListener() {
                        @Override
                        public void onConfirm() {
                            notifyCancel();
                        }
                    });
        }
    }

    /** コンテンツ閲覧画面を起動する */
    public void startEpisodeViewer(MGOnlineContentsListItem item, int index) {
        MGDatabaseManager databaseManager = this.databaseManager;
        MGPurchaseContentsManager purchaseManager = this.purchaseManager;
        SyncManager syncManager = this.syncManager;
        MGFileManager fileManager = this.fileManager;
        MGDownloadServiceManager downloadServiceManager = this.downloadServiceManager;
        MGDownloadManager downloadManager = this.downloadManager;
        viewerStarter.contentId = item.contentsId;
        // -1 clears the start index, and any other value sets both extras. For example, -2 stores
        // START_POS -2 and START_INDEX "-2".
        if (index == -1) {
            item.getExtras().putInt("START_POS", -1);
            item.getExtras().putString("START_INDEX", null);
        } else {
            item.getExtras().putInt("START_POS", index);
            item.getExtras().putString("START_INDEX", String.valueOf(index));
        }
        boolean downloaded = item.isPurchasedAndDownloaded();
        // The connection listener and the result listener share the same observer, so both
        // download paths end in the same launch handling.
        EpisodeViewerStarter.DownloadViewerObserver viewerLaunchListener = new EpisodeViewerStarter.DownloadViewerObserver(viewerStarter, item, downloadServiceManager,
                databaseManager, fileManager, purchaseManager, syncManager);
        EpisodeViewerStarter.DownloadConnectionListener downloadListener = new EpisodeViewerStarter.DownloadConnectionListener(viewerStarter, downloadServiceManager,
                downloadManager, viewerLaunchListener);
        EpisodeViewerStarter.DownloadResultListener openListener = new EpisodeViewerStarter.DownloadResultListener(viewerStarter, downloadServiceManager,
                downloadManager, viewerLaunchListener);
        Activity starterActivity = viewerStarter.activity;
        boolean fromMainActivity = starterActivity instanceof MainActivity;
        // DownloadPlan is built from whether the item is purchased and downloaded and whether it
        // is a free subscription. The progress dialog is shown only when handlePriceButton returns
        // true.
        if (StoreUtils.handlePriceButton(starterActivity, item, purchaseManager, databaseManager, syncManager, downloadListener,
                new DownloadPlan(downloaded, item.isFreeSubscription(), downloaded, false), false, true, fileManager, openListener,
                fromMainActivity, true, null, MGPurchaseContentsManager.PurchaseProcess.NORMAL)) {
            viewerStarter.showDialog();
        }
    }

    /**
     * After removing the expired rental, offers to buy again: OK on the message reopens the coin
     * confirmation with the same episode data and coin info.
     */
    public final void showRentalFinished(final MGOnlineContentsListItem item, final WorksInfo.EpisodeData overriddenPrice, final CoinInfo coinInfo) {
        // レンタル切れ済みのものとしてメモリ上、DBから削除する。
        purchaseManager.deleteContents(item.getContentsId(), new DeleteContentsAfterDeletionListener(purchaseManager, item.getContentsId()));
        viewerStarter.dismissDialogIfShowing();
        isProcessing = false;
        String title = String.format(activity.getString(R.string.content_rental_finished), item.getTitle());
        String buttonTitle = activity.getString(R.string.MGV_DLG_LABEL_OK);
        MGDialogManager.showSingleBtnAlertDialog(activity, title, buttonTitle, new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public void onConfirm() {
                showBillingConfirm(overriddenPrice, item, coinInfo);
            }
        });
    }

    /**
     * Resumes an earlier PPV off the UI thread, and ends with the connection error when offline.
     * The item for contentId is fetched synchronously. If it matches currentPpvCid, viewing starts
     * at once; otherwise the user is asked whether to read the earlier content first.
     */
    public final void loadItemInBackground(final String contentId, final String currentPpvCid, final String currentPpvContentName,
                                      final int currentPpvRightId, final int startPos) {
        if (MGConnectionManager.isOffline()) {
            showConnectError();
            return;
        }
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                final MGOnlineContentsListItem item = purchaseManager.getOnlineItemSync(contentId);
                if (item == null) {
                    Log.e("PUBLIS", "SeriesCommon::can't get content data.");
                    notifyCancel();
                    return;
                }
                if (currentPpvCid.equals(contentId)) {
                    startViewing(SeriesCommon.this, item, startPos);
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) {
                            return;
                        }
                        // Uses the name from the rights response when present, and the fetched
                        // item's title otherwise.
                        final String contentName = currentPpvContentName == null ? item.getTitle() : currentPpvContentName;
                        String format = activity.getString(R.string.unread_ppv_content_warning);
                        String message = String.format(format, contentName);
                        String yesLabel = activity.getString(R.string.unread_ppv_content_warning_dialog_yes);
                        String noLabel = activity.getString(R.string.unread_ppv_content_warning_dialog_no);
                        MGDialogManager.showTwinBtnAlertDialogWithCancel(activity, message, yesLabel, noLabel, false, new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onResult(boolean flag) {
                                if (flag) {
                                    // Yes resumes the earlier content through startViewing.
                                    startViewing(SeriesCommon.this, item, startPos);
                                } else {
                                    final SeriesCommon viewer = SeriesCommon.this;
                                    final String cid = contentId;
                                    final String name = currentPpvContentName;
                                    final int rightId = currentPpvRightId;
                                    // A non-null name means the call came from postRentalRequest's
                                    // -38 branch. The current PPV content and rights are deleted,
                                    // then postRentalRequest buys for currentItem again unless the
                                    // progress dialog was cancelled.
                                    if (name != null) {
                                        final PpvRights rights = purchaseManager.ppvManager.getCurrentPpvRights();
                                        if (rights != null) {
                                            // 作品の状態をクリアする。
                                            viewer.purchaseManager.deleteContents(rights.getContentId(), new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                                @Override
                                                public void onDeleted() {
                                                    purchaseManager.deleteContents(rights.getContentId(), (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                                                }
                                            });
                                            viewer.purchaseManager.ppvManager.deletePpvRights(rights.getRightId(), new PpvManager.DeletePpvRightsListener() {
                                                @Override
                                                public void onPpvRightsDeleted(final MGConnectionManager.MGResponse mgResponse) {
                                                    // Nonzero results go to the error dialog. Success
                                                    // returns to the UI thread and checks for
                                                    // cancellation again before buying.
                                                    int code = MGConnectionManager.getResultCode(mgResponse.resultCode);
                                                    if (code != 0) {
                                                        showPurchaseError(viewer, code);
                                                    } else {
                                                        viewer.activity.runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                if (viewer.activity.isFinishing()) {
                                                                    return;
                                                                }
                                                                if (viewer.viewerStarter.downloadPending) {
                                                                    viewer.viewerStarter.downloadPending = false;
                                                                    viewer.viewerStarter.dismissDialogIfShowing();
                                                                    viewer.notifyCancel();
                                                                    return;
                                                                }
                                                                viewer.postRentalRequest();
                                                            }
                                                        });
                                                    }
                                                }
                                            });
                                        } else {
                                            viewer.notifyCancel();
                                        }
                                    } else {
                                        // With a null name, as when checkViewingRights resumes a
                                        // stored canceled PPV, the record is cleared, the content
                                        // and its rights are deleted by id, and billing restarts
                                        // for currentPpvCid.
                                        ViewerUtil.clearCanceledPpv(viewer.databaseManager);
                                        viewer.purchaseManager.deleteContents(cid, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                                            @Override
                                            public void onDeleted() {
                                                viewer.purchaseManager.deleteContents(cid, (MGPurchaseContentsManager.DeleteDownloadContentsListener) null);
                                            }
                                        });
                                        deleteRightsAndRetry(currentPpvCid, rightId);
                                    }
                                }
                            }

                            @Override
                            public void onCancel() {
                                // Dismissing the dialog counts as No.
                                onResult(false);
                            }
                        });
                    }
                });
            }
        });
        loader.setPriority(Thread.MIN_PRIORITY);
        loader.start();
    }

    /**
     * Deletes the given PPV right on the server, and on success restarts prepareToBilling for
     * contentId on the UI thread with no episode data or root id. A nonzero result shows the
     * purchase error instead. If a lookup or confirmation dialog is still active, the restart ends
     * at the overlap guard.
     */
    public final void deleteRightsAndRetry(final String contentId, int ppvRightId) {
        final SeriesCommon viewer = this;
        viewer.purchaseManager.ppvManager.deletePpvRights(ppvRightId, new PpvManager.DeletePpvRightsListener() {
            @Override
            public void onPpvRightsDeleted(MGConnectionManager.MGResponse mgResponse) {
                int code = MGConnectionManager.getResultCode(mgResponse.resultCode);
                if (code != 0) {
                    showPurchaseError(viewer, code);
                } else {
                    viewer.activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (viewer.activity.isFinishing()) {
                                return;
                            }
                            viewer.prepareToBilling(contentId, null, null);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the connection error with its detail code; OK ends the flow through notifyCancel.
     */
    public void showConnectError() {
        MGDialogManager.showSingleBtnAlertDialog(activity,
                MGDialogManager.formatMessageWithDetail(
                        activity.getString(R.string.connect_error_msg), "L09"),
                activity.getResources().getString(R.string.dialog_ok),
                new MGDialogManager.SingleBtnAlertDlgListener() {
            @Override
            public void onConfirm() {
                notifyCancel();
            }
        });
    }
}
