/*
 * Checks beat detection end to end and the metronome's timing through the window's controls. A
 * one-time setup puts an ffmpeg wrapper under a temporary home and points user.home there, so
 * every detection in the class reads its raw samples in odd-sized pieces. Click tracks from
 * clicks() give known beat times to compare against. detectedBpm() turns the detector's listener
 * callbacks into a value the test can wait on. The metronome cases read back the lines written to
 * the recorded sound outputs, which each of them clears first.
 */
package org.ixronia;

import static org.ixronia.TestSupport.onEdt;
import static org.ixronia.TestSupport.open;
import static org.ixronia.TestSupport.soundOutputs;
import static org.ixronia.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Beat detection, its BPM rules, the time-signature grid, and the metronome's modes. */
class BeatsAndMetronomeTest {
    @TempDir Path dir;
    @TempDir static Path home;

    /**
     * FFmpeg, found in the user's app folder, hands its raw output to standard output in
     * odd-sized pieces, as a pipe may: beat detection must still pair each sample's two bytes.
     */
    @BeforeAll
    static void ffmpegWritesOddSizedPieces() throws Exception {
        Path ffmpeg = Files.createDirectories(home.resolve(".ixronia/bin")).resolve("ffmpeg");
        // When the last argument is not "-", the wrapper just runs the real ffmpeg. When output
        // goes to standard output, it relays it 4095 bytes at a time, with a flush and a 5 ms
        // pause after each, so the odd size splits 16-bit samples across reads; pipefail keeps
        // ffmpeg's exit status.
        Files.writeString(ffmpeg, "#!/bin/bash\nset -o pipefail\n[ \"${@: -1}\" != - ] && exec ffmpeg \"$@\"\n"
            + "ffmpeg \"$@\" | python3 -c 'import sys, time\n"
            + "for piece in iter(lambda: sys.stdin.buffer.read(4095), b\"\"):\n"
            + "    sys.stdout.buffer.write(piece); sys.stdout.buffer.flush(); time.sleep(0.005)'\n");
        assertTrue(ffmpeg.toFile().setExecutable(true));
        // Pointing user.home at the temporary directory is what places the wrapper in the app
        // folder the program searches.
        System.setProperty("user.home", home.toString());
    }

    /** A click track: a short 1 kHz burst at each given time, a faint 50 Hz hum elsewhere. */
    private File clicks(String name, double seconds, double first, double interval) throws Exception {
        return TestSupport.wav(dir.resolve(name).toFile(), seconds, (c, t) -> {
            // Before the first click, since is -1 and only hum plays. After it, the remainder is
            // the time since the last click: with first 0.5 and interval 0.6, t = 1.71 gives 0.01,
            // inside the 20 ms burst.
            double since = t < first ? -1 : (t - first) % interval;
            return since >= 0 && since < 0.02 ? 0.8 * Math.sin(2 * Math.PI * 1000 * t) : 0.002 * Math.sin(2 * Math.PI * 50 * t);
        });
    }

    private static double detectedBpm(File file) throws Exception {
        // Completed from the detector's callback; onError completes it exceptionally, so get()
        // throws at once rather than waiting out the 30 s timeout.
        CompletableFuture<Double> bpm = new CompletableFuture<>();
        new SimpleOnsetDetector().analyze(file.getPath(), new SimpleOnsetDetector.OnsetListener() {
            @Override public void onBeat(double time, double magnitude) { }
            @Override public void onComplete(double finalBpm, List<Double> beats) { bpm.complete(finalBpm); }
            @Override public void onError(Exception e) { bpm.completeExceptionally(e); }
        });
        return bpm.get(30, TimeUnit.SECONDS);
    }

    @Test
    void detectsTheTempoAndBeatsOfAClickTrack() throws Exception {
        TestSupport.TestWindow window = TestSupport.window();
        // A click every 0.6 s is 60 / 0.6 = 100 BPM, and 0.5 + 0.6k stays under 8 s for k = 0 to
        // 12, which gives the 13 beats checked below.
        open(window, clicks("clicks.wav", 8.0, 0.5, 0.6));
        onEdt(window::detectBeats);
        waitFor("beat detection", 30000, () -> window.statusLabel.getText().startsWith("Estimated tempo"));
        assertEquals(100.0, (Double) window.targetBpmSpinner.getValue(), 1.0);
        assertEquals(window.targetBpmSpinner.getValue(), window.project.getTargetBPM());
        assertEquals(13, window.beatTimes.size(), window.beatTimes.toString());
        for (int k = 0; k < window.beatTimes.size(); k++) {
            assertEquals(0.5 + 0.6 * k, window.beatTimes.get(k), 0.03);
        }
    }

    @Test
    void aSongThatIsGoneReachesOnError() throws Exception {
        TestSupport.TestWindow window = TestSupport.window();
        File song = TestSupport.tone(dir.resolve("gone.wav").toFile(), 1.0);
        open(window, song);
        // Deleting after opening leaves the window holding a path that no longer exists, so the
        // failure comes from detection and must reach the messages.
        Files.delete(song.toPath());
        onEdt(window::detectBeats);
        waitFor("the error", 30000, () -> !window.messages.isEmpty());
        assertTrue(window.messages.get(0).contains("Audio file not found"), window.messages.toString());
    }

    @Test
    void bpmRulesForFewBeatsAndDoubleOrHalfTempo() throws Exception {
        // Clicks at 0.3, 0.9 and 1.5 s would be 100 BPM by their spacing, yet exactly 120 is
        // expected, so with this few beats the detector reports 120 instead of measuring.
        assertEquals(120.0, detectedBpm(clicks("three.wav", 2.0, 0.3, 0.6)), 1e-9);
        // A 0.36 s spacing is about 166.7 BPM and is expected halved to about 83.3; a 1.25 s
        // spacing is 48 BPM and is expected doubled to 96.
        assertEquals(60.0 / 0.36 / 2, detectedBpm(clicks("fast.wav", 6.0, 0.3, 0.36)), 2.0);
        assertEquals(60.0 / 1.25 * 2, detectedBpm(clicks("slow.wav", 9.0, 0.3, 1.25)), 2.0);
    }

    @Test
    void gridOf44InEighths() {
        // At 120 BPM a beat is 0.5 s, so eighths fall every 0.25 s from 0.5 to 2.5 inclusive: nine
        // points, "&" between beats, and back to "1" after four beats.
        MainWindow.TimeSigGrid grid = MainWindow.timeSigGrid(0.5, 2.5, 120, 4, 8);
        assertArrayEquals(new double[]{0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0, 2.25, 2.5}, grid.times(), 1e-9);
        assertArrayEquals(new String[]{"1", "&", "2", "&", "3", "&", "4", "&", "1"}, grid.labels());
        assertArrayEquals(new String[]{"1", "", "&", "", "2"}, MainWindow.timeSigGrid(0, 0.5, 120, 4, 16).labels());
    }

    @Test
    void progressiveAndHalvedModesChangeTheTempo() throws Exception {
        TestSupport.clearSoundOutputs();
        TestSupport.TestWindow window = TestSupport.window();
        List<Double> tempos = new CopyOnWriteArrayList<>();
        onEdt(() -> {
            window.metronomeBpm.addChangeListener(e -> tempos.add((Double) window.metronomeBpm.getValue()));
            window.metronomeMode.setSelectedIndex(1);
            window.metronomeBpm.setValue(200.0);
            window.metronomeLimitBpm.setValue(230.0);
            window.metronomeIncrement.setValue(10.0);
            window.metronomeMeasures.setValue(1);
            // Clearing after the setup drops the changes made by the setters themselves, so only
            // the metronome's own tempo steps are recorded.
            tempos.clear();
            window.startMetronome();
        });
        waitFor("the maximum tempo", 15000, () -> tempos.contains(230.0));
        Thread.sleep(500);
        onEdt(window.metronome::stop);
        // Steps of 10 from 200 with a limit of 230 give exactly three changes.
        assertEquals(List.of(210.0, 220.0, 230.0), tempos);
        Thread.sleep(600); // the metronome's thread sees the stop at its next click

        onEdt(() -> {
            window.metronomeMode.setSelectedIndex(2);
            window.metronomeBpm.setValue(240.0);
            window.metronomeLimitBpm.setValue(60.0);
            tempos.clear();
            window.startMetronome();
        });
        waitFor("the end tempo", 15000, () -> tempos.contains(60.0));
        // Halving from 240 gives 120 and then 60, which meets the end tempo, so only two changes
        // occur.
        assertEquals(List.of(120.0, 60.0), tempos);
        assertFalse(window.metronome.isHalvedMode());
        Thread.sleep(300);
        File halved = soundOutputs()[1];
        long length = halved.length();
        Thread.sleep(1000);
        assertEquals(length, halved.length(), "the metronome stopped at the end tempo");
    }

    @Test
    void startingAgainLeavesOneMetronomeClickingOnItsOwnLine() throws Exception {
        TestSupport.clearSoundOutputs();
        TestSupport.TestWindow window = TestSupport.window();
        onEdt(() -> window.metronomeBpm.setValue(60.0));
        onEdt(window::startMetronome);
        Thread.sleep(300);
        onEdt(window::startMetronome);
        Thread.sleep(2500);
        onEdt(window.metronome::stop);
        // Waits past the next click so the stopped thread has ended before the line's length is
        // read.
        Thread.sleep(1200);
        // The second line: 10 ms of silence, then a 50 ms click each second, at 0, 1 and 2 s.
        File second = soundOutputs()[1];
        // 882 bytes for 10 ms is 88.2 bytes per ms, so each 50 ms click is 4410. Three clicks
        // within the 2.5 s run give this length; a second metronome writing to the same line would
        // exceed it.
        assertEquals(882 + 3 * 4410, second.length());
    }
}
