/*
 * Animates a view's layout height so that the view slides shut or open. collapse shrinks the
 * height from its current measured size toward 0 and then hides the view. expand measures the
 * view's natural height at its parent's width, starts it at 1 pixel and visible, grows it to that
 * height, and finally sets the height back to WRAP_CONTENT.
 */
package sk.melverio.beconscious;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ViewHeightAnimator {

    public static void collapse(final View view, long duration) {
        final int initialHeight = view.getMeasuredHeight();

        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                if (interpolatedTime == 1) {
                    // On the last frame the view is set to GONE instead of being given height 0,
                    // so it leaves the layout.
                    view.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    // Height falls in step with animation progress; from 200 pixels, progress 0.25
                    // gives 200 - 50 = 150.
                    layoutParams.height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            // Tells the animation system that the view's bounds change on each frame, so the
            // layout around it follows.
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        animation.setDuration(duration);
        view.startAnimation(animation);
    }

    /**
     * Method to expand view with animation
     * @param view target view object to apply animation
     * @param duration animation duration in miliseconds
     */
    public static void expand(final View view, long duration) {
        // measure to calculate view's future height
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The measure above uses the parent's exact width and no height limit, so this is the
        // height the content needs at that width.
        final int measuredHeight = view.getMeasuredHeight();

        // start from a height of 1px
        view.getLayoutParams().height = 1;
        view.setVisibility(View.VISIBLE);
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation transformation) {
                // The final frame switches to WRAP_CONTENT so the view can resize with later
                // content instead of staying fixed at the measured height.
                view.getLayoutParams().height = interpolatedTime == 1? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (measuredHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // set animation duration
        animation.setDuration(duration);
        // start animating
        view.startAnimation(animation);
    }



}
