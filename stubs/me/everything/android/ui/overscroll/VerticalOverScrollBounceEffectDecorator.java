// Stand-in for the overscroll-bounce library's vertical decorator: drags the list past either end, then bounces it back.
package me.everything.android.ui.overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter;

public class VerticalOverScrollBounceEffectDecorator implements IOverScrollDecor, RecyclerView.OnItemTouchListener {
    private final RecyclerViewOverScrollDecorAdapter adapter;
    private final RecyclerView view;
    private IOverScrollStateListener listener;
    private int state = IOverScrollState.STATE_IDLE;
    private float lastY;

    public VerticalOverScrollBounceEffectDecorator(RecyclerViewOverScrollDecorAdapter adapter) {
        this.adapter = adapter;
        view = adapter.getView();
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.addOnItemTouchListener(this);
    }

    @Override
    public void setOverScrollStateListener(IOverScrollStateListener listener) {
        this.listener = listener;
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        if (listener != null && oldState != newState) {
            listener.onOverScrollStateChange(this, oldState, newState);
        }
    }

    // Takes over the gesture once it pulls past an end; the list follows at half the finger's distance.
    private boolean handle(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                view.animate().cancel();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                if (state == IOverScrollState.STATE_IDLE) {
                    if (dy > 0 && adapter.isInAbsoluteStart()) {
                        setState(IOverScrollState.STATE_DRAG_START_SIDE);
                    } else if (dy < 0 && adapter.isInAbsoluteEnd()) {
                        setState(IOverScrollState.STATE_DRAG_END_SIDE);
                    } else {
                        return false;
                    }
                }
                // Uses a fixed ratio of one half, where the library takes its drag ratios from
                // constructor arguments.
                float y = view.getTranslationY() + dy / 2;
                view.setTranslationY(state == IOverScrollState.STATE_DRAG_START_SIDE ? Math.max(0, y) : Math.min(0, y));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = state != IOverScrollState.STATE_IDLE;
                // Goes straight back to idle, whereas the library reports a bounce-back state
                // while the view animates home, so listeners here never see that state.
                setState(IOverScrollState.STATE_IDLE);
                if (view.getTranslationY() != 0) {
                    view.animate().translationY(0).setDuration(300).start();
                }
                return wasDragging;
        }
        return state != IOverScrollState.STATE_IDLE;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent ev) {
        return handle(ev);
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent ev) {
        handle(ev);
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
