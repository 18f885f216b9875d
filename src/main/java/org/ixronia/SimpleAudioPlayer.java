/*
 * Plays a block of raw PCM bytes on a background thread, one clip at a time per instance. play
 * stops any earlier clip and then either writes the bytes to a temporary WAV file and runs the
 * afplay command on Intel Macs, or streams them to a Java Sound SourceDataLine elsewhere. Both
 * paths count down startLatch once sound has been handed off, so a caller can call play and then
 * waitForPlaybackStart, and both clear playing when they end, which isPlaying reports. The afplay
 * process sits in a static field shared by all instances, which both stop and a once-per-JVM
 * shutdown hook kill.
 */
package org.ixronia;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

public class SimpleAudioPlayer {
  private SourceDataLine line;
  private volatile boolean playing = false;
  private Thread playThread;
    // CountDownLatch to signal when playback starts: counted down when the first
    // bytes are written to the line, or when afplay has been launched.
    private volatile CountDownLatch startLatch;

  /**
   * stop runs first so an earlier thread and process are ended, which can take up to about 600 ms;
   * playing is set before the new thread starts so its loop condition holds from the first check.
   */
  public void play(byte[] pcmData, AudioFormat format) {
    stop();
    playing = true;
    startLatch = new CountDownLatch(1);
    String os = System.getProperty("os.name", "").toLowerCase();
    String arch = System.getProperty("os.arch", "").toLowerCase();
    boolean isMac = os.contains("mac") || os.contains("darwin");
    // Matches any arch string containing "86", such as "x86_64" or "i386"; others, including
    // "aarch64", take the SourceDataLine path.
    boolean isIntel = arch.contains("86") || arch.equals("x86_64");
    if (isMac && isIntel) {
      playWithAfplay(pcmData, format);
    } else {
      playWithSourceDataLine(pcmData, format);
    }
  }

  private void logSupportedFormats() {
    try {
      // line is still null when AudioSystem.getLine itself failed, so there is nothing to list.
      if (line == null) { DebugLogger.err("Audio: no line was obtained, cannot list supported formats"); return; }
      StringBuilder sb = new StringBuilder();
      DataLine.Info lineInfo = (DataLine.Info) line.getLineInfo();
      for (AudioFormat f : lineInfo.getFormats()) { sb.append(f).append("  "); }
      DebugLogger.err("Audio: line supports -> " + sb);
    } catch (Exception ex) { DebugLogger.err("Audio: could not list supported formats: " + ex.getMessage()); }
  }

    /**
     * Waits up to two seconds for playback to start.
     */
  public void waitForPlaybackStart() throws InterruptedException {
    // Copied to a local because stop may null the field at any moment; the method returns after
    // the count-down or after two seconds, with no sign of which happened.
    CountDownLatch latch = startLatch;
    if (latch != null) {
            latch.await(2, TimeUnit.SECONDS);
    }
  }

  private void playWithSourceDataLine(byte[] pcmData, AudioFormat format) {
    playThread = new Thread(() -> {
      // Line buffer of 16384 frames.
      int bufferBytes = 16384 * format.getFrameSize();
      DataLine.Info info = new DataLine.Info(SourceDataLine.class, format, bufferBytes);
      try {
        line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(format, bufferBytes);
        DebugLogger.log("Audio: requested " + format + " buffer " + bufferBytes + "B"
            + " -> line reports " + line.getFormat() + " buffer " + line.getBufferSize() + "B");
        // A mismatch is only logged; the bytes are still written as they are.
        if (!line.getFormat().matches(format)) {
          DebugLogger.err("Audio: line format does not match PCM format; playback will be wrong."
              + " Device: " + line.getFormat() + " Data: " + format);
        }
        logDeviceDetails(format);
        line.start();

        // Write in the largest contiguous chunk the line will take. Feed only what fits
        // so we never call the blocking write(). Sleep when the buffer is full.
        int chunkLimit = line.getBufferSize() > 0 ? line.getBufferSize() : bufferBytes;
        // With a 65536-byte buffer the threshold is 8192; with a buffer smaller than 8192 bytes
        // the loop waits until the whole buffer is free.
        int minChunk = Math.min(chunkLimit, 8192);

        int offset = 0;
        boolean started = false;
        // Throttle position telemetry to once per second to avoid log spam.
        long lastTelemetryMs = 0L;
        while (offset < pcmData.length && playing) {
          int space = line.available();
          // Writing only when at least minChunk bytes are free keeps writes within free space, and
          // the 2 ms sleep lets the loop see playing turn false promptly.
          if (space < minChunk) {
            try { Thread.sleep(2); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
            continue;
          }
          int chunk = Math.min(space, pcmData.length - offset);
          int written = line.write(pcmData, offset, chunk);
          if (written < chunk && written > 0) {
            // Line accepted only part of the chunk; the rest is not retried.
            DebugLogger.err("Audio: short write, " + written + " of " + chunk
                + " bytes accepted; " + (chunk - written) + " bytes dropped");
          }
          // When written is 0 or negative the offset still advances by the whole chunk, so the
          // loop always moves forward and ends.
          offset += (written > 0 ? written : chunk);  // treat dropped remainder as consumed
          if (!started) {
            started = true;
            if (startLatch != null) startLatch.countDown();
          }
          long now = System.currentTimeMillis();
          if (DebugLogger.isEnabled() && now - lastTelemetryMs >= 1000) {
            lastTelemetryMs = now;
            // Seconds of audio handed to the line: 352800 bytes at 4 bytes per frame and 44100
            // frames per second is 2.000 s; lag compares this with the line's reported position.
            double fed = (double) offset / (format.getFrameSize() * format.getFrameRate());
            double pos = getPlaybackPositionSeconds();
            DebugLogger.log("Audio: fed=" + String.format("%.3f", fed) + "s"
                + " pos=" + String.format("%.3f", pos) + "s"
                + " lag=" + String.format("%.3f", (fed - pos)) + "s"
                + " free=" + line.available() + "B/" + line.getBufferSize() + "B");
          }
        }
      } catch (LineUnavailableException e) {
        DebugLogger.err("Audio playback error: " + e.getMessage());
        logSupportedFormats();
      } finally {
        if (line != null && line.isOpen()) {
          // drain waits for buffered audio to finish on a natural end; after stop has stopped the
          // line isRunning is false and the buffer is dropped.
          if (line.isRunning()) line.drain();
          line.close();
        }
        playing = false;
      }
    }, "SimpleAudioPlayer-Playback");
    playThread.start();
  }

  private void playWithAfplay(byte[] pcmData, AudioFormat format) {
    playThread = new Thread(() -> {
      File tempWav = null;
      Process localProcess = null;
      try {
        // Deleted in the finally block; deleteOnExit covers the case where that delete does not
        // happen.
        tempWav = File.createTempFile("ixronia_audio_", ".wav");
        tempWav.deleteOnExit();
        try (FileOutputStream fos = new FileOutputStream(tempWav);
             BufferedOutputStream bos = new BufferedOutputStream(fos)) {
          // The header declares signed little-endian PCM with the input's rate, sample size and
          // channel count, and pcmData is written after it, each sample's bytes reversed when the
          // input is big-endian.
          AudioFormat wavFormat = new AudioFormat(
              AudioFormat.Encoding.PCM_SIGNED,
              format.getSampleRate(),
              format.getSampleSizeInBits(),
              format.getChannels(),
              format.getFrameSize(),
              format.getFrameRate(),
              false);
          byte[] header = createWavHeader(pcmData.length, wavFormat);
          bos.write(header);
          byte[] data = pcmData;
          int sampleBytes = format.getSampleSizeInBits() / 8;
          if (format.isBigEndian() && sampleBytes > 1) {
            data = new byte[pcmData.length];
            for (int i = 0; i + sampleBytes <= pcmData.length; i += sampleBytes) {
              for (int b = 0; b < sampleBytes; b++) data[i + b] = pcmData[i + sampleBytes - 1 - b];
            }
          }
          bos.write(data);
        }
        ProcessBuilder pb = new ProcessBuilder("afplay", tempWav.getAbsolutePath());
        localProcess = pb.start();
        // Store process reference for stop()
        afplayProcess = localProcess;
        if (startLatch != null) startLatch.countDown();
        // Polls every 50 ms until stop clears playing or afplay exits by itself.
        while (playing && localProcess.isAlive()) {
          try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
      } catch (Exception e) {
        DebugLogger.err("afplay audio playback error: " + e.getMessage());
      } finally {
        if (localProcess != null && localProcess.isAlive()) {
          try {
            localProcess.destroyForcibly();
          } catch (Exception e) {
            DebugLogger.err("afplay forcibly destroy error: " + e.getMessage());
          }
        }
        afplayProcess = null; // Clear reference
        if (tempWav != null && tempWav.exists()) {
          tempWav.delete();
        }
        // Cleared last so isPlaying stays true until the process is gone and the temp file
        // removed.
        playing = false;
      }
    }, "SimpleAudioPlayer-Afplay");
    playThread.start();
  }

  /**
   * Builds the standard 44-byte RIFF/WAVE header for uncompressed PCM, with all numbers stored
   * little-endian.
   */
  private byte[] createWavHeader(int dataLength, AudioFormat format) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(baos);
    // Example: 44100 Hz, 2 channels, 16 bits give 176400 bytes per second and a block align of 4.
    int byteRate = (int)(format.getSampleRate() * format.getChannels() * format.getSampleSizeInBits() / 8.0f);
    int blockAlign = format.getChannels() * format.getSampleSizeInBits() / 8;
    dos.writeBytes("RIFF");
    // DataOutputStream writes big-endian, so every integer is byte-reversed to the little-endian
    // order RIFF uses; the RIFF size is the 36 header bytes after this field plus the data.
    dos.writeInt(Integer.reverseBytes(36 + dataLength));
    dos.writeBytes("WAVE");
    dos.writeBytes("fmt ");
    dos.writeInt(Integer.reverseBytes(16));
    // Format code 1 means uncompressed integer PCM.
    dos.writeShort(Short.reverseBytes((short)1));
    dos.writeShort(Short.reverseBytes((short)format.getChannels()));
    dos.writeInt(Integer.reverseBytes((int)format.getSampleRate()));
    dos.writeInt(Integer.reverseBytes(byteRate));
    dos.writeShort(Short.reverseBytes((short)blockAlign));
    dos.writeShort(Short.reverseBytes((short)format.getSampleSizeInBits()));
    dos.writeBytes("data");
    dos.writeInt(Integer.reverseBytes(dataLength));
    dos.flush();
    return baos.toByteArray();
  }

  // Track afplay process for stopping
  private static volatile Process afplayProcess;
  /**
   * Static and set by compareAndSet, so only the first instance created in the JVM installs the
   * hook.
   */
  private static final AtomicBoolean shutdownHookInstalled = new AtomicBoolean(false);
  
  public SimpleAudioPlayer() {
    // Install JVM shutdown hook to kill afplay processes on exit - do this once
    if (shutdownHookInstalled.compareAndSet(false, true)) {
      Runtime.getRuntime().addShutdownHook(new Thread(() -> {
        // Kills whichever afplay process the static field holds at JVM exit, whichever instance
        // started it.
        Process proc = afplayProcess;
        if (proc != null && proc.isAlive()) {
          try {
            proc.destroyForcibly();
          } catch (Exception ignored) {}
        }
      }));
    }
  }

  /**
   * Order matters: playing goes false first so both loops exit, afplay gets 100 ms to end before
   * being forced, closing the line releases the SourceDataLine, and the thread is interrupted to
   * break any sleep, then joined for up to 500 ms.
   */
  public void stop() {
    playing = false;
    // Kill afplay process if running
    Process proc = afplayProcess;
    if (proc != null && proc.isAlive()) {
      try {
        proc.destroy();
        // Give it a moment to terminate gracefully
        Thread.sleep(100);
        if (proc.isAlive()) {
          proc.destroyForcibly();
        }
      } catch (Exception e) {
        DebugLogger.err("Error stopping afplay: " + e.getMessage());
      }
    }
    afplayProcess = null;
    
    // Stop SourceDataLine
    if (line != null && line.isOpen()) {
      line.stop();
      line.close();
    }
    if (playThread != null && playThread.isAlive()) {
      playThread.interrupt();
      try {
        playThread.join(500);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
    // After this, waitForPlaybackStart returns at once until the next play.
    startLatch = null;
  }

  public boolean isPlaying() {
    return playing;
  }

  /**
   * Current playback position of the open line, in seconds.
   * Returns -1 when there is no open line to ask.
   */
  private double getPlaybackPositionSeconds() {
    // Copied to a local so the null and open checks and the position read all use the same line.
    SourceDataLine l = line;
    if (l == null || !l.isOpen()) return -1;
    try {
      return l.getMicrosecondPosition() / 1_000_000.0;
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Logs the line info class of the current playback device and, when it can be
   * read, the device's default format, next to the requested format.
   */
  private void logDeviceDetails(AudioFormat requested) {
    // Logging only: every failure is caught, and an unreadable default format is reported as
    // "n/a".
    try {
      Line.Info lineInfo = line.getLineInfo();
      String deviceDefault = "n/a";
      try {
        // getDefaultFormat is not part of the public Line.Info API; look it up reflectively.
        Method m = lineInfo.getClass().getMethod("getDefaultFormat");
        m.setAccessible(true);
        Object df = m.invoke(lineInfo);
        // Only an AudioFormat result replaces "n/a"; anything else is ignored.
        if (df instanceof AudioFormat) deviceDefault = df.toString();
      } catch (Exception ignored) {}
      DebugLogger.log("Audio: device lineInfo=" + lineInfo.getClass().getName()
          + " defaultFormat=" + deviceDefault
          + " requested=" + requested);
    } catch (Exception e) {
      DebugLogger.err("Audio: could not read device details: " + e.getMessage());
    }
  }

}
