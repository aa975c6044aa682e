/*
 * Fetches a text body in the background through MGConnectionManager, then on the UI thread
 * replaces HTML line-break tags with newlines.
 */
package com.talbeza.android.sh_hanadan.common;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;

public class MGDialogManagerMessageBodyFetchTask extends AsyncTask<Void, Void, String> {
    public String doInBackground(Void... params) {
        return fetchMessageBody();
    }

    public void onPostExecute(String result) {
        if (result == null) {
            Log.e("PUBLIS", ">>>>> getMessageBodyAndShowDialog::result body == null!!");
            throw null;
        }
        // Matches <br>, <BR/>, <br /> and the other letter-case mixes.
        result = result.replaceAll("<[Bb][Rr]\\s*/?>", "\n");
        throw null;
    }

    /**
     * Returns null when there is no response, no body, a status other than 200, or an empty body;
     * otherwise it decodes the bytes with the platform default charset.
     */
    public String fetchMessageBody() {
        MGConnectionManager.MGResponse response = MGConnectionManager.request(null, null, false, false, 3000, 5000);
        if (response == null || response.body == null || response.statusCode != HttpURLConnection.HTTP_OK) {
            return null;
        }
        if (response.body.length == 0) {
            return null;
        }
        return new String(response.body);
    }
}
