/*
 * Stand-in for E. Tekle's AnimationFactory (com.tekle.oss.android.animation), as the feed cells call it: a
 * card flip from the shown child of a ViewFlipper to the next one (cyclic). The library turns the card in 3-D.
 * Here the card is squeezed flat and opened again: the shown child narrows to nothing in the first half of the
 * duration, and then the next child widens from nothing in the second half. LEFT_RIGHT folds the shown child
 * towards its right edge and unfolds the next one from its left edge; RIGHT_LEFT does it the other way round.
 */
package com.tekle.oss.android.animation;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ViewAnimator;

public class AnimationFactory {

    /**
     * The direction of the flip.
     */
    public enum FlipDirection {
        LEFT_RIGHT,
        RIGHT_LEFT
    }

    /**
     * Sets the animator's in and out animations for the flip and shows its next child.
     *
     * @param viewAnimator the animator, e.g. a ViewFlipper
     * @param dir          the direction of the flip
     * @param duration     the duration of the whole flip, in milliseconds
     */
    public static void flipTransition(ViewAnimator viewAnimator, FlipDirection dir, long duration) {
        float outPivotX = dir == FlipDirection.LEFT_RIGHT ? 1.0f : 0.0f;

        Animation outAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, outPivotX, Animation.RELATIVE_TO_SELF, 0.5f);
        outAnimation.setDuration(duration / 2);
        outAnimation.setInterpolator(new AccelerateInterpolator());
        outAnimation.setFillAfter(true);

        Animation inAnimation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 1.0f - outPivotX, Animation.RELATIVE_TO_SELF, 0.5f);
        inAnimation.setDuration(duration / 2);
        inAnimation.setStartOffset(duration / 2);
        inAnimation.setInterpolator(new DecelerateInterpolator());
        inAnimation.setFillBefore(true);

        viewAnimator.setOutAnimation(outAnimation);
        viewAnimator.setInAnimation(inAnimation);
        viewAnimator.showNext();
    }
}
