/*
 * Turns a slice of a media file into raw stereo signed 16-bit little-endian PCM at 44100 Hz, with
 * its tempo scaled by a speed factor, by running the FFmpeg binary and waiting for it to finish.
 * preprocessSegment checks the binary and its inputs, builds an atempo chain, runs the process and
 * counts it a success only on exit code 0 and a non-empty output file. getOutputDuration gives the
 * matching stretched length and getPlaybackSampleRate the rate the bytes must be played at.
 * Failures are logged and returned as false rather than thrown.
 */
package org.ixronia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

public class FfmpegAudioPreprocessor {
    public static final int DEFAULT_SAMPLE_RATE = 44100;

    /** Return the playback sample rate for stretched audio. */
    public static int getPlaybackSampleRate() {
        return DEFAULT_SAMPLE_RATE;
    }

    public static boolean preprocessSegment(
            File inputFile,
            double startSec,
            double endSec,
            double speedFactor,
            File outputFile) {

        File ffmpeg = VideoAudioExtractor.resolveFfmpeg();
        if (ffmpeg == null || !ffmpeg.exists()) {
            DebugLogger.err("FFmpeg not found for audio preprocessing");
            return false;
        }

        // Validate inputs
        if (speedFactor <= 0) {
            DebugLogger.err("Invalid speed factor: " + speedFactor);
            return false;
        }
        double duration = endSec - startSec;
        // A zero or negative length, for example start 5 and end 5, is rejected before FFmpeg
        // runs.
        if (duration <= 0) {
            DebugLogger.err("Invalid segment duration: " + duration);
            return false;
        }

        Process process = null;
        try {
            String atempoFilter = buildAtempoFilter(speedFactor);
            ProcessBuilder pb = new ProcessBuilder(
                ffmpeg.getAbsolutePath(),
                "-ss", String.valueOf(startSec),
                "-t", String.valueOf(duration),
                "-i", inputFile.getAbsolutePath(),
                "-af", atempoFilter,
                "-ar", String.valueOf(getPlaybackSampleRate()),
                "-ac", "2",
                "-f", "s16le",
                "-y",
                outputFile.getAbsolutePath()
            );

            // With stderr merged, draining one stream to its end before waitFor keeps the process
            // from stalling on a full pipe.
            pb.redirectErrorStream(true);
            process = pb.start();

            StringBuilder output = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append("\n");
                }
            }

            int exitCode = process.waitFor();

            if (exitCode != 0) {
                DebugLogger.err("FFmpeg preprocessing failed with code " + exitCode + ": " + output);
                return false;
            }

            // A zero exit code alone is not enough; a missing or empty output file also counts as
            // failure.
            return outputFile.exists() && outputFile.length() > 0;

        } catch (Exception e) {
            if (process != null) process.destroy();
            // Restores the interrupt flag so the calling thread can still see it was interrupted.
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            String msg = safeMessage(e);
            DebugLogger.err("Error preprocessing audio: " + msg);
            DebugLogger.err("Exception: " + msg);
            return false;
        }
    }

    static String safeMessage(Exception e) {
        // Falls back to the class name so the log never shows a null message.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    /** Build the atempo filter, chaining filters when the speed is outside 0.5 to 100. */
    private static String buildAtempoFilter(double speedFactor) {
        if (speedFactor >= 0.5 && speedFactor <= 100.0) {
            return "atempo=" + speedFactor;
        }

        // Chain multiple atempo filters for extreme speeds
        StringBuilder filter = new StringBuilder();
        double remaining = speedFactor;

        // Splits the factor into steps in range, e.g. 0.25 gives "atempo=0.5,atempo=0.5" and 200
        // gives "atempo=100,atempo=2.0".
        while (remaining > 100.0) {
            filter.append("atempo=100,");
            remaining /= 100.0;
        }
        while (remaining < 0.5) {
            filter.append("atempo=0.5,");
            remaining /= 0.5;
        }
        filter.append("atempo=").append(remaining);

        return filter.toString();
    }

    /** Compute the output duration for a given speed factor. */
    public static double getOutputDuration(double originalDuration, double speedFactor) {
        // A non-positive speed yields 0 instead of dividing; otherwise 10 seconds at 0.25 becomes
        // 40 seconds.
        if (speedFactor <= 0) return 0;
        return originalDuration / speedFactor;
    }
}
