/*
 * Cubic easing curves: each method scales time by duration so the result runs from start at time 0
 * to start plus end at time equal to duration.
 */
package ru.ixleno.eRSL.helpers.imageviewzoom.easing;

public class Cubic implements Easing {
    @Override
    public double easeOut(double time, double start, double end, double duration) {
        return end * ((time = time / duration - 1) * time * time + 1) + start;
    }

    @Override
    public double easeIn(double time, double start, double end, double duration) {
        return end * (time /= duration) * time * time + start;
    }

    @Override
    public double easeInOut(double time, double start, double end, double duration) {
        // Time is counted in half-durations: below 1 the curve accelerates, otherwise time shifts
        // back by 2 and it decelerates.
        if ((time /= duration / 2) < 1)
            return ((end / 2) * time * time * time + start);
        return ((end / 2) * ((time -= 2) * time * time + 2) + start);
    }
}
