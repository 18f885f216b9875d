/*
 * Splits a stereo audio file into six instrument stems with an ONNX model and writes each chosen
 * stem as a 16-bit WAV file. separate drives the run: loadAudio decodes the input to 44.1 kHz
 * stereo floats, processInSegments cuts it into overlapping fixed-length windows, sends each
 * through runInference and blends the results with a Hann window, and writeWav encodes each chosen
 * stem. The ONNX session is created on the first run and then reused by later runs on the same
 * instance. The stem selection and progress callback are read during a run, and cancel may be
 * called from another thread because the flag is atomic.
 */
package org.ixronia;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * ONNX-based stem separator for 6-stem separation.
 */
public class ONNXStemSeparator {
    private static final Logger log = Logger.getLogger(ONNXStemSeparator.class.getName());
    
    // Model parameters
    private static final int SAMPLE_RATE = 44100;
    private static final int CHANNELS = 2;
    private static final int NUM_STEMS = 6;
    /**
     * The order matters: index s of the model's stem dimension is written out under STEM_NAMES[s].
     */
    private static final String[] STEM_NAMES = {"drums", "bass", "other", "vocals", "guitar", "piano"};
    
    // Processing parameters
    private static final int SEGMENT_SECONDS = 7;  // rounded segment length, used in log output
    /**
     * At 44100 samples per second this is 7.8 seconds; every tensor sent to the model has exactly
     * this many samples per channel, and shorter audio is zero-padded up to it.
     */
    private static final int SEGMENT_SAMPLES = 343980;
    private static final float OVERLAP_RATIO = 0.25f;  // 25% overlap
    /**
     * Worked numbers: 343980 * 0.25 = 85995 samples of overlap, so consecutive segments start
     * 257985 samples apart.
     */
    private static final int OVERLAP_SAMPLES = (int)(SEGMENT_SAMPLES * OVERLAP_RATIO);
    private static final int STRIDE_SAMPLES = SEGMENT_SAMPLES - OVERLAP_SAMPLES;
    
    private OrtEnvironment env;
    private OrtSession session;
    private final String modelPath;
    private Consumer<SeparationProgress> progressCallback;
    /**
     * Both null and an empty list select all stems; other names are matched exactly against
     * STEM_NAMES.
     */
    private List<String> selectedStems = null;  // null means all stems
    
    /**
     * Cleared at the start of every separate call, so a cancel issued before a run begins has no
     * effect on that run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    
    public static class SeparationProgress {
        public final int currentStep;
        public final int totalSteps;
        public final double percent;
        public final String message;
        
        public SeparationProgress(int current, int total, double percent, String msg) {
            this.currentStep = current;
            this.totalSteps = total;
            this.percent = percent;
            this.message = msg;
        }
    }
    
    public static class SeparationResult {
        public final File[] files;
        public final String[] stemNames;
        
        public SeparationResult(File[] files, String[] names) {
            this.files = files;
            this.stemNames = names;
        }
    }
    
    public ONNXStemSeparator(String modelPath) {
        this.modelPath = modelPath;
    }
    
    public void setProgressCallback(Consumer<SeparationProgress> callback) {
        this.progressCallback = callback;
    }
    
    public void cancel() {
        cancelled.set(true);
    }
    
    public void setSelectedStems(List<String> stems) {
        this.selectedStems = stems;
    }
    
    /**
     * Separate audio file into stems.
     * @param inputFile Source audio file
     * @param outputDir Output directory for stems
     * @return Result containing paths to output stem files
     */
    public SeparationResult separate(File inputFile, File outputDir)
            throws OrtException, IOException, InterruptedException, UnsupportedAudioFileException {
        
        cancelled.set(false);
        outputDir.mkdirs();
        
        log.info("Starting 6-stem separation: " + inputFile.getName());
        
        // Determine which stems to output
        String[] stemsToProcess = STEM_NAMES;
        // stemsToProcess only sets the progress total and the log line; which files get written is
        // decided again per stem in the loop below.
        if (selectedStems != null && !selectedStems.isEmpty()) {
            stemsToProcess = Arrays.stream(STEM_NAMES).filter(selectedStems::contains).toArray(String[]::new);
        }
        log.info("Processing stems: " + String.join(", ", stemsToProcess));
        
        // Load and prepare audio
        float[][] audio = loadAudio(inputFile);
        // Both channel arrays have the same length, so channel 0 gives the frame count.
        int totalSamples = audio[0].length;
        double durationSec = totalSamples / (double)SAMPLE_RATE;
        
        log.info(String.format("Audio: %.1fs, %d samples", durationSec, totalSamples));
        
        // Process in segments with overlap
        float[][][] stemAudio = processInSegments(audio, totalSamples, durationSec);
        
        // Write stem files
        List<File> outputFilesList = new ArrayList<>();
        List<String> outputNamesList = new ArrayList<>();
        
        // Iterates in model order, not selection order, so the result arrays follow STEM_NAMES
        // order; a selected name that matches no stem produces no file, and a name listed twice
        // still produces one file.
        for (int s = 0; s < NUM_STEMS; s++) {
            if (cancelled.get()) {
                throw new InterruptedException("Separation cancelled");
            }
            
            String stemName = STEM_NAMES[s];
            
            // Check if this stem should be included
            boolean shouldOutput = true;
            if (selectedStems != null && !selectedStems.isEmpty()) {
                shouldOutput = selectedStems.contains(stemName);
            }
            
            if (!shouldOutput) {
                log.info("Skipping stem (not selected): " + stemName);
                continue;
            }
            
            log.info("Writing stem: " + stemName);
            
            File outFile = new File(outputDir, stemName + ".wav");
            writeWav(outFile, stemAudio[s]);
            outputFilesList.add(outFile);
            outputNamesList.add(stemName);
            
            // The count is the files written so far, so progress runs from 1 to the number of
            // selected stems that the model has.
            reportProgress(outputFilesList.size(), stemsToProcess.length, "Writing " + stemName);
        }
        
        File[] outputFiles = outputFilesList.toArray(new File[0]);
        String[] outputNames = outputNamesList.toArray(new String[0]);
        
        log.info("Stem separation complete: " + outputFiles.length + " stems written");
        
        return new SeparationResult(outputFiles, outputNames);
    }
    
    /**
     * Asks AudioSystem to convert the file to signed 16-bit little-endian stereo at 44100 Hz,
     * reads it all into memory, and splits the interleaved samples into one float array per
     * channel.
     */
    private float[][] loadAudio(File file) throws IOException, UnsupportedAudioFileException {
        AudioFormat targetFormat = new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED,
            SAMPLE_RATE, 16, CHANNELS, CHANNELS * 2, SAMPLE_RATE, false
        );
        
        // Convert if needed; both streams are closed even when reading fails
        byte[] bytes;
        try (AudioInputStream ais = AudioSystem.getAudioInputStream(file);
             AudioInputStream converted = AudioSystem.getAudioInputStream(targetFormat, ais)) {
            bytes = converted.readAllBytes();
        }
        
        // Convert to float32 [-1, 1]
        int samples = bytes.length / 2 / CHANNELS;
        float[][] audio = new float[CHANNELS][samples];
        
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < CHANNELS; c++) {
                int idx = (i * CHANNELS + c) * 2;
                // Little-endian reassembly: low byte 0x00 and high byte 0x80 give -32768, which
                // divides to exactly -1.0, while 32767 gives just under 1.0.
                short sample = (short)((bytes[idx + 1] << 8) | (bytes[idx] & 0xFF));
                audio[c][i] = sample / 32768.0f;
            }
        }
        
        return audio;
    }
    
    /**
     * Returns [stem][channel][sample] for the whole file by weighted overlap-add: each segment's
     * model output is multiplied by the window, the window values are summed per sample in weight,
     * and the sums are divided by weight at the end, giving a window-weighted average wherever
     * segments overlap.
     */
    private float[][][] processInSegments(float[][] audio, int totalSamples, 
                                          double totalDurationSec) throws OrtException, InterruptedException {
        // Initialize ONNX session if needed
        if (session == null) {
            initializeSession();
        }
        
        // Output: [NUM_STEMS][CHANNELS][totalSamples]
        float[][][] output = new float[NUM_STEMS][CHANNELS][totalSamples];
        
        // Weights for overlap-add
        float[] weight = new float[totalSamples];
        
        // Create fade window for overlap regions
        float[] window = new float[SEGMENT_SAMPLES];
        // Hann window: zero at both ends and 1.0 in the middle, so each segment's edges count
        // least where segments overlap.
        for (int i = 0; i < SEGMENT_SAMPLES; i++) {
            // Hann window
            window[i] = (float)(0.5 * (1.0 - Math.cos(2 * Math.PI * i / (SEGMENT_SAMPLES - 1))));
        }
        
        // Ceiling division by the stride, at least one. Example: 600000 samples give (600000 +
        // 257984) / 257985 = 3 segments starting at 0, 257985 and 515970, the last one 84030
        // samples long.
        int numSegments = Math.max(1, (totalSamples + STRIDE_SAMPLES - 1) / STRIDE_SAMPLES);
        log.info(String.format("Processing %d segments of %ds each", numSegments, SEGMENT_SECONDS));
        
        for (int segIdx = 0; segIdx < numSegments; segIdx++) {
            if (cancelled.get()) {
                // Cancellation here surfaces as an unchecked RuntimeException, unlike the
                // InterruptedException thrown while writing files.
                throw new RuntimeException("Cancelled");
            }
            
            int start = segIdx * STRIDE_SAMPLES;
            int end = Math.min(start + SEGMENT_SAMPLES, totalSamples);
            int segLen = end - start;
            
            // Segments under 4410 samples are not run; their samples keep only what earlier
            // segments contributed.
            if (segLen < SAMPLE_RATE / 10) {  // Skip very short segments
                log.info("Segment too small, skipping: " + segLen);
                continue;
            }
            
            // Prepare input tensor
            // Model expects: [batch, channels, samples] = [1, 2, SEGMENT_SAMPLES]
            float[] segmentData = new float[CHANNELS * SEGMENT_SAMPLES];
            
            // Channel-major layout: channel 0 fills [0, SEGMENT_SAMPLES) and channel 1 fills
            // [SEGMENT_SAMPLES, 2 * SEGMENT_SAMPLES), matching a row-major [1, 2, N] tensor.
            for (int c = 0; c < CHANNELS; c++) {
                // Get source from [channel][time] format
                int srcPos = start;
                int dstPos = c * SEGMENT_SAMPLES;
                int copyLen = Math.min(segLen, SEGMENT_SAMPLES);
                
                System.arraycopy(audio[c], srcPos, segmentData, dstPos, copyLen);
                
                // Zero-pad if needed
                if (copyLen < SEGMENT_SAMPLES) {
                    Arrays.fill(segmentData, dstPos + copyLen, dstPos + SEGMENT_SAMPLES, 0f);
                }
            }
            
            // Run inference
            float[][][] segmentStems = runInference(segmentData);
            
            // Overlap-add to output
            int actualLen = Math.min(segLen, SEGMENT_SAMPLES);
            // Each sample's weight is counted once per segment, not per stem and channel
            for (int i = 0; i < actualLen; i++) {
                // Because weight holds the plain sum of window values, the division below yields a
                // weighted average for every stem and channel alike.
                weight[start + i] += window[i];
            }
            for (int s = 0; s < NUM_STEMS; s++) {
                for (int c = 0; c < CHANNELS; c++) {
                    for (int i = 0; i < actualLen; i++) {
                        int globalIdx = start + i;
                        float w = window[i];
                        // Only the first actualLen output samples are used; the model's output for
                        // the zero-padded tail is discarded.
                        output[s][c][globalIdx] += segmentStems[s][c][i] * w;
                    }
                }
            }
            
            reportProgress(segIdx + 1, numSegments, 
                String.format("Processing segment %d/%d", segIdx + 1, numSegments));
        }
        
        // Normalize by weight
        for (int s = 0; s < NUM_STEMS; s++) {
            for (int c = 0; c < CHANNELS; c++) {
                for (int i = 0; i < totalSamples; i++) {
                    float w = weight[i];
                    // Samples with near-zero weight, such as the file's first sample where
                    // window[0] is 0, are left undivided; nothing non-zero was added to them, so
                    // they stay 0.
                    if (w > 1e-6f) {
                        output[s][c][i] /= w;
                    }
                }
            }
        }
        
        return output;
    }
    
    /**
     * Feeds one segment to the model under the input name "mix" and takes its first output,
     * expected as [1][NUM_STEMS][CHANNELS][SEGMENT_SAMPLES], returning the single batch entry.
     */
    private float[][][] runInference(float[] segmentData) throws OrtException {
        // Create input tensor: [1, CHANNELS, SEGMENT_SAMPLES]
        long[] inputShape = {1, CHANNELS, SEGMENT_SAMPLES};
        OnnxTensor inputTensor = OnnxTensor.createTensor(env, 
            FloatBuffer.wrap(segmentData), inputShape);
        
        // Run session
        Map<String, OnnxTensor> inputs = new HashMap<>();
        inputs.put("mix", inputTensor);
        
        // Both native buffers are released once the output is copied out
        try (inputTensor; OrtSession.Result result = session.run(inputs)) {
            // Get output: [1, NUM_STEMS, CHANNELS, SEGMENT_SAMPLES]
            OnnxTensor outputTensor = (OnnxTensor) result.get(0);
            // getValue returns the tensor as nested Java float arrays, which the overlap-add loop
            // indexes directly.
            float[][][][] rawOutput = (float[][][][]) outputTensor.getValue();
            
            // Return first batch item
            return rawOutput[0];
        }
    }
    
    /**
     * Called only when session is null, so the model path given to the constructor is loaded once
     * per instance.
     */
    private void initializeSession() throws OrtException {
        env = OrtEnvironment.getEnvironment();
        
        // Use the unified EP selector
        OrtSession.SessionOptions opts = EPSelector.buildSessionOptions();
        
        session = env.createSession(modelPath, opts);
        log.info("ONNX session initialized: " + modelPath);
    }
    
    /**
     * Encodes [channel][sample] floats as signed 16-bit little-endian stereo WAV at 44100 Hz,
     * interleaving the channels frame by frame.
     */
    private void writeWav(File file, float[][] audio) throws IOException {
        int samples = audio[0].length;
        
        AudioFormat format = new AudioFormat(SAMPLE_RATE, 16, CHANNELS, true, false);
        byte[] bytes = new byte[samples * CHANNELS * 2];
        
        for (int i = 0; i < samples; i++) {
            for (int c = 0; c < CHANNELS; c++) {
                // Scale and clip to the 16-bit range
                short sample = (short) Math.max(-32768f, Math.min(32767f, audio[c][i] * 32767f));
                
                int idx = (i * CHANNELS + c) * 2;
                // Low byte first, matching the little-endian format declared above.
                bytes[idx] = (byte)(sample & 0xFF);
                bytes[idx + 1] = (byte)((sample >> 8) & 0xFF);
            }
        }
        
        AudioInputStream ais = new AudioInputStream(
            new ByteArrayInputStream(bytes), format, samples);
        AudioSystem.write(ais, AudioFileFormat.Type.WAVE, file);
    }
    
    /**
     * Percent is current / total * 100, e.g. 3 of 12 gives 25.0; the segment phase and the writing
     * phase each count from 1, so percent restarts at the second phase.
     */
    private void reportProgress(int current, int total, String message) {
        if (progressCallback != null) {
            progressCallback.accept(new SeparationProgress(
                current, total, (double)current / total * 100.0, message));
        }
    }
}
