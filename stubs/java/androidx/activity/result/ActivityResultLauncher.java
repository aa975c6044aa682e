// Stand-in for androidx.activity:activity's ActivityResultLauncher (the AAR is not on Maven Central): starts
// the contract's request; FragmentActivity hands the result to the registered callback.
package androidx.activity.result;

public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
