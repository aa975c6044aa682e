/*
 * Wraps a byte stream in an XmlReader and gives that reader to Android's pull parser. createParser
 * takes the XmlReader that openReader returns, so the parser reads the stream through it.
 */
package jp.welvimex.android.chogazo.core.util;

import android.util.Xml;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.welvimex.android.chogazo.core.xml.XmlReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils
{
  @NonNull
  public static XmlPullParser createParser(@NonNull XmlReader xr) throws XmlPullParserException {
    XmlPullParser parser = Xml.newPullParser();
    parser.setInput(xr);
    return parser;
  }

  @NonNull
  public static XmlReader openReader(@NonNull InputStream is) throws IOException {
    // InputStreamReader without a charset uses the platform default, which is UTF-8 on Android.
    return new XmlReader(new InputStreamReader(is));
  }
}
