/*
 * Stand-in for the animation library com.github.florent37:viewanimator, which no reachable
 * registry serves: only what the app calls.
 */
package com.github.florent37.viewanimator;

public interface AnimationListener {

    /** Told when the last step of an animation has ended. */
    interface Stop {
        void onStop();
    }
}
