/*
 * Builds an overlay debug panel showing the server host, content count, sync, sign-in, shelf-edit
 * and network states, plus background fetch flags. The constructor inflates the layout and
 * prepares non-touchable overlay parameters. It then wires each TextView either to an observer on
 * a manager or to a repeating 200 ms polling loop, and show() attaches the view to the
 * WindowManager. Static flags are written through synchronized static setters and read under the
 * same class lock in refreshLabel(), which the polling loops call.
 */
package com.talbeza.android.sh_hanadan.debug_window;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.bookshelf.ShelfState;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class DebugWindow {
    public final MGPurchaseContentsManager purchaseContentsManager;
    public final NetworkConnection networkConnection;
    public final SyncManager syncManager;
    public final MGAccountManager accountManager;
    /**
     * Fetch and sync flags shared across threads. The static synchronized setters and the
     * synchronized blocks in refreshLabel() all lock DebugWindow.class, so reads and writes use
     * one monitor.
     */
    public static boolean userDependedFetching = false;
    public static boolean keepMetaFetching = false;
    public static boolean contentsListFetching = false;
    public static boolean idAppointFetching = false;
    public static boolean bookshelfSyncing = false;
    public final WindowManager mWindowManager;
    public ViewGroup rootView;
    public WindowManager.LayoutParams mParams;
    /**
     * Set true after show() adds the view and false when show() removes it first.
     */
    public boolean attached = false;
    /**
     * Keys double as the label text prefix and as the tag refreshLabel() branches on, so a key
     * added here needs a matching branch there.
     */
    public final Map<String, TextView> labelViews = new HashMap<String, TextView>();
    public TextView serverResponseView;

    /**
     * DebugWindowServise calls show() on this without a null check, so it must refer to a
     * constructed window before that service starts.
     */
    public static DebugWindow instance;

    public DebugWindow(Context context, MGPurchaseContentsManager purchaseContentsManager, NetworkConnection networkConnection, SyncManager syncManager, MGAccountManager accountManager) {
        this.purchaseContentsManager = purchaseContentsManager;
        this.networkConnection = networkConnection;
        this.syncManager = syncManager;
        this.accountManager = accountManager;

        mWindowManager = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        //レイアウトの生成を行う
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so size and position come only from mParams when the view is
        // added to the window manager.
        rootView = (ViewGroup) inflater.inflate(R.layout.debug_window, null);
        rootView.setDrawingCacheEnabled(false);

        //オーバーレイ表示用のウィンドウ種別を選択する
        int layoutType;
        // From Android O apps must use TYPE_APPLICATION_OVERLAY for overlays; older releases use
        // TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            layoutType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutType = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        }

        // These flags keep the overlay from taking touches or focus, so input passes through to
        // whatever lies beneath it.
        int layoutFlag = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, layoutType, layoutFlag,
                PixelFormat.TRANSLUCENT);
        //画面右下に表示する
        mParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
        mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Each bind method writes the initial text and colour, then either registers an observer
        // or starts its own polling loop.
        bindServer((TextView)rootView.findViewById(R.id.debug_window_server));
        bindContentCount((TextView) rootView.findViewById(R.id.debug_window_content_count));
        bindContentSync((TextView) rootView.findViewById(R.id.debug_window_content_sync));
        bindMainShelfSync((TextView) rootView.findViewById(R.id.debug_window_mainshelf_sync));
        bindSignInState((TextView) rootView.findViewById(R.id.debug_window_signin_state));
        bindBookshelfEdit((TextView) rootView.findViewById(R.id.debug_window_bookshelf_edit));
        bindNetwork((TextView) rootView.findViewById(R.id.debug_window_network));
        bindLastServerResponse((TextView) rootView.findViewById(R.id.debug_window_last_server_response));

        labelViews.put("ユーザ依存書誌:", (TextView) rootView.findViewById(R.id.debug_user_depended_contents));
        labelViews.put("KeepMeta情報:", (TextView) rootView.findViewById(R.id.debug_keep_meta_contents));
        labelViews.put("リスト情報:", (TextView) rootView.findViewById(R.id.debug_light_contentslist_contents));
        labelViews.put("ID指定(サーバ取得):", (TextView) rootView.findViewById(R.id.debug_id_appoint_contents));
        labelViews.put("一時書誌数:", (TextView) rootView.findViewById(R.id.temp_item_cache_contents));
        labelViews.put("本棚同期:", (TextView) rootView.findViewById(R.id.debug_account_bookshelf));
        // Each label is drawn once now and then re-polled every 200 ms. The Runnable re-posts
        // itself on every run and captures its own key, so the loops never stop on their own.
        for (final String key : labelViews.keySet()) {
            refreshLabel(key);
            //200ms毎にラベルを更新し続ける
            labelViews.get(key).postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLabel(key);
                    labelViews.get(key).postDelayed(this, 200);
                }
            }, 200);
        }
    }

    public void show() {
        //すでに表示されているときには一旦非表示にする
        if(rootView.isShown()) {
            mWindowManager.removeView(rootView);
            attached = false;
        }

        mWindowManager.addView(rootView, mParams);
        attached = true;
    }

    public final void bindServer(TextView view) {
        // Strips either known host suffix so only the leading part of STORE_HOST is shown; a host
        // with neither suffix is shown whole.
        view.setText("サーバ : " + SLIM_CONFIG.STORE_HOST.replace("-shop-api.hosting.example", "").replace("-shop-api.dev-shop-api.example", ""));
    }

    public static synchronized void setBookshelfSyncing(boolean isSyncing) {
        bookshelfSyncing = isSyncing;
    }

    /**
     * Shelf state is polled every 200 ms. A loaded shelf reads as editing and is drawn red; an
     * unloaded one reads as waiting in white.
     */
    public final void bindBookshelfEdit(final TextView view) {
        view.setText("本棚編集:" + (ShelfState.isLoaded() ? "編集中" : "待機中"));
        setStateColor(view, !ShelfState.isLoaded());
        // 200ms毎に再描画する
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setText("本棚編集:" + (ShelfState.isLoaded() ? "編集中" : "待機中"));
                applyStateColor(view, !ShelfState.isLoaded());
                view.postDelayed(this, 200);
            }
        }, 200);
    }

    public final void bindContentCount(final TextView view) {
        // The observer casts every notification to ObserverNotificationInfo and redraws only on a
        // contents-list-received notice. It re-reads the count from the manager rather than taking
        // it from the notification.
        view.setText("コンテンツ数:" + purchaseContentsManager.getOnlineContentsCount());
        purchaseContentsManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo info = (ObserverNotificationInfo)data;
                if (info.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                    // コンテンツリスト受信以外は再描画しない
                    return;
                }
                view.setText("コンテンツ数:" + purchaseContentsManager.getOnlineContentsCount());
            }
        });
    }

    public final void bindContentSync(final TextView view) {
        // The label starts from the current content sync state and then follows start and end
        // notifications registered for content sync only, via updateSyncText().
        bindSyncState(view, "コンテンツ同期:", syncManager.isSyncing(SyncConfig.SyncType.CONTENT));
        syncManager.addSyncObserver(
            new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    SyncNotifyData sndata = (SyncNotifyData) data;
                    updateSyncText(view, "コンテンツ同期:", sndata);
                }
            }
            , SyncConfig.SyncType.CONTENT
        );
    }

    public final void bindMainShelfSync(final TextView view) {
        bindSyncState(view, "メイン本棚同期:", syncManager.isSyncing(SyncConfig.SyncType.MAIN_SHELF));
        syncManager.addSyncObserver(
            new Observer() {
                @Override
                public void update(Observable observable, Object data) {
                    SyncNotifyData sndata = (SyncNotifyData) data;
                    updateSyncText(view, "メイン本棚同期:", sndata);
                }
            }
            , SyncConfig.SyncType.MAIN_SHELF
        );
    }

    public final void bindSignInState(final TextView view) {
        boolean isSignIn = false;
        // A saved account means signed in. Afterwards, status 1 switches the label to signed in
        // (red) and status 2 to signed out (white); other values and non-Integer data are ignored.
        if (accountManager.getSavedAccount() != null) {
            isSignIn = true;
        }
        view.setText("ログイン状態:" + (isSignIn ? "Yes" : "No"));
        setStateColor(view, !isSignIn);
        accountManager.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                if (!(data instanceof Integer)) {
                    return;
                }
                int status = (Integer)data;
                switch (status) {
                    case 1:
                        view.setText("ログイン状態:Yes");
                        applyStateColor(view, false);
                        break;
                    case 2:
                        view.setText("ログイン状態:No");
                        applyStateColor(view, true);
                        break;
                    default:
                        // その他の状態は無視する
                        break;
                }
            }
        });
    }

    public final void bindNetwork(final TextView view) {
        // The offline state is read from MGConnectionManager initially and again on each
        // network-connection notification; online is drawn white and offline red.
        view.setText("ネットワーク:" + (MGConnectionManager.isOffline() ? "オフライン" : "オンライン"));
        setStateColor(view, !MGConnectionManager.isOffline());
        networkConnection.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                ObserverNotificationInfo info = (ObserverNotificationInfo) data;
                if (info.type != ObserverNotificationInfo.ObserverType.NETWORK_CONNECTION_OBSERVER) {
                    return;
                }
                view.setText("ネットワーク:" + (MGConnectionManager.isOffline() ? "オフライン" : "オンライン"));
                applyStateColor(view, !MGConnectionManager.isOffline());
            }
        });
    }

    /**
     * Both colour helpers give white when the flag is true and red when it is false, so callers
     * negate their busy flags to draw busy states in red.
     */
    public final void setStateColor(TextView view, boolean isAvaliable) {
        applyStateColor(view, isAvaliable);
    }

    public void applyStateColor(TextView view, boolean isAvailable) {
        if (isAvailable) {
            view.setTextColor(Color.WHITE);
        } else {
            view.setTextColor(Color.RED);
        }
    }

    public final void bindLastServerResponse(final TextView view) {
        // Only the header is written here; the view itself is kept in serverResponseView.
        serverResponseView = view;
        view.setText("サーバレスポンス:");
    }

    public final void bindSyncState(TextView view, String text, boolean isAvailable) {
        // true shows syncing in red, false shows waiting in white.
        view.setText(text + (isAvailable ? "同期中" : "待機中"));
        setStateColor(view, !isAvailable);
    }

    public void updateSyncText(TextView view, String text, SyncNotifyData sndata) {
        // Only start and end events change the label; any other state leaves it as it was.
        switch (sndata.state) {
            case SYNC_START:
                bindSyncState(view, text, true);
                break;
            case SYNC_END:
                bindSyncState(view, text, false);
                break;
            default:
                break;
        }
    }

    /**
     * tag must be a key of labelViews, or the lookups below get null. Each flag is read once under
     * the class lock, so text and colour come from the same value. For example,
     * userDependedFetching true gives "ユーザ依存書誌:取得中" in red. The cached item count is read without
     * the lock and leaves sta false, so it is always white.
     */
    public final void refreshLabel(String tag){
        String buff = "";
        boolean sta = false;
        if ("ユーザ依存書誌:".equals(tag)) {
            synchronized(DebugWindow.class) {
                buff = userDependedFetching ? "取得中" : "待機中";
                sta = userDependedFetching;
            }
        } else if ("KeepMeta情報:".equals(tag)) {
            synchronized(DebugWindow.class) {
                buff = keepMetaFetching ? "取得中" : "待機中";
                sta = keepMetaFetching;
            }
        } else if ("リスト情報:".equals(tag)) {
            synchronized(DebugWindow.class) {
                buff = contentsListFetching ? "取得中" : "待機中";
                sta = contentsListFetching;
            }
        } else if ("ID指定(サーバ取得):".equals(tag)) {
            synchronized(DebugWindow.class) {
                buff = idAppointFetching ? "取得中" : "待機中";
                sta = idAppointFetching;
            }
        } else if ("一時書誌数:".equals(tag)) {
            buff = Integer.toString(MGContentsManager.itemCache.recentItems.size());
        } else if ("本棚同期:".equals(tag)) {
            synchronized(DebugWindow.class) {
                buff = bookshelfSyncing ? "取得中" : "待機中";
                sta = bookshelfSyncing;
            }
        }
        labelViews.get(tag).setText(tag + buff);
        setStateColor(labelViews.get(tag), !sta);
    }

    /**
     * Callable from any thread; a static synchronized method locks DebugWindow.class, the same
     * monitor refreshLabel() uses.
     */
    public static synchronized void setUserDependedFetching(boolean state) {
        userDependedFetching = state;
    }

    public static synchronized void setKeepMetaFetching(boolean state) {
        keepMetaFetching = state;
    }

    public static synchronized void setIdAppointFetching(boolean state) {
        idAppointFetching = state;
    }
}
