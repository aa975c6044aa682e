/*
 * Serializable red, green and blue triple; each channel starts at zero.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class BookColor implements Serializable {
    private static final long serialVersionUID = -6771692514687742425L;
    public int red = 0;
    public int green = 0;
    public int blue = 0;
}
