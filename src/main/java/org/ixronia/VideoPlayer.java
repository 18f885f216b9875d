/*
 * Shows a video file's frames in a Swing component by decoding them with a JavaCV frame grabber on
 * one daemon render thread and handing each converted image to a JavaFX ImageView inside a
 * JFXPanel. Playback keeps no clock of its own: the caller feeds the audio position through
 * setSyncTime, and the render loop drops frames when behind, sleeps when ahead, and shows a frame
 * when close enough. Each play call starts a numbered session; stop and newer play calls bump the
 * counter so older loops exit. loadVideo shows only the first frame and records the file that play
 * later needs.
 */
package org.ixronia;

import java.awt.Color;
import java.awt.Dimension;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.bytedeco.javacv.JavaFXFrameConverter;

public class VideoPlayer {
    /**
     * Created on the Swing thread during construction; null if JavaFX initialization failed.
     */
    private JFXPanel fxPanel;
    private ImageView imageView;
    /**
     * Grabber of the active play session, published so seek can reach it; null when no session
     * owns it.
     */
    private FFmpegFrameGrabber grabber;
    private JavaFXFrameConverter converter;
    
    /**
     * Set by other threads and read by the render loop, hence volatile.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    /**
     * Used only for logging in the render loop; frame pacing follows syncTimeSeconds instead.
     */
    private double currentSpeed = 1.0;
    
    // The "Master Clock" - reflects how far the Audio Engine has actually played
    private volatile double syncTimeSeconds = 0.0;
    
    // Single render thread
    private final ExecutorService renderExecutor;
    /**
     * Set by loadVideo and read by play, which does nothing while it is null.
     */
    private File currentVideoFile;
    
    // JavaFX initialization state
    private volatile boolean javafxReady = false;
    /**
     * javafxReady is set inside the scene setup once the view exists, and this flag right after
     * it; loadVideo checks this one.
     */
    private volatile boolean javaFxInitialized = false;
    
    // Session ID to prevent old threads from killing new ones
    private final AtomicLong playSessionCounter = new AtomicLong(0);

    public VideoPlayer() {
        // A single thread runs preview and play tasks in submission order, so two grabbers never
        // decode at once; as a daemon it does not keep the JVM alive.
        renderExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "VideoRenderThread");
            t.setDaemon(true);
            return t;
        });
        
        // When this returns fxPanel exists, but the scene may still be queued on the JavaFX
        // thread.
        initializeJavaFXAsync();
    }
    
    private void initializeJavaFXAsync() {
        Runnable init = () -> {
            try {
                fxPanel = new JFXPanel();
                fxPanel.setBackground(Color.BLACK);
                converter = new JavaFXFrameConverter();
                
                // Creating the JFXPanel starts the JavaFX runtime, so the scene can be queued to
                // its thread only after that.
                Platform.runLater(() -> {
                    initializeJavaFXScene();
                    javaFxInitialized = true;
                });
            } catch (Exception e) {
                DebugLogger.err("[VideoPlayer] JavaFX initialization failed: " + e.getMessage());
                DebugLogger.err("Exception: " + e.getMessage());
            }
        };
        // The panel is made on the Swing thread before this returns, so callers can use it at once
        if (SwingUtilities.isEventDispatchThread()) {
            init.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(init);
            } catch (Exception e) {
                DebugLogger.err("[VideoPlayer] JavaFX initialization failed: " + e.getMessage());
            }
        }
    }
    
    /**
     * Runs on the JavaFX thread; binding the fit size to the pane makes the image scale with the
     * panel while keeping its aspect ratio.
     */
    private void initializeJavaFXScene() {
        imageView = new ImageView();
        imageView.setPreserveRatio(true);
        StackPane root = new StackPane(imageView);
        root.setStyle("-fx-background-color: black;");
        Scene scene = new Scene(root);
        fxPanel.setScene(scene);
        imageView.fitWidthProperty().bind(root.widthProperty());
        imageView.fitHeightProperty().bind(root.heightProperty());
        javafxReady = true;
    }

    public void loadVideo(File videoFile, double initialSpeed) {
        this.currentVideoFile = videoFile;
        this.currentSpeed = initialSpeed;
        
        // Ends any running session before the preview is queued, so the old loop exits rather than
        // drawing over the new frame.
        stop(); // Stop existing immediately

        DebugLogger.log("loadVideo: Loading video file: " + videoFile + " Initial Speed: " + initialSpeed);
        
        // The file is already recorded, so a later play can still use it; only the preview is
        // skipped.
        if (!javaFxInitialized) {
            DebugLogger.log("[VideoPlayer] JavaFX not initialized yet, deferring loadVideo");
            return;
        }
        
        renderExecutor.submit(() -> {
            // A separate grabber opened just to take the first image; try-with-resources closes it
            // when the task ends.
            try (FFmpegFrameGrabber previewGrabber = new FFmpegFrameGrabber(videoFile)) {
                previewGrabber.start();
                Frame frame = previewGrabber.grabImage();
                if (frame != null && imageView != null) {
                    Image fxImage = converter.convert(frame);
                    // UI changes must happen on the JavaFX thread, so the image is posted there.
                    Platform.runLater(() -> imageView.setImage(fxImage));
                }
                previewGrabber.stop();
            } catch (Exception e) {
                DebugLogger.err("[VideoPlayer] Preview Error: " + e.getMessage());
            }
        });
    }

    /**
     * The render loop reads this every iteration, so the caller is expected to update it
     * continuously while playing.
     */
    public void setSyncTime(double seconds) {
        this.syncTimeSeconds = seconds;
    }

    public void play(double playSpeed, double startPosition) {
        if (currentVideoFile == null) return;
        
        // Wait briefly for JavaFX if needed, retrying the initialization once
        if (!javafxReady) {
             DebugLogger.log("[VideoPlayer] Waiting for JavaFX initialization before play");
             long startTime = System.currentTimeMillis();
             // Polls every 10 ms for up to 5 s, blocking the calling thread until JavaFX is ready
             // or time runs out.
             while (!javafxReady && System.currentTimeMillis() - startTime < 5000) {
                  try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
             }
             if (!javafxReady) {
                  DebugLogger.err("[VideoPlayer] JavaFX not ready after waiting, cannot play video");
                  if (!javaFxInitialized) {
                       DebugLogger.log("[VideoPlayer] Attempting to re-initialize JavaFX");
                       // Retried only when the scene step never finished; the same 5 s wait
                       // follows.
                       initializeJavaFXAsync();
                       long retryStartTime = System.currentTimeMillis();
                       while (!javafxReady && System.currentTimeMillis() - retryStartTime < 5000) {
                            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                       }
                  }
                  if (!javafxReady) {
                       DebugLogger.err("[VideoPlayer] JavaFX still not ready after retry, cannot play video");
                       return;
                  }
             }
        }

        this.currentSpeed = playSpeed;
        this.syncTimeSeconds = startPosition;
        
        // 1. Signal old threads to stop
        this.running = false; 
        
        // 2. Update Session ID (kills all zombie threads from previous session)
        long mySessionId = playSessionCounter.incrementAndGet();

        // The new session id is taken before running goes true again, so an old loop that sees
        // running true still exits on the id check.
        this.running = true;
        this.paused = false;

        renderExecutor.submit(() -> {
            // Opened inside the task, so this session's grabber lives and closes with it.
            try (FFmpegFrameGrabber localGrabber = new FFmpegFrameGrabber(currentVideoFile)) {
                // Published for seek; a later session overwrites it.
                this.grabber = localGrabber;
                localGrabber.start();
                // Microseconds: a start at 12.5 s sets 12,500,000.
                localGrabber.setTimestamp((long)(startPosition * 1_000_000));
                
                DebugLogger.log("[VideoPlayer] Starting session " + mySessionId + " at " + playSpeed + "x speed");
                
                // Exits when stopped or when stop or a newer play has moved the counter past this
                // session.
                while (running && playSessionCounter.get() == mySessionId) {
                    if (paused) {
                        try { Thread.sleep(50); } catch (InterruptedException e) { break; }
                        continue;
                    }

                    double audioPos = this.syncTimeSeconds; 
                    // Timestamp of the next frame to decode, in seconds.
                    double nextFramePts = localGrabber.getTimestamp() / 1_000_000.0;

                    double diff = nextFramePts - audioPos;
                    
                    // Debug logging
                    if (diff < -0.05 || diff > 0.01) {
                         DebugLogger.log("[VideoPlayer] DEBUG: audioPos=" + audioPos + " nextFramePts=" + nextFramePts + " diff=" + diff + " speed=" + currentSpeed);
                    }

                    // The window is asymmetric, 50 ms late to 10 ms early: with audio at 10.00 s,
                    // a frame at 9.94 is dropped, one at 10.03 waits, one at 10.005 is shown.
                    if (nextFramePts < audioPos - 0.05) {
                        // Video is behind: drop frames to catch up
                        Frame discard = localGrabber.grabImage();
                        if (discard == null) {
                            // End of stream; only the active session clears running, so it cannot
                            // stop a newer one.
                            if (playSessionCounter.get() == mySessionId) running = false;
                            break;
                        }
                    } 
                    else if (nextFramePts > audioPos + 0.01) {
                        // Video is ahead: wait for the audio clock
                        long sleepMs = (long)((nextFramePts - audioPos - 0.01) * 1000);
                        // Sleeps at most 50 ms so stop, pause and seek are noticed quickly; a
                        // frame 0.3 s ahead sleeps 50 ms and rechecks.
                        if (sleepMs > 50) sleepMs = 50;
                        if (sleepMs > 0) {
                            try { Thread.sleep(sleepMs); } catch (InterruptedException e) { break; }
                        }
                    } 
                    else {
                        Image fxImage;
                        // seek takes the grabber's lock too, so it waits until this frame is copied
                        synchronized (localGrabber) {
                            Frame frame = localGrabber.grabImage();
                            if (frame == null) {
                                if (playSessionCounter.get() == mySessionId) running = false;
                                break;
                            }
                            
                            fxImage = converter.convert(frame);
                        }
                        // The image is posted after the lock is released, so seek waits only for
                        // the decode and conversion.
                        if (fxImage != null && imageView != null) {
                            Platform.runLater(() -> imageView.setImage(fxImage));
                        }
                        // A 1 ms pause after each shown frame before the next clock check.
                        try { Thread.sleep(1); } catch (InterruptedException e) { break; }
                    }
                }
                localGrabber.stop();
                DebugLogger.log("[VideoPlayer] Session " + mySessionId + " stopped.");
            } catch (Exception e) {
                DebugLogger.err("[VideoPlayer] Session " + mySessionId + " error: " + e.getMessage());
            } finally {
                // Cleanup: If we are still the active session, clear the grabber reference
                if (playSessionCounter.get() == mySessionId) {
                    // A newer session may already have published its own grabber, so only the
                    // owner clears the field.
                    this.grabber = null;
                }
            }
        });
    }

    public void pause() { this.paused = true; DebugLogger.log("[VideoPlayer] Paused"); }
    public void resume() { this.paused = false; DebugLogger.log("[VideoPlayer] Resumed"); }
    /**
     * Does not wait: the loop notices on its next check, up to one 50 ms sleep or one decode
     * later.
     */
    public void stop() {
    this.running = false; 
    this.playSessionCounter.incrementAndGet(); // Kill all active loops immediately
    this.paused = false;
}

    /**
     * Acts only during a play session, since grabber is null otherwise; frames stay paced against
     * syncTimeSeconds, so a seek far from that clock is followed by dropping or waiting.
     */
    public void seek(double timeInSeconds) {
        FFmpegFrameGrabber current = grabber;
        if (current != null) {
            try {
                // Set the grabber's timestamp. 
                // FFmpegFrameGrabber uses microseconds for its internal pointers.
                // Under the grabber's lock, which its grabFrame and the render thread hold while
                // they decode, so the two threads never use it at once.
                synchronized (current) {
                    current.setTimestamp((long)(timeInSeconds * 1_000_000));
                }
                
            } catch (Exception e) {
                DebugLogger.err("[VideoPlayer] Seek error: " + e.getMessage());
            }
        }
    }

    public void setMuted(boolean muted) {
    // No-op: the video player produces no audio.
}

    /**
     * Stops playback and blanks the view on the JavaFX thread.
     */
    public void clearVideo() {
        stop();
        Platform.runLater(() -> {
            imageView.setImage(null);
        });
    }

    /**
     * Null if JavaFX initialization failed before the panel was created.
     */
    public JComponent getVideoComponent() { return fxPanel; }

    public void setPreferredSize(Dimension size) {
        fxPanel.setPreferredSize(size);
    }

    
}
