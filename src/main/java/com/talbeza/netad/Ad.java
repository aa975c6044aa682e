/*
 * Holds one ad's data and turns its image into a Bitmap on demand. The text and URL fields survive
 * Java serialization through the paired writeObject and readObject. Context, backgroundColor and
 * the bitmap cache are transient and must be set again. getBitmap keeps one decoded Bitmap per
 * maxSize under a class-wide lock and falls back to loadBitmap. loadBitmap reads either a bundled
 * asset through context or a local file named by computeCacheKey.
 */
package com.talbeza.netad;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.talbeza.android.sh_hanadan.common.SLIM;
import com.talbeza.android.util.BitmapUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.WeakHashMap;

/**
 * 広告データ
 */
public class Ad implements Serializable {

	private static final long serialVersionUID = -984873595967800210L;

	/**
	 * JSON から広告データを作成する
	 */
	public static interface EnhancedCreateJsonAd {
		public Ad create(final Context context, final String json, final String sourceKey);
	}

	/**
	 * 広告タイプ
	 */
	public static enum AdType {

		NONE,
		STANDARD,
		BANNER,
		HTML;

		/**
		 * Matching ignores case, so "banner" gives BANNER. null gives NONE, and a name matching no
		 * constant makes valueOf throw IllegalArgumentException.
		 */
		public static AdType fromName(final String name) {
			return name != null ? AdType.valueOf(name.toUpperCase()) : NONE;
		}
	}

	//コンテキスト（アセットの読み込みに使用する）
	public transient Context context;

	/**
	 * AdView.showAd copies this in just before building the ad's view, and the banner view uses it
	 * as its background.
	 */
	public transient int backgroundColor;

	//ダイジェストキー
	public volatile String digestKey = null;
	//ソースキー
	public String sourceKey;

	//広告タイプ
	public AdType type;
	//広告ID
	public String adId;
	//広告リンク先
	public String linkUrl;
	//広告画像
	public String imageUrl;
	//広告用アイコン
	public String iconUrl;
	//広告クリック時トラッキング
	public String trackingUrl;

	//広告用テキスト
	public String text;

	//ビットマップキャッシュ
	public transient WeakHashMap<Integer, Bitmap> bitmapCache;


	public Ad() {
		bitmapCache = new WeakHashMap<Integer, Bitmap>();
	}

	/**
	 * 独自直列化
	 * @param ois ObjectInputStream
	 * @throws IOException, ClassNotFoundException
	 */
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {

		// defaultReadObject must come first. The reads below take values in exactly the order
		// writeObject writes them, so both lists must change together.
		ois.defaultReadObject();

		this.type = (AdType) ois.readObject();
		this.adId = (String) ois.readObject();
		this.linkUrl = (String) ois.readObject();
		this.text = (String) ois.readObject();
		this.imageUrl = (String) ois.readObject();
		this.trackingUrl = (String) ois.readObject();
		this.iconUrl = (String) ois.readObject();
		this.sourceKey = (String) ois.readObject();
		this.digestKey = (String) ois.readObject();

		// Transient fields come back null, so the cache is rebuilt here or the first getBitmap
		// call would fail.
		this.bitmapCache = new WeakHashMap<Integer, Bitmap>();
	}

	/**
	 * 独自直列化
	 * @param oos ObjectOutputStream
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {

		oos.defaultWriteObject();

		oos.writeObject(this.type);
		oos.writeObject(this.adId);
		oos.writeObject(this.linkUrl);
		oos.writeObject(this.text);
		oos.writeObject(this.imageUrl);
		oos.writeObject(this.trackingUrl);
		oos.writeObject(this.iconUrl);
		oos.writeObject(this.sourceKey);
		oos.writeObject(this.digestKey);
	}

	/**
	 * キャッシュキー（MD5 hexName）を作成
	 * @return データディレクトリ + MD5 hex キー
	 */
	public final String computeCacheKey() {
		// Stays null when both keys are null or MD5 is unavailable, and then the method returns
		// null instead of a path.
		String key = null;
		if (digestKey != null || sourceKey != null) {
			try {
				// digestKey があればそちらを優先する
				byte[] raw = digestKey == null ? MessageDigest.getInstance("MD5").digest(sourceKey.getBytes()) : MessageDigest.getInstance("MD5").digest(digestKey.getBytes());
				StringBuilder hexStrBuffer = new StringBuilder(raw.length * 2);
				for (byte b : raw) {
					hexStrBuffer.append(Integer.toHexString(b));
				}
				key = hexStrBuffer.toString();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
		}
		return key != null ? SLIM.dataDir + key : null;
	}

	public Bitmap getBitmap(final int maxSize) {

		Bitmap bitmap = null;
		// The lock is on Ad.class, so every ad shares it and decodes run one at a time.
		synchronized (Ad.class) {

			if (bitmapCache.containsKey(maxSize)) {

				bitmap = bitmapCache.get(maxSize);
				// A null entry means an earlier load found nothing, so it is dropped and
				// loadBitmap runs again on every call.
				if (bitmap != null) {

					return bitmap;
				} else {

					bitmapCache.remove(maxSize);
				}
			}

			bitmap = loadBitmap(maxSize);
			bitmapCache.put(maxSize, bitmap);
		}
		return bitmap;
	}

	public boolean hasBitmap() {
		// Size 30 is its own cache key, so this check decodes and keeps a separate Bitmap.
		return getBitmap(30) != null;
	}

	/**
	 * ビットマップを読み込み
	 * @param maxSize
	 * @return ビットマップ
	 */
	public final Bitmap loadBitmap(final int maxSize) {
		Bitmap bitmap = null;
		if (this.imageUrl == null) return null;
		Uri uri = Uri.parse(this.imageUrl);
		// Only file URIs under /android_assets/ are read, from app assets through context, which
		// must be set. Other file paths give null, and any other scheme, or none, decodes the file
		// at computeCacheKey's path.
		if (uri != null && uri.getScheme() != null && uri.getScheme().equals("file")) {
			final String path = uri.getPath();
			if (path.startsWith("/android_assets/")) {
				InputStream is1 = null;
				InputStream is2 = null;
				try {
					final String filename = path.substring("/android_assets/".length());//"/android_assets/".length() == 16
					is1 = context.getAssets().open(filename);
					// Two streams on the same asset go to the decoder, and if either open fails
					// the method returns null.
					is2 = context.getAssets().open(filename);
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
				bitmap = BitmapUtils.decodeStreamWithMaxSize(is1, is2, maxSize);
			}
		} else {
			final String cacheKey = computeCacheKey();
			if (cacheKey != null)
				bitmap = BitmapUtils.decodeFileWithMaxSize(cacheKey, maxSize);
		}
		return bitmap;
	}

}
