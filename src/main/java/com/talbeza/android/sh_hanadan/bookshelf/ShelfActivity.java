/*
 * Runs the bookshelf screen: it shows the current shelf's books in a grid or a list, filters them
 * by search text, moves between shelves by swiping or through a shelf list, and lets the user put
 * picked books on other shelves or remove them. Shelf contents are rebuilt off the main thread by
 * GenerateShelfTask on a copy of the shelf, which onPostExecute installs into currentShelf and
 * hands to the visible adapter. GenerateShelfWhenShelfChangedTask compares the pendingShelf
 * snapshot with the database to decide whether a full rebuild is needed. Observers added in
 * onResume and removed in onPause turn sync, contents-list and database notifications into work on
 * handler2, which debounces rebuilds and searches. The progress bar, sync scheduling and per-shelf
 * scroll positions are shared state, coordinated through the running flags, ShelfState and the
 * stored current shelf id.
 */
package com.talbeza.android.sh_hanadan.bookshelf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.talbeza.android.ibunko.Config;
import com.talbeza.android.sh_hanadan.PBApplication;
import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.app.CustomActivity;
import com.talbeza.android.sh_hanadan.common.ContentsListStatus;
import com.talbeza.android.sh_hanadan.common.DownloadPlan;
import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGDownloadServiceManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.common.NetworkConnection;
import com.talbeza.android.sh_hanadan.common.ObserverNotificationInfo;
import com.talbeza.android.sh_hanadan.preference.AccountAuthActivity;
import com.talbeza.android.sh_hanadan.preference.PublisPreferenceManager;
import com.talbeza.android.sh_hanadan.store.StoreUtils;
import com.talbeza.android.sh_hanadan.sync.SyncConfig;
import com.talbeza.android.sh_hanadan.sync.SyncManager;
import com.talbeza.android.sh_hanadan.sync.SyncNotifyData;
import com.talbeza.android.sh_hanadan.util.ContentsDeleteTaskBase;
import com.talbeza.android.sh_hanadan.util.CoverUtils;
import com.talbeza.android.sh_hanadan.util.EulaTools;
import com.talbeza.android.sh_hanadan.widget.BackGroundDecoratedFrameLayout;
import com.talbeza.android.sh_hanadan.widget.CustomProgressBarLayout;
import com.talbeza.android.sh_hanadan.widget.PopupOptionMenu;
import com.talbeza.android.util.AnimationUtils;
import com.talbeza.android.util.BitmapUtils;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Receives list row, grid cover, read button, view click, search text and slide callbacks directly
 * because it implements those listener interfaces; onCreate wires the views to it. Views, adapters
 * and managers are looked up in onCreate, so the other members assume onCreate has run.
 */
public class ShelfActivity extends CustomActivity implements BookListAdapter.OnButtonClickListener, AdapterView.OnItemClickListener,
        View.OnClickListener, TextWatcher, BookGridAdapter.OnItemClickListener, PseudoSlideLayout.SlideAnimationListener {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Created in onCreate on the main thread. Message 1 checks whether the shelf shown still
     * matches the stored one and regenerates it if not; message 2 reruns the search. Observers
     * post to it so their view updates run on the main thread, and a repeated message is collapsed
     * by removing the pending one before sending again.
     */
    public Handler                              handler2;

    public Button                               addButton;
    public Button                               deleteButton;
    public TextView                             shelfNameText;
    /**
     * Hidden while the current shelf is EACH_SERIES_SHELF and in modes 1 to 4 of setViewMode;
     * selectShelf shows it again for other shelf types.
     */
    public Button                               menuButton                      = null;
    public EditText                             listSearchField;
    public EditText                             gridSearchField;
    public ImageView listCloudShelfButton;
    public ImageView gridCloudShelfButton;
    public View listCloudShelfLayout;
    public View gridCloudShelfLayout;

    /**
     * The popup menu counts as open when this animator's current child has id
     * popup_option_menu_area; showNext is used both to open it in onKeyUp and to close it in
     * toggleOptionMenu.
     */
    public ViewAnimator                         popupAnimator                   = null;
    public PopupOptionMenu                      optionMenu                      = null;
    /**
     * Made visible while the popup menu is open; a touch-down on it closes the menu, and its
     * touches are consumed so they do not reach the shelf beneath.
     */
    public View                                 touchGuardView                  = null;
    public BookListView                         listView;
    public BookGridView                         gridView;

    public PseudoSlideLayout                    slideLayout;
    public BookListAdapter                      listAdapter                     = null;
    public BookGridAdapter gridAdapter;
    public View                                 shelfRootView;
    public BookshelfListView                    shelfListView;
    public BookshelfEditView                    editView                        = null;
    public MGFileManager                        fileManager                     = null;
    public MGPurchaseContentsManager            purchaseManager2                = null;
    public MGDatabaseManager                    databaseManager                 = null;
    public MGDownloadServiceManager             downloadServiceManager          = null;
    public SyncManager                          syncManager                     = null;
    public MGAccountManager                     accountManager                  = null;
    public NetworkConnection                    networkConnection2              = null;
    public CustomProgressBarLayout              progressBar;
    public MenuView                             sortMenuView;
    public MenuView                             functionMenuView;
    /**
     * Last text seen from either search field. onTextChanged compares against it, so copying text
     * between the fields in toggleListGridView starts no second search; GenerateShelfTask reads it
     * when it reaches its search stage, and refreshShelfView uses its length to decide whether
     * hidden items are included.
     */
    public String                               searchString                    = "";
    /**
     * True between onResume and onPause; bookshelfObserver drops database changes while it is
     * false.
     */
    public boolean                              resumed2                        = false;
    public BookshelfDB bookshelfDb;
    public Bookshelf currentShelf;
    /**
     * Placeholder shelf with no id and an empty title, shown while a real shelf is being
     * generated. startShelfGeneration overwrites its shelfType with the current shelf's type
     * before showing it, and refreshShelfView recognises it through equals to switch off
     * hidden-item and search handling.
     */
    public Bookshelf emptyShelf;
    /**
     * Tasks are kept so they can be cancelled before a replacement starts; cancelShelfTask and
     * cancelChangedShelfTask null the fields afterwards. A finished task stays referenced until
     * then, so a non-null field does not by itself mean the task is still running.
     */
    public GenerateShelfTask shelfTask = null;
    public GenerateShelfTask reloadTask = null;
    public GenerateShelfWhenShelfChangedTask changedShelfTask = null;

    /**
     * Set in onCreate from the package's FLAG_DEBUGGABLE. It adds test entries to the function
     * menu and the genre and free-order entries to the sort menu, and both menus are built the
     * first time they open.
     */
    public boolean debuggable = false;

    /**
     * One flag per ProgressType. showProgress sets and hideProgress clears the matching flag; for
     * an empty library the bar is hidden only when none of the three is set, so overlapping
     * sources keep it up until the last one ends.
     */
    public boolean contentUpdateRunning = false;
    public boolean syncRunning = false;
    public boolean generateListRunning = false;

    /**
     * True until the first updateCloudShelfButtons call. While set, a signed-in user gets the
     * cloud layouts hidden without animation and a signed-out user gets the button slid in; later
     * calls animate only the slide-out.
     */
    public boolean firstLoad = true;

    /**
     * Set by bookshelfObserver when a database change arrives during a sync, instead of scheduling
     * a check. The sync-end branch of syncObserver then refreshes once, picks the success text
     * over the no-update text, and clears the flag.
     */
    public boolean hasServerChange = false;

    /**
     * Read together with hasServerChange when a sync ends; when set, the visible adapter is also
     * notified before the shelf is checked for changes.
     */
    public boolean hasLocalChange = false;

    /**
     * The cover-deletion task currently running. A new updated contents list or onPause cancels
     * it, and its listener sets the field back to null when it finishes.
     */
    public AsyncTask<Void, Void, Void> coverTask = null;

    /**
     * Toggled by the offline view-mode buttons, stored under pref_offline_content_view_mode and
     * passed to slideLayout.setContentViewMode. It also decides whether the guide is shown again
     * from state 1.
     */
    public boolean offlineGridViewOn = false;

    /**
     * Drives the guide overlay in onClick: from 2 the guide is shown and the state becomes 1; from
     * 1 it is shown again when offline view is switched on, and the state becomes 0. Each change
     * is saved to pref_book_shelf_guide_view, and showGuideView picks its images by whether the
     * state is 2.
     */
    public int guideViewState = 0;

    public View gridModeButton = null;
    public View listModeButton = null;

    /**
     * Snapshot of the current shelf with freshly reloaded books, taken by startShelfGeneration.
     * GenerateShelfWhenShelfChangedTask copies it as the old state to compare with the database.
     * When a sync ends without changes it is set to null, and a change check that starts before
     * the next snapshot then has nothing to compare and reports a change.
     */
    public Bookshelf pendingShelf = null;

    /**
     * Listens to the shelf database, with the work posted to handler2 so it runs on the main
     * thread. During a sync the change is only recorded in hasServerChange. Otherwise message 1 is
     * debounced: the pending one is removed and a new one is sent 250 ms later, so three changes
     * 100 ms apart lead to a single check 250 ms after the third.
     */
    public final DataSetObserver bookshelfObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            if (!resumed2) {
                return;
            }

            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (isSyncing()) {
                        hasServerChange = true;
                    } else {
                        if (handler2.hasMessages(1))
                            handler2.removeMessages(1);
                        handler2.sendMessageDelayed(
                                handler2.obtainMessage(1),
                                250L);
                    }
                }
            });
        }

        @Override
        public void onInvalidated() {
            // Invalidation is handled exactly like a change.
            onChanged();
        }
    };

    public final StoreUtils.StartDownloadResultListener downloadResultListener =
            new StoreUtils.StartDownloadResultListener() {
        @Override
        public void onDownloadResult(int result, MGOnlineContentsListItem onlineItem) {
            // A result other than 0 is ignored here. Items whose action is START_VIEWER_STREAMING
            // open the streaming viewer at once.
            if (result == 0) {
                // ビュワーストリーミングの場合
                if (onlineItem.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING) {
                    StoreUtils.startViewerStreaming(
                            ShelfActivity.this, onlineItem, databaseManager, false, fileManager,
                            purchaseManager2, syncManager);
                }
                else if ((onlineItem.getDoActionType() == ContentsListStatus.DoActionType.START_VIEWER_STREAMING || onlineItem.getContentsStatus() == ContentsListStatus.ContentsStatus.CONTENTS_PROGRESSIVE_DOWNLOADING)
                        && (onlineItem.isDownloadButton() || onlineItem.hasUpdate())) {
                    // This branch runs only when the action type is not START_VIEWER_STREAMING, so
                    // in effect it covers progressively downloading items that show a download
                    // button or have an update, and opens the same streaming viewer for them.
                    StoreUtils.startViewerStreaming(
                            ShelfActivity.this, onlineItem, databaseManager, false, fileManager,
                            purchaseManager2, syncManager);
                }
            }
        }
    };

    /**
     * Registered for both CONTENT and MAIN_SHELF syncs in onResume. State ordinal 0 with RESULT_OK
     * announces the start and raises the SYNC progress source; ordinal 1 ends the sync, picks the
     * toast text and decides whether the shelf needs refreshing. Other states are ignored.
     */
    public final Observer syncObserver = new Observer() {
        @Override
        public void update(Observable observable, Object data) {
            SyncNotifyData notifyData = (SyncNotifyData)data;
            switch (notifyData.state.ordinal()) {
            case 0:
                if(notifyData.result == SyncNotifyData.Result.RESULT_OK) {
                    Toast.makeText(ShelfActivity.this, R.string.shelf_sync_msg_start, Toast.LENGTH_SHORT).show();
                    showProgress(ProgressType.SYNC);
                }
                break;
            case 1:
                // The message is chosen by the result's ordinal position: position 1 reports no
                // update unless a server or local change arrived during the sync, position 4 maps
                // to -1 and shows no toast, and positions without a case use the generic failure
                // text.
                SyncNotifyData.Result result = notifyData.result;
                int messageId;
                switch (result.ordinal()) {
                case 0:
                    messageId = R.string.shelf_sync_msg_success;
                    break;
                case 1:
                    if(!hasServerChange && !hasLocalChange) {
                        messageId = R.string.shelf_sync_msg_noupdate;
                    } else {
                        messageId = R.string.shelf_sync_msg_success;
                    }
                    break;
                case 3:
                    messageId = R.string.shelf_sync_msg_already_started;
                    break;
                case 4:
                    messageId = -1;
                    break;
                case 5:
                    messageId = R.string.shelf_sync_msg_ng_network;
                    break;
                default:
                    messageId = R.string.shelf_sync_msg_ng;
                    break;
                }
                hideProgress(ProgressType.SYNC);
                // A refresh happens on RESULT_OK or when changes were recorded during the sync:
                // the visible view's scroll is saved and restored, and a change check compares the
                // snapshot with the database. The flags are cleared after the check has been
                // started so the next sync begins without them.
                if(result == SyncNotifyData.Result.RESULT_OK
                    || hasServerChange
                    || hasLocalChange) {
                    refreshShelfList(ShelfActivity.this);
                    if(hasLocalChange) {
                        if (gridView.getVisibility() == View.VISIBLE) {
                            gridAdapter.notifyDataSetChanged();
                        } else if (listView.getVisibility() == View.VISIBLE) {
                            listAdapter.notifyDataSetChanged();
                        }
                    }
                    restoreScrollPosition();

                    regenerateShelfWhenChanged(ShelfActivity.this);

                    hasServerChange = false;
                    hasLocalChange = false;
                } else {
                    // Without a refresh the snapshot is dropped, so a change check started before
                    // the next startShelfGeneration reports a change.
                    pendingShelf = null;
                }
                if(messageId != -1) {
                    Toast.makeText(ShelfActivity.this, messageId, Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Asks the visible view to record its own scroll position before its data is replaced; the
     * grid is used when visible, otherwise the list.
     */
    public static void refreshShelfList(ShelfActivity activity) {
        if (activity.gridView.getVisibility() == View.VISIBLE) {
            activity.gridView.saveScrollPosition();
        } else {
            activity.listView.saveScrollPosition();
        }
    }

    /**
     * Cancels the previous change check before starting one for the current shelf id, which is
     * read now and fixed for the new task's lifetime.
     */
    public static void regenerateShelfWhenChanged(ShelfActivity activity) {
        activity.cancelChangedShelfTask();
        activity.changedShelfTask = activity.new GenerateShelfWhenShelfChangedTask(ShelfUtils.getCurrentShelfId());
        activity.changedShelfTask.execute((Void) null);
    }

    /**
     * Run after a generation task finishes. The scroll position is applied first and the adapter
     * notification is posted again, so it is handled in a later pass of the main message queue
     * than the scroll restore.
     */
    public final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            restoreScrollPosition();
            handler2.post(new Runnable() {
                @Override
                public void run() {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                    } else {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    };

    /**
     * Reacts to contents-list notifications from the purchase manager; other notification types
     * are ignored. An error raises the content-update progress source, a list that is new or
     * arrives from the network while the current shelf is empty can lower it, request type 7
     * triggers a full reload, and an updated list starts cover cleanup.
     */
    public final Observer contentsListObserver = new Observer() {
        // Saves the visible scroll position and rebuilds the current shelf from the database with
        // titles reloaded.
        public final Runnable reloadRunnable = new Runnable() {
            @Override
            public void run() {
                refreshShelfList(ShelfActivity.this);
                startShelfGeneration(true, true, true);
            }
        };
        @Override
        public void update(Observable observable, Object obj) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) obj;
            if (notificationInfo.type != ObserverNotificationInfo.ObserverType.CONTENTS_LIST_RECEIVED_OBSERVER) {
                return;
            }

            if (notificationInfo.contentsListReceivedInfo.hasError) {
                handler2.post(new Runnable() {
                    @Override
                    public void run() {
                        showProgress(ProgressType.CONTENT_UPDATA);
                    }
                });
            }

            if ((notificationInfo.contentsListReceivedInfo.fromNetwork && currentShelf.shelfBookInfoArray.bookIds.size() == 0)
                    || notificationInfo.contentsListReceivedInfo.updated) {
                // The progress source is lowered only once the manager reports it has finished
                // updating, so a list that arrives mid-update keeps the bar up.
                if (purchaseManager2.isContentsListUpdating() == false) {
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(ProgressType.CONTENT_UPDATA);
                        }
                    });
                }

                if (notificationInfo.contentsListReceivedInfo.requestType == 7) {
                    handler2.post(reloadRunnable);
                }
            }

            if (notificationInfo.contentsListReceivedInfo.updated) {
                // リストから docids がなくなったら、その表紙画像はもういらない。削除していい。
                if (coverTask != null) {
                    // A running cleanup is cancelled first; the replacement works from the book
                    // ids read at this point.
                    coverTask.cancel(true);
                    coverTask = null;
                }
                cleanUpDeletedCovers();
            }
        }
    };

    /**
     * Asks CoverUtils to delete covers of books no longer on the getAllShelf shelf, passing its
     * book ids and an empty second list. When the task reports deleted filenames, they are evicted
     * from both adapters' cover caches, and the visible adapter is redrawn only if one of them
     * matches a book id of the current shelf, as cover filenames are compared with book ids here.
     */
    public final void cleanUpDeletedCovers() {
        ArrayList<String> bookIDs = bookshelfDb.getAllShelf().loadAllBookIds();
        CoverUtils.DeleteCoverListener listener = new CoverUtils.DeleteCoverListener() {
            @Override
            public void onCoversDeleted(ArrayList<String> filenames) {
                boolean needsRefresh = false;
                ArrayList<String> bookids = currentShelf.loadBooks();
                for (String filename : filenames) {
                    gridAdapter.coverCache.removeBitmap(filename);
                    listAdapter.coverCache.removeBitmap(filename);
                    if (bookids.contains(filename)) {
                        needsRefresh = true;
                    }
                }
                if (needsRefresh) {
                    if (gridView.getVisibility() == View.VISIBLE) {
                        gridAdapter.notifyDataSetChanged();
                    } else if (listView.getVisibility() == View.VISIBLE) {
                        listAdapter.notifyDataSetChanged();
                    }
                }

                // Cleared so the next cleanup or onPause does not cancel a task that has already
                // finished.
                coverTask = null;
            }
        };

        AsyncTask<Void, Void, Void> task = CoverUtils.createDeleteCoversTask(databaseManager, bookIDs, new ArrayList<String>(), listener);
        task.execute();
        coverTask = task;
    }

    /**
     * Mirrors a shelf update carried out by the purchase manager: ordinal 0 raises the SYNC
     * progress source, ordinal 1 lowers it, redraws the visible view, restores its scroll position
     * and starts a change check. Both paths run through handler2; other types are logged as
     * errors.
     */
    public final Observer bookshelfUpdateObserver = new Observer() {
        @Override
        public void update(Observable observable, Object param) {
            ObserverNotificationInfo ni = (ObserverNotificationInfo) param;
            if (ni.type != ObserverNotificationInfo.ObserverType.BOOKSHELF_UPDATE_OBSERVER) {
                return;
            }
            switch (ni.bookShelfUpdateInfo.notificationType.ordinal()) {
                case 0:
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            showProgress(ProgressType.SYNC);
                        }
                    });
                    break;
                case 1:
                    handler2.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress(ProgressType.SYNC);
                            refreshShelfList(ShelfActivity.this);
                            if (gridView.getVisibility() == View.VISIBLE) {
                                gridAdapter.notifyDataSetChanged();
                            } else if (listView.getVisibility() == View.VISIBLE) {
                                listAdapter.notifyDataSetChanged();
                            }
                            restoreScrollPosition();
                            regenerateShelfWhenChanged(ShelfActivity.this);
                        }
                    });
                    break;
                default :
                    Log.e("PUBLIS", "ShelfActivity:BookShelfUpdateObserver#update "
                            + "invalid notification type :" + ni.bookShelfUpdateInfo.notificationType);
                    break;
            }
        }
    };

    /**
     * Opens AccountAuthActivity with the start scene extra set to "com-access-signin"; it is
     * attached to the cloud-shelf buttons in both the grid and the list headers.
     */
    public final View.OnClickListener cloudShelfClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(ShelfActivity.this, AccountAuthActivity.class));
            intent.putExtra("intentextra_start_scene", "com-access-signin");
            startActivity(intent);
        }
    };

    /**
     * Looks up the shelf for the stored current id. If that id has no shelf, the CurrentShelfId
     * setting is reset to 0 and the lookup is retried; the result can still be null when shelf 0
     * is missing too.
     */
    public final Bookshelf loadCurrentShelf() {
        Bookshelf shelf = bookshelfDb.getShelfAt(ShelfUtils.getCurrentShelfId());
        if (shelf == null) {
            Config.getInstance().putIfChanged("CurrentShelfId", 0);
            shelf = bookshelfDb.getShelfAt(ShelfUtils.getCurrentShelfId());
        }
        return shelf;
    }

    public final Observer unusedObserver = new Observer() {
        @Override
        public void update(Observable observable, Object arg) {
            ObserverNotificationInfo notificationInfo = (ObserverNotificationInfo) arg;
        }
    };

    /**
     * Shows the cloud-shelf buttons to signed-out users and hides them for signed-in ones, judged
     * by whether the account manager has a saved account. The animation length comes from
     * AnimationUtils.durationOrDefault with 600 as the fallback.
     */
    public final void updateCloudShelfButtons() {
        boolean signedIn = accountManager.getSavedAccount() != null;
        int duration = AnimationUtils.durationOrDefault(600);
        if (signedIn) {
            slideLayout.setCloudBtnVisibility(View.GONE);

            /* サインアウト直後にmGridCloudShelfLayoutがGoneになっていたり、
             * 何らかの原因でmListCloudShelfLayoutがGoneになっていたりする場合
             * アニメーションを行わない。 */
            if (firstLoad || gridCloudShelfLayout.getVisibility() != View.VISIBLE ||
                    listCloudShelfLayout.getVisibility() != View.VISIBLE) {
                gridCloudShelfLayout.setVisibility(View.GONE);
                listCloudShelfLayout.setVisibility(View.GONE);
            } else {
                // Only the button in the visible view's header is animated; both layouts are
                // hidden when the slide-out ends, so the hidden view loses its button too.
                View button = gridView.getVisibility() == View.VISIBLE
                    ? gridCloudShelfLayout.findViewById(R.id.shelflist_cloud_shelf_btn)
                    : listCloudShelfLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
                Animation.AnimationListener listener = new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        if (gridCloudShelfLayout != null) {
                            gridCloudShelfLayout.setVisibility(View.GONE);
                        }
                        if (listCloudShelfLayout != null) {
                            listCloudShelfLayout.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                        //何もしない
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        //何もしない
                    }
                };

                AnimationUtils.startAnimation(button, R.anim.slide_out, duration, listener);
            }
        } else {
            slideLayout.setCloudBtnVisibility(View.VISIBLE);
            gridCloudShelfLayout.setVisibility(View.VISIBLE);
            listCloudShelfLayout.setVisibility(View.VISIBLE);
            gridCloudShelfButton.setImageResource(R.drawable.cloud_shelf_btn);
            listCloudShelfButton.setImageResource(R.drawable.cloud_shelf_btn);

            // The slide-in plays only on the first call; later sign-outs show the buttons without
            // animation.
            if (firstLoad) {
                View button;
                if (gridView.getVisibility() == View.VISIBLE) {
                    button = gridCloudShelfButton;
                } else {
                    button = listCloudShelfButton;
                }

                AnimationUtils.startAnimation(button, R.anim.slide_in, duration, null);
            }
        }

        firstLoad = false;
    }

    /**
     * Applies the position stored for the current shelf in ShelfState.scrollPositions, then
     * scrolls the visible view to the position held in its savedPosition and savedOffset fields.
     * The entry is removed before setPendingScrollPosition is called, because that method ignores
     * shelves that still have one. Example: shelf 3 stored at item 12, offset -30, in grid mode;
     * with the grid visible it scrolls so item 12 starts 30 pixels above the top, and with the
     * list visible both views go to item 0, offset 0.
     */
    public final void restoreScrollPosition() {
        int shelfId = ShelfUtils.getCurrentShelfId();
        ShelfScrollPosition rawPosition = ShelfState.scrollPositions.get(shelfId);
        boolean isGrid = this.gridView.getVisibility() == View.VISIBLE;
        if (rawPosition != null) {
            // グリッドとリストの表示モードが保存時と異なる場合は先頭に戻す。
            if (rawPosition.isGrid != isGrid) {
                ShelfState.scrollPositions.remove(shelfId);
                setPendingScrollPosition(0, 0);
            } else {
                int savedPosition = rawPosition.position;
                int savedOffset = rawPosition.offset;
                ShelfState.scrollPositions.remove(shelfId);
                setPendingScrollPosition(savedPosition, savedOffset);
            }
        }
        if (isGrid) {
            gridView.setSelectionFromTop(gridView.savedPosition, gridView.savedOffset);
        } else {
            listView.setSelectionFromTop(listView.savedPosition, listView.savedOffset);
        }
    }

    /**
     * Writes the same position to both views so either can pick it up. It does nothing while the
     * current shelf has a stored entry, so a position recorded by saveScrollPosition wins over
     * defaults such as the header offset set in selectShelf.
     */
    public final void setPendingScrollPosition(final int firstVisibleItem, final int top) {
        int shelfId = ShelfUtils.getCurrentShelfId();
        if (ShelfState.scrollPositions.containsKey(shelfId)) {
            return;
        }
        // スクロール位置が保存されていなかった場合のみ適用される。
        gridView.savedPosition = firstVisibleItem;
        gridView.savedOffset = top;
        listView.savedPosition = firstVisibleItem;
        listView.savedOffset = top;
    }

    /**
     * Records the visible view's first visible item and the top of its first child for the current
     * shelf, tagged with the mode so restoreScrollPosition can discard it after a list/grid
     * switch. The first child is dereferenced directly, so the view must have laid out at least
     * one child.
     */
    public final void saveScrollPosition() {
        int shelfId = ShelfUtils.getCurrentShelfId();
        boolean isGrid = this.gridView.getVisibility() == View.VISIBLE;
        if (isGrid) {
            int firstVisibleItem = gridView.getFirstVisiblePosition();
            int firstTop = gridView.getChildAt(0).getTop();
            ShelfState.scrollPositions.put(shelfId, new ShelfScrollPosition(
                    firstVisibleItem, firstTop, isGrid));
        } else {
            int firstVisibleItem = listView.getFirstVisiblePosition();
            int firstTop = listView.getChildAt(0).getTop();
            ShelfState.scrollPositions.put(shelfId, new ShelfScrollPosition(
                    firstVisibleItem, firstTop, isGrid));
        }
    }

    /**
     * Makes shelfId the current shelf: clears search focus, sets a pending scroll to the start,
     * stores the id, updates the title, ShelfState.shelfType and the menu button, and tells the
     * slide layout about the neighbouring shelves. It does not rebuild the book list; callers that
     * need new contents follow it with regenerateShelf or startShelfGeneration.
     */
    public final void selectShelf(int shelfId) {

        gridSearchField.clearFocus();
        listSearchField.clearFocus();
        PseudoSlideLayout.DummyBookshelfView dummyShelf = slideLayout.dummyBookshelfView;
        // With no search text, item 0 is placed headerPadding pixels above the top, so a padding
        // of 48 gives an offset of -48; with search text the offset is 0. The value is ignored
        // when the shelf has a stored position.
        setPendingScrollPosition(0, dummyShelf.searchString.length() == 0 ? -dummyShelf.headerPadding : 0);

        Config.getInstance().putIfChanged("CurrentShelfId", shelfId);
        currentShelf = loadCurrentShelf();
        if (currentShelf != null) {
            String title = currentShelf.title;
            ShelfState.shelfType = currentShelf.shelfType;
            shelfNameText.setText(title);

            boolean seriesShelf = currentShelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF;
            if (seriesShelf) {
                menuButton.setVisibility(View.GONE);
            } else {
                menuButton.setVisibility(View.VISIBLE);
            }
        }

        updateShelfTypes();
    }

    /**
     * Switches between mode 0, the normal shelf, and modes 1 to 4: 1 shows the add button, 2 the
     * delete button, 3 titles the screen shelf_sort_title_free, and 4 just hides the top buttons.
     * Any mode other than 0 pauses syncing through updateSyncState.
     */
    public final void setViewMode(int mode) {

        boolean isEditMode = mode != 0;
        updateSyncState(isEditMode);

        listAdapter.selectionMode = mode;
        // The list adapter's picked books are cleared when it reports it is not selecting after
        // the mode change; the grid's are cleared when the mode is 0.
        if (!listAdapter.isSelectionMode()) {
            listAdapter.bookshelf.shelfBookInfoArray.newBookIds.clear();
        }

        gridAdapter.mode = mode;
        if (mode == 0) {
            gridAdapter.bookshelf.shelfBookInfoArray.newBookIds.clear();
        }

        switch (mode) {
        case 0:
            // In mode 0 isEditMode is false, so these lines enable the search fields; mode 3 runs
            // the same lines with true and disables them. Modes 1, 2 and 4 leave the fields as
            // they were.
            gridSearchField.setFocusable(!isEditMode);
            gridSearchField.setFocusableInTouchMode(!isEditMode);
            gridSearchField.setEnabled(!isEditMode);
            listSearchField.setFocusable(!isEditMode);
            listSearchField.setFocusableInTouchMode(!isEditMode);
            listSearchField.setEnabled(!isEditMode);

            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            // Reselecting the current shelf restores its title and menu button, which the edit
            // modes replaced or hid.
            selectShelf(ShelfUtils.getCurrentShelfId());
            break;
        case 1:
            menuButton.setVisibility(View.GONE);
            addButton.setVisibility(View.VISIBLE);
            deleteButton.setVisibility(View.GONE);
            shelfNameText.setText(R.string.shelf_select_item);
            slideLayout.setScrollIndicatorInvisible();
            break;
        case 2:
            menuButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.VISIBLE);
            shelfNameText.setText(R.string.shelf_select_item);
            slideLayout.setScrollIndicatorInvisible();
            break;
        case 3:
            gridSearchField.setFocusable(!isEditMode);
            gridSearchField.setFocusableInTouchMode(!isEditMode);
            gridSearchField.setEnabled(!isEditMode);
            listSearchField.setFocusable(!isEditMode);
            listSearchField.setFocusableInTouchMode(!isEditMode);
            listSearchField.setEnabled(!isEditMode);

            menuButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            listAdapter.notifyDataSetChanged();
            shelfNameText.setText(R.string.shelf_sort_title_free);
            slideLayout.setScrollIndicatorInvisible();
            break;
        case 4:
            menuButton.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Only closes: when the popup is open it moves to the next child and hides the touch guard.
     * Opening is done in onKeyUp.
     */
    public final void toggleOptionMenu() {
        // サブメニューが表示されているときはサブメニューを閉じるだけ
        if (isOptionMenuShown()) {
            popupAnimator.showNext();
            touchGuardView.setVisibility(View.GONE);
        }
    }

    /**
     * ShelfState.loaded is set to the edit state under the ShelfState class lock, and onResume
     * checks it before requesting a sync. Leaving edit mode schedules a content sync with the
     * value 30; entering it stops the main-shelf and content syncs.
     */
    public final void updateSyncState(boolean isEditMode) {
        synchronized (ShelfState.class) {
            ShelfState.loaded = isEditMode;
        }
        if(!isEditMode){
            syncManager.scheduleSync(SyncConfig.SyncType.CONTENT, 30);
        } else {
            syncManager.stopSync(SyncConfig.SyncType.MAIN_SHELF);
            syncManager.stopSync(SyncConfig.SyncType.CONTENT);
        }
    }

    /**
     * Marks the source as running, then decides visibility from the getAllShelf shelf: if it holds
     * books the bar is hidden and nothing else happens, and only for an empty library is the bar
     * made visible. The flag is set first so a later hideProgress still knows which sources are
     * active. Example: a sync starting on an empty library shows the bar; once books exist, the
     * next show or hide call hides it.
     */
    public final void showProgress(ProgressType type) {

        switch(type) {
        case CONTENT_UPDATA:
            contentUpdateRunning = true;
            break;
        case SYNC:
            syncRunning = true;
            break;
        case GENERATE_LIST:
            generateListRunning = true;
            break;
        }

        // 最終的な状態はコンテンツリストがから、かどうかで判断する。
        if (!bookshelfDb.getAllShelf().loadBooks().isEmpty()) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if(progressBar.getVisibility() == View.VISIBLE) {
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Opens the shelf list screen unless a sync, list update or authentication is under way, and
     * pauses syncing while it is shown. The view and its listeners are built on first use; later
     * calls reuse them but reset the edit mode to 0 and reload the shelves from the database.
     */
    public final void showShelfListView() {

        if (checkBusyWithSync()) {
            return;
        }
        updateSyncState(true);

        if (shelfListView == null) {
            BookshelfListView view = (BookshelfListView) getLayoutInflater().inflate(R.layout.shelf_listview, null);
            shelfListView = view;
            ArrayList<Bookshelf> shelves = bookshelfDb.getShelves();
            view.listView = (BookBaseView) view.findViewById(R.id.shelf_listview);
            LayoutInflater inflater = (LayoutInflater) view.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View header = null;
            // 先頭に並ぶ全本棚とシリーズ本棚をヘッダーとして表示する
            for (Bookshelf shelf : shelves) {
                Bookshelf.ShelfType type = shelf.shelfType;
                // The loop stops at the first shelf of another type, so only the leading run of
                // these shelves becomes header rows.
                if (type != Bookshelf.ShelfType.ALL_SHELF && type != Bookshelf.ShelfType.SERIES_SHELF) {
                    break;
                }
                if (type == Bookshelf.ShelfType.SERIES_SHELF) {
                    header = inflater.inflate(R.layout.shelf_listitem_header_for_series_shelf, null);
                } else {
                    header = inflater.inflate(R.layout.shelf_listitem_header, null);
                }
                ((TextView) header.findViewById(R.id.shelf_name)).setText(shelf.title);
                ((TextView) header.findViewById(R.id.shelf_description)).setText(shelf.category);
                view.hideableViews.add(header.findViewById(R.id.shelf_bookshelf));
                view.listView.addHeaderView(header);
            }
            // header still refers to the last header built, whose category row is shown with its
            // click listener removed.
            if (header != null) {
                LinearLayout category = (LinearLayout) header.findViewById(R.id.category);
                category.setVisibility(View.VISIBLE);
                category.setOnClickListener(null);
            }
            // The add-shelf row is added as a header too, so headerCount counts it along with the
            // shelf headers.
            View addMenu = inflater.inflate(R.layout.shelf_listitem_add_menu, null);
            view.footerView = addMenu.findViewById(R.id.shelf_add_shelf);
            view.listView.addHeaderView(addMenu);
            view.shelves = new BookshelfArray(BookshelfDB.getInstance().getShelves());
            BookshelfListAdapter adapter = view.adapter = new BookshelfListAdapter(view.getContext(),
                    R.layout.shelf_listitem, view.shelves);
            view.listView.setAdapter(adapter);
            view.headerCount = view.listView.getHeaderViewsCount();
            view.listView.setOnItemClickListener(view);
            view.titleView = (TextView) view.findViewById(R.id.shelf_list_title);
            view.backgroundLayout = (BackGroundDecoratedFrameLayout) view.findViewById(R.id.shelf_list_title_background);

            shelfListView.setShelfChangeListListener(new BookshelfListView.ShelfChangeListListener() {
                @Override
                public void onPositionClicked(int position) {
                    // Tapping a shelf makes it current, rebuilds it, resumes syncing and returns
                    // to the shelf screen.
                    selectShelf(position);
                    regenerateShelf(ShelfUtils.getCurrentShelfId());

                    updateSyncState(false);

                    setContentView(shelfRootView);
                }

                @Override
                public boolean onShelfListSelected(ArrayList<Bookshelf> targetShelves) {
                    // Called with the shelves chosen as targets for the books picked in mode 1.
                    // The picked ids are appended to each target's saved id list, skipping ids it
                    // already holds: a target with [a, b] and picked [b, c] is saved as [a, b, c].
                    // A null target stops the merge and returns false, with earlier targets
                    // already saved.
                    for (Bookshelf target : targetShelves) {
                        Bookshelf source = currentShelf;
                        if (target == null) {
                            return false;
                        }
                        ArrayList<String> bookIds = target.loadAllBookIds();
                        for (String bookId : source.shelfBookInfoArray.newBookIds) {
                            if (bookIds.contains(bookId)) {
                                continue;
                            }
                            bookIds.add(bookId);
                        }
                        target.db.setShelfBookIds(target, bookIds);
                    }

                    // Runs after all targets are saved, because setViewMode(0) below clears
                    // newBookIds, which the loop reads. Shelf ids are list positions, so a single
                    // target is located by uuid; with several targets the view returns to shelf 0.
                    if (targetShelves.size() == 1) {
                        ArrayList<Bookshelf> shelves = bookshelfDb.getShelves();
                        String uuid = targetShelves.get(0).getUuid();

                        for (int i = 0; i < shelves.size(); i++) {
                            if (shelves.get(i).getUuid().equals(uuid)) {
                                selectShelf(i);
                                break;
                            }
                        }
                    } else {
                        selectShelf(0);
                    }
                    // 戻ってくるとき用に選択モードをクリアしておく
                    setViewMode(0);

                    regenerateShelf(ShelfUtils.getCurrentShelfId());

                    setContentView(shelfRootView);

                    return true;
                }

                @Override
                public void onShelfSelected(Bookshelf info) {
                    // A null shelf opens the form for a new one with default name and description,
                    // MY_SHELF type and the configured sort type; otherwise the given shelf is
                    // renamed. The form is created once and reused, so its fields and focus are
                    // reset on each opening.
                    if (editView == null) {
                        editView = new BookshelfEditView(ShelfActivity.this);
                        editView.setOnEditListener(new ShelfActivityShelfEditListener(ShelfActivity.this));
                    }

                    BookshelfEditView edit = editView;
                    if (info == null) {
                        edit.titleView.setText(R.string.shelf_add_shelf);
                        edit.createButton.setVisibility(View.VISIBLE);
                        edit.doneButton.setVisibility(View.GONE);
                        String defaultName = edit.getContext().getString(R.string.shelf_add_default_name);
                        String defaultDescription = edit.getContext().getString(R.string.shelf_add_default_description);
                        edit.bookshelf = new Bookshelf(null, defaultName, defaultDescription, ShelfConfig.sortType,
                                Bookshelf.ShelfType.MY_SHELF, BookshelfDB.getInstance());
                    } else {
                        edit.titleView.setText(R.string.shelf_rename_shelf);
                        edit.createButton.setVisibility(View.GONE);
                        edit.doneButton.setVisibility(View.VISIBLE);
                        edit.bookshelf = info;
                    }
                    edit.nameEdit.setText(edit.bookshelf.title);
                    edit.descriptionEdit.setText(edit.bookshelf.category);
                    edit.nameEdit.clearFocus();
                    edit.descriptionEdit.clearFocus();
                    edit.createButton.clearFocus();
                    edit.doneButton.clearFocus();

                    setContentView(editView);
                }
            });
            shelfListView.setOnRemovedShelfListener(new BookshelfListAdapter.OnRemoveListener() {
                @Override
                public void onRemoved(int shelfId) {
                    // Shelf ids are list positions, so removing a shelf before the current one
                    // shifts the current id down by one: current 4 with shelf 2 removed becomes 3.
                    // Removing the current shelf falls back to shelf 0, and removing a later one
                    // needs no change.
                    int currentShelfId = ShelfUtils.getCurrentShelfId();
                    if (shelfId == currentShelfId) {
                        selectShelf(0);

                        regenerateShelf(0);
                    } else if (shelfId < currentShelfId) {
                        selectShelf(currentShelfId-1);

                        regenerateShelf(currentShelfId-1);
                    }
                }
            });
        }
        // Reset on each opening so an earlier add-target or edit mode does not carry over.
        shelfListView.setEditMode(0);

        shelfListView.shelves.shelves = BookshelfDB.getInstance().getShelves();

        setContentView(shelfListView);
    }

    /**
     * Deletes the contents of the books picked in mode 2 through ContentsDeleteTask, which returns
     * the screen to mode 0 when it finishes.
     */
    private void cleanUpShelf() {
        ContentsDeleteTask contentsDeleteTask = new ContentsDeleteTask(currentShelf.shelfBookInfoArray.newBookIds);
        contentsDeleteTask.execute();
    }

    /**
     * The three sources that can hold the progress bar up; each has its own running flag.
     */
    public enum ProgressType {
        CONTENT_UPDATA,
        SYNC,
        GENERATE_LIST
    }

    /**
     * Looks up the online item for docid and hands it to
     * StoreUtils.handlePriceButtonWithoutListener with downloadResultListener as the result
     * callback; unknown ids are ignored. Content counts as owned when purchased, free or a trial,
     * and whether it is image-based fills the first two DownloadPlan flags.
     */
    public final void startDownloadContent(String docid) {
        MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(docid);

        if (item == null) {
            return;
        }

        boolean ownedContents = item.isPurchased() || item.isFree() || item.isTrial();
        boolean pageBasedContents = MGContentsManager.isImageBasedContent(item.contentsId);
        StoreUtils.handlePriceButtonWithoutListener(
                this, item, purchaseManager2, databaseManager, syncManager, null,
                new DownloadPlan(pageBasedContents, pageBasedContents, ownedContents), false, true, fileManager,
                downloadResultListener, true, false, null,
                MGPurchaseContentsManager.PurchaseProcess.NONE);
    }

    /**
     * Swaps the visible view. The search text is copied to the field that becomes visible; the
     * resulting onTextChanged call finds the same text in searchString and starts no new search.
     * The shown view resumes drawing and the hidden one releases its resources, then
     * restoreScrollPosition resets to the start if the stored position was taken in the other
     * mode.
     */
    public final void toggleListGridView() {

        if(gridView.getVisibility() == View.VISIBLE) {
            listSearchField.setText(gridSearchField.getText());
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            listView.resumeDrawing();
            gridView.releaseResources();
            slideLayout.setViewMode(PseudoSlideLayout.ViewMode.LIST);

        } else {
            gridSearchField.setText(listSearchField.getText());
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            gridView.resumeDrawing();
            listView.releaseResources();
            slideLayout.setViewMode(PseudoSlideLayout.ViewMode.GRID);
        }

        restoreScrollPosition();

        if (!isInSelectionMode()) {
            slideLayout.showScrollIndicator();
        }
    }

    /**
     * Deletes the given contents behind a progress message, then returns the screen to mode 0,
     * which clears the selection, and rebuilds the current shelf; a failure is reported in an
     * alert after that.
     */
    public class ContentsDeleteTask extends ContentsDeleteTaskBase {

        /**
         * コンストラクタ
         * @param deletingDocIds 削除対象のコンテンツIDのリスト
         */
        public ContentsDeleteTask(final List<String> deletingDocIds) {
            super(ShelfActivity.this, purchaseManager2, deletingDocIds, getString(
                    R.string.shelf_msg_main_shelf_book_deleting));
        }

        @Override
        public void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // 選択済みをクリアし、通常状態に戻す。
            setViewMode(0);
            regenerateShelf(ShelfUtils.getCurrentShelfId());

            if (!result) {
                MGDialogManager.showSimpleAlertDialog(
                        ShelfActivity.this,
                        getString(R.string.shelf_msg_main_shelf_book_delete_fail),
                        getString(R.string.reader_ok),
                        true,
                        null);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Managers are fetched from the application before super.onCreate. The grid and the list
        // each get their own header holding a search field and a cloud-shelf button, so there are
        // two of each, kept in step by toggleListGridView and updateCloudShelfButtons.
        storageCheckPending = false;
        PBApplication myapp = (PBApplication)getApplication();
        fileManager = myapp.getMGFileManager();
        purchaseManager2 = myapp.getMGPurchaseContentsManager();
        downloadServiceManager = myapp.getMGDownloadServiceManager();
        databaseManager = myapp.getMGDatabaseManager();
        accountManager = myapp.getMGAccountManager();
        syncManager = myapp.getSyncManager();
        networkConnection2 = myapp.getNetworkConnection();
        accountManager = myapp.getMGAccountManager();

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        View rootView = inflater.inflate(R.layout.shelf_activity, null);
        setContentView(rootView);
        shelfRootView = rootView;

        this.bookshelfDb = BookshelfDB.getInstance();
        emptyShelf = new Bookshelf(null, "", "", ShelfConfig.sortType, Bookshelf.ShelfType.NONE, bookshelfDb);

        addButton = (Button)findViewById(R.id.top_btn_shelf_add);
        addButton.setOnClickListener(this);
        deleteButton = (Button)findViewById(R.id.top_btn_shelf_delete);
        deleteButton.setOnClickListener(this);

        shelfNameText = (TextView)findViewById(R.id.shelfname_text);

        gridView = (BookGridView)findViewById(R.id.shelf_grid_view);
        View gridLineHeader = getLayoutInflater().inflate(
                R.layout.shelf_book_gridline_header, null);
        gridView.addHeaderView(gridLineHeader, null, false);


        // Both adapters start from the same shelf object; refreshShelfView later gives the visible
        // one the shelf to show.
        Bookshelf shelf = loadCurrentShelf();
        gridAdapter = new BookGridAdapter(ShelfActivity.this, shelf, fileManager, purchaseManager2, downloadServiceManager);
        gridAdapter.itemClickListener = this;
        gridView.setAdapter(gridAdapter);

        this.gridSearchField = (EditText)gridLineHeader.findViewById(R.id.shelflist_btn_search);
        gridSearchField.addTextChangedListener(this);

        this.gridCloudShelfLayout = gridLineHeader.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        this.gridCloudShelfButton = (ImageView) gridCloudShelfLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
        gridCloudShelfButton.setOnClickListener(cloudShelfClickListener);

        listView = (BookListView) findViewById(R.id.shelf_list_view);
        View headerView = getLayoutInflater().inflate(
                R.layout.shelf_book_listitem_header, null);
        listView.addHeaderView(headerView, null, false);

        listAdapter = new BookListAdapter(ShelfActivity.this, shelf, fileManager, purchaseManager2, downloadServiceManager);
        listAdapter.buttonClickListener = this;
        listView.setAdapter(listAdapter);

        listSearchField = (EditText)headerView.findViewById(R.id.shelflist_btn_search);
        listSearchField.addTextChangedListener(this);

        listView.setOnItemClickListener(this);

        this.listCloudShelfLayout = headerView.findViewById(R.id.shelflist_cloud_shelf_btn_layout);
        this.listCloudShelfButton = (ImageView) listCloudShelfLayout.findViewById(R.id.shelflist_cloud_shelf_btn);
        listCloudShelfButton.setOnClickListener(cloudShelfClickListener);

        menuButton = (Button)findViewById(R.id.top_btn_shelf_menu);
        popupAnimator = (ViewAnimator)findViewById(R.id.popup_option_menu_animator);
        optionMenu = (PopupOptionMenu)findViewById(R.id.option_menu_list);
        touchGuardView = findViewById(R.id.option_menu_area_touch_guard);
        menuButton.setOnClickListener(new ShelfActivityMenuKeyClickListener(this));
        touchGuardView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    toggleOptionMenu();
                }
                return true;
            }
        });
        optionMenu.setMenuActionListener(new PopupOptionMenu.MenuActionListener() {

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                ShelfActivity.this.onOptionsItemSelected(item);
                return true;
            }
        });

        listModeButton = findViewById(R.id.offline_content_view_mode_list);
        listModeButton.setOnClickListener(this);
        gridModeButton = findViewById(R.id.offline_content_view_mode_grid);
        gridModeButton.setOnClickListener(this);

        listModeButton.setVisibility(View.GONE);
        gridModeButton.setVisibility(View.GONE);

        View listTab = findViewById(R.id.shelf_toolbar_btn_listview);
        listTab.setOnClickListener(this);
        View gridTab = headerView.findViewById(R.id.shelf_toolbar_btn_gridview);
        gridTab.setOnClickListener(this);

        this.slideLayout = (PseudoSlideLayout) findViewById(R.id.bookshelf_holder);
        slideLayout.setSlideAnimationListener(this);

        // Runs after the adapters, search fields and slideLayout exist, because setViewMode and
        // selectShelf use them; neither needs handler2 yet.
        setViewMode(0);

        selectShelf(ShelfUtils.getCurrentShelfId());

        // ローカルハンドラの初期化
        handler2 = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                case 1:
                    // 通常の本棚を表示中なら必ず再生成し、それ以外は本棚が入れ替わったときだけ再生成する
                    if (!shelfRootView.isShown() || ShelfUtils.getCurrentShelfId() == bookshelfDb.getAllShelfIndex() ||
                            currentShelf.shelfType == Bookshelf.ShelfType.SERIES_SHELF ||
                            currentShelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                        // Skips the rebuild when the stored shelf at the current id has the same
                        // uuid as the one shown; otherwise a change check starts.
                        Bookshelf loaded = loadCurrentShelf();
                        if (currentShelf.getUuid().equals(loaded.getUuid())) {
                            return;
                        }
                    }
                    regenerateShelfWhenChanged(ShelfActivity.this);
                    break;
                case 2:
                    if (purchaseManager2.isUpdateSuspended()) {
                        break;
                    }
                    // 検索中のタスクだけは置き換える
                    if (shelfTask != null) {
                        // Every shelfTask started in this class searches, so one below stage 2 has
                        // not yet read searchString and will search for the new text itself, and
                        // the message is dropped; one at stage 2 is cancelled and replaced.
                        if (shelfTask.stage != 2) {
                            return;
                        }
                        cancelShelfTask();
                    }
                    if (reloadTask != null) {
                        reloadTask.cancel(true);
                        reloadTask = null;
                    }
                    cancelChangedShelfTask();
                    // The replacement only searches, on a copy of currentShelf made when it
                    // starts, and refreshRunnable runs after its result is installed.
                    reloadTask = new GenerateShelfTask() {
                        @Override
                        public void onPostExecute(Void aVoid) {
                            super.onPostExecute(aVoid);
                            handler2.post(refreshRunnable);
                        }
                    };
                    reloadTask.execute(false, false, false, true, false, false);
                    break;
                }
            }
        };
        this.progressBar = (CustomProgressBarLayout) findViewById(R.id.shelf_progress_bar);

        // Android OS上のデバッグ設定を取得する
        PackageManager pkgManager = getPackageManager();
        // Reads FLAG_DEBUGGABLE from this package's ApplicationInfo; if the lookup fails the flag
        // stays false.
        try {

             PackageInfo packageInfo = pkgManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);

             ApplicationInfo appInfo = packageInfo.applicationInfo;

             int debugSetting = appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE;
             if(debugSetting == ApplicationInfo.FLAG_DEBUGGABLE) {
                 debuggable = true;
             } else {
                 debuggable = false;
             }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            Log.e("PUBLIS", "ShelfActivity:onCreate() fail to get ApplicationInfo");
            debuggable = false;
        }

    }

    @Override
    public void onStart() {
    	super.onStart();
    	// Re-enables the network connection and the purchase manager's handler threads each time
    	// the activity starts.
    	networkConnection2.unblock();
    	purchaseManager2.initHandlerThreads();
    }


    @Override
    public void onPause() {
        // The teardown mirrors onResume: resumed2 is cleared first so database changes that still
        // arrive are dropped, syncing is paused, observers are removed, the visible scroll
        // position is saved, both views release their resources, keyboards close and running tasks
        // are cancelled.
        super.onPause();
        resumed2 = false;

        networkConnection2.pauseSync();
        syncManager.paused = true;

        bookshelfDb.changeObservable.unregisterObserver(bookshelfObserver);
        syncManager.removeObserver(syncObserver, SyncConfig.SyncType.CONTENT);
        syncManager.removeObserver(syncObserver, SyncConfig.SyncType.MAIN_SHELF);

        purchaseManager2.deleteObserver(contentsListObserver);
        purchaseManager2.deleteObserver(bookshelfUpdateObserver);
        purchaseManager2.deleteObserver(unusedObserver);

        if(gridView.getVisibility() == View.VISIBLE) {
            gridView.saveScrollPosition();
        } else {
            listView.saveScrollPosition();
        }
        listView.releaseResources();
        gridView.releaseResources();
        this.hideKeyboard(gridSearchField);
        this.hideKeyboard(listSearchField);

        cancelShelfTask();
        cancelChangedShelfTask();

        if (coverTask != null) {
            coverTask.cancel(true);
            coverTask = null;
        }

        // 利用規約表示ダイアログの削除と登録解除
        if (ShelfConfig.eulaObserver != null) {
            // ShelfConfig keeps the EULA observer and the first-contact dialog behind references
            // whose get can return null; the static field is cleared first, then the observer is
            // removed or the dialog dismissed if still present.
            Observer eulaObserver = ShelfConfig.eulaObserver.get();
            ShelfConfig.eulaObserver = null;
            if(eulaObserver != null) {
                EulaTools tool = EulaTools.getInstance();
                tool.deleteObserver(eulaObserver);
            }
        }

        if (ShelfConfig.firstAlertDialog != null) {
            AlertDialog dlg = ShelfConfig.firstAlertDialog.get();
            ShelfConfig.firstAlertDialog = null;
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Returns false, which tells Android not to show its own options menu; the inflated items
        // are copied into the popup through optionMenu.populate instead. Sort and function are
        // hidden for SERIES_SHELF, and nothing is populated outside the plain shelf screen or on
        // EACH_SERIES_SHELF.
        if (shelfRootView.isShown() && !isInSelectionMode() && ShelfState.shelfType != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            if (ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                MenuItem sortItem = menu.findItem(R.id.shelf_sort);
                if (sortItem != null) {
                    sortItem.setVisible(false);
                }
                MenuItem functionItem = menu.findItem(R.id.shelf_function);
                if (functionItem != null) {
                    functionItem.setVisible(false);
                }
            } else {
                MenuItem sortItem = menu.findItem(R.id.shelf_sort);
                if (sortItem != null) {
                    sortItem.setVisible(true);
                }
                MenuItem functionItem = menu.findItem(R.id.shelf_function);
                if (functionItem != null) {
                    functionItem.setVisible(true);
                }
            }
            optionMenu.populate(menu, false);
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed2 = true;

        purchaseManager2.setCurrentContentsInfo(null);
        networkConnection2.resumeSync();
        syncManager.onResume();

        bookshelfDb.changeObservable.registerObserver(this.bookshelfObserver);

        syncManager.addObserver(syncObserver, SyncConfig.SyncType.CONTENT);
        syncManager.addObserver(syncObserver, SyncConfig.SyncType.MAIN_SHELF);

        purchaseManager2.addObserver(contentsListObserver);
        purchaseManager2.addObserver(bookshelfUpdateObserver);
        purchaseManager2.addObserver(unusedObserver);

        // The progress sources are re-read from the managers because their observers were removed
        // while paused.
        if (isSyncing()) {
            showProgress(ProgressType.SYNC);
        } else {
            hideProgress(ProgressType.SYNC);
        }

        if(purchaseManager2.isContentsListUpdating()) {
            showProgress(ProgressType.CONTENT_UPDATA);
        } else {
            hideProgress(ProgressType.CONTENT_UPDATA);
        }

        if (resumed2) {
            ShelfConfig.showFirstAlertIfNeeded(this,
                                               databaseManager,accountManager,
                                               "ShelfActivity#FIRST_CONTACT_DATABASE_KEY");
        }
        updateCloudShelfButtons();
        boolean isSelectionMode = isInSelectionMode();
        // Titles are reloaded only in selection mode; cover cleanup then drops covers of books
        // that left the library meanwhile.
        startShelfGeneration(true, isSelectionMode, true);
        if (!isSelectionMode) {
            slideLayout.showScrollIndicator();
        }

        cleanUpDeletedCovers();

        // A content sync is requested only when ShelfState does not report loaded (updateSyncState
        // stores true there while an edit mode is active) and no periodic update, sync, list
        // update or authentication is running.
        if (!ShelfState.isLoaded() && !networkConnection2.periodicUpdate
        		&& !isSyncing() && !purchaseManager2.isContentsListUpdating()
        		&& (networkConnection2.authInProgress == false)) {
            syncManager.requestSync(SyncConfig.SyncType.CONTENT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The items inflated here are shown through the popup menu, which onPrepareOptionsMenu
        // fills from them.
        getMenuInflater().inflate(R.menu.shelf_menu, menu);
        return true;
    }

    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
        case R.id.shelf_toolbar_btn_listview:
        case R.id.shelf_toolbar_btn_gridview: {
            // Both tab buttons toggle. The pending start position is ignored if the shelf has a
            // stored one, and the shelf is then regenerated, reloading titles only in selection
            // mode.
            setPendingScrollPosition(0, 0);
            toggleListGridView();
            startShelfGeneration(true, isInSelectionMode(), true);
            break;
        }
        case R.id.top_btn_shelf_add:
            // Adding needs at least one picked book; the shelf list then opens in edit mode 1,
            // where onShelfListSelected merges the picked books into the chosen shelves.
            if (currentShelf.shelfBookInfoArray.newBookIds.size() == 0) {
                showErrorDialog(R.string.shelf_msg_no_selected);

                break;
            }
            updateSyncState(true);

            showShelfListView();
            shelfListView.setEditMode(1);
            break;
        case R.id.top_btn_shelf_delete:
            if (currentShelf.shelfBookInfoArray.newBookIds.size() == 0) {
                showErrorDialog(R.string.shelf_msg_no_selected);

                break;
            }

            // On the main shelf the contents themselves are deleted after confirmation; on other
            // shelves the picked ids are taken off that shelf's list and saved with updateBooks,
            // and the shelf is rebuilt in mode 0.
            if (ShelfUtils.getCurrentShelfId() == this.bookshelfDb.getAllShelfIndex()) {
                // メイン本棚から削除
                MGDialogManager.showTwinBtnAlertDialogWithCancel(
                        ShelfActivity.this,
                        getString(R.string.shelf_msg_main_shelf_book_delete_alert),
                        getString(R.string.reader_ok),
                        getString(R.string.reader_cancel),
                        true,
                        new MGDialogManager.TwinBtnAlertDlgListenerWithCancel() {
                            @Override
                            public void onResult(boolean isSelectedRight) {
                                if (isSelectedRight) {
                                    cleanUpShelf();
                                }
                            }

                            @Override
                            public void onCancel() {
                            }
                        }

                );
            } else {
                // 該当本棚から外す
                Bookshelf shelf = currentShelf;
                ShelfBookInfoArray books = shelf.shelfBookInfoArray;
                for (String bookId : books.newBookIds) {
                    books.bookIds.remove(bookId);
                }
                books.newBookIds.clear();
                shelf.updateBooks(shelf.shelfBookInfoArray.bookIds);
                setViewMode(0);
                regenerateShelf(ShelfUtils.getCurrentShelfId());
            }
            break;
        case R.id.offline_content_view_mode_list:
        case R.id.offline_content_view_mode_grid: {
            if (offlineGridViewOn) {
                gridModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                listModeButton.setBackgroundResource(R.drawable.offline_content_view_off);
                offlineGridViewOn = false;
            } else {
                gridModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                listModeButton.setBackgroundResource(R.drawable.offline_content_view_on);
                offlineGridViewOn = true;
            }

            /* 他の本棚で設定を反映するため設定を保存 */
            PublisPreferenceManager prefMgr = PublisPreferenceManager.getInstance();
            prefMgr.set(R.string.pref_offline_content_view_mode,offlineGridViewOn);

            slideLayout.setContentViewMode(offlineGridViewOn);

            int state = this.guideViewState;
            if (state == 2) {
                showGuideView();
                guideViewState = 1;
                PublisPreferenceManager.getInstance().set(R.string.pref_book_shelf_guide_view
                        , 1);
                PublisPreferenceManager.getInstance().save();
            } else if (offlineGridViewOn && state == 1) {
                showGuideView();
                guideViewState = 0;
                PublisPreferenceManager.getInstance().set(R.string.pref_book_shelf_guide_view
                        , 0);
                PublisPreferenceManager.getInstance().save();
            }

            // The rebuild sorts and searches the current books without reloading them, with the
            // last flag, processHidden, set.
            if (purchaseManager2.isUpdateSuspended()) {
                break;
            }
            shelfTask = new GenerateShelfTask() {
                @Override
                public void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    handler2.post(refreshRunnable);
                }
            };
            shelfTask.execute(false, false, true, true, true, true);
            break;
        }
        default:
            break;
    	}
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets both adapters release what they hold when the activity is destroyed.
        gridAdapter.reset();

        listAdapter.reset();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The popup is closed first, whichever item was chosen.
        toggleOptionMenu();

        switch(item.getItemId()) {
        case R.id.shelf_change:
            showShelfListView();
            break;
        case R.id.shelf_function:
            // The function and sort commands are refused while syncing and otherwise pause
            // syncing. Both menus are built on first use and kept, so their debug entries depend
            // on debuggable at that moment.
            if (checkBusyWithSync()) {
                break;
            }
            updateSyncState(true);

            if (functionMenuView == null) {
                functionMenuView = (MenuView) getLayoutInflater().inflate(R.layout.shelf_menu_view
                        , null);

                functionMenuView.setupList(new ArrayList<MenuData>(), new ShelfActivityFunctionMenuItemClickListener(ShelfActivity.this));

                Resources res = getResources();
                MenuData editItem = new MenuData(
                        res.getString(R.string.shelf_func_title_add_books),
                        res.getString(R.string.shelf_func_desc_add_books),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Mode 1 lets the user pick books to add to other shelves; the add
                                // button then opens the shelf list.
                                setViewMode(1);
                                setContentView(shelfRootView);
                            }
                        }
                );
                functionMenuView.adapter.items.add(editItem);
                editItem = new MenuData(
                        res.getString(R.string.shelf_func_title_delete_books),
                        res.getString(R.string.shelf_func_desc_delete_books),
                        new Runnable() {
                            @Override
                            public void run() {
                                setViewMode(2);
                                setContentView(shelfRootView);
                            }
                        }
                );
                functionMenuView.adapter.items.add(editItem);
                editItem = new MenuData(
                        res.getString(R.string.shelf_func_title_switch_view),
                        res.getString(R.string.shelf_func_desc_switch_view),
                        new Runnable() {
                            @Override
                            public void run() {
                                toggleListGridView();
                                setContentView(shelfRootView);
                            }
                        }
                );
                functionMenuView.adapter.items.add(editItem);
                // The debug entries added here only return to the shelf screen.
                if (debuggable == true) {
                    editItem = new MenuData(
                            res.getString(R.string.shelf_func_title_debug_set_store_list),
                            res.getString(R.string.shelf_func_desc_debug_set_store_list),
                            new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(shelfRootView);
                                }
                            }
                    );

                    functionMenuView.adapter.items.add(editItem);
                    editItem = new MenuData(
                            "【テスト】Syncファンクションテスト",
                            "Syncのメソッド周りのテストを実行します",
                            new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(shelfRootView);
                                }
                            }
                    );
                    functionMenuView.adapter.items.add(editItem);
                    editItem = new MenuData(
                            "【テスト】コンテンツ情報同期ファンクションテスト",
                            "コンテンツ情報のファンクションテストを実行します。Logcatwおご覧ください",
                            new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(shelfRootView);
                                }
                            }

                    );
                    functionMenuView.adapter.items.add(editItem);
                    editItem = new MenuData(
                            "【テスト】本棚を同期する",
                            "テスト向け機能です。2秒後に実行します。ログインしていない場合はエラーになります",
                            new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(shelfRootView);
                                }
                            }
                    );
                    functionMenuView.adapter.items.add(editItem);
                    editItem = new MenuData(
                            "【テスト】すべての本棚を同期する",
                            "テスト向け機能です。2秒後に実行します。ログインしている場合はエラーになります",
                            new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(shelfRootView);
                                }
                            }
                    );
                    functionMenuView.adapter.items.add(editItem);
                    editItem = new MenuData(
                            "【テスト】本棚同期間隔を変更する",
                            "実行ごとに10秒と5分を交互に切り替えます",
                            new Runnable() {
                                @Override
                                public void run() {
                                    setContentView(shelfRootView);
                                }
                            }
                    );
                    functionMenuView.adapter.items.add(editItem);
                }
            }

            setContentView(functionMenuView);
            break;
        case R.id.shelf_edit:
            if (checkBusyWithSync()) {
                break;
            }
            updateSyncState(true);

            // 編集メニュー処理
            showShelfListView();
            shelfListView.setEditMode(4);
            break;
        case R.id.shelf_sort:
            if (checkBusyWithSync()) {
                break;
            }
            updateSyncState(true);

            // 並び替えメニュー処理へ移行
            if (sortMenuView == null) {
                sortMenuView = (MenuView)getLayoutInflater().inflate(R.layout.shelf_menu_view, null);
                TextView title = (TextView)sortMenuView.findViewById(R.id.shelf_function_list_title);
                title.setText(R.string.shelf_top_btn_sort);
                sortMenuView.setupList(new ArrayList<MenuData>(), new ShelfActivitySortMenuItemClickListener(ShelfActivity.this));

                Resources res = getResources();

                MenuData sortItem = new MenuData(
                        res.getString(R.string.shelf_sort_title_read),
                        res.getString(R.string.shelf_sort_desc_read),
                        new Runnable() {
                            @Override
                            public void run() {
                                // The new order is set on currentShelf before refreshSort, whose
                                // task copies currentShelf when it starts.
                                currentShelf.sortType = Bookshelf.SortType.LAST_OPEN_DATE;
                                refreshSort();
                                setContentView(shelfRootView);
                                slideLayout.showScrollIndicator();
                            }
                        }
                );
                sortMenuView.addItem(Bookshelf.SortType.LAST_OPEN_DATE, sortItem);

                sortItem = new MenuData(
                        res.getString(R.string.shelf_sort_title_purchase),
                        res.getString(R.string.shelf_sort_desc_purchase),
                        new Runnable() {
                            @Override
                            public void run() {
                                currentShelf.sortType = Bookshelf.SortType.PURCHASED_DATE;
                                refreshSort();
                                setContentView(shelfRootView);
                                slideLayout.showScrollIndicator();
                            }
                        }
                );
                sortMenuView.addItem(Bookshelf.SortType.PURCHASED_DATE, sortItem);

                sortItem = new MenuData(
                        res.getString(R.string.shelf_sort_title_series),
                        res.getString(R.string.shelf_sort_desc_series),
                        new Runnable() {
                            @Override
                            public void run() {
                                currentShelf.sortType = Bookshelf.SortType.SERIES;
                                refreshSort();
                                setContentView(shelfRootView);
                                slideLayout.showScrollIndicator();
                            }
                        }
                );
                sortMenuView.addItem(Bookshelf.SortType.SERIES, sortItem);

                // Genre and free order are offered only in debuggable builds.
                if (debuggable) {
                    sortItem = new MenuData(
                            res.getString(R.string.shelf_sort_title_label_genre),
                            res.getString(R.string.shelf_sort_desc_label_genre),
                            new Runnable() {
                                @Override
                                public void run() {
                                    currentShelf.sortType = Bookshelf.SortType.GENRE;
                                    refreshSort();
                                    setContentView(shelfRootView);
                                    slideLayout.showScrollIndicator();
                                }
                            }
                    );
                    sortMenuView.addItem(Bookshelf.SortType.GENRE, sortItem);

                    sortItem = new MenuData(
                            res.getString(R.string.shelf_sort_title_free),
                            res.getString(R.string.shelf_sort_desc_free),
                            new Runnable() {
                                @Override
                                public void run() {
                                    currentShelf.sortType = Bookshelf.SortType.NONE;
                                    refreshSort();
                                    setContentView(shelfRootView);
                                    slideLayout.showScrollIndicator();
                                }
                            }
                    );
                    sortMenuView.addItem(Bookshelf.SortType.NONE, sortItem);
                }
            }
            // 現在の並び順にチェックを付ける
            MenuView sortMenu = sortMenuView;
            // Moves the check mark to the entry for the shelf's sort order. When that order has no
            // entry, for example GENRE in a non-debuggable build, the item is not in the adapter's
            // list, indexOf gives -1 and the previous mark stays.
            MenuData checkedData = sortMenu.itemActions.get(currentShelf.sortType);
            MenuListAdapter adapter = sortMenu.adapter;
            if (adapter.items.indexOf(checkedData) != -1) {
                MenuData previous = adapter.selectedItem;
                if (previous != null) {
                    previous.setChecked(false);
                }
                if (checkedData != null) {
                    checkedData.setChecked(true);
                }
                adapter.selectedItem = checkedData;
                adapter.notifyDataSetChanged();
            }
            setContentView(sortMenuView);
            break;
        default:
            break;

        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key unwinds in order: the popup menu, then screens other than the shelf view,
        // then an EACH_SERIES_SHELF back to its series shelf, then selection modes; in mode 0 the
        // default handling applies.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isOptionMenuShown()) {
                toggleOptionMenu();
                return true;
            }
            if (!shelfRootView.isShown()) {
                if (shelfListView != null && shelfListView.isShown()) {
                    // In edit mode 1 the user was picking target shelves, so back returns to the
                    // shelf with the book selection still active; modes 0 and 4 behave like
                    // choosing a shelf.
                    final int nowEditMode = shelfListView.adapter.editMode;
                    switch (nowEditMode) {
                    case 1:
                        shelfListView.setEditMode(0);
                        startShelfGeneration(true, true, true);
                        setContentView(shelfRootView);
                        return true;
                    case 0:
                    case 4: {
                        /* 本棚選択時とまったく同じ処理にする。 */
                        String title = loadCurrentShelf().title;
                        shelfNameText.setText(title);
                        regenerateShelf(ShelfUtils.getCurrentShelfId());
                        setContentView(shelfRootView);
                        updateSyncState(false);
                        return true;
                    }
                    default:
                        return super.onKeyDown(keyCode, event);
                    }
                }
                if ((editView != null) && editView.isShown()) {
                    setContentView(shelfListView);
                    return true;
                }
                // Other screens, such as the function or sort menu, return to the shelf in mode 0.
                setViewMode(0);
                regenerateShelf(ShelfUtils.getCurrentShelfId());
                setContentView(shelfRootView);
                return true;
            }
            if (ShelfState.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                setPendingScrollPosition(0, 0);
                // Shelf ids are positions, so the first SERIES_SHELF in the list is taken as the
                // parent; with none present an exception is thrown.
                ArrayList<Bookshelf> shelfList = bookshelfDb.getShelves();
                for (int i = 0; i < shelfList.size(); i++) {
                    if (shelfList.get(i).shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
                        selectShelf(i);
                        regenerateShelf(i);

                        updateSyncState(false);
                        return true;
                    }
                }
                throw new IllegalStateException("BookshelfDB: Series shelf dose not exist!!");
            }
            final int nowSelectionMode = listAdapter.selectionMode;
            // 選択（削除操作も同様）中の場合は機能メニューに戻る。
            if (nowSelectionMode == 1 || nowSelectionMode == 2) {
                // Mode 4 keeps the top buttons hidden and syncing paused while the function menu
                // is on screen.
                setViewMode(4);
                setContentView(functionMenuView);
                return true;
            }
            // Modes 3 and 4 go straight back to normal mode with the shelf rebuilt.
            if (nowSelectionMode == 3) {
                setViewMode(0);
                regenerateShelf(ShelfUtils.getCurrentShelfId());
                return true;
            }
            if (nowSelectionMode == 4) {
                setViewMode(0);
                regenerateShelf(ShelfUtils.getCurrentShelfId());
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key toggles the popup: an open one is closed, otherwise it opens on the plain
        // shelf screen outside selection and EACH_SERIES_SHELF, with the touch guard and the popup
        // raised above the shelf.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (isOptionMenuShown()) {
                toggleOptionMenu();
            } else if (shelfRootView.isShown() && !isInSelectionMode()
                    && ShelfState.shelfType != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
                if (!isOptionMenuShown()) {
                    popupAnimator.showNext();
                }
                touchGuardView.setVisibility(View.VISIBLE);
                touchGuardView.bringToFront();
                popupAnimator.bringToFront();
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Changes identical to the stored text are ignored. Otherwise the search is debounced
        // through message 2 and the placeholder shelf is shown meanwhile: typing "a" then "b" 50
        // ms apart sends two messages, the first is removed, and one search runs 100 ms after "b".
        String newSearchString = s.toString();
        if (!searchString.equals(newSearchString)) {
            searchString = newSearchString;

            slideLayout.setSearchString(newSearchString);
            handler2.removeMessages(2);
            handler2.sendMessageDelayed(
                    handler2.obtainMessage(2),
                    100L);

            refreshShelfView(emptyShelf);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List rows only; positions include the header row, so a tap on position 3 reads book 2.
        // On the series shelf it opens the EACH_SERIES_SHELF shelf with that title, in selection
        // it toggles the row's check icon, and during a search it presses the row's read button;
        // otherwise the tap does nothing here.
        this.saveScrollPosition();
        if (ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            int index = position - listView.getHeaderViewsCount();
            openSeriesShelf(currentShelf.getBookInfo(index, searchString.length() > 0).title);
        } else if (listAdapter.isSelectionMode()) {
            view.findViewById(R.id.shelf_check_icon).performClick();
        } else if (searchString.length() > 0) {
            view.findViewById(R.id.shelf_read_button).performClick();
        }
    }

    @Override
    public void onCoverClick(String docid) {
        this.saveScrollPosition();
        // Cover taps on the series shelf open the shelf for that book's title; elsewhere they go
        // through startDownloadContent.
        if (ShelfState.shelfType == Bookshelf.ShelfType.SERIES_SHELF) {
            String seriesTitle = BookshelfDB.getContentsTitle(docid);
            openSeriesShelf(seriesTitle);
        } else {
            startDownloadContent(docid);
        }

    }

    @Override
    public void onReadButtonClick(String docid) {
        this.saveScrollPosition();
        startDownloadContent(docid);
    }

    public final void showErrorDialog(int messageId) {
        // Falls back to the text "Error" when the resource id is unknown; the dialog is registered
        // with MGDialogManager.
        String msg = "Error";
        try {
            msg = getResources().getString(messageId);
        } catch (Resources.NotFoundException e) {
            // do nothing
        }

        AlertDialog dlg = new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.shelf_dialog_close, null).show();
        MGDialogManager.trackDialog(dlg, this);
    }

    /**
     * Rebuilds a shelf off the main thread on a copy of currentShelf made in onPreExecute, so the
     * displayed shelf is untouched until onPostExecute installs the result. stage tells handler2's
     * search message how far it got: 0 reloading, 1 sorting, 2 searching.
     */
    public class GenerateShelfTask extends AsyncTask<Boolean, Integer, Void> {

        public volatile int stage = -1;

        public volatile Bookshelf generatedShelf;

        @Override
        public void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);
            generatedShelf = new Bookshelf(currentShelf);
        }

        @Override
        public Void doInBackground(Boolean... params) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            // The six flags are positional: reload, reload titles, sort, search, notify and
            // process hidden; with fewer, nothing is rebuilt and onPostExecute installs the
            // unchanged copy.
            if (params.length < 6) {
                return null;
            }
            boolean updateList = params[0];
            boolean updateTitle = params[1];
            boolean updateSort = params[2];
            boolean doSearch = params[3];
            boolean notifyEvent = params[4];
            boolean processHidden = params[5];

            if (isCancelled()) {
                return null;
            }
            // The class-level lock makes tasks of this type rebuild one at a time, so two of them
            // do not reload books and caches at once; cancellation is checked between stages.
            synchronized (GenerateShelfTask.class) {
                if (updateList) {
                    stage = 0;

                    generatedShelf.reloadBooks(updateTitle);
                    bookshelfDb.reloadCaches();
                }

                if (isCancelled()) {
                    return null;
                }

                if (updateSort) {
                    stage = 1;
                    generatedShelf.sortBooks();
                }

                if (isCancelled()) {
                    return null;
                }

                if (doSearch) {
                    stage = 2;
                    // searchString is read here rather than when the task was created, which is
                    // why handler2 lets a task below stage 2 handle newer text.
                    generatedShelf.searchBooks(searchString, this);
                }

            }
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            // A cancelled task gets onCancelled instead of this method, so its result is dropped
            // and the shown shelf stays as it was.
            hideProgress(ProgressType.GENERATE_LIST);
            currentShelf.shelfBookInfoArray = generatedShelf.shelfBookInfoArray;

            refreshShelfView(currentShelf);
        }

        @Override
        public void onCancelled() {
        }
    }

    /**
     * Gives the visible adapter the shelf to show and redraws it; the hidden view is untouched.
     * Hidden items and search mode are switched on only for a real shelf with search text.
     */
    public final void refreshShelfView(Bookshelf shelf) {

        if (gridView.getVisibility() == View.VISIBLE) {
            gridView.releaseResources();
            gridAdapter.includeHidden = !shelf.equals(emptyShelf) && searchString.length() > 0;
            BookGridAdapter adapter = gridAdapter;
            adapter.bookshelf = shelf;
            int width = ((WindowManager) adapter.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();
            int height = ((WindowManager) adapter.context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getHeight();
            Resources resources = adapter.context.getResources();
            ShelfConfig.CoverParams params = ShelfConfig.getCoverParams(adapter.context);
            int shadowSize = resources.getDimensionPixelSize(R.dimen.cover_shadow_size);
            int marginLeft = resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_left);
            adapter.coverHeight = params.height;
            adapter.coverWidth = params.width;
            adapter.margin = params.spacing;
            adapter.targetHeight = resources.getDimensionPixelSize(R.dimen.shelf_cover_grid_margin_top)
                    + (int) (adapter.coverHeight + shadowSize);
            adapter.targetWidth = (int) (shadowSize * 2 + adapter.coverWidth + marginLeft);
            adapter.lineHeight = ShelfUtils.getCoverGridHeight(adapter.context, params.height, params.heightDiff);
            // Needs room for at least one column, as columnCount is a divisor. Example: width 720,
            // marginLeft 10 and targetWidth 170 give 4 columns; 10 books make 2 full rows, a
            // 1280-pixel screen with lineHeight 300 needs ceil(4.27) = 5 rows, so rowCount is 5
            // and the remainder of 2 books adds one, for 6 rows.
            int columnCount = (int) ((width - marginLeft) / adapter.targetWidth);
            int bookCount = adapter.bookshelf.getBookCount();
            float screenHeight = height;
            // 画面を埋めるだけの行数は確保する
            int rowCount = Math.max(bookCount / columnCount, (int) Math.ceil(screenHeight / adapter.lineHeight));
            adapter.itemCount = rowCount + (bookCount % columnCount != 0 ? 1 : 0);
            // 一画面に並ぶ表紙の数からキャッシュの大きさを決める
            int visibleCount = (int) (screenHeight / adapter.lineHeight * columnCount);
            adapter.coverLoadManager.maxRequests = visibleCount * 2;
            adapter.coverCache.maxSize = visibleCount * 3;
            // The loading image is decoded at twice the larger cover side, then scaled to the
            // cover size and kept as the default cover.
            int loadingSize = (int) (adapter.coverHeight > adapter.coverWidth ? adapter.coverHeight * 2 : adapter.coverWidth * 2);
            Context context = adapter.context;
            Bitmap loading = BitmapUtils.decodeStreamWithMaxSize(
                    context.getResources().openRawResource(R.drawable.loading),
                    context.getResources().openRawResource(R.drawable.loading), loadingSize);
            adapter.defaultCover = BitmapUtils.scaleBitmap(BitmapUtils.ScaleType.SCALE_MATCH, loading,
                    (int) adapter.coverWidth, (int) adapter.coverHeight, true);
            gridView.resumeDrawing();
            gridAdapter.notifyDataSetChanged();
        } else if (listView.getVisibility() == View.VISIBLE) {
            listView.releaseResources();
            boolean processHidden = true;
            if (shelf.equals(emptyShelf) || searchString.length() <= 0) {
                processHidden = false;
            }
            listAdapter.searchMode = processHidden;
            listAdapter.bookshelf = shelf;
            listView.resumeDrawing();
            listAdapter.notifyDataSetChanged();
        }

        updateShelfTypes();
    }

    public final void startShelfGeneration(boolean updateList, boolean updateTitle, boolean notifyEvent) {
        // Shows the placeholder with the current shelf's type at once and restores the scroll
        // position; unless updates are suspended, it then snapshots the current shelf into
        // pendingShelf for later change checks and starts a task that sorts and searches,
        // reloading as requested.
        Bookshelf shelf = emptyShelf;
        // emptyShelf is shared, so its type changes with each call.
        shelf.shelfType = currentShelf.shelfType;
        refreshShelfView(shelf);
        restoreScrollPosition();
        if (purchaseManager2.isUpdateSuspended()) {
            return;
        }
        pendingShelf = new Bookshelf(currentShelf);
        pendingShelf.reloadBooks(true);
        cancelShelfTask();
        cancelChangedShelfTask();
        shelfTask = new GenerateShelfTask() {
            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                handler2.post(refreshRunnable);
            }
        };
        // Sort and search are fixed to true and processHidden to false.
        shelfTask.execute(updateList, updateTitle, true, true, notifyEvent, false);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Passes touches to the slide layout for shelf swiping only on the plain shelf screen,
        // outside selection, with neither view scrolling and no slide in progress; the event is
        // still dispatched normally afterwards.
        if (shelfRootView.isShown()
                && (!isInSelectionMode())
                && (!gridView.isScrolling())
                && (!listView.isScrolling())) {
            if (!slideLayout.isSliding) {
                slideLayout.slide(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    // Called from PseudoSlideLayout
    @Override
    public void onSlideSettled(float v) {
        // onSlideStart already made the target shelf current, so the rebuild uses the current id.
        regenerateShelf(ShelfUtils.getCurrentShelfId());
    }

    // called from PseudoSlideLayout
    @Override
    public void onSlideStart(float distance) {
        // A positive distance moves to the previous shelf and anything else to the next; the new
        // shelf becomes current as the slide begins.
        if (distance > 0.0f) {
            selectShelf(getAdjacentShelfId(-1));
        } else {
            selectShelf(getAdjacentShelfId(1));
        }
    }

    /**
     * Steps through shelves with wrap-around inside one range: EACH_SERIES_SHELF shelves occupy
     * the ids after countShelvesBeforeEachSeries, other shelves the ids from 0 to that count minus
     * one. Example: 5 shelves before the series ones, current 4 and direction 1 give 5, wrapped to
     * 0; current 0 and direction -1 give -1, turned into 5 + (-1) = 4.
     */
    public final int getAdjacentShelfId(int direction) {
        int shelfMax;
        int shelfIdOffset;
        if (ShelfState.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            shelfMax = bookshelfDb.countEachSeriesShelves();
            shelfIdOffset = bookshelfDb.countShelvesBeforeEachSeries();
        } else {
            shelfMax = bookshelfDb.countShelvesBeforeEachSeries();
            shelfIdOffset = 0;
        }

        // shelfMax is a divisor here, so the range must hold at least one shelf; Java's remainder
        // keeps the sign, so -1 % 5 is -1.
        int step = direction % shelfMax;
        int shelfId = ShelfUtils.getCurrentShelfId() - shelfIdOffset + step;
        if (shelfId < 0) {
            shelfId = shelfMax + step;
        } else if (shelfId >= shelfMax) {
            shelfId -= shelfMax;
        }
        // Example with EACH_SERIES_SHELF: offset 5, three such shelves, current id 7 and direction
        // 1 give local 3, wrapped to 0, then id 5.
        shelfId += shelfIdOffset;

        return shelfId;
    }

    /**
     * Tells the slide layout the types of the shelves on either side of the current one; a null
     * entry falls back to NONE.
     */
    public final void updateShelfTypes() {
        Bookshelf.ShelfType unknownShelfType = Bookshelf.ShelfType.NONE;
        int shelfId = getAdjacentShelfId(-1);
        Bookshelf shelf = bookshelfDb.getShelves().get(shelfId);
        Bookshelf.ShelfType shelfType = shelf != null ? shelf.shelfType : unknownShelfType;
        slideLayout.setLeftShelfType(shelfType);

        shelfId = getAdjacentShelfId(1);
        shelf = bookshelfDb.getShelves().get(shelfId);
        shelfType = shelf != null ? shelf.shelfType : unknownShelfType;
        slideLayout.setRightShelfType(shelfType);
    }

    /**
     * Makes the stored shelf with that id current and rebuilds it without reloading titles; an
     * unknown id is logged and leaves the screen as it is. The title text is set by selectShelf,
     * not here.
     */
    public final void regenerateShelf(int shelfId) {
        Bookshelf shelf = bookshelfDb.getShelfAt(shelfId);
        if (shelf == null) {
            Log.e("PUBLIS", "ShelfActivity:generateShelf() there is no bookshelf with id = "+shelfId);
            return;
        }

        currentShelf = shelf;

        startShelfGeneration(true, false, true);
    }

    /**
     * Picks the off or on images by whether guideViewState is 2. With the grid visible the images
     * are placed at listModeButton's position, otherwise at gridModeButton's.
     */
    public final void showGuideView() {
        final RelativeLayout guideViewLayout = (RelativeLayout) findViewById(R.id.show_content_mode_guide_layout);
        final View grayView = findViewById(R.id.guide_gray_view);
        ImageView contentViewModeImage = (ImageView) findViewById(R.id.offline_content_view_mode);
        ImageView guiteMessageImage = (ImageView) findViewById(R.id.guide_content_view);
        if (this.guideViewState == 2) {
            contentViewModeImage.setImageResource(R.drawable.offline_content_view_off);
            guiteMessageImage.setImageResource(R.drawable.book_shef_guide_view_off);
        } else {
            contentViewModeImage.setImageResource(R.drawable.offline_content_view_on);
            guiteMessageImage.setImageResource(R.drawable.book_shef_guide_view_on);
        }
        float buttonX;
        float buttonY;
        if (gridView.getVisibility() == View.VISIBLE) {
            buttonX = listModeButton.getX();
            buttonY = listModeButton.getY();
        } else {
            buttonX = gridModeButton.getX();
            buttonY = gridModeButton.getY();
        }
        // The message image's right edge lines up with the icon's and it sits just below it: a
        // 400-wide message, an 80-wide, 80-high icon and a button at (600, 100) put the message at
        // (280, 180).
        float widthOffset = guiteMessageImage.getDrawable().getIntrinsicWidth() - contentViewModeImage.getDrawable().getIntrinsicWidth();
        float heightOfset = contentViewModeImage.getDrawable().getIntrinsicHeight();
        contentViewModeImage.setX(buttonX);
        contentViewModeImage.setY(buttonY);
        guiteMessageImage.setX(buttonX - widthOffset);
        guiteMessageImage.setY(buttonY + heightOfset);
        guideViewLayout.setVisibility(View.VISIBLE);
        grayView.setVisibility(View.VISIBLE);
        grayView.setFocusable(true);
        // A touch-down on the gray overlay closes the guide; touches are consumed so they do not
        // reach the shelf.
        grayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                    grayView.setVisibility(View.GONE);
                    guideViewLayout.setVisibility(View.GONE);
                }
                return true;
            }
        });

    }

    /**
     * Opens the first EACH_SERIES_SHELF shelf whose title matches, rebuilds it, resumes syncing
     * and shows the shelf screen; without a match nothing happens.
     */
    public final void openSeriesShelf(String title) {
        ArrayList<Bookshelf> shelves = bookshelfDb.getShelves();

        int n = shelves.size();
        for (int i = 0; i < n; i++) {
            Bookshelf shelf = shelves.get(i);
            if (shelf != null && shelf.shelfType == Bookshelf.ShelfType.EACH_SERIES_SHELF &&
                    shelf.title.equals(title)) {
                selectShelf(i);
                regenerateShelf(i);

                updateSyncState(false);
                setContentView(shelfRootView);
                // Set after selectShelf, this replaces its header-padding offset with 0, unless
                // the shelf has a stored position.
                setPendingScrollPosition(0, 0);
                return;
            }
        }

    }

    @Override
    public void closeActivity() {
        // On the plain shelf screen only shelf 0 is selected; from other screens or modes the
        // shelf list edit mode and the view mode are reset first and the shelf screen is shown
        // again.
        if (!isInSelectionMode() && shelfRootView.isShown()
                && ShelfState.shelfType != Bookshelf.ShelfType.EACH_SERIES_SHELF) {
            selectShelf(0);
        } else {
            if (this.shelfListView != null) {
                this.shelfListView.setEditMode(0);
            }
            setViewMode(0);
            selectShelf(0);
            setContentView(shelfRootView);
        }
    }

    /**
     * 同期とダウンロードで操作ブロックが必要な処理の共通チェック
     */
    public final boolean checkBusyWithSync() {
        // Returns true and shows a long toast while a sync, a contents-list update or an
        // authentication is running; callers then abandon the action.
        boolean shouldWait = false;

        if (isSyncing() || purchaseManager2.isContentsListUpdating()
                || (networkConnection2.authInProgress == true)) {
            shouldWait = true;
        }

        if(shouldWait) {
            Toast.makeText(ShelfActivity.this, R.string.shelf_sync_msg_wait, Toast.LENGTH_LONG).show();
            return true;
        }

        return false;
    }

    /**
     * Clears the source's flag. If the getAllShelf shelf holds books the bar is hidden at once;
     * for an empty library it stays until no source is running. Example: with a sync and a list
     * generation both running, hiding SYNC keeps the bar until GENERATE_LIST is hidden as well.
     */
    public final void hideProgress(ProgressType type) {
        switch(type) {
        case CONTENT_UPDATA:
            contentUpdateRunning = false;
            break;
        case SYNC:
            syncRunning = false;
            break;
        case GENERATE_LIST:
            generateListRunning = false;
            break;
        }

        if (!bookshelfDb.getAllShelf().loadBooks().isEmpty()) {
            if(progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if(!contentUpdateRunning && !generateListRunning && !syncRunning) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    public final void cancelShelfTask() {
        if (shelfTask != null) {
            // cancel(true) may interrupt the background thread; the field is cleared so later
            // checks see no task.
            shelfTask.cancel(true);
            shelfTask = null;
        }
    }

    public final void cancelChangedShelfTask() {
        if (changedShelfTask != null) {
            changedShelfTask.cancel(true);

            changedShelfTask = null;
        }
    }

    public final void hideKeyboard(View view) {
        // A null view is ignored; the keyboard is hidden for the view's window.
        if (view == null) {
            return;
        }
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Re-sorts and re-filters the current books without reloading them, replacing a running
     * generation or change check.
     */
    private void refreshSort() {
        cancelShelfTask();
        cancelChangedShelfTask();
        shelfTask = new GenerateShelfTask() {
            @Override
            public void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                handler2.post(refreshRunnable);
            }
        };
        shelfTask.execute(false, false, true, true, false, false);
    }

    /**
     * Checks in the background whether the shelf with shelfId differs from the pendingShelf
     * snapshot; if it does, onPostExecute triggers a full rebuild, otherwise it only updates the
     * title and category.
     */
    public class GenerateShelfWhenShelfChangedTask extends AsyncTask<Void, Void, Boolean> {

        public final int shelfId;
        public volatile Bookshelf newShelf;
        public volatile Bookshelf oldShelf;

        public GenerateShelfWhenShelfChangedTask(int shelfId) {
            this.shelfId = shelfId;
        }

        @Override
        public Boolean doInBackground(Void... voids) {
            return computeShelfChange();
        }

        /**
         * Returns true when either shelf is missing, when uuid, shelf type or sort order differ,
         * when the sorted book lists differ in length or order, or when a read status flag
         * differs; null when cancelled. Example: old [a, b, c] and new [a, c, b] differ at index 1
         * and give true.
         */
        public Boolean computeShelfChange() {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

            newShelf = bookshelfDb.getShelfAt(shelfId);

            if (newShelf == null || oldShelf == null) {
                return true;
            }

            if (!newShelf.getUuid().equals(oldShelf.getUuid()) ||
                    newShelf.shelfType != oldShelf.shelfType ||
                    newShelf.sortType != oldShelf.sortType) {

                return true;
            }

            // Both shelves are sorted first so books are compared position by position in the same
            // order.
            oldShelf.sortBooks();
            ArrayList<String> oldBooks = oldShelf.getBookIds();
            ArrayList oldStatuses = ShelfUtils.getReadStatusFlagsList(oldBooks, oldShelf);
            if (isCancelled()) {
                return null;
            }

            newShelf.reloadBooks(true);
            bookshelfDb.reloadCaches();
            newShelf.sortBooks();
            ArrayList<String> newBooks = newShelf.getBookIds();
            ArrayList newStatuses = ShelfUtils.getReadStatusFlagsList(oldBooks, newShelf);
            if (isCancelled()) {
                return null;
            }

            if (oldBooks.size() != newBooks.size()) {
                return true;
            }

            for (int i = 0; i < newBooks.size(); ++i) {
                if (!oldBooks.get(i).equals(newBooks.get(i))) {
                    return true;
                }
                if (oldStatuses.get(i) != newStatuses.get(i)) {
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPreExecute() {
            showProgress(ProgressType.GENERATE_LIST);

            if (pendingShelf != null) {
                // The snapshot is copied on the main thread before the background work starts, so
                // a later startShelfGeneration replacing pendingShelf does not affect this
                // comparison.
                oldShelf = new Bookshelf(pendingShelf);
            }
        }

        @Override
        public void onPostExecute(Boolean result) {
            hideProgress(ProgressType.GENERATE_LIST);

            // A false result means both shelves were found, since a missing one gives true, so
            // newShelf and oldShelf are set in the else branch. Cancelled tasks do not reach this
            // method, so a null result is not unboxed.
            if (result) {
                selectShelf(shelfId);
                startShelfGeneration(true, true, true);
            } else {
                // 本棚リスト上でタイトルを変更中だと本棚タイトルが変更されないので対処。
                if (!newShelf.title.equals(oldShelf.title)) {
                    currentShelf.title = newShelf.title;
                    String title = currentShelf.title;
                    ShelfState.shelfType = currentShelf.shelfType;
                    shelfNameText.setText(title);
                }

                // The category follows the database even when the title is unchanged.
                currentShelf.category = newShelf.category;
            }
        }

        @Override
        public void onCancelled() {
        }
    }

    public final boolean isInSelectionMode() {
        // setViewMode puts both adapters in the same mode, so the list adapter's mode stands for
        // both views.
        return listAdapter.isSelectionMode();
    }

    public final boolean isSyncing() {
        // Counts as syncing when any of the four sync types is running.
        return (syncManager.isSyncing(
                SyncConfig.SyncType.CONTENT)
                || syncManager.isSyncing(
                        SyncConfig.SyncType.MAIN_SHELF)
                || syncManager.isSyncing(
                        SyncConfig.SyncType.CONTENTSLIST_USER_DEPEND)
                || syncManager.isSyncing(
                        SyncConfig.SyncType.CONTENTSLIST_CONTENTS_LIST_ITEM)
                );
    }

    @Override
    public void setContentView(View view) {
        // Returning to the shelf screen refreshes the cloud-shelf buttons and shows the scroll
        // indicator outside selection. During onCreate the root is installed before shelfRootView
        // is assigned, so neither branch runs on that first call.
        super.setContentView(view);

        if (shelfRootView == view) {
            updateCloudShelfButtons();
        }

        if (shelfRootView != null && shelfRootView.equals(view)) {
            if (slideLayout != null && !isInSelectionMode()) {
                slideLayout.showScrollIndicator();
            }
        }
    }

    public final boolean isOptionMenuShown() {
        // The popup counts as open when the animator shows the child with id
        // popup_option_menu_area.
        return popupAnimator.getCurrentView().getId() == R.id.popup_option_menu_area;
    }
}
