/*
 * Loads each page's encrypted JSON layer file, turns it into MGLayerItem records (event type,
 * action code, hit area, positional parameters) and runs the matching action when a tap or an
 * on-load event arrives. loadPage clears the current layers and starts a loader thread, and
 * handler adopts its result on the main looper only if that page is still the loaded one. Parsing
 * goes through a static registry of LayerParser objects, each mapping one JSON action name to an
 * integer action code. A separate path spots an end-of-content layout (contentto, webto, webto,
 * tweet) to fill end-function and questionnaire dialog info, and prepareNextContent resolves the
 * next content in a background task while volatile flags let dispatch wait for it.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.R;
import com.talbeza.android.sh_hanadan.common.ContentsInfo;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;
import com.talbeza.android.sh_hanadan.viewer.common.EndFunction;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerConfig;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Page state here is changed by loadPage, handler and dispatchLayerEvent, while loaderCount and
 * the next-content fields are also written from loader threads and task callbacks, which is why
 * those fields are volatile.
 */
public class MGLayerView {
    public final MGViewerActivity activity;
    public final MGPurchaseContentsManager purchaseManager;

    /**
     * Set true only when handler receives a non-empty item list, and cleared by clearLayers;
     * onTapEvent and dispatchLayerEvent do nothing while it is false.
     */
    public boolean layerEnabled;
    /**
     * The constructor replaces the null with an empty list, so clearLayers and dispatchLayerEvent
     * can always iterate it; on a successful load handler swaps in the loader's own list.
     */
    public ArrayList<MGLayerItem> layerItems = null;
    /**
     * Page most recently requested by loadPage, or -1 before the first request; handler drops any
     * loader result whose page differs, and stopSound passes it to the sound handler as the
     * pending position.
     */
    public int loadedPage = -1;
    /**
     * Display mode captured at the last loadPage; firstLoadDone is reset only if the page changed
     * while this mode stayed the same.
     */
    public int displayMode = -1;
    /**
     * Index into layerItems of the on-load item most recently selected by dispatchLayerEvent, or
     * -1 for none; completeAction clears it once the matching action reports completion.
     */
    public int selectedItemIndex = -1;
    /**
     * Stays false while on-load dispatches are still consuming on-load items; it becomes true only
     * when an on-load dispatch runs through without returning early. Until then tap items never
     * match, and the first on-load dispatch runs the questionnaire and end-function checks.
     */
    public boolean firstLoadDone = false;
    /**
     * Only reset here, by clearLayers, whenever the layers are cleared.
     */
    public volatile boolean layerProcessing = false;
    /**
     * Set once the native layer view has been woken up after the page was shown.
     */
    public boolean awake = false;
    /**
     * Count of loader threads that have been started and not yet finished; changed under this
     * object's monitor, and waitForLoaders spins until it reaches zero.
     */
    public volatile int loaderCount = 0;
    /**
     * Written by the prepareNextContent callback; handleEndFunction copies it into the dialog
     * target whenever it is non-null.
     */
    public volatile String nextContentPath = null;
    /**
     * False while prepareNextContent's task is in flight; handleEndFunction will not show the
     * dialog until it turns true.
     */
    public volatile boolean nextContentReady = false;
    /**
     * Records that an end-function dialog was requested before the next content was resolved, so
     * the task callback can replay handleEndFunction once it is.
     */
    public volatile boolean endFunctionPending = false;
    /**
     * The task started by prepareNextContent; its own result callback sets this back to null.
     */
    public volatile CheckAndPrepareNextContentTask nextContentTask = null;
    /**
     * Page number captured by saveCurrentPage, compared by isAtSavedPage; -1 until first saved.
     */
    public int savedPage = -1;

    /**
     * Expected action codes of an end-function layer set, in order: the codes set by contentParser
     * (13), webtoParser (9) twice and tweetParser (12). Its length of four is what
     * collectEndFunctionInfo pads or trims to, and its last three form the questionnaire triple
     * checked by isEndFunctionActions.
     */
    public static final int[] REQUIRED_ACTION_TYPES = new int[]{
            13,
            9,
            9,
            12
    };

    /**
     * レイヤ項目
     */
    public static class MGLayerItem {
        /**
         * Set by parseLayerItemsInto: 1 click, 2 double_tap, 3 long_tap, 4 onload, 5 delegate.
         */
        public int event_type;
        /**
         * Action code written by the LayerParser that accepted the item; dispatchLayerEvent
         * branches on it.
         */
        public int action;
        /**
         * Positional string arguments whose meaning depends on action; each parser notes the index
         * it fills, and dispatch reads them back by the same index.
         */
        public ArrayList<String> str_params;
        /**
         * Positional integer arguments; for video items the list may or may not begin with four
         * position values, so dispatch reads some values from the end.
         */
        public ArrayList<Integer> int_params;
        /**
         * Page whose layer file produced the item; tap dispatch requires it to equal the page
         * under the touch point.
         */
        public int event_page;
        /**
         * Hit rectangle in native coordinates, tested inclusively on all edges; all four stay zero
         * when the JSON has no area_x.
         */
        public int area_x;
        public int area_y;
        public int area_w;
        public int area_h;
        /**
         * Set true when parsed and cleared when the item is dispatched or consumed by the
         * end-function or questionnaire checks; only on-load matching looks at it.
         */
        public boolean enable;
    }

    /**
     * MGLayerViewコンストラクタ
     * @param context コンテキスト
     */
    public MGLayerView(Context context, MGPurchaseContentsManager purchaseManager) {
        // The context must be an MGViewerActivity, otherwise this cast throws ClassCastException
        // during construction.
        activity = (MGViewerActivity) context;

        //レイヤ初期化
        layerEnabled = false;
        layerItems = new ArrayList<>();
        this.purchaseManager = purchaseManager;
    }

    /**
     * イベントエリア用Loaderスレッドクラス
     */
    public class MGLayerLoader extends Thread {
        /**
         * Each loader fills its own loadedItems list, so a loader for an outdated page never
         * touches the live layerItems; handler adopts the list only if the page still matches.
         */
        public int page;
        public ArrayList<MGLayerItem> loadedItems;

        public MGLayerLoader(int pg) {
            loadedItems = new ArrayList<>();
            page = pg;
            // Minimum priority keeps file reading, decryption and JSON parsing from competing with
            // higher-priority threads.
            setPriority(Thread.MIN_PRIORITY);
        }

        /**
         * A missing or invalid file returns quietly with no items, so a page without layers does
         * not show the error dialog; only I/O and JSON failures reach run(). Items are appended,
         * so several calls pile into the same loadedItems. On-load items with non-media actions
         * are kept only when the page is the logical head or tail page for the current display
         * mode.
         */
        public final void loadLayerPage(int pg) throws IOException, JSONException {
            byte[] buf;
            String filePath = activity.purchaseContentsManager.getPageFilePath(pg, 5);
            if (!activity.fileManager.exists(filePath)) {
                return;
            }

            if (!activity.isValidContentFile(filePath)) {
                return;
            }

            //データ読み込み
            buf = activity.fileManager.readFile(filePath);

            // Layer files are stored encrypted, and parsing needs the decrypted JSON text.
            buf = MGNativeManager.decryptSingleContent(buf);

            parseLayerItemsInto(buf, pg, loadedItems, activity.pageManager.isLogicalTailPage(pg, activity.glView.nativeGetDisplayMode())
                    || activity.pageManager.isLogicalHeadPage(pg, activity.glView.nativeGetDisplayMode()));
        }

        @Override
        public void run() {
            // The thread name carries the page number, e.g. "MGLayerItemLoader - 7", so loaders
            // can be told apart in thread dumps.
            setName(PathUtils2.newBuilder("MGLayerItemLoader - ").append(page).toString());

            //１ページ先読み
            try {
                // While the viewer is before the logical tail page, the following page is read
                // first, so loadedItems holds page+1 items ahead of the page's own; each item
                // keeps its own event_page, which tap dispatch checks.
                if (MGNativeManager.nativeGetCurrentPage() < activity.pageManager.getLogicalTailPage()) {
                    //次ページ
                    loadLayerPage(page + 1);
                }
                //読み込み対象
                loadLayerPage(page);

                // Removing any undelivered completion first means only the newest loader's result
                // waits in the queue; handler's page check covers results already delivered.
                handler.removeMessages(0);
                handler.sendMessage(handler.obtainMessage(0, this));
            } catch(Exception e) {
                e.printStackTrace();
                handler.removeMessages(1);
                handler.sendMessage(handler.obtainMessage(1, this));
            }
            // Placed after the try/catch so the count drops on both the success and the failure
            // path.
            synchronized (MGLayerView.this) {
                loaderCount--;
            }
        }
    }

    /**
     * Created without an explicit Looper, so it binds to the looper of the thread constructing
     * this object, and handleMessage swaps layerItems on that thread.
     */
    public final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MGLayerLoader loader = (MGLayerLoader) msg.obj;
            // Drops stale results: after loadPage(3) then loadPage(4), the loader for page 3
            // reports with loadedPage already 4 and is ignored, as is any result arriving while
            // the activity finishes.
            if (loadedPage != loader.page || activity.isFinishing()) {
                return;
            }
            switch (msg.what) {
                case 0: //読み込み完了
                    // Adopts the loader's list itself rather than a copy, so later clearLayers
                    // calls empty that same list.
                    layerItems = loader.loadedItems;
                    // Items go to the native layer view only when there are some; the page is
                    // reloaded only if the native call reports success.
                    if (layerItems.size() > 0) {
                        layerEnabled = true;
                        selectedItemIndex = -1;
                        //レイヤ項目セット
                        if (MGNativeManager.nativeLayerViewSetLayerItems(layerItems.toArray(), loader.page)) {
                            //設定成功時
                            activity.glView.glHandler.requestLoadPage(0, false);
                        }
                    } else {
                        //レイヤが無い場合は音声停止
                        stopSound();
                    }
                    break;
                case 1: //読み込みエラー
                {
                    // Non-cancellable error dialog with a single OK button; it is registered with
                    // MGDialogManager before showing. Layers stay disabled because loadPage
                    // already cleared them.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(R.string.MGV_DLG_MSG_ERRORCONTENTS)
                            .setPositiveButton(android.R.string.ok, null);
                    builder.setCancelable(false);
                    AlertDialog dialog = builder.create();
                    MGDialogManager.applyKeyListener(dialog);
                    MGDialogManager.trackDialog(dialog, activity);
                    dialog.show();
                    selectedItemIndex = -1;
                    break;
                }
                default:
                    break;
            }
        }
    };

    public final void doLog() {
    }

    /**
     * matchesName picks the parser for a JSON action name, getActionType lets the on-load filter
     * run before parsing, and parseParams sets action and appends positional params, returning
     * false to reject the item. A JSONException from a missing required key is not caught per item
     * and aborts the whole file.
     */
    public interface LayerParser {
        boolean matchesName(String actionName);
        int getActionType();
        boolean parseParams(JSONObject params,
                            int eventPage,
                            MGLayerItem layerItem) throws JSONException;
    }

    // 動画・音声系のアクションかどうか
    public static boolean isMediaAction(int actionType) {
        // These codes belong to inline_video, video, sound and bgm; they decide which on-load
        // items survive parsing on any page and which on-load items dispatch will actually run.
        if (5 == actionType ||
                4 == actionType ||
                7 == actionType ||
                6 == actionType) {

            return true;
        }
        return false;
    }

    /**
     * A four-item list must start with contentto and then has its last three checked; a list of
     * any other size goes straight to isEndFunctionActions. For example [13,9,9,12] checks
     * [9,9,12] and passes, [12,9,9,12] fails at once, and a list shorter than three makes
     * isEndFunctionActions throw IndexOutOfBoundsException.
     */
    public static boolean isEndFunctionLayers(ArrayList<MGLayerItem> items) {
        if (items.size() == REQUIRED_ACTION_TYPES.length && items.get(0).action != 13) {
            return false;
        }
        ArrayList<MGLayerItem> actionItems = new ArrayList<>();
        if (items.size() == REQUIRED_ACTION_TYPES.length) {
            actionItems.addAll(
                    items.subList(1, REQUIRED_ACTION_TYPES.length));
        } else {
            actionItems.addAll(items);
        }
        return isEndFunctionActions(actionItems);
    }

    /**
     * Only the first three items are examined and later ones are ignored; callers must pass at
     * least three or get() throws.
     */
    public static boolean isEndFunctionActions(ArrayList<MGLayerItem> items) {
        // アンケートボタン確認
        if (items.get(0).action != 9) {
            return false;
        }

        // Mailボタン確認
        if (items.get(1).action != 9) {
            return false;
        }

        // Twitter確認
        if (items.get(2).action != 12) {
            return false;
        }

        return true;
    }

    /**
     * Delegate items are those parsed with event_type "delegate" (code 5).
     */
    public static boolean hasDelegateItem(List<MGLayerItem> items) {
        for (MGLayerItem item : items) {
            if (item.event_type == 5) {
                return true;
            }
        }
        return false;
    }

    /**
     * エンドファンクション用のレイヤ構成かを判定し、ダイアログ情報を取り出す。
     * delegateレイヤがある場合は不足しているアクションをダミー値で補ってから判定する。
     */
    public static boolean collectEndFunctionInfo(List<MGLayerItem> sourceItems, EndFunction.EndFunctionDlgInfo outEndFunctionDlgInfo, EndFunction.EnqueteDlgInfo outEnqueteDlgInfo) {
        // With delegate items, only those are kept and then padded in REQUIRED_ACTION_TYPES order;
        // without them, exactly four on-load items are needed. For example, delegates [9,9,12] get
        // a contentto placeholder inserted at index 0 and become [13,9,9,12]. Placeholders hold
        // the string "null", so hasValidTarget rejects them and their dialog fields end up null.
        ArrayList<MGLayerItem> actionItems = new ArrayList<>();
        boolean isEndFunction = false;

        if (hasDelegateItem(sourceItems)) {// delegateレイヤが存在する場合
            for (MGLayerItem item : sourceItems) {
                if (item.event_type == 5) {
                    actionItems.add(item);
                }
            }
            // Each expected slot is checked in turn, building a placeholder of the right shape:
            // contentto gets a content id and move_page -1, tweet gets a message, webto gets a URL
            // and display mode 1.
            for(int i=0; i < REQUIRED_ACTION_TYPES.length; i++) {
                int action = REQUIRED_ACTION_TYPES[i];
                MGLayerItem layerItem = new MGLayerItem();
                layerItem.event_type = 5;
                layerItem.action = action;
                layerItem.str_params = new ArrayList<>();
                layerItem.int_params = new ArrayList<>();

                switch (action) {
                case 13: // contentto
                    layerItem.str_params.add("null");               // contentID                [0]
                    layerItem.int_params.add(-1);                   // move_page                [0]
                    break;

                case 12: // twitter
                    layerItem.str_params.add("null");               // message      [0]
                    break;

                case 9: // webto
                    layerItem.str_params.add("null");               // URL          [0]
                    layerItem.int_params.add(1);                    // 表示方法     [0]
                    break;

                default:
                    Log.w("PUBLIS", String.format("MGLayerView#composeNullMGLayerItem() actionType[%d] is not expected or cannot be handled.", action));
                    layerItem = null;
                    break;
                }
                // A mismatch inserts the placeholder instead of replacing, pushing the existing
                // item right to be checked again at the next slot. For example, delegates [12]
                // become [13p,12], then [13p,9p,12], then [13p,9p,9p,12], and slot 3 matches.
                if (actionItems.size() >= (i+1)) { // 要素が存在する場合、actionが正しいかチェックする
                    if (actionItems.get(i).action != action) {
                        actionItems.add(i, layerItem);
                    }
                } else { // 要素が存在しない場合、補う
                    actionItems.add(i, layerItem);
                }
            }
            // Extra delegate items left after padding are dropped, e.g. [13,9,9,12,3] keeps only
            // the first four.
            if (actionItems.size() > REQUIRED_ACTION_TYPES.length) {
                // REQUIRED_ACTION_TYPES.length以降の要素を捨てる
                ArrayList<MGLayerItem> original = new ArrayList<>(actionItems.subList(0, REQUIRED_ACTION_TYPES.length));
                actionItems.clear();
                actionItems.addAll(original);
            }
            isEndFunction = isEndFunctionLayers(actionItems);
        } else if (sourceItems.size() == REQUIRED_ACTION_TYPES.length) {// delegateレイヤが存在しない場合
            // すべての要素がonloadかチェック
            boolean allOnload = true;
            // Without delegates nothing is padded, so the page must hold exactly four on-load
            // items already in contentto, webto, webto, tweet order.
            for (MGLayerItem item : sourceItems) {
                if (item.event_type != 4) {
                    allOnload = false;
                    break;
                }
            }
            if (allOnload) {
                actionItems.addAll(sourceItems);
                isEndFunction = isEndFunctionLayers(actionItems);
            }
        }

        if (!isEndFunction) {
            // 対象レイヤーではないのでスキップ
            return false;
        }

        // The contentto item supplies the jump target only if hasValidTarget accepts it. startPos
        // comes from int_params[0] (move_page, -1 when unset) and startIndex from str_params[1]
        // (move_index). contentParser fills only one of these, so the other output field keeps its
        // prior value.
        if (actionItems.size() == REQUIRED_ACTION_TYPES.length) {
            MGLayerItem layerItem = actionItems.get(0);
            if (layerItem.str_params.size() >= 1) {
                if (!hasValidTarget(layerItem)) {
                    // ジャンプ先が未設定の場合はnullにする
                    outEndFunctionDlgInfo.target = null;
                } else {
                    // ジャンプ先の取得
                    outEndFunctionDlgInfo.target = layerItem.str_params.get(0);
                }
            }
            if (layerItem.int_params.size() >= 1)
                outEndFunctionDlgInfo.startPos = layerItem.int_params.get(0);              // move_page
            if (layerItem.str_params.size() >= 2 &&
                    layerItem.str_params.get(1) != null && layerItem.str_params.get(1).length() != 0) {
                outEndFunctionDlgInfo.startIndex = layerItem.str_params.get(1);           // move_index
            }
        }

        // The questionnaire triple is the last three items; padded items all have event_type 5, so
        // fillEnqueteDialogInfo takes its delegate branch, while a four-onload page gives it three
        // on-load items.
        ArrayList<MGLayerItem> enqueteItems = new ArrayList<>();
        if (actionItems.size() == REQUIRED_ACTION_TYPES.length) {
            enqueteItems.addAll(
                    actionItems.subList(1, REQUIRED_ACTION_TYPES.length));
        } else {
            enqueteItems.addAll(actionItems);
        }

        // If the questionnaire check fails, the result is false even though the layout matched;
        // some output fields may already be written and no items are disabled.
        if (!fillEnqueteDialogInfo(enqueteItems, outEnqueteDlgInfo)) {
            return false;
        }

        // 処理済みのレイヤを無効状態にする
        disableItems(actionItems);

        return true;
    }

    /**
     * アンケートダイアログボタン表示の判定処理
     *
     * @param layerItems		レイヤアイテム配列
     * @param outEnqueteDlgInfo 	アンケートボタン情報の出力先
     * @return boolean
     */
    public static boolean fillEnqueteDialogInfo(ArrayList<MGLayerItem> layerItems, EndFunction.EnqueteDlgInfo outEnqueteDlgInfo) {
        // Needs at least three items. With delegates, exactly three delegate items must be
        // present; without them, the list itself must be exactly three on-load items.
        // dispatchLayerEvent also calls this with a whole page's items on store pages.
        ArrayList<MGLayerItem> items = new ArrayList<>();
        int actionType;
        boolean isEndFunctionLayers;

        if (layerItems.size() < 3) {
            return false;
        }

        isEndFunctionLayers = false;

        if (hasDelegateItem(layerItems)) {// delegateレイヤが存在する場合
            for (MGLayerItem item : layerItems) {
                if (item.event_type == 5) {
                    items.add(item);
                }
            }
            if (items.size() == 3) {
                isEndFunctionLayers = isEndFunctionActions(items);
            }
        } else if (layerItems.size() == 3) {// delegateレイヤが存在しない場合
            // 3つの要素がすべてonloadかチェック
            boolean allOnload = true;
            for (MGLayerItem item : layerItems) {
                if (item.event_type != 4) {
                    allOnload = false;
                    break;
                }
            }
            if (allOnload) {
                items.addAll(layerItems);
                isEndFunctionLayers = isEndFunctionActions(items);
            }
        }

        if (!isEndFunctionLayers) {
            return false;
        }

        // アンケートボタン確認
        MGLayerItem layerItem = items.get(0);
        // Each webto item needs a first string; URL and label are cleared first so no earlier
        // value survives, then set only when hasValidTarget passes. The label exists only when
        // webtoParser found a non-empty wording.
        if (layerItem.str_params.size() < 1) {
            return false;
        } else {
            outEnqueteDlgInfo.answerUrl = null;
            outEnqueteDlgInfo.answerLabel = null;
            if (hasValidTarget(layerItem)) {
                outEnqueteDlgInfo.answerUrl = layerItem.str_params.get(0);
                if (layerItem.str_params.size() > 1) {
                    outEnqueteDlgInfo.answerLabel = layerItem.str_params.get(1);
                }
            }
        }

        // Mailボタン確認
        layerItem = items.get(1);
        if (layerItem.str_params.size() < 1) {
            return false;
        } else {
            outEnqueteDlgInfo.mailUrl = null;
            outEnqueteDlgInfo.mailLabel = null;
            if (hasValidTarget(layerItem)) {
                outEnqueteDlgInfo.mailUrl = layerItem.str_params.get(0);
                if (layerItem.str_params.size() > 1) {
                    outEnqueteDlgInfo.mailLabel = layerItem.str_params.get(1);
                }
            }
        }

        // Twitter確認
        layerItem = items.get(2);
        if (layerItem.str_params.size() < 1) {
            return false;
        }
        // Unlike hasValidTarget, this test does not reject an empty message, only the literal
        // "null".
        actionType = layerItem.event_type;
        if ((((actionType == 5 || actionType == 4) &&     // event_type
                !layerItem.str_params.get(0).equals("null"))))          // 対象ボタンがnullかチェック
        {
            outEnqueteDlgInfo.twitterUrl = layerItem.str_params.get(0);
        }
        else {
            outEnqueteDlgInfo.twitterUrl = null;
        }

        // 処理済みのレイヤを無効状態にする
        disableItems(items);

        return true;
    }

    /**
     * レイヤItemが有効なItemかチェック
     * event_typeがdelegateまたはonloadで、第一引数が"null"やブランクでなければ有効
     * 有効であればtrue、無効であればfalseを返却
     *
     * @param layerItem 対象レイヤItem
     * @return boolean
     */
    public static boolean hasValidTarget(MGLayerItem layerItem) {
        // Requires str_params to have an element at index 0, or get(0) throws; callers check the
        // size before calling. Placeholder items carrying "null" always fail.
        boolean hasValidTarget = false;

        int eventType = layerItem.event_type; // event_type
        if (((eventType == 5 || eventType == 4) &&
                !layerItem.str_params.get(0).equals("null") &&     // 対象ボタンがnullかチェック
                !layerItem.str_params.get(0).equals("")))           // 対象ボタンがブランクかチェック
        {
            hasValidTarget = true;
        }

        return hasValidTarget;
    }

    /**
     * Wraps parseLayerItemsInto with a fresh list; readLayerItems uses it to get a list
     * independent of the live layers.
     */
    public static ArrayList<MGLayerItem> parseLayerItems(byte[] bytes, int event_page, boolean onloadAvailable) throws JSONException {
        ArrayList<MGLayerItem> layerItems = new ArrayList<>(); //position 0origin

        parseLayerItemsInto(bytes, event_page, layerItems, onloadAvailable);

        return layerItems;
    }

    public static void parseLayerItemsInto(byte[] bytes, int event_page, ArrayList<MGLayerItem> layerItems, boolean onloadAvailable) throws JSONException {
        // Converts with the platform default charset, which is UTF-8 on Android.
        String strJson = new String(bytes);

        // The top level must be a JSON array, otherwise JSONException goes to the caller and no
        // items are returned.
        JSONArray layer = new JSONArray(strJson);

        for (int itemIdx = 0; itemIdx < layer.length(); itemIdx++) //each item
        {
            JSONObject item;
            try {
                // A non-object element is logged and skipped, so one bad entry does not drop the
                // rest of the file.
                item = layer.getJSONObject(itemIdx);
            } catch(JSONException e) {
                Log.e("PUBLIS", "parseLayerJson JSONException thrown on JSONArray.getJSONObject");
                continue;
            }

            MGLayerItem layerItem = new MGLayerItem();

            layerItem.enable = true;

            layerItem.event_page = event_page;
            // A missing event_type key throws and aborts the whole file, whereas an unknown value
            // only skips this entry.
            String eventType = item.getString("event_type");
            if (eventType.equals("click")) {
                layerItem.event_type = 1;
            } else if (eventType.equals("double_tap")) {
                layerItem.event_type = 2;
            } else if (eventType.equals("long_tap")) {
                layerItem.event_type = 3;
            } else if (eventType.equals("onload")) {
                layerItem.event_type = 4;
            } else if (eventType.equals("delegate")) {
                layerItem.event_type = 5;
            } else {
                continue;                                          // 不明なイベントは無視する
            }

            layerItem.str_params = new ArrayList<>();
            layerItem.int_params = new ArrayList<>();

            // The area is read only when area_x exists, and then all four keys are required.
            // Without them the area stays zero, so a tap item then matches only at native point
            // (0,0).
            if (item.has("area_x")) {
                layerItem.area_x = item.getInt("area_x");
                layerItem.area_y = item.getInt("area_y");
                layerItem.area_w = item.getInt("area_w");
                layerItem.area_h = item.getInt("area_h");
            }
            LayerParser parserToUse = null;
            String actionName = item.getString("action");
            // The first parser whose name matches wins, in the order of the static block; the
            // registered names are all distinct.
            for (LayerParser parser : layerParsers) {
                if (parser.matchesName(actionName)) {
                    parserToUse = parser;
                    break;
                }
            }

            if (parserToUse == null) {
                continue; // サポート外のアクションタイプ
            }

            // On pages where onloadAvailable is false, on-load items survive only for media
            // actions; getActionType is used because action is not yet set before parseParams
            // runs.
            if (4 == layerItem.event_type &&
                    !onloadAvailable && !isMediaAction(parserToUse.getActionType())) {
                // 許可されていない読み込み時処理は無視する
                continue;
            }

            // A missing action_params key throws and aborts the file; the item is kept only if the
            // parser accepts it.
            JSONObject actionParams = item.getJSONObject("action_params");
            if (null != actionParams && parserToUse.parseParams(actionParams, event_page, layerItem)) {
                layerItems.add(layerItem);
            }
        }
    }
    /**
     * Static fields initialise in textual order, so by the time the static block below runs, every
     * parser field above is already assigned.
     */
    public static final ArrayList<LayerParser> layerParsers = new ArrayList<>();
    /**
     * Requires "file"; str_params[0] holds the file name, later resolved by getContentsFile when
     * dispatched.
     */
    public static final LayerParser textParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("text");
        }

        @Override
        public int getActionType() {
            return 2;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            layerItem.action = 2;
            String file = actionParams.getString("file");
            layerItem.str_params.add(file);         // file_path                [0]

            return true;
        }
    };
    public static final LayerParser slideShowParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("slide_show");
        }

        @Override
        public int getActionType() {
            return 8;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // int_params layout read back by index in dispatch: [0] slide count, [1] effect, [2]
            // zero-based start or -1, [3] background 0 black / 1 white, [4] order 1 descending / 0
            // otherwise, [5] interval (3000), [6] duration (500), [7] play mode 0 all / 1 solo / 2
            // repeat. str_params[0] is the slide prefix.
            layerItem.action = 8;
            layerItem.int_params.add(actionParams.getInt("number_of_slide"));// number_of_slide      [0]
            layerItem.str_params.add(actionParams.getString("slide_prefix")); // slide_prefix       [0]

            if (actionParams.has("slide_effect")) {
                String slideEffect = actionParams.getString("slide_effect");
                // Effect codes: push or push_right give 2, push_left 1, fade_left 3, fade or
                // fade_right 4; manual and any unknown value give 0.
                if (slideEffect.equals("push_right") || slideEffect.equals("push")) {
                    layerItem.int_params.add(2);                                // slide_effect             [1]
                } else if (slideEffect.equals("push_left")) {
                    layerItem.int_params.add(1);
                } else if (slideEffect.equals("fade_left")) {
                    layerItem.int_params.add(3);
                } else if (slideEffect.equals("fade_right") || slideEffect.equals("fade")) {
                    layerItem.int_params.add(4);
                } else if (slideEffect.equals("manual")) {
                    layerItem.int_params.add(0);                                //manual
                } else {// 上記以外は0(手動送り)設定
                    layerItem.int_params.add(0);                                //manual
                }
            } else {
                layerItem.int_params.add(0);                                    // slide_effect(manual)             [1]
            }
            if (actionParams.has("start_page")) {
                // JSON start_page counts from 1, so start_page 1 is stored as 0; an absent key
                // stores -1.
                layerItem.int_params.add(actionParams.getInt("start_page") - 1);// start_page      [2]
            } else {
                layerItem.int_params.add(-1);
            }
            if (actionParams.has("slide_back")) {                               //背景指定
                // Any slide_back other than "black" is treated as white (1).
                if (actionParams.getString("slide_back").equals("black")) {     // black(黒), white(白)
                    layerItem.int_params.add(0);                                // slide_white      [3]
                } else {
                    layerItem.int_params.add(1);                                // slide_white      [3]
                }
            } else {
                layerItem.int_params.add(1);                                    //default white
            }
            if (actionParams.has("slide_order")) {                              // descending(降順)
                if (actionParams.getString("slide_order").equals("descending")) {
                    layerItem.int_params.add(1);                                // slide_order      [4]
                } else {
                    layerItem.int_params.add(0);
                }
            } else {
                layerItem.int_params.add(0);
            }
            if (actionParams.has("interval")) {
                layerItem.int_params.add(actionParams.getInt("interval"));      // slide_interval    default 3000   [5]
            } else {
                layerItem.int_params.add(3000);
            }
            if (actionParams.has("duration")) {
                layerItem.int_params.add(actionParams.getInt("duration"));      // slide_duration    default 500    [6]
            } else {
                layerItem.int_params.add(500);
            }
            if (actionParams.has("play_mode")) {
                String playMode = actionParams.getString("play_mode");        // all(default),solo,repeat   [7]
                if (playMode.equals("solo")) {
                    layerItem.int_params.add(1);                                //solo
                } else if (playMode.equals("repeat")) {
                    layerItem.int_params.add(2);                                //repeat
                } else { //all（デフォルト）（不明な場合もall扱い）
                    layerItem.int_params.add(0);                                //all
                }
            } else {
                layerItem.int_params.add(0);                                    //default all
            }
            return true;
        }
    };
    public static final LayerParser movePageParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("move_page");
        }

        @Override
        public int getActionType() {
            return 3;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // The page is stored as given; dispatch subtracts 1 before the transition, so "page":
            // 5 requests index 4.
            layerItem.action = 3;
            layerItem.int_params.add(actionParams.getInt("page"));              //move_page    [0]

            return true;
        }
    };
    public static final LayerParser videoParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("video");
        }

        @Override
        public int getActionType() {
            return 5;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // When x_pos is present, four position ints (x, y, width, height) come first and
            // y_pos, width and height become required; play mode and controllable always follow.
            // int_params therefore has six entries with a position and two without.
            layerItem.action = 5;
            if(actionParams.has("x_pos")) {//座標情報(0:x,1:y,2:w,3:h)
                layerItem.int_params.add(actionParams.getInt("x_pos"));         // x_pos
                layerItem.int_params.add(actionParams.getInt("y_pos"));         // y_pos
                layerItem.int_params.add(actionParams.getInt("width"));         // width
                layerItem.int_params.add(actionParams.getInt("height"));        // height
            }
            String strUrl = null;
            // url takes priority over file; when both are missing or empty the item is rejected.
            if(actionParams.has("url") && actionParams.getString("url").length()!=0)    //urlを最優先
            {
                strUrl = actionParams.getString("url");
                layerItem.str_params.add(strUrl);   // url           [0]
            }
            else if(actionParams.has("file") && actionParams.getString("file").length() != 0)
            {
                strUrl = actionParams.getString("file");
                layerItem.str_params.add(strUrl);   // url           [0]
            }
            else
            {
                return false;
            }

            //字幕指定
            if (actionParams.has("subtitle_file")) {
                // An empty or absent subtitle_file stores null, so str_params[2] is always the
                // subtitle suffix.
                if (actionParams.getString("subtitle_file").length() == 0) {
                    layerItem.str_params.add(null);         // subtitle_file     [1]
                } else {
                    layerItem.str_params.add(actionParams.getString("subtitle_file")); // subtitle_file     [1]
                }
            } else{
                layerItem.str_params.add(null);         // subtitle_file     [1]
            }
            // An absent or empty suffix defaults to ".srt".
            if(actionParams.has("subtitle_suffix") && actionParams.getString("subtitle_suffix").length() != 0 )
            {
                layerItem.str_params.add(actionParams.getString("subtitle_suffix"));     //subtitle_suffix   [2]
            }
            else
            {
                layerItem.str_params.add(".srt"); //default
            }

            if(actionParams.has("play_mode")) {
                //デフォルトはall(＝1)
                String playMode = actionParams.getString("play_mode");
                // Video play-mode codes differ from slide show: solo 0, all 1, repeat 2.
                if (playMode.equals("solo")) {
                    layerItem.int_params.add(0);                             // play_mode-solo
                } else if (playMode.equals("repeat")) {
                    layerItem.int_params.add(2);                             // play_mode-loop
                } else { //上記以外（all扱い）
                    layerItem.int_params.add(1);                             // play_mode-all
                }
            }
            else
            {
                layerItem.int_params.add(1);                                    // play_mode(all)
            }

            // Controllable is stored as 1 or 0, defaulting to 0, and is always the last int, which
            // dispatch reads as size()-1.
            if (actionParams.has("controllable")) {
                if (actionParams.getBoolean("controllable")) {
                    layerItem.int_params.add(1);    //操作、使用
                } else {
                    layerItem.int_params.add(0);    //操作、不使用
                }
            } else {
                layerItem.int_params.add(0);    //操作、不使用
            }
            return true;
        }
    };
    public static final LayerParser inlineVideoParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("inline_video");
        }

        @Override
        public int getActionType() {
            return 4;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // videoと同じパラメータ
            if (!videoParser.parseParams(actionParams, event_page, layerItem)) {
                return false;
            }
            layerItem.action = 4;
            return true;
        }
    };
    public static final LayerParser soundParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("sound");
        }

        @Override
        public int getActionType() {
            return 6;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // url takes priority over file, and neither rejects the item. int_params: [0] repeat
            // count (default 1), [1] first page, [2] last page, both converted from 1-based and
            // clamped at 0. For example snd_range_of_min 3 gives 2 and 0 gives -1, clamped to 0;
            // an absent range uses event_page.
            layerItem.action = 6;
            String strUrl = null;
            if (actionParams.has("url") && actionParams.getString("url").length()!=0) {          //urlを優先
                strUrl = actionParams.getString("url");
                layerItem.str_params.add(strUrl);   // file_path        [0]
            } else if (actionParams.has("file") && actionParams.getString("file").length() != 0) {
                strUrl = actionParams.getString("file");
                layerItem.str_params.add(strUrl);   // file_path        [0]
            } else {
                return false;
            }

            if (actionParams.has("count")) {
                layerItem.int_params.add(actionParams.getInt("count")); // play_repeat         [0]
            } else {//未定義の場合は一度のみ再生
                layerItem.int_params.add(1);
            }
            if (actionParams.has("snd_range_of_min")) //レンジ有
            {
                int range_min = actionParams.getInt("snd_range_of_min") - 1;
                if (range_min < 0) {
                    range_min = 0;
                }
                layerItem.int_params.add(range_min);      // 範囲開始ページ     [1]
            } else {
                layerItem.int_params.add(event_page);   //レイヤーの配置位置を設定
            }
            if (actionParams.has("snd_range_of_max")) {
                int range_max = actionParams.getInt("snd_range_of_max") - 1;
                if (range_max < 0) {
                    range_max = 0;
                }
                layerItem.int_params.add(range_max);      // 範囲終了ページ     [2]
            } else {
                layerItem.int_params.add(event_page);
            }

            return true;
        }
    };
    public static final LayerParser bgmParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("bgm");
        }

        @Override
        public int getActionType() {
            return 7;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // Same parameter layout as sound; only the action code becomes 7.
            if (!soundParser.parseParams(actionParams, event_page, layerItem)) {
                return false;
            }
            layerItem.action = 7;
            return true;
        }
    };
    public static final LayerParser logParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("log");
        }

        @Override
        public int getActionType() {
            return 1;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // Requires "text"; dispatch passes nothing from it on.
            layerItem.action = 1;
            String text = actionParams.getString("text");
            layerItem.str_params.add(text);         // text        [0]

            return true;
        }
    };
    public static final LayerParser webtoParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("webto");
        }

        @Override
        public int getActionType() {
            return 9;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // Requires a non-empty url and a type key. type "internal" maps to 0, "inline" to 2,
            // anything else to 1; a non-empty wording becomes str_params[1], which the
            // questionnaire uses as a label.
            layerItem.action = 9;
            if (!actionParams.has("url") || actionParams.getString("url").length() == 0) {
                return false;
            }

            String url = actionParams.getString("url");
            layerItem.str_params.add(url);      // url                          [0]

            if (!actionParams.has("type")) return false;
            String type = actionParams.getString("type");

            int value;
            if (type.equals("internal")) {
                value = 0;
            } else if (type.equals("inline")) {
                value = 2;
            } else {
                value = 1;
            }
            layerItem.int_params.add(value);   // 表示方法  [0]

            if (actionParams.has("wording") &&
                    actionParams.getString("wording").length() != 0) {
                String wording = actionParams.getString("wording");
                layerItem.str_params.add(wording);          // 表示用文字列       [1]
            }

            return true;
        }
    };
    public static final LayerParser maptoParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("mapto");
        }

        @Override
        public int getActionType() {
            return 10;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // A missing "id" rejects the item; a non-integer id throws and aborts the file.
            layerItem.action = 10;
            if (!actionParams.has("id")) return false;
            int id = actionParams.getInt("id");
            layerItem.int_params.add(id);         //      [0]

            return true;
        }
    };
    public static final LayerParser telParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("telto");
        }

        @Override
        public int getActionType() {
            return 11;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // A missing "tel_url" rejects the item; the value is stored unchanged.
            layerItem.action = 11;
            if (!actionParams.has("tel_url")) return false;
            String tel = actionParams.getString("tel_url");
            layerItem.str_params.add(tel); //[0]
            return true;
        }
    };
    public static final LayerParser tweetParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("tweet");
        }

        @Override
        public int getActionType() {
            return 12;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // "message" is required, and getString throws if it is absent, aborting the file
            // rather than skipping the item.
            layerItem.action = 12;
            String tweet = actionParams.getString("message");
            layerItem.str_params.add(tweet);       //                   [0]
            return true;
        }
    };
    public static final LayerParser contentParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("contentto");
        }

        @Override
        public int getActionType() {
            return 13;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // Without content_id the item is rejected. move_page wins over move_index: a usable
            // move_page fills int_params[0], a non-integer one stores -1; move_index fills
            // str_params[1], possibly null; with neither, int_params[0] is -1.
            layerItem.action = 13;
            if( actionParams.has("content_id"))
            {
                String contentID = actionParams.getString("content_id");
                layerItem.str_params.add( contentID ); //       [0]
                int moveToPageNumber = -1;
                String moveToIndex = null;
                if(actionParams.has("move_page")) {
                    try {
                        moveToPageNumber = actionParams.getInt("move_page");
                    } catch(JSONException e) {
                        moveToPageNumber = -1;
                    } finally {
                        layerItem.int_params.add(moveToPageNumber); //       [0]
                    }
                }
                else if (actionParams.has("move_index")) {
                    try {
                        moveToIndex = actionParams.getString("move_index");
                    } catch(JSONException e) {
                        moveToIndex = null;
                    } finally {
                        layerItem.str_params.add(moveToIndex); //       [1]
                    }
                } else {
                    layerItem.int_params.add(moveToPageNumber); //       [0]
                }
                return true;
            }
            return false;
        }
    };
    public static final LayerParser storeParser = new LayerParser() {
        @Override
        public boolean matchesName(String actionName) {
            return actionName.equals("storeto");
        }

        @Override
        public int getActionType() {
            return 14;
        }

        @Override
        public boolean parseParams(JSONObject actionParams, int event_page, MGLayerItem layerItem) throws JSONException {
            // Always accepted; detail and search fill str_params[0] and [1], null when absent, and
            // dispatch prefers detail.
            layerItem.action = 14;
            if(actionParams.has("detail")) {
                layerItem.str_params.add(actionParams.getString("detail")); //       [0]
            } else {
                layerItem.str_params.add(null); //       [0]
            }
            if(actionParams.has("search")) {
                layerItem.str_params.add(actionParams.getString("search")); //       [1]
            } else {
                layerItem.str_params.add(null); //       [1]
            }
            return true;
        }
    };

    static {
        // Registration order is lookup order for matchesName in parseLayerItemsInto.
        layerParsers.add(textParser);
        layerParsers.add(slideShowParser);
        layerParsers.add(movePageParser);
        layerParsers.add(videoParser);
        layerParsers.add(inlineVideoParser);
        layerParsers.add(soundParser);
        layerParsers.add(bgmParser);
        layerParsers.add(logParser);
        layerParsers.add(webtoParser);
        layerParsers.add(maptoParser);
        layerParsers.add(telParser);
        layerParsers.add(tweetParser);
        layerParsers.add(contentParser);
        layerParsers.add(storeParser);
    }

    /**
     * Marks items as consumed so on-load dispatch will not match them again.
     */
    public static void disableItems(ArrayList<MGLayerItem> items) {
        for (MGLayerItem item : items) {
            item.enable = false;
        }
    }

    /**
     * 表示ページ変更時処理
     * @param pageNum 表示ページ
     */
    public void loadPage(int pageNum) {
        //ページ変更時
        int tmpDispMode = activity.glView.nativeGetDisplayMode();
        // firstLoadDone is reset only when the page changes under the same display mode; after a
        // display-mode change it keeps its previous value.
        if (pageNum != loadedPage && displayMode == tmpDispMode) {
            firstLoadDone = false;
        }

        // Clearing first means the previous page's items, both here and in the native view, are
        // inactive while the new loader runs.
        clearLayers();

        // In native view mode 6 no layers are loaded; sound is stopped and loadedPage and
        // displayMode stay unchanged.
        if (MGNativeManager.nativeGetViewMode() == 6) {
            stopSound();
            return;
        }

        // Must be set before the loader starts, since handler matches loader.page against
        // loadedPage.
        loadedPage = pageNum;
        displayMode = tmpDispMode;

        // A new thread starts on every call; earlier loaders keep running, and their results are
        // dropped by handler's page check or by removeMessages.
        MGLayerLoader loader = new MGLayerLoader(loadedPage);
        loader.start();
        synchronized (this) {
            loaderCount++;
        }
    }

    /**
     * Cancelling before scheduling keeps at most one pending message 6 on the sound handler,
     * tagged with the current loadedPage.
     */
    public final void stopSound() {
        activity.soundManager.soundHandler.pendingPosition = loadedPage;
        MGSoundManager.SMHandler.cancelMessage((activity.soundManager.soundHandler), 6);

        MGSoundManager.SMHandler.scheduleMessage((activity.soundManager.soundHandler), 6, 0);
    }

    /**
     * Returns false only when the items are not an end-function layout, and true even when showing
     * is deferred. Before the next content is ready the request is remembered only when the config
     * shows the dialog on the last page, otherwise dropped. collectEndFunctionInfo disables the
     * items even when nothing is shown.
     */
    public final boolean handleEndFunction(ArrayList<MGLayerItem> layerItems) {

        EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
        EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
        if (!collectEndFunctionInfo(layerItems, endFunctionDlgInfo, enqueteDlgInfo)) {
            return false;
        }
        if (!nextContentReady) {
            if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                endFunctionPending = true;
            }
            return true;
        }
        // A resolved next-content path overrides the target taken from the contentto item.
        if (nextContentPath != null) {
            endFunctionDlgInfo.target = nextContentPath;
        }
        activity.glView.glHandler.showEndFunction(endFunctionDlgInfo, enqueteDlgInfo);
        return true;
    }

    /**
     * レイヤ情報のクリア
     */
    public void clearLayers() {
        // layerItems is cleared in place, so the list adopted from a loader is emptied, and the
        // native layer view is cleared with it.
        layerEnabled = false;
        selectedItemIndex = -1;
        layerItems.clear();
        layerProcessing = false;
        MGNativeManager.nativeLayerViewClearLayerItems();
    }

    /**
     * レイヤイベントの完了通知
     * @param actionType 実行済みのアクションタイプ
     */
    public void completeAction(int actionType) {
        // Clears the selection only when the reported action type equals the selected item's
        // action; an on-load item is then also disabled. selectedItemIndex must still index
        // layerItems.
        if (-1 == selectedItemIndex) {
            return;
        }

        MGLayerItem item = layerItems.get(selectedItemIndex);
        if (item.action == actionType) {
            if (4 == item.event_type) {
                item.enable = false;
            }
            selectedItemIndex = -1;
        }
    }

    /**
     * 保存ページと現在のページが等しいかチェック
     * @return boolean
     */
    public boolean isAtSavedPage() {
        // False unless the current page is the tail page checked by isCurrentPageDisplayed; then
        // compares with the page saved by saveCurrentPage.
        if(!isCurrentPageDisplayed())
        {
            return false;
        }
        return savedPage == MGNativeManager.nativeGetCurrentPage();
    }

    /**
     * False without contents info, in look-inside mode, for content formats other than 0 or 1, or
     * with fewer than two pages; otherwise the answer comes from bindingInfo.isHeadPage, applied
     * to the current page or an earlier one depending on layout.
     */
    public boolean isPreTailPage() {
        ContentsInfo currentInfo = activity.purchaseContentsManager.getCurrentContentsInfo();
        if(null == currentInfo)
        {
            return false;
        }

        if(activity.lookInside)
        {
            return false;
        }

        if(currentInfo.contentFormat != 0 && currentInfo.contentFormat != 1)
        {
            return false;
        }

        final MGPageManager pm = activity.pageManager;

        final int currentPage = MGNativeManager.nativeGetCurrentPage();
        final int displayMode = activity.glView.nativeGetDisplayMode();
        final boolean isLandscape = isLandscapeScroll();

        ContentsInfo pageInfo = pm.activity.purchaseContentsManager.getCurrentContentsInfo();
        if(null == pageInfo) {
            Log.e("PUBLIS", "MGPageManager#isLogicalPreTailPage ContentsInfo is null");
            return false;
        }

        if(!(2 <= pm.getTotalPageNum())){
            return false;
        }

        if(isLandscape)
        {
            // In landscape scroll with display mode 1 and cover type 1, only page 1 qualifies.
            if(displayMode == 1 && pageInfo.coverType == 1)
            {
                return currentPage == 1;
            }

            if(pm.bindingInfo.isHeadPage(pageInfo.pageCount, currentPage, displayMode)){
                return false;
            }
        }
        else{

            // Outside landscape scroll, display mode 1 with cover type 0 or 1 asks isHeadPage
            // about the current page itself.
            boolean pairNotExist = false;
            if(displayMode == 1 && !isLandscape)
            {
                ContentsInfo nowInfo = pm.activity.purchaseContentsManager.getCurrentContentsInfo();
                if(null != nowInfo && (nowInfo.coverType == 0 || nowInfo.coverType == 1)){
                    pairNotExist = true;
                }
            }

            if(pairNotExist){
                return pm.bindingInfo.isHeadPage(pageInfo.pageCount, currentPage, displayMode);
            }
        }

        // 前ページとの差分（2ページ表示時は2）
        int pageStep = 1;
        // Steps back two pages when display mode is not 0 and landscape scroll is off, so in that
        // layout current page 6 asks about page 4.
        if(displayMode != 0 && !isLandscape){
            pageStep = 2;
        }
        // Keeps the page looked up from going below 0; in two-page layout current page 1 returns
        // false.
        if(currentPage >= pageStep){
            return pm.bindingInfo.isHeadPage(pageInfo.pageCount, (currentPage - pageStep), displayMode);
        }
        return false;
    }

    /**
     * 横方向にスクロール可能な設定かどうかを判定する。
     * 表示モードが1でないときにはtrueを返すことはない。
     * @return 横方向にスクロールしているときtrue
     */
    public final boolean isLandscapeScroll() {
        if (activity.glView.nativeGetDisplayMode() != 1) {
            return false;
        }
        return activity.preference.mUseLandscapeScroll;
    }

    /**
     * 表示時に最終ページ到達判定
     * @return boolean
     */
    public final boolean isCurrentPageDisplayed() {
        // True when the current page is the logical tail page, or the look-inside tail page in
        // look-inside mode; false without contents info or for formats other than 0 and 1.
        ContentsInfo currentInfo = activity.purchaseContentsManager.getCurrentContentsInfo();
        if(null == currentInfo)
        {
            return false;
        }

        if(currentInfo.contentFormat != 0 && currentInfo.contentFormat != 1)
        {
            return false;
        }

        final MGPageManager pm = activity.pageManager;

        final int currentPage = MGNativeManager.nativeGetCurrentPage();
        final int displayMode = activity.glView.nativeGetDisplayMode();

        if(activity.lookInside){
            return pm.isLookInsideTailPage(currentPage, displayMode);
        }else{
            return pm.isLogicalTailPage(currentPage, displayMode);
        }
    }

    public void saveCurrentPage() {
        savedPage = MGNativeManager.nativeGetCurrentPage();
    }

    /**
     * レイヤタップイベントに対応した処理を実行
     * @param event タップイベント
     */
    public boolean onTapEvent(MotionEvent event) {
        // Taps are always dispatched as event type 1 (click); double_tap and long_tap items are
        // not reached through this method.
        if (layerEnabled) {
            return dispatchLayerEvent(1,
                    event);
        }
        return false;
    }

    /**
     * レイヤイベントに対応した処理を実行
     * @param eventType レイヤイベントタイプ
     * @param event     タップイベント(nullの場合は座標なし)
     * @return boolean  レイヤ実行時=true 該当無し=false
     */
    public boolean dispatchLayerEvent(final int eventType, MotionEvent event) {
        // Finds the first item matching eventType and the touch point and runs its action; returns
        // true when an action was started. Passing a null event gives page and coordinates -1,
        // which no tap item can match.
        if (!layerEnabled) {
            return false;
        }

        int x, y, pg;
        if(null != event)
        {
            // The target page comes from the raw display x; x and y are converted to native
            // coordinates to compare with item areas.
            pg = MGNativeManager.nativeGetEventTargetPage((int)event.getX());
            x = MGNativeManager.nativeTransformXCoordinateDisplay2Native((int)event.getX());
            y = MGNativeManager.nativeTransformYCoordinateDisplay2Native((int)event.getY());
        }
        else
        {
            pg = -1;
            x = -1;
            y = -1;
        }

        boolean isStorePage = false;
        boolean isTailPage = false;
        if (!activity.lookInside)
        {
            ContentsInfo currentInfo = activity.purchaseContentsManager.getCurrentContentsInfo();
            if(null != currentInfo)
            {
                final int currentPage = MGNativeManager.nativeGetCurrentPage();

                // A store page is the logical head page for content format 1, or page 0 or 1 for
                // format 0; neither this nor the tail flag is computed in look-inside mode.
                if((1 == currentInfo.contentFormat && activity.pageManager.isLogicalHeadPage(currentPage, activity.glView.nativeGetDisplayMode()))
                    || ((0 == currentInfo.contentFormat) && (1 >= currentPage))
                  ){
                    isStorePage = true;
                }
            }
            isTailPage = isCurrentPageDisplayed();
        }

        // Runs only on on-load dispatches while firstLoadDone is false. A store page with a
        // questionnaire layout posts message 41 with the info; otherwise on the tail page the end
        // function is handled when the config shows it on the last page.
        if(!firstLoadDone && (4 == eventType))
        {
            boolean showEnqueteDialog = false;
            if (isStorePage) {
                EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
                if (fillEnqueteDialogInfo(layerItems, enqueteDlgInfo)) {
                    MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                    handler.enqueteInfo = enqueteDlgInfo;
                    handler.cancelMessage(41);
                    handler.postDelayed(41, 0);
                    showEnqueteDialog = true;
                }
            }
            if (isTailPage && !showEnqueteDialog) {
                if (ViewerConfig.DEFAULT_END_FUNCTION_DIALOG == ViewerConfig.ShowEndFunctionDialogType.SHOW_LAST_PAGE) {
                    handleEndFunction(layerItems);
                }
                if (!activity.isFinishing() && !activity.lookInside) {
                    activity.pageManager.isLogicalTailPage(MGNativeManager.nativeGetCurrentPage(), activity.glView.nativeGetDisplayMode());
                }
            }
        }
        boolean matchFound = false;
        int i = 0;
        MGLayerItem item = null;
        // The first matching item in list order wins, so prefetched next-page items are checked
        // before the page's own. On-load items match on enable alone, with no page or area check.
        // Tap items also need firstLoadDone, the same page and a point inside the inclusive area:
        // with area_x 100 and area_w 50, x 100 to 150 match and 151 does not.
        for (i = 0; i < layerItems.size(); i++) {
            item = layerItems.get(i);

            matchFound = eventType == item.event_type;
            if(matchFound) {
                if (4 == eventType)
                {
                    matchFound = item.enable;
                }
                else
                {
                    if(!firstLoadDone)
                    {
                        matchFound =  false;
                    }
                    else
                    {
                        if (-1 == pg || pg != item.event_page) { // 座標イベントページ不整合の場合
                            matchFound = false;
                        } else {
                            if (x < item.area_x || x > item.area_x + item.area_w) {
                                matchFound = false;
                            } else if (y < item.area_y || y > item.area_y + item.area_h) {
                                matchFound = false;
                            }
                        }
                    }
                }
            }

            // enable is consulted only for on-load matches, so clearing it on a tap item does not
            // stop later taps on that item.
            if (matchFound) {
                // 実行済みとしてマークする
                item.enable = false;
                break;
            }
        }

        if(matchFound) {
            if (4 == eventType) {
                // An on-load match is recorded in selectedItemIndex, and only media actions go on
                // to run; a non-media on-load item is disabled and returns false without running
                // and without setting firstLoadDone.
                if (i == selectedItemIndex) {
                    return false;
                } else {
                    selectedItemIndex = i;
                    if(!isMediaAction(item.action))
                    {
                        return false;
                    }
                }
            }
            else
            {
                MGNativeManager.nativeLayerViewFinishShowIcon();
            }

            // Text action: the file named in str_params[0] is loaded into the first web view,
            // which shows a blank page when loadContent returns null.
            if(2 == item.action) { //Text
                MGWebView webView = activity.viewManager.getFirstWebView();
                String result = activity.purchaseContentsManager.getContentsFile(item.str_params.get(0), false);

                if (webView.pendingLayout) {
                    webView.resetLayout();
                }

                // Position 2 gets the bottom-left HUD image and position 1 the bottom-right one;
                // other positions keep their images.
                if (2 == webView.position) {
                    //左側
                    webView.leftButton.setImageResource(R.drawable.hud_bottomleft);
                }
                else if (1 == webView.position) {
                    //右側
                    webView.rightButton.setImageResource(R.drawable.hud_bottomright);
                }

                result = webView.loadContent(result);
                if (null == result) {
                    webView.webView.loadDataWithBaseURL("", "", "text/html", "utf-8", "");
                }
                else {
                    webView.webView.clearView();
                    webView.webView.scrollTo(0, 0);
                    webView.webView.loadDataWithBaseURL("", result, "text/html", "utf-8", "");
                }

                activity.viewManager.getFirstWebView().show(true);
                return true;
            }
            else if(8 == item.action)
            { //スライドショー表示
                // Copies the slideShowParser layout into the contents manager and GL handler:
                // background from [3], order from [4], count from [0], effect from [1], start from
                // [2], timing and play mode from [5] to [7]. pageGroupIndex is event_page + 1.
                boolean isBlackBack;
                if(item.int_params.get(3) == 0)
                {
                    isBlackBack = true;
                }
                else
                {
                    isBlackBack = false;
                }
                MGContentsManager contentsManager = activity.purchaseContentsManager;
                contentsManager.fileTag = item.str_params.get(0);
                contentsManager.pageGroupIndex = item.event_page + 1;
                contentsManager.pageReadingDirection = item.int_params.get(4);
                contentsManager.pageGroupCount = item.int_params.get(0);
                MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                handler.slideParam = item.int_params.get(0);
                handler.slideB = item.int_params.get(2);
                handler.slideA = item.int_params.get(1);
                handler.slideG = isBlackBack;

                handler.slideC = item.int_params.get(4);
                handler.slideD = item.int_params.get(5);
                handler.slideE = item.int_params.get(6);
                handler.slideF = item.int_params.get(7);
                handler.cancelMessage(31);
                handler.postDelayed(31, 0);
                return true;
            }
            else if (3 == item.action)
            {
                // Records the link origin for history, then requests index page-1 because
                // move_page counts from 1, hides the text web view and reloads layers.
                activity.purchaseContentsManager.addLinkHistory(item.event_page);
                activity.glView.glHandler.requestPageTransition(item.int_params.get(0) - 1, false);
                activity.viewManager.getFirstWebView().hide(true);
                activity.glView.glHandler.requestLoadPage(0, false);
                return true;
            }
            else if (5 == item.action)
            {
                // Play mode is read at size()-2 so the same index works whether or not the four
                // position ints are present.
                String videoUri = item.str_params.get(0);
                String videoSub = item.str_params.get(1);
                String videoSubExt = item.str_params.get(2);
                int playMode = item.int_params.get(item.int_params.size() - 2);

                // The subtitle path is built from the contents path, lookInsideTag and the suffix,
                // and is dropped to null if that file does not exist.
                if (videoSub != null) {
                    StringBuilder subsRelPath = new StringBuilder(
                            activity.purchaseContentsManager.getContentsFile(videoSub, false));
                    videoSub = PathUtils2.appendPath(subsRelPath, activity.purchaseContentsManager.lookInsideTag, videoSubExt);

                    if (!activity.fileManager.exists(videoSub))
                        videoSub = null;
                }

                String videoFullPath = videoUri;
                if(videoUri.indexOf("http://") == -1 && videoUri.indexOf("https://") == -1)
                {
                    //URLでない場合はコンテンツ内のファイル
                    videoFullPath = activity.purchaseContentsManager.getContentsFile(videoUri, false);
                }

                MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                handler.videoFile = videoFullPath;
                handler.subtitleFile = videoSub;
                handler.playMode = playMode;
                handler.inlineVideo = false;
                handler.cancelMessage(29);
                handler.postDelayed(29, 0);

                return true;
            }
            else if(4 == item.action)
            {
                // Position comes from the params when all six ints exist, otherwise from the
                // item's hit area. isSamePage is false for items prefetched from the next page.
                boolean hasPos = item.int_params.size() >= 6;
                int pos_x   = hasPos ? item.int_params.get(0) : item.area_x;
                int pos_y   = hasPos ? item.int_params.get(1) : item.area_y;
                int width   = hasPos ? item.int_params.get(2) : item.area_w;
                int height  = hasPos ? item.int_params.get(3) : item.area_h;

                boolean isSamePage = (loadedPage == item.event_page);

                boolean isControllable = item.int_params.get(item.int_params.size() - 1) == 1?true:false;
                String videoUri = item.str_params.get(0);

                if(videoUri.indexOf("http://") == -1 && videoUri.indexOf("https://") == -1)
                {
                    videoUri = activity.purchaseContentsManager.getContentsFile(videoUri, false);
                }

                activity.glView.glHandler.requestVideo(pos_x, pos_y, width, height, isSamePage, isControllable, videoUri);
                return true;
            }
            else if(9 == item.action)
            {
                String url = item.str_params.get(0);
                int mode = item.int_params.get(0);

                if(url.indexOf("http://") != -1 || url.indexOf("https://") != -1) {
                    MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                    handler.linkUrl = url;
                    handler.linkType = mode;
                    handler.cancelMessage(30);
                    handler.postDelayed(30, 0);
                }
                return true;
            }
            else if(11 == item.action)
            {
                final String tel = item.str_params.get(0);
                // A number containing "+" first shows an OK/Cancel dialog, and message 34 is
                // posted only on OK; other numbers post it at once.
                boolean internationalCall = (-1 != tel.indexOf("+"));

                if(internationalCall)
                {//国際電話は事前に確認をする
                    MGDialogManager.showTwinBtnAlertDialog(this.activity,
                            this.activity.getString(R.string.MGV_DLG_MSG_WARNING_INTERNATIONALCALL),
                            this.activity.getString(R.string.MGV_DLG_LABEL_OK),
                            this.activity.getString(R.string.MGV_DLG_LABEL_CANCEL),
                            new MGDialogManager.TwinBtnAlertDlgListener(){
                                @Override
                                public void onResult(boolean selectedPositive){
                                    if(selectedPositive){
                                        MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                                        handler.phoneNumber = tel;
                                        handler.cancelMessage(34);
                                        handler.postDelayed(34, 0);
                                    }
                                }
                            }
                    );
                }
                else
                {
                    MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                    handler.phoneNumber = tel;
                    handler.cancelMessage(34);
                    handler.postDelayed(34, 0);
                }

                return true;
            }
            else if(10 == item.action)
            {
                // The link origin is recorded for history before posting message 33.
                activity.purchaseContentsManager.addLinkHistory(item.event_page);
                int annotationID = item.int_params.get(0);
                MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                handler.cancelMessage(33);
                handler.postDelayed(33, 0);
                return true;
            }
            else if(6 == item.action)
            { //SE
                String file_path = item.str_params.get(0);
                String path = file_path;
                int play_repeat = item.int_params.get(0);
                int range_min = item.int_params.get(1);
                int range_max = item.int_params.get(2);

                if(path.indexOf("http://") == -1 && path.indexOf("https://") == -1)
                {
                    path = PathUtils2.newBuilder("file://").append(activity.purchaseContentsManager.getContentsFile(path, false)).toString();
                }

                MGSoundManager sm = activity.soundManager;

                sm.active = true;

                boolean isExternalStorageReadable = ViewerUtil.isExternalStorageReadable();
                if(isExternalStorageReadable){
                    sm.soundHandler.pendingPath = path;
                    sm.soundHandler.pendingLoops = play_repeat;
                    sm.soundHandler.pendingStart = range_min;
                    sm.soundHandler.pendingEnd = range_max;
                    MGSoundManager.SMHandler.cancelMessage((sm.soundHandler), 1);
                    MGSoundManager.SMHandler.scheduleMessage((sm.soundHandler), 1, 0);
                }

                return true;
            }
            else if(7 == item.action)
            { //BGM
                // Same path handling as sound, but the values go to the secondary pending slots
                // and message 3.
                String file_path = item.str_params.get(0);
                String path = file_path;
                int loop = item.int_params.get(0);           // count              [0]
                int range_min = item.int_params.get(1);      // 範囲開始ページ     [1]
                int range_max = item.int_params.get(2);      // 範囲終了ページ     [2]
                if(path.indexOf("http://") == -1 && path.indexOf("https://") == -1)
                {
                    path = PathUtils2.newBuilder("file://").append(activity.purchaseContentsManager.getContentsFile(path, false)).toString();
                }

                MGSoundManager sm = activity.soundManager;

                sm.active = true;

                boolean isExternalStorageReadable = ViewerUtil.isExternalStorageReadable();
                if(isExternalStorageReadable){
                    sm.soundHandler.pendingSecondaryPath = path;
                    sm.soundHandler.pendingSecondaryStart = range_min;
                    sm.soundHandler.pendingSecondaryEnd = range_max;
                    sm.soundHandler.pendingSecondaryLoops = loop;
                    MGSoundManager.SMHandler.cancelMessage((sm.soundHandler), 3);
                    MGSoundManager.SMHandler.scheduleMessage((sm.soundHandler), 3, 0);
                }
                return true;
            }
            else if(1 == item.action)
            { //LOG
                doLog();
                return true;
            }
            else if(13 == item.action)
            { //contentto
                // The next position is move_page as a string when int_params[0] is present and not
                // -1, else a non-empty move_index, else null; move_page 12 posts "12".
                if(1 <= item.str_params.size())
                {
                    //値のソースのエラーハンドリングはここではしない
                    String contentID = item.str_params.get(0);
                    String nextValue = null;
                    if(1 <= item.int_params.size() && item.int_params.get(0) != -1){
                        nextValue = Integer.toString(item.int_params.get(0));
                    }
                    else if(2 <= item.str_params.size())
                    {
                        if(item.str_params.get(1) != null && item.str_params.get(1).length() != 0) {
                            nextValue = item.str_params.get(1);
                        }
                    }
                    MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                    handler.viewContentId = contentID;
                    handler.viewPage = nextValue;
                    handler.cancelMessage(44);
                    handler.postDelayed(44, 0);
                }
                return true;
            }
            else if(14 == item.action) {
                // detail wins over search and picks typeId, search picks typeSearch; with neither,
                // storeId is null and storeType stays 0.
                String path = null;
                int currentStorePage = 0;
                if(item.str_params.get(0) != null && !item.str_params.get(0).isEmpty()) {
                    currentStorePage = activity.glView.glHandler.typeId;
                    path = item.str_params.get(0);
                } else if(item.str_params.get(1) != null && !item.str_params.get(1).isEmpty()){
                    currentStorePage = activity.glView.glHandler.typeSearch;
                    path = item.str_params.get(1);
                }else {
                    // 不正な引数
                    path = null;
                }

                MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                handler.storeType = currentStorePage;
                handler.storeId = path;
                handler.cancelMessage(45);
                handler.postDelayed(45, 0);
                return true;
            }
            else if(12 == item.action)
            { //tweet
                // A tweet item without a message posts a null share text.
                String message = item.str_params.size() > 0 ? item.str_params.get(0) : null;

                MgvGLSurfaceView.GLHandler handler = activity.glView.glHandler;
                handler.shareText = message;
                handler.cancelMessage(46);
                handler.postDelayed(46, 0);
                return true;
            }
        } else {
            // Any event with no matching item, including taps outside every area, stops sound.
            stopSound();
        }
        // Reached only on dispatches that did not return early, so an on-load dispatch that finds
        // no enabled on-load item finally allows tap matching.
        if (4 == eventType) {
            firstLoadDone = true;
        }

        return false;
    }

    /**
     * Decides in the background whether the tail page's layers name a next content. It returns -1
     * for no items, no end-function layout or no target. A target of "next" in any letter case
     * falls back to the base task, and any other target must be found by findPurchasableItem, in
     * which case it is returned as responseText with 0.
     */
    public static class CheckAndPrepareNextContentTask extends PrepareNextContentTask {
        public final List<MGLayerItem> layerItems;

        public CheckAndPrepareNextContentTask(Context context, MGPurchaseContentsManager purchaseManager, String cid, List<MGLayerItem> layerItems, OnResultListener onResultListener) {
            super(context, purchaseManager, cid, onResultListener);
            this.layerItems = layerItems;
        }

        @Override
        public Long doInBackground(String... args) {
            if (layerItems == null) {
                return -1L;
            }

            EndFunction.EndFunctionDlgInfo endFunctionDlgInfo = new EndFunction.EndFunctionDlgInfo();
            EndFunction.EnqueteDlgInfo enqueteDlgInfo = new EndFunction.EnqueteDlgInfo();
            if (!collectEndFunctionInfo(layerItems, endFunctionDlgInfo, enqueteDlgInfo)) {
                return -1L;
            }

            if (endFunctionDlgInfo.target == null) {
                return -1L;
            }

            // 大文字小文字を区別せずに"next"を判定する
            else if (endFunctionDlgInfo.target.toLowerCase().equals("next")) { // next content
                return super.doInBackground(args);
            }
            else if (findPurchasableItem(endFunctionDlgInfo.target) == null) {
                return -1L;
            }
            this.responseText = endFunctionDlgInfo.target;
            return 0L;
        }
    }

    /**
     * The cid argument goes to no field; onPostExecute forwards the numeric result and
     * responseText to the listener when one is set.
     */
    public static class PrepareNextContentTask extends EndFunction.NextContentTaskBase {
        public final OnResultListener onResultListener;

        public PrepareNextContentTask(Context context, MGPurchaseContentsManager purchaseManager, String cid, OnResultListener onResultListener) {
            super(context, purchaseManager);
            this.onResultListener = onResultListener;
        }

        @Override
        public void onPostExecute(Long result) {
            OnResultListener listener = this.onResultListener;
            if (listener != null) {
                listener.onResult(result.intValue(), responseText);
            }
        }

        public interface OnResultListener {
            void onResult(int result, String responseText);
        }
    }

    /**
     * Reads the tail page's layer file synchronously on the calling thread; when it yields no
     * items, next content counts as ready and nextContentPath is left unchanged. The task's list
     * is separate from layerItems, so its disabling of items does not affect dispatch.
     */
    public void prepareNextContent() {
        nextContentReady = false;
        final ArrayList<MGLayerItem> layerItems = readLayerItems(this.activity.pageManager.getLogicalTailPage());
        if (layerItems == null) {
            nextContentReady = true;
            return;
        }

        nextContentTask = new CheckAndPrepareNextContentTask(this.activity, purchaseManager, this.activity.contentId, layerItems,
                new PrepareNextContentTask.OnResultListener() {
                    @Override
                    public void onResult(int result, String responseText) {
                        // The path becomes responseText only for result 0 with an online item
                        // behind it, otherwise an empty string. A deferred end-function request is
                        // replayed only if the activity is still running and the viewer is at the
                        // logical tail page.
                        nextContentReady = true;
                        nextContentPath = "";
                        if (result == 0 && MGContentsManager.getOnlineItem(responseText) != null) {
                            nextContentPath = responseText;
                        }
                        if (endFunctionPending) {
                            endFunctionPending = false;
                            if (!activity.isFinishing() && activity.pageManager.isLogicalTailPage(MGNativeManager.nativeGetCurrentPage(), activity.glView.nativeGetDisplayMode())) {
                                handleEndFunction(layerItems);
                            }
                        }
                        nextContentTask = null;
                    }
                });
        nextContentTask.execute(this.activity.contentId);
    }

    /**
     * 指定ページのレイヤ項目を読み込む。
     */
    public final ArrayList<MGLayerItem> readLayerItems(int page) {
        //レイヤファイル
        String filePath = activity.purchaseContentsManager.getPageFilePath(page, 5);
        // Returns null for a missing or invalid file and for read or JSON failures;
        // onloadAvailable is true, so every on-load item is kept.
        if (!activity.fileManager.exists(filePath)) {
            return null;
        }

        if (!activity.isValidContentFile(filePath)) {
            return null;
        }

        byte[] buf;
        try {
            //データ読み込み
            buf = activity.fileManager.readFile(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        buf = MGNativeManager.decryptSingleContent(buf);

        try {
            return parseLayerItems(buf, page, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 読み込み中のローダースレッドの終了待ち */
    public void waitForLoaders() {
        // Spins with yields until every started loader has decremented the count; loaders are not
        // interrupted.
        while (loaderCount > 0) {
            Thread.yield();
        }
    }
}
