package com.talbeza.android.sh_hanadan.viewer.common;

import android.app.AlertDialog;
import android.view.View;

public class ViewerUtil$3 implements View.OnClickListener {
        public final AlertDialog dialog;

        public ViewerUtil$3(AlertDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            // cancel() rather than dismiss() makes the dialog's OnCancelListener run.
            dialog.cancel();
        }
    }
