package com.talbeza.android.sh_hanadan.common;

/**
 * ネイティブメソッドを呼び出すためのクラス
 *
 */
public class NativeMethods {

    /**
     * base64 デコードを行う
     *
     * @param str エンコードされたデータ
     * @return デコード後のデータ/処理を中止した場合は null
     */
    public static native byte [] nativeBase64Decode(byte [] str);

    /**
     * RC4復号を行う
     *
     * @param key 復号キー
     * @param encData 暗号化されたデータ
     * @return 復号後のデータ/処理を中止した場合はnull
     */
    public static native byte [] nativeRC4Decrypt(byte [] key, byte [] encData);

    /**
     * SHA1による署名を行う
     *
     * @param key 鍵
     * @return 署名データ/引数がnullの場合はnull
     */
    public static synchronized byte[] sha1Sign(byte [] key) {
        // A null key returns before the native lock is taken, so nothing needs releasing.
        if (key == null) {
            return null;
        }
        // The class-wide lock serialises callers. The finally block releases the native lock even
        // when nativeSHA1Sign throws.
        try {
            MGNativeManager.acquireMgv();
            return nativeSHA1Sign(key);
        } finally {
            MGNativeManager.releaseMgv();
        }
    }

    /**
     * SHA1による署名を行う
     *
     * @param key 鍵
     * @return 署名データ
     */
    public static native byte[] nativeSHA1Sign(byte [] key);
}
