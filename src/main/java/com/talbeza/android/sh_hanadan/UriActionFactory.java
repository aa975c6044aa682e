/*
 * Declares an empty public class with no fields or methods.
 */
package com.talbeza.android.sh_hanadan;

public class UriActionFactory {
}
