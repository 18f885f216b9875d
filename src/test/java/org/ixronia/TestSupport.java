/*
 * Generates test audio, either as WAV through Java Sound or in other formats by running the ffmpeg
 * executable, and runs work on the Swing event thread. A test usually builds a TestWindow on that
 * thread, loads a generated file with open, then polls with waitFor until the window's recorded
 * messages or state change. paint renders a component offscreen, and waveformPixels counts its
 * waveform-coloured pixels. soundOutputs collects files under target whose names start with
 * alsa-out.raw, and seconds turns a file's size into a duration.
 */
package org.ixronia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/** Shared helpers: generated media, the Swing thread, waiting, and the stand-ins' output. */
final class TestSupport {
    /**
     * Sample rate for generated WAVs, and the divisor when output file sizes are converted to
     * seconds.
     */
    static final int RATE = 44100;

    /** A MainWindow that records its messages and playback positions instead of showing dialogs. */
    static class TestWindow extends MainWindow {
        /**
         * Copy-on-write lists, so that waitFor conditions on the test thread can read them while
         * other threads append.
         */
        final List<String> messages = new CopyOnWriteArrayList<>();
        final List<Double> positions = new CopyOnWriteArrayList<>();

        @Override void showMessage(String message) { messages.add(message); }

        @Override void onPosition(double seconds) {
            positions.add(seconds);
            super.onPosition(seconds);
        }
    }

    /**
     * Amplitude for a channel at a time in seconds; values are scaled by 32767, so they belong in
     * -1 to 1 or the short cast wraps.
     */
    interface Sample { double at(int channel, double seconds); }

    /** Writes a 16-bit stereo WAV at 44.1 kHz. */
    static File wav(File file, double seconds, Sample sample) throws Exception {
        // Each frame takes 4 bytes (two channels, two bytes each), so 2.0 seconds gives 88200
        // frames and 352800 bytes.
        int frames = (int) Math.round(seconds * RATE);
        byte[] bytes = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            for (int c = 0; c < 2; c++) {
                short s = (short) Math.round(sample.at(c, i / (double) RATE) * 32767);
                // Low byte first, matching the little-endian flag in the format below.
                bytes[i * 4 + c * 2] = (byte) s;
                bytes[i * 4 + c * 2 + 1] = (byte) (s >> 8);
            }
        }
        AudioFormat format = new AudioFormat(RATE, 16, 2, true, false);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(bytes), format, frames),
            AudioFileFormat.Type.WAVE, file);
        return file;
    }

    static File tone(File file, double seconds) throws Exception {
        // A 440 Hz sine at half amplitude, the same on both channels.
        return wav(file, seconds, (c, t) -> 0.5 * Math.sin(2 * Math.PI * 440 * t));
    }

    /** Runs FFmpeg with the given arguments and fails the test when it fails. */
    static void ffmpeg(String... args) throws Exception {
        // Four fixed arguments come first: errors-only logging, and -y so existing output files
        // are overwritten without a prompt.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-loglevel";
        command[2] = "error";
        command[3] = "-y";
        System.arraycopy(args, 0, command, 4, args.length);
        Process process = new ProcessBuilder(command).inheritIO().start();
        assertEquals(0, process.waitFor(), "ffmpeg " + String.join(" ", args));
    }

    /** Starts a stand-in script from stubs/ that prints "port N" once it listens; returns N. */
    static int startStandIn(String script) throws Exception {
        // Port 0 is passed to the script, and stderr is merged so that readLine sees the first
        // output line; "port 5000" parses to 5000, and any other first line makes parseInt throw.
        Process process = new ProcessBuilder("python3", "stubs/" + script, "0").redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        return Integer.parseInt(line.replace("port", "").trim());
    }

    static void onEdt(Runnable action) throws Exception {
        SwingUtilities.invokeAndWait(action);
    }

    static <T> T onEdt(Callable<T> action) throws Exception {
        // The AtomicReference carries the result from the event thread back to the caller; checked
        // exceptions are wrapped, and invokeAndWait rethrows them as InvocationTargetException.
        AtomicReference<T> result = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(action.call());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return result.get();
    }

    static TestWindow window() throws Exception {
        return onEdt(TestWindow::new);
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws Exception {
        // Polls every 20 ms until the deadline; once the condition holds, the empty invokeAndWait
        // lets already queued Swing events run before the caller asserts.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** Opens a song in the window the way File > Open does, and waits until it is loaded. */
    static void open(TestWindow window, File file) throws Exception {
        onEdt(() -> window.openFile(file));
        // Also stops when any message is recorded, so a failed load ends early instead of running
        // to the 30-second timeout.
        waitFor("the song to load", 30000, () -> file.equals(window.mediaFile) || !window.messages.isEmpty());
    }

    static BufferedImage paint(JComponent component) throws Exception {
        // Fixed 400 by 120 canvas; the component is resized to it before painting.
        BufferedImage image = new BufferedImage(400, 120, BufferedImage.TYPE_INT_RGB);
        onEdt(() -> {
            component.setSize(image.getWidth(), image.getHeight());
            component.paint(image.getGraphics());
        });
        return image;
    }

    /** Pixels in the waveform's blue or green: a panel with a loud song has many. */
    static int waveformPixels(JComponent panel) throws Exception {
        BufferedImage image = paint(panel);
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                // A pixel counts when red is below 130 and green or blue is above 170: (60, 200,
                // 90) counts, gray (200, 200, 200) does not.
                if (r < 130 && Math.max(g, b) > 170) count++;
            }
        }
        return count;
    }

    /** The files the stand-in sound device wrote, one per opened line, in order. */
    static File[] soundOutputs() {
        File[] files = new File("target").listFiles((dir, name) -> name.startsWith("alsa-out.raw"));
        // Name order puts each output file in the order its line was opened.
        Arrays.sort(files);
        return files;
    }

    static void clearSoundOutputs() throws Exception {
        for (File file : soundOutputs()) Files.delete(file.toPath());
    }

    /** Seconds of 16-bit audio in a stand-in output file. */
    static double seconds(File file, int channels) {
        // A 176400-byte stereo file gives 176400 / (2 × 2 × 44100) = 1.0 second.
        return file.length() / (2.0 * channels * RATE);
    }

    private TestSupport() { }
}
