/*
 * Stand-in for the Fad7 library (haibison.android.fad7), which no registry here serves. Written
 * from this project's callers, with only what they use.
 */
package haibison.android.fad7;

import android.os.Messenger;

/**
 * Gives a {@link Fad7} the messenger through which it hands its result to this fragment.
 */
public interface MessengerProvider<T> {

    Messenger getMessenger(T fragment);
}
