/*
 * Turns a JSON ad record into a NetAdJsonInfo for the netad library. create reads the type, using
 * standard when none is given, and requires the URL fields that type needs. It then reads the
 * application id and the publisher text. The action is first parsed as an array of action objects;
 * if that fails with a JSON error, it is parsed as a plain action string. A missing required key
 * or an unknown type makes create return null instead of throwing. NetAdJsonInfoAction and
 * NetAdJsonInfo have custom serialization hooks that write their fields in a fixed order after the
 * default data.
 */
package com.talbeza.android.sh_hanadan.promotion;

import android.content.Context;

import com.talbeza.netad.Ad;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * EnhancedCreateJsonAd interface implementation class for default NetAd
 */
public class PublisEnhancedCreateJsonAd implements Ad.EnhancedCreateJsonAd {


  /**
   * Action parse modes that create checks: NORMAL for the array form, TOP_BANNER for the uri form
   * and AUTO for trying both.
   */
  public enum JsonType {
    AUTO,
    NORMAL,
    TOP_BANNER
  }

  @Override
  public Ad create(Context context, String sourceKey, String json) {
    try {
      JSONObject object = new JSONObject(json);

      // A record without type counts as standard; a type that fromName rejects makes create return
      // null below.
      String adTypeString = object.has("type") ? object.getString("type") : "standard"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      if (adTypeString == null) {
        return null;
      }
      Ad.AdType type;
      try {
        type = Ad.AdType.fromName(adTypeString);
      } catch (IllegalArgumentException e) {
        return null;
      } catch (NullPointerException e) {
        e.printStackTrace();
        return null;
      }
      String linkUrl;
      String iconUrl = null;
      // STANDARD needs url and may have image_url, BANNER needs both, and HTML needs only url; a
      // missing required key throws JSONException, which the outer catch turns into null.
      if (type == Ad.AdType.STANDARD) {
        linkUrl = object.getString("url"); //$NON-NLS-1$
        if (object.has("image_url")) { //$NON-NLS-1$
          iconUrl = object.getString("image_url"); //$NON-NLS-1$
        }
      } else if (type == Ad.AdType.BANNER) {
        linkUrl = object.getString("url"); //$NON-NLS-1$
        iconUrl = object.getString("image_url"); //$NON-NLS-1$
      } else if (type == Ad.AdType.HTML) {
        linkUrl = object.getString("url"); //$NON-NLS-1$
      } else {
        return null;
      }
      // application becomes the ad id and publisher becomes the ad text; both keys are required.
      String adId = object.getString("application");
      String text = object.getString("publisher");
      NetAdJsonInfoAction infoAction = null;

      if (JsonType.NORMAL == null) {
        infoAction = parseNormalAction(object);
      } else if (JsonType.TOP_BANNER == null) {
        // uriで定義されたaction パース
        infoAction = parseUriAction(object);
      } else {
        // 自動判断
        try {
          infoAction = parseNormalAction(object);
        } catch (JSONException e) {
          e.printStackTrace();
          // パース失敗であればUri形式でパースしてみる
          infoAction = parseUriAction(object);
        }
      }

      // The type string is passed on and converted again by the NetAdJsonInfo constructor; it was
      // already checked above.
      return new NetAdJsonInfo(context, sourceKey, adTypeString, adId, linkUrl, text, iconUrl, infoAction);
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Reads only the first element of the action array; an empty array gives a null action and no
   * uri fallback. open is required, and the six other keys are optional and stay null when absent.
   */
  public final NetAdJsonInfoAction parseNormalAction(JSONObject object) throws JSONException {
    JSONArray arry = object.getJSONArray("action");
    if (arry.length() == 0) {
      return null;
    }
    JSONObject actionObject = arry.getJSONObject(0);
    String open = actionObject.getString("open"); //$NON-NLS-1$
    String contentId = null;
    if (actionObject.has("content_id")) { //$NON-NLS-1$
      contentId = actionObject.getString("content_id"); //$NON-NLS-1$
    }
    String naviHeader = null;
    if (actionObject.has("navi_header")) { //$NON-NLS-1$
      naviHeader = actionObject.getString("navi_header"); //$NON-NLS-1$
    }
    String tableHeader = null;
    if (actionObject.has("table_header")) { //$NON-NLS-1$
      tableHeader = actionObject.getString("table_header"); //$NON-NLS-1$
    }
    String titleLikes = null;
    if (actionObject.has("title_likes")) { //$NON-NLS-1$
      titleLikes = actionObject.getString("title_likes"); //$NON-NLS-1$
    }
    String actionUrl = null;
    if (actionObject.has("action_url")) { //$NON-NLS-1$
      actionUrl = actionObject.getString("action_url"); //$NON-NLS-1$
    }
    String actionFilename = null;
    if (actionObject.has("action_filename")) { //$NON-NLS-1$
      actionFilename = actionObject.getString("action_filename"); //$NON-NLS-1$
    }
    String initialPage = null;
    if (actionObject.has("inital_page")) { //$NON-NLS-1$
      initialPage = actionObject.getString("inital_page"); //$NON-NLS-1$
    }
    NetAdJsonInfoAction infoAction = new NetAdJsonInfoAction(open, contentId, naviHeader, tableHeader, titleLikes, actionUrl, actionFilename, initialPage);
    return infoAction;
  }

  /**
   * Uses the whole action value as actionUrl and sets open to UriAction; the other fields are
   * empty strings, whereas parseNormalAction leaves absent fields null.
   */
  public final NetAdJsonInfoAction parseUriAction(JSONObject object) throws JSONException {
    String open = new String("UriAction"); //$NON-NLS-1$
    String contentId = "";
    String naviHeader = "";
    String tableHeader = "";
    String titleLikes = "";
    String actionUrl = object.getString("action");
    String actionFilename = "";
    String initialPage = "";
    NetAdJsonInfoAction infoAction = new NetAdJsonInfoAction(open, contentId, naviHeader, tableHeader, titleLikes, actionUrl, actionFilename, initialPage);
    return infoAction;
  }

  public abstract static class NetAdAction {
    public NetAdAction() {

    }
  }

  public static class NetAdActionViewController {
    public interface NetAdActionViewControllerInterface {
    }

    public static NetAdActionViewControllerInterface instance;
  }

  public static class NetAdActionFactory {
    static {
      new ArrayList<Class<NetAdAction>>();
    }
  }

  public static class NetAdActionOpenDetail extends NetAdAction {
  }

  public static class NetAdActionOpenSafari extends NetAdAction {
  }

  public static class NetAdActionOpenUriAction extends NetAdAction {
  }

  /**
   * Serializable action data stored with NetAdJsonInfo.
   */
  public static class NetAdJsonInfoAction implements Serializable {

    /**
     * Changing this value makes objects stored earlier unreadable.
     */
    private static final long serialVersionUID = 1430481363000352146L;
    public String open;
    public String contentId;
    public String naviHeader;
    public String tableHeader;
    public String titleLikes;
    public String actionUrl;
    public String actionFilename;
    public String initialPage;

    public NetAdJsonInfoAction(String open, String contentId, String naviHeader, String tableHeader, String titleLikes, String actionUrl, String actionFilename, String initialPage) {
      super();
      this.open = open;
      this.contentId = contentId;
      this.naviHeader = naviHeader;
      this.tableHeader = tableHeader;
      this.titleLikes = titleLikes;
      this.actionUrl = actionUrl;
      this.actionFilename = actionFilename;
      this.initialPage = initialPage;
    }

    /**
     * Reads the eight strings after the default fields, in the same order writeObject writes them;
     * the two methods must change together or stored data can no longer be read back.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      open = (String) in.readObject();
      contentId = (String) in.readObject();
      naviHeader = (String) in.readObject();
      tableHeader = (String) in.readObject();
      titleLikes = (String) in.readObject();
      actionUrl = (String) in.readObject();
      actionFilename = (String) in.readObject();
      initialPage = (String) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      out.writeObject(open);
      out.writeObject(contentId);
      out.writeObject(naviHeader);
      out.writeObject(tableHeader);
      out.writeObject(titleLikes);
      out.writeObject(actionUrl);
      out.writeObject(actionFilename);
      out.writeObject(initialPage);
    }
  }

  /**
   * Ad built by create, with the parsed action attached.
   */
  public static class NetAdJsonInfo extends Ad {
    public NetAdJsonInfoAction action;

    public NetAdJsonInfo(Context context, String sourceKey, String type, String adId, String linkUrl, String text, String imageUrl, NetAdJsonInfoAction action) {
      super();
      this.context = context;
      this.sourceKey = sourceKey;
      // fromName throws for an unknown name, which create avoids by checking the type first.
      this.type = Ad.AdType.fromName(type);
      this.adId = adId;
      this.linkUrl = linkUrl;
      this.text = text;
      this.imageUrl = imageUrl;
      this.action = action;
    }

    /**
     * Reads the action right after the default fields, in the order writeObject writes it.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
      action = (NetAdJsonInfoAction) in.readObject();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
      out.defaultWriteObject();
      out.writeObject(action);
    }
  }
}
