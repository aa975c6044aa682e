/*
 * Appends aid and an order parameter carrying fids to targetUrl, joined with "&" when it already
 * has a query and "?" otherwise.
 */
package com.talbeza.android.sh_hanadan.common.connect;

public class ConnectV2Contents {

    public static StringBuilder buildContentsUrl(String targetUrl, String aid, String fids) {
        StringBuilder strParam = new StringBuilder(targetUrl);
        if (targetUrl.contains("?")) {
            strParam.append("&");
        } else {
            strParam.append("?");
        }
        strParam.append("aid=").append(aid).append("&order=").append(fids);

        return strParam;
    }
}
