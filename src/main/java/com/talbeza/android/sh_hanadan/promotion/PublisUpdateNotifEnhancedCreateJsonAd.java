/*
 * Parses update notice JSON into UpdateNotifInfoAd objects for the netad client that the
 * background notification service uses. Only the standard type gives a result, and it needs url,
 * line1, line2 and application. Errors are logged rather than thrown. The result is kept in the
 * info field as well as returned.
 */
package com.talbeza.android.sh_hanadan.promotion;

import android.content.Context;
import android.util.Log;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONObject;

public class PublisUpdateNotifEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd, Serializable {

  /**
   * Set by create to the built notice, or to null for a type other than standard.
   */
  public UpdateNotifInfoAd info;

  @Override
  public Ad create(Context context, String sourceKey, String json) {
    try {
      JSONObject object = new JSONObject(json);

      String adTypeString = null;
      if (object.has("type")) { //$NON-NLS-1$
        adTypeString = object.getString("type"); //$NON-NLS-1$
      }

      // A missing type throws here so the catch below logs it; unlike the general creator, there
      // is no standard default.
      if (adTypeString == null) {
        throw new Exception("PublisUpdateNotifEnchancedCreateJsonAd:Not found Json Object of \"type\"");
      }

      // fromName may throw for an unknown name, and the catch logs that as well.
      if (Ad.AdType.fromName(adTypeString) == Ad.AdType.STANDARD) {
        String linkUrl = object.getString("url"); //$NON-NLS-1$
        if (object.has("image_url")) { //$NON-NLS-1$
          object.getString("image_url"); //$NON-NLS-1$
        }
        String line1 = object.getString("line1"); //$NON-NLS-1$
        String line2 = object.getString("line2"); //$NON-NLS-1$
        String adId = object.getString("application");
        this.info = new UpdateNotifInfoAd(context, sourceKey, linkUrl, adId, line1, line2);
      } else {
        Log.w("PUBLIS", "PublisUpdateNotifEnchancedCreateJsonAd:Only " + "STANDARD" + " ad type is supported currently."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        this.info = null;
      }
    } catch (Exception e) {
      Log.e("PUBLIS", //$NON-NLS-1$
        new StringBuilder("PublisUpdateNotifEnchancedCreateJsonAd:") //$NON-NLS-1$
          .append(e.getClass().toString()).append(":") //$NON-NLS-1$
          .append(e.getMessage() != null ? e.getMessage() : "").toString()); //$NON-NLS-1$
    }
    return info;
  }

  public class UpdateNotifInfoAd extends Ad implements Serializable {

    /** 通知の1行目 */
    public String line1;
    /** 通知の2行目 */
    public String line2;

    /**
     * Copy constructor the service uses to keep its own copy; it sets the type to STANDARD in
     * every case.
     */
    public UpdateNotifInfoAd(UpdateNotifInfoAd info) {
      this.context = info.context;
      this.sourceKey = info.sourceKey;
      this.line1 = info.line1;
      this.line2 = info.line2;
      this.linkUrl = info.linkUrl;
      this.adId = info.adId;
      this.type = Ad.AdType.STANDARD;
    }

    public UpdateNotifInfoAd(Context context, String sourceKey, String linkUrl, String adId, String line1, String line2) {
      this.context = context;
      this.sourceKey = sourceKey;
      this.line1 = line1;
      this.line2 = line2;
      this.linkUrl = linkUrl;
      this.adId = adId;
      this.type = Ad.AdType.STANDARD;
    }

    /**
     * Only default serialization is used, so line1 and line2 are stored as ordinary fields.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
    }
  }
}
