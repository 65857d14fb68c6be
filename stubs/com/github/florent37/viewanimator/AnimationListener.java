// Stand-in for the ViewAnimator library's AnimationListener: callbacks when an animation group starts and stops.
package com.github.florent37.viewanimator;

public interface AnimationListener {
    interface Start {
        void onStart();
    }

    interface Stop {
        void onStop();
    }
}
