package jp.welvimex.android.mars.core;

public class ViewerCorePageIndexAtUriCommand implements Runnable {

    public final ViewerCore core;
    public final int id;
    public final String text;

    public ViewerCorePageIndexAtUriCommand(final ViewerCore core, final int id, final String text) {
        this.core = core;
        this.id = id;
        this.text = text;
    }

    /**
     * Command 27 with sub-command 2, an id and text. Run through ViewerCoreCommandRunner, which
     * retries on overflow.
     */
    @Override
    public void run() {
        core.commandBuffer.put((byte) 27);
        core.commandBuffer.put((byte) 2);
        core.commandBuffer.putInt(id);
        ViewerCore.putString(core.commandBuffer, text);
    }
}
