/*
 * Builds ValueAnimators that resize a view by writing each animated int into its LayoutParams
 * height or width and calling setLayoutParams so the new size is laid out. Every animator uses a
 * DecelerateInterpolator and is returned unstarted, so the caller must call start(). The
 * full-argument methods do the work. The shorter overloads fill in defaults: the current
 * LayoutParams value as the start, 200 ms for height, 300 ms for width and no delay. The view must
 * already have LayoutParams, since every path reads or writes them.
 */
package jp.co.taltario.shoppingsearch.util;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

public class AnimatorUtil {
    /**
     * For example, startHeight 100, heightTo 300 and duration 200 animate from 100 to 300 px over
     * 200 ms after startDelay, with most of the change early because of the deceleration.
     */
    public static ValueAnimator heightInAnimation(final View view, int startHeight, int heightTo, int duration, int startDelay) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, heightTo);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // The params are fetched on every frame rather than captured once, so a
                // LayoutParams object set on the view after creation is still the one updated.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value.intValue();
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.setInterpolator(new DecelerateInterpolator());

        return valueAnimator;
    }

    public static ValueAnimator heightInAnimation(View view, int heightTo) {
        // If the height is MATCH_PARENT (-1) or WRAP_CONTENT (-2), that constant becomes the start
        // value, not the measured size.
        int height = view.getLayoutParams().height;
        ValueAnimator animator = heightInAnimation(view, height, heightTo, 200, 0);
        return animator;
    }

    public static ValueAnimator heightInAnimation(View view, int heightTo, int duration) {
        int height = view.getLayoutParams().height;
        ValueAnimator animator = heightInAnimation(view, height, heightTo, duration, 0);
        return animator;
    }

    /**
     * Always ends at 0. The optional listener is called after each frame's height is applied, so
     * it sees the new size, and it may be null.
     */
    public static ValueAnimator heightOutAnimation(final View view, int startHeight, int duration, int startDelay, final ValueAnimator.AnimatorUpdateListener listener) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startHeight, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.height = value.intValue();
                view.setLayoutParams(layoutParams);
                if (listener != null) {
                    listener.onAnimationUpdate(animation);
                }
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.setStartDelay(startDelay);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        return valueAnimator;
    }

    /**
     * Collapses from the current LayoutParams height over 200 ms with no delay.
     */
    public static ValueAnimator heightOutAnimation(View view) {
        int height = view.getLayoutParams().height;
        ValueAnimator animator = heightOutAnimation(view, height, 200, 0);
        return animator;
    }

    public static ValueAnimator heightOutAnimation(View view, int heightFrom, int duration) {
        ValueAnimator animator = heightOutAnimation(view, heightFrom, duration, 0);
        return animator;
    }

    public static ValueAnimator heightOutAnimation(View view, int heightFrom, int duration, int StartDelay) {
        ValueAnimator animator = heightOutAnimation(view, heightFrom, duration, StartDelay, null);
        return animator;
    }


    /**
     * Width counterpart of heightInAnimation; it sets no start delay of its own.
     */
    public static ValueAnimator widthInAnimation(final View view, int startWidth, int widthTo, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startWidth, widthTo);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value.intValue();
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());

        return valueAnimator;
    }

    /**
     * Starts from the current LayoutParams width and lasts 300 ms. As with height, MATCH_PARENT or
     * WRAP_CONTENT would be used as the raw start value.
     */
    public static ValueAnimator widthInAnimation(View view, int widthTo) {
        int width = view.getLayoutParams().width;
        ValueAnimator animator = widthInAnimation(view, width, widthTo, 300);
        return animator;
    }

    /**
     * Shrinks the width to 0 and, unlike heightOutAnimation, offers no extra update listener.
     */
    public static ValueAnimator widthOutAnimation(final View view, int startWidth, int duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(startWidth, 0);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                layoutParams.width = value.intValue();
                view.setLayoutParams(layoutParams);
            }
        });
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        return valueAnimator;
    }

    /**
     * Collapses from the current LayoutParams width over 300 ms.
     */
    public static ValueAnimator widthOutAnimation(View view) {
        int width = view.getLayoutParams().width;
        ValueAnimator animator = widthOutAnimation(view, width, 300);
        return animator;
    }
}
