/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which no registry here
 * serves. Written from this project's callers, with only what they use.
 */
package com.firebase.jobdispatcher;

import android.os.Bundle;

/**
 * A unit of work: the JobService that runs it, its tag, when it runs, and the extras it gets.
 */
public final class Job {

    final Class<? extends JobService> service;
    final String tag;
    final Trigger trigger;
    final Bundle extras;

    private Job(Builder builder) {
        service = builder.mService;
        tag = builder.mTag;
        trigger = builder.mTrigger;
        extras = builder.mExtras;
    }

    public static final class Builder {

        private Class<? extends JobService> mService;
        private String mTag;
        private Trigger mTrigger = Trigger.NOW;
        private Bundle mExtras = new Bundle();

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setTrigger(Trigger trigger) {
            mTrigger = trigger;
            return this;
        }

        /**
         * Kept for the callers' sake: the driver always lets a job replace a pending one of its tag.
         */
        public Builder setReplaceCurrent(boolean replaceCurrent) {
            return this;
        }

        /**
         * Kept for the callers' sake: the driver does not retry.
         */
        public Builder setRetryStrategy(RetryStrategy retryStrategy) {
            return this;
        }

        public Builder setExtras(Bundle extras) {
            mExtras = extras;
            return this;
        }

        public Job build() {
            // Nothing is checked here, whereas the library's build() throws a ValidationException
            // when the service or tag is missing.
            return new Job(this);
        }
    }
}
