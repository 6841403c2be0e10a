/*
 * Plays view animations for showing a button and for a three-view transition.
 * setVisibleWithAnimation keeps a flag on the instance so the bounce plays only when a view goes
 * from hidden to shown, not on every visible call. playTranslateAnimation starts three animations
 * of 500 ms together and delegates the enlargement of its third view to the private
 * playScaleAnimation.
 */
package com.velnero.gamefolder.util;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.transsion.core.utils.ScreenUtil;

public class AnimationHelper {
    /**
     * True from the start of a bounce until the view is hidden again, so a second visible call in
     * a row only sets visibility and does not replay the bounce.
     */
    private boolean scaleAnimationShown;

    public void setVisibleWithAnimation(final View view, boolean visible) {
        if (null == view) {
            return;
        }

        if (visible) {
            view.setVisibility(View.VISIBLE);
            // The set is built with a shared interpolator and three scale steps about the view
            // centre, timed by start offsets: 0–100 ms from 1 to 1.4, 100–190 ms from 1.4 to 0.9,
            // and 190–270 ms from 0.9 to 1.1.
            if (!scaleAnimationShown) {
                AnimationSet animationf = new AnimationSet(true);

                // 第一次放大：比原始大小大40%
                ScaleAnimation scaleAnimationf = new ScaleAnimation(1, 1.4f, 1, 1.4f,
                        Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimationf.setDuration(100);

                // 第二次缩小,比原始大小小10%
                ScaleAnimation scaleAnimations = new ScaleAnimation(1.4f, 0.9f,
                        1.4f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimations.setDuration(90);
                // Offset 100 equals the first step's duration, so this step starts as the first
                // one ends. Likewise 190 = 100 + 90 for the third step.
                scaleAnimations.setStartOffset(100);

                // 第三次放大,比原始大小大10%
                ScaleAnimation scaleAnimationther = new ScaleAnimation(0.9f, 1.1f,
                        0.9f, 1.1f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimationther.setDuration(80);
                scaleAnimationther.setStartOffset(190);
                // The listener sits on the last step, so its end callback fires when the whole
                // bounce has finished.
                scaleAnimationther.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Clears the finished set, then runs a separate 70 ms scale from 1.1 back
                        // to 1.0 so the view settles at its normal size.
                        view.clearAnimation();
                        ScaleAnimation scaleAnimationf = new ScaleAnimation(1.1f,
                                1.0f, 1.1f, 1.0f, Animation.RELATIVE_TO_SELF,
                                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scaleAnimationf.setDuration(70);
                        view.startAnimation(scaleAnimationf);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });

                animationf.addAnimation(scaleAnimationf);
                animationf.addAnimation(scaleAnimations);
                animationf.addAnimation(scaleAnimationther);
                view.startAnimation(animationf);
                scaleAnimationShown = true;
            }
        } else {
            // INVISIBLE keeps the view's layout space. Resetting the flag lets the next visible
            // call play the bounce again.
            view.setVisibility(View.INVISIBLE);
            scaleAnimationShown = false;
        }
    }

    /**
     * Moves view1 up 65 dp, moves view2 down 50 dp and scales view3 to twice its size, each over
     * 500 ms, so all three run together. The views are not checked for null, and the method
     * returns true on every path that completes.
     */
    public boolean playTranslateAnimation(Context context, View view1, View view2, View view3) {
        // 往上移动65dp
        TranslateAnimation translateAnimation = new TranslateAnimation(Animation.ABSOLUTE,
                0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, -ScreenUtil.dip2px(65));
        // Fill-after keeps view1 drawn at its moved position after the animation ends. This is a
        // view animation, so the view's layout position does not change.
        translateAnimation.setDuration(500);
        //也可以使用setFillBefore (boolean fillBefore)和setFillAfter (boolean
        // fillAfter)
        translateAnimation.setFillAfter(true);

        //属性动画实现移动
        float value = ScreenUtil.dip2px(50);
        // With a single target value, translationY animates from its current value to 50 dp
        // converted to pixels, and the view keeps that offset after the animation.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view2, "translationY", value);
        animator.setDuration(500);
        animator.start();

        view1.startAnimation(translateAnimation);

        //放大主推显示按钮
        playScaleAnimation(view3);

        return true;
    }


    /**
     * 放大主推显示按钮
     */
    private void playScaleAnimation(View view) {
        // Both axes scale from 1.0 to 2.0 together over the set's 500 ms, and the view stays at
        // double size afterwards.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 2.0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 2.0f);
        AnimatorSet animatSet = new AnimatorSet();
        animatSet.setDuration(500);
        animatSet.playTogether(animator1, animator2);
        animatSet.start();

    }
}
