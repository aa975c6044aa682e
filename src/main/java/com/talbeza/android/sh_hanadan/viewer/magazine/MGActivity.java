/*
 * Declares MGActivity as an interface with no members, so it serves only as a type.
 */
package com.talbeza.android.sh_hanadan.viewer.magazine;

public interface MGActivity{
}
