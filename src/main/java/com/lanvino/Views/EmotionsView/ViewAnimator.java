package com.lanvino.Views.EmotionsView;

import android.support.v4.j.ag;
import android.support.v4.j.av;
import android.support.v4.j.az;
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
	 * Creates a new wrapper on each call. Every single-value setter does nothing when the view is
	 * null.
	 */
	public static ViewAnimator of(View view) {
		return new ViewAnimator(view);
	}

    // public API for single value
	public ViewAnimator alpha(float alpha) {
		if (view != null) ag.c(view, alpha);
		return this;
	}

    public ViewAnimator scale(float scale) {
        if (view != null) {
            ag.d(view, scale);
            ag.e(view, scale);
        }
        return this;
    }

    public ViewAnimator translationX (float x) {
        if (view != null) ag.a(view, x);
        return this;
    }

    public ViewAnimator translationY (float y) {
        if (view != null) ag.b(view, y);
        return this;
    }

    public ViewAnimator translation (float x, float y) {
        if (view != null) {
            ag.a(view, x);
            ag.b(view, y);
        }
        return this;
    }

    /**
     * Each call creates a new builder with its own forwarding listener.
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
     * Collects end values for an animation of one view. The *Pair methods apply their start value
     * to the view at once through ViewAnimator and hand only the end value to the animator.
     */
    public static class AnimatorBuilder {
        //fields
        final av animator;
        final ViewAnimator wrapper;

        /**
         * Listeners are held weakly, so a callback runs only while something else still references
         * its listener.
         */
        WeakReference<Callbacks.StartListener> startListener;
        WeakReference<Callbacks.EndListener> endListener;
        //initiation
        AnimatorBuilder(ViewAnimator wrapper) {
            animator = ag.r(wrapper.view);
            this.wrapper = wrapper;

            // The forwarding listener refers back to this builder only weakly, so the builder's
            // own fields do not keep it reachable.
            animator.a(new ForwardingListener(this));
        }

        //public API
       public AnimatorBuilder alpha(float alpha) {
           animator.a(alpha);
           return this;
       }

        public AnimatorBuilder alphaPair(float startAlpha, float endAlpha) {
            wrapper.alpha(startAlpha);
            return alpha(endAlpha);
        }

        public AnimatorBuilder scale(float scale) {
            animator.d(scale);
            animator.e(scale);
            return this;
        }

        public AnimatorBuilder translationX(float x) {
            animator.b(x);
            return this;
        }

        public AnimatorBuilder translationXPair(float startX, float endX) {
            wrapper.translationX(startX);
            return translationX(endX);
        }

        public AnimatorBuilder translationY(float y) {
            animator.c(y);
            return this;
        }

        public AnimatorBuilder translationYPair(float startY, float endY) {
            wrapper.translationY(startY);
            return translationY(endY);
        }

        public AnimatorBuilder duration(long duration) {
            animator.a(duration);
            return this;
        }

        public AnimatorBuilder interpolator(Interpolator interpolator) {
            animator.a(interpolator);
            return this;
        }

        public AnimatorBuilder setEndListener(Callbacks.EndListener listener) {
            endListener = new WeakReference<Callbacks.EndListener>(listener);
            return this;
        }

        public AnimatorBuilder setStartListener(Callbacks.StartListener listener) {
            startListener = new WeakReference<Callbacks.StartListener>(listener);
            return this;
        }
    }

    /**
     * Routes callback a to the start listener and b to the end listener. c is ignored.
     */
    static class ForwardingListener implements az {
        WeakReference<AnimatorBuilder> builder;

        public ForwardingListener(AnimatorBuilder animatorBuilder) {
            builder = new WeakReference<AnimatorBuilder>(animatorBuilder);
        }

        @Override
        public void a(View view) {
            // If the builder or the listener is no longer reachable, the event is dropped without
            // error.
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
        public void b(View anim) {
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
        public void c(View view) {

        }
    }
}
