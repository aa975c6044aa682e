/*
 * Serializes a point-and-text request into the core's shared command buffer. All four public
 * fields must be assigned before run, as nothing in this class sets them.
 */
package jp.welvimex.android.mars.core;

public class ViewerCorePointTextCommand implements Runnable {

    public int startX;
    public int startY;
    public String text;
    public ViewerCore core;

    /**
     * Queues command 27 with sub-command 0, two coordinates and the text.
     */
    @Override
    public void run() {
        core.commandBuffer.put((byte) 27);
        core.commandBuffer.put((byte) 0);
        core.commandBuffer.putInt(startX);
        core.commandBuffer.putInt(startY);
        ViewerCore.putString(core.commandBuffer, text);
    }
}
