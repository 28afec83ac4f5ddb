package com.lanvino.Utils;

import com.lanvino.Controllers.Application.OneTalkApplication;

/**
 * Help calculate the distance between objects at screen
 */
public class DistanceHelper {

    /**
     * Calculate distance and return in DP
     */
    public static int formatDistance(double x1, double y1, double x2, double y2) {
        // The pixel distance is truncated before conversion, e.g. 3.9 px becomes 3 px.
        return OneTalkApplication.pxToDp((int) (distance(x1, y1, x2, y2)));
    }

    /**
     * Calculate distance between object, return in PX
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        // Euclidean distance, e.g. from (0,0) to (3,4) it is 5.0.
        return Math.sqrt(Math.pow((x2 - x1), 2) + Math.pow((y2 - y1), 2));
    }
}
