/*
 * Declares an empty class with no members.
 */
package com.talbeza.android.sh_hanadan.preference;

public class AccountAuthDefine  {

}
