// Stand-in for androidx.fragment:fragment's FragmentManager (the AAR is not on Maven Central): keeps the
// fragments of an activity (or of a parent fragment), puts their views into their containers, moves them
// through the lifecycle with their host, and keeps a back stack of transactions.
package androidx.fragment.app;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps added and active fragment lists, runs queued transactions on the main looper, and steps
 * each fragment one state at a time behind its host. Unlike the library, it passes no saved state
 * anywhere, so a recreated host starts every fragment fresh.
 */
public class FragmentManager {
    private final FragmentActivity mActivity;
    private final Fragment mParent;
    /** Fragments added and not detached, in the order they were added. */
    private final ArrayList<Fragment> mAdded = new ArrayList<>();
    /** Fragments this manager holds, detached ones included. */
    private final ArrayList<Fragment> mActive = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<>();
    private final ArrayList<FragmentTransaction> mPending = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mExecCommit = new Runnable() {
        @Override
        public void run() {
            executePendingTransactions();
        }
    };
    private int mState = Fragment.INITIALIZING;

    FragmentManager(FragmentActivity activity) {
        mActivity = activity;
        mParent = null;
    }

    FragmentManager(Fragment parent) {
        mActivity = null;
        mParent = parent;
    }

    private FragmentActivity host() {
        return mParent != null ? mParent.mHost : mActivity;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment f = mAdded.get(i);
            if (f.mContainerId == id) {
                return f;
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mActive.size() - 1; i >= 0; i--) {
            Fragment f = mActive.get(i);
            if (tag.equals(f.mTag)) {
                return f;
            }
        }
        return null;
    }

    public List<Fragment> getFragments() {
        return new ArrayList<>(mAdded);
    }

    /**
     * This method and popBackStackImmediate are package-private in this stub, while the library's
     * executePendingTransactions and popBackStackImmediate are public.
     */
    boolean executePendingTransactions() {
        mHandler.removeCallbacks(mExecCommit);
        boolean didSomething = false;
        while (!mPending.isEmpty()) {
            execute(mPending.remove(0));
            didSomething = true;
        }
        return didSomething;
    }

    boolean popBackStackImmediate() {
        executePendingTransactions();
        if (mBackStack.isEmpty()) {
            return false;
        }
        FragmentTransaction t = mBackStack.remove(mBackStack.size() - 1);
        for (int i = t.mOps.size() - 1; i >= 0; i--) {
            FragmentTransaction.Op op = t.mOps.get(i);
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    removeFragment(op.fragment, false);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    removeFragment(op.fragment, false);
                    for (Fragment f : op.removed) {
                        addFragment(f, f.mContainerId, f.mContainer, f.mTag);
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    addFragment(op.fragment, op.fragment.mContainerId, op.fragment.mContainer, op.fragment.mTag);
                    break;
                case FragmentTransaction.OP_DETACH:
                    attachFragment(op.fragment);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    detachFragment(op.fragment);
                    break;
            }
        }
        return true;
    }

    /**
     * There is no check for saved host state, so a commit after onSaveInstanceState goes through
     * in this stub, where the library throws IllegalStateException.
     */
    void enqueue(FragmentTransaction t) {
        mPending.add(t);
        mHandler.removeCallbacks(mExecCommit);
        mHandler.post(mExecCommit);
    }

    void execute(FragmentTransaction t) {
        for (FragmentTransaction.Op op : t.mOps) {
            switch (op.cmd) {
                case FragmentTransaction.OP_ADD:
                    addFragment(op.fragment, op.containerId, op.container, op.tag);
                    break;
                case FragmentTransaction.OP_REPLACE:
                    for (Fragment f : new ArrayList<>(mAdded)) {
                        if (f.mContainerId == op.containerId && f != op.fragment) {
                            op.removed.add(f);
                            removeFragment(f, t.mAddToBackStack);
                        }
                    }
                    if (!mAdded.contains(op.fragment)) {
                        addFragment(op.fragment, op.containerId, null, op.tag);
                    }
                    break;
                case FragmentTransaction.OP_REMOVE:
                    removeFragment(op.fragment, t.mAddToBackStack);
                    break;
                case FragmentTransaction.OP_DETACH:
                    detachFragment(op.fragment);
                    break;
                case FragmentTransaction.OP_ATTACH:
                    attachFragment(op.fragment);
                    break;
            }
        }
        if (t.mAddToBackStack) {
            mBackStack.add(t);
        }
    }

    private void addFragment(Fragment f, int containerId, ViewGroup container, String tag) {
        if (mAdded.contains(f)) {
            throw new IllegalStateException("Fragment already added: " + f);
        }
        f.mContainerId = containerId;
        f.mContainer = container;
        if (tag != null) {
            f.mTag = tag;
        }
        f.mFragmentManager = this;
        f.mAdded = true;
        f.mDetached = false;
        mAdded.add(f);
        if (!mActive.contains(f)) {
            mActive.add(f);
        }
        moveToState(f, mState);
    }

    /** keep: the removal is on the back stack, so the fragment keeps its instance state (without a view). */
    private void removeFragment(Fragment f, boolean keep) {
        mAdded.remove(f);
        // The fragment leaves mActive even when keep is set, so findFragmentByTag no longer finds
        // it, while the library's lookup also searches fragments held by the back stack.
        mActive.remove(f);
        f.mAdded = false;
        moveToState(f, keep ? Math.min(mState, Fragment.CREATED) : Fragment.INITIALIZING);
    }

    private void detachFragment(Fragment f) {
        if (f.mDetached) {
            return;
        }
        f.mDetached = true;
        mAdded.remove(f);
        f.mAdded = false;
        moveToState(f, Math.min(mState, Fragment.CREATED));
    }

    private void attachFragment(Fragment f) {
        if (!f.mDetached) {
            return;
        }
        f.mDetached = false;
        f.mAdded = true;
        mAdded.add(f);
        moveToState(f, mState);
    }

    /** Moves every fragment of this manager to the host's new state. */
    void dispatchState(int state) {
        mState = state;
        if (state >= Fragment.ACTIVITY_CREATED) {
            executePendingTransactions();
        }
        for (Fragment f : new ArrayList<>(mActive)) {
            moveToState(f, f.mDetached ? Math.min(state, Fragment.CREATED) : state);
        }
        if (state == Fragment.INITIALIZING) {
            mAdded.clear();
            mActive.clear();
            mBackStack.clear();
            mPending.clear();
            mHandler.removeCallbacks(mExecCommit);
        }
    }

    private ViewGroup findContainer(Fragment f) {
        if (f.mContainer != null) {
            return f.mContainer;
        }
        if (f.mContainerId == 0) {
            return null;
        }
        View found;
        if (mParent != null) {
            found = mParent.mView == null ? null : mParent.mView.findViewById(f.mContainerId);
        } else {
            found = mActivity.findViewById(f.mContainerId);
        }
        if (!(found instanceof ViewGroup)) {
            throw new IllegalArgumentException("No view found for id 0x" + Integer.toHexString(f.mContainerId)
                    + " for fragment " + f);
        }
        return (ViewGroup) found;
    }

    private void moveToState(Fragment f, int newState) {
        FragmentActivity host = host();
        while (f.mState < newState) {
            switch (f.mState) {
                case Fragment.INITIALIZING:
                    f.mHost = host;
                    f.mFragmentManager = this;
                    // This manager calls no onAttach before onCreate (and no onDetach after
                    // onDestroy below) and passes null state, while the library calls both and
                    // hands over saved state when there is some.
                    f.onCreate(null);
                    f.mState = Fragment.CREATED;
                    break;
                case Fragment.CREATED: {
                    ViewGroup container = findContainer(f);
                    f.mContainer = container;
                    View view = f.onCreateView(LayoutInflater.from(host), container, null);
                    f.mView = view;
                    if (view != null) {
                        if (container != null) {
                            container.addView(view);
                        }
                        f.onViewCreated(view, null);
                    }
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                }
                case Fragment.ACTIVITY_CREATED:
                    f.onStart();
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.onResume();
                    f.mState = Fragment.RESUMED;
                    break;
            }
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatchState(f.mState);
            }
        }
        while (f.mState > newState) {
            if (f.mChildFragmentManager != null) {
                f.mChildFragmentManager.dispatchState(f.mState - 1);
            }
            switch (f.mState) {
                case Fragment.RESUMED:
                    f.onPause();
                    f.mState = Fragment.STARTED;
                    break;
                case Fragment.STARTED:
                    f.onStop();
                    f.mState = Fragment.ACTIVITY_CREATED;
                    break;
                case Fragment.ACTIVITY_CREATED:
                    f.onDestroyView();
                    if (f.mView != null && f.mView.getParent() instanceof ViewGroup) {
                        ((ViewGroup) f.mView.getParent()).removeView(f.mView);
                    }
                    f.mView = null;
                    f.mState = Fragment.CREATED;
                    break;
                case Fragment.CREATED:
                    f.onDestroy();
                    f.mHost = null;
                    f.mChildFragmentManager = null;
                    f.mState = Fragment.INITIALIZING;
                    break;
            }
        }
    }
}
