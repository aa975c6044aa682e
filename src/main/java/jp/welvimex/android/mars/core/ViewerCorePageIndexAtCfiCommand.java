package jp.welvimex.android.mars.core;

public class ViewerCorePageIndexAtCfiCommand implements Runnable {

    public final ViewerCore core;
    public final int id;
    public final String text;

    public ViewerCorePageIndexAtCfiCommand(final ViewerCore core, final int id, final String text) {
        this.core = core;
        this.id = id;
        this.text = text;
    }

    /**
     * Command 27 with sub-command 1, an id and text. Run through ViewerCoreCommandRunner, which
     * retries on overflow and then flushes.
     */
    @Override
    public void run() {
        core.commandBuffer.put((byte) 27);
        core.commandBuffer.put((byte) 1);
        core.commandBuffer.putInt(id);
        ViewerCore.putString(core.commandBuffer, text);
    }
}
