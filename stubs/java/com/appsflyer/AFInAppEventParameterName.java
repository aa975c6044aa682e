// Stand-in for the AppsFlyer SDK's AFInAppEventParameterName (not on Maven Central): the app extends it and
// reads none of its names.
package com.appsflyer;

public interface AFInAppEventParameterName {
}
