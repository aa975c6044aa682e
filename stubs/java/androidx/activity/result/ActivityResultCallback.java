// Stand-in for androidx.activity:activity's ActivityResultCallback (the AAR is not on Maven Central).
package androidx.activity.result;

public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
