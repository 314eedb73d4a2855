package com.renlevan.android;

import android.view.animation.Interpolator;

/**
 * Spring interpolator based on an underdamped harmonic oscillator.
 *
 *  x(t) = exp(-dampingRatio * naturalFreq * t) * (a * cos(dampedFreq * t) + b * sin(dampedFreq * t))
 *
 *  dampedFreq = naturalFreq * sqrt(1 - dampingRatio^2)
 *  a = x0
 *  b = (v0 + dampingRatio * naturalFreq * x0) / dampedFreq
 *
 * The interpolated value is 1 - x(t).
 */
public class SpringInterpolator implements Interpolator {

    boolean bounce;
    double dampingRatio;
    double naturalFreq;
    double dampedFreq;
    double v0;
    double cosineAmplitude;
    double sineAmplitude;

    /**
     * A starting displacement of 1 makes getInterpolation(0) return 0. At input 0, the cosine term
     * is 1 and the sine term is 0.
     */
    double x0 = 1;

    /**
     * Create a spring interpolator.
     *
     * @param v0 Initial velocity.
     * @param dampingRatio Damping ratio (must be below 1, underdamping).
     * @param naturalFreq Undamped angular frequency.
     * @param bounce If true, the displacement is taken as absolute value, so the value never
     *               overshoots 1.
     */
    public SpringInterpolator(
            double v0,
            double dampingRatio,
            double naturalFreq,
            boolean bounce) {

        this.v0 =  v0;
        this.dampingRatio = dampingRatio;
        this.naturalFreq = naturalFreq;
        this.bounce = bounce;


        // dampingRatio must be below 1. At exactly 1 this gives 0, and sineAmplitude then divides
        // by zero. Above 1 the square root is NaN.
        this.dampedFreq = naturalFreq * Math.sqrt(1 - dampingRatio * dampingRatio);
        this.cosineAmplitude = x0;
        this.sineAmplitude = (v0 + dampingRatio * this.naturalFreq * x0) / dampedFreq;
    }

    public SpringInterpolator() {
        // With the default 0.6 and 10: dampedFreq = 10 * 0.8 = 8, and sineAmplitude = (-0.5 + 6) /
        // 8 = 0.6875.
        this(-0.5, 0.6, 10, true);
    }

    @Override
    public float getInterpolation(float input) {
        // The input fraction is used directly as time. The envelope at input 1 is still exp(-6),
        // about 0.0025 with the defaults, so the end is pinned to exactly 1.
        if (input >= 1)
            return 1;
        double cosineTerm = this.cosineAmplitude * Math.cos(this.dampedFreq * input);
        double sineTerm = this.sineAmplitude * Math.sin(this.dampedFreq * input);
        double displacement = Math.exp(-this.dampingRatio * this.naturalFreq * input) * (cosineTerm + sineTerm);

        // When bounce is true, the absolute value keeps the result at or below 1, so the
        // oscillation rebounds instead of overshooting.
        return (float)(1 - (bounce ? Math.abs(displacement) : displacement));
    }
}
