package ru.ixleno.eRSL.helpers.imageviewzoom.easing;

/**
 * In Cubic, the result at time == duration is start + end, so end acts as the distance moved
 * rather than the final value.
 */
public interface Easing {

/**
 * Easing equation
 * @param time Current time (in frames or seconds).
 * @param start Starting value.
 * @param end Final value.
 * @param duration Duration of animation.
 * @return The correct value.
 */

    double easeOut (double time, double start, double end, double duration);

/**
 * Easing equation
 * @param time Current time (in frames or seconds).
 * @param start Starting value.
 * @param end Final value.
 * @param duration Duration of animation.
 * @return The correct value.
 */

    double easeIn (double time, double start, double end, double duration);

/**
 * Easing equation
 * @param time Current time (in frames or seconds).
 * @param start Starting value.
 * @param end Final value.
 * @param duration Duration of animation.
 * @return The correct value.
 */

    double easeInOut (double time, double start, double end, double duration);

}
