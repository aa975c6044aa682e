/*
 * Shows one work's detail screen: a header with cover, title, authors, an expandable description,
 * an optional banner and action buttons, above a paged list of episodes. onCreate takes the shared
 * managers from the application, reads the work id from the intent, builds the header and the
 * list, and calls loadWorksInfo. That call fetches the work data and, on success, binds the header
 * and asks requestEpisodes for page 1. After page 1 the list's add-item listener fetches later
 * pages, and each reply answers the list through pendingAddListener. Every network callback
 * returns early when the activity is finishing, seriesCommon is null, or workId no longer matches
 * the id it asked for, so replies meant for an earlier work are dropped.
 */
package com.talbeza.android.sh_hanadan.store;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.talbeza.android.sh_hanadan.BrowserStarter;
import com.talbeza.android.sh_hanadan.ExtendUriAction;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.UriAction;
import com.talbeza.android.sh_hanadan.animation.HeightResizeAnimation;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.LastReadContentInfo;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.WorksInfo;
import com.talbeza.android.sh_hanadan.common.connect.WorksInfoConnect;
import com.talbeza.android.sh_hanadan.common.util.ActivitySettingUtils;
import com.talbeza.android.sh_hanadan.main.ExtensionSchemeUtils;
import com.talbeza.android.sh_hanadan.store.model.EpisodeItem;
import com.talbeza.android.sh_hanadan.store.model.SeriesItem;
import com.talbeza.android.sh_hanadan.store.view.StoreSimpleWebView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.util.ShareUtils;
import com.talbeza.android.sh_hanadan.widget.ProgressListView;
import com.talbeza.android.util.ScreenUtils;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * コンテンツ詳細表示のActivityクラス
 */
public class SeriesActivity extends CustomActivity implements SeriesCommon.SeriesCommonInterface {
    public static final int DEFAULT_FLAG = 0;

    public MGDatabaseManager databaseManager;
    public MGDownloadServiceManager downloadServiceManager;
    public MGDownloadManager downloadManager;
    public MGFileManager fileManager;
    public MGAccountManager accountManager;
    public CoinManager coinManager;
    public SyncManager syncManager;
    public MGPurchaseContentsManager purchaseContentsManager;

    /**
     * currentPage is the 1-based page most recently loaded and lastPage is the page total the
     * server reports; hasMoreItems compares the two to decide whether the list may ask for another
     * page.
     */
    public int currentPage = 1;
    public int lastPage = 0;
    public String workId = null;
    /**
     * Raw sort value taken from the intent. Only the first successful work-data reply reads it,
     * then resets it to null, so later reloads fall back to the server's flag.
     */
    public String sortOrder = null;
    public WorksInfo.WorkData workData = null;
    /**
     * Order passed to requestEpisodes. It is first set from the work data, may be overridden by
     * sortOrder, and changeSortOrder flips it.
     */
    public boolean ascending = true;

    public TextView titleView;
    public SeriesBaseAdapter adapter;
    public ProgressListView seriesList;
    public View progressBar;
    public View footerView;
    public StoreSimpleWebView footerWebView;

    public NetworkConnection networkConnection = null;
    /**
     * True while a work-data request is still owed. It starts true, is set again when
     * authentication is running, and is cleared just before the request is sent.
     */
    public boolean pendingLoad = true;
    /**
     * Listener the list handed over when it asked for more rows; notifyAddListItemResult answers
     * it once and then clears it.
     */
    public ProgressListView.NotifyAddListItemResultListener pendingAddListener = null;
    public HeaderViewHolder headerViewHolder;
    public SeriesExtendUriAction extendUriAction;
    public ImplExtendActionInterfaceForActivity actionInterface;
    public SeriesCommon seriesCommon;
    /**
     * Non-null while a start-from-beginning request is running; startViewerFromBeginning uses it
     * to ignore repeated taps.
     */
    public Dialog progressDialog;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_series);

        PBApplication app = (PBApplication) getApplication();
        databaseManager = app.getMGDatabaseManager();
        downloadServiceManager = app.getMGDownloadServiceManager();
        downloadManager = app.getMGDownloadManager();
        purchaseContentsManager = app.getMGPurchaseContentsManager();
        fileManager = app.getMGFileManager();
        accountManager = app.getMGAccountManager();
        coinManager = app.getCoinManager();
        networkConnection = app.getNetworkConnection();
        syncManager = app.getSyncManager();
        // The observer is added before the intent checks, so it is registered even if the activity
        // finishes right away; onDestroy removes it.
        networkConnection.addObserver(networkObserver);

        if (getIntent() == null) {
            finish();
            return;
        }
        workId = getIntent().getStringExtra("KEY_WORK_ID_TOKEN");
        // Without a work id there is nothing to load, so the screen closes.
        if (workId == null) {
            finish();
            return;
        }

        sortOrder = getIntent().getStringExtra("KEY_SORT");

        seriesCommon = new SeriesCommon(this, databaseManager, purchaseContentsManager, syncManager, downloadServiceManager, downloadManager, fileManager, coinManager, workId);
        actionInterface = new ImplExtendActionInterfaceForActivity(this, purchaseContentsManager, coinManager);
        extendUriAction = new SeriesExtendUriAction(this);
        extendUriAction.setManagers(purchaseContentsManager, databaseManager, downloadManager, downloadServiceManager, fileManager, accountManager, syncManager, coinManager);
        extendUriAction.actionListener = actionInterface;

        titleView = findViewById(android.R.id.title);
        footerView = findViewById(R.id.footer);
        footerView.setVisibility(View.GONE);
        footerWebView = findViewById(R.id.footer_view);
        progressBar = findViewById(R.id.progress_bar);

        // The header is inflated with no parent and added as a list header, so it scrolls together
        // with the episode rows.
        View header = LayoutInflater.from(this).inflate(R.layout.list_item_series_header, null);
        headerViewHolder = new HeaderViewHolder(header);
        headerViewHolder.beginningButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                SeriesActivity.this.startViewerFromBeginning();
            }
        });
        headerViewHolder.continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                SeriesActivity.this.startViewerContinue();
            }
        });
        headerViewHolder.sortOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                SeriesActivity.this.changeSortOrder();
            }
        });
        // The all-episodes button stays hidden until page 1 reports fewer total entries than the
        // work's episode count.
        headerViewHolder.allEpisodeButton.setVisibility(View.GONE);
        // The adapter starts with no items; episode rows, error rows and the end marker are added
        // later by the request callbacks.
        adapter = new SeriesBaseAdapter(this, null, seriesCommon);

        seriesList = findViewById(R.id.series_list);
        seriesList.setErrorMessageForFailToAddItem(getString(R.string.connect_error_msg));
        seriesList.addHeaderView(header);
        seriesList.setAdapter(adapter);
        seriesList.setUseFooterProgressBar(false);

        // Binding an empty item sets up the header listeners before any data arrives. Because its
        // description is empty, the expand arrow and container start hidden.
        bindHeader(new SeriesItem("", "", "", "", "", ""), null, null, null);
        // Move events are consumed, so dragging cannot scroll the footer's web content; every
        // other event goes on to the web view.
        footerWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(@NonNull View v, @NonNull MotionEvent event) {
                return event.getAction() == MotionEvent.ACTION_MOVE ;
            }
        });

        // A wide viewport together with overview mode scales the loaded page to the footer's
        // width.
        footerWebView.webSettings.setUseWideViewPort(true);
        footerWebView.webSettings.setLoadWithOverviewMode(true);
        footerWebView.setDefaultHeight(getResources().getDimensionPixelSize(R.dimen.list_footer_banner_height));
        footerWebView.setLayoutForDefaultHeight();

        loadWorksInfo();

        // Registered here and unregistered in onPause once the activity is finishing.
        ActivitySettingUtils.registerActivity(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        networkConnection.deleteObserver(networkObserver);
        // With seriesCommon null, any network callback still in flight stops at its null check.
        seriesCommon = null;
    }

    @Override
    public void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this instance: old episodes and the footer are cleared and the work
        // data is reloaded. Replacing workId also makes pending replies for the old id be ignored.
        workId = intent.getStringExtra("KEY_WORK_ID_TOKEN");
        sortOrder = intent.getStringExtra("KEY_SORT");
        titleView.setText("");
        adapter.removeEpisodeItems();
        footerWebView.loadPage("about:blank");
        footerView.setVisibility(View.GONE);
        loadWorksInfo();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();

        networkConnection.pauseSync();
        // Sync work is paused while the screen is hidden; onResume resumes both the network
        // connection and the sync manager.
        syncManager.paused = true;

        if (isFinishing()) {
            ActivitySettingUtils.unregisterActivity(this);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();

        purchaseContentsManager.connectionNotifyListener = null;
        networkConnection.resumeSync();
        syncManager.resume();
        // Clears the busy flag that setBusy sets, so each return to this screen starts out not
        // busy.
        seriesCommon.isProcessing = false;

        if (databaseManager != null) {
            // Read episode ids are reloaded on every resume, so episodes read in another screen
            // are marked as read here.
            ArrayList<String> readEpisodeIds = databaseManager.getAlreadyReadContentIds();
            adapter.readEpisodeIds = readEpisodeIds;
            adapter.notifyDataSetChanged();
        }
        // Continue works only when the database holds a last-read record for this work; otherwise
        // the button is made unclickable and dimmed to 38% opacity.
        if (getLastReadContentInfo() != null) {
            headerViewHolder.continueButton.setClickable(true);
            headerViewHolder.continueButton.setAlpha(1.0F);
        } else {
            headerViewHolder.continueButton.setClickable(false);
            headerViewHolder.continueButton.setAlpha(0.38F);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onStart() {
        super.onStart();
        purchaseContentsManager.initHandlerThreads();
        networkConnection.unblock();

        // The extend interface is registered only between onStart and onStop, so this screen
        // handles extended URI actions only while it is started.
        UriAction.addExtendInterface(extendUriAction);
    }

    /** {@inheritDoc} */
    @Override
    public void onStop() {
        UriAction.extendInterfaces.remove(extendUriAction);
        super.onStop();
    }

    /**
     * 取得済みデータで表示内容の更新を行う。
     * APIをコールする前の取得情報も取り扱う
     *
     * @param item 詳細情報を設定する
     * @param bannerImageUrl バナーのURL。バナーなしなら null を渡す
     * @param bannerLinkUrl バナーリンク先URL。バナーなし、または遷移先リンクがない場合は null を渡す
     * @param shareMessage シェア時に表示するメッセージ
     */
    public final void bindHeader(@NonNull SeriesItem item, @Nullable final String bannerImageUrl, @Nullable final String bannerLinkUrl, @Nullable final String shareMessage) {
        // The headline row is shown only when the text is non-null and non-empty.
        if (item.headline != null && !item.headline.isEmpty()) {
            headerViewHolder.headline.setVisibility(View.VISIBLE);
            headerViewHolder.headline.setText(item.headline);
        } else {
            headerViewHolder.headline.setVisibility(View.GONE);
        }
        headerViewHolder.title.setText(item.title);
        headerViewHolder.author.setText(item.author);
        headerViewHolder.description.setText(item.description);
        // With no description there is nothing to expand, so the arrow and container are hidden
        // and the tap handler on the title is removed.
        if (item.description == null || item.description.length() == 0) {
            headerViewHolder.expandArrow.setVisibility(View.GONE);
            headerViewHolder.expandContainer.setVisibility(View.GONE);
            headerViewHolder.titleContainer.setOnClickListener(null);
        } else {
            headerViewHolder.expandArrow.setVisibility(View.VISIBLE);
            headerViewHolder.expandContainer.setVisibility(View.VISIBLE);
            headerViewHolder.expandContainer.clearAnimation();
            // Setting the height back to wrap content lets the next layout measure the full
            // description height, which the global-layout callback then reads.
            headerViewHolder.expandContainer.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            headerViewHolder.expandContainer.requestLayout();
            headerViewHolder.expandContainer.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // Holds the fully expanded height. Both animations and the click
                            // handler capture it, so if the description changes, bindHeader has to
                            // run again to measure anew.
                            final int height = headerViewHolder.expandContainer.getHeight();
                            final HeightResizeAnimation expandAnimation = new HeightResizeAnimation(headerViewHolder.expandContainer, height, 0);
                            expandAnimation.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quint));
                            expandAnimation.setDuration(400L);
                            final HeightResizeAnimation collapseAnimation = new HeightResizeAnimation(headerViewHolder.expandContainer, -height, height);
                            collapseAnimation.setInterpolator(AnimationUtils.loadInterpolator(getApplicationContext(), android.R.interpolator.decelerate_quint));
                            collapseAnimation.setDuration(400L);
                            headerViewHolder.titleContainer.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(@NonNull View v) {
                                    // Toggles only when the container is at rest, either fully
                                    // collapsed at 0 or fully expanded at height; taps while an
                                    // animation is partway through are ignored.
                                    if (headerViewHolder.expandContainer.getHeight() == 0 || headerViewHolder.expandContainer.getHeight() == height) {
                                        headerViewHolder.expandContainer.clearAnimation();
                                        // A container at height 0 expands; one at the full height
                                        // collapses.
                                        if (headerViewHolder.expandContainer.getHeight() != height) {
                                            headerViewHolder.expandContainer.startAnimation(expandAnimation);
                                            headerViewHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_expand_rotate));
                                        } else {
                                            headerViewHolder.expandContainer.startAnimation(collapseAnimation);
                                            headerViewHolder.expandArrow.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.arrow_collapse_rotate));
                                        }
                                    }
                                }
                            });
                            // Collapse expandContainer initially.
                            headerViewHolder.expandContainer.getLayoutParams().height = 0;
                            // Once the container has been measured it starts collapsed at height
                            // 0.
                            headerViewHolder.expandContainer.requestLayout();
                            if (headerViewHolder.expandContainer.getViewTreeObserver().isAlive()) {
                                // Removing itself makes the listener run once; if it stayed, a
                                // later layout would measure the collapsed container at 0 and
                                // rebuild the handlers with that height.
                                headerViewHolder.expandContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            }
                        }
                    });
        }
        // seriesCommon loads the cover image into the top cover view; the share handler below
        // reads the bitmap back from that view.
        seriesCommon.loadThumbnail(this, headerViewHolder.topCover, item.thumbnailUrl);
        // A null banner URL hides the banner and removes its tap. requestWorkDataShowList passes
        // null as the link, so there the banner shows but a tap does nothing.
        if (bannerImageUrl == null) {
            headerViewHolder.topOverlayBanner.setVisibility(View.GONE);
            headerViewHolder.topOverlayBanner.setOnClickListener(null);
        } else {
            headerViewHolder.topOverlayBanner.setVisibility(View.VISIBLE);
            seriesCommon.loadThumbnail(this, headerViewHolder.topOverlayBanner, bannerImageUrl);
            headerViewHolder.topOverlayBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(@NonNull View v) {
                    if (bannerLinkUrl != null && !bannerLinkUrl.equals("")) {
                        Uri uri = Uri.parse(bannerLinkUrl);
                        String scheme = uri.getScheme();
                        // http and https links open in the default browser with the
                        // useExtInterface flag set; any other scheme is passed to
                        // ExtensionSchemeUtils.
                        if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
                            Bundle extras = new Bundle();
                            extras.putBoolean("useExtInterface", true);
                            BrowserStarter.start(SeriesActivity.this, uri.toString(), BrowserStarter.BrowserType.DEFAULT, extras);
                            return;
                        }
                        ExtensionSchemeUtils.canHandleUri(SeriesActivity.this, bannerLinkUrl);
                    }
                }
            });
        }
        headerViewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String storeUrl = SeriesActivity.this.getString(R.string.share_app_store_url);
                // 引数で渡された本文があれば、その本文を設定し、なければデフォルトのメッセージを作成する
                StringBuilder shareBody = new StringBuilder();
                if (shareMessage == null || shareMessage.isEmpty()) {
                    String shareMsgStart = SeriesActivity.this.getString(R.string.share_msg_start);
                    String shareMsgEnd = SeriesActivity.this.getString(R.string.share_msg_end);

                    shareBody.append(shareMsgStart)
                            .append(item.title)
                            .append(shareMsgEnd);
                } else {
                    shareBody.append(shareMessage);
                }
                // URLが設定されている場合は末尾に付加
                if (storeUrl != null && !storeUrl.isEmpty()) {
                        shareBody.append("\n")
                                .append(storeUrl);
                }

                // The cover bitmap is attached only when the cover view holds a Glide bitmap
                // drawable; otherwise the share goes out with a null image.
                final Bitmap thumbnailBitmap;
                Drawable drawable = headerViewHolder.topCover.getDrawable();
                if (drawable != null && drawable instanceof GlideBitmapDrawable) {
                    thumbnailBitmap = ((GlideBitmapDrawable)drawable).getBitmap();
                } else {
                    thumbnailBitmap = null;
                }

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SeriesActivity.this);
                TextView customTitle = new TextView(SeriesActivity.this);
                customTitle.setText(SeriesActivity.this.getString(R.string.series_share_dialog_title_text));
                customTitle.setTextColor(ContextCompat.getColor(SeriesActivity.this, R.color.dark_text_color_primary));
                customTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17.0F);
                // Padding in pixels comes from scaledDensity. At a scaledDensity of 3.0, 24 gives
                // 72 px on the left and 16 gives 48 px at top and bottom.
                int horizontalPadding = (int) (SeriesActivity.this.getResources().getDisplayMetrics().scaledDensity * 24.0F);
                int verticalPadding = (int) (SeriesActivity.this.getResources().getDisplayMetrics().scaledDensity * 16.0F);
                customTitle.setPadding(horizontalPadding, verticalPadding, 0, verticalPadding);
                dialogBuilder.setCustomTitle(customTitle);
                // Positions follow the order of the share array. Position 0 sends the text with
                // the cover image, 1 sends only the store URL, 2 sends the text; any other
                // position does nothing.
                dialogBuilder.setItems(R.array.default_share_sns,
                        new DialogInterface.OnClickListener() {
                            public void onClick(@NonNull DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        ShareUtils.shareToTwitter(SeriesActivity.this, shareBody.toString(), thumbnailBitmap, -1);
                                        break;
                                    case 1:
                                        ShareUtils.shareToFacebook(SeriesActivity.this, storeUrl, -1);
                                        break;
                                    case 2:
                                        ShareUtils.shareToLine(SeriesActivity.this, shareBody.toString(), -1);
                                        break;
                                }
                            }
                        });

                AlertDialog dialog = dialogBuilder.show();

                // Looks up the platform title divider by its resource name; when the dialog has no
                // such view, the colouring step is skipped.
                int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                View divider = dialog.findViewById(dividerId);
                if (divider != null) {
                    divider.setBackgroundColor(ContextCompat.getColor(SeriesActivity.this, R.color.listview_divider));
                }
                // The dialog gets a key listener from the app's dialog classes and is registered
                // with MGDialogManager against this activity.
                dialog.setOnKeyListener(new com.talbeza.android.sh_hanadan.common.MGDialogManagerBlockingKeyListener());
                MGDialogManager.trackDialog(dialog, SeriesActivity.this);
            }
        });
        headerViewHolder.allEpisodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                // Opens the all-episodes screen with the work's title and the current work id.
                Intent intent = new Intent();
                intent.setClass(SeriesActivity.this, com.talbeza.android.sh_hanadan.series.SeriesScreenActivity.class);
                intent.putExtra("title", item.title);
                intent.putExtra("KEY_WORK_ID_TOKEN" , workId);
                v.getContext().startActivity(intent);
            }
        });
    }

    /**
     * コンテンツ情報を取得・表示し、正常に取得した場合にエピソードの取得を行う
     */
    public final void loadWorksInfo() {
        // The progress bar is shown even when the request is deferred, so a pending load stays
        // visible until a reply hides it.
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // While authentication is running the request waits; networkObserver sends it once a
        // connected notice arrives and pendingLoad is still true.
        if (networkConnection.authInProgress) {
            pendingLoad = true;
            return;
        }

        pendingLoad = false;
        // The id is copied so the callbacks can compare the id they asked for with the field,
        // which onNewIntent may replace.
        final String workId = this.workId;
        requestWorkDataShowList(workId);
    }

    /**
     * コンテンツ情報を取得して表示する
     *
     * @param workId コンテンツID
     */
    private void requestWorkDataShowList(final String workId) {
        WorksInfoConnect.ourInstance.requestGetWorkDataShowList(workId, new WorksInfoConnect.GetWorkDataShowListListener() {
            @Override
            public void onSuccess(int responseCode, WorksInfo.WorkData data) {
                // Drops the reply when the screen is closing or destroyed, or now shows a
                // different work.
                if (SeriesActivity.this.isFinishing()
                        || seriesCommon == null
                        || SeriesActivity.this.workId == null
                        || !SeriesActivity.this.workId.equals(workId)) {
                    return;
                }

                hideProgressBar();

                // A successful reply with no data shows the no-item message in the list and binds
                // nothing.
                if (data == null) {
                    showAdapterMessage(R.string.no_item_found, -1);
                    return;
                }
                if (adapter != null) {
                    adapter.removeErrorItems();
                }

                // キャッシュを破棄
                ReentrantReadWriteLock.WriteLock cacheLock = MGContentsManager.globalWriteLock;
                // The shared recent-item cache is cleared under the global write lock; unlocking
                // in finally releases the lock even if evictAll throws.
                cacheLock.lock();
                try {
                    MGContentsManager.itemCache.recentItems.evictAll();
                } finally {
                    cacheLock.unlock();
                }

                // 作品データのフラグを反転した値をソート順にする
                // パラメータにソート順が入っている場合は、その値で上書き
                SeriesActivity.this.ascending = !data.ascendingOrder;
                if(SeriesActivity.this.sortOrder != null) {
                    // As the code maps them, "asc" or "up" set ascending to false and "desc" or
                    // "down" set it to true; any other value keeps the inverted server flag.
                    if(SeriesActivity.this.sortOrder.equals("asc") || SeriesActivity.this.sortOrder.equals("up")) SeriesActivity.this.ascending = false;
                    if(SeriesActivity.this.sortOrder.equals("desc") || SeriesActivity.this.sortOrder.equals("down")) SeriesActivity.this.ascending = true;
                }
                // Cleared so that the intent's order applies only to this first load.
                SeriesActivity.this.sortOrder = null;

                SeriesActivity.this.workData = data;
                // Episode page 1 is requested before the header is bound; that request's reply is
                // handled independently of this one.
                SeriesActivity.this.requestEpisodes(workId, 1, ascending);

                // 著者名は "/" 区切りで連結する
                StringBuilder authors = new StringBuilder();
                // Example: authors ["A", "B"] give "A/B"; an empty list gives an empty string.
                for (String author : data.authors) {
                    if (authors.length() != 0) {
                        authors.append("/");
                    }
                    authors.append(author);
                }
                SeriesItem item = new SeriesItem(data.workIdToken, data.imageUrl, data.catchphrase, data.title, authors.toString(), data.description);

                titleView.setText(item.title);
                bindHeader(item, data.overlayBannerUrl, null, data.shareText);

                // フッター表示設定
                String footerUrl = data.footerUrl;
                if (footerUrl != null && !footerUrl.isEmpty()) {
                    // 縦横比を維持するために基準を幅にして表示する
                    int height = (int) (ScreenUtils.getDisplayWidth(SeriesActivity.this) / 320.0F * 50.0F);

                    // These casts require footerView to sit in a FrameLayout and the web view in a
                    // LinearLayout; both get the same computed height.
                    FrameLayout.LayoutParams frameParams = (FrameLayout.LayoutParams) footerView.getLayoutParams();
                    frameParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    frameParams.height = height;
                    footerView.setLayoutParams(frameParams);

                    footerWebView.setWebViewLayoutToMatchParent();

                    LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) footerWebView.getLayoutParams();
                    linearParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    linearParams.height = height;
                    footerWebView.setLayoutParams(linearParams);
                    footerWebView.loadPage(footerUrl);

                    footerView.setVisibility(View.VISIBLE);
                    footerView.invalidate();
                } else {
                    footerView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(@NonNull WorksInfoConnect.WorksInfoConnectResult result, int responseCode) {
                if (SeriesActivity.this.isFinishing()
                        || seriesCommon == null
                        || SeriesActivity.this.workId == null
                        || !SeriesActivity.this.workId.equals(workId)) {
                    return;
                }

                hideProgressBar();
                // Result ordinals 0 and 3 show the no-item message; every other result shows the
                // connection error.
                switch (result.ordinal()) {
                    case 0:
                    case 3:
                        showAdapterMessage(R.string.no_item_found, -1);
                        break;
                    default:
                        showAdapterMessage(R.string.connect_error_msg, -1);
                }
            }
        });
    }

    /**
     * 当該ページのエピソード一覧を取得する。
     *
     * @param workId コンテンツID
     * @param page ページ番号
     * @param ascending ソート順(表示順序)
     */
    private void requestEpisodes(@NonNull final String workId, final int page, boolean ascending) {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }

        // Asks for 50 episodes of the given 1-based page in the given order.
        WorksInfoConnect.ourInstance.requestGetWorksEpisodeList(ascending, workId, page, 50, true, new WorksInfoConnect.GetWorksEpisodeListListener() {
            @Override
            public void onSuccess(int responseCode, List<WorksInfo.EpisodeData> episodeDataList) {
                if (SeriesActivity.this.isFinishing()
                        || seriesCommon == null
                        || SeriesActivity.this.workId == null
                        || !SeriesActivity.this.workId.equals(workId)) {
                    return;
                }

                // 終端アイテムがあれば取り除く
                if (adapter.items.contains(Integer.valueOf(2))) {
                    int index = adapter.items.indexOf(Integer.valueOf(2));
                    adapter.items.remove(index);
                    adapter.notifyDataSetChanged();
                }
                hideProgressBar();

                // A null or empty page adds no rows and reports failure to any pending load-more
                // request.
                if(episodeDataList != null && episodeDataList.size() != 0) {
                    if (adapter != null) {
                        adapter.removeErrorItems();
                    }
                    // Success is reported to the list before the rows are added, which ends the
                    // list's pending load-more request.
                    notifyAddListItemResult(true);
                    currentPage = page;

                    seriesCommon.updateItemVersions(episodeDataList);
                    // Page totals come from the first item of the reply, and lastPage is what
                    // hasMoreItems checks.
                    WorksInfo.EpisodeData sample = episodeDataList.get(0);
                    lastPage = sample.totalPages;
                    for (WorksInfo.EpisodeData episodeData: episodeDataList) {
                        // readerCode が無い場合は既定のものを使う
                        String readerCode = episodeData.volumeTitle;
                        // When an episode has no volume title of its own, its subtitle is
                        // used instead.
                        if (readerCode == null) {
                            readerCode = episodeData.subtitle;
                        }
                        EpisodeItem item = new EpisodeItem(episodeData.contentId, episodeData.title, readerCode, episodeData.imageUrl, episodeData.releaseDate, episodeData.price, episodeData.rewardCoinOfReading, episodeData.isFree, episodeData.isNew, episodeData.episodeNumber, episodeData.caUrlLink);
                        adapter.items.add(item);
                        adapter.notifyDataSetChanged();
                    }
                    // Only page 1 decides the all-episodes button and installs the load-more
                    // listener; later pages reuse that listener.
                    if (page == 1) {
                        if (workData != null && sample.totalEntries < workData.episodeCount) {
                            headerViewHolder.allEpisodeButton.setVisibility(View.VISIBLE);
                        } else {
                            headerViewHolder.allEpisodeButton.setVisibility(View.GONE);
                        }
                        seriesList.setAddListItemListener(new ProgressListView.AddListItemListener() {
                            @Override
                            public boolean hasMoreItems() {
                                // Example: with lastPage 3 and currentPage 2 more rows are
                                // offered; once page 3 loads, currentPage becomes 3 and the
                                // requests stop.
                                return currentPage < lastPage;
                            }

                            @Override
                            public void requestAddItem(@NonNull final ProgressListView.NotifyAddListItemResultListener addListItemResultListener) {
                                pendingAddListener = addListItemResultListener;
                                // workId and ascending here are the parameters of the page-1 call.
                                // changeSortOrder requests page 1 again, which replaces this
                                // listener with one that holds the new order.
                                requestEpisodes(workId, currentPage + 1, ascending);
                            }
                        });
                    }
                    // When the loaded page reaches lastPage, the end marker is appended, but only
                    // if it is not already there.
                    if (lastPage <= page) {
                        // 最終ページに達したので終端アイテムを追加する
                        if (!adapter.items.contains(Integer.valueOf(2))) {
                            adapter.items.add(Integer.valueOf(2));
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // An empty first page shows the no-item message; an empty later page only
                    // fails the pending load-more request.
                    if (page == 1) {
                        showAdapterMessage(R.string.no_item_found, -1);
                    }
                    notifyAddListItemResult(false);
                }
            }

            @Override
            public void onError(int responseCode) {
                if (SeriesActivity.this.isFinishing()
                        || seriesCommon == null
                        || SeriesActivity.this.workId == null
                        || !SeriesActivity.this.workId.equals(workId)) {
                    return;
                }

                // On error a toast is shown and any pending load-more request is failed, so the
                // list can show its own error row.
                Toast.makeText(getApplicationContext(), R.string.connect_error_msg, Toast.LENGTH_SHORT).show();
                hideProgressBar();
                notifyAddListItemResult(false);
            }
        });
    }

    /** プログレスバーを非表示にする */
    private void hideProgressBar() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /** リスト追加の成功または失敗を通知する */
    private void notifyAddListItemResult(boolean result) {
        // Each listener gets exactly one result and is then cleared, so a reply that arrives with
        // no pending request reports nothing.
        if (pendingAddListener != null) {
            pendingAddListener.onAddItemResult(result);
            pendingAddListener = null;
        }
    }

    /** 主にエラーメッセージ表示用 */
    private void showAdapterMessage(int messageId, int position) {
        if (adapter != null) {
            // Every caller in this class passes -1 as the position.
            adapter.showErrorItem(messageId, position);
        }
    }

    /** SeriesCommon.SeriesCommonInterfaceの実装 */
    @Override
    public void setBusy(boolean busy) {
        // Calls that arrive after onDestroy has cleared seriesCommon are ignored.
        if (seriesCommon == null) {
            return;
        }
        seriesCommon.isProcessing = busy;
    }
    /** SeriesCommon.SeriesCommonInterfaceの実装 */
    @Override
    public void onBillingFinished() {
    }

    /** 最後に読んだ作品 (何も読んでいなければ null を返す) */
    public final LastReadContentInfo getLastReadContentInfo() {
        // Asks the database for this work's last-read record with 0 as the second argument;
        // returns null when there is no database, no work id, or no record.
        if (databaseManager != null && workId != null) {
            return databaseManager.getLastReadContents(workId, 0);
        }
        return null;
    }

    /**
     * Hands openStoreTag unchanged to the parent. onCreate creates one instance and attaches the
     * activity's action interface to it.
     */
    public class SeriesExtendUriAction extends ExtendUriAction {
        public SeriesExtendUriAction(Context context){
            super(context);
        }

        @Override
        public boolean openStoreTag(String originalUrl, String type, String word, String episodeType){
            return super.openStoreTag(originalUrl, type, word, episodeType);
        }
    }

    /**
     * Looks up every header view by id once, so the binding code can reach them without repeated
     * findViewById calls.
     */
    public static class HeaderViewHolder {
        public final ImageView topCover;
        public final ImageView topOverlayBanner;
        public final TextView headline;
        public final TextView title;
        public final TextView author;
        public final TextView description;
        public final View titleContainer;
        public final View expandArrow;
        public final ViewGroup expandContainer;
        public final View beginningButton;
        public final View continueButton;
        public final View sortOrderButton;
        public final View shareButton;
        public final View allEpisodeButton;

        public HeaderViewHolder(@NonNull View rootView) {
            topCover = rootView.findViewById(R.id.top_cover);
            topOverlayBanner = rootView.findViewById(R.id.top_overlay_banner);
            headline = rootView.findViewById(R.id.detail_header_headline);
            title = rootView.findViewById(R.id.detail_header_title);
            author = rootView.findViewById(R.id.detail_header_author);
            description = rootView.findViewById(R.id.detail_header_description);
            titleContainer = rootView.findViewById(R.id.detail_header_title_container);
            expandArrow = rootView.findViewById(R.id.detail_header_expand_arrow);
            expandContainer = rootView.findViewById(R.id.detail_header_expand_container);
            beginningButton = rootView.findViewById(R.id.series_detail_header_beginning_button);
            continueButton = rootView.findViewById(R.id.series_detail_header_continue_button);
            sortOrderButton = rootView.findViewById(R.id.series_detail_header_sort_order_button);
            shareButton = rootView.findViewById(R.id.series_detail_header_share_button);
            allEpisodeButton = rootView.findViewById(R.id.all_episode_button);
        }
    }

    // コンテンツシリーズのネットワーク情報の変更を監視するオブザーバー
    public Observer networkObserver = new Observer() {
        // ネットワーク接続通知を受けた時の処理
        @Override
        public void update(Observable o, Object arg) {
            // arg is cast without a check, so every notification from the network connection has
            // to carry an ObserverNotificationInfo.
            ObserverNotificationInfo observerInfo = (ObserverNotificationInfo)arg;

            if(observerInfo.type == ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                // ネットワーク接続通知
                if(pendingLoad && observerInfo.networkConnectionInfo.notifyType == ObserverNotificationInfo.NetworkConnectionInfo.NotifyType.NETWORK_CONNECTED) {
                    pendingLoad = false;
                    requestWorkDataShowList(workId);
                }
            }
        }
    };

    private void startViewerFromBeginning() {
        // A dialog that is still showing means a request is running, so the tap is logged and
        // ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            Log.e("PUBLIS", "SeriesActivity::startViewerFromBeginning() progress dialog is showing.");
            return;
        }
        progressDialog = MGDialogManager.createProgressDialogWithMessage(this, "", false, null);
        progressDialog.show();

        final SeriesActivity activity = this;
        WorksInfoConnect.GetWorksEpisodeListListener listener = new WorksInfoConnect.GetWorksEpisodeListListener() {
            @Override
            public void onError(int responseCode) {
                // Returns early when the activity is closing or destroyed; in that case the dialog
                // is left as it is.
                if (activity.isFinishing() || seriesCommon == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                seriesCommon.showNoContentInfoError();
            }

            @Override
            public void onSuccess(int responseCode, List<WorksInfo.EpisodeData> episodeDataList) {
                if (activity.isFinishing() || seriesCommon == null) {
                    return;
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // An empty reply means there is no episode to start from, so the no-content error
                // is shown.
                if (episodeDataList == null || episodeDataList.size() <= 0) {
                    seriesCommon.showNoContentInfoError();
                    return;
                }
                seriesCommon.updateItemVersions(episodeDataList);
                WorksInfo.EpisodeData episodeData = episodeDataList.get(0);

                String webBillingURL = episodeData.caUrlLink;
                if (webBillingURL != null && webBillingURL.length() != 0) {
                    // Web課金URLがあればブラウザまたは拡張スキームで開く
                    if (webBillingURL.startsWith("http://") || webBillingURL.startsWith("https://")) {
                        BrowserStarter.start(activity, webBillingURL, BrowserStarter.BrowserType.DEFAULT, null);
                    } else {
                        ExtensionSchemeUtils.canHandleUri(activity, webBillingURL);
                    }
                    // An episode opened through a web billing link is marked read in the database
                    // as soon as the link has been handed off.
                    databaseManager.markAlreadyRead(episodeData.contentId, seriesCommon.seriesId);
                    return;
                }

                // Episodes without a web billing link go through the rights check and then to
                // billing preparation using the episode data.
                seriesCommon.verifyPpvRights();
                seriesCommon.prepareToBilling(null, episodeData, null);
            }
        };
        // Asks for a single episode on page 1 with both flags false; the first item of the reply
        // is the episode to start from.
        WorksInfoConnect.ourInstance.requestGetWorksEpisodeList(false, seriesCommon.seriesId, 1, 1, false, listener);
    }

    private void startViewerContinue() {
        LastReadContentInfo lastReadContentInfo = getLastReadContentInfo();
        if (lastReadContentInfo == null)
            return;
        String contentId = lastReadContentInfo.contentId;
        String targetContentId = lastReadContentInfo.nextContentId;
        // With a next content id, that episode is prepared and the last-read id is passed as the
        // third argument; otherwise the last-read episode itself is prepared.
        if (targetContentId != null && !targetContentId.equals("")) {
            seriesCommon.prepareToBilling(targetContentId, null, contentId);
        } else {
            seriesCommon.prepareToBilling(contentId, null, null);
        }
    }

    private void changeSortOrder() {
        // Flips the order, clears the episode rows and reloads page 1; the page-1 reply installs a
        // new load-more listener that uses the new order.
        ascending = !ascending;
        adapter.removeEpisodeItems();
        requestEpisodes(workId, 1, ascending);
    }
}
