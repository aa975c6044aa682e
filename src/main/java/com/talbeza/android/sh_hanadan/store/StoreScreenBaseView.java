/*
 * Base view for store screens arranged as a stack of child screens. Each child is recorded in
 * childViews with index 0 as the front entry. addChildViewWithAnimation pushes onto the front and
 * popChildView removes from it, while Back checks and the lifecycle helpers act on that front
 * entry. Adding is serialized through the static MainActivity.storeViewAvailable flag, held until
 * the slide animation ends or released at once when none runs. Managers are injected through
 * setManager, and scrollListener2 turns scroll deltas into a title bar offset between 0 and
 * -titlebarHeight, posted to handler as Message.what.
 */
package com.talbeza.android.sh_hanadan.store;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.MGTaskManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.pagerview.PagerView;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.util.ImageViewUtil;
import com.talbeza.android.widget.ControllableScrollView;

import java.util.ArrayList;

/**
 * ストア画面のベースとなるView<br>
 */
public abstract class StoreScreenBaseView extends PagerView {
    /**
     * ダウンロードマネージャ
     */
    public MGDownloadManager downloadManager;
    /**
     * ファイルマネージャ
     */
    public MGFileManager fileManager;
    /**
     * データベースマネージャ
     */
    public MGDatabaseManager databaseManager;
    /**
     * 購入済みコンテンツマネージャ
     */
    public MGPurchaseContentsManager purchaseContentsManager;
    /**
     * ダウンロードサービスマネージャ
     */
    public MGDownloadServiceManager downloadServiceManager;
    /**
     * タスクマネージャ
     */
    public MGTaskManager taskManager;
    /**
     * ネットワークコネクション
     */
    public NetworkConnection networkConnection;
    /**
     * アカウントマネージャ
     */
    public MGAccountManager accountManager;
    /**
     * 同期マネージャ
     */
    public SyncManager syncManager;
    /**
     * コインマネージャ
     */
    public CoinManager coinManager;
    /**
     * コンテキスト
     */
    public Context context;

    /**
     * Records how a child was added. animated decides whether popChildView may remove it, and
     * parent is the group it was added to and is later removed from.
     */
    public static class ChildViewInfo {
        public final boolean animated;

        public final StoreScreenBaseView view;

        public final ViewGroup parent;

        /**
         * コンストラクタ
         * @param animated アニメーションなしの追加ならfalse
         * @param view 子ビュー
         * @param parent 追加先
         */
        public ChildViewInfo(final boolean animated, final StoreScreenBaseView view, final ViewGroup parent) {
            this.animated = animated;
            this.view = view;
            this.parent = parent;
        }
    }

    /**
     * 子ビュー情報リスト。<br>
     * 先頭の要素が前面に表示中の子ビューになる
     */
    public final ArrayList<ChildViewInfo> childViews = new ArrayList<>();

    /**
     * Set on detach and cleared on attach. It is volatile because observer callbacks in subclasses
     * read it as well as the view code.
     */
    public volatile boolean detached = false;

    /**
     * 親ビュー<br>
     * 子ビューとして追加された際の追加先が設定される。
     */
    public ViewGroup parentGroup;

    /**
     * 子ビューの追加先。<br>
     * 未設定の場合は親ビュー、または自身が追加先となる。
     */
    public ViewGroup containerView;

    /**
     * 通知用Handler。
     */
    public Handler handler = null;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param attrs アトリビュート
     */
    public StoreScreenBaseView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // context is kept in a field so subclasses can build helpers such as StoreCommon from it.
        this.context = context;
    }

    /**
     * コンストラクタ
     * @param context コンテキスト
     */
    public StoreScreenBaseView(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * onResumeが呼ばれたら実行すべき処理
     */
    public abstract void onResume();

    /**
     * onPausedが呼ばれたら実行すべき処理
     */
    public abstract void onPause();

    /**
     * onStopが呼ばれたら実行すべき処理
     */
    public abstract void onStop();

    /**
     * Hook with no default behavior for subclasses to override.
     */
    public void onReset() { }

    @Override
    public void clearSelection() {
        // Leaving the page stops the screen and clears mSelected; selecting it sets mSelected before
        // pausing.
        this.onStop();
        this.mSelected = false;
    }

    @Override
    public void select(int position) {
        this.mSelected = true;
        this.onPause();
    }

    /**
     * In this class a back target is the same as an active child; the download-aware subclass
     * widens it with pending back actions.
     */
    public boolean hasBackTarget() {
        return this.hasActiveChild();
    }

    /**
     * Follows parentGroup upward and returns the outermost screen, not the direct parent. With A
     * holding B holding C, A's parentGroup is not a screen, so A returns null, B returns A, and C
     * also returns A. A root screen returns null.
     */
    public StoreScreenBaseView getParentScreen() {
        if (this.parentGroup != null && this.parentGroup instanceof StoreScreenBaseView) {
            StoreScreenBaseView parentScreen = (StoreScreenBaseView)this.parentGroup;
            StoreScreenBaseView grandParent = parentScreen.getParentScreen();
            if (grandParent == null) {
                return parentScreen;
            } else {
                return grandParent;
            }
        } else {
            return null;
        }
    }

    /**
     * トップのViewを取得する
     *
     * @return トップのView
     */
    public StoreScreenBaseView getTopScreen() {
        // Recurses through each front child down to the deepest front screen; a screen with no
        // children is its own top.
        if (!this.childViews.isEmpty()) {
            //サブ画面からトップの画面を検索します。
            return this.childViews.get(0).view.getTopScreen();
        } else {
            return this;
        }
    }

    /**
     * 表示中の子ビューに対してBack処理を実行できる画面かどうか。<br>
     * @return Back処理を実行できる画面であればtrue
     */
    public boolean hasActiveChild() {
        // A detached screen, or one without children, never has an active child.
        if (this.detached || this.childViews.isEmpty()) {
            return false;
        }
        int activeChildCount = 0;

        // An animated front child can be popped directly.
        if (!this.childViews.isEmpty() && (this.childViews.get(0).animated)) {
            activeChildCount++;
        }

        if (!this.childViews.isEmpty()) {
            ChildViewInfo lastChild = this.childViews.get(0);
            StoreScreenBaseView childViewObj = lastChild.view;
            // A front child added without animation cannot itself be removed, but it counts when
            // it has its own back target to delegate to.
            if ((!lastChild.animated) && childViewObj.hasBackTarget()) {
                activeChildCount++;
            }
        }
        return activeChildCount > 0;
    }

    public boolean isCurrentTop() {
        // A nested screen must be the top screen of its root, while a root screen only needs to be
        // visible. Failures are logged and make add requests fail.
        StoreScreenBaseView parentView = this.getParentScreen();
        if (parentView != null) {
            StoreScreenBaseView topChild = parentView.getTopScreen();
            if (!topChild.equals(this)) {
                Log.e("PUBLIS", "StoreScreenBaseView:##### this view is not top child!!");
                return false;
            }
        } else {
            if (this.getVisibility() != View.VISIBLE) {
                Log.e("PUBLIS", "StoreScreenBaseView:#### this view is not visible!!");
                return false;
            }
        }
        return true;
    }

    /**
     * 子View削除<br>
     *
     * @return childViewが存在し、削除処理を行ったらtrue<br>(アニメーションなしで追加された子ビューの時はfalseが返る)
     */
    public boolean popChildView() {
        // Returns false when detached or when there is neither a back target nor an active child.
        if (this.detached || !this.hasBackTarget() || !this.hasActiveChild()) {
            return false;
        }
        if (!this.childViews.isEmpty()) {
            ChildViewInfo lastChild = this.childViews.get(0);
            StoreScreenBaseView childViewObj = lastChild.view;
            // Back is passed to the front child first whenever it has its own back target. true is
            // returned even if the child's pop reports false.
            if (childViewObj.hasBackTarget()) {
                childViewObj.popChildView();
                return true;
            }
        }

        if (!this.childViews.isEmpty()) {
            ChildViewInfo info = this.childViews.get(0);
            // A front child added without animation stays in place, and false is returned.
            if (!info.animated) {
                return false;
            }
            ViewGroup parent = info.parent;
            parent.removeView(info.view);
            this.childViews.remove(info);
            // When the stack empties, the container, its last drawn child and this screen are made
            // visible again; otherwise the next entry becomes visible. getChildAt returns null for
            // an empty container, hence the null check.
            if (this.childViews.isEmpty()) {
                parent.setVisibility(View.VISIBLE);
                View lastChildView = parent.getChildAt(parent.getChildCount() - 1);
                if (lastChildView != null) {
                    lastChildView.setVisibility(View.VISIBLE);
                }
                this.setVisibility(View.VISIBLE);
            } else {
                this.childViews.get(0).view.setVisibility(View.VISIBLE);
            }
        }

        return true;
    }

    /**
     * Recycles the images of every child, recursively, before this view's own.
     */
    public void recycleImages() {
        if (!this.childViews.isEmpty()) {
            for (ChildViewInfo info : this.childViews) {
                info.view.recycleImages();
            }
        }
        ImageViewUtil.recycleImages(this);
    }

    /**
     * Default add: animated, into the resolved container, closing a same-class top screen first.
     */
    public boolean addChildView(final StoreScreenBaseView child) {
        return this.addChildViewInGroup(child, true, null);
    }

    public boolean addChildViewInGroup(final StoreScreenBaseView child, final boolean animated, final ViewGroup parent) {
        // The parent argument is passed on, and resetOtherChild follows animated.
        return this.addChildViewWithAnimation(child, animated, parent, animated, null, null);
    }

    /**
     * 子ビューを画面表示する。
     *
     * @param view
     *            表示する子ビュー
     * @param animated
     *            アニメーション付きならtrue、なしの場合はfalse
     * @param parent
     *            表示先親ビュー
     * @param resetOtherChild
     *            同じクラスの画面が最前面にある場合に閉じるかどうか
     * @param inAnim
     *            指定した場合、子ビューの追加アニメーションに使用する。
     * @param outAnim
     *            指定した場合、子ビューの追加時に直前の表示ビューを非表示にするための
     *            アニメーションに使用する。
     * @return 追加に成功したかどうか(成功ならtrue)
     */
    public boolean addChildViewWithAnimation(final StoreScreenBaseView view, final boolean animated, final ViewGroup parent,
                                             final boolean resetOtherChild, final Animation inAnim, final Animation outAnim) {
        // Adding is refused while mReady is set and mSelected is false.
        if (this.mReady && !this.mSelected) {
            Log.w("PUBLIS", "StoreScreenBaseView:addChildViewInfo page is left");
            return false;
        }
        // When this screen is not the current top, the add fails and onStop is called on the
        // rejected view.
        if (!this.isCurrentTop()) {
            Log.e("PUBLIS", "StoreScreenBaseView:addChildViewInfo error end");
            view.onStop();
            return false;
        }
        //追加処理を行なっている場合に処理は行わない
        boolean isLock = false;
        // storeViewAvailable acts as a global lock. Taking it sets it to false, and an add
        // attempted while another add holds it returns false, for example a second tap during the
        // 300 ms slide of an earlier add.
        if (com.talbeza.android.sh_hanadan.main.MainActivity.storeViewAvailable) {
            com.talbeza.android.sh_hanadan.main.MainActivity.storeViewAvailable = false;
            isLock= true; //ロックかけたことを記憶しておく
        }
        if (!isLock){
            return false;
        }
        // アニメーションを開始した場合、ロックはアニメーション終了時に解除する
        boolean startAnimation = false;
        try {
            // The target is chosen in this order: the explicit parent, then containerView, then
            // this view's own parent if it is a store screen, otherwise this view.
            ViewGroup targetParent = (parent == null) ? this.containerView : parent;
            /* containerViewがnullのときはgetParentを見に行く */
            if (targetParent == null) {
                targetParent = (ViewGroup) this.getParent();
                if (!(targetParent instanceof StoreScreenBaseView)) {
                    targetParent = this;
                }
            }

            // previousView is the target's last child, the one drawn on top, which slides out. It
            // is null when the target is empty, and then no animation runs.
            final View previousView = targetParent.getChildAt(targetParent.getChildCount() - 1);

            // The current front child is captured now so it can be hidden when the slide finishes.
            final View currentTop = !this.childViews.isEmpty() ? this.childViews.get(0).view : null;

            final int width = this.getWidth();

            //アニメーションの定義
            Animation inAnimation;
            if (inAnim == null) {
                // The default in-animation slides the new view in from one view width to the
                // right. With a width of 720 it starts at x = 720 and ends at 0, while the default
                // out-animation moves the previous view from 0 to -720.
                inAnimation = new TranslateAnimation(width, 0.0f, 0.0f, 0.0f);
            } else {
                inAnimation = inAnim;
            }

            Animation outAnimation;
            if (outAnim == null) {
                outAnimation = new TranslateAnimation(0.0f, width * -1, 0.0f, 0.0f);
            } else {
                outAnimation = outAnim;
            }

            // Only the out-animation has a listener, so releasing the lock after a slide depends
            // on that animation ending.
            outAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {

                }

                @Override
                public void onAnimationRepeat(final Animation animation) {

                }

                @Override
                public void onAnimationEnd(final Animation animation) {
                    // Views are swapped only if the new view is still attached when the slide
                    // ends. The lock is released either way.
                    if (animated && (previousView != null) && view != null && view.getParent() != null) {
                        previousView.setVisibility(View.GONE);

                        view.setVisibility(View.VISIBLE);
                        if (currentTop != null) {
                            currentTop.setVisibility(View.GONE);
                        }
                    }
                    com.talbeza.android.sh_hanadan.main.MainActivity.storeViewAvailable = true;
                }
            });

            inAnimation.setDuration(300);
            outAnimation.setDuration(300);

            // When no animation starts, the lock is released at the end of this method or in the
            // catch; otherwise onAnimationEnd releases it.
            startAnimation = animated && (previousView != null);

            if (startAnimation) {
                view.startAnimation(inAnimation);
                previousView.startAnimation(outAnimation);
            }

            // If the topmost screen (searched from the root when nested) has the same class as the
            // new view, it is closed first. This goes through its parent screen's popChildView, or
            // through a synthetic Back key when its parent is not a store screen.
            if (resetOtherChild) {
                StoreScreenBaseView parentView = this.getParentScreen();
                StoreScreenBaseView topScreen;
                if (parentView == null) {
                    topScreen = this.getTopScreen();
                } else {
                    topScreen = parentView.getTopScreen();
                }

                if ((topScreen != null) && topScreen.getClass().equals(view.getClass())) {
                    //同じクラスの画面が最前面にある場合は閉じる
                    ViewGroup targetParentTop = topScreen.parentGroup;
                    if (targetParentTop != null) {
                        if (targetParentTop instanceof StoreScreenBaseView) {
                            StoreScreenBaseView storeScreenBaseView = (StoreScreenBaseView)targetParentTop;
                            storeScreenBaseView.popChildView();
                        } else {
                            this.sendBackKey();
                        }
                    } else {
                        Log.e("PUBLIS", "StoreScreenBaseView:removeTopChildView parent view is null.");
                    }
                }
            }

            // The new view is added and raised above its siblings, records its container, and is
            // pushed to index 0 so it becomes the front entry.
            targetParent.addView(view);
            view.bringToFront();

            view.parentGroup = targetParent;

            ChildViewInfo info = new ChildViewInfo(animated, view, targetParent);
            this.childViews.add(0, info);

        } catch (Throwable th) {
            // On failure the lock is released only if no animation was started, and the error is
            // rethrown.
            if (!startAnimation) {
                com.talbeza.android.sh_hanadan.main.MainActivity.storeViewAvailable = true;
            }
            throw th;
        }
        if (!startAnimation) {
            com.talbeza.android.sh_hanadan.main.MainActivity.storeViewAvailable = true;
        }
        return true;
    }

    /**
     * Only the front child receives onResume; nothing happens without children.
     */
    public void resumeTopChild() {
        if (this.childViews.isEmpty()) {
            return;
        }
        this.childViews.get(0).view.onResume();
    }

    /**
     * Same as resumeTopChild but forwards onPause.
     */
    public void pauseTopChild() {
        if (this.childViews.isEmpty()) {
            return;
        }
        this.childViews.get(0).view.onPause();
    }

    /**
     * Same as resumeTopChild but forwards onStop.
     */
    public void stopTopChild() {
        if (this.childViews.isEmpty()) {
            return;
        }
        this.childViews.get(0).view.onStop();
    }

    public void sendBackKey() {
        // A down and up Back pair is dispatched from the root view, so the whole hierarchy handles
        // it as a Back press.
        View topView = this.getRootView();
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        //バックキーの処理を呼び出す
        topView.dispatchKeyEvent(down);
        topView.dispatchKeyEvent(up);
    }

    @Override
    public void onAttachedToWindow() {
        this.detached = false;
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        this.detached = true;
        super.onDetachedFromWindow();
    }

    @Override
    public void removeAllViews() {
        // childViews is cleared along with the views, so the stack keeps no entries for removed
        // children.
        super.removeAllViews();
        this.childViews.clear();
    }

    /**
     * 通知用Handlerを変更する。<br>
     *
     * @param handler Handler
     */
    public void setHandler(final Handler handler) {
        this.handler = handler;
    }

    /**
     * 各マネージャを設定する。
     *
     * @param downloadManager
     *            ダウンロードマネージャ
     * @param fileManager
     *            ファイルマネージャ
     * @param databaseManager
     *            データベースマネージャ
     * @param purchaseContentsManager
     *            購入済みコンテンツマネージャ
     * @param downloadServiceManager ダウンロードサービスマネージャ
     * @param taskManager タスクマネージャ
     * @param networkConnection ネットワークコネクション
     * @param accountManager アカウントマネージャ
     * @param syncManager 同期マネージャ
     * @param coinManager コインマネージャ
     */
    public void setManager(
            final MGDownloadManager downloadManager,
            final MGFileManager fileManager,
            final MGDatabaseManager databaseManager,
            final MGPurchaseContentsManager purchaseContentsManager,
            final MGDownloadServiceManager downloadServiceManager,
            final MGTaskManager taskManager,
            final NetworkConnection networkConnection,
            final MGAccountManager accountManager,
            final SyncManager syncManager,
            final CoinManager coinManager) {
        // Only assigns fields; the download-aware subclass calls this before building StoreCommon
        // and registering observers.
        this.downloadManager = downloadManager;
        this.fileManager = fileManager;
        this.databaseManager = databaseManager;
        this.purchaseContentsManager = purchaseContentsManager;
        this.downloadServiceManager = downloadServiceManager;
        this.taskManager = taskManager;
        this.networkConnection = networkConnection;
        this.accountManager = accountManager;
        this.syncManager = syncManager;
        this.coinManager = coinManager;
    }

    /** タイトルバーの高さ */
    public int titlebarHeight = 0;

    /** タイトルバーが表示されたかどうか */
    public boolean titlebarShown = true;

    /** スクロール状態初期化済みフラグ */
    public Boolean scrollStateInitialized = false;

    /**
     * The height must be set before scrolling. With 0 the offset range collapses, and every scroll
     * event returns at the edge check.
     */
    public void setTitlebarHeight(int height) {
        this.titlebarHeight = height;
    }

    /**
     * Read only on the first scroll event, to seed the offset state.
     */
    public void setTitlebarState(Boolean shown) {
        this.titlebarShown = shown;
    }

    /**
     * タイトルバー表示制御用のスクロールリスナー。
     * タイトルバーの表示位置(0から-titlebarHeight)をHandlerへ通知する。
     */
    public ControllableScrollView.ScrollListener scrollListener2 = new ControllableScrollView.ScrollListener() {

        // state holds the last offset sent, from 0 (bar shown) down to -titlebarHeight (bar
        // hidden); lastDelta holds the previous scroll delta.
        public int state = 0;
        public int lastDelta = 0;

        @Override
        public void onScrollChanged(final int top, final int oldTop) {
            // Seeds state once, on the first event, from titlebarShown.
            if (!StoreScreenBaseView.this.scrollStateInitialized) {
                if (StoreScreenBaseView.this.titlebarShown) {
                    this.state = 0;
                } else {
                    this.state = -StoreScreenBaseView.this.titlebarHeight;
                }
                StoreScreenBaseView.this.scrollStateInitialized = true;
            }
            int delta = top - oldTop;

            int max = StoreScreenBaseView.this.titlebarHeight;

            //既に端の状態で同じ方向へスクロールしている時は何もしない
            if (this.state == 0 && delta > 0
                    || this.state == -max && delta < 0) {
                return;
            }

            //前回のスクロール量との差が小さい時は何もしない
            if ((this.lastDelta - delta > -10) && (this.lastDelta - delta < 10)) {
                return;
            }

            // updated starts at 0, which is also the result whenever moved is positive. Example
            // with titlebarHeight 100 and state 0: delta -120 gives -120/50 = -2, then -2*100/5 =
            // -40, so -40 is sent. delta -40 gives 0 after integer division, so moved equals
            // state.
            int updated = 0;
            if (this.state == 1) {
                updated = 0;
            } else if (this.state == 2) {
                updated = -max;
            } else {
                // スクロール量 50 ごとに max の 1/5 ずつ変化させる。
                int moved = ((delta / 50) * max) / 5 + this.state;

                // 変化した値が -max を下回る場合は -max に、0 を超える場合は 0 に設定する。
                if (moved <= 0) {
                    if (moved < -max) {
                        updated = -max;
                    } else {
                        updated = moved;
                    }
                }
                // When the offset is unchanged, no message is sent and only lastDelta is recorded.
                if (this.state == updated) {
                    this.state = updated;
                    this.lastDelta = delta;
                    return;
                }
            }

            // Message.what carries the new offset. Without a handler the message is not sent, but
            // state and lastDelta still advance.
            Message message = Message.obtain();
            message.what = updated;
            if (StoreScreenBaseView.this.handler != null) {
                StoreScreenBaseView.this.handler.sendMessage(message);
            }
            this.state = updated;
            this.lastDelta = delta;
        }

        @Override
        public void onScrollEnded(final int top) {
        }
    };

    public interface StoreScreenProgressWidgetInterface {
        /**
         * 進捗通知
         * @param totalProgress 進捗
         */
        void onProgress(int totalProgress);
    }

}
