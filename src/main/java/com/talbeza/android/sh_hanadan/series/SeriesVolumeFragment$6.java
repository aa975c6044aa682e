package com.talbeza.android.sh_hanadan.series;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;

/**
 * Confirm does nothing; the alert only informs.
 */
public class SeriesVolumeFragment$6 implements MGDialogManager.SingleBtnAlertDlgListener {
    public SeriesVolumeFragment$6(SeriesVolumeFragment fragment) {
    }

    @Override
    public void onConfirm() {
    }
}
