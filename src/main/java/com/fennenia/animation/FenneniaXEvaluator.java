package com.fennenia.animation;

import android.view.View;
import android.view.WindowManager;

import com.nineoldandroids.animation.IntEvaluator;

/**
 * Animates a window's x position by writing each interpolated value into the view's layout params.
 */
public class FenneniaXEvaluator extends IntEvaluator {

    private WindowManager windowManager;
    private View view;
    private boolean update;

    public FenneniaXEvaluator(WindowManager windowManager, View view) {
        this(windowManager, view, false);
    }

    public FenneniaXEvaluator(WindowManager windowManager, View view, boolean update) {
        this.windowManager = windowManager;
        this.view = view;
        this.update = update;
    }

    /**
     * This function returns the calculated in-between value for the animation.
     *
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return int The value at the current point in the animation.
     */
    @Override
    public Integer evaluate(float fraction, Integer startValue, Integer endValue) {
        int val = super.evaluate(fraction, startValue, endValue);
        // The view must hold WindowManager.LayoutParams, or this cast throws ClassCastException on
        // every frame.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view
                .getLayoutParams();
        lp.x = val;
        // Pushes the change to the window manager only when update is set; any failure there, such
        // as a view no longer attached, is dropped and the frame's value is still returned.
        if(update) {
            try {
                windowManager.updateViewLayout(view, lp);
            } catch (Exception e) {

            }
        }
        return val;
    }
}
