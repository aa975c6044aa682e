/*
 * Reads a request key followed by exactly two reading position entries and passes the two-element
 * list to onReceiveReadingPositionIds on every state listener.
 */
package jp.welvimex.android.mars.core;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;

public class ViewerCoreReadingPositionIdsHandler implements ViewerCore.MessageHandler {

    public final ViewerCore core;

    public ViewerCoreReadingPositionIdsHandler(ViewerCore core) {
        this.core = core;
    }

    @Override
    public boolean handleMessage(final DataInput in) throws IOException {
        final int key = in.readInt();
        final ArrayList<ReadingPositionIdentifier> positionIdentifiers = new ArrayList<>();

        // Each entry starts with a presence flag. An absent entry becomes a default
        // ReadingPositionIdentifier, so the list always holds two items in the order they were
        // read.
        for (int i = 0; i < 2; ++i) {
            final boolean isDefault = !in.readBoolean();
            if (isDefault) {
                positionIdentifiers.add(new ReadingPositionIdentifier());
            } else {
                // A present entry carries a page index, a position and three readString strings;
                // the CssSelectorContainer is built from the page index and acsPosition.
                final int pageIndex = in.readInt();
                final int position = in.readInt();
                final String acsPosition = ViewerCore.readString(core, in);
                final String selector = ViewerCore.readString(core, in);
                final String cssSelectorJson = ViewerCore.readString(core, in);
                final MarsView.CssSelectorContainer cssSelector =
                        new MarsView.CssSelectorContainer(pageIndex, acsPosition);
                positionIdentifiers.add(new ReadingPositionIdentifier(
                        pageIndex, position, acsPosition, selector, cssSelectorJson, cssSelector));
            }
        }

        for (ViewerStateListener listener : core.stateListeners) {
            listener.onReceiveReadingPositionIds(key, positionIdentifiers);
        }
        return true;
    }
}
