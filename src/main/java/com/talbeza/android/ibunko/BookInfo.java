/*
 * Serializable type declaring nothing beyond its serialization version.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class BookInfo implements Serializable {
    private static final long serialVersionUID = 6980451698391581624L;
}
