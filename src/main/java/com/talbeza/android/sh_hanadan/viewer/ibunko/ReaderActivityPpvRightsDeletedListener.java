/*
 * Receives the PpvManager rights-deletion response and ignores it: the constructor keeps no
 * reference to the reader, and onPpvRightsDeleted does nothing with the response.
 */
package com.talbeza.android.sh_hanadan.viewer.ibunko;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;

public class ReaderActivityPpvRightsDeletedListener implements PpvManager.DeletePpvRightsListener {

    public ReaderActivityPpvRightsDeletedListener(ReaderActivity readerActivity) {
    }

    @Override // com.talbeza.android.sh_hanadan.common.PpvManager.DeletePpvRightsListener
    public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
    }
}
