/*
 * Gson type token capturing ArrayList<Object>, keeping the generic type available at runtime.
 */
package com.talbeza.android.sh_hanadan.common;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

public class MGPurchaseContentsManagerObjectListTypeToken extends TypeToken<ArrayList<Object>> {
}
