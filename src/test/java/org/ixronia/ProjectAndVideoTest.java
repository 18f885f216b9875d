/*
 * Round-trips a project through saveProject and openProject in a second window. Also opens videos
 * and checks the extracted audio, the first frame painted by the video view, and
 * VideoAudioExtractor's static helpers. Sound outputs are recorded as files, so the reopened
 * project's playback can be timed from the first of them.
 */
package org.ixronia;

import static org.ixronia.TestSupport.onEdt;
import static org.ixronia.TestSupport.open;
import static org.ixronia.TestSupport.seconds;
import static org.ixronia.TestSupport.soundOutputs;
import static org.ixronia.TestSupport.waitFor;
import static org.ixronia.TestSupport.waveformPixels;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Projects saved and reopened with their media, and videos. */
class ProjectAndVideoTest {
    @TempDir Path dir;

    @Test
    void savedProjectReopensWithItsSongSectionsAndTempos() throws Exception {
        TestSupport.clearSoundOutputs();
        TestSupport.TestWindow first = TestSupport.window();
        File song = TestSupport.tone(dir.resolve("song.wav").toFile(), 1.5);
        open(first, song);
        File projectFile = dir.resolve("practice.json").toFile();
        onEdt(() -> {
            first.addSection("Chorus", 0.25, 1.25);
            first.baseBpmSpinner.setValue(70.0);
            first.targetBpmSpinner.setValue(140.0);
            first.iterationsSpinner.setValue(1);
            first.saveProject(projectFile);
        });
        // With the song deleted before reopening, the second window can get its audio only from
        // the project file itself.
        Files.delete(song.toPath());

        TestSupport.TestWindow second = TestSupport.window();
        onEdt(() -> second.openProject(projectFile));
        // Waits on either outcome, so a failure shows its message instead of running out the 30 s.
        waitFor("the embedded song", 30000, () -> second.songFile != null || !second.messages.isEmpty());
        assertTrue(second.messages.isEmpty(), second.messages.toString());
        assertEquals("song.wav", second.songFile.getName());
        // Same file name but another path: the song is written out afresh rather than read from
        // its old place.
        assertNotEquals(song, second.songFile);
        assertTrue(second.getTitle().endsWith("practice.json"));
        assertEquals(List.of("Chorus"), second.project.getSections().stream().map(MusicSection::getName).toList());
        assertEquals(1, second.sectionsModel.size());
        assertEquals(70.0, second.baseBpmSpinner.getValue());
        assertEquals(140.0, second.targetBpmSpinner.getValue());
        assertTrue(waveformPixels(second.fullWaveform) > 10000);

        onEdt(() -> {
            second.countInSpinner.setValue(0);
            second.sectionsList.setSelectedIndex(0);
            second.play();
        });
        waitFor("the pass", 20000, () -> second.statusLabel.getText().startsWith("Finished"));
        // 70 of 140 BPM is 0.5x, so the 1 s Chorus (0.25 to 1.25 s) plays for 2 s; with no
        // count-in, it is the first line recorded.
        assertEquals(1.0 / 0.5, seconds(soundOutputs()[0], 2), 0.15);
    }

    @Test
    void aFileThatIsNotAProjectGivesAMessage() throws Exception {
        TestSupport.TestWindow window = TestSupport.window();
        File notes = Files.writeString(dir.resolve("notes.json"), "just some notes").toFile();
        onEdt(() -> window.openProject(notes));
        assertEquals(List.of("notes.json is not a project file."), window.messages);
    }

    @Test
    void opensAVideoWithItsAudioAndFirstFrame() throws Exception {
        File video = dir.resolve("clip.mp4").toFile();
        // FFmpeg's lavfi sources build a 1.5 s clip: a 160x120 colour test pattern at 25 fps plus
        // a 440 Hz tone, cut by -shortest to the shorter stream, in yuv420p.
        TestSupport.ffmpeg("-f", "lavfi", "-i", "testsrc=duration=1.5:size=160x120:rate=25", "-f", "lavfi",
            "-i", "sine=frequency=440:duration=1.5", "-shortest", "-pix_fmt", "yuv420p", video.getPath());
        TestSupport.TestWindow window = TestSupport.window();
        // The window is shown first, because the frame check below needs the video view to be
        // showing.
        onEdt(() -> window.setVisible(true));
        open(window, video);
        assertTrue(window.messages.isEmpty(), window.messages.toString());
        assertEquals(1.5, window.songDuration, 0.05);
        assertEquals(1.5, VideoAudioExtractor.getVideoDuration(video), 0.05);
        try (AudioInputStream audio = AudioSystem.getAudioInputStream(window.songFile)) {
            // The song file is the audio taken from the video, and frames divided by frame rate
            // give its length in seconds.
            assertEquals(1.5, audio.getFrameLength() / audio.getFormat().getFrameRate(), 0.05);
        }
        assertTrue(waveformPixels(window.fullWaveform) > 10000);
        JComponent view = window.videoPlayer.getVideoComponent();
        waitFor("the first frame", 10000, () -> view.isShowing() && colouredPixels(view) > 1000);
    }

    @Test
    void theVideoViewIsThereAsSoonAsThePlayerIsMade() throws Exception {
        // The view exists as soon as the constructor has run on the EDT; the second player is made
        // off the EDT and only has to accept a size without throwing.
        assertNotNull(onEdt(VideoPlayer::new).getVideoComponent());
        new VideoPlayer().setPreferredSize(new Dimension(320, 240));
    }

    @Test
    void videoFormatsAndDurations() throws Exception {
        // Extensions match whatever their case, as "a.MOV" shows.
        assertTrue(VideoAudioExtractor.isSupportedVideoFormat(new File("a.MOV")));
        assertTrue(VideoAudioExtractor.isSupportedVideoFormat(new File("b.mkv")));
        assertFalse(VideoAudioExtractor.isSupportedVideoFormat(new File("c.mp3")));
        File notes = Files.writeString(dir.resolve("notes.mp4"), "not a video").toFile();
        // Text named .mp4 gives -1 for the duration and null for the audio file.
        assertEquals(-1, VideoAudioExtractor.getVideoDuration(notes));
        assertEquals(null, VideoAudioExtractor.createTemporaryAudioFile(notes));
    }

    private static int colouredPixels(JComponent view) {
        // The component is painted on the EDT into an image of its own size, and the pixels are
        // then counted.
        BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> view.paint(image.getGraphics()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                int r = rgb >> 16 & 0xFF, g = rgb >> 8 & 0xFF, b = rgb & 0xFF;
                // A pixel counts when its strongest and weakest channels differ by more than 100,
                // so black, white and greys never count: (255, 0, 0) counts, (200, 200, 200) does
                // not.
                if (Math.max(r, Math.max(g, b)) - Math.min(r, Math.min(g, b)) > 100) count++;
            }
        }
        return count;
    }
}
