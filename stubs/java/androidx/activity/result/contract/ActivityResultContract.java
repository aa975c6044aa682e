// Stand-in for androidx.activity:activity's ActivityResultContract (the AAR is not on Maven Central): how a
// request becomes an Intent and how the answer becomes a result.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
