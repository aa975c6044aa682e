package com.talbeza.android.sh_hanadan.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.talbeza.android.util.MDUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/**
 * The native library "mgv" (its stand-in in stubs/native) loads with MGNativeManager and decodes the account
 * server's answer as AccountAuthConnection does: base64, then RC4 under the app key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NativeMethodsTest {

    @Test
    public void decodesServerAnswerAndSigns() {
        MGNativeManager.acquireMgv();
        try {
            // RC4 test vector: key "Key", plaintext "Plaintext" -> BBF316E8D940AF0AD3
            byte[] data = NativeMethods.nativeBase64Decode("u/MW6NlArwrT".getBytes(StandardCharsets.US_ASCII));
            byte[] plain = NativeMethods.nativeRC4Decrypt("Key".getBytes(StandardCharsets.US_ASCII), data);
            assertEquals("Plaintext", new String(plain, StandardCharsets.US_ASCII));
            assertNull(NativeMethods.nativeBase64Decode("not*base64".getBytes(StandardCharsets.US_ASCII)));
        } finally {
            MGNativeManager.releaseMgv();
        }
        // SHA-1("abc") = a9993e364706816aba3e25717850c26c9cd0d89d
        byte[] digest = NativeMethods.sha1Sign("abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", MDUtils.toHex(digest).toLowerCase());
    }
}
