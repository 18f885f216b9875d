/*
 * Runs the practice loop through the window: sections, count-in, tempo passes, and pause and
 * resume. Each case starts with the recorded sound outputs cleared and a fresh window opened on a
 * 2 s tone. The length of each recorded file, read with seconds(file, channels), shows how long
 * each count-in and stretched segment played, and the reported positions show where playback was.
 * The last case calls FfmpegAudioPreprocessor directly.
 */
package org.ixronia;

import static org.ixronia.TestSupport.onEdt;
import static org.ixronia.TestSupport.open;
import static org.ixronia.TestSupport.paint;
import static org.ixronia.TestSupport.seconds;
import static org.ixronia.TestSupport.soundOutputs;
import static org.ixronia.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The practice loop through the stand-in sound device, sections, and the FFmpeg time-stretch. */
class PracticeLoopTest {
    @TempDir Path dir;
    TestSupport.TestWindow window;

    @BeforeEach
    void openSong() throws Exception {
        TestSupport.clearSoundOutputs();
        window = TestSupport.window();
        open(window, TestSupport.tone(dir.resolve("song.wav").toFile(), 2.0));
    }

    @Test
    void loopsASectionOverPassesThatSpeedUpWithACountIn() throws Exception {
        onEdt(() -> {
            // addSection returns null when it accepts a section and a message when it refuses one.
            assertNull(window.addSection("Verse", 0.5, 1.5));
            window.sectionsList.setSelectedIndex(0);
            window.baseBpmSpinner.setValue(60.0);
            window.targetBpmSpinner.setValue(120.0);
            window.iterationsSpinner.setValue(2);
            window.countInSpinner.setValue(2);
            window.play();
        });
        Set<String> statuses = new LinkedHashSet<>();
        // Statuses are collected while polling, since each pass's message is replaced by the next
        // before the end.
        waitFor("both passes", 30000, () -> {
            statuses.add(window.statusLabel.getText());
            return window.statusLabel.getText().startsWith("Finished");
        });
        // With a target of 120 BPM, the 60 BPM pass plays at 0.50x and the 120 BPM pass at 1.00x;
        // two iterations go from base straight to target.
        assertTrue(statuses.contains("Pass 1/2: 60.0 BPM, speed 0.50x"), statuses.toString());
        assertTrue(statuses.contains("Pass 2/2: 120.0 BPM, speed 1.00x"), statuses.toString());
        assertTrue(window.messages.isEmpty(), window.messages.toString());

        // Per pass: the count-in line (mono: a beat of silence, then one 80 ms click a beat),
        // then the stretched section (stereo: 1 s of song at speed 0.5, then at 1.0).
        File[] out = soundOutputs();
        assertEquals(4, out.length);
        // At 60 BPM a beat is 1 s, so the count-in is 1.0 + 2 × 0.08 = 1.16 s, and at 0.5x the 1 s
        // section lasts 2 s. At 120 BPM the beat is 0.5 s, giving 0.66 s, and the section plays in
        // 1 s.
        assertEquals(1.0 + 2 * 0.08, seconds(out[0], 1), 0.01);
        assertEquals(2.0, seconds(out[1], 2), 0.15);
        assertEquals(0.5 + 2 * 0.08, seconds(out[2], 1), 0.01);
        assertEquals(1.0, seconds(out[3], 2), 0.15);
        assertTrue(window.positions.stream().allMatch(p -> p >= 0.5 && p <= 1.6), window.positions.toString());
    }

    @Test
    void pauseAndResumeGoOnFromThePausedPosition() throws Exception {
        onEdt(() -> {
            // With equal tempos and no count-in, this is a single pass over the whole 2 s song at
            // 1.0x.
            window.baseBpmSpinner.setValue(120.0);
            window.targetBpmSpinner.setValue(120.0);
            window.iterationsSpinner.setValue(1);
            window.countInSpinner.setValue(0);
            window.play();
        });
        waitFor("playback to pass 0.8 s", 20000, () -> window.positions.stream().anyMatch(p -> p > 0.8));
        onEdt(window::pause);
        double pausedAt = window.stretcher.getPausedPosition();
        assertTrue(pausedAt > 0.8 && pausedAt < 1.5, "paused at " + pausedAt);
        Thread.sleep(500);
        assertEquals("Paused", window.statusLabel.getText());
        assertFalse(window.stretcher.isPlaying());
        // Half a second on, the thread has ended, but the stretcher must still count as paused so
        // that play resumes instead of restarting.
        assertTrue(window.stretcher.isPaused(), "the stretcher's thread keeps the pause when it ends");

        window.positions.clear();
        onEdt(window::play);
        waitFor("the pass to finish", 20000, () -> window.statusLabel.getText().startsWith("Finished"));
        assertTrue(window.positions.get(0) >= pausedAt - 0.01, window.positions.toString());
        File[] out = soundOutputs();
        assertEquals(2, out.length);
        // The second line holds only what was left, 2.0 − pausedAt seconds of stereo: about 0.9 s
        // for a pause at 1.1.
        assertEquals(2.0 - pausedAt, seconds(out[1], 2), 0.15);
    }

    @Test
    void pausingWhileFfmpegPreparesTheSegmentPlaysNothing() throws Exception {
        // A 60 s song keeps FFmpeg busy long enough for the pause to arrive while the segment is
        // still being prepared.
        open(window, TestSupport.tone(dir.resolve("long.wav").toFile(), 60.0));
        TestSupport.clearSoundOutputs();
        onEdt(() -> {
            window.iterationsSpinner.setValue(1);
            window.countInSpinner.setValue(0);
            window.play();
        });
        // The pause is sent as soon as isPlaying reports true; three seconds later, no sound line
        // may have been opened.
        waitFor("the stretcher to start", 10000, window.stretcher::isPlaying);
        onEdt(window::pause);
        Thread.sleep(3000);
        assertEquals(0, soundOutputs().length);
    }

    @Test
    void sectionsAreCheckedAndDrawn() throws Exception {
        BufferedImage before = paint(window.fullWaveform);
        onEdt(() -> {
            // A name of only spaces and an end before the start are each refused with their own
            // message, and neither adds a section.
            assertEquals("A section needs a name.", window.addSection(" ", 0.2, 1.0));
            assertEquals("The end of a section must come after its start.", window.addSection("Intro", 1.0, 0.5));
            assertNull(window.addSection("Intro", 0.2, 1.0));
        });
        assertEquals(List.of("Intro"), window.project.getSections().stream().map(MusicSection::getName).toList());
        // The marker must change the painted image, and removing the section must restore it pixel
        // for pixel.
        assertFalse(same(before, paint(window.fullWaveform)), "the section's marker is drawn");

        onEdt(() -> {
            window.sectionsList.setSelectedIndex(0);
            window.removeSelectedSection();
        });
        assertTrue(window.project.getSections().isEmpty());
        assertTrue(same(before, paint(window.fullWaveform)), "the marker is gone");
    }

    @Test
    void playWithoutASongSaysSo() throws Exception {
        TestSupport.TestWindow empty = TestSupport.window();
        onEdt(empty::play);
        assertEquals(List.of("Open a song first."), empty.messages);
    }

    @Test
    void slowSpeedsChainAtempoFiltersAndBadInputIsRefused() throws Exception {
        File song = dir.resolve("song.wav").toFile();
        File out = dir.resolve("out.raw").toFile();
        // A half-second segment from 0.5 s at 0.2x; its stereo output must match getOutputDuration
        // for 0.5 s at that speed, within 0.15 s.
        assertTrue(FfmpegAudioPreprocessor.preprocessSegment(song, 0.5, 1.0, 0.2, out));
        assertEquals(FfmpegAudioPreprocessor.getOutputDuration(0.5, 0.2), seconds(out, 2), 0.15);

        Files.delete(out.toPath());
        // Speed 0 and a segment with no length are both refused, and neither recreates out, which
        // was deleted first.
        assertFalse(FfmpegAudioPreprocessor.preprocessSegment(song, 0.5, 1.0, 0, out));
        assertFalse(FfmpegAudioPreprocessor.preprocessSegment(song, 1.0, 1.0, 1.0, out));
        assertFalse(out.exists());
    }

    /**
     * Compares the two images one row of ARGB ints at a time, stops at the first row that differs,
     * and reads b up to a's height.
     */
    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            int[] rowA = a.getRGB(0, y, a.getWidth(), 1, null, 0, a.getWidth());
            if (!java.util.Arrays.equals(rowA, b.getRGB(0, y, b.getWidth(), 1, null, 0, b.getWidth()))) return false;
        }
        return true;
    }
}
