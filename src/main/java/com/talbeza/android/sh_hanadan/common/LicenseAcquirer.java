/*
 * Fetches the license for one content item on a worker thread and reports the outcome to a
 * CheckOrderConnectionListener. The constructor picks one ServerApi constant from the content id,
 * the request's plan and the purchase info. run then checks cancellation through
 * MGDownloadManager, may wait one second, and calls that constant's request. Its finally block
 * ends by calling the same constant's dispatch. Each constant builds its own request and may
 * reshape the reply before the listener gets the status code, body, date, content id and reqInfo;
 * for example, it may decode a JSON list of licenses or replace the expiry date. Status -7 reports
 * cancellation and -4 a missing response.
 */
package com.talbeza.android.sh_hanadan.common;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.talbeza.android.sh_hanadan.common.connect.FreeDownload;
import com.talbeza.android.sh_hanadan.common.connect.FreeDownloadResponseBody;
import com.talbeza.android.sh_hanadan.viewer.common.ViewerUtil;
import com.talbeza.android.util.ScreenUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * サーバーからコンテンツのライセンスを取得するためのクラス。
 *
 */
public class LicenseAcquirer implements Runnable {

    public final Context context;
    public final MGDownloadManager downloadManager;
    /**
     * May be null; every dispatch in this class is skipped when it is.
     */
    public final MGTaskManager.CheckOrderConnectionListener listener;
    public final String contentsId;
    public final MGDownloadManager.DlReqInfo reqInfo;
    public final String appId;
    public final String appVersion;
    public final String deviceId;
    public final int formatId;
    public final String contentVersion;
    /**
     * -1 means no PPV id; CHECK_FOR_PPV then sends nothing and run reports -4.
     */
    public final int ppvId;
    /**
     * A positive value selects the rental API in the constructor; with -1, CHECK_FOR_PPV_RENTAL
     * sends nothing.
     */
    public final int rentalId;

    /**
     * Fixed at construction; the same constant both sends the request and shapes the listener
     * call.
     */
    public final ServerApi serverApi;

    /** リクエスト前に待ち合わせを行うか否か */
    public boolean waitBeforeRequest = false;

    /**
     * Each constant pairs a request builder with a dispatch that turns the raw status, body and
     * date into one onOrderChecked call.
     */
    public enum ServerApi {
        CHECK {
            @Override
            public MGConnectionManager.MGResponse request(Context context, String contentsId, String appId, String appVersion,
                               String deviceId, int formatId, String contentVersion, int ppvId, int rentalId) {
                // ppvId and rentalId are not used by this API.
                return MGConnectionManager.connectCheckLicense(context, contentsId, appId, appVersion, deviceId, formatId, contentVersion);
            }

            @Override
            public void dispatch(MGTaskManager.CheckOrderConnectionListener listener, int statusCode, byte[] body, Date licenseExpDate, String contentsId, MGDownloadManager.DlReqInfo reqInfo) {
                listener.onOrderChecked(statusCode, body, licenseExpDate, contentsId, reqInfo);
            }
        },
        MY_CHECK {
            @Override
            public MGConnectionManager.MGResponse request(Context context, String contentsId, String appId, String appVersion,
                               String deviceId, int formatId, String contentVersion, int ppvId, int rentalId) {
                // Builds a body of the form CID=..&DID=..&W=..&H=..&AID=..&AVER=.., with the width
                // and height taken from ScreenUtils, and posts it to MY_CHECK_URL.
                String url = MGConnectionManager.MY_CHECK_URL;
                int width = ScreenUtils.getScreenWidth(context);
                int height = ScreenUtils.getScreenHeight(context);
                StringBuilder builder = new StringBuilder("CID=");
                builder.append(contentsId);
                builder.append("&DID=");
                builder.append(deviceId);
                builder.append("&W=");
                builder.append(width);
                builder.append("&H=");
                builder.append(height);
                builder.append("&AID=");
                builder.append(appId);
                builder.append("&AVER=");
                builder.append(appVersion);
                // CVER and FORMAT are sent only when a content version is given, and then always
                // together.
                if (contentVersion != null) {
                    builder.append("&CVER=");
                    // The version is sent as its digits with the dots removed, e.g. "1.2.3"
                    // becomes 123; anything other than digits and dots makes parseInt throw
                    // NumberFormatException.
                    builder.append(Integer.parseInt(contentVersion.replaceAll("\\.", "")));
                    builder.append("&FORMAT=");
                    builder.append(MGContentsManager.contentFormatName(formatId));
                }
                return MGConnectionManager.connectPost(url, builder.toString(), true, true, 3, 1000L, true);
            }

            @Override
            public void dispatch(MGTaskManager.CheckOrderConnectionListener listener, int statusCode, byte[] body, Date licenseExpDate, String contentsId, MGDownloadManager.DlReqInfo reqInfo) {
                listener.onOrderChecked(statusCode, body, licenseExpDate, contentsId, reqInfo);
            }
        },
        FREE_DOWNLOAD {
            @Override
            public MGConnectionManager.MGResponse request(Context context, String contentsId, String appId, String appVersion,
                               String deviceId, int formatId, String contentVersion, int ppvId, int rentalId) {
                int width = ScreenUtils.getScreenWidth(context);
                int height = ScreenUtils.getScreenHeight(context);
                // FreeDownload builds and sends the request itself; ppvId and rentalId are unused.
                return new FreeDownload(appId, appVersion, deviceId, contentsId, formatId, contentVersion, width, height).call();
            }

            @Override
            public void dispatch(
                    final MGTaskManager.CheckOrderConnectionListener listener,
                    int statusCode, byte[] body, Date licenseExpDate, String contentsId, MGDownloadManager.DlReqInfo reqInfo
            ) {
                byte[] license = null;
                FreeDownloadResponseBody responseBody;
                // A missing body becomes a response whose three lists are all null.
                if (body == null) {
                    responseBody = new FreeDownloadResponseBody(null, null, null);
                } else {
                    List<byte[]> bufs = null;
                    List<String> notFoundIds = null;
                    List<String> unavailableIds = null;
                    // 解析に失敗した項目以降は null のまま扱う
                    try {
                        // The body is decoded with the platform default charset, which is UTF-8 on
                        // Android.
                        JSONObject jresp = new JSONObject(new String(body));
                        List<String> b64s = FreeDownloadResponseBody.toStringList(jresp.optJSONArray("licenses"));
                        // A null list leaves bufs null; otherwise each entry is Base64-decoded in
                        // order, keeping positions.
                        if (b64s == null) {
                            bufs = null;
                        } else {
                            bufs = new ArrayList<>(b64s.size());
                            for (String b64 : b64s) {
                                bufs.add(Base64.decode(b64, Base64.DEFAULT));
                            }
                        }
                        notFoundIds = FreeDownloadResponseBody.toStringList(jresp.optJSONArray("license_not_found_content_ids"));
                        unavailableIds = FreeDownloadResponseBody.toStringList(jresp.optJSONArray("unavailable_content_ids"));
                    } catch (JSONException e) {
                    }
                    responseBody = new FreeDownloadResponseBody(bufs, notFoundIds, unavailableIds);
                }

                // Only a success status is reinterpreted; any other code passes through unchanged
                // with a null license.
                if (statusCode == 0) {
                    if (responseBody.licenses.isEmpty()) {
                        if (responseBody.unavailableContentIds != null && responseBody.unavailableContentIds.contains(contentsId)) {
                            // The content is listed in unavailable_content_ids, so -43 is reported
                            // instead of the general no-license code -14.
                            statusCode = -43;
                        } else {
                            statusCode = -14;
                        }
                    } else {
                        // 最初のライセンスのみ渡す
                        license = responseBody.licenses.get(0);
                    }
                }

                // The listener receives one decoded license, never the raw JSON, and no expiry
                // date.
                listener.onOrderChecked(statusCode, license, null, contentsId, reqInfo);
            }
        },
        CHECK_FOR_PPV {
            @Override
            public MGConnectionManager.MGResponse request(Context context, String contentsId, String appId, String appVersion, String deviceId, int formatId, String contentVersion, int ppvId, int rentalId) {
                // Returning null makes run report -4.
                if (ppvId == -1) return null;

                // A null format list and an unmatched format both return an empty MGResponse
                // without contacting the server; run then dispatches whatever getResultCode makes
                // of its resultCode.
                String[] supportedFormats = SLIM_CONFIG.SUPPORTED_PPV_FORMATS;
                if (supportedFormats != null) {
                    String format = MGContentsManager.contentFormatName(formatId);
                    boolean supported = false;
                    for (String supportedFormat : supportedFormats) {
                        // Format names match ignoring case.
                        if (supportedFormat.equalsIgnoreCase(format)) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        Log.e("PUBLIS", "MGConnectionManager:connectGetPpvLicense() non supported format : " + format);
                        return new MGConnectionManager.MGResponse();
                    }
                    StringBuilder builder = new StringBuilder(MGConnectionManager.PPV_LICENSE_URL);
                    builder.append("/");
                    builder.append(ppvId);
                    builder.append("/license");
                    builder.append("?did=");
                    builder.append(deviceId);
                    builder.append("&aid=");
                    builder.append(appId);
                    builder.append("&aver=");
                    builder.append(appVersion);
                    builder.append("&format=");
                    builder.append(format);
                    // Requests PPV_LICENSE_URL/<ppvId>/license?did=..&aid=..&aver=..&format=..
                    // with no body.
                    return MGConnectionManager.request(builder.toString(), null, true, true, -1, -1);
                }
                Log.e("PUBLIS", "MGConnectionManager:connectGetPpvLicense() there is no supported format for ppv");
                return new MGConnectionManager.MGResponse();
            }

            @Override
            public void dispatch(MGTaskManager.CheckOrderConnectionListener listener, int statusCode, byte[] body, Date licenseExpDate, String contentsId, MGDownloadManager.DlReqInfo reqInfo) {
                // The response's date is replaced with the current time.
                listener.onOrderChecked(statusCode, body, new Date(), contentsId, reqInfo);
            }
        },
        CHECK_FOR_PPV_RENTAL {
            @Override
            public MGConnectionManager.MGResponse request(Context context, String contentsId, String appId, String appVersion, String deviceId, int formatId, String contentVersion, int ppvId, int rentalId) {
                // Same flow as CHECK_FOR_PPV, but with the rental id in the path and no aver
                // parameter.
                if (rentalId == -1) return null;

                String[] supportedFormats = SLIM_CONFIG.SUPPORTED_PPV_FORMATS;
                if (supportedFormats != null) {
                    String format = MGContentsManager.contentFormatName(formatId);
                    boolean supported = false;
                    for (String supportedFormat : supportedFormats) {
                        if (supportedFormat.equalsIgnoreCase(format)) {
                            supported = true;
                            break;
                        }
                    }
                    if (!supported) {
                        Log.e("PUBLIS", "MGConnectionManager:connectGetPpvRentalLicense() non supported format : " + format);
                        return new MGConnectionManager.MGResponse();
                    }
                    StringBuilder builder = new StringBuilder(MGConnectionManager.PPV_RENTAL_LICENSE_URL);
                    builder.append("/");
                    builder.append(rentalId);
                    builder.append("/license");
                    builder.append("?did=");
                    builder.append(deviceId);
                    builder.append("&aid=");
                    builder.append(appId);
                    builder.append("&format=");
                    return MGConnectionManager.request(builder.append(format).toString(), null, true, true, -1, -1);
                }
                Log.e("PUBLIS", "MGConnectionManager:connectGetPpvRentalLicense() there is no supported format for ppv");
                return new MGConnectionManager.MGResponse();
            }

            @Override
            public void dispatch(MGTaskManager.CheckOrderConnectionListener listener, int statusCode, byte[] body, Date licenseExpDate, String contentsId, MGDownloadManager.DlReqInfo reqInfo) {
                // Like CHECK_FOR_PPV, this passes the current time as the date.
                listener.onOrderChecked(statusCode, body, new Date(), contentsId, reqInfo);
            }
        };

        /**
         * Returns the server response, or null when there is nothing to send.
         */
        public abstract MGConnectionManager.MGResponse request(Context context, String contentsId, String appId, String appVersion, String deviceId, int formatId, String contentVersion, int ppvId, int rentalId);

        /**
         * Called only with a non-null listener; each implementation makes exactly one
         * onOrderChecked call.
         */
        public abstract void dispatch(
                MGTaskManager.CheckOrderConnectionListener listener,
                int statusCode, byte[] body, Date licenseExpDate, String contentsId, MGDownloadManager.DlReqInfo reqInfo
        );
    }

    public LicenseAcquirer(Context context, MGDownloadManager downloadManager, MGTaskManager.CheckOrderConnectionListener listener, boolean waitBeforeRequest,
                           String contentsId, MGDownloadManager.DlReqInfo reqInfo, String appId, String appVersion, String deviceId, int formatId, String contentVersion, int ppvId, int rentalId) {
        this.downloadManager = downloadManager;
        this.context = context;
        this.listener = listener;
        this.waitBeforeRequest = waitBeforeRequest;
        this.contentsId = contentsId;
        this.reqInfo = reqInfo;
        this.appId = appId;
        this.appVersion = appVersion;
        this.deviceId = deviceId;
        this.formatId = formatId;
        this.contentVersion = contentVersion;
        this.ppvId = ppvId;
        this.rentalId = rentalId;

        // The order decides the API: a free content id wins over a free-subscription plan, which
        // wins over purchase info; anything else uses CHECK.
        if (ViewerUtil.isFreeShsaContent(contentsId)) {
            serverApi = ServerApi.MY_CHECK;
        } else if (reqInfo.plan.freeSubscription) {
            serverApi = ServerApi.FREE_DOWNLOAD;
        } else if (MGContentsManager.hasPurchaseInfo(contentsId)) {
            // A rentalId of 0 or less uses the plain PPV API; e.g. 0 picks CHECK_FOR_PPV.
            if (rentalId > 0) {
                serverApi = ServerApi.CHECK_FOR_PPV_RENTAL;
            } else {
                serverApi = ServerApi.CHECK_FOR_PPV;
            }
        } else {
            serverApi = ServerApi.CHECK;
        }
    }

    public final boolean dispatchCanceled() {
        // Reports cancellation to the listener as status -7 and tells the caller to stop.
        if (downloadManager.isCanceled(contentsId)) {
            if (listener != null) {
                serverApi.dispatch(listener, -7, null, null, contentsId, reqInfo);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void run() {
        // Stays null after bad arguments, an early cancel, an interrupted wait or a null from
        // request; the finally block turns that into -4.
        MGConnectionManager.MGResponse response = null;

        try {
            // A missing contentsId, appId or appVersion skips the request, so the finally block
            // reports -4.
            if (contentsId != null && appId != null && appVersion != null) {
                // 削除やユーザ操作によるダウンロードのキャンセル発生の確認
                if (downloadManager.isCanceled(contentsId)) {
                    // Returning here still runs the finally block, where dispatchCanceled reports
                    // -7.
                    return;
                }

                try {
                    if (waitBeforeRequest) {
                        // An interrupt during this wait skips the request and leaves response
                        // null.
                        Thread.sleep(1000L);
                    }
                    if (downloadManager.isCanceled(contentsId)) {
                        return;
                    }

                    // サーバーからライセンスを取得
                    response = serverApi.request(context, contentsId, appId, appVersion, deviceId, formatId, contentVersion, ppvId, rentalId);
                } catch (InterruptedException e) {
                }

                // A cancel that arrives after the reply drops the response; the finally block
                // reports -7 instead.
                if (downloadManager.isCanceled(contentsId)) {
                    return;
                }

            } else {
                // 渡された引数が異常なため、再試行せずそのままエラーとして通知
            }
        } finally {
            // Because this return sits in finally, it also discards any exception thrown by the
            // request.
            if (dispatchCanceled()) {
                return;
            }

            // The server result code is mapped by getResultCode before dispatch, and the date
            // comes from the response.
            if (response != null) {
                if (listener != null) {
                    serverApi.dispatch(
                            listener,
                            MGConnectionManager.getResultCode(response.resultCode), response.body, response.date,
                            contentsId, reqInfo
                    );
                }
            } else {
                if (listener != null) {
                    // If the request threw and nothing was cancelled, the exception still
                    // propagates after this call.
                    serverApi.dispatch(listener, -4, null, null, contentsId, reqInfo);
                }
            }
        }
    }

}
