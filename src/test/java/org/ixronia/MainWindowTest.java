/*
 * Drives TestSupport's window through opening WAV, MP3 and unreadable files, and judges the
 * waveforms by how many pixels they draw. WaveformGenerator's downsampling is checked directly on
 * synthetic PCM.
 */
package org.ixronia;

import static org.ixronia.TestSupport.open;
import static org.ixronia.TestSupport.waveformPixels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Opening a song: both waveforms are drawn, and a file that can't be read is reported. */
class MainWindowTest {
    @TempDir Path dir;

    @Test
    void opensAndDrawsWavAndMp3() throws Exception {
        TestSupport.TestWindow window = TestSupport.window();
        // An empty view stays under 2000 drawn pixels, while a loaded song must pass 10000 in both
        // waveforms.
        assertTrue(waveformPixels(window.fullWaveform) < 2000, "nothing drawn before a song is open");

        File wav = TestSupport.tone(dir.resolve("song.wav").toFile(), 3.0);
        open(window, wav);
        assertTrue(window.messages.isEmpty(), window.messages.toString());
        assertEquals(3.0, window.songDuration, 0.05);
        assertTrue(window.statusLabel.getText().startsWith("song.wav (0:03"), window.statusLabel.getText());
        assertTrue(waveformPixels(window.fullWaveform) > 10000);
        assertTrue(waveformPixels(window.rollingWaveform) > 10000);

        File mp3 = dir.resolve("song.mp3").toFile();
        // FFmpeg makes a 2 s MP3 from the WAV, so the second open also checks that the duration
        // and the file are replaced.
        TestSupport.ffmpeg("-i", wav.getPath(), "-t", "2", mp3.getPath());
        open(window, mp3);
        assertTrue(window.messages.isEmpty(), window.messages.toString());
        assertEquals(2.0, window.songDuration, 0.1);
        assertEquals(mp3, window.songFile);
        assertTrue(waveformPixels(window.fullWaveform) > 10000);
    }

    @Test
    void aFileThatCannotBeReadGivesAMessage() throws Exception {
        TestSupport.TestWindow window = TestSupport.window();
        // Text under a .wav name: opening it must give one message and leave no song set.
        File notes = Files.writeString(dir.resolve("notes.wav"), "not audio").toFile();
        open(window, notes);
        assertEquals(1, window.messages.size());
        assertNull(window.songFile);
    }

    @Test
    void waveformIsDownsampledWithItsPeakAt08() {
        byte[] pcm = new byte[20000 * 2];
        for (int i = 0; i < 20000; i++) {
            // 20000 mono samples at 4000, with one peak of 16000 at index 12345, each written low
            // byte first.
            short s = (short) (i == 12345 ? 16000 : 4000);
            pcm[i * 2] = (byte) s;
            pcm[i * 2 + 1] = (byte) (s >> 8);
        }
        float[] waveform = WaveformGenerator.generateWaveformFromPCM(pcm, 1);
        // 20000 samples into 5000 points is four per point, so the peak lands at 12345 / 4 = 3086.
        // The loudest value becomes 0.8 and 4000 scales to 0.2, which holds when each point keeps
        // the largest sample of its group.
        assertEquals(5000, waveform.length);
        assertEquals(0.8f, waveform[12345 / 4], 1e-6);
        assertEquals(0.2f, waveform[0], 1e-6);
    }
}
