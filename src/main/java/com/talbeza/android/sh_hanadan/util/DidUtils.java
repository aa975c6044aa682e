/*
 * Builds a device identifier string (DID) from a source chosen by DidType. The sources are a
 * stored or telephony device ID, the Wi-Fi MAC address, the serial number, or the secure Android
 * ID. getDid dispatches on the type, and the hashing cases pass the raw text through
 * appendHashedId, which appends an uppercase SHA256 hex digest followed by a fixed marker.
 * appendStoredDeviceId caches the telephony ID in private shared preferences on first success, so
 * later calls read that value without querying the device. Both it and the MAC path fall back to
 * appendSerial, which throws when no serial can be read.
 */
package com.talbeza.android.sh_hanadan.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.talbeza.android.util.MDUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * DID生成のutilityクラス
 */
public class DidUtils {

    /**
     * DIDを生成するメソッド.<br>
     * @param context Context
     * @param type DidType
     * @return DID
     */

    public static String getDid(Context context,DidType type)
    {
        // Every case appends into this builder, so the two types that append nothing yield an
        // empty string.
        StringBuilder didSb = new StringBuilder();

        switch (type) {
            //UDID
            case DID_BASE_UDID:
                appendStoredDeviceId(context, didSb);
                break;
            //端末固有ID:MacAddress(パスフィルタ適用時）拾えない場合はシリアルナンバーのハッシュ（SHA256）
            case DID_BASE_MACADD_PASS_FILTER:
                // The raw MAC or serial text is collected in a separate builder so that only its
                // hash reaches the DID.
                StringBuilder idForHashSb = new StringBuilder();
                WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                String macAddress = wifiInfo.getMacAddress();
                if (macAddress != null) {
                    idForHashSb.append(macAddress);
                } else {
                    // With no MAC address reported, the serial is used instead; appendSerial
                    // throws IllegalStateException if that is also unavailable, so this type can
                    // fail rather than return an empty DID.
                    appendSerial(idForHashSb);
                }
                appendHashedId(idForHashSb.toString(), didSb);
                break;
            //UDID のハッシュ（SHA256）
            case DID_BASE_UDID_PASS_FILTER:
                StringBuilder stringBuilder = new StringBuilder();
                // Goes through the same stored-ID, telephony and serial chain as DID_BASE_UDID,
                // then hashes the result, so the DID holds a hex digest plus the marker instead of
                // the raw ID.
                appendStoredDeviceId(context, stringBuilder);
                appendHashedId(stringBuilder.toString(), didSb);
                break;
            //SSAID のハッシュ（SHA256）
            case DID_BASE_SSAID:
                // String concatenation turns a null ANDROID_ID into the text "null", so the hash
                // is always computed on a non-null string.
                String androidId = "" + Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                appendHashedId(androidId, didSb);
                break;
            // これらのタイプでは何も付加しない（空文字列を返す）
            case DID_BASE_ANDROIDID_PASS_FILTER:
            case DID_EXTEND:
                break;
            default:
                // Reached only by a DidType constant with no case above; a null type fails earlier
                // with NullPointerException when the switch reads it.
                throw new IllegalStateException("Unknown DID_TYPE");
        }
        return didSb.toString();
    }

    /**
     * Appends the uppercase hex SHA256 digest of id's default-charset bytes, then the fixed
     * marker; if the digest algorithm cannot be found, result is left unchanged and the caller
     * gets no hash.
     */
    public static void appendHashedId(String id, StringBuilder result) {
        byte[] hash = null;
        try {
            hash = MessageDigest.getInstance("SHA256").digest(id.getBytes());
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        if (hash == null) {
            return;
        }
        // The marker text is appended after the digest, not before it.
        String hashWithPrefix = MDUtils.toHex(hash).toUpperCase()
                                + "ACSPUBECO";
        result.append(hashWithPrefix);
    }

    /**
     * Appends the cached device ID if one was stored; otherwise asks TelephonyManager, stores a
     * usable value for next time, and falls back to the serial number when none is obtained.
     */
    public static void appendStoredDeviceId(Context context, StringBuilder uuid) {
        SharedPreferences prefs = context.getSharedPreferences(
                "KEY_DEVICE_ID", Context.MODE_PRIVATE);
        String storedDeviceId = prefs.getString("KEY_DEVICE_ID", null);
        if (storedDeviceId != null) {
            uuid.append(storedDeviceId);
            return;
        }
        String imei = null;
        String deviceId = null;
        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                // Without the phone-state permission this throws SecurityException, which leaves
                // deviceId null and sends control to the serial fallback.
                deviceId = telManager.getDeviceId();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            // Null, empty and "unknown" (in any case) IDs are rejected and not stored, so a later
            // call queries the telephony service again.
            if (deviceId == null || deviceId.equalsIgnoreCase("unknown")) {
                // do nothing
            }

            else if (deviceId.length() != 0) {
                imei = deviceId;
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("KEY_DEVICE_ID", imei);
                // apply() writes to disk asynchronously, but the in-memory preferences already
                // return the new value to the next call.
                edit.apply();
            } else {
                // do nothing
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The serial fallback is never written to preferences, so it is read again on every call.
        if (imei == null) {
            // TELEPHONYからIMEIが取得出来ない
            appendSerial(uuid);
        } else {
            uuid.append(imei);
        }
    }

    /**
     * Appends the hardware serial, read from Build.SERIAL before Android O and from
     * Build.getSerial() from O on; there a missing permission raises SecurityException and leaves
     * serial null.
     */
    public static void appendSerial(StringBuilder uuid) {
        String serial = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            serial = Build.SERIAL;
        } else {

            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        // A null, empty or "unknown" serial throws IllegalStateException, which propagates out of
        // getDid for every type that reaches here.
        if (serial == null || serial.length() == 0 || serial.equalsIgnoreCase("unknown")) {
            // SERIALからシリアルナンバーが取得出来ない
            throw new IllegalStateException("serial isn't available");
        } else {
            uuid.append(serial);
        }
    }

    /**
     * DIDの生成タイプ.<br>
     */
    public enum DidType {
        DID_BASE_UDID,
        DID_BASE_MACADD_PASS_FILTER,
        DID_BASE_UDID_PASS_FILTER,
        DID_BASE_SSAID,
        /**
         * This constant and DID_EXTEND produce an empty DID in getDid.
         */
        DID_BASE_ANDROIDID_PASS_FILTER,
        DID_EXTEND,

    }

}
