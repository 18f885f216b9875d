package org.ixronia;

import java.io.File;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

/**
 * Handles time-stretched playback of audio segments.
 */
public class AudioSegmentStretcher {
    private volatile boolean isPlaying = false;
    private volatile boolean isPaused = false;
    private volatile double pausedPosition = 0;
    private Thread playbackThread;
    private SimpleAudioPlayer audioPlayer;
    private volatile double currentEndSec = 0;
    private volatile double currentStartSec = 0;
    private volatile double currentSpeed = 1.0;
    /** Duration of the stretched audio in seconds. */
    private volatile double stretchedDuration = 0;
    /** Elapsed playback seconds (measured with the wall clock). */
    private volatile double elapsedPlaybackSeconds = 0;

    public interface PositionListener {
        void onPosition(double sec);
    }

    /**
     * Play a segment of an audio file with time stretching.
     *
     * @param filePath       Path to source audio/video file
     * @param speedFactor    Speed factor (1.0 = normal, 0.25 = 4x longer)
     * @param startSec       Start time in source file
     * @param endSec         End time in source file
     * @param positionListener Called with playback position in source-file seconds
     */
    public void playSegment(String filePath, double speedFactor, double startSec, double endSec,
                           PositionListener positionListener) {
        stop();
        isPaused = false;
        currentEndSec = endSec;
        currentStartSec = startSec;
        currentSpeed = speedFactor;
        elapsedPlaybackSeconds = 0;
        double originalDuration = endSec - startSec;
        stretchedDuration = FfmpegAudioPreprocessor.getOutputDuration(originalDuration, speedFactor);

        playbackThread = new Thread(() -> {
            File tempFile = null;
            SimpleAudioPlayer player = null;
            try {
                isPlaying = true;

                tempFile = File.createTempFile("elooper_segment_", ".raw");
                tempFile.deleteOnExit();

                boolean success = FfmpegAudioPreprocessor.preprocessSegment(
                    new File(filePath), startSec, endSec, speedFactor, tempFile);

                if (!success) {
                    DebugLogger.err("Failed to preprocess audio segment");
                    return;
                }

                byte[] pcmData = Files.readAllBytes(tempFile.toPath());
                int rate = FfmpegAudioPreprocessor.getPlaybackSampleRate();
                AudioFormat format = new AudioFormat(
                    AudioFormat.Encoding.PCM_SIGNED, rate, 16, 2, 4, rate, false
                );

                DebugLogger.log("Audio: playing segment at " + rate + " Hz");

                // Stopped or paused while FFmpeg prepared the segment: play nothing
                if (!isPlaying) {
                    return;
                }
                player = new SimpleAudioPlayer();
                audioPlayer = player;
                long lastTime = System.currentTimeMillis();
                audioPlayer.play(pcmData, format);

                // Wait for playback to actually start, then reset our clock
                try {
                    audioPlayer.waitForPlaybackStart();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                lastTime = System.currentTimeMillis();
                elapsedPlaybackSeconds = 0;

                while (isPlaying && !isPaused) {
                    long now = System.currentTimeMillis();
                    double delta = (now - lastTime) / 1000.0;
                    lastTime = now;
                    elapsedPlaybackSeconds += delta;

                    // Position in source file = startSec + elapsed * speed
                    double filePosition = currentStartSec + (elapsedPlaybackSeconds * currentSpeed);
                    if (positionListener != null) {
                        positionListener.onPosition(filePosition);
                    }

                    if (elapsedPlaybackSeconds >= stretchedDuration) {
                        audioPlayer.stop();
                        break;
                    }

                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } catch (Exception e) {
                DebugLogger.err("Exception: " + e.getMessage());
            } finally {
                if (tempFile != null && tempFile.exists()) {
                    tempFile.delete();
                }
                // A stop or pause just before the player started found no player to stop
                if (player != null) {
                    player.stop();
                }
                isPlaying = false;
            }
        }, "AudioSegmentStretcher-Playback");

        playbackThread.start();
    }

    public void stop() {
        if (audioPlayer != null) {
            audioPlayer.stop();
            audioPlayer = null;
        }
        if (playbackThread != null && playbackThread.isAlive()) {
            playbackThread.interrupt();
            try {
                playbackThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        isPlaying = false;
        isPaused = false;
        pausedPosition = 0.0;
        elapsedPlaybackSeconds = 0;
    }

    /**
     * Pause playback. Position is captured from elapsed playback time.
     */
    public void pause() {
        if (isPlaying) {
            isPaused = true;
            isPlaying = false;
            // Capture position from elapsed playback time
            pausedPosition = currentStartSec + (elapsedPlaybackSeconds * currentSpeed);
            if (audioPlayer != null) {
                audioPlayer.stop();
            }
        }
    }

    public void setPausedPosition(double position) {
        this.pausedPosition = position;
    }

    /**
     * Resume playback from paused position.
     */
    public void resumeSegment(String filePath, double speedFactor, PositionListener positionListener) {
        if (pausedPosition > 0 && currentEndSec > 0) {
            isPaused = false;
            try {
                playSegment(filePath, speedFactor, pausedPosition, currentEndSec, positionListener);
            } catch (Exception e) {
                DebugLogger.err("Exception: " + e.getMessage());
            }
        }
    }

    public boolean isPlaying() { return isPlaying; }
    public boolean isStopped() { return !isPlaying; }
    public boolean isPaused() { return isPaused; }
    public double getPausedPosition() { return pausedPosition; }
    public double getCurrentEndSec() { return currentEndSec; }
    public double getCurrentStartSec() { return currentStartSec; }
}
