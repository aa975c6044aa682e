/*
 * Serializable type declaring nothing beyond its serialization version.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class BookColorInfo implements Serializable {
    private static final long serialVersionUID = -7364185168331317387L;
}
