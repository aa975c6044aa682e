/*
 * Appends one page-index lookup to the core's shared command buffer, addressed by item index and
 * character index. It uses sub-command 4, next to sub-command 1 for CFI and 3 for ACS position
 * under command 27.
 */
package jp.welvimex.android.mars.core;

public class ViewerCorePageIndexAtCharIndexCommand implements Runnable {

    public final ViewerCore core;
    public final int requestId;
    public final int itemIndex;
    public final int charIndex;

    public ViewerCorePageIndexAtCharIndexCommand(final ViewerCore core,
                                                 final int requestId,
                                                 final int itemIndex,
                                                 final int charIndex) {
        this.core = core;
        this.requestId = requestId;
        this.itemIndex = itemIndex;
        this.charIndex = charIndex;
    }

    /**
     * Command 27 with sub-command 4 and three ints: 14 bytes. Run through ViewerCoreCommandRunner,
     * which retries on overflow and flushes.
     */
    @Override
    public void run() {
        // For requestId 7, item 2 and char 40, the bytes are 27 and 4, then the ints 7, 2 and 40
        // at four bytes each. A ByteBuffer writes them big-endian unless its order was set
        // otherwise, and negative ints go in unchecked.
        core.commandBuffer.put((byte) 27);
        core.commandBuffer.put((byte) 4);
        core.commandBuffer.putInt(requestId);
        core.commandBuffer.putInt(itemIndex);
        core.commandBuffer.putInt(charIndex);
    }
}
