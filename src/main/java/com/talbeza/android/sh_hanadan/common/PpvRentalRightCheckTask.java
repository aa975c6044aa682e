/*
 * Sends one GET to the check endpoint for a single rental right and reports through the manager's
 * rental-rights listener. Any non-zero normalized code is passed on with null, and a successful
 * but unparsable body becomes -1. A parsed rental arrives as a one-element list.
 */
package com.talbeza.android.sh_hanadan.common;

import java.util.ArrayList;

/**
 * Checks a single rental right and reports it to the listener as a one-element list.
 */
class PpvRentalRightCheckTask implements Runnable {

    private final PpvManager.GetPpvRentalRightListener listener;
    private final PpvManager manager;
    private final int rightId;

    PpvRentalRightCheckTask(PpvManager manager, int rightId, PpvManager.GetPpvRentalRightListener listener) {
        this.manager = manager;
        this.rightId = rightId;
        this.listener = listener;
    }

    /**
     * Runs on whatever thread calls it, since PpvManager.getPpvRentalRight calls run directly
     * instead of starting a thread.
     */
    @Override
    public void run() {
        final String deviceId = this.manager.deviceId;
        // Make http request string
        StringBuilder sb = new StringBuilder(MGConnectionManager.PPV_RENTAL_RIGHTS_URL);
        sb.append("/");
        sb.append(rightId);
        sb.append("/check");
        sb.append("?did=");
        sb.append(deviceId);
        sb.append("&aid=");
        sb.append("YOUR_APP_ID");
        MGConnectionManager.MGResponse response = MGConnectionManager.request(sb.toString(), null, true, true, -1, -1);
        if(response == null) {
            response = new MGConnectionManager.MGResponse();
        }

        int networkResult = MGConnectionManager.getResultCode(response.resultCode);
        // -5 is passed on like any other failure; unlike the manager's methods, this task does not
        // re-authenticate.
        if(networkResult != 0) {
            this.listener.onRentalRightsResult(networkResult, null);
        } else {
            PpvRentalRight rentalRight = PpvManager.parsePpvRentalRight(this.manager, response.body);
            if(rentalRight == null) {
                this.listener.onRentalRightsResult(-1, null);
            } else {
                ArrayList rentalRights = new ArrayList();
                rentalRights.add(rentalRight);
                this.listener.onRentalRightsResult(networkResult, rentalRights);
            }
        }
    }
}
