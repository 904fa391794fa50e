package com.fennenia.animation;

import android.view.View;
import android.view.WindowManager;

import com.nineoldandroids.animation.IntEvaluator;

/**
 * This evaluator can be used to perform type interpolation between integer values.
 */
public class FenneniaWidthEvaluator extends IntEvaluator {

    private WindowManager windowManager;
    private boolean update;
    private View view;

    public FenneniaWidthEvaluator(WindowManager windowManager, View view) {
        this(windowManager, view, false);
    }

    public FenneniaWidthEvaluator(WindowManager windowManager, View view, boolean update) {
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
        lp.width = val;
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
