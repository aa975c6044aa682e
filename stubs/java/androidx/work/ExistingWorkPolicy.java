// Stand-in for androidx.work's ExistingWorkPolicy (the AAR is not on Maven Central): what to do when unique
// work of the same name is already pending or running.
package androidx.work;

public enum ExistingWorkPolicy {
    /** Keep the existing work and drop the new request. */
    KEEP
}
