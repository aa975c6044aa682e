/*
 * Runnable that shows the EndFunction's progress dialog only while its activity is active;
 * otherwise it does nothing.
 */
package com.talbeza.android.sh_hanadan.viewer.common;

public class EndFunctionShowProgressRunnable implements Runnable {
    public final EndFunction endFunction;

    public EndFunctionShowProgressRunnable(final EndFunction endFunction) {
        this.endFunction = endFunction;
    }

    @Override
    public void run() {
        if (this.endFunction.isActivityActive()) {
            this.endFunction.progressDialog.show();
        }
    }
}
