/*
 * Fetches a light contents list by individual delivery ID or by a map of tag parameters. It runs
 * the same account-manager, filter and order checks as the other executors, each failure running
 * the completion and returning 0. It then turns the tags map into a parameter string and
 * URL-encodes the delivery ID. The delivery URL is chosen when an ID is given, the default list
 * URL otherwise, and fetchIndividualDelivery sends the request with the inherited listener.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.util.GeneralWebApiParamCreater;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 *ライトコンテンツリスト取得処理を行うためのクラスです。
 *
 */
public class GetLightContentsListOfDeliveryIdExecutor extends ContentsAcquiringExecutor {

	/** パラメータの配列 */
	public LinkedHashMap<String, String> tags;
	
	/** 個別配信IDでコンテンツリストを取得する */
	public String individualDeliveryId = null;
	
	/**
	 * コンストラクタ
	 */
	public GetLightContentsListOfDeliveryIdExecutor(final Void aParam) {
		super(null);
	}

	/**
	 * ライトコンテンツリストの取得を開始します。
	 */
	@Override
	public int startAcquiring() {
		int offset = this.offset;
		int limit = this.limit;

		if (accountManager == null) {
			Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:startGetLightContentsList() mAccountManager is null = ");
			runCompletion();
			return 0;
		}

		if (tags == null && individualDeliveryId == null) {
			Log.e("PUBLIS", PathUtils2.newBuilder("GetLightContentsListOfDeliveryIdExecutor:startGetLightContentsList() mTags = ")
					.append(tags).toString());
			runCompletion();
			return 0;
		}

		// tagsのエンコード
		String encodedTags = null;
		if ( tags != null ) {
		    // The map goes through GeneralWebApiParamCreater and is passed in the tags position,
		    // not URL-encoded like a plain tag string.
		    encodedTags = GeneralWebApiParamCreater.buildParameterString(tags);
        }
		// 個別配信IDのエンコード（失敗時はエンコード前の値を使う）
        String encodedIndividualDeliveryId = individualDeliveryId;
		// The ID is encoded twice in different ways: URLEncoder for the parameter and
		// urlEncodeStrict for the URL path. Each falls back to the raw ID on failure.
		if (individualDeliveryId != null) {
			try {
				encodedIndividualDeliveryId = URLEncoder.encode(individualDeliveryId, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:encodeParameter" + "() The conversion failed");
			}
		}

		// orderのエンコード
		String encodedOrder = encodeOrder();

		if (encodedOrder == null) {
			Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:startGetLightContentsList() mOrder = null");
			runCompletion();
			return 0;
		}

		String requestUrl = null;
		// Without a delivery ID the default list URL with offset and limit is used, so only the
		// tag parameters narrow the result.
		if (individualDeliveryId == null) {
			requestUrl = String.format(MGConnectionManager.CONTENTS_LIST_URL_FORMAT, offset, limit);
		} else {
			// individualDeliveryIdのエンコード
			String deliveryIdForUrl = individualDeliveryId;
			try {
				deliveryIdForUrl = StringUtils.urlEncodeStrict(deliveryIdForUrl, true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("PUBLIS", "GetLightContentsListOfDeliveryIdExecutor:generateRequestUrl() The individual_sequential_delivery_id conversion failed");
			}
			// 個別配信用URL
			requestUrl = String.format(MGConnectionManager.DELIVERY_CONTENTS_LIST_URL_FORMAT, deliveryIdForUrl, offset, limit);
		}

		LightContentsListConnect lightContentsListConnect = new LightContentsListConnect(accountManager);
		lightContentsListConnect.acquiringListener = listener;
		lightContentsListConnect.fetchIndividualDelivery("SHXM07A", "1.2.23", requestUrl, encodedTags, encodedIndividualDeliveryId, encodedOrder, offset, limit);

		return 0;
	}

}
