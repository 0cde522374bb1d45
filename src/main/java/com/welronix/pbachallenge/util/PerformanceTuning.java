/*
 * Chooses the reflection buffer resolution and lowers it when frames run slow. The size starts at
 * the power of two nearest the longer screen side. tunePerformance resets the smoothed timings and
 * schedules autotune on the main thread every 1.1 s. Each check blends in the Director's render
 * and swap times; when both exceed their limits, it first halves the buffer and on a later failure
 * turns buffered reflections off. Sampling stops after ten acceptable checks, and any manual
 * setter cancels the pending check.
 */
package com.welronix.pbachallenge.util;

import com.welronix.pbachallenge.object.ReflectionBuffer;
import com.welronix.pbachallenge.scene.GameScene;
import com.welronix.ui.Director;
import com.welronix.ui.Node;
import com.welronix.util.Log;
import com.welronix.util.MathUtilities;
import com.welronix.util.ReflectionUtils;

public class PerformanceTuning {

    private static final String TAG = "PerformanceTuning";
    /**
     * About 18.18 ms, the frame budget at 55 fps; the swap limit below is 5 ms.
     */
    private static final float MAX_ACCEPTABLE_RENDER_TIME = (1f / 55) * 1000;
    private static final float MAX_ACCEPTABLE_SWAP_TIME = (1f / 200) * 1000;
    /**
     * Each sample moves the average halfway toward the new reading.
     */
    private static final float SMOOTHING_FACTOR = 0.5f;
    private static final float TIME_BETWEEN_PERFORMANCE_CHECKS = 1.1f;
    private static final int MAX_PERFORMANCE_CHECKS = 10;
    private GameScene tuningScene;
    private Object autotuneReceipt;
    private float renderTime;
    private float swapTime;
    private boolean automaticTuningEnabled = true;
    /**
     * Counts only acceptable samples; skipped samples and quality reductions do not use it up.
     */
    private int performanceChecksRemaining;
    private boolean bufferedReflectionsEnabled = true;
    /**
     * Set after one halving, so the next failure disables reflections instead of halving again.
     */
    private boolean alreadyReducedReflectionResolution;
    private int bufferedReflectionSize;

    public PerformanceTuning() {
        bufferedReflectionSize = getClosestPowerOfTwo(Math.max((int) Director.screenSize.width, (int) Director
                .screenSize.height));
        Log.tagI(TAG, "Defaulting to using buffered reflections of size %d", bufferedReflectionSize);
    }

    public boolean getBufferedReflectionsEnabled() {
        return bufferedReflectionsEnabled;
    }

    public int getBufferedReflectionSize() {
        return bufferedReflectionSize;
    }

    /**
     * A manual choice that also switches automatic tuning off, so later tunePerformance calls
     * schedule nothing until setAutomaticTuningEnabled(true) is called.
     */
    public void setBufferedReflectionsEnabled(GameScene scene, boolean newState) {
        automaticTuningEnabled = false;
        cancelAutotune();
        bufferedReflectionsEnabled = newState;
        if (bufferedReflectionSize < 1) {
            bufferedReflectionSize = 1;
        }
        scene.getAlley().setBufferedReflectionsEnabled(newState);
    }

    /**
     * Rounds the request to the nearest power of two (at least 1) and resizes every
     * ReflectionBuffer node in the scene. It also clears alreadyReducedReflectionResolution, so a
     * caller that needs the flag set must set it afterwards.
     */
    public void setReflectionBufferSize(GameScene scene, int size) {
        alreadyReducedReflectionResolution = false;
        if (size < 1) {
            size = 1;
        }
        size = getClosestPowerOfTwo(size);
        bufferedReflectionSize = size;
        scene.iterateNodes(new Node.NodeIterator() {
            @Override
            public int iterateNode(Node node) {
                if (node instanceof ReflectionBuffer) {
                    ((ReflectionBuffer) node).setSize(bufferedReflectionSize, bufferedReflectionSize);
                    return -1;
                }
                return 0;
            }
        });

    }

    public void setAutomaticTuningEnabled(boolean enabled) {
        automaticTuningEnabled = enabled;
        if (!enabled) {
            cancelAutotune();
        }
    }

    /**
     * Picks whichever neighbouring power of two is nearer, with ties going to the lower one. If
     * nextPowerOfTwo(1080) gives 2048, lower is 1024, and 968 is not less than 56, so 1024 is
     * returned.
     */
    private static int getClosestPowerOfTwo(int n) {
        int upper = MathUtilities.nextPowerOfTwo(n);
        int lower = upper >> 1;
        if ((upper - n) < (n - lower)) {
            return upper;
        } else {
            return lower;
        }
    }

    public void tunePerformance(GameScene scene) {
        cancelAutotune();
        tuningScene = scene;
        performanceChecksRemaining = MAX_PERFORMANCE_CHECKS;
        // The averages restart at 80% of the limits, so one sample must be well over budget to
        // trigger a reduction. Render time must exceed about 21.8 ms to lift 14.55 past 18.18, and
        // swap time must exceed 6 ms to lift 4 past 5.
        renderTime = MAX_ACCEPTABLE_RENDER_TIME * 0.8f;
        swapTime = MAX_ACCEPTABLE_SWAP_TIME * 0.8f;
        scheduleAutotune();
    }

    private void scheduleAutotune() {
        if (autotuneReceipt != null) {
            Director.cancelRunOnMainThread(autotuneReceipt);
        }
        if (automaticTuningEnabled) {
            autotuneReceipt = Director.runOnMainThread(new ReflectionUtils.MethodRunner(this, "autotune"),
                    TIME_BETWEEN_PERFORMANCE_CHECKS);
        }
    }

    private void cancelAutotune() {
        Director.cancelRunOnMainThread(autotuneReceipt);
        tuningScene = null;
        autotuneReceipt = null;
    }

    /**
     * Invoked by name through ReflectionUtils.MethodRunner, so its name must match the string
     * passed in scheduleAutotune.
     */
    @SuppressWarnings("unused")
    private void autotune() {
        if (!bufferedReflectionsEnabled) {
            debugLog("Buffered reflections already disabled. Stopping.");
            cancelAutotune();
            return;
        }
        if (tuningScene == null) {
            Log.tagW(TAG, "Scene not set!");
            cancelAutotune();
            return;
        }
        // Other scenes and frame-skipping periods reschedule without using up a check.
        if (Director.getCurrentScene() != tuningScene) {
            debugLog("On the wrong scene; skipping this sample.");
            scheduleAutotune();
            return;
        }
        if (!tuningScene.getAlley().getBufferedReflectionsActive()) {
            debugLog("Buffered reflections not enabled; stopping");
            cancelAutotune();
            return;
        }

        if (Director.getApparentFrameRate() != Director.getActualFrameRate()) {
            debugLog("Skipping performance check because Director has been skipping frames to reduce " + "power use.");
            scheduleAutotune();
            return;
        }

        renderTime += (Director.getRenderTime() - renderTime) * SMOOTHING_FACTOR;
        swapTime += (Director.getSwapTime() - swapTime) * SMOOTHING_FACTOR;

        debugLog("Checking performance...r=%.1f, s=%.1f", renderTime, swapTime);

        // Both times must be high; slow rendering with a fast swap, or the reverse, counts as
        // acceptable.
        if (renderTime > MAX_ACCEPTABLE_RENDER_TIME && swapTime > MAX_ACCEPTABLE_SWAP_TIME) {
            reduceQualityToImprovePerformance();

            if (bufferedReflectionsEnabled) { // Must not be at the lowest resolution; try again in case we need to
                // reduce quality more
                Director.runOnMainThread(new Runnable() {

                    public void run() {
                        // Restarts with fresh averages and a full check budget after a one-second
                        // pause.
                        tunePerformance(tuningScene);
                    }
                }, 1.0f);
            }
        } else {
            performanceChecksRemaining--;
            if (performanceChecksRemaining > 0) {
                scheduleAutotune();
            } else {
                debugLog("Done checking performance");
            }
        }
    }

    @SuppressWarnings("static-method")
    private void debugLog(String format, Object... args) {
        // Debug logging is disabled.
    }

    private void reduceQualityToImprovePerformance() {
        if (alreadyReducedReflectionResolution) {
            Log.tagW(TAG, "Performance still too low (r=%.1f, s=%.1f); disabling buffered reflections", renderTime,
                    swapTime);
            setBufferedReflectionsEnabled(tuningScene, false);

        } else {
            // Order matters: setReflectionBufferSize clears the flag, so the flag is set only
            // after the resize.
            setReflectionBufferSize(tuningScene, bufferedReflectionSize >> 1);
            alreadyReducedReflectionResolution = true;
            Log.tagW(TAG, "Performance too low (r=%.1f, s=%.1f); reducing reflection resolution to %d", renderTime,
                    swapTime, bufferedReflectionSize);
        }
    }
}
