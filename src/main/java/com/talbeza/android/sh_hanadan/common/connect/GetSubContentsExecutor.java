/*
 * Fetches the light contents list under one meta content, either by its ID or, when serialName is
 * set, through the serial sub-contents URL. It checks the account manager, the order and
 * metaContentId in turn, running the completion and returning 0 when one is missing. It then sends
 * a paged request through LightContentsListConnect with the inherited listener.
 */
package com.talbeza.android.sh_hanadan.common.connect;

import android.util.Log;

import com.talbeza.android.util.PathUtils2;

import com.talbeza.android.sh_hanadan.common.MGConnectionManager;
import com.talbeza.android.sh_hanadan.util.StringUtils;

import java.io.UnsupportedEncodingException;

/**
 *指定したコンテンツの下位コンテンツのライトコンテンツリスト取得処理を行うためのクラスです。
 *
 */
public class GetSubContentsExecutor extends ContentsAcquiringExecutor {

	/** コンテンツID */
	public String metaContentId;

	/** シリアル名でコンテンツを取得する */
	public String serialName;

	/**
	 * コンストラクタ
	 */
	public GetSubContentsExecutor(final Void aParam) {
		super(null);
	}

	/**
	 * ライトコンテンツリストの取得を開始します。
	 */
	@Override
	public int startAcquiring() {
		if (accountManager == null) {
			Log.e("PUBLIS", "GetSubContentsExecutor:" + "startContentsAcquiring() mAccountManager is null");
			runCompletion();
			return 0;
		}

		// orderのエンコード
		String encodedOrder = encodeOrder();

		// Like the other early exits, this one calls runCompletion before returning.
		if (encodedOrder == null) {
			PathUtils2.logError("GetSubContentsExecutor:", "startGetLightContentsList() mOrder = null", "PUBLIS");
			runCompletion();
			return 0;
		}

		if (metaContentId == null) {
			Log.e("PUBLIS", "GetSubContentsExecutor:" + "startContentsAcquiring() mMetaContentID is null");
			runCompletion();
			return 0;
		}
		LightContentsListConnect lightContentsListConnect = new LightContentsListConnect(accountManager);
		lightContentsListConnect.acquiringListener = listener;

		// Without a serial name the meta content ID fills SUB_CONTENTS_URL_FORMAT; with one, the
		// fixed serial URL is used and the serial name goes as its own argument.
		if (serialName == null) {
			// 通信するURL作成
			String url = String.format(MGConnectionManager.SUB_CONTENTS_URL_FORMAT, metaContentId);
			lightContentsListConnect.fetchPagedContents("SHXM07A", "1.2.23", url, encodedOrder, offset, limit);

		} else {
			try {
				// The field itself is replaced by its encoded form, and that is the value
				// fetchSerialContents receives; if encoding fails, the raw name is sent.
				serialName = StringUtils.urlEncodeStrict(serialName, true);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("PUBLIS", "GetSubContentsExecutor:" + "startContentsAcquring() The serial_name conversion failed");
			}

			lightContentsListConnect.fetchSerialContents("SHXM07A", "1.2.23", MGConnectionManager.SERIAL_SUB_CONTENTS_URL, encodedOrder, offset, limit, serialName);
		}

		return 0;
	}
}
