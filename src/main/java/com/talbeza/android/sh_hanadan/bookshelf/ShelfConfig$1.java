package com.talbeza.android.sh_hanadan.bookshelf;

import android.content.Context;

import com.talbeza.android.sh_hanadan.common.MGAccountManager;
import com.talbeza.android.sh_hanadan.common.MGDatabaseManager;
import com.talbeza.android.sh_hanadan.util.EulaTools;

import java.util.Observable;
import java.util.Observer;

/**
 * EULA確認の Observer
 */
public class ShelfConfig$1 implements Observer {
    public final EulaTools eulaTools;
    public final Context context;
    public final MGDatabaseManager databaseManager;
    public final MGAccountManager accountManager;
    public final String key;

    public ShelfConfig$1(EulaTools eulaTools, Context context, MGDatabaseManager databaseManager,
            MGAccountManager accountManager, String key) {
        this.eulaTools = eulaTools;
        this.context = context;
        this.databaseManager = databaseManager;
        this.accountManager = accountManager;
        this.key = key;
    }

    @Override
    public void update(Observable observable, Object data) {
        // The observer unregisters itself first, so one EULA result triggers at most one follow-up
        // call.
        eulaTools.deleteObserver(this);
        ShelfConfig.eulaObserver.get();
        // Clearing the field lets a later showFirstAlertIfNeeded register a fresh observer.
        ShelfConfig.eulaObserver = null;
        // data must be a Boolean. A null or any other type throws when it is cast and unboxed.
        if ((boolean)data) {
            // EULA同意が完了した場合、注意喚起ダイアログ表示処理へ戻る
            ShelfConfig.showFirstAlertIfNeeded(context, databaseManager, accountManager, key);
        }
    }
}
