/*
 * Declares a fragment-manager contract as abstract methods with no bodies: finding fragments by
 * tag, by Bundle key or as a list, changing them through a FragmentTransaction and the back stack,
 * saving a fragment's state, and printing diagnostics through dump. Any state, any required call
 * order and everything a call does come from a subclass.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.List;

/**
 * Declares fragment-manager operations only; this class holds no state, and subclasses supply
 * every behavior.
 */
public abstract class FragmentManager {
    public abstract Fragment.SavedState saveFragmentState(Fragment frag);

    /**
     * Callback type registered through addOnBackStackChangedListener.
     */
    public interface OnBackStackChangedListener {
        public void onBackStackChanged();
    }

    public abstract Fragment getFragment(Bundle bundle, String key);

    public abstract Fragment findFragmentByTag(String tag);

    public abstract FragmentTransaction beginTransaction();

    public abstract void popBackStack(int count, int flags);

    /**
     * Takes the same Bundle and key pair as getFragment, so a subclass can pair the two for
     * storing and reading back a fragment.
     */
    public abstract void putFragment(Bundle bundle, String key, Fragment fragment);

    public abstract void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);

    public abstract void addOnBackStackChangedListener(OnBackStackChangedListener listener);

    public abstract boolean hasPendingTransactions();

    public abstract void executePendingTransactions();

    public abstract boolean isStateSaved();

    public abstract int getBackStackEntryCount();

    public abstract List<Fragment> getFragments();
}
