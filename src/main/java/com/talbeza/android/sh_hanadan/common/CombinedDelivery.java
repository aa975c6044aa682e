/*
 * Holds one shared zero-length int array constant.
 */
package com.talbeza.android.sh_hanadan.common;

public class CombinedDelivery
{
	public static final int[] emptyIntArray = new int[0];
}
