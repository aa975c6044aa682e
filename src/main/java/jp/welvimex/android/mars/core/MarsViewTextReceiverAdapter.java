/*
 * Adapts a MarsView text listener to the TextReceiver interface, passing each received text or
 * each failure straight through to it.
 */
package jp.welvimex.android.mars.core;

public class MarsViewTextReceiverAdapter implements TextReceiver {
    public final MarsView.TextReceiveListener listener;

    public MarsViewTextReceiverAdapter(MarsView marsView, MarsView.TextReceiveListener textReceiveListener) {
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
