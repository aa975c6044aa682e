/*
 * Builds and runs the store's top screen: a pull-to-refresh scroll view whose content layout is
 * rebuilt from parsed section items, plus a reused footer holding a link button and a share
 * button. Building the view starts a content request, and StoreTopContentXmlParser reports back
 * through xmlParserListener, which either falls back to XML saved in shared preferences or
 * replaces the previous sections with one view per recognized section. Daily episode items arrive
 * separately through dailyEpisodeListener, which MainActivity calls, and reach the daily episode
 * grid whichever of the two arrives first. Scroll callbacks debounce scroll bursts, send offset
 * messages to the inherited handler, and arm one-shot pre-draw listeners that play an entrance
 * animation when a registered view crosses a screen edge. The flags isRequesting, isRefreshing and
 * needsRefresh coordinate requests, refreshes and the ten-minute staleness check that runs on
 * pause.
 */
package com.talbeza.android.sh_hanadan.store.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.analytics.AnalyticsConfig;
import com.talbeza.android.sh_hanadan.appsflyer_event.MGAFInAppEventManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManagerBlockingKeyListener;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.main.MainActivity;
import com.talbeza.android.sh_hanadan.store.StoreConfig;
import com.talbeza.android.sh_hanadan.store.StoreScreenBaseView;
import com.talbeza.android.sh_hanadan.store.StoreViewBuilder;
import com.talbeza.android.sh_hanadan.store.topscreen.BannerView;
import com.talbeza.android.sh_hanadan.store.topscreen.BannerView.BannerChildNativeAdListener;
import com.talbeza.android.sh_hanadan.store.topscreen.BottomMenuView;
import com.talbeza.android.sh_hanadan.store.topscreen.DailyEpisodeGridView;
import com.talbeza.android.sh_hanadan.store.topscreen.DailyEpisodeGridView.OpenSeriesClickListener;
import com.talbeza.android.sh_hanadan.store.topscreen.DailyEpisodeGridView.ChangeSeriesClickListener;
import com.talbeza.android.sh_hanadan.store.topscreen.SectionItem;
import com.talbeza.android.sh_hanadan.store.topscreen.TopBannerAdapter;
import com.talbeza.android.sh_hanadan.store.topscreen.TopBannerView;
import com.talbeza.android.sh_hanadan.store.topscreen.TopBannerView.IndicatorPageChangeListener;
import com.talbeza.android.sh_hanadan.store.topscreen.TopBannerView.IndicatorClickListener;
import com.talbeza.android.sh_hanadan.store.topscreen.TopBannerView.PrevButtonClickListener;
import com.talbeza.android.sh_hanadan.store.topscreen.TopBannerView.NextButtonClickListener;
import com.talbeza.android.sh_hanadan.store.topscreen.TopUtils;
import com.talbeza.android.sh_hanadan.util.ShareUtils;
import com.talbeza.android.widget.ControllableScrollView;
import com.ad_stir.nativead.AdstirNativeAd;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshCustomView;
import com.uphyca.android.loopviewpager.LoopViewPager;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class StoreTopView extends StoreScreenBaseView {
    /**
     * Factory the store view builder uses for the STORE_TOP_VIEW screen type; build wires the
     * managers, listeners, scroll regions and footer, and starts the first content request.
     */
    public static final StoreViewBuilder.ViewBuilder BUILDER = new StoreViewBuilder.ViewBuilder() {
        @Override
        public StoreConfig.StoreScreenType getScreenType() {
            return StoreConfig.StoreScreenType.STORE_TOP_VIEW;
        }

        @Override
        public StoreScreenBaseView build(StoreViewBuilder.BuildViewInfo buildViewInfo) {
            // The managers and the container go in first, because the listeners and
            // requestTopContent set up below read them from the view.
            final StoreTopView view = new StoreTopView(buildViewInfo.context);
            view.setManager(buildViewInfo.downloadManager, buildViewInfo.fileManager, buildViewInfo.databaseManager, buildViewInfo.purchaseContentsManager, buildViewInfo.downloadServiceManager, buildViewInfo.taskManager, buildViewInfo.networkConnection, buildViewInfo.accountManager, buildViewInfo.syncManager, buildViewInfo.coinManager);
            view.containerView = buildViewInfo.viewGroup;

            LayoutInflater inflater = (LayoutInflater) buildViewInfo.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent; the result is attached only when view.addView(rootView)
            // runs further down.
            View rootView = inflater.inflate(R.layout.store_top_view, null);

            // PullToRefreshViewの構築
            view.pullToRefreshView = (PullToRefreshCustomView)rootView.findViewById(R.id.pullToRefreshView);
            // コンテンツ取得まではプルトゥリフレッシュを無効にする
            view.pullToRefreshView.setMode(PullToRefreshBase.Mode.DISABLED);
            // The scroll info listener gives the pull-to-refresh view the overflow height and the
            // current scroll position; see scrollInfoListener.
            view.pullToRefreshView.setOnScrollInfoListener(view.scrollInfoListener);
            view.pullToRefreshView.setOnRefreshListener(view.refreshListener);

            // スクロール監視用リスナを添付
            view.scrollView = (ControllableScrollView) rootView.findViewById(R.id.control_scrollview);
            // The scroll view reports each change to scrollViewListener, which drives the
            // debounce, the offset messages and the entrance effects.
            view.scrollView.setScrollListener(view.scrollViewListener);

            // セクションごとのビューはcontentLayoutに追加していく
            view.contentLayout = (LinearLayout) rootView.findViewById(R.id.control_scrollview_layout);

            // ScrollViewへのタッチでプレドローリスナを外す
            view.scrollView.setOnTouchListener(new OnTouchListener() {
                // A touch detaches every armed pre-draw listener and clears preDrawActive, so the
                // next onScrollChanged arms a fresh set for the new gesture; returning false lets
                // the scroll view still handle the touch.
                @Override
                public boolean onTouch(View touchedView, MotionEvent motionEvent) {
                    if (view.preDrawActive) {
                        view.removePreDrawListeners();
                        view.preDrawActive = false;
                    }
                    // イベントは消費せずシステムに処理を委ねる
                    return false;
                }
            });

            // The display size in pixels sets the trigger bands for the entrance effect.
            Point size = new Point();
            ((Activity) view.context).getWindowManager().getDefaultDisplay().getSize(size);
            // 登場エフェクトを開始する判定領域(下スクロール時は画面下端、上スクロール時は画面上端)
            view.scrollVisibleRect.set(0, size.y, size.x, (int) (size.y * 1.1));
            // Each band is one tenth of the screen height: on a 1080x1920 display the visible band
            // is (0,1920)-(1080,2112) just below the bottom edge, and the hidden band is
            // (0,-192)-(1080,0) just above the top edge.
            view.scrollHiddenRect.set(0, (int) (size.y * -0.1), size.x, 0);

            // The context is cast to MainActivity here, so this view must be built from a
            // MainActivity; the later calls through mainActivity rely on it.
            if (null == view.mainActivity) {
                view.mainActivity = (MainActivity) view.getContext();
            }

            // 通信を行い、トップコンテンツを作成する
            view.requestTopContent(null);

            // デイリーエピソードアイテムに対するリスナを保存する
            view.mainActivity.dailyEpisodeItemListener = view.dailyEpisodeListener;

            // The request above has already been started; its result fills contentLayout inside
            // this root.
            view.addView(rootView);

            // 以下はコンテンツの末尾に追加するフッタービュー(Twitterボタンなど)

            View v = inflater.inflate(R.layout.top_footer_view, null);

            // The link button opens the URL from the official_twitter_url string resource with
            // ACTION_VIEW, then records an analytics event and an in-app event.
            view.twitterButton = (TextView) v.findViewById(R.id.official_twitter_button);
            view.twitterButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent uri = new Intent(Intent.ACTION_VIEW, Uri.parse(view.mainActivity.getString(R.string.official_twitter_url)));
                    view.mainActivity.startActivity(uri);
                    AnalyticsConfig.action.trackEventDetailed("top", "author_twitter_link_view", "view_tap", null, null, null, null);
                    MGAFInAppEventManager.getInstance(view.context).trackAppsFlyerEvent("twitter", null, null);
                }
            });

            // The share text and URL are read and the icon bitmap is decoded once at build time,
            // and every click of the share button reuses them.
            view.shareButton = (TextView)v.findViewById(R.id.app_share_button);

            final String shareText;
            final String shareUrl = view.context.getString(R.string.share_app_store_url);

            // The share text is the message resource, a newline, then the store URL, so the URL
            // always follows the message on its own line.
            shareText = view.context.getString(R.string.top_share_dialog_message_text) + "\n" + shareUrl;
            final Bitmap shareBitmap = BitmapFactory.decodeResource(view.getResources(),
                    R.drawable.top_share_icon);

            // Each click builds a new dialog with a custom title and the item list from the
            // default_share_sns array.
            view.shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = view.context;
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);

                    final Context dialogContext = view.context.getApplicationContext();

                    // The title TextView is made with the application context, while the dialog
                    // builder uses the view's own context.
                    TextView dialogTitle = new TextView(dialogContext);
                    dialogTitle.setText(view.context.getString(R.string.top_share_dialog_title_text));
                    dialogTitle.setTextColor(view.context.getResources().getColor(R.color.default_listview_divider));
                    // Padding values are raw pixels, not dp, so the title inset changes with
                    // screen density.
                    int left = 50;
                    int right = 0;
                    int top = 30;
                    int bottom = 30;
                    dialogTitle.setPadding(left, top, right, bottom);

                    builder.setCustomTitle(dialogTitle);
                    // The index of the tapped item picks the share target: 0 sends text and icon,
                    // 1 sends only the URL, 2 sends only the text.
                    builder.setItems(R.array.default_share_sns, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String pushTrackingStr = null;
                            switch (which) {
                                case 0:
                                    // Twitter
                                    ShareUtils.shareToTwitter(view.context, shareText, shareBitmap, -1);
                                    pushTrackingStr = "Twitter";
                                    break;
                                case 1:
                                    // Facebook
                                    ShareUtils.shareToFacebook(view.context, shareUrl, -1);
                                    pushTrackingStr = "Facebook";
                                    break;
                                case 2:
                                    // LINE
                                    ShareUtils.shareToLine(view.context, shareText, -1);
                                    pushTrackingStr = "LINE";
                                    break;
                            }
                            // An index outside 0 to 2 leaves pushTrackingStr null, so no share
                            // event is recorded.
                            if(pushTrackingStr != null){
                                String eventName = "app_share";
                                String eventValue = pushTrackingStr;
                                MGAFInAppEventManager.getInstance(view.context).trackAppsFlyerEvent(eventName, "share_media", eventValue);
                            }
                        }
                    });

                    // show() must come first, because the divider view only exists once the dialog
                    // layout has been created.
                    AlertDialog dialog = builder.show();

                    // タイトルとアイテムリストの間の区切り線をレイアウトから探して色を変える
                    int dividerId = dialog.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
                    // getIdentifier returns 0 when the platform has no such id, findViewById then
                    // finds nothing, and the divider styling is skipped.
                    View divider = dialog.findViewById(dividerId);
                    if (null != divider) {
                        divider.setBackgroundColor(view.context.getResources().getColor(R.color.clear));

                        // 高さ変更
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
                        // A height of 1 pixel plus the clear color leaves the divider in place but
                        // invisible.
                        params.height = 1;
                        divider.setLayoutParams(params);
                    }

                    // The dialog is handed to MGDialogManager along with its key listener, which
                    // follows that manager's own rules for handling keys.
                    dialog.setOnKeyListener(new MGDialogManagerBlockingKeyListener());
                    MGDialogManager.trackDialog(dialog, dialogContext);
                }
            });

            // The same footer instance is appended again after every rebuild; removeAllViews in
            // onSectionsParsed detaches it first, so re-adding does not hit an existing parent.
            view.footerView = v;

            return view;
        }
    };

    /**
     * Set when a daily episode section is built; dailyEpisodeListener and onPause reach the grid
     * through this field.
     */
    public DailyEpisodeGridView dailyEpisodeGridView = null;
    public PullToRefreshCustomView pullToRefreshView;
    public ControllableScrollView scrollView;
    /**
     * The section list from the last successful parse; it is replaced on each parse and cleared on
     * detach.
     */
    public ArrayList<SectionItem> sectionItems;
    public MainActivity mainActivity;

    /**
     * The latest daily episode items from MainActivity; they are kept so a grid built later can be
     * filled at once.
     */
    public List<MGOnlineContentsListItem> dailyEpisodeItems;
    public LinearLayout contentLayout = null;
    public TopBannerView topBannerView = null;
    public View footerView = null;
    public TextView twitterButton = null;
    public TextView shareButton = null;
    // 時間差処理のためのハンドラ
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // トップコンテンツ取得後に実行する処理
    public Runnable pendingRefreshTask = null;

    /**
     * True while a parse is in progress; requestTopContent ignores calls while it is set, and
     * onSectionsParsed clears it.
     */
    public boolean isRequesting = false;

    /**
     * Marks a refresh started by refreshIfStale or by the cached-XML fallback; the success path
     * then reloads the daily episodes or asks for the series dialog.
     */
    public boolean isRefreshing = false;
    /**
     * Set when a request fails, so the next refreshIfStale requests again whatever the last update
     * time is.
     */
    public boolean needsRefresh = false;
    /**
     * True when the current parse reads saved XML instead of the network; passed to the banner
     * adapter and banner children.
     */
    public boolean usingCachedXml = false;

    /**
     * Bands in window coordinates that a view must enter to start its entrance animation; set once
     * in build.
     */
    public final Rect scrollVisibleRect = new Rect();
    public final Rect scrollHiddenRect = new Rect();

    // スクロールによる登場アニメーションを行うビュー
    public List<EffectViewSet> effectViewSets = new ArrayList<EffectViewSet>();
    // ビュー再生成時にリサイクルするためのイメージビューのリスト
    public List<ImageView> imageViews = new ArrayList<ImageView>();

    // プレドローリスナハンドリングのための変数群
    public int lastScrollY = 0;
    public boolean scrollingDown = false;
    public boolean preDrawActive = false;

    /**
     * The offset last sent through sendScrollMessage: 0 or -titlebarHeight. onScrollUpdate
     * compares against it so it does not send the same state twice.
     */
    public int scrollOffset = 0;

    /**
     * The visible bottom seen by the previous onScrollUpdate; -1 means none has been seen yet.
     */
    public int lastContentBottom = -1;

    /**
     * Holds whether accountManager returned a saved account at the last check; onPause reloads
     * daily episodes when this turns from true to false.
     */
    public boolean hasPurchasedEpisode = false;

    // スクロール中か否か
    // 最後のスクロール変化から一定時間変化が無い場合、スクロールが終わったと判定します
    public boolean scrollEndPending = false;

    /**
     * Runs 300 ms after the last scroll change. It clears the burst flag, notifies mScrollListener,
     * and detaches the effect listeners so the next burst attaches a fresh set.
     */
    public final Runnable scrollEndRunnable = new Runnable() {
        @Override
        public void run() {
            // Clearing the flag first lets the next onScrollChanged treat itself as the start of a
            // new burst and call onScrollEnd again.
            scrollEndPending = false;
            if (null != mScrollListener) {
                mScrollListener.onScrollStart();
            }

            if (StoreTopView.this.preDrawActive) {
                StoreTopView.this.removePreDrawListeners();
                StoreTopView.this.preDrawActive = false;
            }
        }
    };

    // スクロール監視リスナ
    public final ControllableScrollView.ScrollListener scrollViewListener = new ControllableScrollView.ScrollListener() {
        // 変化座標をもとにして子要素の登場エフェクトアニメーション
        @Override
        public void onScrollChanged(int scrollY) {
            // The change is forwarded to the inherited scrollListener2 before any local handling.
            StoreTopView.this.scrollListener2.onScrollChanged(scrollY);

            // スクロール変化が続いている限りスクロール終了処理は延期される
            StoreTopView.this.mainHandler.removeCallbacks(StoreTopView.this.scrollEndRunnable);
            // Each change cancels the pending runnable and schedules it again, so it fires only
            // 300 ms after the last change in a burst.
            StoreTopView.this.mainHandler.postDelayed(StoreTopView.this.scrollEndRunnable, 300L);

            // スクロール方向
            if(scrollY != StoreTopView.this.lastScrollY) {
                // An unchanged position keeps the previous direction instead of flipping it to up.
                StoreTopView.this.scrollingDown = scrollY > StoreTopView.this.lastScrollY;
            }

            StoreTopView.this.lastScrollY = scrollY;

            // 判定領域に入ったときに登場エフェクトを行うプレドローリスナを添付する
            if (!StoreTopView.this.preDrawActive) {

                // Sets whose listener is still attached are skipped, so each view carries at most
                // one pre-draw listener.
                for (final EffectViewSet effectViewSet : StoreTopView.this.effectViewSets) {
                    if (effectViewSet.preDrawListener != null) {
                        continue;
                    }
                    // ビューが判定領域に入ったらアニメーションを開始し、自身を取り外すリスナ
                    class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
                        /**
                         * The listener keeps its target view and position; it also uses the
                         * captured effectViewSet to find out whether it has been detached
                         * elsewhere.
                         */
                        final View targetView;
                        final enumViewPosition position;

                        public PreDrawListener(View view, enumViewPosition p) {
                            this.targetView = view;
                            this.position = p;
                        }

                        @Override
                        public boolean onPreDraw() {
                            // Outside a scroll burst the listener does nothing and lets the frame
                            // draw; it stays attached until a burst moves the view into a band.
                            if(!StoreTopView.this.scrollEndPending) {
                                return true;
                            }

                            // Scrolling down checks the band below the screen, where views appear
                            // from; scrolling up checks the band above it.
                            Rect scrollAreaRect = StoreTopView.this.scrollingDown ? StoreTopView.this.scrollVisibleRect : StoreTopView.this.scrollHiddenRect;
                            int animationId;
                            // Six animations cover three positions times two directions; middle
                            // and any other value use the plain down or up animation.
                            switch (this.position) {
                                case left:
                                    animationId = StoreTopView.this.scrollingDown ? R.anim.top_effect_left_down : R.anim.top_effect_left_up;
                                    break;
                                case right:
                                    animationId = StoreTopView.this.scrollingDown ? R.anim.top_effect_right_down : R.anim.top_effect_right_up;
                                    break;
                                default:
                                    animationId = StoreTopView.this.scrollingDown ? R.anim.top_effect_down : R.anim.top_effect_up;
                                    break;
                            }

                            int x, y;
                            int[] location = new int[2];

                            // 下スクロール時はビューの上端、上スクロール時は下端で判定する
                            this.targetView.getLocationInWindow(location);
                            // The left edge is the x tested; y is the top edge when scrolling down
                            // and the bottom edge when scrolling up.
                            x = location[0];
                            // Example: scrolling down on a 1920-pixel screen, a view whose top is
                            // at y 1950 lies inside the band from 1920 up to 2112 and starts
                            // animating; scrolling up, a view 300 tall whose top is at -400 has
                            // its bottom at -100, inside the band from -192 up to 0.
                            y = StoreTopView.this.scrollingDown ? location[1] : location[1] + this.targetView.getHeight();

                            // 他でリスナが外されたのであれば何もしない
                            if(this.targetView.getAnimation() == null && null != effectViewSet.preDrawListener && scrollAreaRect.contains(x, y)) {
                                // The view must have no animation of its own and its set must
                                // still hold a listener; Rect.contains also excludes the right and
                                // bottom edges.
                                Animation animation = AnimationUtils.loadAnimation(StoreTopView.this.context.getApplicationContext(), animationId);
                                this.targetView.setAnimation(animation);
                                // 終了したらこのビューにつけたアニメーションを取り外すリスナをつける
                                animation.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // Clearing the animation at the end lets the getAnimation
                                        // check pass again on a later burst.
                                        targetView.setAnimation(null);
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {
                                    }
                                });

                                // アニメーションを開始させてプレドローリスナを外す
                                this.targetView.startAnimation(animation);
                                // After starting, the listener removes itself and clears the
                                // field, so the view animates once per arming and a later burst
                                // can arm it again.
                                this.targetView.getViewTreeObserver().removeOnPreDrawListener(this);
                                effectViewSet.preDrawListener = null;
                            }

                            // Returning true always lets the current frame draw.
                            return true;
                        }
                    }

                    // Every set without a listener gets a new one, attached to the current tree
                    // observer of its view.
                    View native_view = effectViewSet.view;
                    enumViewPosition position = effectViewSet.position;
                    ViewTreeObserver.OnPreDrawListener listener = new PreDrawListener(native_view, position);
                    native_view.getViewTreeObserver().addOnPreDrawListener(listener);
                    // リスナを外せるように保持する
                    effectViewSet.preDrawListener = listener;
                }

                // Arming happens once per burst; the touch handler and scrollEndRunnable clear
                // this flag so the next burst arms again.
                StoreTopView.this.preDrawActive = true;
            }

            // scrollEndPending is true from the first change of a burst until the idle runnable
            // clears it, so mScrollListener is told only once per burst here.
            if(StoreTopView.this.scrollEndPending) {
                return;
            }

            // Marking the burst active also enables the pre-draw listeners, which return early
            // unless this flag is set.
            StoreTopView.this.scrollEndPending = true;
            if (null != StoreTopView.this.mScrollListener) {
                StoreTopView.this.mScrollListener.onScrollEnd();
            }
        }

        @Override
        public void onScrollUpdate(int realScroll, int i) {
            // Equal values carry no movement, so nothing is sent.
            if (realScroll == i) {
                return;
            }

            // diff is positive when realScroll is larger than i, and that starting case heads
            // toward the top.
            int diff = realScroll - i;
            // メッセージの送信先方向 true = top, false = bottom
            boolean scrollDestTopEdge = (realScroll > i) ? true : false;
            // 表示領域の下端とスクロールの最大値(ContentLayoutの高さ-タイトルバーの高さ)
            int visibleBottom = 0;
            int scrollMaxY;
            if (StoreTopView.this.contentLayout != null && StoreTopView.this.scrollView != null) {
                // The maximum is the content height less the inherited titlebarHeight; e.g.
                // content 3000 and title bar 150 give 2850.
                scrollMaxY = contentLayout.getHeight() - StoreTopView.this.titlebarHeight;
                Rect r = new Rect();
                scrollView.getLocalVisibleRect(r);

                // A fixed 60-pixel allowance is added to the visible bottom, the same 60 the diff
                // thresholds below use.
                visibleBottom = r.bottom + 60;

                // Once a previous value exists, the change of the visible bottom decides the
                // direction: a bottom that stays or grows means toward the bottom, one that
                // shrinks means toward the top.
                if (-1 != StoreTopView.this.lastContentBottom && visibleBottom != StoreTopView.this.lastContentBottom) {
                    scrollDestTopEdge = (visibleBottom >= StoreTopView.this.lastContentBottom) ? false : true;
                }

                StoreTopView.this.lastContentBottom = visibleBottom;
            } else {
                // Without layout or scroll view the maximum is unknown; -1 turns off the maximum
                // check for the top direction.
                scrollMaxY = -1;
            }

            boolean sendMessage;

            // Toward the top, a message goes out only if the offset is not already 0, the movement
            // is at least 60, and the view is above the maximum. Example: offset -150, diff 80,
            // visible bottom 2060 below 2850 sends the top message and the offset becomes 0.
            if (scrollDestTopEdge) {
                sendMessage = StoreTopView.this.scrollOffset != 0 && diff >= 60
                        && (-1 == scrollMaxY || visibleBottom < scrollMaxY);
            } else {
                // Toward the bottom, passing the maximum always sends; otherwise a movement of at
                // least 60 the other way sends, unless the offset already equals -titlebarHeight.
                sendMessage = visibleBottom > scrollMaxY
                        || (StoreTopView.this.scrollOffset != -StoreTopView.this.titlebarHeight && diff <= -60);
            }

            // The returned destination becomes the new offset, so the next update compares against
            // what was sent.
            if (sendMessage) {
                StoreTopView.this.scrollOffset = StoreTopView.this.sendScrollMessage(scrollDestTopEdge);
            }
        }
    };

    // ContentLayoutの直接的なスクロール変化
    public PullToRefreshCustomView.OnScrollInfoListener scrollInfoListener = new PullToRefreshCustomView.OnScrollInfoListener() {
        @Override
        public int a(View rootView) {
            // With no layout or no children there is nothing to overflow, so the result is 0.
            if (contentLayout == null || contentLayout.getChildCount() <= 0) {
                // 内容物は無しとする
                return 0;
            }

            // The result is how far the first child's height exceeds the root's height minus its
            // top and bottom padding; e.g. a 2500-pixel child in an 1800-pixel root with no
            // padding gives 700, and a shorter child gives 0.
            View firstChild = StoreTopView.this.contentLayout.getChildAt(0);
            if (firstChild == null) {
                return 0;
            }

            // 最初の子の高さのうち、パディングを除いた表示領域からはみ出す分
            return Math.max(0, firstChild.getHeight()
                    - (rootView.getHeight() - rootView.getPaddingTop() - rootView.getPaddingBottom()));
        }

        @Override
        public int b() {
            // Without a scroll view the position is reported as 0 and no message is sent.
            if (null == scrollView) {
                return 0;
            }

            // topに移動したときにメッセージを発生させる
            if(scrollView.getScrollY() <= 0) {
                // At or above the top, the top offset message is sent on every query, and
                // scrollOffset is reset to 0.
                StoreTopView.this.scrollOffset = sendScrollMessage(true);
            }

            // The plain scroll position is returned whether or not a message was sent.
            return scrollView.getScrollY();
        }
    };

    /**
     * A pull starts a new content request and daily episode load; the pull indicator stays until
     * the content request finishes.
     */
    public PullToRefreshBase.OnRefreshListener<LinearLayout> refreshListener = new PullToRefreshBase.OnRefreshListener<LinearLayout>() {
        @Override
        public void onRefresh(PullToRefreshBase<LinearLayout> refreshView) {
            // トップコンテンツの取得後にプルトゥリフレッシュを終了させる
            pendingRefreshTask = new Runnable() {
                // The task is stored, not run: onSectionsParsed posts it after a success, or after
                // a failure when no fallback refresh starts.
                @Override
                public void run() {
                    if (null != pullToRefreshView) {
                        pullToRefreshView.onRefreshComplete();
                    }
                }
            };
            // The listener is registered again because a failed parse may have cleared it from
            // MainActivity.
            if (null != mainActivity) {
                mainActivity.dailyEpisodeItemListener = dailyEpisodeListener;
            }
            // If a parse is already running, this call is ignored and the stored task waits for
            // that parse to finish.
            requestTopContent(null);
            if (null != mainActivity) {
                mainActivity.loadDailyEpisodeItems();
            }
        }
    };

    /**
     * Construction only calls the base class; the BUILDER does all setup.
     */
    public StoreTopView(Context context) {
        super(context);
    }

    @Override
    public void onPause() {
        // The inherited scroll-state flag is reset each time the screen pauses or is selected.
        scrollStateInitialized = Boolean.FALSE;

        // The banner is switched to its changing state while paused; onStop passes false instead.
        if (null != topBannerView) {
            topBannerView.setChangeBannerState(true);
        }

        // Pausing is also when stale content is fetched again; see refreshIfStale.
        refreshIfStale();

        // ローカルモード時のみデイリーエピソードのグリッドをクリア
        if (null != dailyEpisodeGridView && TopUtils.isLocalMode) {
            // In local mode the grid is emptied so the episodes are placed again when new items
            // arrive.
            if (null != dailyEpisodeGridView.gridLayout) {
                dailyEpisodeGridView.gridLayout.removeAllViews();
            }
        }

        // The check needs both a grid and loaded items; before that, the comparison value set
        // during the grid build is the baseline.
        if(null != dailyEpisodeGridView && null != dailyEpisodeItems) {
            final boolean stackedPreviousTime = hasPurchasedEpisode;
            // The old value is saved first so the change can be detected; the new value is whether
            // accountManager returns a saved account.
            hasPurchasedEpisode = (null != accountManager.getSavedAccount());
            // Only a change from true to false triggers a reload; a new account or no change does
            // nothing here.
            if(stackedPreviousTime != hasPurchasedEpisode) {
                // 状態が変化して無くなった場合はデイリーエピソードを取得して表示しなおす
                if (!hasPurchasedEpisode) {
                    mainActivity.dailyEpisodeItemListener = this.dailyEpisodeListener;
                    mainActivity.loadDailyEpisodeItems();
                }
            }
        }
    }

    /**
     * Resuming does nothing here; refresh work happens in onPause, which select also calls.
     */
    @Override
    public void onResume() {
    }

    /**
     * Stopping switches the banner to its non-changing state, the opposite of onPause.
     */
    @Override
    public void onStop() {
        if (null != topBannerView) {
            topBannerView.setChangeBannerState(false);
        }
    }

    /**
     * Selecting the screen marks it selected, runs the same checks as onPause, and records a
     * screen view.
     */
    @Override
    public void select(int animationType){
        this.mSelected = true;
        onPause();
        AnalyticsConfig.action.trackScreen("top");
    }

    /**
     * Detaching drops references to views, listeners and the activity, and frees the banner
     * bitmaps.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The inherited context is cleared first; requestTopContent and refreshIfStale dereference
        // it, so they cannot run after this.
        context = null;
        {
            this.pullToRefreshView = null;
            this.scrollView = null;
            this.dailyEpisodeGridView = null;
        }

        {
            // Bitmaps are recycled before the layout is emptied, while imageViews still lists the
            // banner images.
            this.recycleImages();
            if (null != this.contentLayout) {
                this.contentLayout.removeAllViews();
                this.contentLayout = null;
            }
            this.sectionItems = null;
            this.dailyEpisodeItems = null;
        }

        {
            // The top banner is cleared explicitly, as onSectionsParsed also does before each
            // rebuild.
            if (null != this.topBannerView) {
                this.topBannerView.clear();
                this.topBannerView = null;
            }
        }

        {
            this.footerView = null;

            // Removing the click listeners drops the anonymous listeners that hold the view.
            if (null != this.twitterButton) {
                this.twitterButton.setOnClickListener(null);
                this.twitterButton = null;
            }

            if (null != this.shareButton) {
                this.shareButton.setOnClickListener(null);
                this.shareButton = null;
            }

        }

        {
            // The activity reference is cleared, but MainActivity may still hold
            // dailyEpisodeListener.
            this.mainActivity = null;
        }


        // エフェクトが適用されるビュー達
        if (null != this.effectViewSets) {
            // Listeners are removed while the list still exists, because removePreDrawListeners
            // walks effectViewSets.
            removePreDrawListeners();
            this.effectViewSets.clear();
        }
        // The callback removal below keeps scrollEndRunnable from running after this point;
        // otherwise, with preDrawActive still set, it would call removePreDrawListeners on the
        // null list.
        this.effectViewSets = null;

        // スクロール終了のタイミング発行コールバック
        this.mainHandler.removeCallbacks(this.scrollEndRunnable);
    }

    // xmlStrがnullの場合はサーバーから、そうでなければ保存済みのXMLからトップコンテンツを作成する
    public final void requestTopContent(String xmlStr) {
        // A second call while a parse is running is dropped, not queued; callers that need a
        // follow-up use pendingRefreshTask or needsRefresh.
        if (this.isRequesting) {
            return;
        }

        // The flag is set before the parser starts, and both outcomes in xmlParserListener clear
        // it.
        this.isRequesting = true;

        // The cache flag is reset for every request, so only a parse of saved XML sees it set.
        this.usingCachedXml = false;
        ByteArrayInputStream is = null;
        // A null xmlStr leaves the stream null, and the parser is created with no input stream.
        if (null != xmlStr) {
            try {
                is = new ByteArrayInputStream(xmlStr.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // The UTF-8 charset is required on every Java platform, so this branch does not
                // run in practice.
                return;
            }

            // Set only after the stream exists, so it matches the input the parser is given.
            this.usingCachedXml = true;
        }

        // The parser gets the application context and reports to xmlParserListener, once with the
        // parsed sections or null on failure.
        StoreTopContentXmlParser parser = new StoreTopContentXmlParser(context.getApplicationContext(), is);
        parser.listener = xmlParserListener;
        parser.execute(new String[0]);
    }

    /**
     * スクロール位置のメッセージをハンドラに送ります
     */
    public final int sendScrollMessage(boolean top) {
        // Top maps to offset 0 and bottom maps to minus the title bar height; e.g. a height of 150
        // gives -150.
        int dest = top ? 0 : -this.titlebarHeight;

        // The offset travels in msg.what; with no handler nothing is sent, but the offset is still
        // returned and stored by callers.
        Message msg = Message.obtain();
        msg.what = dest;
        if (null != this.handler) {
            this.handler.sendMessage(msg);
        }

        return dest;
    }

    /**
     * Receives the parse result; null means failure and starts the fallback, while a list replaces
     * the whole content layout.
     */
    public StoreTopContentXmlParser.XmlParserListener xmlParserListener = new StoreTopContentXmlParser.XmlParserListener() {
        @Override
        public void onSectionsParsed(ArrayList<SectionItem> items) {
            // A view already detached ignores late results, since its layout and references are
            // gone.
            if (detached) {
                return;
            }

            // On failure the daily episode listener is removed from MainActivity, and the request
            // flags are cleared before any fallback request.
            if(null == items) {
                if (null != mainActivity) {
                    mainActivity.dailyEpisodeItemListener = null;
                }
                // Clearing isRequesting here allows the requestTopContent call below to pass its
                // guard.
                isRequesting = false;
                isRefreshing = false;

                //HTTPリクエストのエラーが起きても使えるデータが有ればそれを表示する
                String xmlStr = context.getApplicationContext().getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE).getString("key_top_xml_data", null);
                // Saved XML under key_top_xml_data is used only when the layout is empty; if
                // content is already shown, it stays.
                if (xmlStr != null) {
                    // The fallback is marked as a refresh with needsRefresh set, so the success
                    // path reloads daily episodes, and the next refreshIfStale tries the network
                    // again.
                    if(contentLayout.getChildCount()==0) {
                        isRefreshing = true;
                        needsRefresh = true;
                        StoreTopView.this.requestTopContent(xmlStr);
                    }
                } else {
                    // With no saved XML the listener is restored, and needsRefresh makes the next
                    // refreshIfStale try again.
                    if (null != mainActivity) {
                        mainActivity.dailyEpisodeItemListener = dailyEpisodeListener;
                    }
                    // needsRefresh bypasses the ten-minute check in refreshIfStale.
                    needsRefresh = true;
                }
                // When the cached fallback started, the pending pull-to-refresh task is left for
                // that parse to post; otherwise it is posted now so the indicator stops.
                if(!isRefreshing) {
                    //更新中で無い場合
                    if (null != pendingRefreshTask) {
                        mainHandler.post(pendingRefreshTask);
                        pendingRefreshTask = null;
                    }
                }
                // The failure message is shown as a toast in every failure case, even when cached
                // content is then displayed.
                String msg = context.getString(R.string.MGV_DLG_MSG_HTTPFAILED);
                Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                return;
            }

            // A success during a pull-to-refresh asks MainActivity for the series dialog with
            // true; the refresh path further down passes false.
            if(pullToRefreshView.isRefreshing()) {
                if (null != mainActivity) {
                    mainActivity.requestSelectSeriesDialog(true);
                }
            }

            // Entries in the section_type and section_sub_type arrays are matched by index against
            // each section's id and type; ids or types that match nothing add no view.
            sectionItems = items;

            Context context = StoreTopView.this.context;

            String[] sectionIds = getResources().getStringArray(R.array.section_type);
            String[] sectionHeads = getResources().getStringArray(R.array.section_sub_type);

            {
                // トップバナーは再利用しないので解放しなければならない
                if(null != topBannerView) {
                    // Old content is torn down in order: the banner is released, the bitmaps
                    // freed, the listeners detached, then the views and effect sets removed.
                    topBannerView.clear();
                    topBannerView = null;
                }
                recycleImages();
                // Listeners must be removed before effectViewSets is cleared, because the list is
                // the only record of which views still carry one.
                removePreDrawListeners();
                preDrawActive = false;
                contentLayout.removeAllViews();
                // After clearing, the rebuild below registers each new effect view through
                // addEffectView or effectViewSets.add.
                effectViewSets.clear();
            }

            // Sections are added in list order, so the server order becomes the on-screen order;
            // the footer always comes last.
            for (SectionItem section : sectionItems) {
                if (section.id.equals(sectionIds[0])) {
                    // The first section id builds the paging top banner and stores it in
                    // topBannerView for pause, stop and rebuild handling.
                    TopBannerView head = new TopBannerView(context);
                    head.storeTopView = StoreTopView.this;
                    StoreTopView.this.topBannerView = head;

                    LinearLayout linearLayout = StoreTopView.this.contentLayout;

                    // Inflated without a parent; added to contentLayout at the end of this branch
                    // whether or not paging was set up.
                    LinearLayout rootLayout = (LinearLayout) head.inflater.inflate(R.layout.top_banner_view, null);

                    LinearLayout indicatorLayout = (LinearLayout) rootLayout.findViewById(R.id.top_radios);
                    head.viewPager = (LoopViewPager) rootLayout.findViewById(R.id.view_pager);
                    head.prevButton = (Button) rootLayout.findViewById(R.id.move_left_button);
                    head.nextButton = (Button) rootLayout.findViewById(R.id.move_right_button);

                    // 360 x 161の縦横比に合わせる
                    TopUtils.resizeBannerImage(head.context.getApplicationContext(), head.viewPager, 161.0F, 360.0F);

                    // Fragmentを扱えるアクティビティのみ適用
                    if (head.context instanceof FragmentActivity) {
                        // Without a FragmentActivity the adapter, indicators and buttons are not
                        // set up, but the empty layout is still added.
                        head.activity = (FragmentActivity) head.context;

                        // The cache flag lets the adapter know whether its items came from saved
                        // XML.
                        head.adapter = new TopBannerAdapter(head.activity.getSupportFragmentManager(), section, head.storeTopView.usingCachedXml);
                        head.viewPager.setIsDeleteCacheProperly(false);

                        // offscreenPageLimitの調整
                        int cacheSize = head.adapter.getRealCount();
                        // Two pages use a limit of 1, three pages use 4, and any other count uses
                        // the count itself; e.g. five banners give a limit of 5.
                        switch (cacheSize) {
                            case 2:
                                head.viewPager.setOffscreenPageLimit(1);
                                break;
                            case 3:
                                head.viewPager.setOffscreenPageLimit(4);
                                break;
                            default:
                                head.viewPager.setOffscreenPageLimit(head.adapter.getRealCount());
                                break;
                        }
                        head.viewPager.setAdapter(head.adapter);

                        // The page change listener keeps the indicators in step with the pager.
                        head.viewPager.setOnPageChangeListener(new IndicatorPageChangeListener(head));

                        Context applicationContext = head.context.getApplicationContext();

                        // Indicators are RadioButtons in a horizontal group, so one of them is
                        // checked at a time.
                        head.indicatorGroup = new RadioGroup(applicationContext);
                        head.indicatorGroup.setOrientation(LinearLayout.HORIZONTAL);
                        head.indicatorGroup.setGravity(Gravity.CENTER);

                        // アイテム数に合わせてインジケータ数を設定
                        for (int i = 0; i < section.contentItems.size(); i++) {
                            applicationContext = head.context.getApplicationContext();
                            // One indicator is made for each content item, which may differ from
                            // the adapter's real count.
                            RadioButton indicator = new RadioButton(applicationContext);

                            // The index tag tells IndicatorClickListener which page to show.
                            indicator.setTag(Integer.valueOf(i));
                            indicator.setOnClickListener(new IndicatorClickListener(head));

                            // An empty StateListDrawable removes the radio circle, so only the
                            // background selector shapes the indicator.
                            StateListDrawable gd = new StateListDrawable();
                            gd.addState(new int[0], null);

                            indicator.setButtonDrawable(gd);
                            indicator.setBackgroundResource(R.drawable.selector_top_banner_style_button);

                            head.indicatorGroup.addView(indicator);
                            head.indicators.add(indicator);
                        }

                        // 最初の状態を設定
                        if (head.indicators.size() > 0) {
                            // Checking the first indicator matches the pager's starting page; an
                            // empty section gets no indicators.
                            head.indicators.get(0).setChecked(true);
                        }

                        // The group goes into the top_radios container of the inflated layout.
                        indicatorLayout.addView(head.indicatorGroup);

                        // ボタンの設定
                        head.prevButton.setOnClickListener(new PrevButtonClickListener(head));
                        head.nextButton.setOnClickListener(new NextButtonClickListener(head));
                    }

                    // The whole banner layout is registered as a middle effect view, so it
                    // animates straight in.
                    head.storeTopView.addEffectView(rootLayout, enumViewPosition.middle);

                    linearLayout.addView(rootLayout);
                }
                else if (section.id.equals(sectionIds[1])) {
                    // 広告バナー
                    if (section.type.equals(sectionHeads[0])) {
                        // With the first subtype, the section becomes one row of two native ad
                        // cells with the title hidden.
                        BannerView view = new BannerView(context);
                        view.storeTopView = StoreTopView.this;

                        // Each ad cell is a FrameLayout that stacks the ad view and a badge image
                        // in the top corner.
                        LinearLayout bannerView = (LinearLayout) view.inflater.inflate(R.layout.banner_view, null);

                        // タイトルヘッダは表示しない
                        RelativeLayout titleLayout = (RelativeLayout) bannerView.findViewById(R.id.title_layout);
                        titleLayout.setVisibility(View.GONE);

                        GridLayout gridLayout = (GridLayout) bannerView.findViewById(R.id.banner_grid_layout);

                        // バナーは2つずつ表示する
                        gridLayout.setColumnCount(2);
                        // Column i holds cell i: i of 0 is the left cell and i of 1 the right,
                        // both in row 0.
                        for (int i = 0; i < 2; i++) {
                            BannerView.BannerChild bannerChild = new BannerView.BannerChild(view.context, view.storeTopView.usingCachedXml);
                            View child = bannerChild.inflater.inflate(R.layout.banner_child, null);

                            // 1.バナー設定
                            bannerChild.image = (ImageView) child.findViewById(R.id.banner_image);
                            bannerChild.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            bannerChild.image.setOnClickListener(bannerChild);

                            // 2.概要は表示しない
                            bannerChild.summary = (TextView) child.findViewById(R.id.banner_summary);
                            bannerChild.summary.setVisibility(View.GONE);

                            // The ad is requested only when the child has an activity; the
                            // listener fills the cell when the ad returns.
                            if (null != bannerChild.activity) {
                                String mediaId = bannerChild.getResources().getString(R.string.media_id);
                                int frame = bannerChild.getResources().getInteger(R.integer.frame);
                                bannerChild.nativeAd = new AdstirNativeAd(bannerChild.activity, mediaId, frame);
                                bannerChild.nativeAd.setSponsoredText(bannerChild.getResources().getString(R.string.adstir_native_ad_sponsored));

                                bannerChild.nativeAd.setListener(new BannerChildNativeAdListener(bannerChild));

                                bannerChild.nativeAd.getAd();
                            }

                            // リサイクルされるビューを登録
                            view.storeTopView.imageViews.add(bannerChild.image);

                            // The same grid params are set on the frame and on the child; the
                            // child's params are then replaced when it is added to the frame.
                            final GridLayout.LayoutParams layoutParams = new GridLayout.LayoutParams();

                            // Frame and badge use the application context, while the ad child uses
                            // the banner view's context.
                            FrameLayout frameLayout = new FrameLayout(view.context.getApplicationContext());
                            ViewGroup.LayoutParams fl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            frameLayout.setLayoutParams(fl);

                            ImageView badge = new ImageView(view.context.getApplicationContext());
                            FrameLayout.LayoutParams badgeParams;

                            // Every cell shares the bottom margin from the
                            // commercial_banner_margin_bottom dimension.
                            layoutParams.columnSpec = GridLayout.spec(i);
                            layoutParams.rowSpec = GridLayout.spec(0);
                            layoutParams.bottomMargin = view.getResources().getDimensionPixelSize(R.dimen.commercial_banner_margin_bottom);

                            // 広告レイアウトは本体とPR表示を重ね合わせたフレームレイアウト
                            frameLayout.setLayoutParams(layoutParams);

                            // The child gets grid params here, and addView with MATCH_PARENT
                            // params replaces them below.
                            child.setLayoutParams(layoutParams);

                            // The column sets the entrance direction: left slides with the left
                            // animations, right with the right ones.
                            enumViewPosition position = (i == 0) ? enumViewPosition.left : enumViewPosition.right;
                            // Each cell is sized from 360 and 600 values by
                            // TopUtils.layoutSectionItem, with the cell's position passed along.
                            TopUtils.layoutSectionItem(view.context.getApplicationContext(), child, position, 360.0F, 600.0F);

                            // エフェクトをかける対象のビューとして登録
                            view.storeTopView.effectViewSets.add(new EffectViewSet(child, position));

                            // PRマーク
                            badge.setImageResource(R.drawable.top_advertisement_pr);
                            // The badge wraps its content and sits at top-end.
                            badgeParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // 右上固定で配置します
                            badgeParams.gravity = Gravity.TOP | Gravity.END;
                            badge.setLayoutParams(badgeParams);

                            {
                                int paddingTop = view.getResources().getDimensionPixelSize(R.dimen.commercial_badge_icon_padding_top);
                                // 左右で右パディングを変える
                                int paddingRight = view.getResources().getDimensionPixelSize(R.dimen.commercial_badge_icon_padding_right_left);
                                // The right cell takes its own right padding dimension, so the
                                // badges line up differently in each column.
                                if (position == enumViewPosition.right) {
                                    paddingRight = view.getResources().getDimensionPixelSize(R.dimen.commercial_badge_icon_padding_right_right);
                                }
                                badge.setPadding(0, paddingTop, paddingRight, 0);
                            }

                            // The child fills the frame and the badge is added after it, so the
                            // badge is drawn on top.
                            frameLayout.addView(child, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                            frameLayout.addView(badge);

                            gridLayout.addView(frameLayout);
                        }

                        // The ad grid is added after both cells are in place.
                        StoreTopView.this.contentLayout.addView(bannerView);
                    }
                    // ボトムメニュー
                    else if (section.type.equals(sectionHeads[1])) {
                        // The second subtype builds the bottom menu, whose four buttons share the
                        // menu view as click listener.
                        BottomMenuView view = new BottomMenuView(context);
                        view.storeTopView = StoreTopView.this;

                        LinearLayout rootLayout = StoreTopView.this.contentLayout;
                        LinearLayout onePanel = (LinearLayout) view.inflater.inflate(R.layout.bottom_menu_view, null);

                        // The coin manager comes from the application; view.context must be a
                        // MainActivity whose application is a PBApplication, or the casts throw.
                        view.coinManager = ((PBApplication) ((MainActivity) view.context).getApplication()).getCoinManager();

                        view.seriesChangeButton = (LinearLayout) onePanel.findViewById(R.id.change_daily_episode_button);
                        view.coinPurchaseButton = (LinearLayout) onePanel.findViewById(R.id.buy_coin_button);
                        view.rewardButton = (LinearLayout) onePanel.findViewById(R.id.save_coin_button);
                        view.helpButton = (LinearLayout) onePanel.findViewById(R.id.help_button);

                        view.seriesChangeButton.setOnClickListener(view);
                        view.coinPurchaseButton.setOnClickListener(view);
                        view.rewardButton.setOnClickListener(view);
                        view.helpButton.setOnClickListener(view);

                        View panelA = onePanel.findViewById(R.id.bottom_menu_button_1);
                        View panelB = onePanel.findViewById(R.id.bottom_menu_button_2);
                        View panelC = onePanel.findViewById(R.id.bottom_menu_button_3);
                        View panelD = onePanel.findViewById(R.id.bottom_menu_button_4);
                        StoreTopView mainView = view.storeTopView;
                        // Each of the four panels is its own middle effect view, so they animate
                        // in one by one as they reach the band.
                        mainView.addEffectView(panelA, enumViewPosition.middle);
                        mainView.addEffectView(panelB, enumViewPosition.middle);
                        mainView.addEffectView(panelC, enumViewPosition.middle);
                        mainView.addEffectView(panelD, enumViewPosition.middle);

                        rootLayout.addView(onePanel);
                    }
                    else if (section.type.equals(sectionHeads[2])) {
                        BannerView view = new BannerView(context);
                        view.storeTopView = StoreTopView.this;

                        // The third subtype, and the third section id below, are built entirely by
                        // BannerView.buildSection.
                        StoreTopView.this.contentLayout.addView(view.buildSection(section));
                    }
                }
                else if (section.id.equals(sectionIds[2])) {
                    BannerView view = new BannerView(context);
                    view.storeTopView = StoreTopView.this;

                    StoreTopView.this.contentLayout.addView(view.buildSection(section));
                }
                // デイリーエピソード
                else if (section.id.equals(sectionIds[3])) {
                    // The fourth section id builds the daily episode grid and stores it for
                    // dailyEpisodeListener and onPause.
                    DailyEpisodeGridView view = new DailyEpisodeGridView(context);
                    view.storeTopView = StoreTopView.this;
                    view.databaseManager = databaseManager;
                    StoreTopView.this.dailyEpisodeGridView = view;

                    LinearLayout rootLayout = StoreTopView.this.contentLayout;

                    LinearLayout gridLayout = (LinearLayout) view.inflater.inflate(R.layout.daily_episode_grid_view, null);
                    view.rootLayout = gridLayout;
                    view.section = section;

                    // If inflation gave no root layout, the header, buttons and effects are
                    // skipped, and the addView below receives null.
                    if (null != view.rootLayout) {
                        // セクションヘッダをセットアップ
                        TopUtils.bindSectionHeader(section, view.rootLayout, view.storeTopView);

                        view.notFreeButton = (ImageView)view.rootLayout.findViewById(R.id.not_free_episode);
                        view.extraImage = (ImageView)view.rootLayout.findViewById(R.id.change_product);

                        // The two images are sized from widths of 95 and 35 against 304 by
                        // TopUtils.layoutSectionItem.
                        TopUtils.layoutSectionItem(
                                view.context.getApplicationContext(), view.notFreeButton, enumViewPosition.middle, 95.0F, 304.0F);
                        TopUtils.layoutSectionItem(
                                view.context.getApplicationContext(), view.extraImage, enumViewPosition.middle, 35.0F, 304.0F);

                        {
                            view.storeTopView.addEffectView(view.notFreeButton, enumViewPosition.middle);
                            view.storeTopView.addEffectView(view.extraImage, enumViewPosition.middle);
                        }

                        {
                            // One button opens a series and the other changes it, each through a
                            // listener that holds the grid view.
                            view.notFreeButton.setOnClickListener(new OpenSeriesClickListener(view));
                            view.extraImage.setOnClickListener(new ChangeSeriesClickListener(view));
                        }
                    }

                    // The grid is added to contentLayout before episodes are refreshed into it.
                    rootLayout.addView(view.rootLayout);

                    // This sets the baseline that onPause compares against when it checks for a
                    // lost saved account.
                    hasPurchasedEpisode = (null != accountManager.getSavedAccount());
                    // If daily episode items arrived before the sections, they fill the new grid
                    // now; otherwise dailyEpisodeListener fills it later.
                    if (null != dailyEpisodeItems) {
                        dailyEpisodeGridView.refreshEpisodes(dailyEpisodeItems);
                    }
                }
            }

            // TOPフッター
            contentLayout.addView(footerView);
            // The footer is registered again after each rebuild because effectViewSets was
            // cleared.
            addEffectView(footerView, enumViewPosition.middle);
            // 取得できたのでプルトゥリフレッシュを有効にする
            pullToRefreshView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

            // The pull-to-refresh completion is posted, not run, so it happens after this rebuild
            // returns.
            if (null != pendingRefreshTask) {
                mainHandler.post(pendingRefreshTask);
                pendingRefreshTask = null;
            }

            // Cleared after the rebuild, so a requestTopContent made by the calls below is not
            // dropped.
            isRequesting = false;

            if(isRefreshing) {
                if(null != mainActivity) {
                    mainActivity.dailyEpisodeItemListener = dailyEpisodeListener;
                    // キャッシュから取得
                    if (usingCachedXml) {
                        // A refresh from saved XML reloads the daily episodes through
                        // MainActivity, which answers on dailyEpisodeListener.
                        mainActivity.loadDailyEpisodeItems();
                    }
                    else {
                        // サーバーから取得
                        mainActivity.requestSelectSeriesDialog(false);
                    }
                }
            }

            // The refresh flag is reset on every success, refresh or not.
            isRefreshing = false;
        }
    };

    // デイリーエピソードを受け取るリスナ
    public MainActivity.GetDailyEpisodeItemListener dailyEpisodeListener = new MainActivity.GetDailyEpisodeItemListener()  {
        @Override
        public void onItemsLoaded(List<MGOnlineContentsListItem> items) {
            // Items are stored even when no grid exists yet, so a grid built later can use them.
            dailyEpisodeItems = items;

            // Arriving items put the top banner back into its changing state.
            if (null != topBannerView) {
                topBannerView.setChangeBannerState(true);
            }

            if(null != dailyEpisodeGridView) {
                dailyEpisodeGridView.refreshEpisodes(dailyEpisodeItems);
            }
        }

        @Override
        public void onLoadFailed() {
            // A failed episode load falls back to the staleness check, which may fetch the top
            // content again.
            refreshIfStale();
        }
    };

    // 必要であればトップコンテンツを再リクエストする
    public final void refreshIfStale() {
        // 更新中は何もしない
        if(isRefreshing) {
            return;
        }

        // Refetches when needsRefresh is set or the stored update time is over ten minutes old,
        // e.g. a stored 1,000,000 ms and now 1,700,000 ms exceeds 1,600,000, so it refetches; a
        // stored 0 means no time, and only needsRefresh can trigger.
        long curTime = System.currentTimeMillis();
        Context context = this.context.getApplicationContext();
        // This reads the same preference file as the failure fallback in xmlParserListener.
        SharedPreferences preferences = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);

        // 更新最終日時取得
        long time = preferences.getLong("key_top_update_time", 0L);
        // 時間をみて必要あれば再リクエスト TTLは10分
        if(needsRefresh || (0L != time && curTime > time + 10 * 60 * 1000)) {
            // needsRefresh is reset before the request and isRefreshing is set, so the success
            // path runs its refresh follow-up.
            needsRefresh = false;
            isRefreshing = true;
            requestTopContent(null);
        }
    }

    /**
     * Registers a view for the entrance effect; its listener is armed on the next scroll burst.
     */
    public void addEffectView(View view, enumViewPosition position) {
        effectViewSets.add(new EffectViewSet(view, position));
    }

    /**
     * Frees the bitmaps stored in each banner image's tag, clears the images, and empties the list
     * so later rebuilds start with none.
     */
    public final void recycleImages() {
        for(ImageView view : imageViews) {
            // Only a bitmap in the hadanan_image_data tag is recycled; an image without one just
            // loses its drawable and listener.
            Bitmap bitmap = (Bitmap) view.getTag(R.id.hadanan_image_data);
            if (null != bitmap) {
                bitmap.recycle();
                view.setTag(R.id.hadanan_image_data, null);
            }

            view.setOnClickListener(null);
            view.setImageDrawable(null);
        }
        // The list is emptied so a later call does not visit the same views again.
        imageViews.clear();
    }

    // 所属するすべてのViewからプレドローリスナを取り外す
    public final void removePreDrawListeners() {
        // Detaches every listener still recorded in effectViewSets; preDrawActive is left as is,
        // so callers reset it.
        for(EffectViewSet effectViewSet : this.effectViewSets) {
            View view = effectViewSet.view;
            ViewTreeObserver.OnPreDrawListener preDrawListener = effectViewSet.preDrawListener;
            // A null entry means the listener already removed itself after animating or was never
            // armed.
            if(preDrawListener != null) {
                view.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                effectViewSet.preDrawListener = null;
            }
        }
    }

    /**
     * 登場アニメーションの方向をあらわす列挙です
     */
    public enum enumViewPosition {
        /**
         * Chooses the entrance animation: left and right pick their own sets, and middle uses the
         * plain up and down animations.
         */
        left, middle, right,
    }

    /**
     * 登場アニメーションを行うビューとその方向、プレドローリスナを格納するクラスです
     */
    public static class EffectViewSet {
        /**
         * The view that animates in; it may be a whole section layout or one panel inside it.
         */
        public View view;
        public enumViewPosition position;
        /**
         * Null while not armed; onScrollChanged fills it, and the listener or
         * removePreDrawListeners sets it back to null.
         */
        public ViewTreeObserver.OnPreDrawListener preDrawListener = null;

        /**
         * A new set starts with no listener, so the next scroll burst arms it.
         */
        public EffectViewSet(View view, enumViewPosition position) {
            this.view = view;
            this.position = position;
        }
    }
}
