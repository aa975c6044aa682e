/*
 * Fetches a light contents list filtered by tags, authors, a serial name or an issue name, with
 * optional extra parameters. startAcquiring checks for an account manager, at least one filter and
 * an encodable order. If any is missing, it calls runCompletion and returns 0. Otherwise it
 * URL-encodes the filters and picks the request URL: issue, serial, or the default listing with
 * offset and limit. It then hands everything to LightContentsListConnect together with the
 * inherited listener, through which the result comes back.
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
import java.util.List;

/**
 *ライトコンテンツリスト取得処理を行うためのクラスです。
 *
 */
public class GetLightContentsListExecutor extends ContentsAcquiringExecutor {

	/** タグでコンテンツリストを取得する */
	public String tags;

	/** Authorでコンテンツリストを取得する */
	public List<String> authors;

	/**
	 * parameters is turned into one string by GeneralWebApiParamCreater when set; countLimit and
	 * pageCount are passed through to fetchContentsList as they are and may be null.
	 */
	public LinkedHashMap<String, String> parameters;
	public Integer countLimit;
	public Integer pageCount;

	/** シリアル名での検索 */
	public String serialName = null;
	
	/** 号名称での検索 */
	public String issueName = null;
	
	/**
	 * コンストラクタ
	 */
	public GetLightContentsListExecutor(final Void aParam) {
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
			Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mAccountManager is null = ");
			runCompletion();
			return 0;
		}

		// At least one of the four filters must be set; the order is checked separately below.
		if (tags == null && authors == null && serialName == null && issueName == null) {
			Log.e("PUBLIS", PathUtils2.newBuilder("GetLightContentsListExecutor:startGetLightContentsList() mTags = ")
					.append(tags).append(", mAuthors = ").append(authors).toString());
			runCompletion();
			return 0;
		}

		// tagsのエンコード
		String encodedTags = null;
		if (tags != null) {
			try {
				encodedTags = URLEncoder.encode(tags, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String parameterString = null;
		if (parameters != null) {
			parameterString = GeneralWebApiParamCreater.buildParameterString(parameters);
		}

		// authorsのエンコード
		String encodedAuthor = null;
		// serial_nameのエンコード（失敗時はエンコード前の値を使う）
		String encodedSerialName = serialName;
		// serialName and authors exclude each other: with a serial name set, authors are not sent
		// even if present, and encodedAuthor stays null.
		if (serialName != null) {
			try {
				encodedSerialName = URLEncoder.encode(serialName, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				Log.e("PUBLIS", "GetLightContentsListExecutor:encodeParameter" + "() The conversion failed");
			}
		} else if (authors != null) {
			if (authors == null) {
				Log.e("PUBLIS", "GetLightContentsListExecutor:encodeAutors() authors is null");
				encodedAuthor = "";
			} else {
				// ["author1","author2",...] 形式の文字列を作成
				StringBuilder builder = PathUtils2.newBuilder("[");
				for (int i = 0; i < authors.size(); i++) {
					builder.append("\"");
					builder.append(authors.get(i));
					builder.append("\",");
				}
				// Drops the trailing comma, so ["a","b", becomes ["a","b". An empty list has no
				// comma, so nothing is removed.
				if (!authors.isEmpty()) {
					builder.deleteCharAt(builder.length() - 1);
				}
				encodedAuthor = builder.append("]").toString();
				try {
					// For example, the list A, B becomes ["A","B"] and is sent as
					// %5B%22A%22%2C%22B%22%5D; quotes inside a name are not escaped before
					// encoding.
					encodedAuthor = URLEncoder.encode(encodedAuthor, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e("PUBLIS", "GetLightContentsListExecutor:encodeParameters" + "() The conversion failed");
				}
			}
		}

		// orderのエンコード
		String encodedOrder = encodeOrder();

		if (encodedOrder == null) {
			Log.e("PUBLIS", "GetLightContentsListExecutor:startGetLightContentsList() mOrder = null");
			runCompletion();
			return 0;
		}

		// 通信するURL作成
		String requestUrl = null;
		// A non-empty issueName wins; an empty issueName falls back to the default URL. Without an
		// issue name, serialName selects the serial URL, strictly encoded for the path, while the
		// URLEncoder form above goes as a parameter.
		if (issueName == null) {
			String serialNameForUrl = serialName;
			if (serialNameForUrl == null) { // 通常処理
				requestUrl = buildDefaultRequestUrl();
			}
			else { // シリアル指定
				try {
					serialNameForUrl = StringUtils.urlEncodeStrict(serialNameForUrl, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e("PUBLIS", "GetLightContentsListExecutor:generateRequestUrl() The serial_name conversion failed");
				}
				// If strict encoding fails, the raw serial name goes into the URL.
				requestUrl = String.format(MGConnectionManager.SERIAL_CONTENTS_LIST_URL_FORMAT, serialNameForUrl, offset, limit);
			}
		} else {
			if (!"".equals(issueName)) {
				String encodedIssueName = issueName;
				try {
					encodedIssueName = StringUtils.urlEncodeStrict(encodedIssueName, true);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					Log.e("PUBLIS", "GetLightContentsListExecutor:generateIssueRequestUrl() The conversion failed");
				}
				requestUrl = new String(String.format(MGConnectionManager.ISSUE_CONTENTS_LIST_URL_FORMAT, encodedIssueName, offset, limit));
			} else {
				requestUrl = buildDefaultRequestUrl();
			}
		}

		LightContentsListConnect lightContentsListConnect = new LightContentsListConnect(accountManager);
		lightContentsListConnect.acquiringListener = listener;
		// Every path returns 0; the actual result arrives later through listener.
		lightContentsListConnect.fetchContentsList("SHXM07A", "1.2.23", requestUrl, encodedTags, encodedAuthor, encodedSerialName,
				encodedOrder, offset, limit, parameterString, countLimit, pageCount);

		return 0;
	}

	/**
	 * Reads the offset and limit fields directly, which match the locals startAcquiring copied
	 * from them.
	 */
	public final String buildDefaultRequestUrl() {
		return String.format(MGConnectionManager.CONTENTS_LIST_URL_FORMAT, offset, limit);
	}
	
}
