package jp.welvimex.android.mars.core;

public class ViewerCore$25 implements Runnable {

    public final ViewerCore core;
    public final int x;
    public final int y;
    public final int z;

    public ViewerCore$25(final ViewerCore core,
                         final int x,
                         final int y,
                         final int z) {
        this.core = core;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Command 27 with sub-command 4 and three ints: 14 bytes. Run through ViewerCore$27, which
     * retries on overflow and flushes.
     */
    @Override
    public void run() {
        core.commandBuffer.put((byte) 27);
        core.commandBuffer.put((byte) 4);
        core.commandBuffer.putInt(x);
        core.commandBuffer.putInt(y);
        core.commandBuffer.putInt(z);
    }
}
