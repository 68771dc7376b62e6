/*
 * Plays short pulse animations on a view: two quick grows to 110% scale and back, or two fades to
 * half opacity and back, with an optional delay before the fade. Each method builds new
 * ObjectAnimators, groups them into AnimatorSets, and chains the groups with playSequentially, so
 * each step starts only when the previous one ends. Nothing is kept between calls, so calling
 * again while a pulse runs starts a second set of animators on the same properties.
 */
package org.torvodor.animations;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.CountDownTimer;
import android.view.View;

public class ViewBlinking {

    /**
     * Pulses the view's size twice. Each pulse grows scaleX and scaleY together to 1.1 in 100 ms,
     * then shrinks them from 1.1 to 1 in 100 ms, so the whole effect lasts 4 × 100 = 400 ms.
     */
    public void viewBlinkSize(View view) {

        int animationTime = 100;

        //Scale
        ObjectAnimator scaleX1start = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
        scaleX1start.setDuration(animationTime);

        ObjectAnimator scaleY1start = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
        scaleY1start.setDuration(animationTime);

        // Single-value animators start from whatever the property holds when they run. The shrink
        // animators give 1.1 as an explicit start, so each shrink begins at 1.1.
        ObjectAnimator scaleX1end = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1f);
        scaleX1end.setDuration(animationTime);

        ObjectAnimator scaleY1end = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1f);
        scaleY1end.setDuration(animationTime);

        ObjectAnimator scaleX2start = ObjectAnimator.ofFloat(view, "scaleX", 1.1f);
        scaleX2start.setDuration(animationTime);

        ObjectAnimator scaleY2start = ObjectAnimator.ofFloat(view, "scaleY", 1.1f);
        scaleY2start.setDuration(animationTime);

        ObjectAnimator scaleX2end = ObjectAnimator.ofFloat(view, "scaleX", 1.1f, 1f);
        scaleX2end.setDuration(animationTime);

        ObjectAnimator scaleY2end = ObjectAnimator.ofFloat(view, "scaleY", 1.1f, 1f);
        scaleY2end.setDuration(animationTime);

        //Group animations
        AnimatorSet scaleUp1 = new AnimatorSet();
        // X and Y run together in each group so the view scales evenly in both directions.
        scaleUp1.playTogether(scaleX1start, scaleY1start);

        AnimatorSet scaleDown1 = new AnimatorSet();
        scaleDown1.playTogether(scaleX1end, scaleY1end);

        AnimatorSet scaleUp2 = new AnimatorSet();
        scaleUp2.playTogether(scaleX2start, scaleY2start);

        AnimatorSet scaleDown2 = new AnimatorSet();
        scaleDown2.playTogether(scaleX2end, scaleY2end);

        // The outer set chains the four groups so that up, down, up and down never overlap.
        AnimatorSet scale = new AnimatorSet();

        //Play in sequence
        scale.playSequentially(scaleUp1, scaleDown1, scaleUp2, scaleDown2);

        // Starts at once on the calling thread, which for ObjectAnimator must be a Looper thread,
        // normally the UI thread.
        scale.start();
    }

    //Make view blink by changing its opacity
    public void viewBlinkOccupacity(final View view) {

        // Four steps of 500 ms each, so one blink lasts about 2 seconds.
        int animationTime = 500;

        //Alpha
        ObjectAnimator alpha1Start = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f);
        alpha1Start.setDuration(animationTime);

        // Fade-outs start from the view's current alpha, while fade-ins start explicitly at 0.5
        // and end fully opaque.
        ObjectAnimator alpha1End = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f, 1f);
        alpha1End.setDuration(animationTime);

        ObjectAnimator alpha2Start = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f);
        alpha2Start.setDuration(animationTime);

        ObjectAnimator alpha2End = ObjectAnimator.ofFloat(view, View.ALPHA, 0.5f, 1f);
        alpha2End.setDuration(animationTime);

        //Group animations
        AnimatorSet fadeOut1 = new AnimatorSet();
        fadeOut1.play(alpha1Start);

        AnimatorSet fadeIn1 = new AnimatorSet();
        fadeIn1.play(alpha1End);

        AnimatorSet fadeOut2 = new AnimatorSet();
        fadeOut2.play(alpha2Start);

        AnimatorSet fadeIn2 = new AnimatorSet();
        fadeIn2.play(alpha2End);

        AnimatorSet runBlink = new AnimatorSet();

        //Play in sequence
        runBlink.playSequentially(fadeOut1, fadeIn1, fadeOut2, fadeIn2);

        //Make a blink
        runBlink.start();
    }

    /**
     * Waits delay milliseconds, then runs the opacity blink. With the tick interval equal to the
     * total, the work happens only in onFinish and onTick stays empty. With a delay of 0 or less,
     * CountDownTimer calls onFinish right away.
     */
    public void viewBlinkOccupacityWithDelay(final View view, int delay){

        new CountDownTimer(delay, delay) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                viewBlinkOccupacity(view);
            }
        }.start();

    }

}
