// Stand-in for the overscroll-bounce library's IOverScrollStateListener: told of each over-scroll state change.
package me.everything.android.ui.overscroll;

public interface IOverScrollStateListener {
    void onOverScrollStateChange(IOverScrollDecor decor, int oldState, int newState);
}
