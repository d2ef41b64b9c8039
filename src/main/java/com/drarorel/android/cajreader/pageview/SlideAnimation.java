/*
 * Runs a TranslateAnimation on one view and keeps its from and to deltas. When the animation ends,
 * it passes those deltas to an optional SlideListener and clears the animation from the view.
 * start() launches it on the wrapped view. The listener is read only at the end, so it can be set
 * any time before then.
 */
package com.drarorel.android.cajreader.pageview;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * 对平移动画对象的封装,增加对动画各个状态的监听
 */
public class SlideAnimation extends TranslateAnimation {
    private View view;

    private SlideListener listener;

    private float fromX;

    private float toX;

    private float fromY;

    private float toY;

    public SlideAnimation(float fromXDelta, float toXDelta, float fromYDelta,
                          float toYDelta, View view) {
        super(fromXDelta, toXDelta, fromYDelta, toYDelta);
        this.view = view;
        this.fromX = fromXDelta;
        this.toX = toXDelta;
        this.fromY = fromYDelta;
        this.toY = toYDelta;
        // The end handler is installed here as the animation's own listener. An Animation holds
        // one listener, so setting another from outside would replace it and stop the end
        // callback.
        this.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                try {
                    if (listener != null) {
                        listener.onTranslateEnd(SlideAnimation.this.view,
                                SlideAnimation.this.fromX,
                                SlideAnimation.this.toX,
                                SlideAnimation.this.fromY,
                                SlideAnimation.this.toY);
                    }
                    // If the SlideListener throws, control jumps to the catch and clearAnimation
                    // is skipped.
                    SlideAnimation.this.view.clearAnimation();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void start() {
        view.startAnimation(this);
    }

    public interface SlideListener {

        public void onTranslateEnd(View view, float fromX, float toX,
                                   float fromY, float toY);
    }

    /**
     * Passing null stops the end notification, but the view is still cleared.
     */
    public void setListener(SlideListener listener) {
        this.listener = listener;
    }

}
