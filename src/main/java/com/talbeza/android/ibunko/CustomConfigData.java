/*
 * Serializable subclass of CustomConfig that adds no fields of its own.
 */
package com.talbeza.android.ibunko;

import java.io.Serializable;

public class CustomConfigData extends CustomConfig implements Serializable {
    private static final long serialVersionUID = 6427669496854847431L;
}
