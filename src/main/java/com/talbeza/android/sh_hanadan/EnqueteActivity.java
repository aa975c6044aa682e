/*
 * Shows a survey page in the inherited web view with the title background hidden. It builds the
 * URL from the store host, the enqueteId extra and the device id. The cached coin info is dropped
 * when the activity is leaving for good.
 */
package com.talbeza.android.sh_hanadan;

import android.os.Bundle;
import android.view.View;

import com.talbeza.android.sh_hanadan.common.CoinManager;
import com.talbeza.android.sh_hanadan.common.SLIM_CONFIG;

public class EnqueteActivity extends DefaultWebActivity {
    public CoinManager coinManager;
    public String enqueteId;
    public String deviceId;
    public String enqueteUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PBApplication pbApplication = (PBApplication) getApplication();
        this.coinManager = pbApplication.getCoinManager();
        this.deviceId = pbApplication.getDid();
        this.enqueteId = getIntent().getStringExtra("enqueteId");
        findViewById(R.id.default_webview_title_background).setVisibility(View.GONE);
        // For example, enqueteId "42" gives ".../api4app/v2/enquetes/42.html?...&did=" followed by
        // the device id. A missing extra makes the path segment the text "null".
        this.enqueteUrl = "https://" + SLIM_CONFIG.STORE_HOST + "/api4app/v2/enquetes/" + this.enqueteId + ".html?aid=YOUR_APP_ID&did=" + this.deviceId;
        webViewWithFooter.loadUrl(this.enqueteUrl);
    }

    @Override
    public void onPause() {
        super.onPause();
        // onPause also runs when the activity only goes to the background, so the cache is reset
        // only on a real finish.
        if (isFinishing()) {
            this.coinManager.resetCoinInfoCache();
        }
    }
}
