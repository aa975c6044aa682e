/*
 * Empty class with no fields or methods; it does nothing.
 */
package com.talbeza.android.sh_hanadan.common.connect;

public class ContentsAssessmentsConnect {
}
