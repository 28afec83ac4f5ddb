/*
 * Wraps a view in a small fluent helper. ViewAnimator's own setters change alpha, scale and
 * translation at once, while animate() returns an AnimatorBuilder over the support library's
 * ViewPropertyAnimatorCompat for the same view. The builder's Pair methods set the start value
 * immediately through the wrapper and then hand the end value to the animator. When the builder is
 * created, it installs a ForwardingListener that passes the animator's start and end events to the
 * callbacks set on the builder. No start call is needed, because the property animator begins on
 * its own once configured.
 */
package com.lanvino.Views.EmotionsView;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

/**
 * class for handling animation related shit for the emotions views.
 */
public class ViewAnimator {

    // fields
	View view;

    // initilization
	public ViewAnimator(View view) {
		this.view = view;
	}
	
	/**
	 * Creates a fresh wrapper on every call; nothing is cached per view.
	 */
	public static ViewAnimator of(View view) {
		return new ViewAnimator(view);
	}

    // public API for single value
	public ViewAnimator alpha(float alpha) {
		// These setters apply immediately with no animation and skip a null view.
		if (view != null) ViewCompat.setAlpha(view, alpha);
		return this;
	}

    public ViewAnimator scale(float scale) {
        if (view != null) {
            ViewCompat.setScaleX(view, scale);
            ViewCompat.setScaleY(view, scale);
        }
        return this;
    }

    public ViewAnimator translationX (float x) {
        if (view != null) ViewCompat.setTranslationX(view, x);
        return this;
    }

    public ViewAnimator translationY (float y) {
        if (view != null) ViewCompat.setTranslationY(view, y);
        return this;
    }

    public ViewAnimator translation (float x, float y) {
        if (view != null) {
            ViewCompat.setTranslationX(view, x);
            ViewCompat.setTranslationY(view, y);
        }
        return this;
    }

    /**
     * Each call creates a new builder, which sets a new listener on the view's property animator.
     */
    public AnimatorBuilder animate() {
        return new AnimatorBuilder(this);
	}

	public static class Callbacks {
        public interface EndListener {
            void onEnd();
        }
        public interface StartListener {
            void onStart();
        }
    }

    /**
     * Property calls go straight to the underlying animator, so chaining order matters only for
     * the Pair methods, which write their start value at the moment they are called.
     */
    public static class AnimatorBuilder {
        //fields
        final ViewPropertyAnimatorCompat animator;
        final ViewAnimator wrapper;

        /**
         * Listeners are also held strongly, so a callback runs even when nothing else references
         * its listener.
         */
        WeakReference<Callbacks.StartListener> startListener;
        WeakReference<Callbacks.EndListener> endListener;
        Callbacks.StartListener heldStartListener;
        Callbacks.EndListener heldEndListener;
        //initiation
        AnimatorBuilder(ViewAnimator wrapper) {
            animator = ViewCompat.animate(wrapper.view);
            this.wrapper = wrapper;

            // The forwarding listener keeps this builder reachable until the animation is done.
            animator.setListener(new ForwardingListener(this));
        }

        //public API
       public AnimatorBuilder alpha(float alpha) {
           animator.alpha(alpha);
           return this;
       }

        /**
         * For example, alphaPair(0.5f, 1f) shows the view at half opacity now and animates it to
         * full opacity.
         */
        public AnimatorBuilder alphaPair(float startAlpha, float endAlpha) {
            wrapper.alpha(startAlpha);
            return alpha(endAlpha);
        }

        public AnimatorBuilder scale(float scale) {
            animator.scaleX(scale);
            animator.scaleY(scale);
            return this;
        }

        public AnimatorBuilder translationX(float x) {
            animator.translationX(x);
            return this;
        }

        public AnimatorBuilder translationXPair(float startX, float endX) {
            wrapper.translationX(startX);
            return translationX(endX);
        }

        public AnimatorBuilder translationY(float y) {
            animator.translationY(y);
            return this;
        }

        public AnimatorBuilder translationYPair(float startY, float endY) {
            wrapper.translationY(startY);
            return translationY(endY);
        }

        public AnimatorBuilder duration(long duration) {
            animator.setDuration(duration);
            return this;
        }

        public AnimatorBuilder interpolator(Interpolator interpolator) {
            animator.setInterpolator(interpolator);
            return this;
        }

        /**
         * A later call replaces the earlier listener; the weak reference and the held reference
         * always name the same object.
         */
        public AnimatorBuilder setEndListener(Callbacks.EndListener listener) {
            endListener = new WeakReference<Callbacks.EndListener>(listener);
            heldEndListener = listener;
            return this;
        }

        public AnimatorBuilder setStartListener(Callbacks.StartListener listener) {
            startListener = new WeakReference<Callbacks.StartListener>(listener);
            heldStartListener = listener;
            return this;
        }
    }

    /**
     * Routes onAnimationStart to the start listener and onAnimationEnd to the end listener; onAnimationCancel is ignored.
     */
    static class ForwardingListener implements ViewPropertyAnimatorListener {
        /**
         * heldBuilder keeps the builder strongly reachable from this listener, so builder.get()
         * returns it for as long as the listener itself is alive.
         */
        WeakReference<AnimatorBuilder> builder;
        final AnimatorBuilder heldBuilder;

        public ForwardingListener(AnimatorBuilder animatorBuilder) {
            builder = new WeakReference<AnimatorBuilder>(animatorBuilder);
            heldBuilder = animatorBuilder;
        }

        @Override
        public void onAnimationStart(View view) {
            AnimatorBuilder animatorBuilder = builder.get();
            if (animatorBuilder != null) {
                if (animatorBuilder.startListener != null) {
                    Callbacks.StartListener startListener = animatorBuilder.startListener.get();
                    if (startListener != null) {
                        startListener.onStart();
                    }
                }
            }
        }

        @Override
        public void onAnimationEnd(View anim) {
            // Runs the end callback if one was set; EmotionsView's exit animation uses it to reset
            // each icon and hide the view after the last icon.
            AnimatorBuilder animatorBuilder = builder.get();
            if (animatorBuilder != null) {
                if (animatorBuilder.endListener != null) {
                    Callbacks.EndListener startListener = animatorBuilder.endListener.get();
                    if (startListener != null) {
                        startListener.onEnd();
                    }
                }
            }
        }

        @Override
        public void onAnimationCancel(View view) {

        }
    }
}
