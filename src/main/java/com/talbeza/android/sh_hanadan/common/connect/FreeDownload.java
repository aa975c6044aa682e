/*
 * Requests a free download of one content item and returns the server response as a Callable.
 * call() looks up the online item for contentId. If the item is free and flagged as a paid
 * magazine purchase, it uses the subscription free-download URL; otherwise it uses the plain one.
 * Either way it attaches the account ID and a gzipped, Base64-encoded JSON body as query
 * parameters. The JSON holds width, height and a one-element contents array built from the
 * constructor's fields. An unknown contentId returns an empty MGResponse without sending anything.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGOnlineContentsListItem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 無料購入を行うためにwebアクセスをするためのクラスです。
 *
 */
public final class FreeDownload implements Callable<MGConnectionManager.MGResponse> {
    public final String accountId;
    public final String appVersion;
    public final String deviceId;
    public final String contentId;
    public final int contentFormat;
    public final String contentVersion;
    public final int width;
    public final int height;

    public FreeDownload(final String aAccountId, final String aAppVersion, final String aDeviceId,
            final String aContentId, final int aContentFormat, final String aContentVersion, int aWidth, int aHeight) {
        accountId = aAccountId;
        appVersion = aAppVersion;
        deviceId = aDeviceId;
        contentId = aContentId;
        contentFormat = aContentFormat;
        contentVersion = aContentVersion;
        width = aWidth;
        height = aHeight;
    }

    @Override
    public MGConnectionManager.MGResponse call() {
        final MGOnlineContentsListItem item = MGContentsManager.getOnlineItem(contentId);
        if (item == null) {
            return new MGConnectionManager.MGResponse();
        }
        final String downloadJSONUrl;
        final boolean isPaidSubscription = item.shuhoMagazinePurchase;
        // The subscription URL gets only AID and the JSON; the other branch also sends the app
        // version and the device ID.
        if (item.isFree() && isPaidSubscription) {
            Uri.Builder builder = Uri.parse(MGConnectionManager.SUBSCRIPTION_FREE_DOWNLOAD_URL).buildUpon();
            String compressedJson = this.buildCompressedJson();
            builder.appendQueryParameter("AID", accountId);
            builder.appendQueryParameter("COMPRESSED_JSON", compressedJson);
            downloadJSONUrl = builder.build().toString();
        } else {
            Uri.Builder builder = Uri.parse(MGConnectionManager.FREE_DOWNLOAD_URL).buildUpon();
            String compressedJson = buildCompressedJson();
            builder.appendQueryParameter("AID", accountId);
            builder.appendQueryParameter("AVER", appVersion);
            builder.appendQueryParameter("DID", deviceId);
            builder.appendQueryParameter("COMPRESSED_JSON", compressedJson);
            downloadJSONUrl = builder.build().toString();
        }
        return MGConnectionManager.request(downloadJSONUrl, null, true, true, -1, -1);
    }

    public final String buildCompressedJson() {
        final JSONObject requestJSON = new JSONObject();
        try {
            requestJSON.put("width", width);
            requestJSON.put("height", height);
            requestJSON.put("contents", buildContentsArray());
        } catch (JSONException e) {
            Log.w("FreeDownload", "unexpected exception", e);
        }
        // getBytes() uses the platform default charset, which is UTF-8 on Android.
        final byte[] jsonBytes = requestJSON.toString().getBytes();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            final GZIPOutputStream outputStream = new GZIPOutputStream(result);
            try {
                outputStream.write(jsonBytes);
            } finally {
                // Closing in finally writes the gzip trailer into result before toByteArray reads
                // it; without the close the compressed data would be incomplete.
                outputStream.close();
            }
        } catch (IOException e) {
            // On an IO error the bytes written so far are still encoded and sent.
            Log.w("FreeDownload", "unexpected exception", e);
        }
        // Flag 10 is Base64.URL_SAFE (8) plus NO_WRAP (2): '-' and '_' replace '+' and '/' and no
        // line breaks are added, so the value can go straight into a query parameter.
        return Base64.encodeToString(result.toByteArray(), 10);
    }

    public final JSONArray buildContentsArray() throws JSONException {
        final JSONObject currentContents = new JSONObject();
        currentContents.put("content_id", contentId);
        currentContents.put("content_format", MGContentsManager.contentFormatName(contentFormat));
        currentContents.put("content_version", MGContentsManager.parseVersionInt(contentVersion));
        JSONArray contentsArray = new JSONArray();
        contentsArray.put(currentContents);
        return contentsArray;
    }
}
