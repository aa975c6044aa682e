/*
 * Runs a command-writing task posted to a handler. It does nothing once the core is destroyed,
 * rewrites the task's output from its start position after each buffer overflow, and then flushes
 * everything to native.
 */
package jp.welvimex.android.mars.core;

import java.nio.BufferOverflowException;

public class ViewerCoreCommandRunner implements Runnable {

    public final ViewerCore core;
    public final Runnable task;

    public ViewerCoreCommandRunner(final ViewerCore core, final Runnable task)
    {
        this.core = core;
        this.task = task;
    }

    @Override
    public void run() {
        if (core.nativeContext == null) {
            return;
        }
        final int position = core.commandBuffer.position();
        while (true) {
            try {
                task.run();
                break;
            } catch (BufferOverflowException ignored) {
                core.expandBuffer(position);
            }
        }
        core.flushCommands();
    }
}
