/*
 * Once the book has loaded, this listener applies the stored initial reference and flushes the
 * core's commands. It then marks the view as loaded and runs the actions that were waiting for the
 * load.
 */
package jp.welvimex.android.mars.core;

import java.util.ArrayList;
import java.util.Iterator;

public class MarsViewInitialReferenceLoadListener extends SimpleViewerStateListener {
    public final MarsView view;
    public final MarsView.InitialReference reference;

    public MarsViewInitialReferenceLoadListener(MarsView marsView, MarsView.InitialReference initialReference) {
        this.view = marsView;
        this.reference = initialReference;
    }

    @Override
    public void onLoadBook() {
        this.view.awaitingCfiRecovery = true;
        // The listener removes itself before doing anything else, so any later load event does not
        // apply the reference again.
        this.view.viewerCore.stateListeners.remove(this);
        MarsView.applyInitialReference(this.view, this.reference, false);
        this.view.viewerCore.flushCommands();
        this.view.loadCompleted = true;
        // The queue is copied and then cleared, so each action runs once and can touch
        // pendingActions without breaking the loop.
        ArrayList<Runnable> arrayList = new ArrayList<>(this.view.pendingActions);
        this.view.pendingActions.clear();
        Iterator<Runnable> it = arrayList.iterator();
        while (it.hasNext()) {
            it.next().run();
        }
    }
}
