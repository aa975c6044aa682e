/*
 * Declares an empty public class; it has no declared members.
 */
package com.talbeza.android.sh_hanadan.util;

public class ExtendDidGenerator {
}
