/*
 * Fixes the order in which the main activity's dialogs may appear and holds each dialog's mutable
 * state. The static block builds one DialogItem per listed type into a shared static list, which
 * MainDialogManager reads and updates. findDialogItem maps a type to its item by a linear scan.
 * COIN_FOR_SEQUENCE_SIGNIN is declared but never added, so lookups for it return null.
 */
package com.talbeza.android.sh_hanadan.main;

import java.util.ArrayList;
import java.util.List;

/**
 * メインアクティビティのダイアログ表示順を指定する
 *
 */
public class MainDialogConfig {
    /**
     * ダイアログの種類
     */
    public enum MainDialogType {
        EULA,
        NOTIFICATION_SETTING,
        TUTORIAL,
        MOVE_CONTENT_LIST_DATA_TO_NEW_DB,
        FORCE_SIGNIN,
        SELECT_SERIES,
        COIN_FOR_FIRST_INSTALL,
        COIN_FOR_SEQUENCE_SIGNIN,
        RSS_NOTIFICATION,
        RSS_GET_COIN_NOTIFICATION,
        LATEST_VIEWED_CONTENT,
        FCM_TOKEN,
    }

    /**表示順を定義する*/
    public final static List<MainDialogManager.DialogItem> dialogItems = new ArrayList<MainDialogManager.DialogItem>();

    static {
        // List order is display order, not enum order: RSS_GET_COIN_NOTIFICATION comes before
        // RSS_NOTIFICATION. Each item starts as WAITING_REQUEST, so every earlier item must be
        // requested or skipped before a later one can be shown.
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.EULA));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.NOTIFICATION_SETTING));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.TUTORIAL));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.MOVE_CONTENT_LIST_DATA_TO_NEW_DB));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.FORCE_SIGNIN));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.SELECT_SERIES));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.COIN_FOR_FIRST_INSTALL));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.RSS_GET_COIN_NOTIFICATION));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.RSS_NOTIFICATION));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.LATEST_VIEWED_CONTENT));
        dialogItems.add(new MainDialogManager.DialogItem(MainDialogType.FCM_TOKEN));
    }

    /**
     * Returns the first item whose type matches. It returns null for a type with no item, such as
     * COIN_FOR_SEQUENCE_SIGNIN, or for a null type, and MainDialogManager treats null as an
     * unsupported type.
     */
    public static MainDialogManager.DialogItem findDialogItem(MainDialogType type) {
        for (MainDialogManager.DialogItem dialogItem : dialogItems) {
            if (dialogItem.type == type) {
                return dialogItem;
            }
        }
        return null;
    }

}
