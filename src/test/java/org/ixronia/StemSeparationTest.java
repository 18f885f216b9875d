/*
 * Covers model download, stem separation and the ONNX runtime provider choice, using a model built
 * by a Python script and served from a local HttpServer. The server's handler reads two volatile
 * fields that the cases set: failDownload turns every request into a 404, and stall makes it send
 * half the model and then wait on a latch. user.home and model.base.url are redirected once, so
 * ModelManager downloads from that server into a temporary cache shared by all cases. Each case
 * deletes, fills or reuses that cache as it needs.
 */
package org.ixronia;

import static org.ixronia.TestSupport.onEdt;
import static org.ixronia.TestSupport.open;
import static org.ixronia.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stem separation with the stand-in model, served by a local file server. */
class StemSeparationTest {
    /** The stand-in model's gains, in model order: drums, bass, other, vocals, guitar, piano. */
    static final double[] GAINS = {0.5, 0.25, 0.125, 0.75, 0.375, 0.625};
    static final String MODEL = "htdemucs_6s_fp16weights.onnx";

    @TempDir static Path home;
    static HttpServer server;
    static byte[] model;
    static volatile boolean failDownload;
    /** While set, the server sends half the model and waits for it before the rest. */
    static volatile CountDownLatch stall;

    @BeforeAll
    static void serveTheStandInModel() throws Exception {
        Path built = Files.createTempFile("stand-in", ".onnx");
        // The script writes the model to the given path; a nonzero exit fails the setup before the
        // server starts.
        Process script = new ProcessBuilder("python3", "stubs/make_stem_model.py", built.toString()).inheritIO().start();
        assertEquals(0, script.waitFor());
        model = Files.readAllBytes(built);
        // Port 0 lets the system pick a free port, which is read back when model.base.url is set.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/models/", exchange -> {
            // Only a path ending in the model's name is found. Anything else, or any request while
            // failDownload is set, gets a 404, and a length of -1 sends no body.
            boolean found = !failDownload && exchange.getRequestURI().getPath().endsWith("/" + MODEL);
            exchange.sendResponseHeaders(found ? 200 : 404, found ? model.length : -1);
            // stall is read once into hold, so a case resetting it mid-request can't switch
            // branches halfway.
            CountDownLatch hold = stall;
            if (found && hold != null) {
                // Flushing sends the first half to the client before the handler blocks on the
                // latch.
                exchange.getResponseBody().write(model, 0, model.length / 2);
                exchange.getResponseBody().flush();
                try {
                    hold.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                exchange.getResponseBody().write(model, model.length / 2, model.length - model.length / 2);
            } else if (found) {
                exchange.getResponseBody().write(model);
            }
            exchange.close();
        });
        server.start();
        System.setProperty("user.home", home.toString());
        System.setProperty("model.base.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/models");
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private static File cachedModel() {
        return home.resolve(".ixronia/models/" + MODEL).toFile();
    }

    private static double sample(int channel, double t) {
        return channel == 0 ? 0.5 * Math.sin(2 * Math.PI * 440 * t) : 0.3 * Math.sin(2 * Math.PI * 660 * t);
    }

    @Test
    void downloadsTheModelOnceAndLeavesNoPartialFileOnAnHttpError() throws Exception {
        List<ModelManager.DownloadProgress> progress = new CopyOnWriteArrayList<>();
        ModelManager models = new ModelManager(progress::add);
        Files.deleteIfExists(cachedModel().toPath());

        failDownload = true;
        // The failed download must leave nothing at the cache path, so a 404 is never taken for a
        // cached model.
        assertThrows(java.io.IOException.class, () -> models.getModelFile(true));
        assertFalse(cachedModel().exists());

        failDownload = false;
        File file = models.getModelFile(true);
        assertEquals(cachedModel(), file);
        assertEquals(model.length, file.length());
        assertEquals(100.0, progress.get(progress.size() - 1).percent, 1e-9);
        assertTrue(models.isModelCached(true));
    }

    @Test
    void aDownloadInterruptedMidwayIsNotTakenForTheModel() throws Exception {
        ModelManager models = new ModelManager(null);
        Files.deleteIfExists(cachedModel().toPath());
        stall = new CountDownLatch(1);
        Thread download = new Thread(() -> {
            try {
                models.getModelFile(true);
            } catch (Exception e) {
                // the interruption
            }
        });
        download.start();
        // Half a second lets the first half arrive before the interrupt. Releasing the latch then
        // lets the server finish its response, so join need not time out.
        Thread.sleep(500);
        download.interrupt();
        stall.countDown();
        download.join(10000);
        stall = null;
        // Asking again must fetch the whole model, so the half-written file was not kept as the
        // cached one.
        assertEquals(model.length, models.getModelFile(true).length());
    }

    @Test
    void separatesTheSelectedStemsIntoTheProjectAndSwitchesTheSource() throws Exception {
        TestSupport.TestWindow window = TestSupport.window();
        File mix = TestSupport.wav(home.resolve("mix.wav").toFile(), 2.0, StemSeparationTest::sample);
        open(window, mix);
        onEdt(() -> window.separateStems(new ModelManager(null), List.of("vocals", "drums", "bass")));
        waitFor("the stems", 60000, () -> window.project.getHasStems() || !window.messages.isEmpty());
        assertTrue(window.messages.isEmpty(), window.messages.toString());

        List<StemSection> stems = window.project.getStems();
        assertEquals(List.of("drums", "bass", "vocals"), stems.stream().map(StemSection::getName).toList());
        assertEquals(MODEL, window.project.getSeparationModel());
        assertEquals(mix.getPath(), window.project.getOriginalMixPath());
        // Positions of drums, bass and vocals in model order, used to pick each stem's gain from
        // GAINS.
        int[] modelIndex = {0, 1, 3};
        for (int s = 0; s < stems.size(); s++) {
            File stem = new File(stems.get(s).getFilePath());
            assertEquals(home.resolve(".ixronia/stems/mix").toFile(), stem.getParentFile());
            try (AudioInputStream in = AudioSystem.getAudioInputStream(stem)) {
                byte[] bytes = in.readAllBytes();
                // Two seconds at RATE frames a second, with four bytes per frame of 16-bit stereo.
                assertEquals(2 * TestSupport.RATE * 4, bytes.length);
                // The overlap-add leaves the first ~110 samples, where the Hann window's weight is
                // under 1e-6, unscaled: they start from 5 ms.
                for (int i = TestSupport.RATE / 200; i < bytes.length / 4; i++) {
                    for (int c = 0; c < 2; c++) {
                        // Little-endian 16-bit: the low byte is masked to 0..255 and the high byte
                        // keeps the sign, so bytes 0x00, 0x80 give −32768.
                        short value = (short) (bytes[i * 4 + c * 2] & 0xFF | bytes[i * 4 + c * 2 + 1] << 8);
                        // The mix sample as a 16-bit value read back over 32768, times the stem's
                        // gain: vocals at 0.75 turn the left channel's 0.5 peak into about 0.375,
                        // checked within 2 steps.
                        double expected = Math.round(sample(c, i / (double) TestSupport.RATE) * 32767) / 32768.0;
                        assertEquals(expected * GAINS[modelIndex[s]], value / 32768.0, 2.0 / 32768, stem + " at " + i);
                    }
                }
            }
        }

        // The source list holds the mix and the three stems.
        assertEquals(4, window.sourceCombo.getItemCount());
        onEdt(() -> window.sourceCombo.setSelectedItem("vocals"));
        waitFor("the vocals", 10000, () -> window.songFile.getName().equals("vocals.wav"));
        onEdt(() -> window.sourceCombo.setSelectedIndex(0));
        waitFor("the mix", 10000, () -> mix.equals(window.songFile));
    }

    @Test
    void cancellingStopsTheRunWithoutWritingStems() throws Exception {
        // Whether the cache holds the model depends on which cases ran before, so the model bytes
        // are written in directly when it is missing.
        if (!cachedModel().exists()) {
            Files.createDirectories(cachedModel().toPath().getParent());
            Files.write(cachedModel().toPath(), model);
        }
        File mix = TestSupport.wav(home.resolve("short.wav").toFile(), 1.0, StemSeparationTest::sample);
        ONNXStemSeparator separator = new ONNXStemSeparator(cachedModel().getPath());
        // Cancelling from the first progress report must end separate with InterruptedException
        // and leave the output folder empty.
        separator.setProgressCallback(p -> separator.cancel());
        File out = home.resolve("cancelled").toFile();
        assertThrows(InterruptedException.class, () -> separator.separate(mix, out));
        assertEquals(0, out.list().length);
    }

    @Test
    void theCpuProviderLoadsTheStandInModel() throws Exception {
        List<EPSelector.Provider> providers = EPSelector.getPriorityList();
        // CPU is the last entry in the priority list.
        assertEquals(EPSelector.Provider.CPU, providers.get(providers.size() - 1));
        EPSelector.buildSessionOptions().close();
        File file = Files.write(home.resolve("provider-test.onnx"), model).toFile();
        assertTrue(EPSelector.testProvider(EPSelector.Provider.CPU, file.getPath()));
        assertFalse(EPSelector.testProvider(EPSelector.Provider.CUDA, file.getPath()), "this build has no CUDA");
    }
}
