/*
 * Helpers that prepare page files for the viewer: they strip a file extension, fetch and check the
 * .enc file beside a missing plain file, decrypt it into the plain path with a license and one of
 * two keys, and delete decrypted copies that have an encrypted source.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

import com.talbeza.android.sh_hanadan.common.MGContentsManager;
import com.talbeza.android.sh_hanadan.common.MGFileManager;
import com.talbeza.android.sh_hanadan.common.MGNativeManager;
import com.talbeza.android.sh_hanadan.viewer.common.ContentCheckUtil;

import java.io.IOException;

/** 作品ビューア用のユーティリティクラス */
public class MGViewerUtil {

	/** パスの最後の要素に拡張子があれば、それを取り除く */
	public static String stripExtension(final String fileName) {
		final int lastSlashIndex = fileName.lastIndexOf("/");
		// Only the part after the last slash is searched for a dot. So "dir.v2/page" is returned
		// unchanged, while "dir/page.tar.gz" becomes "dir/page.tar".
		final int index = fileName.substring(lastSlashIndex + 1).lastIndexOf(".");
		if (index == -1) {
			return fileName;
		}
		return fileName.substring(0, fileName.lastIndexOf("."));
	}

	/**
	 * ファイルが存在しない場合は、残っているファイルを削除する
	 * @return ファイルを削除した場合はtrue
	 */
	public static boolean deleteStaleFile(final String path, final MGFileManager fileManager) {
		// This returns false and keeps the file when it exists. Otherwise it deletes the path and
		// returns true.
		if (fileManager.exists(path)) {
			return false;
		}
		MGFileManager.delete(path);
		return true;
	}

	/**
	 * 指定のファイルを後続処理のために準備する（暗号化ファイルの取得・検査・復号）。
	 *
	 * @param path パス
	 * @return 0:成功、1:取得失敗、2:検査失敗、3:読み込みまたは復号失敗、4:暗号化ファイルなし
	 */
	public static int prepareContent(final String path, final MGFileManager fileManager,
																	 final MGContentsManager contentsManager, final ContentCheckUtil.ContentCheckUtilForViewer viewerUtil,
																	 final String noOtpKeyString, final String regeneratedKeyString
	) {
		// The .enc name sits beside the plain file, for example "p/12.jpg" gives "p/12.enc".
		final String keyPath = stripExtension(path) + ".enc";

		// ファイルが無い場合は、暗号化ファイルを取得して検査する
		if (deleteStaleFile(path, fileManager)) {
			MGFileManager.delete(path);

			if (!MGFileManager.fetchFile(keyPath, fileManager.getSourcePath(keyPath))) {
				return 1;
			}

			if (!fileManager.exists(keyPath)) {
				return 4;
			}

			try {
				if (!viewerUtil.isContentAvailable(keyPath)) {
					return 2;
				}
			} catch (final IOException e) {
				e.printStackTrace();
				return 3;
			}
		}

		// Decryption runs whether or not the fetch branch above ran. It writes the plain file at
		// path from the .enc file, using the current content's license.
		final String encPath = stripExtension(path) + ".enc";
		final byte[] license = contentsManager.getLicenseBytes(contentsManager.getCurrentContentsInfo().contentId);

		// ライセンスと鍵を使用して復号
		boolean enc_res = MGNativeManager.decryptWithKeys(license,
			noOtpKeyString.getBytes(), encPath, path);

		// 失敗した場合は、もう一方の鍵で再度復号
		if (enc_res == false && regeneratedKeyString != null) {
			// The second key is tried only after the first one fails and only when it is non-null.
			// noOtpKeyString must not be null. getBytes uses the platform default charset.
			enc_res = MGNativeManager.decryptWithKeys(license,
				regeneratedKeyString.getBytes(), encPath, path);
		}

		if (!enc_res) {
			return 3;
		}

		return 0;
	}

	/** 暗号化ファイルがある場合は、復号済みのファイルを削除する */
	public static void deleteIfEncrypted(final String fname, final MGFileManager fileManager) {
		// The plain file is deleted only when an .enc sibling exists, so files that were never
		// encrypted are kept.
		final String keyPath = stripExtension(fname) + ".enc";
		if (!fileManager.exists(keyPath)) {
			return;
		}
		MGFileManager.delete(fname);
	}
}
