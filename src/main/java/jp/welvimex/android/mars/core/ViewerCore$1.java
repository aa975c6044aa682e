package jp.welvimex.android.mars.core;

import java.io.DataInput;

/**
 * メッセージ 0 はメッセージ列の終わりを表す。
 */
public class ViewerCore$1 implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCore$1(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) {
        return false;
    }
}
