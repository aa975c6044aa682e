package jp.welvimex.android.chogazo.core.xml;

import androidx.annotation.NonNull;

import java.io.FilterReader;
import java.io.Reader;

/**
 * Reader of an XML document given to the pull parser.
 */
public class XmlReader extends FilterReader
{
  public XmlReader(@NonNull Reader in) {
    super(in);
  }
}
