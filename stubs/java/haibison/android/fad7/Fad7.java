/*
 * Stand-in for the Fad7 library (haibison.android.fad7), which no registry here serves. Written
 * from this project's callers, with only what they use.
 */
package haibison.android.fad7;

import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * A fragment that shows as a dialog through {@link #show(FragmentManager)} and is embedded when it
 * is added to a container. It reports to its target fragment (setTargetFragment) through that
 * fragment's {@link MessengerProvider}.
 */
public class Fad7 extends DialogFragment {

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, getClass().getName());
    }

    /**
     * Sends the target a message whose what is given and whose obj is this fragment.
     *
     * @return {@code false} when there is no target to take it.
     */
    @SuppressWarnings("unchecked")
    protected boolean sendToTarget(int what) {
        final Fragment target = getTargetFragment();
        if (!(target instanceof MessengerProvider)) return false;
        try {
            ((MessengerProvider<Fad7>) target).getMessenger(this).send(Message.obtain(null, what, this));
            return true;
        } catch (RemoteException e) {
            return false;
        }
    }
}
