package jp.welvimex.android.mars.core;

public class ViewerCorePageIndexAtAcsPositionCommand implements Runnable {

    public final ViewerCore core;
    public final int id;
    public final String text;

    public ViewerCorePageIndexAtAcsPositionCommand(final ViewerCore core, final int id, final String text) {
        this.core = core;
        this.id = id;
        this.text = text;
    }

    /**
     * Command 27 with sub-command 3, an id and text. Run through ViewerCoreCommandRunner, which
     * retries on overflow.
     */
    @Override
    public void run() {
        core.commandBuffer.put((byte) 27);
        core.commandBuffer.put((byte) 3);
        core.commandBuffer.putInt(id);
        ViewerCore.putString(core.commandBuffer, text);
    }
}
