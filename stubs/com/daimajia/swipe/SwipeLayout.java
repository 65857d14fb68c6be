// Stand-in for the SwipeLayout library: a row whose surface (second child) is dragged left to reveal the bottom view (first child).
package com.daimajia.swipe;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipeLayout extends FrameLayout {
    public enum ShowMode { LayDown, PullOut }

    public interface SwipeListener {
        void onStartOpen(SwipeLayout layout);

        void onOpen(SwipeLayout layout);

        void onStartClose(SwipeLayout layout);

        void onClose(SwipeLayout layout);

        void onUpdate(SwipeLayout layout, int leftOffset, int topOffset);

        void onHandRelease(SwipeLayout layout, float xvel, float yvel);
    }

    private static final int CLOSED = 0, MIDDLE = 1, OPEN = 2;

    private final List<SwipeListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private ShowMode showMode = ShowMode.PullOut;
    private boolean rightSwipeEnabled = true;
    private boolean dragging;
    private float offset, downX, downY, downOffset;
    private VelocityTracker tracker;
    private ValueAnimator settle;

    /**
     * Only attributes FrameLayout reads take effect here; the library's SwipeLayout also reads its
     * own XML attributes, such as drag edge and show mode, which this constructor ignores.
     */
    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
        showMode = mode;
        apply();
    }

    public void setRightSwipeEnabled(boolean enabled) {
        rightSwipeEnabled = enabled;
    }

    public void addSwipeListener(SwipeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSwipeListener(SwipeListener listener) {
        listeners.remove(listener);
    }

    public void close() {
        settleTo(0);
    }

    private int openWidth() {
        return getChildCount() < 2 ? 0 : getChildAt(0).getWidth();
    }

    private int status() {
        return offset >= 0 ? CLOSED : offset <= -openWidth() ? OPEN : MIDDLE;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        offset = Math.max(offset, -openWidth());
        apply();
    }

    private void apply() {
        if (getChildCount() < 2) {
            return;
        }
        getChildAt(1).setTranslationX(offset);
        getChildAt(0).setTranslationX(showMode == ShowMode.PullOut ? openWidth() + offset : 0);
    }

    private void setOffset(float value) {
        int before = status();
        offset = value;
        apply();
        int after = status();
        View surface = getChildAt(1);
        for (SwipeListener listener : listeners) {
            if (before == CLOSED && after != CLOSED) {
                listener.onStartOpen(this);
            }
            if (before == OPEN && after != OPEN) {
                listener.onStartClose(this);
            }
            listener.onUpdate(this, surface.getLeft() + (int) offset, surface.getTop());
            if (after == OPEN && before != OPEN) {
                listener.onOpen(this);
            }
            if (after == CLOSED && before != CLOSED) {
                listener.onClose(this);
            }
        }
    }

    private void settleTo(float target) {
        if (settle != null) {
            settle.cancel();
        }
        settle = ValueAnimator.ofFloat(offset, target);
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOffset((Float) animation.getAnimatedValue());
            }
        });
        settle.start();
    }

    // Follows one gesture; returns true while it is a horizontal drag of the surface.
    private boolean track(MotionEvent ev) {
        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (dragging) {
                    // Only a leftward drag of the second child, clamped between zero and the first
                    // child's width, is possible here, whereas the library can also drag from the
                    // left, top and bottom edges.
                    setOffset(Math.max(-openWidth(), Math.min(0, downOffset + dx)));
                } else if (rightSwipeEnabled && getChildCount() >= 2 && Math.abs(dx) > touchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    downX = ev.getX();
                    if (settle != null) {
                        settle.cancel();
                    }
                    downOffset = offset;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean wasDragging = dragging;
                if (dragging) {
                    tracker.computeCurrentVelocity(1000);
                    for (SwipeListener listener : listeners) {
                        listener.onHandRelease(this, tracker.getXVelocity(), tracker.getYVelocity());
                    }
                    settleTo(offset < -openWidth() / 2f ? -openWidth() : 0);
                }
                dragging = false;
                tracker.recycle();
                tracker = null;
                return wasDragging;
        }
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return track(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean wasDragging = dragging;
        if (track(ev)) {
            if (!wasDragging) {
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
            }
            return true;
        }
        if (super.onTouchEvent(ev)) {
            return true;
        }
        // Not clickable itself: keeps the gesture for swiping and hands a tap to the clickable row around it.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            for (View v = (View) getParent(); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.isClickable()) {
                    v.performClick();
                    break;
                }
            }
        }
        return rightSwipeEnabled && ev.getActionMasked() == MotionEvent.ACTION_DOWN;
    }
}
