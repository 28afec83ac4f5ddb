package com.lanvino;

/**
 * Resource tables the custom views read their XML attributes through.
 */
public final class AppResources {

    /**
     * Attribute arrays for obtainStyledAttributes; the views read them by index.
     */
    public static final class Styleable {

        /** innerDiameter (0), outerDiameter (1), strokeWidth (2). */
        public static final int[] CircleView = R.styleable.CircleView;

        /** emotionSize (0), radius (1), selectedScale (2). */
        public static final int[] EmotionsView = R.styleable.EmotionsView;
    }
}
