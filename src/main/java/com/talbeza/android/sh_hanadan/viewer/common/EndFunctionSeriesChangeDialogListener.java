/*
 * Holds the EndFunction only for its context, which both builds the Intent and starts the
 * activity. The listener keeps no other state.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

import android.content.Intent;

import com.talbeza.android.sh_hanadan.common.MGDialogManager;
import com.talbeza.android.sh_hanadan.episode.DailyEpisodeSelectActivity;

/**
 * Yes opens DailyEpisodeSelectActivity with the SERIES_CHANGE fragment. No and cancel do nothing.
 */
public class EndFunctionSeriesChangeDialogListener implements MGDialogManager.TwinBtnAlertDlgListenerWithCancel {
    public final EndFunction endFunction;

    public EndFunctionSeriesChangeDialogListener(final EndFunction endFunction) {
        this.endFunction = endFunction;
    }


    @Override
    public void onResult(boolean yes) {
        if (yes) {
            Intent intent = new Intent(this.endFunction.context, DailyEpisodeSelectActivity.class);
            // Java enums are Serializable, so the fragment kind travels as a Serializable extra
            // under KEY_ADD_FRAGMENT.
            intent.putExtra("KEY_ADD_FRAGMENT", DailyEpisodeSelectActivity.FragmentKind.SERIES_CHANGE);
            this.endFunction.context.startActivity(intent);
        }
    }


    @Override
    public void onCancel() {
    }
}
