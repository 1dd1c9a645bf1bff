// Stands in for the chart library MPAndroidChart: a plain stand-in written for this app, not the library.
package com.github.mikephil.charting.animation;

/** Easing names; the stand-in does not animate. */
public class Easing {

    public enum EasingOption {
        EaseInOutQuad
    }
}
