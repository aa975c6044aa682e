/*
 * Declares an empty final class with no members.
 */
package com.talbeza.android.sh_hanadan.preference;

public final class AccountAuthConfig {

}
