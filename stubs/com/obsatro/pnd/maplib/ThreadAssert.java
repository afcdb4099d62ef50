// Stand-in for com.obsatro.pnd.maplib.ThreadAssert of the TomTom MapLib SDK.
package com.obsatro.pnd.maplib;

/**
 * Checks that calls keep coming from the thread that was recorded first.
 */
final class ThreadAssert {
    private volatile Thread mThread;

    /** Records the calling thread. */
    void set() {
        mThread = Thread.currentThread();
    }

    /**
     * @throws IllegalStateException when called from another thread than the recorded one.
     */
    void assertThread() {
        final Thread thread = mThread;
        if (thread != null && thread != Thread.currentThread()) {
            throw new IllegalStateException("Called on " + Thread.currentThread().getName() + " instead of " + thread.getName());
        }
    }
}
