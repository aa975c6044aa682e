package com.talbeza.android.sh_hanadan.viewer.common;

import com.talbeza.android.sh_hanadan.common.PpvManager;
import com.talbeza.android.sh_hanadan.common.PpvRentalRight;

import java.util.List;

public class ViewerUtil$1 implements PpvManager.GetPpvRentalRightListener {
        /**
         * Discards the rental-rights result; neither ret nor result is read.
         */
        @Override
        public void onRentalRightsResult(int ret, List<PpvRentalRight> result) {
            // 処理結果は使用しない
        }
    }
