/*
 * Lazily builds and caches one AES key spec from a string stored in the "pref_store_top_view"
 * preferences, and reads a whole app-private file into memory. The image loaders in TopUtils get
 * the key here before encrypting or decrypting cached images, and read cache files through
 * readFileBytes.
 */
package com.talbeza.android.sh_hanadan.store.topscreen;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;

import javax.crypto.spec.SecretKeySpec;

public class LocalDataSaveManager {

	// ストアトップ画面 ローカル保存データ管理
	public static LocalDataSaveManager instance = null;

	/**
	 * Stays null while no key string is stored, so each later call looks the preference up again.
	 */
	public SecretKeySpec secretKey = null;

	public LocalDataSaveManager() {
	}

	/**
	 * Creates the shared instance on the first call and returns that same object on every later
	 * call.
	 */
	public static LocalDataSaveManager getInstance() {
		if (instance == null) {
			instance = new LocalDataSaveManager();
		}
		return instance;
	}

	public final SecretKeySpec getSecretKey(final Context context) {
		if (secretKey == null) {
			SharedPreferences sharedPreferences = context.getSharedPreferences("pref_store_top_view", Context.MODE_PRIVATE);
			String key = sharedPreferences.getString("key_secret_key", null);
			// A missing preference leaves the key null, and both image loaders then skip
			// encryption and decryption.
			secretKey = key != null ? new SecretKeySpec(key.getBytes(), "AES") : null;
		}
		return secretKey;
	}

	public static class DataEncryptExecutor {

		/**
		 * Reads the named file in 8192-byte chunks and returns its full contents, or null when
		 * opening or reading throws, for example for a file that was never saved.
		 */
		public static final byte[] readFileBytes(String fileName, Context context) {
			byte buf[] = new byte[8192];
			ByteArrayOutputStream baos = new ByteArrayOutputStream(buf.length);
			BufferedInputStream bis = null;
			byte[] ret = null;
			try {
				FileInputStream fileInput = context.openFileInput(fileName);
				bis = new BufferedInputStream(fileInput, buf.length);
				int size = 0;
				while ((size = bis.read(buf, 0, buf.length)) > 0) {
					baos.write(buf, 0, size);
				}
				ret = baos.toByteArray();
			} catch (Exception e) {
				// Nothing
			} finally {
				// The reset runs after toByteArray has already copied the data, so the returned
				// array keeps its contents.
				baos.reset();
				if (bis != null) {
					try {
						bis.close();
					} catch (Exception e2) {
						// Nothing
					}
				}
			}
			return ret;
		}
	}


}
