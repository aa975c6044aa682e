package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGPurchaseContentsManager;

public class ViewerUtil$2 implements MGPurchaseContentsManager.DeleteDownloadContentsListener {
        public final MGPurchaseContentsManager mgPurchaseContentsMgr;
        public final String contentsId;

        public ViewerUtil$2(MGPurchaseContentsManager mgPurchaseContentsMgr, String contentsId) {
            this.mgPurchaseContentsMgr = mgPurchaseContentsMgr;
            this.contentsId = contentsId;
        }

        @Override
        public void onDeleted() {
            // When the first deletion reports done, the same ID is deleted again through
            // deleteContents. The inner listener is empty, so completion of this second step is
            // not observed.
            this.mgPurchaseContentsMgr.deleteContents(this.contentsId, new MGPurchaseContentsManager.DeleteDownloadContentsListener() {
                @Override
                public void onDeleted() {
                }
            });
        }
    }
