package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.PpvManager;

/**
 * After deleting PPV rights, success requests the right again. Any nonzero code goes to
 * postPurchaseResult with the same showError flag.
 */
public class EndFunction$17 implements PpvManager.DeletePpvRightsListener {
    public final EndFunction endFunction;
    public final boolean showError;

    public EndFunction$17(final EndFunction endFunction, final boolean showError) {
        this.endFunction = endFunction;
        this.showError = showError;
    }

    @Override
    public void onPpvRightsDeleted(MGConnectionManager.MGResponse response) {
        int code = MGConnectionManager.getResultCode(response.resultCode);
        if (code != 0) {
            EndFunction.postPurchaseResult(endFunction, code, showError);
            return;
        }
        // 無効化に成功したので、APV取得・APVチェックをする
        EndFunction.requestPpvRight(endFunction, showError);
    }
}
