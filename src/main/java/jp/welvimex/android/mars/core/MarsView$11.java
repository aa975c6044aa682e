package jp.welvimex.android.mars.core;

/**
 * Forwards both text callbacks unchanged to the wrapped listener. The MarsView argument is not
 * kept.
 */
public class MarsView$11 implements TextReceiver {
    public final MarsView.TextReceiveListener listener;

    public MarsView$11(MarsView marsView, MarsView.TextReceiveListener textReceiveListener) {
        this.listener = textReceiveListener;
    }

    @Override
    public void onFailGettingText() {
        listener.onFailGettingText();
    }

    @Override
    public void onGotText(String text) {
        listener.onGotText(text);
    }
}
