/*
 * Plays metronome clicks through a 16-bit mono 44.1 kHz Java Sound output line on a background
 * thread. Each start method stops any running loop, sets the tempo and mode fields, and launches a
 * thread running playMetronomeLoop. That loop writes synthesized decaying sine clicks and sleeps
 * until absolute nanoTime deadlines. In progressive or halved mode it changes the tempo after a
 * number of clicks or after elapsed time, and reports each new tempo on the Swing event thread.
 * playCountIn runs on its own thread with its own line and calls back when done. The isPlaying
 * flag and the identity of loopThread let stop and restart end an older loop.
 */
package org.ixronia;

import java.util.function.Consumer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.SwingUtilities;

/**
 * Generates metronome clicks with precise timing.
 * Supports fixed BPM, progressive BPM increase mode, halved BPM mode, and count-in.
 */
public class MetronomePlayer {
    /**
     * Shared by the line format and click synthesis, so the 882 silence bytes in the loop equal
     * 441 samples at this rate.
     */
    private static final int SAMPLE_RATE = 44100;

    /**
     * Kept in a field so stop can close the line opened by the loop thread.
     */
    private SourceDataLine line;
    private volatile boolean isPlaying;
    /** The thread of the latest start; an older one ends at its next beat. */
    private volatile Thread loopThread;
    private double bpm = 120.0;
    private int beatsPerMeasure = 4;
    private int noteDivisor = 4; // 4=quarters, 8=eighths, 16=sixteenths, 32=thirty-seconds, 64=sixty-fourths
    /**
     * Receives each tempo change from progressive and halved mode, always via
     * SwingUtilities.invokeLater.
     */
    private Consumer<Double> bpmChangeListener;

    public void setBpmChangeListener(Consumer<Double> listener) {
        this.bpmChangeListener = listener;
    }

    public void start(double bpm) {
        // stop clears isPlaying, but it is set true again below, so an older thread still running
        // only exits because loopThread no longer points at it.
        stop();
        this.bpm = bpm;
        // Clearing both mode flags makes the loop keep this tempo for good.
        this.progressiveMode = false;
        this.halvedMode = false;
        isPlaying = true;
        loopThread = new Thread(() -> {
            try {
                playMetronomeLoop();
            } catch (Exception e) {
                DebugLogger.err("Metronome error: " + e.getMessage());
            }
        }, "metronome-thread");
        loopThread.start();
    }

    /**
     * A positive measures value makes the step fire after that many measures of clicks; zero or
     * less uses the interval instead, which is stored as nanoseconds.
     */
    public void startProgressive(double startBPM, double maxBPM, double increment, long interval, int measures, int noteDivisor) {
        stop();
        this.bpm = startBPM;
        this.maxBPM = maxBPM;
        this.bpmIncrement = increment;
        this.intervalNs = interval;
        this.measuresPerInterval = measures;
        this.noteDivisor = noteDivisor;
        this.progressiveMode = true;
        this.halvedMode = false;
        isPlaying = true;
        loopThread = new Thread(() -> {
            try {
                playMetronomeLoop();
            } catch (Exception e) {
                DebugLogger.err("Metronome error: " + e.getMessage());
            }
        }, "metronome-thread");
        loopThread.start();
    }

    /**
     * The tempo halves at each interval until the halved value reaches endBPM, and then playback
     * ends.
     */
    public void startHalved(double startBPM, double endBPM, long interval, int measures, int noteDivisor) {
        stop();
        this.bpm = startBPM;
        this.endBPM = endBPM;
        this.intervalNs = interval;
        this.measuresPerInterval = measures;
        this.noteDivisor = noteDivisor;
        this.halvedMode = true;
        this.progressiveMode = false;
        isPlaying = true;
        loopThread = new Thread(() -> {
            try {
                playMetronomeLoop();
            } catch (Exception e) {
                DebugLogger.err("Metronome error: " + e.getMessage());
            }
        }, "metronome-thread");
        loopThread.start();
    }

    /**
     * The loop thread sees the cleared flag at its next beat check, so up to one period can pass
     * before it exits.
     */
    public void stop() {
        isPlaying = false;
        if (line != null && line.isOpen()) {
            try { line.stop(); line.close(); } catch (Exception e) { /* ignore */ }
            line = null;
        }
    }

    private void playMetronomeLoop() throws LineUnavailableException {
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
        SourceDataLine line = (SourceDataLine) AudioSystem.getLine(info);
        this.line = line;
        line.open(format);
        line.start();

        // Pre-warm: write a tiny bit of silence to establish write stream
        byte[] silence = new byte[882]; // ~10ms
        line.write(silence, 0, silence.length);

        // Precise beat-period tracking
        long periodNs = (long) (60_000_000_000L / (bpm * noteDivisor / 4.0));
        long nextBeat = System.nanoTime();
        int click = 0;

        // Progressive mode state
        long intervalStartNs = System.nanoTime();
        int clicksInInterval = 0;
        int clicksPerInterval = calculateClicksPerInterval();

        // Both checks run once per click, after the sleep, so a stop or a newer start ends this
        // loop at its next beat.
        while (isPlaying && Thread.currentThread() == loopThread) {
            boolean periodChanged = false;

            // The accent falls on the first click of each measure; with 4 beats and sixteenths it
            // falls on every 16th click.
            boolean accent = (click % (beatsPerMeasure * noteDivisor / 4) == 0);
            playClick(line, accent ? 1000 : 800);
            click++;
            clicksInInterval++;

            // Progressive BPM mode
            if (progressiveMode) {
                boolean shouldIncrement = false;

                if (measuresPerInterval > 0) {
                    if (clicksInInterval >= clicksPerInterval) {
                        shouldIncrement = true;
                    }
                } else {
                    long elapsedNs = System.nanoTime() - intervalStartNs;
                    if (elapsedNs >= intervalNs) {
                        shouldIncrement = true;
                    }
                }

                if (shouldIncrement) {
                    double newBpm = bpm + bpmIncrement;
                    // Reaching or passing maxBPM pins the tempo there and ends progressive mode,
                    // but playback continues.
                    if (newBpm >= maxBPM) {
                        bpm = maxBPM;
                        progressiveMode = false;
                    } else {
                        bpm = newBpm;
                    }

                    // Recalculate period immediately
                    periodNs = (long) (60_000_000_000L / (bpm * noteDivisor / 4.0));
                    long now = System.nanoTime();
                    // The new period is measured from now rather than from the old schedule, so
                    // this click's remaining gap is not kept.
                    nextBeat = now + periodNs; // Start new tempo from NOW
                    periodChanged = true;

                    if (bpmChangeListener != null) {
                        // The value is copied so the listener gets this tempo even if bpm changes
                        // before the Swing thread runs.
                        double currentBpm = bpm;
                        SwingUtilities.invokeLater(() -> bpmChangeListener.accept(currentBpm));
                    }

                    intervalStartNs = System.nanoTime();
                    clicksInInterval = 0;
                    clicksPerInterval = calculateClicksPerInterval();
                }
            }

            // Halved BPM mode
            if (halvedMode) {
                boolean shouldHalve = false;

                if (measuresPerInterval > 0) {
                    if (clicksInInterval >= clicksPerInterval) {
                        shouldHalve = true;
                    }
                } else {
                    long elapsedNs = System.nanoTime() - intervalStartNs;
                    if (elapsedNs >= intervalNs) {
                        shouldHalve = true;
                    }
                }

                if (shouldHalve) {
                    // The result is rounded to a whole BPM; 90 gives 45, and 45 gives 23. From 120
                    // with an end of 30, the tempo goes 120, then 60, and the next halving ends
                    // playback without playing 30.
                    double newBpm = Math.round(bpm / 2.0);

                    if (newBpm <= endBPM) {
                        bpm = endBPM;
                        halvedMode = false;
                        // This iteration still schedules and sleeps one more period before the
                        // loop condition ends it.
                        isPlaying = false;
                    } else {
                        // Period doubles when BPM halves
                        // The next beat still uses the old period; the new one applies after it
                        long oldPeriodNs = periodNs;
                        bpm = newBpm;
                        periodNs = (long) (60_000_000_000L / (bpm * noteDivisor / 4.0));
                        // Because periodChanged is set, the usual advance below is skipped, and
                        // this line does that step itself.
                        nextBeat += oldPeriodNs;
                        periodChanged = true;
                    }

                    // Recalculate periodNs
                    periodNs = (long) (60_000_000_000L / (bpm * noteDivisor / 4.0));

                    if (bpmChangeListener != null) {
                        double currentBpm = bpm;
                        SwingUtilities.invokeLater(() -> bpmChangeListener.accept(currentBpm));
                    }

                    intervalStartNs = System.nanoTime();
                    clicksInInterval = 0;
                    clicksPerInterval = calculateClicksPerInterval();
                }
            }

            // When a tempo change already placed nextBeat, adding a period here would push the
            // next click one period too far.
            if (!periodChanged) {
                nextBeat += periodNs;
            }
            long sleepNs = nextBeat - System.nanoTime();
            // When behind schedule the next click plays at once, and nextBeat is not reset, so
            // late clicks catch up on the original grid.
            if (sleepNs <= 0) continue;
            try {
                // The sleep is split into milliseconds and the nanosecond remainder.
                Thread.sleep(sleepNs / 1_000_000L, (int) (sleepNs % 1_000_000L));
            } catch (InterruptedException e) {
                break;
            }
        }
        line.drain();
        line.close();
        // A newer start may already have stored its own line, so only this loop's line is cleared.
        if (this.line == line) this.line = null;
    }

    private int calculateClicksPerInterval() {
        // Zero measures means the interval is timed, so the click count is not used.
        if (measuresPerInterval <= 0) return 0;
        // For example, 4 measures of 4 beats in eighths gives 4 × 4 × 8 / 4 = 32 clicks.
        return measuresPerInterval * beatsPerMeasure * noteDivisor / 4;
    }

    /**
     * Plays count-in clicks using the same precise timing as the main metronome.
     */
    public void playCountIn(int beats, double bpm, Runnable onComplete) {
        // This does not touch loopThread or isPlaying, but it does read the noteDivisor field, so
        // count-in clicks follow the current subdivision.
        new Thread(() -> {
            SourceDataLine countLine = null;
            try {
                AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, 1, true, false);
                DataLine.Info info = new DataLine.Info(SourceDataLine.class, format);
                countLine = (SourceDataLine) AudioSystem.getLine(info);
                countLine.open(format);
                countLine.start();

                // Beat period at the given BPM
                long periodNs = (long) (60_000_000_000L / (bpm * noteDivisor / 4.0));

                // Pre-warm: write silence based on current BPM
                int warmupSamples = (int) (SAMPLE_RATE * 60.0 / (bpm * noteDivisor / 4.0));
                // One period of silence: at 120 BPM in quarters that is 22,050 samples, which is
                // 44,100 bytes.
                byte[] silence = new byte[warmupSamples * 2];
                countLine.write(silence, 0, silence.length);

                // The first click is due one period from now, while the warm-up silence is still
                // playing.
                long nextBeatNs = System.nanoTime() + periodNs;

                if (DebugLogger.isEnabled()) {
                    DebugLogger.log("  Count-in: ");
                }

                for (int i = 0; i < beats; i++) {
                    // Precise wait
                    long waitNs = nextBeatNs - System.nanoTime();
                    if (waitNs > 0) {
                        Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
                    }

                    int freq = (i == 0) ? 1000 : 800; // Accented first click
                    // Count-in clicks last 80 ms, longer than the 50 ms used by the loop.
                    byte[] click = generateClick(freq, 80, SAMPLE_RATE);
                    countLine.write(click, 0, click.length);

                    if (DebugLogger.isEnabled()) {
                        DebugLogger.log((i + 1) + " ");
                    }

                    nextBeatNs += periodNs;
                }

                if (DebugLogger.isEnabled()) {
                    DebugLogger.log("");
                }

                countLine.drain();
                countLine.stop();
                countLine.close();
                // Setting this to null stops the finally block from closing the line a second
                // time.
                countLine = null;

                if (onComplete != null) {
                    onComplete.run();
                }
            } catch (InterruptedException ignored) {
                // The interrupt status is restored, and onComplete runs on every path, including
                // errors.
                Thread.currentThread().interrupt();
                if (onComplete != null) {
                    onComplete.run();
                }
            } catch (Exception e) {
                DebugLogger.err("Count-in error: " + e.getMessage());
                if (onComplete != null) {
                    onComplete.run();
                }
            } finally {
                if (countLine != null && countLine.isOpen()) {
                    try { countLine.stop(); countLine.close(); } catch (Exception e) { /* ignore */ }
                }
            }
        }, "count-in-thread").start();
    }

    /**
     * write blocks until the line accepts all the bytes, so a click also paces the loop while the
     * buffer is full.
     */
    private void playClick(SourceDataLine target, int frequency) {
        byte[] data = generateClick(frequency, 50, SAMPLE_RATE);
        if (target != null && target.isOpen()) {
            target.write(data, 0, data.length);
        }
    }

    /**
     * At 44.1 kHz a 50 ms click is 2,205 samples, or 4,410 bytes. The envelope exp(-6i/n) falls to
     * about 0.25% of the start by the end, with a peak of 65% of full scale.
     */
    private static byte[] generateClick(int frequency, int durationMs, int sampleRate) {
        int samples = (sampleRate * durationMs) / 1000;
        byte[] buf = new byte[samples * 2];
        for (int i = 0; i < samples; i++) {
            double env = Math.exp(-6.0 * i / samples);
            short s = (short) (32767 * Math.sin(2 * Math.PI * i * frequency / sampleRate) * env * 0.65);
            // The low byte comes first, matching the little-endian format passed to AudioFormat.
            buf[i * 2]     = (byte)(s & 0xFF);
            buf[i * 2 + 1] = (byte)((s >> 8) & 0xFF);
        }
        return buf;
    }

    /**
     * periodNs is worked out only at loop start and on mode steps, so a new value does not respace
     * a running fixed-tempo loop.
     */
    public void setBPM(double bpm) { this.bpm = bpm; }
    public void setBeatsPerMeasure(int beats) { this.beatsPerMeasure = beats; }
    public void setNoteDivisor(int divisor) { this.noteDivisor = divisor; }
    public int getNoteDivisor() { return noteDivisor; }

    // Progressive mode fields
    private volatile boolean progressiveMode = false;
    private volatile double maxBPM = 200.0;
    private volatile double bpmIncrement = 5.0;
    /**
     * This is a default; startProgressive and startHalved overwrite it.
     */
    private volatile long intervalNs = 30_000_000_000L; // 30 seconds in nanoseconds
    private volatile int measuresPerInterval = 4;

    // Halved mode fields
    private volatile boolean halvedMode = false;
    private volatile double endBPM = 30.0;

    // Getters for progressive mode
    public boolean isProgressiveMode() { return progressiveMode; }
    public double getMaxBPM() { return maxBPM; }
    public double getBpmIncrement() { return bpmIncrement; }
    public long getIntervalNs() { return intervalNs; }
    public int getMeasuresPerInterval() { return measuresPerInterval; }

    // Getters for halved mode
    public boolean isHalvedMode() { return halvedMode; }
    public double getEndBPM() { return endBPM; }
}
