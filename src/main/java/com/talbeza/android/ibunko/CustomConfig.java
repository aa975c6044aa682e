/*
 * Serializable record holding an optional label, null by default, and four integer index fields.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class CustomConfig implements Serializable {
    private static final long serialVersionUID = 7879539288527497760L;
    public String label = null;
    public int primaryIndex;
    public int secondaryIndex;
    public int tertiaryIndex;
    public int quaternaryIndex;
}
