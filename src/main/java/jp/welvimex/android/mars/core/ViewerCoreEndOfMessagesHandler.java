/*
 * Reads no payload and returns false, unlike the other MessageHandler classes here, which all
 * return true after reading their payloads.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;

/**
 * メッセージ 0 はメッセージ列の終わりを表す。
 */
public class ViewerCoreEndOfMessagesHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreEndOfMessagesHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        return false;
    }
}
