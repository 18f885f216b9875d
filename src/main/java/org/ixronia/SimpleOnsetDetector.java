/*
 * Estimates a track's tempo by decoding it with an external FFmpeg process into mono 16-bit PCM,
 * reducing the samples to a per-window energy envelope, and marking beats where the envelope rises
 * to a local peak above a multiple of its running mean. analyze does all the work on a new thread
 * and reports each beat, then the final tempo or an error, through an OnsetListener. calculateBPM
 * turns the beat list into a tempo from the median gap. The beat list and the estimate are
 * instance state, cleared at the start of each run and read back by the getters afterwards.
 */
package org.ixronia;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple onset detector for BPM estimation.
 * Uses basic energy-based onset detection with statistical filtering.
 */
public class SimpleOnsetDetector {
    /**
     * The rate FFmpeg is asked to resample to; it also converts window indices to seconds, so the
     * two uses must agree.
     */
    private static final int SAMPLE_RATE = 44100;
    private static final int WINDOW_SIZE = 1024;
    /**
     * Windows overlap by half: each window starts 512 samples, about 11.6 ms at 44100 Hz, after
     * the previous one.
     */
    private static final int HOP_SIZE = WINDOW_SIZE / 2;
    /**
     * Beats closer than this are dropped during detection, and shorter gaps are skipped when
     * computing tempo; 0.35 s caps the detected rate near 171 beats per minute.
     */
    private static final double MIN_INTERVAL_SEC = 0.35;  // Min time between beats
    /**
     * A local peak counts only if its energy exceeds this multiple of the mean energy of all
     * windows seen so far.
     */
    private static final double THRESHOLD_FACTOR = 2.5;    // Spike detection threshold
    
    /**
     * Beat times in seconds from the start of the file, in ascending order, filled by the analysis
     * thread.
     */
    private final List<Double> beatTimes = new ArrayList<>();
    /**
     * Returned by the getter until a run finishes.
     */
    private double estimatedBPM = 120.0;
    
    /**
     * Interface for receiving detected beat information.
     */
    public interface OnsetListener {
        /**
         * Called on the analysis thread, not the caller's, once per accepted beat with its time
         * and window energy.
         */
        void onBeat(double timeSeconds, double magnitude);
        void onComplete(double finalBPM, List<Double> allBeatTimes);
        void onError(Exception e);
    }
    
    /**
     * Analyze an audio file for beat onsets.
     */
    public void analyze(String filePath, OnsetListener listener) {
        // Each call starts a new thread, so analyze returns at once; results arrive only through
        // the listener, which may be null.
        new Thread(() -> {
            try {
                // Reset so a second run does not append to the previous run's beats.
                beatTimes.clear();
                
                // Resolve FFmpeg
                File ffmpeg = VideoAudioExtractor.resolveFfmpeg();
                if (ffmpeg == null || !ffmpeg.exists()) {
                    if (listener != null) listener.onError(new FileNotFoundException("FFmpeg not found"));
                    return;
                }
                
                // Decode audio to raw PCM
                File inputFile = new File(filePath);
                if (!inputFile.exists()) {
                    if (listener != null) listener.onError(new FileNotFoundException("Audio file not found: " + filePath));
                    return;
                }
                
                // FFmpeg writes raw little-endian signed 16-bit mono at 44100 Hz to stdout and
                // drops any video stream, so the bytes can be decoded directly below.
                ProcessBuilder pb = new ProcessBuilder(
                    ffmpeg.getAbsolutePath(),
                    "-i", inputFile.getAbsolutePath(),
                    "-vn",
                    "-ar", String.valueOf(SAMPLE_RATE),
                    "-ac", "1",
                    "-f", "s16le",
                    "-"
                );
                // Keep FFmpeg's log output out of the PCM stream on stdout
                pb.redirectError(ProcessBuilder.Redirect.DISCARD);
                Process process = pb.start();
                
                List<Short> samples = new ArrayList<>();
                try (InputStream is = process.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(is)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    // Whole buffers, so a pipe's odd-sized reads never split a sample
                    while ((read = bis.readNBytes(buffer, 0, buffer.length)) > 0) {
                        // Bytes are paired low then high; the bound read - 1 skips a trailing odd
                        // byte, which readNBytes can only leave at end of stream.
                        for (int i = 0; i < read - 1; i += 2) {
                            int low = buffer[i] & 0xFF;
                            // Left signed so the sample keeps its sign after the shift, while the
                            // low byte is masked to stop sign extension.
                            int high = buffer[i + 1];
                            short sample = (short) ((high << 8) | low);
                            samples.add(sample);
                        }
                    }
                }
                
                // Waited for only after stdout is drained, so FFmpeg never blocks on a full pipe.
                int exitCode = process.waitFor();
                if (exitCode != 0 || samples.isEmpty()) {
                    if (listener != null) listener.onError(new IOException("FFmpeg decode failed or no samples"));
                    return;
                }
                
                // Compute energy envelope
                double[] energy = computeEnergy(samples);
                
                // Energy differences between consecutive windows
                double[] delta = new double[energy.length];
                // delta[0] stays 0; each later entry is the rise (positive) or fall in energy from
                // the previous window.
                for (int i = 1; i < energy.length; i++) {
                    delta[i] = energy[i] - energy[i - 1];
                }
                
                // Detect peaks in delta
                double windowDuration = HOP_SIZE / (double) SAMPLE_RATE;
                // Starts one minimum interval before zero so a beat at time 0 passes the spacing
                // test.
                double lastBeatTime = -MIN_INTERVAL_SEC;
                double localAvg = 0.0;
                int avgCount = 0;
                
                // Stops one short of the end because the peak test reads delta[i + 1].
                for (int i = 1; i < delta.length - 1; i++) {
                    // Running total over windows 1..i, so the threshold is the mean of everything
                    // up to here, not a sliding window.
                    localAvg += energy[i];
                    avgCount++;
                    
                    // Peak detection
                    if (delta[i] > 0 && delta[i] > delta[i + 1]) {
                        // Window index to seconds: window 100 maps to 100 * 512 / 44100, about
                        // 1.16 s.
                        double time = i * windowDuration;
                        double threshold = (localAvg / avgCount) * THRESHOLD_FACTOR;
                        
                        // With a running mean of 0.01, the window energy must exceed 0.025, and
                        // the previous accepted beat must be at least 0.35 s earlier.
                        if (energy[i] > threshold && (time - lastBeatTime) >= MIN_INTERVAL_SEC) {
                            beatTimes.add(time);
                            lastBeatTime = time;
                            
                            if (listener != null) {
                                listener.onBeat(time, energy[i]);
                            }
                        }
                    }
                }
                
                // Calculate BPM from intervals
                estimatedBPM = calculateBPM();
                
                if (listener != null) {
                    // The listener gets a copy, so it cannot alter the detector's list.
                    listener.onComplete(estimatedBPM, new ArrayList<>(beatTimes));
                }
                
            } catch (Exception e) {
                if (listener != null) listener.onError(e);
            }
        }).start();
    }
    
    /**
     * Mean of squared samples per window; dividing by 32768 keeps each energy within 0..1.
     */
    private double[] computeEnergy(List<Short> samples) {
        // Counts the full windows that fit: 44100 samples give (44100 - 1024) / 512 + 1 = 85.
        // Fewer samples than one window still yield one partial window.
        int numWindows = Math.max(1, (samples.size() - WINDOW_SIZE) / HOP_SIZE + 1);
        double[] energy = new double[numWindows];
        
        for (int w = 0; w < numWindows; w++) {
            int start = w * HOP_SIZE;
            double sum = 0.0;
            int count = 0;
            
            // The size check keeps that lone partial window inside the list.
            for (int i = start; i < start + WINDOW_SIZE && i < samples.size(); i++) {
                double sample = samples.get(i) / 32768.0;
                sum += sample * sample;
                count++;
            }
            
            energy[w] = count > 0 ? sum / count : 0.0;
        }
        
        return energy;
    }
    
    /**
     * Tempo comes from the median beat spacing, then one halving or doubling folds it toward
     * 60..160.
     */
    private double calculateBPM() {
        // Fewer than four beats give at most three gaps, which is treated as too little to
        // estimate from.
        if (beatTimes.size() < 4) return 120.0;  // Default BPM
        
        // Calculate intervals between beats
        List<Double> intervals = new ArrayList<>();
        // Gaps of 2 s or more, under 30 beats per minute, are left out.
        for (int i = 1; i < beatTimes.size(); i++) {
            double interval = beatTimes.get(i) - beatTimes.get(i - 1);
            // Only consider intervals within reasonable musical range
            if (interval >= MIN_INTERVAL_SEC && interval < 2.0) {
                intervals.add(interval);
            }
        }
        
        if (intervals.isEmpty()) return 120.0;
        
        // Find median interval (most robust to outliers)
        intervals.sort(Double::compareTo);
        // For an even count this takes the upper of the two middle values: gaps 0.4, 0.5, 0.6 and
        // 0.7 give 0.6 s.
        double medianInterval = intervals.get(intervals.size() / 2);
        
        // Convert to BPM (beat per minute)
        double bpm = 60.0 / medianInterval;
        
        // Handle double-time and half-time detection
        if (bpm > 160) {
            // Only one correction is applied: a 0.36 s gap gives 166.7, halved to 83.3.
            bpm = bpm / 2.0;  // Probably detecting at double tempo
        } else if (bpm < 60) {
            // A 1.5 s gap gives 40, doubled to 80; since gaps are under 2 s the raw value exceeds
            // 30, so the result exceeds 60.
            bpm = bpm * 2.0;  // Probably detecting at half tempo
        }
        
        return bpm;
    }
    
    public double getEstimatedBPM() {
        return estimatedBPM;
    }
    
    /**
     * Callers get a copy, so they can keep or change it without touching the detector's list.
     */
    public List<Double> getBeatTimes() {
        return new ArrayList<>(beatTimes);
    }
}
