/*
 * Times a rendering pass against a budget of 1000 / targetedFps ms (60 fps gives 16 ms by integer
 * division): clear() starts the clock, exceedMaxTime() can be polled mid-pass, and stop() freezes
 * the duration, then derives fps and a smoothed overshoot.
 */
package com.joanzapata.android.treemap;

public class RenderingInfo {
    private static final int MAX_ADJUSTEMENT_MEMORY = 50;
    private float avgExceededTime;
    private float fps;
    private Long duration;
    private long startTime;
    private long maxTime;
    private int adjustmentCount = MAX_ADJUSTEMENT_MEMORY;

    public RenderingInfo(long targetedFps) {
        maxTime = 1000 / targetedFps;
    }

    public void clear() {
        startTime = System.currentTimeMillis();
        duration = null;
    }

    public void stop() {
        fps = 1000f / getDuration();
        duration = getDuration();
        long exceededTime = duration - maxTime;
        // Keeps 10/11 of the old average; e.g. 11 then 22 ms gives (110 + 22) / 11 = 12, and the
        // overshoot is negative under budget.
        avgExceededTime = avgExceededTime == 0 ? exceededTime : (avgExceededTime * 10 + exceededTime) / 11;
    }

    public int getFps() {
        return (int) fps;
    }

    public boolean exceedMaxTime() {
        return getDuration() > maxTime;
    }

    private long getDuration() {
        return duration == null ? System.currentTimeMillis() - startTime : duration;
    }

    public float getExceededTime() {
        return avgExceededTime;
    }

    public void countAdjustment(boolean adjustmentMade) {
        // Any adjustment refills the countdown to 50; 50 passes without one make shouldAdjustAgain
        // false.
        adjustmentCount = adjustmentMade ? MAX_ADJUSTEMENT_MEMORY : adjustmentCount - 1;
        adjustmentCount = Math.max(0, adjustmentCount);
    }

    public boolean shouldAdjustAgain() {
        return adjustmentCount > 0;
    }
}
