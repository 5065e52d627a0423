/*
 * Stand-in for the animation library com.github.florent37:viewanimator, which no reachable
 * registry serves: only what the app calls, done with Android's own animators. Each step animates
 * one view; a step begins when the one before it ends.
 */
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.util.Property;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewAnimator {

    private final List<Animator> steps = new ArrayList<>();
    private View view;
    private AnimationListener.Stop stopListener;

    public static ViewAnimator animate(View view) {
        return new ViewAnimator().thenAnimate(view);
    }

    public ViewAnimator thenAnimate(View view) {
        this.view = view;
        steps.add(new AnimatorSet());
        return this;
    }

    private AnimatorSet step() {
        return (AnimatorSet) steps.get(steps.size() - 1);
    }

    private ViewAnimator property(Property<View, Float> property, float... values) {
        step().playTogether(ObjectAnimator.ofFloat(view, property, values));
        return this;
    }

    public ViewAnimator alpha(float... values) {
        return property(View.ALPHA, values);
    }

    public ViewAnimator translationY(float... values) {
        return property(View.TRANSLATION_Y, values);
    }

    public ViewAnimator interpolator(TimeInterpolator interpolator) {
        step().setInterpolator(interpolator);
        return this;
    }

    public ViewAnimator duration(long duration) {
        step().setDuration(duration);
        return this;
    }

    public ViewAnimator startDelay(long startDelay) {
        step().setStartDelay(startDelay);
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stopListener) {
        this.stopListener = stopListener;
        return this;
    }

    /**
     * Unlike the library, whose start returns the ViewAnimator so a running chain can be
     * cancelled, start here returns nothing and keeps no reference to the AnimatorSet it builds,
     * so the chain cannot be stopped once it has begun.
     */
    public void start() {
        AnimatorSet animation = new AnimatorSet();
        animation.playSequentially(steps);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                if (stopListener != null) {
                    stopListener.onStop();
                }
            }
        });
        animation.start();
    }
}
