// Stand-in for androidx.multidex's MultiDexApplication (the AAR is not on Maven Central): on the JVM and on
// current Android every class is loadable without installing secondary dex files, so it is a plain
// Application.
package androidx.multidex;

import android.app.Application;

public class MultiDexApplication extends Application {
}
