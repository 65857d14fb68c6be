// Stand-in for the overscroll-bounce library's IOverScrollDecor: an over-scroll effect attached to a view.
package me.everything.android.ui.overscroll;

public interface IOverScrollDecor {
    void setOverScrollStateListener(IOverScrollStateListener listener);
}
