// Stand-in for the ViewAnimator library: chains of alpha / translationY / height animations on Android's AnimatorSet.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.util.Property;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;

/**
 * Each andAnimate opens an AnimatorSet group, and thenAnimate opens a new step. On start, the
 * groups of a step play together and the steps play in order. Once cancel has run, no onStop
 * listener is called.
 */
public class ViewAnimator {
    private static final Property<View, Float> HEIGHT = new Property<View, Float>(Float.class, "height") {
        @Override
        public Float get(View view) {
            return (float) view.getHeight();
        }

        @Override
        public void set(View view, Float value) {
            view.getLayoutParams().height = value.intValue();
            view.requestLayout();
        }
    };

    // Groups in one step run together; the steps run one after another.
    private final List<List<Animator>> steps = new ArrayList<>();
    private final AnimatorSet root = new AnimatorSet();
    private AnimatorSet group;
    private View view;
    private boolean cancelled;

    public static ViewAnimator animate(View view) {
        return new ViewAnimator().thenAnimate(view);
    }

    public ViewAnimator andAnimate(View view) {
        this.view = view;
        group = new AnimatorSet();
        steps.get(steps.size() - 1).add(group);
        return this;
    }

    public ViewAnimator thenAnimate(View view) {
        steps.add(new ArrayList<Animator>());
        return andAnimate(view);
    }

    public ViewAnimator alpha(float... values) {
        group.playTogether(ObjectAnimator.ofFloat(view, View.ALPHA, values));
        return this;
    }

    public ViewAnimator translationY(float... values) {
        group.playTogether(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values));
        return this;
    }

    public ViewAnimator height(float... values) {
        group.playTogether(ObjectAnimator.ofFloat(view, HEIGHT, values));
        return this;
    }

    public ViewAnimator duration(long millis) {
        group.setDuration(millis);
        return this;
    }

    public ViewAnimator accelerate() {
        group.setInterpolator(new AccelerateInterpolator());
        return this;
    }

    public ViewAnimator decelerate() {
        group.setInterpolator(new DecelerateInterpolator());
        return this;
    }

    public ViewAnimator onStart(final AnimationListener.Start listener) {
        group.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                listener.onStart();
            }
        });
        return this;
    }

    public ViewAnimator onStop(final AnimationListener.Stop listener) {
        group.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    listener.onStop();
                }
            }
        });
        return this;
    }

    public ViewAnimator start() {
        List<Animator> sequence = new ArrayList<>();
        for (List<Animator> step : steps) {
            AnimatorSet set = new AnimatorSet();
            set.playTogether(step);
            sequence.add(set);
        }
        root.playSequentially(sequence);
        root.start();
        return this;
    }

    public void cancel() {
        cancelled = true;
        root.cancel();
    }
}
