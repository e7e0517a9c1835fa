/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * What a running job gets: its extras.
 */
public final class JobParameters {

    private final Bundle mExtras;

    JobParameters(Bundle extras) {
        mExtras = extras;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
