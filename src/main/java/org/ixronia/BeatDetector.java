/*
 * Runs an onset analysis of an audio file through SimpleOnsetDetector and relays its callbacks to
 * an optional caller listener, keeping its own beat list and the last BPM. analyzeFile empties the
 * stored beats, then each onBeat appends a time and forwards it, onComplete records the BPM and
 * forwards it, and onError logs and forwards the exception. The getters read this shared state.
 */
package org.ixronia;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper over SimpleOnsetDetector, adapting the beat-analysis API
 * for BeatDetectionListener.
 */
public class BeatDetector {
    public interface BeatDetectionListener {
        void onBeatDetected(double timeSec, double onsetStrength);
        void onAnalysisComplete(double bpm, List<Double> beatTimes);
        void onError(Exception e);
    }

    private List<Double> beatTimes = new ArrayList<>();
    private double estimatedBPM;

    public BeatDetector() {}

    /**
     * Analyze an audio file for beats. Delegates to SimpleOnsetDetector.
     */
    public void analyzeFile(String filePath, BeatDetectionListener listener) {
        // Emptying first keeps beats from an earlier analysis out of this one; the list grows only
        // through onBeat.
        beatTimes.clear();
        SimpleOnsetDetector detector = new SimpleOnsetDetector();
        detector.analyze(filePath, new SimpleOnsetDetector.OnsetListener() {
            @Override
            public void onBeat(double time, double strength) {
                beatTimes.add(time);
                if (listener != null) {
                    listener.onBeatDetected(time, strength);
                }
            }

            @Override
            public void onComplete(double bpm, List<Double> detectedBeatTimes) {
                estimatedBPM = bpm;
                DebugLogger.log("Beat detection completed. Estimated BPM: " + estimatedBPM);
                if (listener != null) {
                    // Forwards the detector's own list, not the one built in onBeat.
                    listener.onAnalysisComplete(estimatedBPM, detectedBeatTimes);
                }
            }

            @Override
            public void onError(Exception e) {
                DebugLogger.log("Error during beat detection: " + e.getMessage());
                DebugLogger.err("Exception: " + e.getMessage());
                if (listener != null) {
                    listener.onError(e);
                }
            }
        });
    }

    public double getEstimatedBPM() {
        return estimatedBPM;
    }

    public List<Double> getBeatTimes() {
        // Hands back a copy, so callers cannot change the stored beats.
        return new ArrayList<>(beatTimes);
    }
}
